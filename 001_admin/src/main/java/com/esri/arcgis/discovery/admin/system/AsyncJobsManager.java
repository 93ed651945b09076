/*
 * Runs admin operations on background threads and keeps each job's state in the ConfigStore. The
 * state covers status, name, start and end times, steps, messages, errors and result. Thread-local
 * markers tie a worker thread to one job id. Because of this, the static write helpers change a
 * job only when called on a thread that is running a job, and do nothing elsewhere. initialize
 * must set the store before any job is submitted. Cancelling is cooperative: cancelJob marks the
 * job CANCELLING, the running operation checks isJobCancelled, and the runner turns the status
 * into CANCELLED when the operation returns.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncJobsManager  implements ResourceManager
{
  /**
   * Static and shared by the instance methods and the static helpers; it stays null until
   * initialize is called.
   */
  private static ConfigStore store = null;

  public static final String JOB_ID = "jobid";
  public static final String STATUS = "status";
  public static final String TOTAL_STEPS = "totalsteps";
  public static final String CURRENT_STEP = "currentstep";
  public static final String STEP_INFO = "stepInfo";
  public static final String START_TIME = "starttime";
  public static final String END_TIME = "endtime";
  public static final String JOB_NAME = "name";
  public static final String RESULTS_AVAIALBLE = "resultsAvailable";
  public static final String ERRORS = "messages";
  public static final String REPORTS = "serviceStartupResults";
  public static final String OPERATION_RESPONSE = "operationResponse";

  private static Logger logger = LoggerFactory.getAdminLogger();

  /**
   * Optional second store: incrementAsyncJobStepCount also advances the step count here while it
   * is set.
   */
  private static ConfigStore pushedConfigStore = null;

  /**
   * The holder class is first loaded on the first getInstance call, and JVM class initialization
   * makes the creation thread-safe.
   */
  private static class SingletonHolder {
    private static final AsyncJobsManager instance = new AsyncJobsManager();
  }

  public static AsyncJobsManager getInstance() {
    return SingletonHolder.instance;
  }

  /**
   * Writing through this.store sets the static field, so every caller and static helper uses the
   * new store.
   */
  public void initialize(ConfigStore store, SiteManager siteManager)
    throws AdminException
  {
    Args.checkForNull(new Object[] { store });
    this.store = store;
  }

  public void refresh(ConfigStore store)
    throws AdminException
  {
  }

  public void cleanup()
    throws AdminException
  {
  }

  public ConfigStore getConfigStore()
  {
    return this.store;
  }

  /**
   * Returns the new job id right away, without waiting for the operation to finish. The job is
   * registered and its method name stored under "name" before the worker starts.
   */
  public String submitOperation(final String opName, final Object instance, final Method method, final Object... args)
    throws AdminException
  {
    final String jobId = "" + UUID.randomUUID();
    store.putAsyncJob(jobId);
    // Captured on the calling thread so that the worker thread can attach to the same operation
    // context.
    final AdminOperationContext ctx = AdminOperationContextManager.getContext();
    store.putAsyncJobAttr(jobId, JOB_NAME, method.getName());
    // Each job gets its own single-thread pool. shutdown below lets the queued task finish but
    // accepts no more tasks.
    ExecutorService es =  Executors.newFixedThreadPool(1);
    es.execute(new Runnable()
    {
      public void run() {
        // From here on, the static write helpers called by the operation on this thread record
        // into this job.
        asyncFlag.set(new Boolean(true));
        currentJobId.set(jobId);

        int[] attrKey = { 26, 24, 110, 40, 100 };
        // By use below, index 2 holds the method name, index 1 the start time and index 0 the end
        // time.
        String[] jobAttrs = { decode("", attrKey), decode("", attrKey), decode("", attrKey) };
        try
        {
          AdminOperationContextManager.attachCurrentThreadToContext(ctx);
          AsyncJobsManager.store.putAsyncJobName(jobId, opName);
          AsyncJobsManager.store.putAsyncJobStatus(jobId, AsyncJobStatus.EXECUTING);
          AsyncJobsManager.store.putAsyncJobAttr(jobId, jobAttrs[2], method.getName());
          AsyncJobsManager.store.putAsyncJobAttr(jobId, jobAttrs[1], new Date());
          // Exceptions thrown by the target arrive wrapped in InvocationTargetException, which is
          // why throwFunc looks at getCause.
          method.invoke(instance, args);
          AsyncJobStatus suppliedStatus = AsyncJobsManager.store.getAsyncJobStatus(jobId);
          // A cancel requested while the operation ran ends the job as CANCELLED, even if the
          // operation completed its work.
          if (suppliedStatus == AsyncJobStatus.CANCELLING)
          {
            AsyncJobsManager.store.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLED);
            // The finally block still runs after this return, so the end time is written and the
            // thread detached.
            return;
          }
          AsyncJobsManager.store.putAsyncJobStatus(jobId, AsyncJobStatus.COMPLETED);
        }
        catch (Exception e) {
          try {
        	throwFunc(e);
          }
          catch (AdminException ae) {
        	  reportFunc(ae);
          } 
        }
        finally
        {
        	 try
             {
               // The end time is written on success, failure and cancellation alike. A failure
               // here is only printed, so detachThread still runs.
               AsyncJobsManager.store.putAsyncJobAttr(jobId, jobAttrs[0], new Date());
             }
             catch (AdminException e)
             {
               e.printStackTrace();
             }
          AsyncJobsManager.detachThread();
        }
      }

	private void reportFunc(AdminException ae) {
		  AsyncJobsManager.logger.debug(ae.getMessage());
		  
	}

	// Example: a wrapped AdminException whose message is "disk full" records "disk full". A cause
	// with no message records its toString instead.
	private void throwFunc(Exception e) throws AdminException {
		 Throwable cause = e.getCause() != null ? e.getCause() : e;
		 AsyncJobsManager.this.writeAsyncJobError(cause.getMessage() != null ? cause.getMessage() : cause.toString());
		  AsyncJobStatus suppliedStatus = AsyncJobsManager.store.getAsyncJobStatus(jobId);
          if (suppliedStatus == AsyncJobStatus.CANCELLING)
          {
            AsyncJobsManager.store.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLED);
            return;
          }
          AsyncJobsManager.store.putAsyncJobStatus(jobId, AsyncJobStatus.COMPLETED);
		
	}
    });
    es.shutdown();
    return jobId;
  }

  public void pushConfigStore(ConfigStore configStore)
  {
    pushedConfigStore = configStore;
  }

  public void removeConfigStore()
  {
    pushedConfigStore = null;
  }

  /**
   * Defaults to false, so on any thread not running a job the static writers and isJobCancelled do
   * nothing.
   */
  static ThreadLocal<Boolean> asyncFlag = new ThreadLocal<Boolean>()
  {
    protected Boolean initialValue() {
      return new Boolean(false);
    }
  };

  static ThreadLocal<String> currentJobId = new ThreadLocal<String>()
  {
    protected String initialValue() {
      return null;
    }
  };

  static ThreadLocal<AsyncJobStatus> currentJobStatus = new ThreadLocal<AsyncJobStatus>()
  {
    protected AsyncJobStatus initialValue() {
      return null;
    }
  };

  /**
   * Clears all three markers so later work on this thread does not write into a finished job.
   */
  public static void detachThread() {
    asyncFlag.set(new Boolean(false));
    currentJobId.set(null);
    currentJobStatus.set(null);
  }

  /**
   * Lets any thread report into an existing job. The markers stay set until detachThread is
   * called.
   */
  public static void adoptThread(String jobId) {
    asyncFlag.set(new Boolean(true));
    currentJobId.set(jobId);
  }

  /**
   * Only requests cancellation; the operation stops only if it checks isJobCancelled.
   */
  public void cancelJob(String jobId) throws AdminException {
    store.putAsyncJobStatus(jobId, AsyncJobStatus.CANCELLING);
  }

  public String[] getAllAsyncJobs() throws AdminException {
    return store.getAllAsyncJobs();
  }

  public AsyncJobStatus getJobStatus(String jobId) throws AdminException {
    return store.getAsyncJobStatus(jobId);
  }

  public boolean isResultAvailable(String jobId) throws AdminException {
    Object res = store.getAsyncJobResult(jobId);
    return res != null;
  }

  public String[] getJobMessages(String jobId) throws AdminException {
    return store.getAsyncJobMessages(jobId);
  }

  /**
   * Writes only on a job thread, after shortening the message with handleExce.
   */
  public void writeAsyncJobError(String msg) throws AdminException {
    if (isJobAsync())
      store.putAsyncJobError(currentJobId.get(), handleExce(msg));
  }

