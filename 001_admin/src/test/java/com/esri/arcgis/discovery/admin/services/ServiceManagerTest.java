/*
 * Exercises folder and service work through one shared site and its service manager, set up once
 * for the whole class. The local machine is started and moved into a cluster of its own, and
 * newService assigns every service to that cluster so services can be started. Because the site,
 * folders and services persist across tests, each test uses names of its own. Most tests create,
 * start, stop, edit or delete a service and read its configured and real-time state back. The rest
 * check value types on their own: the serialized form of ServiceStartupResult, the addition of
 * ServiceStatInfo and the JSON round trip of DataSources.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.search.DataSources;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupReport;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.IPUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Folders and services of a one-machine site, through the site's service manager.
 */
public class ServiceManagerTest {

	private static SiteManager site;
	private static ServiceManager sm;
	/**
	 * The cluster name is set once by the setup and is read by newService for each service it
	 * builds.
	 */
	private static String cluster;

	/**
	 * The site's default cluster is named by a hidden string (""), which ServiceStarter takes for
	 * "unassigned"; so the machine moves to a cluster of its own name, as an administrator would.
	 */
	@BeforeClass
	public static void startMachine() throws Exception {
		site = SiteFixture.site();
		// The local machine is started first, before any cluster change, so it is running when the
		// services start.
		site.getServerMachineManager().startServerMachineLocal(false);
		sm = site.getServiceManager();
		String local = IPUtil.getFQLocalHost();
		ClusterManager clusters = site.getClusterManager();
		// The machine is taken out of whatever cluster holds it now before being added to the new
		// one.
		clusters.removeServerMachines(clusters.getClusterForMachine(local).getClusterName(), new String[] { local });
		Cluster named = new Cluster("smCluster");
		named.addMachine(local);
		clusters.createCluster(named);
		cluster = named.getClusterName();
	}

	/**
	 * Every service built here is a MapServer in the test cluster. A test that needs an unassigned
	 * service clears the cluster name afterwards.
	 */
	private static Service newService(String name) throws Exception {
		Service service = new Service("MapServer");
		service.setName(name);
		service.setClusterName(cluster);
		return service;
	}

	/**
	 * The batch calls take lists of fully qualified names; this wraps the single name of one
	 * service in a folder.
	 */
	private static List<FQServiceName> names(String folder, Service service) {
		return Arrays.asList(service.toFQServiceName(folder));
	}

	@Test
	public void createFolderKeepsItAndRefusesItTwice() throws Exception {
		Folder folder = new Folder("smFolder");
		folder.setDescription("maps");
		sm.createFolder(folder);
		assertEquals("maps", sm.getFolder("smFolder").getDescription());
		assertTrue(Arrays.stream(sm.getAllFolders()).anyMatch(f -> f.getName().equals("smFolder")));
		// The root folder, named by the empty string, exists without ever being created.
		assertNotNull(sm.getFolder(""));
		try {
			// A second folder of the same name is refused with an AdminException rather than
			// overwriting the first.
			sm.createFolder(new Folder("smFolder"));
			fail();
		} catch (AdminException expected) {
		}
	}

	@Test
	public void createdServiceStartsStopsAndReportsItsStatus() throws Exception {
		Service service = newService("smStartStop");
		// The last argument true starts the service on creation, as the STARTED configured state
		// shows.
		sm.createService("", service, true);
		assertEquals(State.STARTED, sm.getService("", "smStartStop", "MapServer").getConfiguredState());
		assertEquals(State.STARTED, sm.getServiceStatus("", "smStartStop", "MapServer").getRealTimeState());
		// Both "" and "/" reach the root folder for a status query.
		assertEquals(State.STARTED, sm.getServiceStatus("/", "smStartStop", "MapServer").getRealTimeState());

		// Stopping changes both the stored configured state and the live state.
		sm.stopServices(names("", service));
		assertEquals(State.STOPPED, sm.getService("", "smStartStop", "MapServer").getConfiguredState());
		assertEquals(State.STOPPED, sm.getServiceStatus("", "smStartStop", "MapServer").getRealTimeState());
	}

