/*
 * Saves, looks up and removes attachment records by number, path or mapped file id.
 */
package kd.bos.attachment.manage;

import java.util.List;

/**
 * <p>附件管理服务接口</p>
 */
public interface IAttachManageService {

    List<String> saveAttach(List<AttachInfo> attachList);

    String getAttachPath(String attachOriNo);

    AttachIdentify removeAttach(String fileNo);

    AttachInfo getAttachInfo(String attachNo);
}
