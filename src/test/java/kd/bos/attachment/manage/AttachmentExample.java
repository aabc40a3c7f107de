/*
 * Runs the attachment jobs end to end on the files named on the command line: each file is copied
 * under a fresh file-service folder at the storage path the library builds, and its AttachInfo
 * joins a list. The last file is marked as a temp upload and put in the cache under tempfile-1
 * before the list is saved, so dealMockUrl can resolve it. The saved numbers then drive lookups,
 * digests and one-time url generation, and finally the first attachment is removed, with each
 * result printed.
 */
package kd.bos.attachment.manage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.attachment.util.AttachmentControlUtil;
import kd.bos.servicehelper.AttachmentPersistenceUtil;
import kd.bos.servicehelper.attachment.AttachmentFieldSaveDto;

/**
 * Example, not a test: stores the files named on the command line as attachments and runs each
 * job of the library once on them, printing what it returns.
 */
public class AttachmentExample {

    /**
     * Needs at least one argument: with none the list stays empty and attachList.get(-1) throws
     * IndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        // The host's part: the signed-in user, the file service's folder and the temp upload.
        RequestContext context = RequestContext.get();
        context.setTenantId("tenant1");
        context.setAccountId("account1");
        context.setCurrUserId(1001L);
        context.setOrgId(100L);
        Path root = Files.createTempDirectory("fileservice");
        System.setProperty("fileservice.root", root.toString());

        List<AttachInfo> attachList = new ArrayList<>();
        for (String arg : args) {
            Path file = Path.of(arg);
            // Every file goes under the same app, form, key and pk 1, so the paths share every
            // segment up to the hex one.
            String path = AttachmentPersistenceUtil.getAttachmentPath("bos", "bos_attachment", "attachmentpanel", 1L, file.getFileName().toString());
            System.out.println("storage path:  " + path);
            // Path.of joins the storage path below root even though it starts with a slash; the
            // parent folders must exist before Files.copy.
            Path stored = Path.of(root.toString(), path);
            Files.createDirectories(stored.getParent());
            Files.copy(file, stored);
            // Only name, size and path are set; saveAttach fills id, number and ext, and takes
            // creator 1001 and org 100 from the context.
            AttachInfo attachInfo = new AttachInfo();
            attachInfo.setName(file.getFileName().toString());
            attachInfo.setSize(Files.size(file));
            attachInfo.setPath(path);
            attachList.add(attachInfo);
        }
        // The last file is a temp upload, not yet enabled.
        AttachInfo temp = attachList.get(attachList.size() - 1);
        // The status is set before saveAttach runs, so the stored row carries the TEMP code.
        temp.setStatus(String.valueOf(AttachStatus.TEMP.getCode()));
        // This is the same empty-region cache the tests use; the entry maps tempfile-1 to the temp
        // file's storage path.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true))
                .put("tempfile-1", temp.getPath());

        AttachManageService service = new AttachManageService();
        // Gives one number per file in list order, so numbers.get(0) belongs to the first file
        // named.
        List<String> numbers = ((IAttachManageService) service).saveAttach(attachList);
        System.out.println("attachment center enabled: " + AttachmentManageUtils.enableAttachmentCenter());
        // Prints the temp file's storage path, read back through its tempfile id.
        System.out.println("temp id tempfile-1 -> " + AttachmentPersistenceUtil.dealMockUrl(FileServiceFactory.getAttachmentFileService(), "tempfile-1"));
        for (String number : numbers) {
            AttachInfo info = service.getAttachInfo(number);
            // queryIdentifyWithSave with an empty AttachInfo gives the MD5 of each file's content,
            // and saves it when the row has none.
            System.out.println("number " + number + ": path " + service.getAttachPath(number) + ", name " + info.getName()
                    + ", size " + info.getSize() + ", md5 " + service.queryIdentifyWithSave(new AttachInfo(), number));
        }
        // A field path for bill pk 1 and attachment pk 2, ending in the temp file's name; the null
        // fourth argument adds no segment.
        System.out.println("field path:    " + AttachmentPersistenceUtil.generateAttachmentFieldPath(
                new AttachmentFieldSaveDto("bos", "bos_attachment", "attachmentfield", null, 1L, 2L, temp.getName())));
        String tempUrl = "tempfile/download.do?configKey=redis.serverUrl&id=tempfile-1";
        // A tempfile url comes back as a plain query holding the original url as path, the entity,
        // pk, count and a three-minute expiry.
        System.out.println("temp url:      " + AttachmentControlUtil.generateDisposableUrl(tempUrl, "bos_attachment", 1L));
        String attachUrl = "attachment/download.do?path=" + numbers.get(0);
        // An attachment url comes back with its whole query encrypted into the single enc
        // parameter.
        System.out.println("download url:  " + AttachmentControlUtil.generateDisposableUrl(attachUrl, "bos_attachment", 1L));
        // The printed count includes the removed row, and the getAttachInfo call afterwards prints
        // null.
        AttachIdentify removed = service.removeAttach(numbers.get(0));
        System.out.println("removed " + numbers.get(0) + ": path " + removed.getPath() + ", count " + removed.getCount()
                + ", left " + service.getAttachInfo(numbers.get(0)));
    }
}
