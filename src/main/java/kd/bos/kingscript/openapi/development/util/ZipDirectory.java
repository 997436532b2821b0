/*
 * Packs a directory tree into a ZIP archive. The string overload puts the archive under the user's
 * home directory, calls the File overload and rethrows any IOException as a KDException. The File
 * overload opens the streams and starts the recursive walk with an empty prefix, so entry paths
 * are relative to the given directory and the directory itself is not an entry.
 */
package kd.bos.kingscript.openapi.development.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.FileUtils;

/**
 * @describe: 目录文件压缩生成
 */
public class ZipDirectory {

    /**
     * 压缩文件夹，结果输出到用户目录下的指定文件中
     */
    public static File gen(File dir, String zipPathFile) {
        try {
            // 获取用户目录
            String dataDir = System.getProperty("user.home");
            // 构建数据存储目录
            String dataPath = FileUtils.cleanString(dataDir + File.separator + zipPathFile);

            File file = new File(dataPath);
            gen(dir, file);
            return file;
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("", String
                .format(ResManager.loadKDString("文件压缩时目录异常", "FileHandlerUtil_2", "bos-svc-common", new Object[0]), e.getMessage())), new Object[0]);
        }
    }

    /**
     * 压缩文件夹，结果输出到输出文件中
     */
    public static void gen(File dir, File outFile) throws IOException {
        // Try-with-resources closes the ZipOutputStream before the FileOutputStream, so the
        // archive is finished before the file is closed.
        try (FileOutputStream out = new FileOutputStream(outFile); ZipOutputStream zos = new ZipOutputStream(out)) {
            // 从根目录开始压缩，前缀为空
            zipSubDirectory("", dir, zos);
        }
    }

    /**
     * 递归压缩文件夹
     */
    private static void zipSubDirectory(String basePath, File dir, ZipOutputStream zos) throws IOException {
        byte[] buffer = new byte[4096];
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {// 递归压缩文件夹
                // Directory entries end in "/" and pass their path down as the prefix, so a file
                // c.txt in folder b inside folder a gets the entry name a/b/c.txt.
                String path = basePath + file.getName() + "/";
                zos.putNextEntry(new ZipEntry(path));
                zipSubDirectory(path, file, zos);
            } else {// 压缩单个文件
                try (FileInputStream fis = new FileInputStream(file)) {
                    zos.putNextEntry(new ZipEntry(basePath + file.getName()));
                    int length;
                    // read returns -1 at end of file, which ends the loop.
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                    }
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        File dir = new File("/path/to/folder"); // 被压缩的文件夹
        File outFile = new File("/path/to/output.zip"); // 输出文件
        gen(dir, outFile);
    }

}
