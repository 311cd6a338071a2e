/*
 * Two static helpers with no shared state: one saves whatever a URL returns into a local file, the
 * other expands every zip entry under a destination directory.
 */
package com.bridetia.facebook.plugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * 下载与解压辅助类：web 项目下载 node_modules 压缩包并解压
 */
public class HttpUtil {

    /**
     * 把 url 返回的内容保存到 filePath
     */
    public static void httpDownload(String url, String filePath) throws IOException {
        // Commons IO creates missing parent directories of filePath and overwrites a file already
        // there.
        FileUtils.copyURLToFile(new URL(url), new File(filePath));
    }

    /**
     * 把 zip 中的全部条目解压到 destDir 下，保留 zip 内的目录结构
     */
    public static void unZip(String zipPath, String destDir) throws IOException {
        ZipFile zipFile = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // copyInputStreamToFile creates parent directories, so file entries still extract
                // when no directory entry comes first; it also closes the entry stream.
                FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), target);
            }
        } finally {
            // Closed in finally so the archive handle is released even if an entry fails to
            // extract.
            zipFile.close();
        }
    }

}
