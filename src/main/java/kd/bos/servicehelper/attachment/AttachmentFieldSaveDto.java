/*
 * Immutable carrier for one attachment field file: its app, form and attachment key ids, bill and
 * attachment pks, temporary url and file name. generateAttachmentFieldPath reads it to build the
 * storage path. Each field is set once in the constructor.
 */
package kd.bos.servicehelper.attachment;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AttachmentFieldSaveDto {

    private final String appId;
    private final String formId;
    private final String attKey;
    private final String tempUrl;
    /**
     * The pks are kept as Object. The path builder turns each one into a segment with toString, or
     * into a default when blank.
     */
    private final Object billPk;
    private final Object attPk;
    private final String fileName;

    public AttachmentFieldSaveDto(String appId, String formId, String attKey, String tempUrl, Object billPk, Object attPk, String fileName) {
        this.appId = appId;
        this.formId = formId;
        this.attKey = attKey;
        this.tempUrl = tempUrl;
        this.billPk = billPk;
        this.attPk = attPk;
        this.fileName = fileName;
    }

    public String getAppId() {
        return appId;
    }

    public String getFormId() {
        return formId;
    }

    public String getAttKey() {
        return attKey;
    }

    public String getTempUrl() {
        return tempUrl;
    }

    public Object getBillPk() {
        return billPk;
    }

    public Object getAttPk() {
        return attPk;
    }

    public String getFileName() {
        return fileName;
    }
}
