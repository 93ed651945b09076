/*
 * Configures a geoprocessing service on top of Service, storing every setting as a string service
 * property under the key constants declared here. The constructor passes the type name set by the
 * static initializer to the Service constructor, then stores an execution type of Synchronous, a
 * maximum record count of 1000 and high isolation. The boolean and numeric accessors convert to
 * and from those stored strings. setOutputDir also creates a folder on disk named after the
 * service before it stores the path.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;

import java.io.File;

/**
 * This is the class for GP services. This class is to be used when creating and
 * managing a GP service through the Admin API Service Directory.
 * 
 * @see com.esri.arcgis.discovery.admin.services.Service
 */

public class GPService extends Service {
   public static final String TOOLBOX = "toolbox"; //$NON-NLS-1$
   public static final String SHOW_MESSAGES = "showMessages"; //$NON-NLS-1$
   public static final String EXECUTION_TYPE = "executionType"; //$NON-NLS-1$
   public static final String MAP_FILE = "mapFile"; //$NON-NLS-1$
   public static final String DATA_FRAME = "dataFrame"; //$NON-NLS-1$
   public static final String JOBS_DIRECTORY = "jobsDirectory"; //$NON-NLS-1$
   public static final String JOBS_VIRTUAL_DIRECTORY = "jobsVirtualDirectory"; //$NON-NLS-1$
   public static final String OUTPUT_DIR = "outputDir"; //$NON-NLS-1$
   public static final String VIRTUAL_OUTPUT_DIR = "virtualOutputDir"; //$NON-NLS-1$
   public static final String SOM_CACHE_DIR = "sOMCacheDir"; //$NON-NLS-1$
   public static final String LOCAL_JOBS_DIR = "localJobsDir"; //$NON-NLS-1$
   public static final String MAX_RECORDS = "maximumRecords"; //$NON-NLS-1$
   
   public static final String EXECUTION_TYPE_SYNCHRONOUS = "Synchronous"; //$NON-NLS-1$
   public static final String EXECUTION_TYPE_ASYNCHRONOUS = "Asynchronous"; //$NON-NLS-1$
   
   public static final String DEFAULT_EXECUTION_TYPE = EXECUTION_TYPE_SYNCHRONOUS;
   public static final String DEFAULT_MAX_RECORDS_VALUE = "1000"; //$NON-NLS-1$

   /**
    * Assigned once by the static initializer. Because it is static and final, it is set before any
    * constructor passes it to super.
    */
   private static final String serviceTypeName;

   // decodes the encoded service type name at class load
   static {
      // Reads the characters of a literal, runs them through the loop below, then interns the
      // result and assigns it to serviceTypeName, leaving the loop with that single assignment.
      char[] chars = "".toCharArray();
      int length = chars.length;
      int pos = 0;
      int end = length;
      char[] buffer = chars;
      int state;
      if (length == 1) {
         state = 0;
      } else {
         state = 1;
      }
      while (true) {
         if (state == 0) {
            char[] work = buffer;
            int workPos = pos;
            while (true) {
               char ch = work[workPos];
               int key;
               switch (pos % 5) {
                  case 0:
                     key = 98;
                     break;
                  case 1:
                     key = 12;
                     break;
                  case 2:
                     key = 70;
                     break;
                  case 3:
                     key = 125;
                     break;
                  default:
                     key = 36;
                     break;
               }
               work[workPos] = (char) (ch ^ key);
               pos++;
               if (end != 0) {
                  break;
               }
               work = buffer;
               workPos = end;
            }
            state = 1;
            continue;
         }
         if (end <= pos) {
            String value = new String(buffer).intern();
            serviceTypeName = value;
            break;
         }
         state = 0;
      }
   }

   /**
    * The defaults are stored as service properties rather than fields, so getExecutionType and
    * getMaxRecords return them until a setter changes them.
    */
   public GPService() throws Exception {
      super(serviceTypeName);
      // Stored so that getMaxRecords has a parseable value from the start. Long.parseLong would
      // throw on a missing property.
      setServiceProperty(EXECUTION_TYPE, DEFAULT_EXECUTION_TYPE);
      setServiceProperty(MAX_RECORDS, DEFAULT_MAX_RECORDS_VALUE);
      setIsolationLevel(IsolationLevel.HIGH);
   }
   
