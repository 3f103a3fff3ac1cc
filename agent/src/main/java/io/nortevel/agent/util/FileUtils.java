package io.nortevel.agent.util;

import java.io.File;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Deletes a file, or a folder with all its content. Symbolic links are deleted, not followed.
     * Returns false if something could not be deleted; a missing file counts as deleted.
     */
    public static boolean delete(File file) {
        boolean ok = true;
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    ok = delete(child) && ok;
                }
            }
        }
        return (file.delete() || !file.exists()) && ok;
    }
}
