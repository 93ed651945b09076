package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupReport;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStarter;
import com.esri.arcgis.discovery.admin.services.startup.ServiceUndeployer;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Manages the folders and services of the site. Folders and services are kept
 * in the config store; services are started by deploying them to the machines
 * of their cluster ({@link ServiceStarter}) and stopped by undeploying them
 * ({@link ServiceUndeployer}). On each machine the deployed services are the
 * service archives copied into the local deployment directory and handed to
 * the application server.
 */
public class ServiceManager implements ResourceManager {

	/** Directory, under the web apps directory, that holds the archives of the services deployed here. */
	public static final String DEPLOY_DIR = "services";

	/**
	 * Set by initialize and replaced by refresh. Every method below reads it, so no call may come
	 * before initialize.
	 */
	private ConfigStore configStore = null;
	private Logger logger = LoggerFactory.getAdminLogger();

	/* Initialization-on-demand holder pattern */
	private static class InstanceHolder {
		/**
		 * Built on the first getInstance call. The JVM initializes the holder class once, which
		 * makes this thread safe without any locking.
		 */
		private static final ServiceManager INSTANCE = new ServiceManager();
	}

	public static ServiceManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private ServiceManager() {
	}

	@Override
	public void initialize(ConfigStore cs, SiteManager sm) throws AdminException {
		Args.checkForNull(cs);
		configStore = cs;
	}

	@Override
	public void refresh(ConfigStore cs) throws AdminException {
		configStore = cs;
	}

	@Override
	public void cleanup() throws AdminException {
	}

	@Override
	public ConfigStore getConfigStore() {
		return configStore;
	}

	// ----- folders

	public void createFolder(Folder folder) throws AdminException {
		Args.checkForNull(folder);
		// The root cannot be created, because it exists without a stored record (see getFolder). A
		// stored folder of the same name is refused too.
		if (isRoot(folder.getName()) || configStore.existsFolder(folder.getName())) {
			throw new AdminException(AgsadminLogCode.FOLDER_CREATE_FAILED.params(folder.getName()).message());
		}
		configStore.putFolder(folder);
	}

	/**
	 * @return the folder, or null if there is none of this name. The root
	 *         folder ("") always exists.
	 */
	public Folder getFolder(String folderName) throws AdminException {
		// Every form of the root (null, "" or "/") is looked up under one name.
		Folder folder = configStore.getFolder(isRoot(folderName) ? "" : folderName);
		// The root is made up when the store has no record of it, so the root is never returned as
		// null.
		if (folder == null && isRoot(folderName)) {
			folder = new Folder("");
		}
		return folder;
	}

	/**
	 * @return the root folder and every folder in the config store.
	 */
	public Folder[] getAllFolders() throws AdminException {
		List<Folder> folders = new ArrayList<Folder>();
		// The root always comes first. A root found in the store is skipped below so it is not
		// listed twice.
		folders.add(getFolder(""));
		Folder[] stored = configStore.getAllFolders();
		if (stored != null) {
			for (Folder folder : stored) {
				if (!isRoot(folder.getName())) {
					folders.add(folder);
				}
			}
		}
		return folders.toArray(new Folder[0]);
	}

	// ----- services

	/**
	 * Adds a service to a folder, stopped, and starts it if asked to.
	 */
	public void createService(String folderName, Service service, boolean start) throws AdminException {
		Args.checkForNull(service);
		// Every spelling of the root is normalized before the checks and the store calls.
		folderName = isRoot(folderName) ? "" : folderName;
		if (getFolder(folderName) == null) {
			throw new AdminException("Folder does not exist: " + folderName);
		}
		if (!TypeManager.getTypeManager().isValidTypeName(service.getType(), null)) {
			throw new AdminException(AgsadminLogCode.INVALID_SVC_TYPE.params(service.getType()).message());
		}
		if (configStore.existsService(folderName, service.getName(), service.getType())) {
			throw new AdminException("Service already exists: " + service.toFQServiceName(folderName).getFQSN());
		}
		// The service is always stored stopped, whatever state the caller set; starting it is a
		// separate step below.
		service.setConfiguredState(State.STOPPED);
		configStore.putService(folderName, service);
		// The archive is built after the definition is stored, so a start below finds both the
		// definition and its archive.
		createServiceArchive(folderName, service);
		if (start) {
			startServices(Collections.singletonList(service.toFQServiceName(folderName)));
		}
	}

