package kd.bos.fileservice;

import java.nio.file.Path;

/**
 * Stand-in for the platform's file service factory: the attachment files lie under the folder
 * named by the system property {@code fileservice.root}, by default one under the temp folder.
 */
public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        String defaultRoot = Path.of(System.getProperty("java.io.tmpdir"), "fileservice").toString();
        return new FileService(System.getProperty("fileservice.root", defaultRoot));
    }
}
