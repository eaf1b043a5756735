package jp.lanrador.util;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    /**
     * Deletes the file or directory (with its contents) at path. A missing path is not an error.
     */
    public static void delete(String path) throws IOException {
        delete(new File(path));
    }

    private static void delete(File file) throws IOException {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // The exists check makes a missing path a no-op. A failed delete throws, but children
        // already removed stay gone.
        if (file.exists() && !file.delete()) {
            throw new IOException("Could not delete " + file);
        }
    }
}
