/*
 * Streams each entry of a zip stored as a raw resource into a directory on disk. The entry's
 * canonical path is checked against the directory's before anything is written, and parent folders
 * are made as needed. Each output file is closed, and then the zip stream, even when a step fails.
 */
package com.evverex.hire.localguide.library;

import com.evverex.hire.localguide.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip files bundled as raw resources.
 */
public class ZipUtility {

    /**
     * Writes every entry of the raw zip resource into destDir, replacing files of the same name.
     * Entries that would land outside destDir are refused.
     */
    public static void unzipFile(int rawResId, File destDir) throws IOException {
        // The trailing separator makes the prefix check exact: for destDir /data/x, a file at
        // /data/xy/f would otherwise pass startsWith("/data/x").
        String destPath = destDir.getCanonicalPath() + File.separator;
        InputStream inputStream = MyApplication.getAppContext().getResources().openRawResource(rawResId);
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                // Canonical paths resolve "..", so an entry named "../f" ends up outside destPath
                // and the whole unzip stops; files written before it stay.
                if (!file.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Zip entry outside the destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A file entry can come before its directory entry, or with none at all, so its
                // parent is made here.
                file.getParentFile().mkdirs();
                OutputStream outputStream = new FileOutputStream(file);
                try {
                    int read;
                    // Here read returns -1 at the end of the current entry, not of the archive, so
                    // this loop copies exactly one entry.
                    while ((read = zipInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                } finally {
                    outputStream.close();
                }
            }
        } finally {
            zipInputStream.close();
        }
    }
}