	@Test
	public void startupResultCarriesAReportPerInstance() throws Exception {
		Service service = newService("smReports");
		// Two minimum instances on the one machine give two reports in the result, one per
		// instance.
		service.setMinInstancesPerNode(2);
		sm.createService("", service, false);
		// The batch size of 10 exceeds the one service, so the whole start runs as a single batch.
		// The map holds the one service's result.
		Map<FQServiceName, ServiceStartupResult> results = sm.startServicesInBatches(names("", service), 10);
		ServiceStartupResult result = results.values().iterator().next();
		assertEquals(ServiceStartupState.STARTED, result.getState(null));
		assertEquals(2, result.getReports(null).length);

		// a result whose machine gave no reports is written and read back whole (the name's JSON keys are
		// hidden, "" here, so the name reads back only with a description, its last key)
		FQServiceName name = service.toFQServiceName("");
		name.setDescription("no reports");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The result is built from the name alone with an empty report array, and then
			// serialized with standard Java object streams.
			out.writeObject(new ServiceStartupResult(name, new ServiceStartupReport[0]));
		}
		ServiceStartupResult read = (ServiceStartupResult) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// Reports looked up by the first machine name of the read-back result number zero,
		// matching the empty array it was built with.
		assertEquals(0, read.getReports(read.getMachineNames()[0]).length);
		assertNotNull(read.toJSON());
	}

	@Test
	public void serviceWithoutClusterFailsToStart() throws Exception {
		Service service = newService("smNoCluster");
		// The cluster is cleared after newService set it, so the service is stored unassigned.
		service.setClusterName(null);
		sm.createService("", service, false);
		Map<FQServiceName, ServiceStartupResult> results = sm.startServicesInBatches(names("", service), 1);
		ServiceStartupResult result = results.values().iterator().next();
		assertEquals(ServiceStartupState.FAILED, result.getState(null));
		// An unassigned service does not throw from the batch call. It returns a FAILED result
		// whose message is UNASSIGNED_SERVICE with the service's fully qualified name.
		assertEquals(AgsadminLogCode.UNASSIGNED_SERVICE.params(service.toFQServiceName("").getFQSN()).message(),
				result.getErrorMessage());
		try {
			// The non-batch startServices throws for the same service instead of returning a
			// result.
			sm.startServices(names("", service));
			fail();
		} catch (AdminException expected) {
		}
		// The failed starts leave the configured state at STOPPED. The service can still be
		// deleted, after which a lookup returns null.
		assertEquals(State.STOPPED, sm.getService("", "smNoCluster", "MapServer").getConfiguredState());
		sm.deleteServicesEx(names("", service), false);
		assertNull(sm.getService("", "smNoCluster", "MapServer"));
	}

	@Test
	public void failedStartLeavesNothingDeployed() throws Exception {
		Service service = newService("smFailed");
		sm.createService("", service, false);
		// With the local machine stopped, a start has nowhere to run and fails.
		site.getServerMachineManager().stopServerMachineLocal(false);
		try {
			ServiceStartupResult result = sm.startServicesInBatches(names("", service), 1).values().iterator().next();
			assertEquals(ServiceStartupState.FAILED, result.getState(null));
		} finally {
			// The machine is restarted in finally because the site is shared; later tests need a
			// running machine even if the assertion above fails.
			site.getServerMachineManager().startServerMachineLocal(false);
		}
		// After the failed start, the live state reads STOPPED.
		assertEquals(State.STOPPED, sm.getServiceStatus("", "smFailed", "MapServer").getRealTimeState());
	}

	@Test
	public void editKeepsTheNewDefinitionAndRestartsAStartedService() throws Exception {
		sm.createFolder(new Folder("smEdit"));
		// The folder must exist before a service can be created in it, hence the createFolder
		// first.
		sm.createService("smEdit", newService("svc"), true);
		Service edited = newService("svc");
		edited.setDescription("second");
		// The edit passes a fresh definition with the same name, not the stored object. The stored
		// service takes its description, and a service started before the edit is started after
		// it.
		sm.editService("smEdit", edited);
		Service stored = sm.getService("smEdit", "svc", "MapServer");
		assertEquals("second", stored.getDescription());
		assertEquals(State.STARTED, stored.getConfiguredState());
	}

	@Test
	public void deleteRemovesAStartedService() throws Exception {
		Service service = newService("smDelete");
		sm.createService("", service, true);
		// A started service can be deleted without stopping it first. It disappears both from a
		// direct lookup and from its folder's listing.
		sm.deleteServicesEx(names("", service), false);
		assertNull(sm.getService("", "smDelete", "MapServer"));
		assertEquals(0, Arrays.stream(sm.getAllServices("")).filter(s -> s.getName().equals("smDelete")).count());
	}

	@Test
	public void unknownServiceTypeIsRefused() throws Exception {
		try {
			// An unknown service type is refused by the Service constructor itself, before any
			// manager call.
			new Service("NoSuchServer");
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void itemInfoIsKeptWithTheService() throws Exception {
		sm.createService("", newService("smItemInfo"), false);
		JSONObject json = new JSONObject().put(ServiceItemInfo.DESCRIPTION, "about").put(ServiceItemInfo.SUMMARY, "short");
		sm.updateServiceItemInfo("", "smItemInfo", "MapServer", new ServiceItemInfo(json));
		// getServiceItemInfo returns the info as a JSON string, which is parsed back to read the
		// stored field.
		JSONObject stored = new JSONObject(sm.getServiceItemInfo("", "smItemInfo", "MapServer"));
		assertEquals("about", stored.getString(ServiceItemInfo.DESCRIPTION));
	}

	@Test
	public void statisticsOfOneServiceAddUpAndOfAnotherAreRefused() throws Exception {
		ServiceStatInfo a = new ServiceStatInfo("", "smStats", "MapServer");
		ServiceStatInfo b = new ServiceStatInfo("", "smStats", "MapServer");
		a.setStatisticsAvailable(true);
		b.setStatisticsAvailable(true);
		a.setBusy(1);
		b.setBusy(2);
		// Adding statistics of the same service sums the busy counts, 1 + 2 = 3.
		a.add(b);
		assertEquals(3, a.getBusy());
		// The sum survives a JSON round trip even though no machine name was ever set.
		assertEquals(3, ServiceStatInfo.fromJSONString(ServiceStatInfo.toJSON(a).toString()).getBusy());   // no machine name
		ServiceStatInfo other = new ServiceStatInfo("", "other", "MapServer");
		other.setStatisticsAvailable(true);
		try {
			// Statistics of a differently named service cannot be added to these; add throws.
			a.add(other);
			fail();
		} catch (Exception expected) {
		}
	}

	/** Folder paths with commas and backslashes read back as written; no folders read back as none. */
	@Test
	public void searchFolderPathsReadBackAsWritten() throws Exception {
		// The paths hold a comma and backslashes, characters a naive joined or escaped form could
		// break. They must come back equal and in order.
		List<String> paths = Arrays.asList("C:\\data\\a,b", "/d");
		assertEquals(paths, new ArrayList<String>(DataSources.fromJSON(DataSources.toJSON(new DataSources(paths)).toString()).getDataPaths()));
		assertTrue(DataSources.fromJSON(DataSources.toJSON(new DataSources(new ArrayList<String>())).toString()).getDataPaths().isEmpty());
	}
}