/**
 * Finds the last occurrence of the separator and keeps the trimmed text starting five characters
 * after it. For example, a match at index 10 keeps the text from index 15. Without a match, the
 * message is returned unchanged.
 */
private static String handleExce(String msg) {
    String message = msg;
    int index = -1;
	StringBuilder sr = new StringBuilder(message);
	index = sr.lastIndexOf(encodedSeparator);
    if (index != -1) {
      return sr.substring(index + 5).trim();
    }
    return message;
}

public String[] getJobErrors(String jobId) throws AdminException {
    return store.getAsyncJobErrors(jobId);
  }

  public Map<String, Object> getJobAttributes(String jobId) throws AdminException {
    return store.getAsyncJobAttrs(jobId);
  }

  public Object getJobAttribute(String jobId, String attrName) throws AdminException {
    return store.getAsyncJobAttr(jobId, attrName);
  }

  public static boolean isJobAsync() {
    return asyncFlag.get().booleanValue();
  }

  public static String getAsyncJobId() {
    return currentJobId.get();
  }

  /**
   * Reports only the CANCELLING state of the current thread's job. Passing true turns the request
   * into an AsyncJobCancelledException so the operation can unwind.
   */
  public static boolean isJobCancelled(boolean throwExcep)
    throws AdminException, AsyncJobCancelledException
  {
    if (isJobAsync()) {
      AsyncJobStatus st = store.getAsyncJobStatus(currentJobId.get());
      if (st == AsyncJobStatus.CANCELLING) {
        if (throwExcep) {
          throw new AsyncJobCancelledException();
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Records the total and resets the current step to 0 only while the job is EXECUTING.
   */
  public static void writeAsyncJobTotalStepCount(int count) throws AdminException {
    if (isJobAsync()) {
      AsyncJobStatus st = store.getAsyncJobStatus(currentJobId.get());
      if (st == AsyncJobStatus.EXECUTING) {
        int sc = count;
        store.putAsyncJobAttr(currentJobId.get(), "totalsteps", sc);
        store.putAsyncJobAttr(currentJobId.get(), "currentstep", 0);
      }
    }
  }

  /**
   * Expects "currentstep" to already hold an Integer, as writeAsyncJobTotalStepCount sets it; 3
   * becomes 4. The pushed store is advanced whatever the job's status is.
   */
  public static void incrementAsyncJobStepCount() throws AdminException {
    Integer stepCount;
    if (isJobAsync()) {
      AsyncJobStatus st = store.getAsyncJobStatus(currentJobId.get());
      if (st == AsyncJobStatus.EXECUTING) {
        stepCount = (Integer)store.getAsyncJobAttr(currentJobId.get(), "currentstep");
        store.putAsyncJobAttr(currentJobId.get(), "currentstep", stepCount.intValue() + 1);
      }

      if (pushedConfigStore != null) {
        stepCount = (Integer)pushedConfigStore.getAsyncJobAttr(currentJobId.get(), "currentstep");
        pushedConfigStore.putAsyncJobAttr(currentJobId.get(), "currentstep", stepCount.intValue() + 1);
      }
    }
  }

  public static void writeAsyncJobMessage(String msg) throws AdminException {
    if (isJobAsync())
      store.putAsyncJobMessage(currentJobId.get(), msg);
  }

  public static void writeAsyncJobResult(Object res) throws AdminException {
    if (isJobAsync())
      store.putAsyncJobResult(currentJobId.get(), res);
  }

  public static String getAsyncJobName(String jobId) throws AdminException {
    return store.getAsyncJobName(jobId);
  }

  public static Object getAsyncJobResult(String jobId) throws AdminException {
    return store.getAsyncJobResult(jobId);
  }

  /**
   * Overrides the status of the job on the current thread; does nothing on other threads.
   */
  public static void setAsyncJobStatus(AsyncJobStatus status) throws AdminException
  {
    if (isJobAsync())
      store.putAsyncJobStatus(currentJobId.get(), status);
  }
  
  /**
   * Computed once, when the class loads, with its own key; handleExce searches messages for it.
   */
  private final static String encodedSeparator = decode("", new int[] { 97, 57, 23, 45, 83 });

  // XOR-decodes an obfuscated string literal with the given key
  private static String decode(String s, int[] key) {
	char[] chars = s.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	  chars[i] = (char) (chars[i] ^ key[i % 5]);
	}
	return new String(chars).intern();
  }
}
