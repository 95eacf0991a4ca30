/*
 * Uploads bytes to the file service under a path built from bill type, id and name, and downloads
 * the content of a URL. It also maps attachment URLs to attachment names through one
 * bos_attachment query, and writes bytes to a local path. Every method is static and independent
 * of the others.
 */
package kd.fi.evp.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.io.IOUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.fileservice.FileService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 文件工具：上传、下载、附件名
 *
 */
public class FileUtils {
    /**
     * 上传文件到文件服务，路径为 单据类型/id/文件名，返回URL
     */
    public static String uploadFile(byte[] bytes, String id, String billType, String fileName) {
        // For example, bill type inv_spcl, id 11 and name a.xml give the path inv_spcl/11/a.xml.
        return FileService.upload(billType + "/" + id + "/" + fileName, bytes);
    }

    /**
     * 下载URL的全部内容
     */
    public static byte[] downLoadHttpsFile(String url) throws IOException {
        // Any scheme java.net.URL supports works, file: included; an unreadable target throws
        // IOException, and the stream is closed either way.
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    /**
     * 查询附件名：url -> 附件名
     */
    public static Map<String, String> getattachName(String entityName, List<String> urls) {
        Map<String, String> names = new HashMap<>(16);
        QFilter[] filters = {new QFilter("entitynum", "=", entityName), new QFilter("url", "in", urls)};
        try (DataSet ds = QueryServiceHelper.queryDataSet(FileUtils.class.getName(), "bos_attachment", "url,name",
                filters, null)) {
            for (Row row : ds) {
                // URLs without an attachment row are absent from the map; if several rows share a
                // URL, the last one wins.
                names.put(row.getString("url"), row.getString("name"));
            }
        }
        return names;
    }

    /**
     * 字节写入文件
     */
    public static void writeToFile(byte[] bytes, String path) throws IOException {
        // Creates or truncates the file; a missing parent directory makes Files.write throw
        // NoSuchFileException.
        Files.write(Paths.get(path), bytes);
    }
}
