package io.nortevel.logging;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

/**
 * Utility class to host re-usable pieces of code.
 */
/* pp */ class Util {
    /**
     * Creates the folder.
     * <ul>
     * <li>If absent, creates the folder. If unable, throws
     * <li>If creation failed but the folder already exists, does nothing.
     * <li>If a file exists (not a folder), throws an IOException with a "conflict" indication
     * <li>Otherwise, does nothing
     * </ul>
     *
     * @param folder     folder to create
     * @throws IOException the folder cannot be created and is not already created
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void createFolderIfRequired(File folder) throws IOException {
        // mkdirs returns false when another process created the folder first. An error is raised
        // only if the path is still not a directory afterwards.
        if (folder.exists()) {
            if (!folder.isDirectory()) { // root folder exists but isn't a folder, flag it as an error
                throw new IOException("name conflict, a file already exists with path " + folder.getAbsolutePath());
            }
            // otherwise do nothing because the folder exists
        } else {
            // try creating, but don't trust the result
            if (!folder.mkdirs() && !folder.isDirectory()) { // folder.isDirectory rather than exists, everything can happen
                throw new IOException("unable to create folder " + folder.getAbsolutePath());
            }
        }
    }

    private static Long savedPid;

    /**
     * Synchronized so the lookup runs once. The runtime name is parsed as digits before '@'; index
     * >= 1 needs at least one character there.
     */
    public static synchronized long getPid() {
        if (savedPid == null) {
            // Set before parsing so a name without that form caches -1 and is not retried.
            savedPid = -1L;

            String jvmName = ManagementFactory.getRuntimeMXBean().getName();
            int index = jvmName.indexOf('@');

            if (index >= 1){
                try {
                    savedPid = Long.parseLong(jvmName.substring(0, index));
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        }

        return savedPid;
    }
}
