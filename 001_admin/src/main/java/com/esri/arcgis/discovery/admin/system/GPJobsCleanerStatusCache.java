/*
 * Keeps a per-job record of a status code and a modification time for job folders under one
 * directory, so a cleaner can decide which jobs have outlived their timeout. The constructor loads
 * saved records from a summary file in that directory into a map, and store writes the map back to
 * it. Lookups go through getEntry, which rereads a job's own status file when the map has no
 * record or the record is older than the directory timeout. markFailed overwrites that status
 * file, and remove drops only the in-memory record until the next store.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GPJobsCleanerStatusCache {

    /**
     * Immutable pair of the status file's modification time in milliseconds and the status code
     * read from its first character.
     */
    private class JobStatusEntry {

        public final long lastModified;
        public final int status;

        public JobStatusEntry(long lastModified, int status) {
            this.lastModified = lastModified;
            this.status = status;
        }
    }

    /**
     * Used for both fields of the entry returned for a job whose status file does not exist.
     */
    public static final int INVALID = -1;

    private final File directory;
    private final long directoryTimeout;
    private final long serviceTimeout;
    private static final String[] lookupStrings;

    static {
        String[] encoded = {"", "", "", "", ""};
        lookupStrings = new String[encoded.length];
        for (int lookupIndex = 0; lookupIndex < encoded.length; lookupIndex++) {
            lookupStrings[lookupIndex] = decode(encoded[lookupIndex]);
        }
    }

    // XOR-decodes a stored string with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private Logger logger = LoggerFactory.getAdminLogger();
    private HashMap<String, JobStatusEntry> statuses;
    private String statusFilePath;

    /**
     * A missing summary file leaves the map empty. Only lines that split into exactly three parts
     * are kept, so malformed lines are skipped.
     */
    public GPJobsCleanerStatusCache(File directory, long directoryTimeout, long serviceTimeout) {
        this.directory = directory;
        this.directoryTimeout = directoryTimeout;
        this.serviceTimeout = serviceTimeout;
        try {
            statusFilePath = directory.getAbsoluteFile() + File.separator + lookupStrings[2];
            this.statuses = new HashMap<String, JobStatusEntry>();
            File file = new File(statusFilePath);
            if (file.exists()) {
                String contents = FileUtil.readFileAsString(statusFilePath);
                String[] lines = contents.split("\n");
                for (String line : lines) {
                    String[] parts = line.split("");
                    if (parts.length == 3) {
                        statuses.put(parts[0],
                                     new JobStatusEntry(Long.parseLong(parts[1]), Integer.parseInt(parts[2])));
                    }
                }
            }
        } catch (Exception e) {
            if (statuses == null) {
                statuses = new HashMap<String, JobStatusEntry>();
            }
        }
    }

    public void store() {
        try {
            StringBuffer output = new StringBuffer();
            // Each record goes out as job id, time and status on its own line, the layout the
            // constructor parses back.
            for (Map.Entry<String, JobStatusEntry> entry : this.statuses.entrySet()) {
                String jobId = entry.getKey();
                JobStatusEntry status = entry.getValue();
                output.append(jobId);
				output.append("");
                output.append(status.lastModified);
				output.append("");
                output.append(status.status);
                output.append("\n");
            }
            FileUtil.writeStringToFile(statusFilePath, output.toString(), true);
        } catch (Exception e) {
            logger.debug(lookupStrings[0]);
            logger.debug(e);
        }
    }

    /**
     * Example: status 2 with serviceTimeout 600000 and directoryTimeout 300000 uses 600000, so a
     * file last changed 700000 ms ago is expired. A missing job has code -1, falls in the first
     * group, and has time -1, so it counts as expired.
     */
    public boolean isJobExpired(String jobId) {
        logger.debug(lookupStrings[1] + jobId);
        JobStatusEntry status = getEntry(jobId);

        // Codes outside both groups keep this value, and now minus Long.MAX_VALUE is far negative,
        // so such jobs are never expired.
        long timeout = Long.MAX_VALUE;

        if (status.status <= 3 || status.status == 7 || status.status == 9) {
            timeout = (serviceTimeout > directoryTimeout) ? serviceTimeout : directoryTimeout;
        } else if (status.status == 4 || status.status == 5 || status.status == 6 || status.status == 8 || status.status == 10) {
            timeout = directoryTimeout;
        }
        return (status.lastModified < System.currentTimeMillis() - timeout);
    }

    public int getStatus(String jobId) {
        JobStatusEntry entry = getEntry(jobId);
        return entry.status;
    }

    /**
     * Only the file changes. The cached entry keeps its old code until it is removed or goes
     * stale.
     */
    public void markFailed(String jobId) {
        File statusFile = getStatusFile(jobId);
        writeFailedMarker(statusFile);
    }

    /**
     * Persisted only when store is called afterwards.
     */
    public void remove(String jobId) {
        this.statuses.remove(jobId);
    }

    private JobStatusEntry getEntry(String jobId) {
        JobStatusEntry entry = statuses.get(jobId);
        // The entry is compared with the file's own modification time, so a file untouched for
        // longer than directoryTimeout is reread on every lookup.
        if (entry == null || isStale(entry)) {
            File statusFile = getStatusFile(jobId);
            if (statusFile.exists()) {
                entry = new JobStatusEntry(statusFile.lastModified(), readStatusCode(statusFile));
                statuses.put(jobId, entry);
            } else {
                // Not cached, so the file is checked again on the next lookup.
                entry = new JobStatusEntry(INVALID, INVALID);
            }
        }
        return entry;
    }

    private boolean isStale(JobStatusEntry entry) {
        return (entry.lastModified < System.currentTimeMillis() - directoryTimeout);
    }

    private File getStatusFile(String jobId) {
        return new File(directory.getAbsolutePath() + File.separator + jobId
                + File.separator + lookupStrings[3]);
    }

    /**
     * Returns the first character's value as the code. An empty file gives -1, and a missing file
     * or a failure before the read leaves the default 10.
     */
    private int readStatusCode(File statusFile) {
        int code = 10;
        FileReader reader = null;
        try {
            if (statusFile.exists()) {
                reader = new FileReader(statusFile);
                code = reader.read();
            }
        } catch (Exception e) {
            logger.debug(e.getLocalizedMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                logger.debug(e.getMessage());
            }
        }
        return code;
    }

    /**
     * Does nothing when the file is absent. FileWriter truncates the file, so character 5 becomes
     * the first character and readStatusCode will then return 5.
     */
    private void writeFailedMarker(File statusFile) {
        FileWriter fw = null;
        try {
            if (statusFile.exists()) {
                fw = new FileWriter(statusFile);
                fw.write(5);
                fw.write(lookupStrings[4]);
            }

        } catch (IOException e) {
            logger.debug(e.getLocalizedMessage());
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                logger.debug(e.getLocalizedMessage());
            }
        }
    }
}
