/*
 * Writes a file or directory tree into a new zip archive, recursing through addToZip with entry
 * names relative to srcFile.
 */
package com.obdarel.wearable.smartband2.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    public static void zipToFile(String destZipFile, File srcFile) throws IOException {
        ZipOutputStream zip = null;

        zip = new ZipOutputStream(new FileOutputStream(destZipFile));
        addToZip(zip, srcFile, "");

        System.out.println("zip done");
        zip.close();
        
        return;
    }

    /**
     * Directories add an entry ending in '/' and recurse with names joined by '/'; a plain file is
     * copied in 4096-byte chunks under the name parent. For a directory holding a.txt the entries
     * are "/" and "a.txt"; a plain srcFile is stored under an empty name.
     */
    private static void addToZip(ZipOutputStream zip, File file, String parent) throws IOException {
        if (!file.isDirectory()) {
            
            zip.putNextEntry(new ZipEntry(parent));

            int len = 0;
            FileInputStream in = new FileInputStream(file);
            byte[] buf = new byte[4096];

            while ((len = in.read(buf)) != -1) {
                zip.write(buf, 0, len);
            }
            in.close();
            return;
        }
            
        File[] files = file.listFiles();

        zip.putNextEntry(new ZipEntry(parent + "/"));
        String sParent = (parent.length() == 0 ? "" : (parent + "/"));
        for (int i = 0; i < files.length; i++) {
            File item = files[i];
            addToZip(zip, item, sParent + item.getName());
        }
     
        return;
    }
}
