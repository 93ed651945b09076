/*
 * Exercises the system manager of the site that SiteFixture.site() provides: registering, editing
 * and unregistering server directories, and the rollback when the REST cache clear fails. It also
 * covers directory JSON, path externalizing, the file cleaner, web adaptors and their shared key,
 * system properties, REST handler parameters, a licence query and one asynchronous job. Every test
 * fetches the manager afresh through system() and checks its results against the site's config
 * store.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** System jobs: server directories, web adaptors, properties, handler config, licences, async jobs. */
public class SystemManagerTest {

    /**
     * JUnit gives each test a fresh root and deletes it afterwards, so directory paths and cleaner
     * files built from it stay out of real folders.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Looked up on each call rather than cached, so every assertion reads whatever the site's
     * store holds at that moment.
     */
    private static SystemManager system() throws Exception {
        return SiteFixture.site().getSystemManager();
    }

    @Test
    public void siteCreationRegisteredADirectoryOfEachType() throws Exception {
        // The type name is the assertion message, so a failure names the type that has no
        // directory or more than one.
        for (ServerDirectoryType type : ServerDirectoryType.values()) {
            assertEquals(type.name(), 1, system().getAllDirectories(type).length);
        }
    }

    /**
     * Registering, editing and unregistering a directory each end by clearing the REST cache over HTTP, which
     * HttpUtil cannot send (its charset and SSL protocol names are hidden); registering and unregistering roll back.
     */
    @Test
    public void directoryJobsEndAtTheRestCacheClear() throws Exception {
        // The folder does not exist yet; the assertion below shows that registration creates it on
        // disk.
        File path = new File(folder.getRoot(), "cache2");
        // The failure comes wrapped: the outer message names the rolled-back directory, and the
        // cause carries the cache-clear error.
        AdminException e = assertThrows(AdminException.class, () -> system().registerDirectory(
                new ServerDirectory("cache2", path.getPath(), ServerDirectoryType.CACHE)));
        assertEquals(AgsadminLogCode.SERVER_DIR_UNREGISTERED.params("cache2").message(), e.getMessage());
        assertEquals(AgsadminLogCode.CLEAR_REST_CACHE_ERROR.message(), e.getCause().getMessage());
        // The rollback drops the store entry but leaves the folder it created.
        assertTrue(path.isDirectory());
        assertNull(system().getConfigStore().getServerDirByName("cache2"));

        // Index 0 relies on site creation having registered exactly one CACHE directory, as the
        // first test checks.
        ServerDirectory cache = system().getAllDirectories(ServerDirectoryType.CACHE)[0];
        // a name already registered is refused, and the directory registered under it stays
        assertThrows(AdminException.class, () -> system().registerDirectory(
                new ServerDirectory(cache.getName(), new File(folder.getRoot(), "cache3").getPath(), ServerDirectoryType.CACHE)));
        assertNotNull(system().getConfigStore().getServerDirByName(cache.getName()));

        // Same name and path as the registered entry, and only the description differs. The edit
        // still reaches the cache clear, whose error comes back directly as the message, not
        // wrapped as it is on registration.
        ServerDirectory edited = new ServerDirectory(cache.getName(), cache.getDirectoryPath(), ServerDirectoryType.CACHE);
        edited.setDescription("edited");
        assertEquals(AgsadminLogCode.CLEAR_REST_CACHE_ERROR.message(),
                assertThrows(AdminException.class, () -> system().editDirectory(edited)).getMessage());

        // Unregistering rolls back too: the failure names the directory and its entry stays in the
        // store.
        e = assertThrows(AdminException.class, () -> system().unregisterDirectory(cache.getName()));
        assertEquals(AgsadminLogCode.FAILED_TO_UNREGISTER_SERVER_DIRECTORY.params(cache.getName()).message(), e.getMessage());
        assertNotNull(system().getConfigStore().getServerDirByName(cache.getName()));
    }

    /** Without the optional cleanup fields a directory's JSON gives no cleanup. */
    @Test
    public void directoryJsonWithoutCleanupFields() throws Exception {
        // Only name, physicalPath and directoryType are given, so the cleanup mode falls back to
        // its default.
        ServerDirectory dir = ServerDirectory.fromJSONString("{\"name\":\"d\",\"physicalPath\":\"/d\",\"directoryType\":\"CACHE\"}");
        assertEquals(ServerDirectoryCleanupMode.NONE, dir.getCleanupMode());
    }

    /** Properties keep their arrays of plain values; a path in a registered directory gets the directory's name. */
    @Test
    public void directoryPathsInPropertiesAreExternalized() throws Exception {
        JSONObject props = new JSONObject();
        // The array is stored as JSON text; externalizing parses it into a real array, so index 1
        // reads "jpg".
        props.put("formats", "[\"png\",\"jpg\"]");
        assertEquals("jpg", ServerDirectory.externalizeServerDirPaths(props).getJSONArray("formats").getString(1));
        ServerDirectory jobs = system().getAllDirectories(ServerDirectoryType.JOBS)[0];
        // The registered path prefix is replaced by the directory's name and the "/out" tail is
        // kept, giving name + "}/out" as asserted.
        assertEquals(jobs.getName() + "}/out", ServerDirectory.internalExternalizePaths(jobs.getDirectoryPath() + "/out"));
    }

