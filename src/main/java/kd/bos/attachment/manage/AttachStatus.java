/*
 * Lists attachment states, each tied to a one-character code; saveAttach stores USABLE's code as
 * the default enable value.
 */
package kd.bos.attachment.manage;

/**
 * 附件状态
 */
public enum AttachStatus {
    /**
     * 可用
     */
    USABLE('0'),
    /**
     * 逻辑删除
     */
    LOGIC_DEL('1'),
    /**
     * 临时
     */
    TEMP('2')
    ;

    private char code;
    AttachStatus(char code){
        this.code = code;
    }
    public char getCode() {
        return code;
    }
}
