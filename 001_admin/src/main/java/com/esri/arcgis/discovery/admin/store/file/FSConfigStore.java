/*
 * Keeps a site's configuration as files under the connection's folder. Puts turn admin objects
 * into JSON, properties, XML, raw bytes or Java-serialized objects and write them through
 * write(File, InputStream); gets read the same files back and give null, or an empty or fresh
 * default, when the file is absent. Entity names pass through enc, so a name holding slashes or
 * colons stays one file name, and names() decodes them again for the listings. connect sets root,
 * from which file() builds every store path, so it must run before the methods that read or write
 * the store. Cross-process locks come from acquire and release over the HELD map, while EDITS
 * serializes this JVM's read-modify-write edits of shared files; the SSL methods open keystores at
 * caller-given paths with java.security.KeyStore and run the JDK's keytool for key pairs and
 * signing requests.
 */
package com.esri.arcgis.discovery.admin.store.file;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.dataspace.Dataspace;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.Metadata;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupReport;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.security.HashUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The file-system config store: keeps the site's configuration in files under the folder named by the
 * connection string, one file (or folder) per entity. Writes go through a temporary file that is moved
 * into place, so the other process that shares the store never reads half a file. Locks are
 * {@link FileChannel} locks on files of the store's lock folder, so they hold across processes too.
 */
public class FSConfigStore implements ConfigStore {

	/** The store's own file and folder names. */
	private static final String VERSION = "version.txt", LOCKS = "locks", MACHINES = "machines", MACHINE_CONFIGS = "machine-configs",
			CLUSTERS = "clusters", ROOT_FOLDER = "root-folder", FOLDERS = "folders", FOLDER_FILE = "folder.json", SERVICES = "services",
			SERVICE_FILE = "service.json", ARCHIVE = "service-archive", PUBLISHED = "published.txt", STARTUP = "startup-reports",
			ACTIVE = "active.txt", SERVER_DIRS = "server-dirs", ITEMS = "items", DATASPACE = "dataspace.xml",
			DATASPACE_CONFIG = "dataspace-config.json", SECURITY = "security", SECURITY_CONFIG = "security-config.json",
			SECURITY_MODIFIED = "security-modified.txt", TOKEN_MANAGER = "token-manager.json", SUPER_USER = "super-user.json",
			ROLES = "role-privileges.properties", SITE_KEY = "site-key.txt", SITE_PASSWORD = "site-password.txt",
			PUBLIC_KEY = "public-key.txt", PRIVATE_KEY = "private-key.txt", RSA = "rsa-keys.properties",
			WEB_ADAPTORS = "web-adaptors", WEB_ADAPTOR_CONFIG = "web-adaptor-config.json", SYSTEM = "system",
			LOG_CONFIG = "log-config.properties", SYSTEM_PROPERTIES = "system-properties.json", HANDLERS = "handlers.properties",
			EXTENSIONS = "extensions", SERVER_TYPES_EXT = "server-types-ext.txt", JOBS = "jobs", JOB_ATTRS = "attributes.ser",
			JOB_STATUS = "status.txt", JOB_MESSAGES = "messages.json", JOB_ERRORS = "errors.json", JOB_NAME = "name.txt",
			JOB_RESULT = "result.ser", SSL = "ssl", SSL_CONFIG = "web-server-ssl.properties", JSON = ".json";

	/**
	 * Locks this JVM holds, by lock file path: a FileChannel lock excludes other processes, this map other threads.
	 * The thread that holds a lock may take it again (the managers take a lock, then call a method that takes it
	 * too); it is freed when it has been released as often as it was taken.
	 */
	private static final Map<String, Held> HELD = new HashMap<String, Held>();

	/** Guards this JVM's read-modify-write edits of shared store files (role privileges, reports, job files). */
	private static final Object EDITS = new Object();

	/**
	 * One lock this JVM holds: the FileChannel lock that keeps other processes out, the thread
	 * that created the entry in acquire (captured when the object is built), and how many times
	 * that thread has taken it.
	 */
	private static final class Held {
		final FileLock lock;
		final Thread owner = Thread.currentThread();
		/**
		 * Starts at 1 for the first take. For example, take, take, release leaves 1 and the file
		 * still locked; only the second release closes the channel.
		 */
		int count = 1;

		Held(FileLock lock) {
			this.lock = lock;
		}
	}

	/**
	 * Set by connect and returned as is by getConfigStoreConnection; disconnect leaves it in
	 * place.
	 */
	private ConfigStoreConnection connection = null;
	/**
	 * The absolute form of the connection's folder, set by connect. file() builds every store path
	 * from it, and copy reads the target store's value as its destination.
	 */
	private File root = null;
	/**
	 * Only a flag: set at the end of connect once the version stamp is written, cleared by
	 * disconnect, and read only by isConnected.
	 */
	private boolean connected = false;

	/** A body that may throw; {@link #call} turns its failure into an AdminException. */
	private interface Op<T> {
		T run() throws Exception;
	}

	/**
	 * AdminException passes through unchanged, so nested calls such as getAllClusters inside
	 * getClusterForMachine are not wrapped twice. IOException, NumberFormatException,
	 * InterruptedException and any other Exception become new AdminException(e); Errors are not
	 * caught.
	 */
	private static <T> T call(Op<T> op) throws AdminException {
		try {
			return op.run();
		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	// ---------------------------------------------------------------- files

	private File file(String... parts) {
		// Starts at root and appends each part as one path element, so file(SECURITY, SITE_KEY)
		// names root/security/site-key.txt. Parts are used as given, which is why the callers pass
		// entity names through enc first.
		File f = root;
		for (String part : parts) {
			f = new File(f, part);
		}
		return f;
	}

	/** A name as a safe file name. */
	private static String enc(String name) throws IOException {
		// URLEncoder turns '/', ':' and other reserved characters into %XX and spaces into '+', so
		// "a/b c" becomes the single file name "a%2Fb+c". A null name throws NullPointerException,
		// which call wraps.
		return URLEncoder.encode(name, "UTF-8");
	}

	private static String dec(String fileName) throws IOException {
		// Reverses enc for names taken from a folder listing, so "a%2Fb+c" decodes back to "a/b
		// c".
		return URLDecoder.decode(fileName, "UTF-8");
	}

	private static byte[] readBytes(File f) throws IOException {
		// Gives null unless the path is a regular file, so a missing file and a folder in its
		// place both read as absent. The whole file is loaded into memory.
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	private static String read(File f) throws IOException {
		byte[] bytes = readBytes(f);
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	private static JSONObject readJSON(File f) throws IOException {
		String s = read(f);
		// A missing file gives null rather than an empty object. Text that is not valid JSON
		// throws from the JSONObject constructor, and call wraps that exception.
		return s == null ? null : new JSONObject(s);
	}

	private static void write(File f, String content) throws IOException {
		write(f, StreamUtil.convertToStream(content));
	}

	/** Writes to a temporary file beside the target, then moves it into place. */
	private static void write(File f, InputStream in) throws IOException {
		// The parent folders are made first because most entities live in subfolders, such as
		// machines or folders/x/services/y, that do not exist before their first put.
		f.getParentFile().mkdirs();
		// The temporary file sits in the target's own folder, so the move stays on one file system
		// and can be atomic. Its ".tmp" prefix is what names() skips, so a listing taken during a
		// write never shows it.
		File tmp = File.createTempFile(".tmp", null, f.getParentFile());
		try {
			// The whole stream is copied before the move, so a failing stream leaves the old
			// target untouched. The input stream is not closed here.
			Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// ATOMIC_MOVE means readers in this or another process see either the old file or the
			// complete new one. Where the file system cannot move atomically, Files.move throws
			// AtomicMoveNotSupportedException and the put fails.
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			// After a successful move the temporary path no longer exists and this delete does
			// nothing; after a failure it removes the partial copy.
			tmp.delete();
		}
	}

	private static void delete(File f) {
		// Hands the path to FileUtil.deleteDir; the removals here pass it whole folders and single
		// files alike.
		FileUtil.deleteDir(f.getPath());
	}

	/** The decoded names of the entries of a folder that end with the suffix (suffix dropped), sorted. */
	private static List<String> names(File dir, String suffix) throws IOException {
		List<String> names = new ArrayList<String>();
		// File.list gives null when the folder is missing or is not a folder, and that leaves the
		// result empty.
		String[] list = dir.list();
		if (list != null) {
			// The raw, still-encoded names are sorted, so the order follows the encoded form. '%'
			// (0x25) sorts before '+' (0x2B) and letters, so "a%2Fb" comes before "a+b" and "ab".
			Arrays.sort(list);
			for (String name : list) {
				// An empty suffix matches every entry, which is how the folder, extension and job
				// listings take all names. Entries of an unfinished write start with ".tmp" and
				// are left out.
				if (name.endsWith(suffix) && !name.startsWith(".tmp")) {
					// The suffix is dropped before decoding: "a%2Fb.json" with suffix ".json"
					// yields "a/b".
					names.add(dec(name.substring(0, name.length() - suffix.length())));
				}
			}
		}
		return names;
	}

	private static Properties readProps(File f) throws IOException {
		Properties props = new Properties();
		// A missing file yields empty Properties, so a caller that edits a properties file starts
		// from nothing on first use.
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				props.load(in);
			}
		}
		return props;
	}

	private static void writeProps(File f, Properties props) throws IOException {
		// Stores into memory first, so the text can go through the atomic write instead of
		// straight into the target.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.store(out, null);
		write(f, new ByteArrayInputStream(out.toByteArray()));
	}

	private static void writeObject(File f, Object value) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Serializes into memory before anything is written, so an object graph with a
		// non-serializable member fails with NotSerializableException while the target is still
		// untouched.
		try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(value);
		}
		write(f, new ByteArrayInputStream(out.toByteArray()));
	}