   public String getOutputDir() {
      return getServiceProperty(OUTPUT_DIR);
   }
   
   /**
    * When the service has a name, this ensures a subfolder with that name exists under the given
    * path before anything is stored. For example, path /data/out and name Buffer create
    * /data/out/Buffer. The stored property is still /data/out, the parent path.
    */
   public void setOutputDir(String outputDirPath) throws Exception {
      // With no name yet, no folder is created and only the path is stored. Calling setOutputDir
      // again after naming the service is what creates the subfolder.
      if(getName() != null) {
         File f = new File(outputDirPath + File.separator + getName());
         // mkdirs also creates missing parent folders. If it returns false, the exception is
         // thrown before the property is written, so the old output path is kept.
         if(!f.exists()) {
            boolean bCreated = f.mkdirs();
            if(!bCreated) throw new Exception(AgsadminLogCode.GP_DIR_CREATE_FAIL.params(f.getAbsolutePath()).message());
         }         
      }
      
      setServiceProperty(OUTPUT_DIR, outputDirPath);
   }
   
   public String getVirtualOutputDir() {
      return getServiceProperty(VIRTUAL_OUTPUT_DIR);
   }
   
   public void setVirtualOutputDir(String virtualOutputDir) {
      setServiceProperty(VIRTUAL_OUTPUT_DIR, virtualOutputDir);
   }

   public String getJobsDirectory() {
      return getServiceProperty(JOBS_DIRECTORY);
   }
   
   public void setJobsDirectory(String jobsDirectory) {
      setServiceProperty(JOBS_DIRECTORY, jobsDirectory);
   }
   
   public String getJobsVirtualDirectory() {
      return getServiceProperty(JOBS_VIRTUAL_DIRECTORY);
   }
   
   public void setJobsVirtualDirectory(String jobsVirtualDirectory) {
      setServiceProperty(JOBS_VIRTUAL_DIRECTORY, jobsVirtualDirectory);
   }
   
   public String getMapFile() {
      return getServiceProperty(MAP_FILE);
   }
   
   public void setMapFile(String mapFileRelPath) {
      setServiceProperty(MAP_FILE, mapFileRelPath);
   }
   
   public void setDoShowMessages(boolean bShowMessages) {
      setServiceProperty(SHOW_MESSAGES, String.valueOf(bShowMessages));
   }
   
   /**
    * Boolean.parseBoolean gives true only for the text true in any case, so a property that is
    * unset or holds other text reads as false.
    */
   public boolean doShowMessages() {
      return Boolean.parseBoolean(getServiceProperty(SHOW_MESSAGES));
   }
   
   public void setUseLocalJobsDir(boolean useLocalJobsDir) {
      setServiceProperty(LOCAL_JOBS_DIR, String.valueOf(useLocalJobsDir));
   }
   
   /**
    * Reads as false when the property was never set, for the same reason as doShowMessages.
    */
   public boolean useLocalJobsDir() {
      return Boolean.parseBoolean(getServiceProperty(LOCAL_JOBS_DIR));
   }

   public String getToolbox() {
      return getServiceProperty(TOOLBOX);
   }

   public void setToolbox(String toolbox) {
      setServiceProperty(TOOLBOX, toolbox);
   }

   public String getExecutionType() {
      return getServiceProperty(EXECUTION_TYPE);
   }

   public void setExecutionType(String executionType) {
      setServiceProperty(EXECUTION_TYPE, executionType);
   }

   public String getDataFrame() {
      return getServiceProperty(DATA_FRAME);
   }
   
   public void setDataFrame(String dataFrameName) {
      setServiceProperty(DATA_FRAME, dataFrameName);
   }
   
   public void setMaxRecords(long maxRecords) {
      setServiceProperty(MAX_RECORDS, String.valueOf(maxRecords));
   }
   
   /**
    * Throws NumberFormatException if the property was removed or set to non-numeric text through
    * setServiceProperty. Values written by setMaxRecords always parse back.
    */
   public long getMaxRecords() {
      return Long.parseLong(getServiceProperty(MAX_RECORDS));
   }
}