	/**
	 * Replaces a service's definition. A started service is stopped and
	 * started again with the new definition.
	 */
	public void editService(String folderName, Service service) throws AdminException {
		Args.checkForNull(service);
		Service existing = getExistingService(folderName, service.getName(), service.getType());
		// Read before the definition is overwritten, because the new service object decides
		// nothing about whether to restart.
		boolean started = existing.getConfiguredState() == State.STARTED;
		FQServiceName name = service.toFQServiceName(folderName);
		if (started) {
			// Stopped first, so the machines drop the old deployment before the archive is
			// replaced.
			stopServices(Collections.singletonList(name));
		}
		service.setConfiguredState(State.STOPPED);
		configStore.putService(folderName, service);
		createServiceArchive(folderName, service);
		if (started) {
			startServices(Collections.singletonList(name));
		}
	}

	/**
	 * @return the service, or null if there is none.
	 */
	public Service getService(String folderName, String serviceName, String serviceType) throws AdminException {
		return configStore.getService(isRoot(folderName) ? "" : folderName, serviceName, serviceType);
	}

	/**
	 * @return the services of the folder (none for an unknown folder).
	 */
	public Service[] getAllServices(String folderName) throws AdminException {
		Service[] services = configStore.getAllServices(isRoot(folderName) ? "" : folderName);
		return services == null ? new Service[0] : services;
	}

	/**
	 * Deletes services: each is stopped, then its item info, archive and
	 * definition are removed.
	 * 
	 * @param force
	 *            when true, a service that fails to stop is deleted all the same.
	 */
	public void deleteServicesEx(List<FQServiceName> services, boolean force) throws AdminException {
		Args.checkForNull(services);
		for (FQServiceName name : services) {
			String folder = name.getFolderName();
			// Throws for a missing service before anything in the list after it is stopped or
			// removed. Services earlier in the list are already deleted by then.
			getExistingService(folder, name.getServiceName(), name.getServiceType());
			try {
				// Stopped before anything is removed, so no machine keeps running a service whose
				// definition is gone.
				stopServices(Collections.singletonList(name));
			}
			catch (AdminException e) {
				if (!force) {
					throw e;
				}
				// With force set, the stop failure is only logged at debug level and the deletion
				// goes on.
				logger.debug(e);
			}
			configStore.deleteServiceItemInfo(folder, name.getServiceName(), name.getServiceType());
			// A service may have no archive; only an existing one is removed.
			if (configStore.existsServiceArchive(folder, name.getServiceName(), name.getServiceType())) {
				configStore.removeServiceArchive(folder, name.getServiceName(), name.getServiceType());
			}
			configStore.removeService(folder, name.getServiceName(), name.getServiceType());
		}
	}

	/**
	 * Starts the services, all at once.
	 * 
	 * @throws AdminException
	 *             naming the services that did not start, with the reasons.
	 */
	public void startServices(List<FQServiceName> services) throws AdminException {
		Args.checkForNull(services);
		// One batch the size of the list, so every service starts at once. An empty list gives an
		// empty map and no error.
		Map<FQServiceName, ServiceStartupResult> results = startServicesInBatches(services, services.size());
		StringBuilder failures = new StringBuilder();
		try {
			for (Map.Entry<FQServiceName, ServiceStartupResult> e : results.entrySet()) {
				ServiceStartupState state = e.getValue().getState(null);
				if (state != ServiceStartupState.STARTED && state != ServiceStartupState.STARTED_WITH_ERRORS) {
					// Failures are joined with "; ", so one exception names every service that did
					// not reach STARTED or STARTED_WITH_ERRORS.
					failures.append(failures.length() == 0 ? "" : "; ").append(e.getKey().getFQSN()).append(": ")
							.append(state).append(' ').append(e.getValue().getErrorMessage());
				}
			}
		}
		catch (Exception e) {
			throw new AdminException(e);
		}
		if (failures.length() > 0) {
			throw new AdminException(AgsadminLogCode.SERVICE_START_FAILED.message() + " " + failures);
		}
	}

