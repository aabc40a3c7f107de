package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the platform's file service: stored files are the files under one root folder.
 */
public class FileService {

    private final String root;

    public FileService(String root) {
        this.root = root;
    }

    public InputStream getInputStream(String path) throws IOException {
        return Files.newInputStream(Path.of(root, path));
    }
}