    /** Expired files go, fresh ones stay; directories all stay: the prefix that exempts them is hidden (""). */
    @Test
    public void cleanerRemovesExpiredFilesOnly() throws Exception {
        // Pointing the directory at the temp root makes the cleaner walk exactly the files this
        // test creates.
        ServerDirectory dir = new ServerDirectory("clean", folder.getRoot().getPath(), ServerDirectoryType.CACHE);
        dir.setCleanupMode(ServerDirectoryCleanupMode.TIME_ELAPSED_SINCE_LAST_MODIFIED);
        dir.setMaxFileAge(1);
        // One year in milliseconds: 365 × 24 × 3600 × 1000 = 31,536,000,000, which needs the long
        // literal 365L to avoid int overflow.
        long yearAgo = System.currentTimeMillis() - 365L * 24 * 3600 * 1000;
        File old = folder.newFile("old");
        old.setLastModified(yearAgo);
        File oldDir = folder.newFolder("oldDir");
        oldDir.setLastModified(yearAgo);
        File fresh = folder.newFile("fresh");
        // The cleaner runs on the calling thread, so the checks right after see its result.
        new ServerDirectoryCleaner(dir).clean();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertTrue(oldDir.exists());
    }

    @Test
    public void registerAndUnregisterAWebAdaptor() throws Exception {
        WebAdaptor adaptor = new WebAdaptor("http://wa.invalid/web", "wa.invalid", "127.0.0.2");
        WebAdaptorConfig config = system().registerWebAdaptor(adaptor);
        // Registration generates a non-empty shared key and stores the same config that
        // getWebAdaptorConfig returns.
        assertFalse(config.getSharedKey().isEmpty());
        assertEquals(config.getSharedKey(), system().getWebAdaptorConfig().getSharedKey());
        assertEquals(1, system().getAllWebAdaptors().length);

        system().unregisterWebAdaptor("wa.invalid");   // the store keeps web adaptors by machine name
        assertEquals(0, system().getAllWebAdaptors().length);
    }

    @Test
    public void updateWebAdaptorConfig() throws Exception {
        // Setting a config outright replaces the stored shared key.
        system().updateWebAdaptorConfig(new WebAdaptorConfig("shared-key-1"));
        assertEquals("shared-key-1", system().getWebAdaptorConfig().getSharedKey());
    }

    @Test
    public void systemPropertiesAreStored() throws Exception {
        // The value is a JSON string, so it is read back with getString as "42", not as a number.
        system().setProperties(new SystemProperties("{\"maxUploadSize\":\"42\"}"));
        assertEquals("42", system().getProperties().getString("maxUploadSize"));
    }

    @Test
    public void handlerConfigParamsAreStored() throws Exception {
        // The parameters are set through static methods of RestConfigManager, not through the
        // site's manager.
        RestConfigManager.setHandlerConfigParams(Collections.singletonMap("handlerParam", "on"));
        assertEquals("on", RestConfigManager.getHandlerConfigParams().get("handlerParam"));
        SoapConfigManager.clearSoapCache();
    }

    /**
     * The licence manager parses its hidden (empty) date pattern before it names the key codes file, so the file
     * is never named and a query ends in a NullPointerException.
     */
    @Test(expected = NullPointerException.class)
    public void queryLicencesEndsAtTheUnnamedKeyCodesFile() throws Exception {
        SiteFixture.site().getLicenseManger().queryLicenses("");
    }

    /** The job the async test runs. */
    public static void setDescription(ServerDirectory dir, String text) {
        // Must stay public static with exactly this signature: the async test finds it by name and
        // parameter types, and getMethod would throw NoSuchMethodException otherwise.
        dir.setDescription(text);
    }

    @Test
    public void asyncJobRunsToCompletion() throws Exception {
        // Called only for its side effect, so the fixture site exists before the job manager is
        // used.
        SiteFixture.site();
        ServerDirectory dir = new ServerDirectory("async", folder.getRoot().getPath(), ServerDirectoryType.CACHE);
        AsyncJobsManager jobs = AsyncJobsManager.getInstance();
        // The reflected static method and its two arguments are handed over; the returned id is
        // what the status queries use.
        String id = jobs.submitOperation("describe", null,
                getClass().getMethod("setDescription", ServerDirectory.class, String.class), dir, "done");
        // Polls every 50 ms at most 100 times, about 5 seconds, then the assertion below decides.
        for (int i = 0; i < 100 && jobs.getJobStatus(id) != AsyncJobStatus.COMPLETED; i++) {
            Thread.sleep(50);
        }
        assertEquals(AsyncJobStatus.COMPLETED, jobs.getJobStatus(id));
        // The job ran on this same dir object, so its description shows the job's effect.
        assertEquals("done", dir.getDescription());
        assertNotNull(jobs.getAllAsyncJobs());
    }
}
