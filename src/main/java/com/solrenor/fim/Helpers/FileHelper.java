/*
 * Reads a file at a filesystem path as UTF-8 text, and both read methods do this the same way. It
 * also deletes a file or folder tree depth first, children before their folder, and ignores any
 * delete that fails.
 */
package com.solrenor.fim.Helpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileHelper {

    public static String readInternalFileAsString(String path) throws IOException {
        return readFileAsString(path);
    }

    public static String readFileAsString(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
