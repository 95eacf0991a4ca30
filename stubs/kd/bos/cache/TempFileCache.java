// Stand-in for the host platform: temp files kept in the file storage; the timeout is not enforced.
package kd.bos.cache;

import java.util.UUID;

import kd.bos.fileservice.FileService;

/**
 * 临时文件缓存
 */
public class TempFileCache {
    /**
     * 保存临时文件，返回下载URL
     */
    public String saveAsUrl(String name, byte[] bytes, int timeoutSeconds) {
        return FileService.upload("tempfile/" + UUID.randomUUID() + "/" + name, bytes);
    }
}