	/**
	 * Starts the services, batchSize at a time, each with its startup time
	 * as time limit.
	 * 
	 * @return the startup result of each service.
	 */
	public Map<FQServiceName, ServiceStartupResult> startServicesInBatches(List<FQServiceName> services, int batchSize)
			throws AdminException {
		Args.checkForNull(services);
		Map<FQServiceName, ServiceStartupResult> results = new LinkedHashMap<FQServiceName, ServiceStartupResult>();
		try {
			// A batch size below 1 counts as 1, so the loop always moves on. For example, a size
			// of 0 with 5 services gives 5 batches of one.
			int size = Math.max(batchSize, 1);
			for (int from = 0; from < services.size(); from += size) {
				// With 5 services and a size of 2, the batches are [0,2), [2,4) and [4,5).
				List<FQServiceName> batch = services.subList(from, Math.min(from + size, services.size()));
				List<Callable<Void>> starters = new ArrayList<Callable<Void>>();
				// Each batch waits as long as its slowest service may take to start: the largest
				// max startup time in it, in seconds.
				long timeout = 0;
				for (FQServiceName name : batch) {
					try {
						Service service = getExistingService(name.getFolderName(), name.getServiceName(), name.getServiceType());
						starters.add(new ServiceStarter(name));
						timeout = Math.max(timeout, service.getMaxStartupTime());
					}
					catch (Exception e) {
						// A service that cannot be looked up is recorded as failed, and the rest
						// of its batch still starts.
						results.put(name, failed(name, e));
					}
				}
				// Nothing to run when every lookup in the batch failed.
				if (starters.isEmpty()) {
					continue;
				}
				List<Future<Void>> futures = CallableUtil.execute(starters, timeout, TimeUnit.SECONDS);
				// Futures are matched to starters by index, which relies on execute returning them
				// in the order of the callables.
				for (int i = 0; i < starters.size(); i++) {
					ServiceStarter starter = (ServiceStarter) starters.get(i);
					ServiceStartupResult result = null;
					try {
						futures.get(i).get();
						starter.cleanUp();
						result = starter.getStartupResult();
					}
					catch (ExecutionException e) {
						// A starter that threw is reported with the message of the root cause.
						result = failed(starter.getFQServiceName(), e);
					}
					catch (CancellationException e) {
						starter.cleanUp();
						result = starter.getStartupResult();
					}
					// Results are keyed by name, so a name listed twice keeps only its last
					// result, in the position of its first.
					results.put(starter.getFQServiceName(), result);
				}
			}
		}
		catch (Exception e) {
			throw new AdminException(e);
		}
		return results;
	}

	/**
	 * Stops the services: each is undeployed from the machines of its cluster
	 * and marked stopped.
	 */
	public void stopServices(List<FQServiceName> services) throws AdminException {
		Args.checkForNull(services);
		for (FQServiceName name : services) {
			String folder = name.getFolderName();
			try {
				// The lock is held across both the undeploy and the state write, and the finally
				// block releases it even when the undeploy fails.
				configStore.acquireServiceLock(folder, name.getServiceName(), name.getServiceType(), SiteManager._maxLockWaitTime);
				try {
					Service service = getExistingService(folder, name.getServiceName(), name.getServiceType());
					ServerMachine[] machines = getMachines(service);
					// A service with no cluster has nothing to undeploy, but it is still marked
					// stopped.
					if (machines.length > 0) {
						new ServiceUndeployer(name).undeployService(machines, false);
					}
					service.setConfiguredState(State.STOPPED);
					configStore.putService(folder, service);
				}
				finally {
					configStore.releaseServiceLock(folder, name.getServiceName(), name.getServiceType());
				}
			}
			catch (AdminException e) {
				// AdminExceptions pass through unwrapped; only other exceptions are wrapped.
				throw e;
			}
			catch (Exception e) {
				throw new AdminException(e);
			}
		}
	}

