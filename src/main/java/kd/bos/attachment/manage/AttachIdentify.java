/*
 * Returned by removeAttach: the file's path and a reference count, which the tests expect to be 2
 * when two rows share one digest and path, and 1 otherwise.
 */
package kd.bos.attachment.manage;

/**
 * 删除附件的结果: 文件路径和文件的引用数量
 */
public class AttachIdentify {

    private int count;

    private String path;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
