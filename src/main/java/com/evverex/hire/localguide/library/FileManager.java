/*
 * Stores and loads Jackson JSON trees as files under the app's private files directory, and clears
 * one subdirectory there. Every path is the files directory plus "/" plus a relative name, so a
 * name like "messages/x" lands in a subfolder. All methods swallow errors: writes report false,
 * reads report null, and the clearing step skips quietly.
 */
package com.evverex.hire.localguide.library;

import com.fasterxml.jackson.databind.JsonNode;
import com.evverex.hire.localguide.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileManager {
    /**
     * Creates any missing parent folders first, so a filename with subdirectories can be written
     * on first use. It returns true only when serialisation with the shared ObjectMapper finished
     * without an exception.
     */
    public static boolean writeJsonToFileInCache(JsonNode jsonNode, String filename) {
        boolean out = false;
        try {
            File f = new File(MyApplication.getAppContext().getFilesDir().getAbsolutePath() + "/" + filename);
            f.getParentFile().mkdirs();

            FileOutputStream fileOutputStream = new FileOutputStream(MyApplication.getAppContext().getFilesDir().getAbsolutePath() + "/" + filename);
            Constants.objectMapper.writeValue(fileOutputStream, jsonNode);
            out = true;
        } catch (Exception e) {
        }
        return out;
    }

    /**
     * Returns null when the file is missing or its content is not valid JSON, so callers must
     * treat null as "nothing cached".
     */
    public static JsonNode readJsonFromFileInCache(String filename) {
        JsonNode node = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(MyApplication.getAppContext().getFilesDir().getAbsolutePath() + "/" + filename);
            node = Constants.objectMapper.readTree(fileInputStream);
        } catch (Exception e) {
        }
        return node;
    }

    // delete all files in the given dir under the app files dir
    public static void emptyDir(String name) {
        // list() returns null when the folder does not exist, which the null check covers. Only
        // direct children are deleted: File.delete fails on non-empty subfolders, so those remain.
        File cacheDir = new File(MyApplication.getAppContext().getFilesDir().getAbsolutePath() + "/" + name);
        String[] children = cacheDir.list();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                File file = new File(cacheDir.getAbsolutePath() + "/" + children[i]);
                file.delete();
            }
        }
    }

}
