/*
 * Deletes expired content from one configured server directory when its cleanup mode is
 * time-elapsed-since-last-modified, choosing a strategy by directory type. Cache, output, input
 * and KML directories are pruned file by file against a cutoff of now minus the directory's
 * maximum age. Upload directories lose expired scratch entries and expired committed items. Job
 * directories are walked one job-type folder at a time under a write lock, with a per-folder
 * status cache deciding which job folders to delete, keep or mark failed. Every pass recomputes
 * the cutoff from the current clock.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.Lock;
import com.esri.arcgis.discovery.util.LockManager;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.TimeUnit;

public class ServerDirectoryCleaner {

  // Encoded texts, decoded once when the class is loaded
  private static final String[] TEXT = {
      decode("", 122, 38, 40, 16, 57),
      decode("", 122, 38, 40, 16, 57),
      decode("", 122, 38, 40, 16, 57),
      decode("", 122, 38, 40, 16, 57),
      decode("", 122, 38, 40, 16, 57),
      decode("", 122, 38, 40, 16, 57),
      decode("", 122, 38, 40, 16, 57),
      decode("", 122, 38, 40, 16, 57),
      decode("", 122, 38, 40, 16, 57),
      decode("", 122, 38, 40, 16, 57),
      decode("", 122, 38, 40, 16, 57),
      decode("", 122, 38, 40, 16, 57),
      decode("", 122, 38, 40, 16, 57),
      decode("", 122, 38, 40, 16, 57),
      decode("", 122, 38, 40, 16, 57),
      decode("", 122, 38, 40, 16, 57)
  };

  /**
   * Any directory whose name starts with this prefix is rejected by directoryFilter, so it is
   * skipped at every level of the job scan.
   */
  private static final String EXCLUDED_DIR_PREFIX = decode("", 66, 4, 105, 111, 83);

  /**
   * A marker file is named after a job folder plus this suffix; deleteStaleMarkers strips the
   * suffix to find that sibling folder.
   */
  private static final String MARKER_SUFFIX = decode("", 93, 105, 44, 117, 111);

  private Logger logger = LoggerFactory.getAdminLogger();

  private ServerDirectory directory;

  private ServiceManager serviceManager;

  /**
   * Only JOBS directories look up the service manager, because only cleanJobDir needs service
   * timeouts; if the lookup fails it is logged and serviceManager stays null.
   */
  public ServerDirectoryCleaner(ServerDirectory directory) {

    Args.checkForNull(directory);

    this.directory = directory;

    try {
      if (directory.getDirectoryType() == ServerDirectoryType.JOBS)
        serviceManager = SiteManager.getInstance().getServiceManager();
    } catch (AdminException e) {
      logger.log(
          Level.WARNING,
          AgsadminLogCode.DIRECTORY_CLEANER_UNABLE_TO_CLEAN.params(
              directory.getDirectoryPath(), directory.getName()));
    }
  }

  /**
   * Uses the given service manager as is, with no lookup, whatever the directory type.
   */
  public ServerDirectoryCleaner(ServerDirectory directory, ServiceManager serviceManager) {

    Args.checkForNull(directory);

    this.directory = directory;
    this.serviceManager = serviceManager;
  }

  /**
   * XORs character i of text with key[i % key.length], cycling through the key, and interns the
   * result so equal texts share one instance.
   */
  private static String decode(String text, int... key) {
    char[] chars = text.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      chars[index] = (char) (chars[index] ^ key[index % key.length]);
    }
    return new String(chars).intern();
  }

  /**
   * Does nothing in any other cleanup mode, and directory types missing from the switch are left
   * alone.
   */
  public void clean() {

    if (directory.getCleanupMode() == ServerDirectoryCleanupMode.TIME_ELAPSED_SINCE_LAST_MODIFIED) {

      logger.log(
          Level.FINE,
          AgsadminLogCode.DIRECTORY_CLEANER_CHECK_EXPIRED_ITEMS.params(
              directory.getDirectoryPath()));

      switch (directory.getDirectoryType()) {
        case UPLOADS:
          cleanUploads();
          break;
        case CACHE:
        case OUTPUT:
        case INPUT:
        case KML:
          cleanDirectory();
          break;
        case JOBS:
          cleanJobs();
          break;
      }
    }
  }

  /**
   * A missing path, or a path that names a plain file, is left untouched.
   */
  void cleanDirectory() {
    File directoryFile = new File(directory.getDirectoryPath());
    if (directoryFile.exists() && directoryFile.isDirectory()) {
      cleanRecursively(directoryFile);
    }
  }

  /**
   * Depth-first: a subdirectory's contents are cleaned before the subdirectory itself is tested,
   * so an excluded directory still has its expired children removed.
   */
  private void cleanRecursively(final File currentFile) {

    if (currentFile == null || !currentFile.exists()) return;

    if (currentFile.isDirectory()) {
      File[] files = currentFile.listFiles();
      // listFiles returns null when the directory cannot be read, which ends this branch quietly.
      if (files == null) return;
      for (File file : files) {
        if (file.isDirectory()) {
          cleanRecursively(file);

          try {
            if (isExpired(file)) {
              FileUtil.deleteDir(file.getAbsolutePath());

              logger.log(
                  Level.FINE,
                  AgsadminLogCode.DIRECTORY_CLEANER_REMOVED_ITEM.params(
                      file.getName(), directory.getName()));
            }
          } catch (Exception e) {
            // A failed directory removal is logged, and the loop goes on with the next sibling.
            logger.log(
                Level.WARNING,
                AgsadminLogCode.DIRECTORY_CLEANER_UNABLE_TO_CLEAN.params(
                    file.getAbsolutePath(), directory.getName()),
                e);
          }
        } else {
          if (isExpired(file)) {
            // The result of delete is ignored, so a file that cannot be removed is simply retried
            // on the next run.
            file.delete();
          }
        }
      }
    } else {
      // Only reached when the starting path itself is a plain file.
      if (isExpired(currentFile)) {
        currentFile.delete();
      }
    }
  }

  private boolean isExpired(File file) {

    // In OUTPUT directories only files with the expected name prefix are considered
    if (directory.getDirectoryType() == ServerDirectoryType.OUTPUT && !file.getName().startsWith(TEXT[15]))
      return false;

    if (file.isDirectory() && file.getName().startsWith(TEXT[14])) return false;

    // For example, with a maximum age of 60 minutes, a file last modified 61 minutes ago is older
    // than the cutoff and expires.
    long cutoffTime = getCutoffTime();
    return file.lastModified() < cutoffTime;
  }

  /**
   * Each root subdirectory is either the marker folder, a job-type folder whose name ends with
   * TEXT[4], or a grouping folder whose subfolders are job-type folders and whose name is passed
   * on as mxd.
   */
  void cleanJobs() {

    File rootFile = new File(directory.getDirectoryPath());
    if (!rootFile.exists()) return;

    final File[] jobDirectories = rootFile.listFiles(directoryFilter);
    if (jobDirectories == null) return;

    for (final File currentJobDirectory : jobDirectories) {

      try {

        if (currentJobDirectory.getName().equals(TEXT[8])) {
          deleteStaleMarkers(currentJobDirectory);
          continue;
        }

        logger.debug(TEXT[5] + currentJobDirectory.getName() + TEXT[7]);

        if (currentJobDirectory.getName().toLowerCase().endsWith(TEXT[4])) {
          logger.debug(currentJobDirectory.getName() + TEXT[6]);
          cleanJobDir(null, currentJobDirectory);
          continue;
        }

        logger.debug(currentJobDirectory.getName() + TEXT[7]);

        for (final File subJobDirectory : currentJobDirectory.listFiles(directoryFilter)) {
          cleanJobDir(currentJobDirectory.getName(), subJobDirectory);
        }
      } catch (Exception e) {
        // One failing root subdirectory is logged and does not stop the scan of the others.
        logger.log(
            Level.SEVERE, AgsadminLogCode.FAILED_CLEANING_JOB_DIR.params(directory.getName()), e);
      }
    }
  }

  /*
   * Removes the expired entries of the scratch folder first, then the expired committed upload
   * items.
   */
  private void cleanUploads() {
    try {
      File tempDir = new File(directory.getDirectoryPath() + File.separator + TEXT[2]);
      File[] tempFiles = tempDir.listFiles();
      if (tempFiles != null) {
        boolean success = true;
        for (File file : tempFiles) {
          // The cutoff is recomputed for each entry, and deleteDir is applied to files and folders
          // alike.
          if (file.lastModified() < getCutoffTime())
            if (!FileUtil.deleteDir(file.getAbsolutePath())) {
              logger.log(
                  Level.WARNING,
                  AgsadminLogCode.DIRECTORY_CLEANER_UNABLE_TO_CLEAN.params(
                      file.getAbsolutePath(), directory.getName()));
              success = false;
            }
        }
        // The summary is logged when no removal failed, including when nothing was old enough to
        // remove.
        if (success)
          logger.log(
              Level.VERBOSE,
              AgsadminLogCode.DIRECTORY_CLEANER_REMOVED_ITEM.params(
                  TEXT[2], directory.getName()));
      }

      UploadsManager uploadsManager = SiteManager.getInstance().getUploadsManager();

      for (Item item : uploadsManager.getAllItems()) {
        try {
          // Only committed items count, and items whose names end with TEXT[0] are never removed
          // here.
          if (item.isCommitted()
              && !item.getItemName().endsWith(TEXT[0])
              && item.getDate() < getCutoffTime()) {
            uploadsManager.deleteItem(item.getItemID());

            logger.log(
                Level.FINE,
                AgsadminLogCode.DIRECTORY_CLEANER_REMOVED_ITEM.params(
                    item.getItemName(), directory.getName()));
          }
        } catch (AdminException e) {
          logger.log(
              Level.WARNING,
              AgsadminLogCode.DIRECTORY_CLEANER_UNABLE_TO_CLEAN.params(
                  item.getItemName(), directory.getName()),
              e);
        }
      }
    } catch (AdminException e) {
      logger.debug(TEXT[1]);
      logger.debug(e);
    }
  }

  /**
   * listFiles is called only for the filter's side effect; the filter always answers false. A
   * marker named "abc" plus the suffix is deleted when no sibling "abc" exists.
   */
  private void deleteStaleMarkers(File markerFolder) {

    markerFolder.listFiles(
        new FileFilter() {

          @Override
          public boolean accept(File f) {

            String fileName = f.getName();

            if (fileName.endsWith(MARKER_SUFFIX)) {

              File jobDir =
                  new File(
                      f.getParentFile().getAbsolutePath()
                          + File.separator
                          + fileName.substring(0, fileName.indexOf(MARKER_SUFFIX)));

              if (!jobDir.exists()) f.delete();
            }

            return false;
          }
        });
  }

  /**
   * Shared by every cleaner instance; it holds no state.
   */
  private static final FileFilter directoryFilter =
      new FileFilter() {

        @Override
        public boolean accept(File file) {

          return file.isDirectory() && !file.getName().startsWith(EXCLUDED_DIR_PREFIX);
        }
      };

  /**
   * Example: a maximum age of 30 minutes gives 1,800,000 ms, so the cutoff is the current time
   * minus 1,800,000.
   */
  long getCutoffTime() {

    long maxFileAge = getMaxFileAgeMillis();
    return System.currentTimeMillis() - maxFileAge;
  }

  private long getMaxFileAgeMillis() {
    return TimeUnit.MINUTES.toMillis(directory.getMaxFileAge());
  }

  /**
   * Converts the service's maximum usage time from seconds to milliseconds, so 600 becomes
   * 600,000. It returns 0 when no service is found or the lookup throws.
   */
  private long getJobTimeout(String mxd, String gpServiceName) {

    String serviceName =
        gpServiceName.substring(0, gpServiceName.lastIndexOf(""));

    try {
      Service gpService = serviceManager.getService(mxd, serviceName, TEXT[3]);
      return gpService == null ? 0 : gpService.getMaxUsageTime() * 1000L;
    } catch (Exception e) {
      logger.log(
          Level.WARNING,
          AgsadminLogCode.USING_DEFAULT_TIMEOUT.params(serviceName));
    }

    return 0;
  }

  /**
   * Uses the first JOBREGISTRY directory and builds the path from the registry subfolder TEXT[10],
   * the job ID and the suffix TEXT[9]; a missing file is ignored.
   */
  private void deleteJobRegistryFile(String jobID) throws AdminException {

    ServerDirectory jobRegistryDir = SiteManager.getInstance().getSystemManager()
        .getAllDirectories(ServerDirectoryType.JOBREGISTRY)[0];

    String jobRegistryLocation = jobRegistryDir.getDirectoryPath() + File.separator + TEXT[10];

    File file = new File(jobRegistryLocation + File.separator + jobID + TEXT[9]);

    if (file.exists() && file.isFile())
      file.delete();
  }

  /**
   * Job folders are handled under the write lock of their job-type folder. The status cache is
   * built from that folder, the maximum age and the service timeout.
   */
  private void cleanJobDir(String mxd, final File jobDirectory) {

    if (!jobDirectory.getName().endsWith(TEXT[4])) return;

    /*
     * Skip the directory when its write lock cannot be acquired; the status cache is only
     * updated and stored while the lock is held.
     */
    Lock lock = LockManager.tryWriteLock(jobDirectory.getAbsolutePath());
    // When another holder has the lock, the whole job-type folder is skipped until a later run.
    if (lock == null) return;

    if (jobDirectory.getName().equals(TEXT[8])) {
      deleteStaleMarkers(jobDirectory);
      return;
    }

    long timeout = getJobTimeout(mxd, jobDirectory.getName());

    final GPJobsCleanerStatusCache statusCache =
        new GPJobsCleanerStatusCache(jobDirectory, getMaxFileAgeMillis(), timeout);

    try {
      for (File jobDir : jobDirectory.listFiles(directoryFilter)) {

        final String jobID = jobDir.getName();

        if (jobDir.getName().equals(TEXT[8])) {
          deleteStaleMarkers(jobDir);
          continue;
        }

        if (jobDir.exists()) {

          // A status of -1 removes the job folder at once, without any expiry check.
          if (statusCache.getStatus(jobID) == -1) {

            FileUtil.deleteDir(jobDir.getAbsolutePath());
            continue;
          }
        }

        if (statusCache.isJobExpired(jobID)) {

          // An expired job whose status is 3 or lower is marked failed in the cache and kept on
          // disk.
          if (statusCache.getStatus(jobID) <= 3) {

            logger.debug(jobID + TEXT[13]);

            statusCache.markFailed(jobID);

            logger.debug(jobID + TEXT[12]);
            continue;
          }

          logger.debug(jobID + TEXT[11] + directory.getName());

          try {
            // Steps run in order: folder, registry file, then cache entry; if one throws, the
            // later steps are skipped and the failure is logged.
            FileUtil.deleteDir(jobDir.getAbsolutePath());
            deleteJobRegistryFile(jobID);
            statusCache.remove(jobID);
          } catch (Exception e) {
            logger.log(
                Level.WARNING,
                AgsadminLogCode.DIRECTORY_CLEANER_UNABLE_TO_CLEAN.params(
                    jobID, directory.getName()),
                e);
          }

          logger.log(
              Level.FINE,
              AgsadminLogCode.REMOVING_COMPLETED_JOB.params(jobID));
        }
      }
    } finally {
      // The cache is stored and the lock released even when the loop throws.
      statusCache.store();
      lock.release();
    }
  }
}
