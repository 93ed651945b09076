/*
 * Tests the file-system config store against a fresh temporary folder per test, opened through the
 * same connection path the site uses. Most tests write each kind of record, read it back, replace
 * or remove it, and check the result. The record kinds are machines and clusters; folders,
 * services and their attachments; server directories, uploads and the dataspace; security and
 * credentials; web adaptors, logs, extensions and properties; async jobs; and keystores through
 * keytool. The last tests open a second store on the same folder. It must see the first store's
 * writes at once, and cluster and site locks must hold across threads and across a second JVM.
 * LockHolder is the main class that second JVM runs.
 */
package com.esri.arcgis.discovery.admin.store.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.dataspace.Dataspace;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerType;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupReport;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class FSConfigStoreTest {

	/**
	 * The rule gives each test an empty folder of its own and deletes it afterwards, so no store
	 * state crosses tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FSConfigStore store;

	@Before
	public void connect() throws Exception {
		// Each test starts with a store connected to the empty temporary folder; connecting
		// prepares the folder as a store.
		store = open(tmp.getRoot());
	}

	/**
	 * The connection names the store class and uses the folder path as its connection string. The
	 * store is returned already connected; the static form lets LockHolder open a store outside
	 * any test instance.
	 */
	private static FSConfigStore open(File dir) throws AdminException {
		ConfigStoreConnection conn = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
		conn.setConfigStoreClass(FSConfigStore.class.getName());
		conn.setConnectionString(dir.getPath());
		FSConfigStore store = new FSConfigStore();
		store.connect(conn);
		return store;
	}

	@Test
	public void connectStampsVersionAndValidateRejectsAFile() throws Exception {
		assertTrue(store.isConnected());
		// A newly connected store is stamped with the _10_2_SP1 version, as a string, and passes
		// its own version check.
		assertEquals(String.valueOf(FSConfigStore._10_2_SP1), store.getVersion());
		store.checkConfigStoreVersion(store.getConfigStoreConnection());
		// Stamping version "4" makes the same store fail the check with an AdminException.
		store.putVersion("4");
		try {
			store.checkConfigStoreVersion(store.getConfigStoreConnection());
			fail("an old store must not pass the version check");
		} catch (AdminException expected) {
		}
		ConfigStoreConnection onAFile = new ConfigStoreConnection(ConfigStoreType.FILESYSTEM);
		// newFile creates an ordinary file, so the connection points at a file rather than a
		// folder and validate refuses it.
		onAFile.setConnectionString(tmp.newFile().getPath());
		try {
			new FSConfigStore().validate(onAFile);
			fail("a file is no store folder");
		} catch (AdminException expected) {
		}
		// a connection without a store class is saved, read back and compared like any other
		File connFile = tmp.newFile();
		// A connection without a store class survives writing to a file and reading back,
		// comparing equal afterwards. It differs from the store's own connection.
		onAFile.writeToFile(connFile.getPath());
		assertTrue(new ConfigStoreConnection(connFile.getPath()).equals(onAFile));
		assertFalse(store.getConfigStoreConnection().equals(onAFile));
	}

	/**
	 * The 20 second timeout fails the test rather than letting it hang.
	 */
	@Test(timeout = 20000)
	public void machinesAndClusters() throws Exception {
		ServerMachine machine = new ServerMachine("m1.example.com");
		machine.setAdminURL("https://m1.example.com:6443/server/admin");
		machine.setConfiguredState(State.STARTED);
		store.putServerMachine(machine);
		ServerMachine read = store.getServerMachine("m1.example.com");
		assertEquals(machine.getAdminURL(), read.getAdminURL());
		assertEquals(State.STARTED, read.getConfiguredState());
		assertTrue(store.existsServerMachine("m1.example.com"));
		// Putting the machine again with a null admin URL replaces the stored record; the old URL
		// does not survive the second put.
		machine.setAdminURL(null);
		store.putServerMachine(machine);
		assertNull(store.getServerMachine("m1.example.com").getAdminURL());

		ServerMachineConfig config = new ServerMachineConfig("m1.example.com");
		config.setPort("soc", 4004);
		config.setAppServerMaxHeapSize(512);
		config.setSSLEnabled(true);
		config.setWebServerCertificateAlias("selfsigned");
		store.putServerMachineConfig(config);
		ServerMachineConfig readConfig = store.getServerMachineConfig("m1.example.com");
		// Ports are stored as a name-to-number map; the one "soc" entry reads back as exactly that
		// map.
		assertEquals(Collections.singletonMap("soc", 4004), readConfig.getAllPorts());
		assertEquals(512, readConfig.getAppServerMaxHeapSize());
		assertTrue(readConfig.isSSLEnabled());
		assertEquals("selfsigned", readConfig.getWebServerCertificateAlias());

		Cluster cluster = new Cluster("default");
		cluster.addMachine("m1.example.com");
		ClusterProtocol protocol = new ClusterProtocol(ClusterProtocolType.TCP);
		protocol.setTCPClusterPort(4014);
		cluster.setProtocol(protocol);
		cluster.setConfiguredState(State.STOPPED);
		store.putCluster(cluster);
		// The cluster is found through a member machine, not by its own name. A machine in no
		// cluster gives null.
		Cluster readCluster = store.getClusterForMachine("m1.example.com");
		assertEquals("default", readCluster.getClusterName());
		assertArrayEquals(new String[] { "m1.example.com" }, readCluster.getMachines());
		assertEquals(4014, readCluster.getProtocol().getTCPClusterPort());
		assertEquals(State.STOPPED, readCluster.getConfiguredState());
		assertNull(store.getClusterForMachine("other"));

		// Removing the one machine and the one cluster leaves both listings empty rather than
		// null.
		store.removeServerMachine("m1.example.com");
		store.removeCluster("default");
		assertEquals(0, store.getAllServerMachines().length);
		assertEquals(0, store.getAllClusters().length);
	}

	@Test
	public void foldersServicesItemInfoAndStartupReports() throws Exception {
		SiteFixture.site(); // reading a service back resolves server directory variables through the site
		Folder folder = new Folder("Maps");
		folder.setDescription("the maps");
		store.putFolder(folder);
		assertEquals("the maps", store.getFolder("Maps").getDescription());
		// The fresh store holds just the one folder written here.
		assertEquals(1, store.getAllFolders().length);

		Service service = new Service("MapServer");
		service.setName("Roads");
		service.setClusterName("default");
		service.setMinInstancesPerNode(2);
		service.setServiceProperty("filePath", "/data/roads.msd");
		store.putService("Maps", service);
		Service read = store.getService("Maps", "Roads", "MapServer");
		assertEquals(2, read.getMinInstancesPerNode());
		assertEquals("/data/roads.msd", read.getServiceProperty("filePath"));
		// The service is found by its cluster and folder. A listing with a null folder finds none
		// of the services in Maps.
		assertEquals(1, store.getServicesForCluster("default", "Maps").length);
		assertEquals(0, store.getAllServices(null).length);

		store.putServiceArchive("Maps", "Roads", "MapServer", new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		// The archive bytes come back unchanged.
		assertArrayEquals(new byte[] { 1, 2, 3 }, store.getServiceArchive("Maps", "Roads", "MapServer").readAllBytes());

		ServiceItemInfo itemInfo = new ServiceItemInfo("{\"summary\":\"roads\"}");
		itemInfo.setThumbnailFilename("thumbnail.png");
		itemInfo.setThumbnailData(new ByteArrayInputStream(new byte[] { 9 }));
		store.putServiceItemInfo("Maps", "Roads", "MapServer", itemInfo, true);
		ServiceItemInfo readInfo = store.getServiceItemInfo("Maps", "Roads", "MapServer");
		assertEquals("roads", readInfo.toJSON().getString("summary"));
		// getThumbNailData returns a plain Object, so it is cast to the InputStream it holds to
		// read the one byte back.
		assertArrayEquals(new byte[] { 9 }, ((java.io.InputStream) readInfo.getThumbNailData()).readAllBytes());

		String xml = "<metadata><idinfo/></metadata>";
		// The metadata document is uploaded under a relative path. That path then appears in the
		// listing of uploaded data, and the XML is served back parsed as the service metadata.
		store.uploadServiceItemInfoData("Maps", "Roads", "MapServer", "metadata", "metadata/metadata.xml",
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true);
		assertArrayEquals(new String[] { "metadata/metadata.xml" }, store.getAllUploadedServiceItemInfoDataPaths("Maps", "Roads", "MapServer"));
		assertEquals("metadata", store.getServiceMetadata("Maps", "Roads", "MapServer").getDocument().getDocumentElement().getNodeName());
		// The same path with a null stream and false removes the document, after which the
		// metadata reads as null.
		store.uploadServiceItemInfoData("Maps", "Roads", "MapServer", "metadata", "metadata/metadata.xml", null, false);
		assertNull(store.getServiceMetadata("Maps", "Roads", "MapServer"));

		// the callers pass folder, service, type and machine
		store.activateServiceStartupReports("Maps", "Roads", "MapServer", "m1", 1);
		ServiceStartupReport report = new ServiceStartupReport(new FQServiceName("Maps", "Roads", "MapServer"), "m1");
		report.putState(ServiceStartupState.STARTED);
		store.putServiceStartupReport("Maps", "Roads", "MapServer", "m1", report);
		// The same machine's report is put twice but counted once: the second put replaces the
		// first.
		store.putServiceStartupReport("Maps", "Roads", "MapServer", "m1", report);
		assertEquals(1, store.getNumberOfReports("Maps", "Roads", "MapServer", "m1"));
		assertEquals(ServiceStartupState.STARTED, store.getAllServiceStartupReports("Maps", "Roads", "MapServer", "m1")[0].getState());
		// Deactivation turns off the activity flag for that folder, service, type and machine.
		store.deactivateServiceStartupReports("Maps", "Roads", "MapServer", "m1");
		assertFalse(store.isServiceStartupReportsActive("Maps", "Roads", "MapServer", "m1"));

		// Removing the folder also removes the services inside it.
		store.removeFolder("Maps");
		assertFalse(store.existsService("Maps", "Roads", "MapServer"));
		assertFalse(store.existsFolder("Maps"));
	}

	@Test
	public void serverDirsUploadedItemsAndDataspace() throws Exception {
		// The directory is stored by name and is also found by its type.
		ServerDirectory dir = new ServerDirectory("mapcache", "/srv/cache", ServerDirectoryType.CACHE);
		dir.setVirtualPath("/rest/directories/mapcache");
		store.putServerDir(dir);
		assertEquals("/srv/cache", store.getServerDirByName("mapcache").getDirectoryPath());
		assertTrue(store.existsServerDirType(ServerDirectoryType.CACHE));
		assertEquals(1, store.getAllServerDirs(ServerDirectoryType.CACHE).length);

		Item item = new Item();
		item.setItemID("i1");
		item.setItemName("roads.sd");
		// The date is a plain long, 1234, and must read back as exactly that number.
		item.setDate(1234L);
		item.setCommitted(true);
		store.putPkg(item);
		Item readItem = store.getAllPkgs()[0];
		assertEquals("roads.sd", readItem.getItemName());
		assertEquals(1234L, readItem.getDate());
		assertTrue(readItem.isCommitted());

		// the valid item paths are a hidden (empty) pattern: the empty path is the one valid (root) path
		Dataspace dataspace = store.getDataspace();
		// A folder item at the empty path registers as a root item; the dataspace must be put back
		// for the change to persist.
		dataspace.registerItem(new DataItem.Builder("", DataItemType.FOLDER).id("shares").build());
		store.putDataspace(dataspace);
		DataItem readItem0 = store.getDataspace().getRootItems().iterator().next();
		assertEquals(DataItemType.FOLDER, readItem0.getType());
		assertEquals("shares", readItem0.getId());

		DataspaceConfig config = new DataspaceConfig();
		config.put("validate", true);
		// The dataspace configuration keeps the boolean type of its value, so getBoolean reads it
		// back.
		store.putDataspaceConfig(config);
		assertTrue(store.getDataspaceConfig().getBoolean("validate"));
	}

	@Test
	public void securityAndSiteCredentials() throws Exception {
		// Before any security configuration is written, the last-modified time reads -1.
		assertEquals(-1L, store.securityConfigLastModified());
		SecurityConfig config = new SecurityConfig();
		config.setAuthTier(AuthenticationTier.GIS_SERVER);
		config.setSslEnabled(true);
		// The user store and the role store get different types, so the read-back checks show the
		// two are kept apart.
		config.setUserStoreConfig(new IdentityStoreConfig(IdentityStoreType.BUILTIN, new HashMap<String, String>(), null));
		config.setRoleStoreConfig(new IdentityStoreConfig(IdentityStoreType.WINDOWS, Collections.singletonMap("domain", "corp"), null));
		store.putSecurityConfig(config);
		SecurityConfig read = store.getSecurityConfig();
		assertEquals(AuthenticationTier.GIS_SERVER, read.getAuthTier());
		assertTrue(read.isSslEnabled());
		assertEquals(IdentityStoreType.BUILTIN, read.getUserStoreConfig().getType());
		assertEquals(IdentityStoreType.WINDOWS, read.getRoleStoreConfig().getType());
		// Writing the configuration sets a real, positive time; setSecurityConfigLastModified
		// overrides it, here to 42.
		assertTrue(store.securityConfigLastModified() > 0);
		store.setSecurityConfigLastModified(42L);
		assertEquals(42L, store.securityConfigLastModified());

		store.putTokenManagerConfig(new TokenManagerConfig(TokenManagerType.BUILTIN, Collections.singletonMap("longTimeout", "1440")));
		assertEquals("1440", store.getTokenManagerConfig().getProperty("longTimeout"));

		User su = new User("admin", "secret");
		su.setSecretQuestion("q");
		su.setSecretAnswer("a");
		store.putSuperUser(su);
		// The secret question and answer are kept with the super user.
		assertEquals("a", store.getSuperUser().getSecretAnswer());
		// validateSuperUser accepts only the matching password.
		assertTrue(store.validateSuperUser("admin", "secret"));
		assertFalse(store.validateSuperUser("admin", "wrong"));

		store.putSiteKey("key1");
		store.putSitePassword("pw1");
		assertTrue(store.validateSiteCredentials("key1", "pw1"));
		assertFalse(store.validateSiteCredentials("key1", "pw2"));
		// Once the site password is removed, the pair that passed before fails.
		store.removeSitePassword();
		assertFalse(store.validateSiteCredentials("key1", "pw1"));
		// the site stamp that ConfigStoreConnection.equals looks for: the same store under two connection strings
		ConfigStoreConnection a = store.getConfigStoreConnection();
		// The second connection is to the same folder, opened through its absolute path.
		ConfigStoreConnection b = open(tmp.getRoot().getAbsoluteFile()).getConfigStoreConnection();
		// With a stamped with the hash of the current site key, the two connections compare equal.
		// Once the key is removed, they no longer do.
		a.setSiteStamp(com.esri.arcgis.discovery.security.HashUtil.getSHAHash("key1"));
		assertTrue(a.equals(b));
		store.removeSiteKey();
		assertFalse(store.siteKeyExists());
		assertFalse(a.equals(b));

		store.putRolePrivilege("publishers", Privilege.PUBLISH);
		store.putRolePrivilege("admins", Privilege.ADMINISTER);
		store.putRolePrivilege("editors", Privilege.PUBLISH);
		// Two of the three roles hold PUBLISH. They come back here in name order, editors before
		// publishers, not in the order they were put.
		assertArrayEquals(new String[] { "editors", "publishers" }, store.getAllRolesWithPrivilege(Privilege.PUBLISH));
		store.removeRolePrivilege("admins");
		// Removing a role's privilege makes its lookup return null.
		assertNull(store.getRolePrivilege("admins"));

		store.putKeys("pub", "priv");
		assertEquals("pub", store.getPublicKey());
		assertEquals("priv", store.getPrivateKey());
		// The stored public and private key strings alone give no RSA instance; generateRSAkeys is
		// needed for one.
		assertNull(store.getRSACryptoInstance());
		store.generateRSAkeys();
		// A store opened afresh on the same folder gets the same public key, so the generated keys
		// are kept in the folder and not only in memory.
		assertEquals(store.getRSACryptoInstance().getEncodedPublicKey(), open(tmp.getRoot()).getRSACryptoInstance().getEncodedPublicKey());
		store.removeRSAKeys();
		assertNull(store.getRSACryptoInstance());
	}

	@Test
	public void webAdaptorsLogConfigExtensionsAndSystemProperties() throws Exception {
		// No web adaptor configuration exists until one is put.
		assertNull(store.getWebAdaptorConfig());
		store.putWebAdaptorConfig(new WebAdaptorConfig("shared"));
		assertEquals("shared", store.getWebAdaptorConfig().getSharedKey());
		WebAdaptor adaptor = new WebAdaptor("http://wa.example.com/server", "wa.example.com", "10.0.0.5");
		adaptor.setHttpPort(80);
		store.putWebAdaptor(adaptor);
		// The adaptor is looked up by its machine name and keeps its id and HTTP port.
		WebAdaptor readAdaptor = store.getWebAdaptor("wa.example.com");
		assertEquals(adaptor.getId(), readAdaptor.getId());
		assertEquals(80, readAdaptor.getHttpPort());
		store.removeWebAdaptor("wa.example.com");
		assertEquals(0, store.getAllWebAdaptors().length);

		LogConfig logConfig = new LogConfig();
		logConfig.setLogDir(tmp.getRoot().getPath());
		logConfig.setLogLevel(Level.FINE);
		logConfig.setMaxLogFileAge(7);
		store.putLogConfig(logConfig);
		LogConfig readLog = store.getLogConfig();
		assertEquals(Level.FINE, readLog.getLogLevel());
		assertEquals(7, readLog.getMaxLogFileAge());
		// The log level, the age of 7 and the directory all read back as set.
		assertEquals(tmp.getRoot().getPath(), readLog.getLogDir());

		// A file name holding a space is stored, listed and read back under that exact name. It
		// reads as null once removed.
		store.putExtensionFile("my ext.soe", new ByteArrayInputStream(new byte[] { 7 }));
		assertArrayEquals(new String[] { "my ext.soe" }, store.getAllExtensionFilenames());
		assertArrayEquals(new byte[] { 7 }, store.getExtensionFile("my ext.soe").readAllBytes());
		store.removeExtensionFile("my ext.soe");
		assertNull(store.getExtensionFile("my ext.soe"));
		store.putServerTypesExtFile("<ServiceTypes/>");
		// The server types extension file is kept as a string and returned unchanged.
		assertEquals("<ServiceTypes/>", store.getServerTypesExtFile());

		// System properties are null until put, and their values keep their JSON number type.
		assertNull(store.getSystemProperties());
		store.putSystemProperties(new SystemProperties("{\"suspendDuration\":5}"));
		assertEquals(5, store.getSystemProperties().getInt("suspendDuration"));
		store.putHandlersConfigParams(Collections.singletonMap("handler", "on"));
		assertEquals(Collections.singletonMap("handler", "on"), store.getHandlersConfigParams());
	}

	@Test
	public void asyncJobs() throws Exception {
		// The job is created first; every later call adds to it under its id.
		store.putAsyncJob("j1");
		store.putAsyncJobName("j1", "restore");
		store.putAsyncJobStatus("j1", AsyncJobStatus.EXECUTING);
		Date started = new Date();
		// Attributes keep their types: the Date comes back equal and the step back as the integer
		// 3.
		store.putAsyncJobAttr("j1", "started", started);
		store.putAsyncJobAttr("j1", "currentstep", 3);
		store.putAsyncJobMessage("j1", "step one");
		store.putAsyncJobMessage("j1", "step two");
		store.putAsyncJobError("j1", "failed");
		store.putAsyncJobResult("j1", "done");
		assertEquals("restore", store.getAsyncJobName("j1"));
		assertEquals(AsyncJobStatus.EXECUTING, store.getAsyncJobStatus("j1"));
		assertEquals(started, store.getAsyncJobAttr("j1", "started"));
		assertEquals(3, store.getAsyncJobAttrs("j1").get("currentstep"));
		// Messages come back in the order they were added.
		assertArrayEquals(new String[] { "step one", "step two" }, store.getAsyncJobMessages("j1"));
		assertArrayEquals(new String[] { "failed" }, store.getAsyncJobErrors("j1"));
		assertEquals("done", store.getAsyncJobResult("j1"));
		assertArrayEquals(new String[] { "j1" }, store.getAllAsyncJobs());
		// Removing the job clears everything under it: the status becomes null, the messages an
		// empty array and the job listing empty.
		store.removeAsyncJob("j1");
		assertNull(store.getAsyncJobStatus("j1"));
		assertEquals(0, store.getAsyncJobMessages("j1").length);
		assertEquals(0, store.getAllAsyncJobs().length);
	}

	@Test
	public void keystoreThroughKeytool() throws Exception {
		ServerMachine machine = new ServerMachine("m1.example.com");
		String ks = new File(tmp.getRoot(), "keystore.p12").getPath();
		// keytool creates a PKCS12 keystore in the temporary folder, holding a key of 2048 bits
		// under the alias selfsigned, with the host as its common name.
		store.generateSSLCertificate("selfsigned", "m1.example.com", 30, "Org", "Unit", "City", "State", 2048, machine, "RSA", ks, "changeit",
				"TLS", "false");
		assertEquals(Collections.singletonList("selfsigned"), store.listSSLCertificates(machine, ks, "changeit", null));
		// The single-alias listing is keytool's text, which marks the alias as a key entry.
		assertTrue(store.listSSLCertificate("selfsigned", machine, ks, "changeit", null).contains("keyEntry: true"));
		// The request comes back as PEM text, which holds the marker CERTIFICATE REQUEST.
		assertTrue(store.generateCSR("selfsigned", machine, ks, "changeit", "TLS", "false").contains("CERTIFICATE REQUEST"));

		// After the change, the keystore opens with the new password.
		store.changeKeyStorePassword(machine, "changeit", "newpass", ks, null);
		assertTrue(store.validateKeyStore(machine, ks, "newpass", null, false));
		store.putSuperUser(new User("admin", "newpass"));
		// Export takes only an alias and a host. The super user with the keystore's new password
		// and the keystore path are stored just before it.
		store.updateWebServerKeystorePath(ks, machine);
		List<Object> exported = store.exportSSLCertificate("selfsigned", "m1.example.com");
		// The first element of the export is the certificate's encoded bytes, parsed here as X.509
		// to check its subject.
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream((byte[]) exported.get(0)));
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=m1.example.com"));

		// The exported certificate goes back in under a second alias, giving two entries; deleting
		// it leaves one.
		store.importSSLCertificate("trusted", machine, new ByteArrayInputStream(cert.getEncoded()), null, ks, "newpass", "TLS", "false");
		assertEquals(2, store.listSSLCertificates(machine, ks, "newpass", null).size());
		store.deleteSSLCertificate("m1.example.com", "trusted", ks, "newpass", "TLS", "false");
		assertEquals(1, store.listSSLCertificates(machine, ks, "newpass", null).size());
		try {
			// The old password is refused with an AdminException.
			store.validateKeyStore(machine, ks, "changeit", null, false);
			fail("the old password must no longer open the keystore");
		} catch (AdminException expected) {
		}
	}

	@Test
	public void aSecondStoreOnTheSameFolderSeesTheWrites() throws Exception {
		// Both stores are opened before any write, so the second sees the writes through the
		// folder, not from a copy taken when it opened.
		FSConfigStore other = open(tmp.getRoot());
		store.putSiteKey("k");
		store.putServerDir(new ServerDirectory("jobsdir", "/srv/jobs", ServerDirectoryType.JOBS));
		store.putAsyncJobStatus("j", AsyncJobStatus.COMPLETED);
		assertEquals("k", other.getSiteKey());
		assertEquals("/srv/jobs", other.getServerDirByName("jobsdir").getDirectoryPath());
		assertEquals(AsyncJobStatus.COMPLETED, other.getAsyncJobStatus("j"));
		// A removal through the second store is seen by the first.
		other.removeServerDir("jobsdir");
		assertFalse(store.existsServerDir("jobsdir"));
	}

	/** The holding thread may take its lock again; another thread waits until it has been released as often. */
	@Test
	public void aLockTimesOutWhileAnotherHolderKeepsIt() throws Exception {
		// Both stores share the folder, and so share its locks.
		FSConfigStore other = open(tmp.getRoot());
		store.acquireClusterLock("default", 1000);
		store.acquireClusterLock("default", 1000);
		// Two acquisitions and one release leave the lock still held by this thread.
		store.releaseClusterLock("default");
		long start = System.currentTimeMillis();
		// The other store, in another thread, waits out its 300 ms and fails with an
		// AdminException. The elapsed time shows it really waited.
		assertTrue(inAnotherThread(() -> other.acquireClusterLock("default", 300)) instanceof AdminException);
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertNull(inAnotherThread(() -> other.acquireClusterLock("other", 300))); // another cluster's lock is free
		// The second release frees the lock, so the other thread takes and releases it within its
		// 300 ms.
		store.releaseClusterLock("default");
		assertNull(inAnotherThread(() -> {
			other.acquireClusterLock("default", 300);
			other.releaseClusterLock("default");
		}));
		// This frees the other cluster's lock taken in the earlier thread.
		other.releaseClusterLock("other");
	}

	/** Runs the body in a thread of its own; returns what it threw, or null. */
	private static Throwable inAnotherThread(ThrowingRunnable body) throws InterruptedException {
		// A one-element array lets the lambda store what it caught.
		Throwable[] thrown = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				body.run();
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		t.start();
		// join makes the call wait for the body to end, so the value in the array is final when
		// returned.
		t.join();
		return thrown[0];
	}

	/** The lock holds against another process sharing the store: the holder is a second JVM. */
	@Test
	public void aLockHeldByAnotherProcessTimesOut() throws Exception {
		// The child runs the same java binary and class path as this JVM, starting LockHolder on
		// the temporary folder. Its error output is merged into the output read below.
		Process holder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), LockHolder.class.getName(), tmp.getRoot().getPath()).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(holder.getInputStream(), StandardCharsets.UTF_8));
			// Reading the "locked" line waits until the child holds the lock, so the attempt below
			// cannot come first.
			assertEquals("locked", out.readLine());
			try {
				// While the other process holds the site lock, a 300 ms attempt fails with an
				// AdminException.
				store.acquireSiteLock(300);
				fail("the other process holds the site lock");
			} catch (AdminException expected) {
			}
			holder.getOutputStream().close(); // the holder exits, its lock goes with it
			holder.waitFor();
			// After the holder has exited, the lock is taken within 5000 ms and released again.
			store.acquireSiteLock(5000);
			store.releaseSiteLock();
		} finally {
			// destroy in finally ends the child even when an assertion above fails, so no process
			// outlives the test.
			holder.destroy();
		}
	}

	/** Takes the site lock of the store in the folder given, says so, and keeps it until its input closes. */
	public static class LockHolder {
		/**
		 * The child opens a store on the folder named by its one argument and takes the site lock.
		 * It prints "locked" only after the lock is held, flushing so the parent sees it at once.
		 * It then reads standard input until end of stream, which arrives when the parent closes
		 * the pipe, and exits with the lock still taken.
		 */
		public static void main(String[] args) throws Exception {
			open(new File(args[0])).acquireSiteLock(5000);
			System.out.println("locked");
			System.out.flush();
			while (System.in.read() != -1) {
			}
		}
	}
}
