// Stand-in for the host platform: the file storage, a folder under java.io.tmpdir handing out file: URLs.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * 文件服务
 */
public class FileService {
    private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "evp-files");

    /**
     * 按路径保存文件，返回其URL
     */
    public static String upload(String path, byte[] bytes) {
        File file = new File(ROOT, path);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.toURI().toString();
    }
}
