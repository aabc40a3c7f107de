package kd.bos.attachment.manage;

public class AttachmentManageUtils {

    private final static String ENABLE_ATTACHMENT_CENTER = "enable_attachment_center";

    /**
     * 是否启用附件中心, 默认启用
     *
     * @return true: 启用
     * false: 系统属性 enable_attachment_center 为 false
     */
    public static boolean enableAttachmentCenter() {
        String enableValue = System.getProperty(ENABLE_ATTACHMENT_CENTER);
        // Only the exact text "false" turns the center off; "FALSE", other values or an unset
        // property keep it on.
        if ("false".equals(enableValue)) {
            return false;
        }
        return true;
    }

    /**
     * 判断是否为文件路径
     *
     * @param attachNo 附件编号
     * @return true 是路径
     */
    public static boolean isFilePath(String attachNo) {
        // Any '.', '&' or '=' counts as a path, so a number containing a dot is treated as a path.
        // The input must be non-null.
        return attachNo.contains(".") || attachNo.contains("&") || attachNo.contains("=");
    }
}
