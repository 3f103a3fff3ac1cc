/*
 * Reports facts about the process and host, reading Linux /proc files where present. The
 * constructor reads /proc/self/status once and parses it into name, parent pid and real and
 * effective ids, which the getters then return. Off Linux or on a read error those fields keep
 * their defaults: null name, ppid 0 and ids -1. The hostname is reread on every call. The pid
 * comes from the runtime MXBean name and is cached in a static field for the whole process.
 */
package io.nortevel.agent.util;

import io.nortevel.logging.Logger;
import io.nortevel.logging.LoggerFactory;
import io.nortevel.agent.relocated.com.google.common.base.Charsets;
import io.nortevel.agent.relocated.com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Information about the system and environment. This class reads information
 * from the filesystem and environment to determine information about the
 * system, like the hostname.
 */
public class SystemInformation {
    private static final String PROC_SELF_STATUS = "/proc/self/status";
    private static final String PROC_HOSTNAME = "/proc/sys/kernel/hostname";

    private Logger logger = LoggerFactory.get(getClass());

    private String name;
    private long ppid;
    /**
     * -1 marks a status file that was never parsed; once parsing runs, a missing line gives 0 from
     * findLong instead.
     */
    private long euid = -1;
    private long egid = -1;
    private long uid = -1;
    private long gid = -1;

    public SystemInformation() {
        File f = new File(PROC_SELF_STATUS);
        if (!f.isFile()) {
            logger.warn(PROC_SELF_STATUS + " does not exist. Not Linux?");
            return;
        }

        try {
            // ISO-8859-1 maps every byte to one char, so reading never fails on byte content.
            String data = Files.toString(f, Charsets.ISO_8859_1);
            parseStatus(data);
        } catch (IOException e) {
            logger.warn(e, "Error reading %s", f);
        }
    }

    /**
     * Read hostname, falling back to "HOSTNAME" environment variable on
     * errors.
     *
     * @return hostname
     */
    public String getHostname() {
        File f = new File(PROC_HOSTNAME);
        if (f.isFile()) {
            try {
                // trim drops the trailing newline the kernel writes after the name.
                return Files.toString(f, Charsets.ISO_8859_1).trim();
            } catch (IOException e) {
                logger.debug(e, "Could not read %s", PROC_HOSTNAME);
            }
        }

        String envValue = System.getenv("HOSTNAME");
        if (envValue != null) {
            return envValue;
        }
        logger.warn("Could not determine hostname");
        // An empty string, not null, when neither source gives a name.
        return "";
    }

    public String getName() {
        return name;
    }

    public String getOsName() {
        return System.getProperty("os.name");
    }

    /**
     * The kind of runtime the agent runs in, beside {@link #getRuntimeVersion()}.
     */
    public String getRuntimeType() {
        return "java";
    }

    public String getRuntimeVersion() {
        return System.getProperty("java.version");
    }

    public long getPpid() {
        return ppid;
    }

    public long getEuid() {
        return euid;
    }

    public long getEgid() {
        return egid;
    }

    public long getUid() {
        return uid;
    }

    public long getGid() {
        return gid;
    }

    private static final Pattern NAME_PATTERN = Pattern.compile(
            "^Name:\\s+(.*)", Pattern.MULTILINE);
    private static final Pattern PPID_PATTERN = Pattern.compile(
            "^PPid:\\s+(\\d+)", Pattern.MULTILINE);
    /**
     * The status Uid and Gid lines list real, effective, saved and filesystem ids, so the second
     * number is the effective one; "Uid:\t1000\t1001\t..." gives euid 1001 and uid 1000.
     */
    private static final Pattern EUID_PATTERN = Pattern.compile(
            "^Uid:\\s+\\d+\\s+(\\d+)", Pattern.MULTILINE);
    private static final Pattern EGID_PATTERN = Pattern.compile(
            "^Gid:\\s+\\d+\\s+(\\d+)", Pattern.MULTILINE);
    private static final Pattern UID_PATTERN = Pattern.compile(
            "^Uid:\\s+(\\d+)", Pattern.MULTILINE);
    private static final Pattern GID_PATTERN = Pattern.compile(
            "^Gid:\\s+(\\d+)", Pattern.MULTILINE);

    private void parseStatus(String data) {
        Matcher matcherName = NAME_PATTERN.matcher(data);
        if (matcherName.find()) {
            name = matcherName.group(1);
        }

        ppid = findLong(data, PPID_PATTERN);
        euid = findLong(data, EUID_PATTERN);
        egid = findLong(data, EGID_PATTERN);
        uid = findLong(data, UID_PATTERN);
        gid = findLong(data, GID_PATTERN);
    }

    private long findLong(String data, Pattern p) {
        Matcher m = p.matcher(data);
        if (m.find()) {
            String groupData = m.group(1);
            return Long.parseLong(groupData);
        }
        // 0 when the line is absent, which cannot be told apart from a real 0.
        return 0L;
    }

    /**
     * Shared by all instances and guarded by the lock on the synchronized getPid.
     */
    private static Long savedPid;

    /**
     * Returns the POSIX pid of the current process.
     *
     * @return the pid, or -1 if this cannot be found
     */
    public static synchronized long getPid() {
        if (savedPid == null) {
            // Set before parsing so a failed lookup is cached as -1 and not retried.
            savedPid = -1L;
            String jvmName =
                    ManagementFactory.getRuntimeMXBean().getName();
            int index = jvmName.indexOf('@');
            // The name is commonly "pid@host", e.g. "12345@box" gives index 5 and pid 12345; an
            // index of 0 or -1 leaves -1.
            if (index >= 1) {
                try {
                    savedPid = Long.parseLong(jvmName.substring(0, index));
                } catch (NumberFormatException e) {
                    //ignore
                }
            }
        }

        return savedPid;
    }
}
