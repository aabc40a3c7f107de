package kd.bos.service.attachment;

/**
 * 附件来源, code 存入附件的 source 字段
 */
public enum FileSource {
    /**
     * 未知
     */
    Unknown("0");

    private final String code;

    FileSource(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