	private static Object readObject(File f) throws Exception {
		byte[] bytes = readBytes(f);
		// A missing file reads as null rather than failing, so getAsyncJobAttrs and
		// getAsyncJobResult can tell "never set" from a stored value.
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			// The stored object's class must be on this JVM's classpath; otherwise
			// ClassNotFoundException is thrown and call wraps it.
			return in.readObject();
		}
	}

	private static void append(File f, String value) throws IOException {
		// Reads, extends and rewrites the whole JSON array on each call, so ["a"] plus "b" becomes
		// ["a","b"]. The job callers hold EDITS around it so that two threads of this JVM do not
		// drop each other's entry.
		String s = read(f);
		JSONArray list = s == null ? new JSONArray() : new JSONArray(s);
		write(f, list.put(value).toString());
	}

	private static String[] readList(File f) throws IOException {
		String s = read(f);
		// A missing file gives an empty array, not null, so the job message and error getters
		// never return null.
		JSONArray list = s == null ? new JSONArray() : new JSONArray(s);
		String[] values = new String[list.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = list.getString(i);
		}
		return values;
	}

	// ---------------------------------------------------------------- connection and version

	@Override
	public void checkConfigStoreVersion(ConfigStoreConnection storeConn) throws AdminException {
		call(() -> {
			// Reads version.txt straight from the connection's folder, not through root, so the
			// check works before connect or without it.
			String version = read(new File(storeConn.getConnectionString(), VERSION));
			// The stored text must parse as a long equal to the interface constant _10_2_SP1. A
			// missing file fails with the message, showing the version as null. Text that is not a
			// number throws NumberFormatException, which call wraps.
			if (version == null || Long.parseLong(version.trim()) != _10_2_SP1) {
				throw new AdminException("The config store at " + storeConn.getConnectionString() + " has version " + version
						+ ", not the current version " + _10_2_SP1 + ".");
			}
			return null;
		});
	}

	@Override
	public void updateConfigStoreVersion() throws AdminException {
		// Writes _10_2_SP1 as decimal text to version.txt under root, so it needs the root that
		// connect sets.
		putVersion(String.valueOf(_10_2_SP1));
	}

	/** Connects to the folder of the connection string (validate creates it), stamping a new store's version. */
	@Override
	public void connect(ConfigStoreConnection storeConn) throws AdminException {
		// Runs first, so a bad connection fails before any field changes; it also creates the
		// folder.
		validate(storeConn);
		this.connection = storeConn;
		// Made absolute once here; every later store path and lock key is built from this value.
		this.root = new File(storeConn.getConnectionString()).getAbsoluteFile();
		call(() -> {
			// Only a store without version.txt gets stamped. An existing stamp, even one with
			// another version, is left for checkConfigStoreVersion to judge.
			if (!file(VERSION).exists()) {
				updateConfigStoreVersion();
			}
			return null;
		});
		// Set last, so a failed version write leaves isConnected false even though root and
		// connection are already set.
		this.connected = true;
	}

	/** A connection is valid when its folder exists or can be made, and can be written. */
	@Override
	public void validate(ConfigStoreConnection storeConn) throws AdminException {
		String path = storeConn == null ? null : storeConn.getConnectionString();
		// A null connection, a null folder or a folder name made only of whitespace is rejected
		// before any folder is made.
		if (path == null || path.trim().isEmpty()) {
			throw new AdminException("The config store connection has no folder.");
		}
		File dir = new File(path);
		// The result of mkdirs is ignored and the checks after it decide. A folder that already
		// exists passes; one that could not be made fails.
		dir.mkdirs();
		if (!dir.isDirectory() || !dir.canWrite()) {
			throw new AdminException("The config store folder " + path + " is not a writable folder.");
		}
	}

	/** Deletes everything in the store but its lock files. */
	@Override
	public void cleanup() throws AdminException {
		File[] children = root.listFiles();
		if (children != null) {
			for (File child : children) {
				// The locks folder is spared so that lock files this or another process holds open
				// stay in place. Everything else goes, including version.txt and the site stamp
				// file.
				if (!child.getName().equals(LOCKS)) {
					delete(child);
				}
			}
		}
	}

	@Override
	public void disconnect() throws AdminException {
		// Only clears the flag; root and connection stay, so the store methods keep working on the
		// same folder afterwards.
		this.connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public ConfigStoreConnection getConfigStoreConnection() {
		return connection;
	}

	/** Copies every file of this store (but its locks) into the folder of another file-system store. */
	@Override
	public void copy(ConfigStore destConfigStore) throws AdminException {
		if (!(destConfigStore instanceof FSConfigStore)) {
			throw new AdminException("A file-system config store can only be copied to a file-system config store.");
		}
		// The destination is read from the other store's root field, so that store must already be
		// connected.
		File dest = ((FSConfigStore) destConfigStore).root;
		call(() -> {
			// Copies over whatever the target holds: files with the same name are replaced, and
			// files that only the target has remain.
			copyTree(root, dest);
			return null;
		});
	}

	private static void copyTree(File from, File to) throws IOException {
		to.mkdirs();
		File[] children = from.listFiles();
		// A missing or unreadable source folder lists as null and is treated as empty, so the
		// target folder is still created.
		for (File child : children == null ? new File[0] : children) {
			// A subfolder named locks is skipped at every depth, not just at the top. Entries that
			// are neither regular files nor folders are skipped too.
			if (child.isDirectory() && !child.getName().equals(LOCKS)) {
				copyTree(child, new File(to, child.getName()));
			} else if (child.isFile()) {
				Files.copy(child.toPath(), new File(to, child.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	@Override
	public String getVersion() throws AdminException {
		return call(() -> {
			String version = read(file(VERSION));
			return version == null ? null : version.trim();
		});
	}

	@Override
	public void putVersion(String version) throws AdminException {
		call(() -> {
			write(file(VERSION), version);
			return null;
		});
	}

	// ---------------------------------------------------------------- locks

	/**
	 * Waits until the named lock is free, then takes it: a lock on a file of the lock folder. Waits for ever when the
	 * timeout is 0; otherwise throws an AdminException when the timeout passes.
	 */
	private void acquire(String name, long timeoutMillis) throws AdminException {
		// The deadline is fixed before the first try, so time spent waiting for HELD's monitor
		// also counts against the timeout.
		long deadline = System.currentTimeMillis() + timeoutMillis;
		call(() -> {
			File f = file(LOCKS, enc(name) + ".lock");
			f.getParentFile().mkdirs();
			// The canonical path is the map key, so two spellings of the same lock file share one
			// entry in this JVM.
			String key = f.getCanonicalPath();
			while (true) {
				// Every lookup and change of HELD happens under its monitor, which is also held
				// while tryLock runs, so two threads of this JVM never both lock the file.
				synchronized (HELD) {
					Held held = HELD.get(key);
					// Re-entry by the owning thread only bumps the count; no file operation
					// happens.
					if (held != null && held.owner == Thread.currentThread()) {
						held.count++;
						return null;
					}
					// While another thread of this JVM holds the lock, no channel is opened.
					// FileChannel would throw OverlappingFileLockException for a second lock on
					// the same file from the same JVM, so that thread just polls.
					if (held == null) {
						FileChannel channel = FileChannel.open(f.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
						// tryLock returns null without blocking when another process holds the
						// file's lock.
						FileLock lock = channel.tryLock();
						if (lock != null) {
							HELD.put(key, new Held(lock));
							return null;
						}
						// The channel of a failed try is closed at once, so polling does not keep
						// a new open file for each round.
						channel.close();
					}
				}
				// A timeout of 0 or less never ends the wait. With 1000, the loop throws on the
				// first failed round at or after one second from the start.
				if (timeoutMillis > 0 && System.currentTimeMillis() >= deadline) {
					throw new AdminException("Timed out after " + timeoutMillis + " ms waiting for the lock '" + name + "'.");
				}
				// Polls every 20 ms. An interrupt during the sleep ends the wait with
				// InterruptedException, which call wraps in an AdminException.
				Thread.sleep(20);
			}
		});
	}

	/** Frees the named lock; nothing happens if it is not held. */
	private void release(String name) {
		try {
			// Builds the same canonical key that acquire builds from the same name.
			String key = file(LOCKS, enc(name) + ".lock").getCanonicalPath();
			synchronized (HELD) {
				Held held = HELD.get(key);
				// Each release undoes one take. The entry is removed and its channel closed, which
				// frees the file lock, only when the count reaches zero.
				if (held != null && --held.count == 0) {
					HELD.remove(key);
					held.lock.channel().close();
				}
			}
		} catch (IOException e) {
			// nothing to release
		}
	}

	@Override
	public void acquireSiteLock(long lockTimeoutMillis) throws AdminException {
		// The kinds of lock use different names ("site", "machine ", "cluster ", "security",
		// "service "), so each gets its own lock file, and a machine and a cluster with the same
		// name do not share one.
		acquire("site", lockTimeoutMillis);
	}

	@Override
	public void releaseSiteLock() {
		release("site");
	}

	@Override
	public void acquireServerMachineLock(String url, long lockTimeoutMillis) throws AdminException {
		acquire("machine " + url, lockTimeoutMillis);
	}

	@Override
	public void releaseServerMachineLock(String url) {
		release("machine " + url);
	}

	@Override
	public void acquireClusterLock(String name, long lockTimeoutMillis) throws AdminException {
		acquire("cluster " + name, lockTimeoutMillis);
	}

	@Override
	public void releaseClusterLock(String name) {
		release("cluster " + name);
	}

	@Override
	public void acquireSecurityConfigLock(long lockTimeoutMillis) throws AdminException {
		acquire("security", lockTimeoutMillis);
	}

	@Override
	public void releaseSecurityConfigLock() {
		release("security");
	}

	/** The callers pass (folder, service, type) here, the interface names (user, name, type): all three name the lock. */
	@Override
	public void acquireServiceLock(String user, String name, String type, long lockTimeoutMillis) throws AdminException {
		// With ("maps", "Roads", "MapServer") the lock is "service maps/Roads.MapServer", one lock
		// file per service. A null folder becomes the text "null" in the name.
		acquire("service " + user + "/" + name + "." + type, lockTimeoutMillis);
	}

	@Override
	public void releaseServiceLock(String user, String name, String type) {
		release("service " + user + "/" + name + "." + type);
	}

	// ---------------------------------------------------------------- machines

	/** ServerMachine.toJSON leaves out the configured state (which fromJSONString reads), so it is added here. */
	@Override
	public void putServerMachine(ServerMachine machine) throws AdminException {
		call(() -> {
			JSONObject json = ServerMachine.toJSON(machine);
			// Without this key the configured state would not survive the round trip, because
			// ServerMachine.fromJSONString reads it back from the stored text.
			json.put(ServerMachine.CONFIGURED_STATE, machine.getConfiguredState().toString());
			// The file is named by the machine's name, while the readers take a url. A machine is
			// found only when the url passed equals getMachineName() exactly.
			write(file(MACHINES, enc(machine.getMachineName()) + JSON), json.toString());
			return null;
		});
	}

	@Override
	public ServerMachine getServerMachine(String url) throws AdminException {
		return call(() -> {
			String s = read(file(MACHINES, enc(url) + JSON));
			return s == null ? null : ServerMachine.fromJSONString(s);
		});
	}

	@Override
	public ServerMachine[] getAllServerMachines() throws AdminException {
		return call(() -> {
			List<ServerMachine> machines = new ArrayList<ServerMachine>();
			// Each decoded name goes back to getServerMachine, which encodes it again, so the
			// array follows the sorted file names.
			for (String name : names(file(MACHINES), JSON)) {
				machines.add(getServerMachine(name));
			}
			return machines.toArray(new ServerMachine[0]);
		});
	}

	@Override
	public boolean existsServerMachine(String url) throws AdminException {
		// Only checks that the file is there; its content is not parsed.
		return call(() -> file(MACHINES, enc(url) + JSON).isFile());
	}

	@Override
	public void removeServerMachine(String url) throws AdminException {
		// The result of File.delete is dropped, so removing a machine that is not stored does
		// nothing and raises nothing.
		call(() -> file(MACHINES, enc(url) + JSON).delete());
	}

	@Override
	public void removeAllServerMachines() throws AdminException {
		// Removes the whole machines folder, and the next put makes it again. This runs outside
		// call, so nothing here is turned into an AdminException.
		delete(file(MACHINES));
	}

	/*
	 * Plain form: ServerMachineConfig.toJSON writes getPortList(), which adds the running site's web server and cluster
	 * ports under hidden (empty) names, and fromJSONString drops the ports the app server does not name, so the pair
	 * does not give back what was put. The store keeps the config's own fields under its own keys.
	 */
	@Override
	public void putServerMachineConfig(ServerMachineConfig config) throws AdminException {
		call(() -> {
			// Named by the config's machine name, which is the key that the url given to
			// getServerMachineConfig must match.
			write(file(MACHINE_CONFIGS, enc(config.getMachineName()) + JSON), toPlainJSON(config).toString());
			return null;
		});
	}

	@Override
	public ServerMachineConfig getServerMachineConfig(String url) throws AdminException {
		return call(() -> {
			JSONObject json = readJSON(file(MACHINE_CONFIGS, enc(url) + JSON));
			return json == null ? null : fromPlainJSON(json);
		});
	}

	/** The plain form of a machine config (see above); the machine's own machine-config file keeps it too. */
	public static JSONObject toPlainJSON(ServerMachineConfig config) throws Exception {
		JSONObject json = new JSONObject();
		json.put("machineName", config.getMachineName());
		// putOpt leaves platform out when it is null, and fromPlainJSON reads the absent key back
		// as null.
		json.putOpt("platform", config.getPlatform());
		// Every entry of getAllPorts, from port name to number, is kept, including names the app
		// server does not use.
		json.put("ports", new JSONObject(config.getAllPorts()));
		json.put("portRangeLowerBound", config.getPortRangeLowerBound());
		json.put("portRangeUpperBound", config.getPortRangeUpperBound());
		json.put("webServerMaxHeapSize", config.getWebServerMaxHeapSize());
		json.put("appServerMaxHeapSize", config.getAppServerMaxHeapSize());
		json.put("socMaxHeapSize", config.getSocMaxHeapSize());
		json.put("sslEnabled", config.isSSLEnabled());
		json.putOpt("webServerCertificateAlias", config.getWebServerCertificateAlias());
		json.put("serverStartupTime", config.getServerStartupTime());
		return json;
	}

	public static ServerMachineConfig fromPlainJSON(JSONObject json) throws Exception {
		// The machine name is required: getString throws when it is missing, and the caller's call
		// wraps that exception.
		ServerMachineConfig config = new ServerMachineConfig(json.getString("machineName"));
		config.setPlatform(json.optString("platform", null));
		Map<String, Integer> ports = new HashMap<String, Integer>();
		// The port map is rebuilt entry by entry through getInt, so each stored port value must be
		// a number.
		JSONObject jsonPorts = json.getJSONObject("ports");
		for (String port : jsonPorts.keySet()) {
			ports.put(port, jsonPorts.getInt(port));
		}
		config.setAllPorts(ports);
		// The numeric and boolean fields are required. A file written by toPlainJSON always has
		// them, since it puts each one unconditionally.
		config.setPortRangeLowerBound(json.getInt("portRangeLowerBound"));
		config.setPortRangeUpperBound(json.getInt("portRangeUpperBound"));
		config.setWebServerMaxHeapSize(json.getInt("webServerMaxHeapSize"));
		config.setAppServerMaxHeapSize(json.getInt("appServerMaxHeapSize"));
		config.setSocMaxHeapSize(json.getInt("socMaxHeapSize"));
		config.setSSLEnabled(json.getBoolean("sslEnabled"));
		config.setWebServerCertificateAlias(json.optString("webServerCertificateAlias", null));
		config.setServerStartupTime(json.getLong("serverStartupTime"));
		return config;
	}

	@Override
	public void removeServerMachineConfig(String url) throws AdminException {
		call(() -> file(MACHINE_CONFIGS, enc(url) + JSON).delete());
	}

	// ---------------------------------------------------------------- clusters

	/*
	 * Plain form: Cluster's JSON keys are hidden (all empty), so Cluster.toJSON keeps one field of four. The store
	 * keeps the cluster under its own keys, the protocol through ClusterProtocol's own (plain) JSON.
	 */
	@Override
	public void putCluster(Cluster cluster) throws AdminException {
		call(() -> {
			JSONObject json = new JSONObject();
			json.put("clusterName", cluster.getClusterName());
			// Machine names are kept as an array in the cluster's own order, and getCluster adds
			// them back in that order.
			json.put("machineNames", new JSONArray(cluster.getMachines()));
			// Written with toString and read back with State.valueOf, so the round trip relies on
			// the state's toString giving its constant name.
			json.put("configuredState", cluster.getConfiguredState().toString());
			// The protocol key is written only when the cluster has a protocol; getCluster leaves
			// the protocol unset when the key is absent.
			if (cluster.getProtocol() != null) {
				json.put("protocol", ClusterProtocol.toJSON(cluster.getProtocol()));
			}
			write(file(CLUSTERS, enc(cluster.getClusterName()) + JSON), json.toString());
			return null;
		});
	}

	@Override
	public Cluster getCluster(String name) throws AdminException {
		return call(() -> {
			JSONObject json = readJSON(file(CLUSTERS, enc(name) + JSON));
			if (json == null) {
				return null;
			}
			Cluster cluster = new Cluster(json.getString("clusterName"));
			JSONArray machines = json.getJSONArray("machineNames");
			for (int i = 0; i < machines.length(); i++) {
				cluster.addMachine(machines.getString(i));
			}
			cluster.setConfiguredState(State.valueOf(json.getString("configuredState")));
			if (json.has("protocol")) {
				// The nested object is passed as text to ClusterProtocol.fromJSONString, the
				// reader paired with the ClusterProtocol.toJSON that putCluster uses.
				cluster.setProtocol(ClusterProtocol.fromJSONString(json.getJSONObject("protocol").toString()));
			}
			return cluster;
		});
	}

	@Override
	public Cluster[] getAllClusters() throws AdminException {
		return call(() -> {
			List<Cluster> clusters = new ArrayList<Cluster>();
			for (String name : names(file(CLUSTERS), JSON)) {
				clusters.add(getCluster(name));
			}
			return clusters.toArray(new Cluster[0]);
		});
	}

	@Override
	public Cluster getClusterForMachine(String url) throws AdminException {
		return call(() -> {
			// Scans every stored cluster in file-name order and returns the first whose machine
			// list holds the url exactly. A machine in no cluster gives null.
			for (Cluster cluster : getAllClusters()) {
				if (Arrays.asList(cluster.getMachines()).contains(url)) {
					return cluster;
				}
			}
			return null;
		});
	}

	@Override
	public boolean existsCluster(String name) throws AdminException {
		return call(() -> file(CLUSTERS, enc(name) + JSON).isFile());
	}

	@Override
	public void removeCluster(String name) throws AdminException {
		call(() -> file(CLUSTERS, enc(name) + JSON).delete());
	}

	@Override
	public void removeAllClusters() throws AdminException {
		delete(file(CLUSTERS));
	}

	// ---------------------------------------------------------------- folders and services

	/** The root folder is named null, "" or "/". */
	private static boolean isRoot(String folderName) {
		return folderName == null || folderName.isEmpty() || folderName.equals("/");
	}

	private File folderDir(String folderName) throws IOException {
		// The root folder lives apart, in root-folder at the top of the store, so no named folder
		// under folders can collide with it.
		return isRoot(folderName) ? file(ROOT_FOLDER) : file(FOLDERS, enc(folderName));
	}

	private File serviceDir(String folderName, String serviceName, String serviceType) throws IOException {
		// Name and type are joined before encoding: ("Roads", "MapServer") gives
		// services/Roads.MapServer under the folder, since enc keeps letters and dots. The
		// archive, item info and uploads all live inside this service folder.
		return new File(new File(folderDir(folderName), SERVICES), enc(serviceName + "." + serviceType));
	}

	private File itemInfoDir(String folderName, String serviceName, String serviceType) throws IOException {
		return new File(serviceDir(folderName, serviceName, serviceType), ServiceItemInfo.ESRI_ITEMINFO_DIR);
	}

	@Override
	public void putFolder(Folder folder) throws AdminException {
		call(() -> {
			write(new File(folderDir(folder.getName()), FOLDER_FILE), Folder.toJSON(folder).toString());
			return null;
		});
	}

	@Override
	public Folder getFolder(String folderName) throws AdminException {
		return call(() -> {
			String s = read(new File(folderDir(folderName), FOLDER_FILE));
			return s == null ? null : Folder.fromJSONString(s);
		});
	}

	/** The root folder (when it was put) first, then the others by name. */
	@Override
	public Folder[] getAllFolders() throws AdminException {
		return call(() -> {
			List<Folder> folders = new ArrayList<Folder>();
			// getFolder(null) reads the root folder's folder.json, so the root folder is listed
			// only when it was put.
			Folder rootFolder = getFolder(null);
			if (rootFolder != null) {
				folders.add(rootFolder);
			}
			// Every entry under folders counts as a folder name. A folder directory that exists
			// only because a service was put into it, with no folder.json, reads as null and is
			// skipped.
			for (String name : names(file(FOLDERS), "")) {
				Folder folder = getFolder(name);
				if (folder != null) {
					folders.add(folder);
				}
			}
			return folders.toArray(new Folder[0]);
		});
	}

	@Override
	public boolean existsFolder(String folderName) throws AdminException {
		return call(() -> new File(folderDir(folderName), FOLDER_FILE).isFile());
	}

	/** Removes the folder and everything in it. */
	@Override
	public void removeFolder(String folderName) throws AdminException {
		call(() -> {
			// For the root folder this deletes root-folder, with all of its services.
			delete(folderDir(folderName));
			return null;
		});
	}

	@Override
	public void removeAllFolders() throws AdminException {
		// Runs outside call and clears the root folder's entry and services as well as every named
		// folder.
		delete(file(FOLDERS));
		delete(file(ROOT_FOLDER));
	}

	/*
	 * Through the service's own JSON, with two mends: the default recycle start time is a hidden (empty) string,
	 * which Service.fromJSONString rejects as not HH:MM, so it is left out and reads back as that same default; and
	 * an extension's JSON puts its max upload size and allowed upload types under one hidden (empty) key, which the
	 * reader then parses as a number: the store keeps the types under a key of its own and sets them again after
	 * reading (the size has no setter and stays 0).
	 */
	@Override
	public void putService(String folderName, Service service) throws AdminException {
		call(() -> {
			File dir = serviceDir(folderName, service.getName(), service.getType());
			JSONObject json = service.toJSON(false);
			if (json.optString(Service.RECYCLE_START_TIME).isEmpty()) {
				json.remove(Service.RECYCLE_START_TIME);
			}
			// getJSONArray throws when the service JSON has no extensions array, so the put relies
			// on toJSON always writing one.
			JSONArray extensions = json.getJSONArray(Service.EXTENSIONS);
			for (int i = 0; i < extensions.length(); i++) {
				JSONObject extension = extensions.getJSONObject(i);
				// The order matters: the value is copied to ALLOWED_UPLOAD_FILE_TYPES before the
				// hidden key is removed.
				extension.put(Service.ALLOWED_UPLOAD_FILE_TYPES, extension.opt(""));
				extension.remove("");
			}
			write(new File(dir, SERVICE_FILE), json.toString());
			return null;
		});
	}

	private static Service toService(String s) throws Exception {
		// fromJSONString reads the stored text, which no longer has the hidden key. The types are
		// then taken from a second parse of the same text.
		Service service = Service.fromJSONString(s);
		JSONArray extensions = new JSONObject(s).getJSONArray(Service.EXTENSIONS);
		for (int i = 0; i < extensions.length(); i++) {
			JSONObject json = extensions.getJSONObject(i);
			// Each stored extension is matched by its TYPE_NAME to the extension fromJSONString
			// built, and the stored types are set on it.
			Extension extension = service.getExtension(json.getString(Extension.TYPE_NAME));
			extension.setAllowedUploadFileTypes(json.optString(Service.ALLOWED_UPLOAD_FILE_TYPES));
		}
		return service;
	}

	@Override
	public Service getService(String folderName, String serviceName, String serviceType) throws AdminException {
		return call(() -> {
			String s = read(new File(serviceDir(folderName, serviceName, serviceType), SERVICE_FILE));
			return s == null ? null : toService(s);
		});
	}

	@Override
	public Service[] getAllServices(String folderName) throws AdminException {
		return call(() -> {
			List<Service> services = new ArrayList<Service>();
			// The service folders are listed directly and sorted by their encoded names. Folders
			// without service.json, for example ones holding only an archive, are skipped.
			File[] dirs = new File(folderDir(folderName), SERVICES).listFiles();
			if (dirs != null) {
				Arrays.sort(dirs);
				for (File dir : dirs) {
					String s = read(new File(dir, SERVICE_FILE));
					if (s != null) {
						services.add(toService(s));
					}
				}
			}
			return services.toArray(new Service[0]);
		});
	}

	@Override
	public Service[] getServicesForCluster(String clusterName, String folderName) throws AdminException {
		List<Service> services = new ArrayList<Service>();
		for (Service service : getAllServices(folderName)) {
			// clusterName is on the left of the comparison, so services whose cluster name is null
			// never match. Only the given folder is searched.
			if (clusterName.equals(service.getClusterName())) {
				services.add(service);
			}
		}
		return services.toArray(new Service[0]);
	}

	@Override
	public boolean existsService(String folderName, String serviceName, String serviceType) throws AdminException {
		return call(() -> new File(serviceDir(folderName, serviceName, serviceType), SERVICE_FILE).isFile());
	}

	/** Removes the service with its archive, item info and uploads. */
	@Override
	public void removeService(String folderName, String serviceName, String serviceType) throws AdminException {
		call(() -> {
			delete(serviceDir(folderName, serviceName, serviceType));
			return null;
		});
	}

	@Override
	public void removeAllServices(String folderName) throws AdminException {
		call(() -> {
			// Deletes only the folder's services folder; folder.json stays, so the folder itself
			// still exists.
			delete(new File(folderDir(folderName), SERVICES));
			return null;
		});
	}

	@Override
	public void putServiceArchive(String folderName, String serviceName, String serviceType, InputStream serviceArchive) throws AdminException {
		call(() -> {
			// The archive stream is copied fully through the temporary file. The service folder is
			// made even if the service JSON was never put.
			write(new File(serviceDir(folderName, serviceName, serviceType), ARCHIVE), serviceArchive);
			return null;
		});
	}

	@Override
	public InputStream getServiceArchive(String folderName, String serviceName, String serviceType) throws AdminException {
		return call(() -> {
			File f = new File(serviceDir(folderName, serviceName, serviceType), ARCHIVE);
			// Returns an open stream that the caller must close, or null when there is no archive.
			return f.isFile() ? new FileInputStream(f) : null;
		});
	}

	@Override
	public void removeServiceArchive(String folderName, String serviceName, String serviceType) throws AdminException {
		call(() -> new File(serviceDir(folderName, serviceName, serviceType), ARCHIVE).delete());
	}

	@Override
	public boolean existsServiceArchive(String folderName, String serviceName, String serviceType) throws AdminException {
		return call(() -> new File(serviceDir(folderName, serviceName, serviceType), ARCHIVE).isFile());
	}

	// ---------------------------------------------------------------- item info, uploads and metadata

	/**
	 * Keeps the item info's JSON (ServiceItemInfo's item info dir and file), its thumbnail data under the thumbnail's file name, and
	 * when asked, the time it was published.
	 */
	@Override
	public void putServiceItemInfo(String folderName, String serviceName, String serviceType, ServiceItemInfo itemInfo, boolean markPublished)
			throws AdminException {
		call(() -> {
			File dir = itemInfoDir(folderName, serviceName, serviceType);
			write(new File(dir, ServiceItemInfo.ESRI_ITEMINFO_FILE), itemInfo.toJSON().toString());
			Object thumbnail = itemInfo.getThumbNailData();
			String thumbnailName = itemInfo.getThumbnailFilename();
			// Only an InputStream thumbnail with a non-empty file name is written, under that name
			// beside the item info JSON. Any other kind of thumbnail data leaves an earlier
			// thumbnail file as it is.
			if (thumbnail instanceof InputStream && thumbnailName != null && !thumbnailName.isEmpty()) {
				write(new File(dir, thumbnailName), (InputStream) thumbnail);
			}
			if (markPublished) {
				// published.txt holds this JVM's current time in milliseconds as decimal text.
				write(new File(dir, PUBLISHED), String.valueOf(System.currentTimeMillis()));
			}
			return null;
		});
	}

	@Override
	public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException {
		return call(() -> {
			File dir = itemInfoDir(folderName, serviceName, serviceType);
			String s = read(new File(dir, ServiceItemInfo.ESRI_ITEMINFO_FILE));
			if (s == null) {
				return null;
			}
			ServiceItemInfo itemInfo = new ServiceItemInfo(new JSONObject(s));
			String thumbnailName = itemInfo.getThumbnailFilename();
			// The thumbnail is read back as a byte array only when the named file exists. A name
			// without its file leaves the thumbnail data unset.
			if (thumbnailName != null && !thumbnailName.isEmpty() && new File(dir, thumbnailName).isFile()) {
				itemInfo.setThumbnailData(readBytes(new File(dir, thumbnailName)));
			}
			return itemInfo;
		});
	}

	/** Deletes the item info with its thumbnail and uploads. */
	@Override
	public void deleteServiceItemInfo(String folderName, String serviceName, String serviceType) throws AdminException {
		call(() -> {
			delete(itemInfoDir(folderName, serviceName, serviceType));
			return null;
		});
	}

	/**
	 * Saves (resourceFlag true) or deletes (false) an uploaded file of the item info at its relative path, and keeps
	 * the list of uploads (path = component type) in ServiceItemInfo's uploads list file.
	 */
	@Override
	public void uploadServiceItemInfoData(String folderName, String serviceName, String serviceType, String componentType, String relativePath,
			InputStream data, boolean resourceFlag) throws AdminException {
		call(() -> {
			File dir = itemInfoDir(folderName, serviceName, serviceType);
			File list = new File(dir, ServiceItemInfo.ESRI_UPLOADS_LIST);
			// The list is a properties file mapping each relative path to its component type. It
			// is read whole, changed and written back whole on each call.
			Properties uploads = readProps(list);
			if (resourceFlag) {
				// The relative path is resolved against the item info folder and may hold
				// subfolders, which write creates.
				write(new File(dir, relativePath), data);
				// A null component type is stored as "" because Properties cannot hold null
				// values.
				uploads.setProperty(relativePath, componentType == null ? "" : componentType);
			} else {
				// Deleting leaves any emptied subfolders in place, and the path is dropped from
				// the list even when its file was already gone.
				new File(dir, relativePath).delete();
				uploads.remove(relativePath);
			}
			writeProps(list, uploads);
			return null;
		});
	}

	@Override
	public String[] getAllUploadedServiceItemInfoDataPaths(String folderName, String serviceName, String serviceType) throws AdminException {
		return call(() -> {
			File list = new File(itemInfoDir(folderName, serviceName, serviceType), ServiceItemInfo.ESRI_UPLOADS_LIST);
			// A missing list gives null, while a list emptied by deletions gives an empty array.
			if (!list.isFile()) {
				return null;
			}
			List<String> paths = new ArrayList<String>(readProps(list).stringPropertyNames());
			Collections.sort(paths);
			return paths.toArray(new String[0]);
		});
	}

	/** The first upload of the component type, or null. */
	@Override
	public ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folderName, String serviceName, String serviceType, String type)
			throws AdminException {
		return call(() -> {
			File dir = itemInfoDir(folderName, serviceName, serviceType);
			Properties uploads = readProps(new File(dir, ServiceItemInfo.ESRI_UPLOADS_LIST));
			List<String> paths = new ArrayList<String>(uploads.stringPropertyNames());
			// Paths are tried in sorted order. If "b.xml" and "a.xml" are both typed "metadata",
			// the one at "a.xml" wins; entries whose file has vanished are passed over.
			Collections.sort(paths);
			for (String path : paths) {
				File f = new File(dir, path);
				if (uploads.getProperty(path).equals(type) && f.isFile()) {
					// UploadContent is an inner class of ServiceItemInfo, so a throwaway outer
					// instance is made. The stream inside stays open for the caller.
					return new ServiceItemInfo().new UploadContent(f.length(), new FileInputStream(f), f.getName());
				}
			}
			return null;
		});
	}

	/** The uploaded metadata document (component type "metadata"), or null. */
	@Override
	public Metadata getServiceMetadata(String folderName, String serviceName, String serviceType) throws AdminException {
		return call(() -> {
			// The nested call's AdminException passes through this call unchanged.
			ServiceItemInfo.UploadContent content = getServiceItemInfoUploadedContent(folderName, serviceName, serviceType, "metadata");
			if (content == null) {
				return null;
			}
			try {
				return new Metadata(content.getContent());
			} finally {
				// The upload's stream is closed as soon as Metadata's constructor returns, so
				// Metadata must take what it needs from the stream there.
				content.close();
			}
		});
	}

	// ---------------------------------------------------------------- service startup reports

	/*
	 * The callers pass (folder, service, type, machine) as the four names; the interface calls them (severity, folder,
	 * service, type). Either way the four strings name one report folder.
	 */
	private File reportsDir(String a, String b, String c, String d) throws IOException {
		// Because of String.valueOf, only the first name may be null, and it becomes the folder
		// "null". A null in any of the other three reaches URLEncoder and fails.
		return file(STARTUP, enc(String.valueOf(a)), enc(b), enc(c), enc(d));
	}

	/** Starts collecting at most maxNoOfReports reports, dropping earlier ones. */
	@Override
	public void activateServiceStartupReports(String severity, String folderName, String serviceName, String serviceType, int maxNoOfReports)
			throws AdminException {
		call(() -> {
			File dir = reportsDir(severity, folderName, serviceName, serviceType);
			// Deleting first drops the reports and limit of an earlier activation, so each
			// activation starts counting from zero.
			delete(dir);
			// The limit is kept as text in active.txt, and the file's presence alone marks
			// collecting as on.
			write(new File(dir, ACTIVE), String.valueOf(maxNoOfReports));
			return null;
		});
	}

	@Override
	public void deactivateServiceStartupReports(String severity, String folderName, String serviceName, String serviceType) throws AdminException {
		call(() -> {
			// Removes the collected reports together with the active flag.
			delete(reportsDir(severity, folderName, serviceName, serviceType));
			return null;
		});
	}

	@Override
	public boolean isServiceStartupReportsActive(String severity, String folderName, String serviceName, String serviceType) throws AdminException {
		return call(() -> new File(reportsDir(severity, folderName, serviceName, serviceType), ACTIVE).isFile());
	}

	@Override
	public int getNumberOfReports(String severity, String folderName, String serviceName, String serviceType) throws AdminException {
		// Counts only .json entries, so active.txt and temporary files are never counted.
		return call(() -> names(reportsDir(severity, folderName, serviceName, serviceType), JSON).size());
	}

	/** Keeps the report while collecting is active and fewer than the maximum are kept; otherwise drops it. */
	@Override
	public void putServiceStartupReport(String severity, String folderName, String serviceName, String serviceType, ServiceStartupReport report)
			throws AdminException {
		call(() -> {
			File dir = reportsDir(severity, folderName, serviceName, serviceType);
			// Read before taking EDITS. A missing flag file means collecting is off, and the
			// report is dropped.
			String max = read(new File(dir, ACTIVE));
			synchronized (EDITS) {
				// The count and the write happen under EDITS, so two threads of this JVM cannot
				// pick the same file number.
				int count = names(dir, JSON).size();
				if (max != null && count < Integer.parseInt(max.trim())) {
					// Files are numbered by the count so far, zero-padded to six digits. With a
					// limit of 3 the files are 000000.json, 000001.json and 000002.json, and a
					// fourth report is dropped; the padding keeps sorted order equal to arrival
					// order up to 999999.
					write(new File(dir, String.format("%06d", count) + JSON), report.toJSON().toString());
				}
			}
			return null;
		});
	}

	@Override
	public ServiceStartupReport[] getAllServiceStartupReports(String severity, String folderName, String serviceName, String serviceType)
			throws AdminException {
		return call(() -> {
			File dir = reportsDir(severity, folderName, serviceName, serviceType);
			List<ServiceStartupReport> reports = new ArrayList<ServiceStartupReport>();
			for (String name : names(dir, JSON)) {
				// A new report is made for each file from the four names this method was given
				// (three for the FQServiceName, the last as the type) and then filled from the
				// file's JSON.
				ServiceStartupReport report = new ServiceStartupReport(new FQServiceName(severity, folderName, serviceName), serviceType);
				report.fromJSON(readJSON(new File(dir, name + JSON)));
				reports.add(report);
			}
			return reports.toArray(new ServiceStartupReport[0]);
		});
	}

	// ---------------------------------------------------------------- server directories, uploaded items, dataspace

	@Override
	public void putServerDir(ServerDirectory serverDir) throws AdminException {
		call(() -> {
			// Keyed by the directory's encoded name, the same key getServerDirByName,
			// existsServerDir and removeServerDir use.
			write(file(SERVER_DIRS, enc(serverDir.getName()) + JSON), ServerDirectory.toJSON(serverDir).toString());
			return null;
		});
	}

	@Override
	public ServerDirectory getServerDirByName(String name) throws AdminException {
		return call(() -> {
			String s = read(file(SERVER_DIRS, enc(name) + JSON));
			return s == null ? null : ServerDirectory.fromJSONString(s);
		});
	}

	@Override
	public ServerDirectory[] getAllServerDirs() throws AdminException {
		return call(() -> {
			List<ServerDirectory> dirs = new ArrayList<ServerDirectory>();
			for (String name : names(file(SERVER_DIRS), JSON)) {
				dirs.add(getServerDirByName(name));
			}
			return dirs.toArray(new ServerDirectory[0]);
		});
	}

	@Override
	public ServerDirectory[] getAllServerDirs(ServerDirectoryType type) throws AdminException {
		List<ServerDirectory> dirs = new ArrayList<ServerDirectory>();
		for (ServerDirectory dir : getAllServerDirs()) {
			// Matched by identity with the given type, after every stored directory has been
			// loaded and parsed.
			if (dir.getDirectoryType() == type) {
				dirs.add(dir);
			}
		}
		return dirs.toArray(new ServerDirectory[0]);
	}

	@Override
	public boolean existsServerDir(String name) throws AdminException {
		return call(() -> file(SERVER_DIRS, enc(name) + JSON).isFile());
	}

	@Override
	public boolean existsServerDirType(ServerDirectoryType type) throws AdminException {
		// Loads and parses every stored directory to answer; true when at least one has the type.
		return getAllServerDirs(type).length > 0;
	}

	@Override
	public void removeServerDir(String name) throws AdminException {
		call(() -> file(SERVER_DIRS, enc(name) + JSON).delete());
	}

	@Override
	public void removeAllServerDirs() throws AdminException {
		delete(file(SERVER_DIRS));
	}

	@Override
	public void putPkg(Item item) throws AdminException {
		call(() -> {
			// Keyed by the item's id, so putting an item with an id already stored replaces it.
			write(file(ITEMS, enc(item.getItemID()) + JSON), Item.toJSON(item).toString());
			return null;
		});
	}

	@Override
	public Item getPkg(String id) throws AdminException {
		return call(() -> {
			String s = read(file(ITEMS, enc(id) + JSON));
			return s == null ? null : Item.fromJSONString(s);
		});
	}

	@Override
	public Item[] getAllPkgs() throws AdminException {
		return call(() -> {
			List<Item> items = new ArrayList<Item>();
			// Each decoded id is passed back to getPkg, so items come in encoded-id order.
			for (String id : names(file(ITEMS), JSON)) {
				items.add(getPkg(id));
			}
			return items.toArray(new Item[0]);
		});
	}

	@Override
	public boolean existsPkg(String id) throws AdminException {
		return call(() -> file(ITEMS, enc(id) + JSON).isFile());
	}

	@Override
	public void removePkg(String id) throws AdminException {
		call(() -> file(ITEMS, enc(id) + JSON).delete());
	}

	@Override
	public void removeAllPkgs() throws AdminException {
		delete(file(ITEMS));
	}

	/** The stored dataspace, or a new empty one. */
	@Override
	public Dataspace getDataspace() throws AdminException {
		return call(() -> {
			File f = file(DATASPACE);
			// When no dataspace.xml exists, a new instance is returned but not stored, so each get
			// builds a fresh one until putDataspace runs.
			return f.isFile() ? Dataspace.fromXml(XMLUtil.openXMLDocument(f.getPath())) : Dataspace.newInstance();
		});
	}

	@Override
	public void putDataspace(Dataspace dataspace) throws AdminException {
		call(() -> {
			// The XML document is turned into text and written through the same atomic write as
			// the other files.
			write(file(DATASPACE), XMLUtil.xmlDocumentToString(dataspace.toXml()));
			return null;
		});
	}

	@Override
	public void putDataspaceConfig(DataspaceConfig dataspaceConfig) throws AdminException {
		call(() -> {
			// Stored as the config's toString, which the string constructor in getDataspaceConfig
			// reads back.
			write(file(DATASPACE_CONFIG), dataspaceConfig.toString());
			return null;
		});
	}

	/** The stored dataspace config, or a new empty one. */
	@Override
	public DataspaceConfig getDataspaceConfig() throws AdminException {
		return call(() -> {
			String s = read(file(DATASPACE_CONFIG));
			// As with the dataspace, the empty default is not stored.
			return s == null ? new DataspaceConfig() : new DataspaceConfig(s);
		});
	}

	// ---------------------------------------------------------------- security

	@Override
	public long securityConfigLastModified() throws AdminException {
		return call(() -> {
			// The stamp written by setSecurityConfigLastModified takes precedence and must hold a
			// number.
			String s = read(file(SECURITY, SECURITY_MODIFIED));
			if (s != null) {
				return Long.parseLong(s.trim());
			}
			// Without a stamp, the config file's modification time is used, and -1 when neither
			// file exists.
			return file(SECURITY, SECURITY_CONFIG).isFile() ? file(SECURITY, SECURITY_CONFIG).lastModified() : -1L;
		});
	}

	@Override
	public void setSecurityConfigLastModified(long value) throws AdminException {
		call(() -> {
			write(file(SECURITY, SECURITY_MODIFIED), String.valueOf(value));
			return null;
		});
	}

	/*
	 * SecurityConfig.toJSON puts the user store and the role store configs under the same hidden (empty) key, so
	 * the role store's replaces the user store's. The store moves both to keys of its own; the rest of the
	 * object goes through the class's own JSON.
	 */
	@Override
	public void putSecurityConfig(SecurityConfig securityConfig) throws AdminException {
		call(() -> {
			JSONObject json = securityConfig.toJSON();
			// The collided entry under "" is removed first, so the role store's config is not kept
			// under the hidden key next to the store's own keys.
			json.remove("");
			if (securityConfig.getUserStoreConfig() != null) {
				json.put(IdentityStoreConfig.USER_STORE_CONFIG, securityConfig.getUserStoreConfig().toJSON());
			}
			if (securityConfig.getRoleStoreConfig() != null) {
				json.put(IdentityStoreConfig.ROLE_STORE_CONFIG, securityConfig.getRoleStoreConfig().toJSON());
			}
			write(file(SECURITY, SECURITY_CONFIG), json.toString());
			// The stamp is written after the config, so a reader that sees the new stamp also
			// finds the new config. It uses this JVM's clock in milliseconds.
			setSecurityConfigLastModified(System.currentTimeMillis());
			return null;
		});
	}

	@Override
	public SecurityConfig getSecurityConfig() throws AdminException {
		return call(() -> {
			JSONObject json = readJSON(file(SECURITY, SECURITY_CONFIG));
			if (json == null) {
				return null;
			}
			// The whole stored object, the store's own keys included, goes to
			// SecurityConfig.fromJSONString; the two identity store configs are then set from
			// those keys.
			SecurityConfig config = SecurityConfig.fromJSONString(json.toString());
			if (json.has(IdentityStoreConfig.USER_STORE_CONFIG)) {
				config.setUserStoreConfig(IdentityStoreConfig.fromJSONString(json.getJSONObject(IdentityStoreConfig.USER_STORE_CONFIG).toString()));
			}
			if (json.has(IdentityStoreConfig.ROLE_STORE_CONFIG)) {
				config.setRoleStoreConfig(IdentityStoreConfig.fromJSONString(json.getJSONObject(IdentityStoreConfig.ROLE_STORE_CONFIG).toString()));
			}
			return config;
		});
	}

	@Override
	public void putTokenManagerConfig(TokenManagerConfig tokenManagerConfig) throws AdminException {
		call(() -> {
			write(file(SECURITY, TOKEN_MANAGER), tokenManagerConfig.toJSON().toString());
			return null;
		});
	}

	@Override
	public TokenManagerConfig getTokenManagerConfig() throws AdminException {
		return call(() -> {
			String s = read(file(SECURITY, TOKEN_MANAGER));
			return s == null ? null : TokenManagerConfig.fromJSONString(s);
		});
	}

	@Override
	public void putSuperUser(User su) throws AdminException {
		call(() -> {
			write(file(SECURITY, SUPER_USER), su.toJSON().toString());
			return null;
		});
	}

	@Override
	public void removeSuperUser() throws AdminException {
		// Runs outside call; removing a super user that does not exist is no error.
		file(SECURITY, SUPER_USER).delete();
	}

	@Override
	public User getSuperUser() throws AdminException {
		return call(() -> {
			String s = read(file(SECURITY, SUPER_USER));
			return s == null ? null : User.fromJSONString(s, true);
		});
	}

	@Override
	public boolean validateSuperUser(String siteUsername, String sitePassword) throws AdminException {
		User su = getSuperUser();
		// The user name matches ignoring case, and the password must equal the stored one exactly.
		// A missing super user or a missing stored password gives false.
		return su != null && su.getUsername().equalsIgnoreCase(siteUsername) && su.getPassword() != null
				&& su.getPassword().equals(sitePassword);
	}

	@Override
	public boolean validateSiteCredentials(String key, String password) throws AdminException {
		String siteKey = getSiteKey();
		String sitePassword = getSitePassword();
		// Both the key and the password must be stored and must match exactly; either one missing
		// gives false.
		return siteKey != null && sitePassword != null && siteKey.equals(key) && sitePassword.equals(password);
	}

	@Override
	public void putRolePrivilege(String role, Privilege privilege) throws AdminException {
		call(() -> {
			// The properties file is read, changed and rewritten under EDITS, so concurrent role
			// edits in this JVM do not overwrite each other.
			synchronized (EDITS) {
				Properties roles = readProps(file(SECURITY, ROLES));
				// Stored as the privilege's enum name, which getRolePrivilege turns back with
				// valueOf. Putting the same role again replaces its privilege.
				roles.setProperty(role, privilege.name());
				writeProps(file(SECURITY, ROLES), roles);
			}
			return null;
		});
	}

	@Override
	public Privilege getRolePrivilege(String role) throws AdminException {
		return call(() -> {
			String privilege = readProps(file(SECURITY, ROLES)).getProperty(role);
			return privilege == null ? null : Privilege.valueOf(privilege);
		});
	}

	@Override
	public String[] getAllRolesWithPrivilege(Privilege privilege) throws AdminException {
		return call(() -> {
			Properties roles = readProps(file(SECURITY, ROLES));
			List<String> names = new ArrayList<String>();
			for (String role : roles.stringPropertyNames()) {
				// Privileges are compared by name, so the result is the sorted list of roles
				// mapped to exactly this privilege.
				if (roles.getProperty(role).equals(privilege.name())) {
					names.add(role);
				}
			}
			Collections.sort(names);
			return names.toArray(new String[0]);
		});
	}

	@Override
	public void removeRolePrivilege(String role) throws AdminException {
		call(() -> {
			synchronized (EDITS) {
				Properties roles = readProps(file(SECURITY, ROLES));
				roles.remove(role);
				writeProps(file(SECURITY, ROLES), roles);
			}
			return null;
		});
	}

	/**
	 * Keeps the key and, beside it, the site stamp: the empty file named after the key's hash that
	 * ConfigStoreConnection.equals looks for under the store's folder.
	 */
	@Override
	public void putSiteKey(String key) throws AdminException {
		call(() -> {
			// The old key and its stamp are removed first, so only the current key's stamp file
			// remains at the store's top level.
			removeSiteKey();
			write(file(SECURITY, SITE_KEY), key);
			// cleanup removes this stamp along with everything else, and copy carries it to the
			// target store.
			write(new File(root, HashUtil.getSHAHash(key)), "");
			return null;
		});
	}

	@Override
	public String getSiteKey() throws AdminException {
		// The key is returned exactly as written, without trimming.
		return call(() -> read(file(SECURITY, SITE_KEY)));
	}

	@Override
	public boolean siteKeyExists() throws AdminException {
		return file(SECURITY, SITE_KEY).isFile();
	}

	@Override
	public void removeSiteKey() throws AdminException {
		call(() -> {
			// The stamp's name is derived from the stored key, so it can only be found while
			// site-key.txt is still there. Nothing happens when no key is stored.
			String key = getSiteKey();
			if (key != null) {
				new File(root, HashUtil.getSHAHash(key)).delete();
				file(SECURITY, SITE_KEY).delete();
			}
			return null;
		});
	}

	@Override
	public void putSitePassword(String password) throws AdminException {
		call(() -> {
			write(file(SECURITY, SITE_PASSWORD), password);
			return null;
		});
	}

	@Override
	public String getSitePassword() throws AdminException {
		return call(() -> read(file(SECURITY, SITE_PASSWORD)));
	}

	@Override
	public void removeSitePassword() throws AdminException {
		file(SECURITY, SITE_PASSWORD).delete();
	}

	@Override
	public void putKeys(String publicKey, String privateKey) throws AdminException {
		call(() -> {
			// Both keys are kept as text in separate files and read back unchanged by getPublicKey
			// and getPrivateKey.
			write(file(SECURITY, PUBLIC_KEY), publicKey);
			write(file(SECURITY, PRIVATE_KEY), privateKey);
			return null;
		});
	}

	@Override
	public String getPublicKey() throws AdminException {
		return call(() -> read(file(SECURITY, PUBLIC_KEY)));
	}

	@Override
	public String getPrivateKey() throws AdminException {
		return call(() -> read(file(SECURITY, PRIVATE_KEY)));
	}

	@Override
	public RSACrypto generateRSAkeys() throws AdminException {
		// The new pair is stored before it is returned, so a failure to store it leaves the caller
		// with an AdminException and no keys.
		return call(() -> storeRSAkeys(new RSACrypto()));
	}

	/** Keeps the pair's encoded public and private keys. */
	@Override
	public RSACrypto storeRSAkeys(RSACrypto keys) throws AdminException {
		return call(() -> {
			Properties props = new Properties();
			props.setProperty("public", keys.getEncodedPublicKey());
			props.setProperty("private", keys.getEncodedPrivateKey());
			writeProps(file(SECURITY, RSA), props);
			return keys;
		});
	}

	@Override
	public void removeRSAKeys() throws AdminException {
		file(SECURITY, RSA).delete();
	}

	/** The stored RSA key pair, or null when none is stored. */
	@Override
	public RSACrypto getRSACryptoInstance() throws AdminException {
		return call(() -> {
			if (!file(SECURITY, RSA).isFile()) {
				return null;
			}
			Properties props = readProps(file(SECURITY, RSA));
			// Rebuilt from the two stored encodings; a file missing either entry passes null for
			// that key.
			return new RSACrypto(props.getProperty("public"), props.getProperty("private"));
		});
	}

	// ---------------------------------------------------------------- web adaptors

	@Override
	public void putWebAdaptorConfig(WebAdaptorConfig config) throws AdminException {
		call(() -> {
			// Kept in the security folder, apart from the adaptors themselves, which live under
			// web-adaptors.
			write(file(SECURITY, WEB_ADAPTOR_CONFIG), config.toJSON().toString());
			return null;
		});
	}

	@Override
	public WebAdaptorConfig getWebAdaptorConfig() throws AdminException {
		return call(() -> {
			String s = read(file(SECURITY, WEB_ADAPTOR_CONFIG));
			return s == null ? null : WebAdaptorConfig.fromJSONString(s);
		});
	}

	@Override
	public void removeWebAdaptorConfig() throws AdminException {
		file(SECURITY, WEB_ADAPTOR_CONFIG).delete();
	}

	/** Web adaptors are kept by machine name (by id when they have none). */
	@Override
	public void putWebAdaptor(WebAdaptor adaptor) throws AdminException {
		call(() -> {
			// The file key is the machine name when one is set, else the id. getWebAdaptor and
			// removeWebAdaptor find an adaptor stored by id only when given that id.
			String name = adaptor.getMachineName() != null ? adaptor.getMachineName() : adaptor.getId();
			write(file(WEB_ADAPTORS, enc(name) + JSON), adaptor.toJSON().toString());
			return null;
		});
	}

	@Override
	public WebAdaptor getWebAdaptor(String machineName) throws AdminException {
		return call(() -> {
			String s = read(file(WEB_ADAPTORS, enc(machineName) + JSON));
			return s == null ? null : WebAdaptor.fromJSONString(s);
		});
	}

	@Override
	public WebAdaptor[] getAllWebAdaptors() throws AdminException {
		return call(() -> {
			List<WebAdaptor> adaptors = new ArrayList<WebAdaptor>();
			for (String name : names(file(WEB_ADAPTORS), JSON)) {
				adaptors.add(getWebAdaptor(name));
			}
			return adaptors.toArray(new WebAdaptor[0]);
		});
	}

	@Override
	public void removeWebAdaptor(String machineName) throws AdminException {
		call(() -> file(WEB_ADAPTORS, enc(machineName) + JSON).delete());
	}

	// ---------------------------------------------------------------- system: log config, extensions, properties, handlers

	/** The log settings as Java properties of their own getters (LogConfig has no serializer of its own). */
	@Override
	public LogConfig getLogConfig() throws AdminException {
		return call(() -> {
			File f = file(SYSTEM, LOG_CONFIG);
			// No file means null, not a default LogConfig.
			if (!f.isFile()) {
				return null;
			}
			Properties props = readProps(f);
			LogConfig config = new LogConfig();
			config.setLogDir(props.getProperty("logDir"));
			// Each of the four keys must be present and valid. A missing level or number throws,
			// and call wraps the exception.
			config.setLogLevel(Level.valueOf(props.getProperty("logLevel")));
			config.setMaxLogFileAge(Integer.parseInt(props.getProperty("maxLogFileAge")));
			config.setMaxErrorReportsCount(Integer.parseInt(props.getProperty("maxErrorReportsCount")));
			return config;
		});
	}

	@Override
	public void putLogConfig(LogConfig logConfig) throws AdminException {
		call(() -> {
			Properties props = new Properties();
			// Properties rejects null values, so a null log directory or log level makes the put
			// fail.
			props.setProperty("logDir", logConfig.getLogDir());
			props.setProperty("logLevel", logConfig.getLogLevel().name());
			props.setProperty("maxLogFileAge", String.valueOf(logConfig.getMaxLogFileAge()));
			props.setProperty("maxErrorReportsCount", String.valueOf(logConfig.getMaxErrorReportsCount()));
			writeProps(file(SYSTEM, LOG_CONFIG), props);
			return null;
		});
	}

	@Override
	public void putExtensionFile(String fileName, InputStream extPackageInput) throws AdminException {
		call(() -> {
			// The file name is encoded, and getAllExtensionFilenames decodes it back to the name
			// given here.
			write(file(EXTENSIONS, enc(fileName)), extPackageInput);
			return null;
		});
	}

	@Override
	public InputStream getExtensionFile(String fileName) throws AdminException {
		return call(() -> {
			File f = file(EXTENSIONS, enc(fileName));
			return f.isFile() ? new FileInputStream(f) : null;
		});
	}

	@Override
	public void removeExtensionFile(String fileName) throws AdminException {
		call(() -> file(EXTENSIONS, enc(fileName)).delete());
	}

	@Override
	public String[] getAllExtensionFilenames() throws AdminException {
		// Every entry of the extensions folder is listed, decoded, in encoded-name order.
		return call(() -> names(file(EXTENSIONS), "").toArray(new String[0]));
	}

	@Override
	public void putServerTypesExtFile(String fileContent) throws AdminException {
		call(() -> {
			write(file(SYSTEM, SERVER_TYPES_EXT), fileContent);
			return null;
		});
	}

	@Override
	public String getServerTypesExtFile() throws AdminException {
		return call(() -> read(file(SYSTEM, SERVER_TYPES_EXT)));
	}

	@Override
	public void putSystemProperties(SystemProperties systemProperties) throws AdminException {
		call(() -> {
			// Stored as the object's toString, which the string constructor in getSystemProperties
			// reads back.
			write(file(SYSTEM, SYSTEM_PROPERTIES), systemProperties.toString());
			return null;
		});
	}

	/** The stored system properties, or null when none were set. */
	@Override
	public SystemProperties getSystemProperties() throws AdminException {
		return call(() -> {
			String s = read(file(SYSTEM, SYSTEM_PROPERTIES));
			return s == null ? null : new SystemProperties(s);
		});
	}

	@Override
	public void putHandlersConfigParams(Map<String, String> params) throws AdminException {
		call(() -> {
			Properties props = new Properties();
			// Each map entry becomes a property, so a null key or value fails with
			// NullPointerException.
			props.putAll(params);
			// The file is replaced whole, so keys missing from the new map are dropped.
			writeProps(file(SYSTEM, HANDLERS), props);
			return null;
		});
	}

	@Override
	public Map<String, String> getHandlersConfigParams() throws AdminException {
		return call(() -> {
			Properties props = readProps(file(SYSTEM, HANDLERS));
			// Copied into a plain map; a missing file gives an empty map, not null.
			Map<String, String> params = new HashMap<String, String>();
			for (String name : props.stringPropertyNames()) {
				params.put(name, props.getProperty(name));
			}
			return params;
		});
	}

	// ---------------------------------------------------------------- async jobs

	private File jobDir(String jobId) throws IOException {
		return file(JOBS, enc(jobId));
	}

	@Override
	public void putAsyncJob(String jobId) throws AdminException {
		// Only creates the job folder, which getAllAsyncJobs lists. Writing an attribute, status
		// or message also creates the folder through write.
		call(() -> jobDir(jobId).mkdirs());
	}

	/** Attribute values are kept with Java serialization (the callers put strings, dates and integers). */
	@Override
	public void putAsyncJobAttr(String jobId, String name, Object value) throws AdminException {
		call(() -> {
			synchronized (EDITS) {
				// Reads the current map, copies it into a fresh HashMap, adds the value and
				// rewrites the whole file. EDITS keeps two threads of this JVM from losing each
				// other's attribute, and an existing name has its value replaced.
				HashMap<String, Object> attrs = new HashMap<String, Object>(getAsyncJobAttrs(jobId));
				attrs.put(name, value);
				writeObject(new File(jobDir(jobId), JOB_ATTRS), attrs);
			}
			return null;
		});
	}

	@Override
	public Object getAsyncJobAttr(String jobId, String attrName) throws AdminException {
		// Reads the whole map for one value; the result is null when either the job or the
		// attribute is missing.
		return getAsyncJobAttrs(jobId).get(attrName);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getAsyncJobAttrs(String jobId) throws AdminException {
		return call(() -> {
			Object attrs = readObject(new File(jobDir(jobId), JOB_ATTRS));
			// Unchecked cast: putAsyncJobAttr only ever writes a HashMap<String, Object> to this
			// file.
			return attrs == null ? new HashMap<String, Object>() : (Map<String, Object>) attrs;
		});
	}

	@Override
	public void putAsyncJobStatus(String jobId, AsyncJobStatus status) throws AdminException {
		call(() -> {
			// Stored as the enum name and read back with valueOf after trimming.
			write(new File(jobDir(jobId), JOB_STATUS), status.name());
			return null;
		});
	}

	@Override
	public AsyncJobStatus getAsyncJobStatus(String jobId) throws AdminException {
		return call(() -> {
			String s = read(new File(jobDir(jobId), JOB_STATUS));
			return s == null ? null : AsyncJobStatus.valueOf(s.trim());
		});
	}

	@Override
	public void putAsyncJobMessage(String jobId, String msg) throws AdminException {
		call(() -> {
			synchronized (EDITS) {
				append(new File(jobDir(jobId), JOB_MESSAGES), msg);
			}
			return null;
		});
	}

	@Override
	public String[] getAsyncJobMessages(String jobId) throws AdminException {
		// The messages come back in the order they were added, and as an empty array when there
		// are none.
		return call(() -> readList(new File(jobDir(jobId), JOB_MESSAGES)));
	}

	@Override
	public void putAsyncJobError(String jobId, String error) throws AdminException {
		call(() -> {
			synchronized (EDITS) {
				append(new File(jobDir(jobId), JOB_ERRORS), error);
			}
			return null;
		});
	}

	@Override
	public String[] getAsyncJobErrors(String jobId) throws AdminException {
		return call(() -> readList(new File(jobDir(jobId), JOB_ERRORS)));
	}

	@Override
	public String[] getAllAsyncJobs() throws AdminException {
		// Lists every entry under jobs, decoded, in encoded-name order.
		return call(() -> names(file(JOBS), "").toArray(new String[0]));
	}

	@Override
	public void putAsyncJobName(String jobId, String name) throws AdminException {
		call(() -> {
			write(new File(jobDir(jobId), JOB_NAME), name);
			return null;
		});
	}

	@Override
	public String getAsyncJobName(String jobId) throws AdminException {
		return call(() -> read(new File(jobDir(jobId), JOB_NAME)));
	}

	/** The result is kept with Java serialization, so it must be Serializable. */
	@Override
	public void putAsyncJobResult(String jobId, Object result) throws AdminException {
		call(() -> {
			// Because of the cast, a result that is not Serializable fails with ClassCastException
			// before anything is written.
			writeObject(new File(jobDir(jobId), JOB_RESULT), (Serializable) result);
			return null;
		});
	}

	@Override
	public Object getAsyncJobResult(String jobId) throws AdminException {
		return call(() -> readObject(new File(jobDir(jobId), JOB_RESULT)));
	}

	@Override
	public void removeAsyncJob(String jobId) {
		try {
			// The caught IOException can only come from encoding the id. Removing a job that does
			// not exist does nothing.
			delete(jobDir(jobId));
		} catch (IOException e) {
			// no such job
		}
	}

	@Override
	public void removeAllAsyncJobs() {
		// Removes every job's folder at once.
		delete(file(JOBS));
	}

	// ---------------------------------------------------------------- keystores and certificates

	/** The keystore password as given, or decrypted when the caller says it is encrypted. */
	private static char[] password(String password, String encrypted) throws Exception {
		// Boolean.parseBoolean treats only "true", in any letter case, as true; null or any other
		// text leaves the password as given. Decryption goes through Cryptographer.
		String plain = Boolean.parseBoolean(encrypted) ? new Cryptographer().decrypt(password) : password;
		// A null password becomes a null array, which KeyStore.load accepts, skipping the
		// integrity check.
		return plain == null ? null : plain.toCharArray();
	}

	/** The type named, else PKCS12 for .p12/.pfx files, else the JDK's default type. */
	private static String keyStoreType(String path, String type) {
		if (type != null && !type.isEmpty()) {
			return type;
		}
		String lower = path.toLowerCase();
		// "C:/certs/Server.PFX" lowercases to end in ".pfx" and gives PKCS12, while "server.jks"
		// with no type gives KeyStore.getDefaultType().
		return lower.endsWith(".p12") || lower.endsWith(".pfx") ? "PKCS12" : KeyStore.getDefaultType();
	}

	private static KeyStore loadKeyStore(String path, String type, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance(keyStoreType(path, type));
		// The keystore is read from the caller's path, not from the store folder.
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, password);
		}
		return ks;
	}

	private static void saveKeyStore(KeyStore ks, String path, char[] password) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Serialized into memory first and then written through the temporary file, so a failure
		// leaves the old keystore intact and readers never see half a keystore.
		ks.store(out, password);
		write(new File(path), new ByteArrayInputStream(out.toByteArray()));
	}

	/** The environment variable that hands keytool the keystore password. */
	private static final String KEYTOOL_PASSWORD = "KEYTOOL_PASSWORD";

	/** Runs the JDK's keytool with the password in its environment, not its command line; throws with its output when it fails. */
	private static String keytool(String password, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// Runs the keytool of the JVM this code runs in, taken from the bin folder under
		// java.home.
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		command.addAll(Arrays.asList(args));
		// Error output is merged into standard output, so one read gets everything and a failure
		// message carries keytool's errors.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put(KEYTOOL_PASSWORD, password);
		Process process = builder.start();
		// The output is read to its end before waitFor, so the tool cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A non-zero exit code throws with keytool's output; exit code zero returns the output.
		if (process.waitFor() != 0) {
			throw new AdminException("keytool failed: " + output.trim());
		}
		return output;
	}

	/** The folder the store keeps a machine's keystore and certificate files in. */
	private File sslDir(String machineName) throws IOException {
		// ssl/<encoded machine name> holds the machine's CSR files and web-server-ssl.properties.
		return file(SSL, enc(machineName));
	}

	/** Generates a self-signed certificate with its key pair into the keystore, with keytool. */
	@Override
	public void generateSSLCertificate(String alias, String commonName, int days, String organizationName, String organizationalUnit, String city,
			String state, int keySize, ServerMachine machine, String keyAlgorithm, String keyStoreLocation, String keyStorePassword,
			String sslProtocol, String encryptPassword) throws AdminException {
		call(() -> {
			String password = new String(password(keyStorePassword, encryptPassword));
			// The distinguished name is assembled in CN, OU, O, L, ST order from the caller's
			// values.
			String dname = "CN=" + commonName + ", OU=" + organizationalUnit + ", O=" + organizationName + ", L=" + city + ", ST=" + state;
			// keytool reads both the store and key passwords from KEYTOOL_PASSWORD through the
			// :env options, so the new key gets the store's password. The store type follows
			// keyStoreType for the location.
			keytool(password, "-genkeypair", "-noprompt", "-alias", alias, "-dname", dname, "-keyalg", keyAlgorithm, "-keysize", String.valueOf(keySize),
					"-validity", String.valueOf(days), "-keystore", keyStoreLocation, "-storetype", keyStoreType(keyStoreLocation, null),
					"-storepass:env", KEYTOOL_PASSWORD, "-keypass:env", KEYTOOL_PASSWORD);
			return null;
		});
	}

	/**
	 * Imports a certificate: from a PKCS12 file (when a private key password is given) its key entry; otherwise an
	 * X.509 certificate, as the new chain of the key entry of the alias when its public key matches (a CA's reply),
	 * else as a trusted certificate.
	 */
	@Override
	public String importSSLCertificate(String alias, ServerMachine machine, InputStream certificateFile, String privateKeyExternal,
			String keyStoreLocation, String keyStorePassword, String sslProtocol, String encryptPassword) throws AdminException {
		return call(() -> {
			char[] password = password(keyStorePassword, encryptPassword);
			// The target keystore must already exist and must open with the given password.
			KeyStore ks = loadKeyStore(keyStoreLocation, null, password);
			if (privateKeyExternal != null && !privateKeyExternal.isEmpty()) {
				KeyStore pfx = KeyStore.getInstance("PKCS12");
				// The PKCS12 file is opened with the external password, which also unlocks its key
				// below.
				pfx.load(certificateFile, privateKeyExternal.toCharArray());
				// The first key entry in the file's alias order is stored under the caller's
				// alias, with the target keystore's password and its own chain, and the keystore
				// is saved. A file holding only certificates fails.
				for (String pfxAlias : Collections.list(pfx.aliases())) {
					if (pfx.isKeyEntry(pfxAlias)) {
						ks.setKeyEntry(alias, pfx.getKey(pfxAlias, privateKeyExternal.toCharArray()), password, pfx.getCertificateChain(pfxAlias));
						saveKeyStore(ks, keyStoreLocation, password);
						return "The certificate with its private key was imported as '" + alias + "'.";
					}
				}
				throw new AdminException("The PKCS12 file holds no private key.");
			}
			// Reads every certificate in the stream, so a file with a whole chain works; certs[0]
			// is the first one read.
			Collection<? extends Certificate> chain = CertificateFactory.getInstance("X.509").generateCertificates(certificateFile);
			if (chain.isEmpty()) {
				throw new AdminException("No certificate was found in the file.");
			}
			Certificate[] certs = chain.toArray(new Certificate[0]);
			// A key entry whose public key equals the first certificate's is treated as the signed
			// reply to that key: the key is kept and its chain is replaced with the whole file.
			if (ks.isKeyEntry(alias) && ks.getCertificate(alias).getPublicKey().equals(certs[0].getPublicKey())) {
				ks.setKeyEntry(alias, ks.getKey(alias, password), password, certs);
				saveKeyStore(ks, keyStoreLocation, password);
				return "The signed certificate was imported into '" + alias + "'.";
			}
			// Otherwise only the first certificate is stored, as trusted. When the alias names a
			// key entry with another key, setCertificateEntry throws KeyStoreException and nothing
			// is saved.
			ks.setCertificateEntry(alias, certs[0]);
			saveKeyStore(ks, keyStoreLocation, password);
			return "The certificate was imported as '" + alias + "'.";
		});
	}

	/** Replaces the keystore file with the uploaded one, once it loads with the given type and password. */
	@Override
	public String importKeyStore(String storePassword, String keystoreLocation, String storeType, ServerMachine machine, InputStream certificateFile,
			String sslProtocol, String alias_j2c, String encryptPassword, String alias, String privateKeyExternal) throws AdminException {
		return call(() -> {
			// Read fully into memory because the bytes are used twice: once to check that they
			// load, once to write them.
			byte[] bytes = certificateFile.readAllBytes();
			KeyStore ks = KeyStore.getInstance(keyStoreType(keystoreLocation, storeType));
			// Loading with the type (explicit, or taken from the target path's extension) and the
			// password checks that the upload is a readable keystore before the file is replaced.
			ks.load(new ByteArrayInputStream(bytes), password(storePassword, encryptPassword));
			// A given alias must be present in the keystore; an empty or null alias skips the
			// check.
			if (alias != null && !alias.isEmpty() && !ks.containsAlias(alias)) {
				throw new AdminException("The keystore holds no entry '" + alias + "'.");
			}
			// The file at the location is replaced atomically by the uploaded bytes as they are.
			write(new File(keystoreLocation), new ByteArrayInputStream(bytes));
			return "The keystore was imported to " + keystoreLocation + ".";
		});
	}

	/**
	 * Exports a certificate of the machine's web server keystore (the path kept by updateWebServerKeystorePath,
	 * opened with the primary site administrator's password): its DER bytes and a message.
	 */
	@Override
	public List<Object> exportSSLCertificate(String alias, String machineID) throws AdminException {
		return call(() -> {
			// The path comes from web-server-ssl.properties in the machine's SSL folder, the file
			// updateWebServerKeystorePath writes.
			String path = readProps(new File(sslDir(machineID), SSL_CONFIG)).getProperty("keystorePath");
			if (path == null) {
				throw new AdminException("No keystore is configured for the machine " + machineID + ".");
			}
			User su = getSuperUser();
			// With no super user, or one with no password, the keystore is opened with a null
			// password.
			KeyStore ks = loadKeyStore(path, null, su == null || su.getPassword() == null ? null : su.getPassword().toCharArray());
			Certificate cert = ks.getCertificate(alias);
			if (cert == null) {
				throw new AdminException("The keystore holds no certificate '" + alias + "'.");
			}
			List<Object> result = new ArrayList<Object>();
			// The list holds two elements: the certificate's encoded bytes first, then the
			// message.
			result.add(cert.getEncoded());
			result.add("The certificate '" + alias + "' was exported.");
			return result;
		});
	}

	@Override
	public String deleteSSLCertificate(String machineID, String alias, String keystoreLocation, String keystorePassword, String sslProtocol,
			String encryptPassword) throws AdminException {
		return call(() -> {
			char[] password = password(keystorePassword, encryptPassword);
			KeyStore ks = loadKeyStore(keystoreLocation, null, password);
			if (!ks.containsAlias(alias)) {
				throw new AdminException("The keystore holds no entry '" + alias + "'.");
			}
			// Removes the entry, whether a key or a trusted certificate, and saves the keystore
			// under the same password.
			ks.deleteEntry(alias);
			saveKeyStore(ks, keystoreLocation, password);
			return "The certificate '" + alias + "' was deleted.";
		});
	}

	/** The aliases of the keystore. */
	@Override
	public List<String> listSSLCertificates(ServerMachine machine, String keystorePath, String keystorePassword, String keystoreType)
			throws AdminException {
		return call(() -> {
			// The password is never decrypted here, because null is passed as the encryption flag.
			KeyStore ks = loadKeyStore(keystorePath, keystoreType, password(keystorePassword, null));
			List<String> aliases = Collections.list(ks.aliases());
			Collections.sort(aliases);
			return aliases;
		});
	}

	/** The details of one certificate, as "name: value" lines. */
	@Override
	public List<String> listSSLCertificate(String alias, ServerMachine machine, String keystorePath, String keystorePassword, String keystoreType)
			throws AdminException {
		return call(() -> {
			KeyStore ks = loadKeyStore(keystorePath, keystoreType, password(keystorePassword, null));
			Certificate cert = ks.getCertificate(alias);
			if (!(cert instanceof X509Certificate)) {
				throw new AdminException("The keystore holds no certificate '" + alias + "'.");
			}
			X509Certificate x509 = (X509Certificate) cert;
			// The serial number is printed in hexadecimal and the dates in Date.toString form;
			// keyEntry tells whether the alias holds a private key.
			return new ArrayList<String>(Arrays.asList("alias: " + alias, "subject: " + x509.getSubjectX500Principal().getName(),
					"issuer: " + x509.getIssuerX500Principal().getName(), "serialNumber: " + x509.getSerialNumber().toString(16),
					"validFrom: " + x509.getNotBefore(), "validUntil: " + x509.getNotAfter(), "keyAlgorithm: " + x509.getPublicKey().getAlgorithm(),
					"signatureAlgorithm: " + x509.getSigAlgName(), "keyEntry: " + ks.isKeyEntry(alias)));
		});
	}

	/** Generates a certificate signing request for the key entry with keytool, keeps it in the machine's SSL folder, and returns it. */
	@Override
	public String generateCSR(String alias, ServerMachine machine, String keystoreLocation, String keystorePassword, String sslProtocol,
			String encryptPassword) throws AdminException {
		return call(() -> {
			String password = new String(password(keystorePassword, encryptPassword));
			// The request file is ssl/<machine>/<alias>.csr, with both names encoded.
			File csr = new File(sslDir(machine.getMachineName()), enc(alias) + ".csr");
			csr.getParentFile().mkdirs();
			keytool(password, "-certreq", "-alias", alias, "-keystore", keystoreLocation, "-storetype", keyStoreType(keystoreLocation, null),
					"-storepass:env", KEYTOOL_PASSWORD, "-keypass:env", KEYTOOL_PASSWORD, "-file", csr.getPath());
			// Returns the request file's text, or null when keytool produced no file.
			return read(csr);
		});
	}

	/** Changes the password of the keystore and of each of its key entries. */
	@Override
	public String changeKeyStorePassword(ServerMachine machine, String oldPassword, String newPassword, String keystoreLocation, String keystoreType)
			throws AdminException {
		return call(() -> {
			// Opened with the old password, which must also unlock each key entry.
			KeyStore ks = loadKeyStore(keystoreLocation, keystoreType, oldPassword.toCharArray());
			for (String alias : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(alias)) {
					// A key whose password differs from the store's fails here with
					// UnrecoverableKeyException, which call wraps, and the file is left unchanged.
					Key key = ks.getKey(alias, oldPassword.toCharArray());
					ks.setKeyEntry(alias, key, newPassword.toCharArray(), ks.getCertificateChain(alias));
				}
			}
			// Trusted certificate entries need no new protection and are saved as they were.
			saveKeyStore(ks, keystoreLocation, newPassword.toCharArray());
			return "The keystore password was changed.";
		});
	}

	@Override
	public void copyKeyStoreAndCerts(String fromMachineID, String toMachineID) throws AdminException {
		call(() -> {
			// Copies the source machine's SSL folder into the target's, replacing files with the
			// same name. A missing source only creates the target folder.
			copyTree(sslDir(fromMachineID), sslDir(toMachineID));
			return null;
		});
	}

	@Override
	public void copyKeyStoreAndCerts(InputStream dataStream, ServerMachine machine, String resourceRelativeUri, boolean createFile)
			throws AdminException {
		call(() -> {
			// The relative path is resolved under the machine's SSL folder.
			File f = new File(sslDir(machine.getMachineName()), resourceRelativeUri);
			if (createFile) {
				write(f, dataStream);
			} else {
				// With createFile false the path is made as a folder and the stream is not read.
				f.mkdirs();
			}
			return null;
		});
	}

	@Override
	public boolean validateKeyStore(ServerMachine machine, String keystoreLocation, String keystorePassword, String keystoreType, boolean encryptPassword)
			throws AdminException {
		// Succeeds only if the keystore loads; any failure throws, so the method never returns
		// false. The flag reaches password() as "true" or "false".
		call(() -> loadKeyStore(keystoreLocation, keystoreType, password(keystorePassword, String.valueOf(encryptPassword))));
		return true;
	}

	/** Keeps the machine's web server SSL settings: port, certificate, machine roles. */
	@Override
	public void updateWebServerSSLConfig(int sslCertificatePort, String sslCertificateFileName, ServerMachine machine, String machineRoles,
			String encryptPassword) throws AdminException {
		call(() -> {
			File f = new File(sslDir(machine.getMachineName()), SSL_CONFIG);
			// Merges into the existing properties, so the keystorePath set by
			// updateWebServerKeystorePath survives.
			Properties props = readProps(f);
			props.setProperty("sslPort", String.valueOf(sslCertificatePort));
			props.setProperty("certificate", sslCertificateFileName);
			// A null role list keeps whatever roles were stored before.
			if (machineRoles != null) {
				props.setProperty("machineRoles", machineRoles);
			}
			writeProps(f, props);
			return null;
		});
	}

	@Override
	public void updateWebServerKeystorePath(String keystoreLocation, ServerMachine machine) throws AdminException {
		call(() -> {
			File f = new File(sslDir(machine.getMachineName()), SSL_CONFIG);
			Properties props = readProps(f);
			// This is the path exportSSLCertificate later reads; the other settings in the file
			// stay.
			props.setProperty("keystorePath", keystoreLocation);
			writeProps(f, props);
			return null;
		});
	}
}
