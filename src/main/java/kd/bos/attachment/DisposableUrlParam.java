/*
 * Carries the values of a one-time download link; AttachmentServiceHelper.genCustomAttachUrl
 * writes each of them into the download url as a query parameter, and the text values are
 * URL-encoded first.
 */
package kd.bos.attachment;

/**
 * 一次性下载链接的参数: 文件路径, 单据及权限项, 可用次数和失效时间(毫秒)
 */
public class DisposableUrlParam {

    private String path;
    private String entityNum;
    /**
     * Any object; it reaches the url through String.valueOf, so a null pkId becomes the text null.
     */
    private Object pkId;
    private String permItem;
    /**
     * Written into the url as a plain number, without the URL-encoding the text fields get.
     */
    private int count;
    /**
     * An absolute time in epoch milliseconds; for a tempfile url the tests expect about now + 180
     * 000 ms.
     */
    private long disableTime;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getPermItem() {
        return permItem;
    }

    public void setPermItem(String permItem) {
        this.permItem = permItem;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getDisableTime() {
        return disableTime;
    }

    public void setDisableTime(long disableTime) {
        this.disableTime = disableTime;
    }
}