	/**
	 * @return the configured state of the service and its real-time state:
	 *         started when the application server here runs it.
	 */
	public Status getServiceStatus(String folderName, String serviceName, String serviceType) throws AdminException {
		Service service = getExistingService(folderName, serviceName, serviceType);
		Status status = new Status();
		status.setConfiguredState(service.getConfiguredState());
		// The real-time state reflects this machine only. Any positive instance count counts as
		// started.
		int instances = AppServer.getInstance().isServiceStarted(isRoot(folderName) ? "" : folderName, serviceName,
				serviceType, null, configStore.getSitePassword());
		status.setRealTimeState(instances > 0 ? State.STARTED : State.STOPPED);
		return status;
	}

	// ----- item info

	public void updateServiceItemInfo(String folderName, String serviceName, String serviceType, ServiceItemInfo itemInfo)
			throws AdminException {
		Args.checkForNull(itemInfo);
		// Item info is only kept for a service that exists.
		getExistingService(folderName, serviceName, serviceType);
		configStore.putServiceItemInfo(folderName, serviceName, serviceType, itemInfo, true);
	}

	/**
	 * @return the service's item info as JSON, or "" when it has none.
	 */
	public String getServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException {
		ServiceItemInfo info = configStore.getServiceItemInfo(folderName, serviceName, serviceType);
		// Gives "" instead of null, so callers can send the value without a null check.
		return info == null ? "" : info.toJSON().toString();
	}

	/**
	 * Builds the archive the application server deploys the service from and
	 * keeps it in the config store.
	 */
	public void createServiceArchive(String folderName, Service service) throws AdminException {
		try {
			byte[] archive = AppServer.getInstance().createServiceArchive(folderName, service);
			configStore.putServiceArchive(folderName, service.getName(), service.getType(), new ByteArrayInputStream(archive));
		}
		catch (AdminException e) {
			throw e;
		}
		catch (Exception e) {
			throw new AdminException(e);
		}
	}

	// ----- clusters and machines

	/**
	 * Unassigns the services of a cluster that is being deleted.
	 */
	public void removeClusterReferences(String clusterName) throws AdminException {
		for (Folder folder : getAllFolders()) {
			// The service keeps its definition, but it belongs to no cluster afterwards.
			for (Service service : configStore.getServicesForCluster(clusterName, folder.getName())) {
				service.setClusterName(null);
				configStore.putService(folder.getName(), service);
			}
		}
	}

