/*
 * Holds one attachment record that AttachManageService saves and reads back; callers may set only
 * name and path and leave the other fields for saveAttach to fill from the name and the request
 * context.
 */
package kd.bos.attachment.manage;

/**
 * 附件信息, 对应附件切面 bos_svc_attachment 的一行
 */
public class AttachInfo {

    /**
     * When null, saveAttach assigns an id and sets number to its hex form, writing both back into
     * this object.
     */
    private Long id;
    private String number;
    private String name;
    /**
     * Left null, the stored ext is the text after the last dot of name ("a.b.pdf" gives "pdf"), or
     * the whole name when it has no dot ("README").
     */
    private String ext;
    private long size;
    private String source;
    /**
     * MD5 hex of the file content; queryIdentifyWithSave fills it in when blank, and removeAttach
     * counts the rows that share it.
     */
    private String identify;
    private String path;
    /**
     * Left null, saveAttach stores the current user from RequestContext; a null orgId likewise
     * takes the context's org.
     */
    private Long creatorid;
    private Long orgId;
    private String bizAppId;
    /**
     * Stored as "C" when left null; temp uploads carry the code of AttachStatus.TEMP as text.
     */
    private String status;
    private String diskType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getIdentify() {
        return identify;
    }

    public void setIdentify(String identify) {
        this.identify = identify;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getCreatorid() {
        return creatorid;
    }

    public void setCreatorid(Long creatorid) {
        this.creatorid = creatorid;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDiskType() {
        return diskType;
    }

    public void setDiskType(String diskType) {
        this.diskType = diskType;
    }
}