	/**
	 * Deploys to a machine the started services of its cluster.
	 */
	public void deployServicesToMachine(String machineName, boolean force) throws AdminException {
		try {
			Cluster cluster = configStore.getClusterForMachine(machineName);
			List<FQServiceName> names = new ArrayList<FQServiceName>();
			// A machine in no cluster gets an empty list; the deploy below still runs and deploys
			// nothing.
			if (cluster != null) {
				for (Folder folder : getAllFolders()) {
					for (Service service : configStore.getServicesForCluster(cluster.getClusterName(), folder.getName())) {
						if (service.getConfiguredState() == State.STARTED) {
							names.add(service.toFQServiceName(folder.getName()));
						}
					}
				}
			}
			// The local machine deploys in this process. Other machines are asked through their
			// admin URL, with a token made from this store.
			if (IPUtil.isLocalHost(machineName)) {
				deployServicesLocal(names, force);
			} else {
				ServerMachine machine = configStore.getServerMachine(machineName);
				new AdminClient(machine.getAdminURL(), AdminTokenUtil.generateAdminToken(configStore)).deployServicesLocal(names);
			}
		}
		catch (AdminException e) {
			throw e;
		}
		catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Removes every service deployed to a machine.
	 */
	public void undeployServicesFromMachine(String machineName) throws AdminException {
		try {
			if (IPUtil.isLocalHost(machineName)) {
				// the archives of the services deployed here (the file filter of the deployed service archives)
				FileFilter filter = new FileFilter() {
					@Override
					public boolean accept(File file) {
						if (file.getName().lastIndexOf(suffix) > 0) {
							return true;
						} else {
							return false;
						}
					}
				};
				for (File archive : FileUtil.findFiles(new File(getDeployDir()), filter)) {
					// The parent directory name is the folder, and ROOT_DIR maps back to the root.
					String folder = archive.getParentFile().getName();
					String fileName = archive.getName();
					// The name is split at the last dot: "Parcels.MapServer" gives the name
					// "Parcels" and the type "MapServer".
					int dot = fileName.lastIndexOf('.');
					AppServer.getInstance().undeployService(ROOT_DIR.equals(folder) ? "" : folder,
							fileName.substring(0, dot), fileName.substring(dot + 1));
					archive.delete();
				}
			} else {
				// A remote machine is asked to undeploy every service in the store, started or
				// not.
				List<FQServiceName> names = new ArrayList<FQServiceName>();
				for (Folder folder : getAllFolders()) {
					for (Service service : getAllServices(folder.getName())) {
						names.add(service.toFQServiceName(folder.getName()));
					}
				}
				ServerMachine machine = configStore.getServerMachine(machineName);
				new AdminClient(machine.getAdminURL(), AdminTokenUtil.generateAdminToken(configStore)).undeployServicesLocal(names);
			}
		}
		catch (AdminException e) {
			throw e;
		}
		catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Deploys services on this machine: copies each service's archive into
	 * the local deployment directory and hands the service to the application
	 * server. While the service's startup reports are collected for this
	 * machine, each of its minimum instances reports how it started.
	 * 
	 * @param force
	 *            when false, services the application server runs already are left alone.
	 */
	public void deployServicesLocal(List<FQServiceName> services, boolean force) throws AdminException {
		Args.checkForNull(services);
		AppServer appServer = AppServer.getInstance();
		String machineName = IPUtil.getFQLocalHost();
		try {
			String sitePassword = configStore.getSitePassword();
			for (FQServiceName name : services) {
				String folder = name.getFolderName();
				String serviceName = name.getServiceName();
				String type = name.getServiceType();
				// Without force, a service already running here is left alone, so redeploying does
				// not restart it.
				if (!force && appServer.isServiceStarted(folder, serviceName, type, null, sitePassword) > 0) {
					continue;
				}
				Service service = getExistingService(folder, serviceName, type);
				InputStream archive = configStore.getServiceArchive(folder, serviceName, type);
				// A missing archive is rebuilt from the definition and stored, then read again.
				if (archive == null) {
					createServiceArchive(folder, service);
					archive = configStore.getServiceArchive(folder, serviceName, type);
				}
				File file = getArchiveFile(name);
				// Creates the folder's subdirectory on the first deployment into it.
				file.getParentFile().mkdirs();
				try {
					FileUtil.copy(archive, new FileOutputStream(file));
				}
				finally {
					// The store's stream is closed even when the copy fails.
					archive.close();
				}
				appServer.deployService(folder, serviceName, type);

				// Reports are made only while collecting is active for this service on this
				// machine.
				if (configStore.isServiceStartupReportsActive(folder, serviceName, type, machineName)) {
					boolean running = appServer.isServiceStarted(folder, serviceName, type, null, sitePassword) > 0;
					// One report is made per minimum instance, all with the state read once after
					// deployment. A minimum of 0 gives no reports.
					for (int i = 0; i < service.getMinInstancesPerNode(); i++) {
						ServiceStartupReport report = new ServiceStartupReport(name, machineName);
						report.putState(running ? ServiceStartupState.STARTED : ServiceStartupState.FAILED);
						report.putMessage(running ? "" : AgsadminLogCode.SERVICE_STARTUP_FAILED.params(machineName).message());
						configStore.putServiceStartupReport(folder, serviceName, type, machineName, report);
					}
				}
			}
		}
		catch (AdminException e) {
			throw e;
		}
		catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Removes services from this machine: from the application server and
	 * from the local deployment directory.
	 */
	public void undeployServicesLocal(List<FQServiceName> services) throws AdminException {
		Args.checkForNull(services);
		for (FQServiceName name : services) {
			// The service is undeployed before its local copy is deleted. A copy that is already
			// gone is no error.
			AppServer.getInstance().undeployService(name.getFolderName(), name.getServiceName(), name.getServiceType());
			getArchiveFile(name).delete();
		}
	}

	// ----- federated access

	/**
	 * In federated mode the portal decides who may use a service, through the
	 * token the request carries; the server only answers for the services it has.
	 * 
	 * @return the service, or null if there is none.
	 */
	public Service getServiceInFederatedMode(String folderName, String serviceName, String serviceType, Privilege privilege,
			Map<String, String> requestProperties) throws AdminException {
		// The privilege and the request properties are not used; the service is returned whenever
		// it exists.
		return getService(folderName, serviceName, serviceType);
	}

	/**
	 * @return the services of the folder, as in {@link #getServiceInFederatedMode}.
	 */
	public Service[] getAllServicesInFederatedMode(String folderName, Privilege privilege, Map<String, String> requestProperties)
			throws AdminException {
		return getAllServices(folderName);
	}

	// ----- helpers

	/** Name of the local deployment sub-directory of the root folder. */
	private static final String ROOT_DIR = "root";

	private static boolean isRoot(String folderName) {
		return folderName == null || folderName.length() == 0 || folderName.equals("/");
	}

	private Service getExistingService(String folderName, String serviceName, String serviceType) throws AdminException {
		Service service = getService(folderName, serviceName, serviceType);
		if (service == null) {
			throw new AdminException("Service does not exist: " + new FQServiceName(folderName, serviceName, serviceType).getFQSN());
		}
		return service;
	}

	/** The machines of the service's cluster (none when it has no cluster). */
	private ServerMachine[] getMachines(Service service) throws AdminException {
		List<ServerMachine> machines = new ArrayList<ServerMachine>();
		String clusterName = service.getClusterName();
		// A null or empty cluster name gives no machines, and so does a cluster that is not
		// stored.
		Cluster cluster = (clusterName == null || clusterName.length() == 0) ? null : configStore.getCluster(clusterName);
		if (cluster != null) {
			for (String machineName : cluster.getMachines()) {
				// Machines are looked up through the machine manager, not directly in the config
				// store.
				machines.add(SiteManager.getInstance().getServerMachineManager().getServerMachine(machineName));
			}
		}
		return machines.toArray(new ServerMachine[0]);
	}

	private static String getDeployDir() {
		return PathFinder.getWebappsDir() + File.separator + DEPLOY_DIR;
	}

	/** The local copy of a deployed service's archive: deploy dir / folder / name.type */
	private static File getArchiveFile(FQServiceName name) {
		String folder = isRoot(name.getFolderName()) ? ROOT_DIR : name.getFolderName();
		// For example, the root folder with the service "Parcels" of type "MapServer" gives
		// <webapps>/services/root/Parcels.MapServer.
		return new File(getDeployDir() + File.separator + folder + File.separator + name.getServiceName() + "."
				+ name.getServiceType());
	}

	private static ServiceStartupResult failed(FQServiceName name, Exception e) {
		// The root cause's message is preferred over the wrapper's.
		Throwable cause = ExceptionUtil.getActualCause(e);
		return new ServiceStartupResult(name, ServiceStartupState.FAILED, cause == null ? e.getMessage() : cause.getMessage());
	}

	private static final String suffix;
	// XOR-decoded with a repeating five-value key
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			switch (i % 5) {
			case 0:
				chars[i] = (char) (chars[i] ^ 75);
				break;

			case 1:
				chars[i] = (char) (chars[i] ^ 31);
				break;

			case 2:
				chars[i] = (char) (chars[i] ^ 70);
				break;

			case 3:
				chars[i] = (char) (chars[i] ^ 23);
				break;

			default:
				chars[i] = (char) (chars[i] ^ 64);
				break;
			}
		}
		suffix = new String(chars).intern();
	}
}
