package com.esri.arcgis.discovery.admin.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** System jobs: server directories, web adaptors, properties, handler config, licences, async jobs. */
public class SystemManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static SystemManager system() throws Exception {
        return SiteFixture.site().getSystemManager();
    }

    @Test
    public void siteCreationRegisteredADirectoryOfEachType() throws Exception {
        for (ServerDirectoryType type : ServerDirectoryType.values()) {
            assertEquals(type.name(), 1, system().getAllDirectories(type).length);
        }
    }

    @Test
    public void registerEditAndUnregisterADirectory() throws Exception {
        File path = new File(folder.getRoot(), "cache2");
        system().registerDirectory(new ServerDirectory("cache2", path.getPath(), ServerDirectoryType.CACHE));
        assertTrue(path.isDirectory());

        ServerDirectory edited = new ServerDirectory("cache2", path.getPath(), ServerDirectoryType.CACHE);
        edited.setDescription("edited");
        system().editDirectory(edited);
        assertEquals("edited", system().getDirectory("cache2").getDescription());

        system().unregisterDirectory("cache2");
        assertNull(system().getConfigStore().getServerDirByName("cache2"));
    }

    @Test
    public void cleanerRemovesExpiredItemsOnly() throws Exception {
        ServerDirectory dir = new ServerDirectory("clean", folder.getRoot().getPath(), ServerDirectoryType.CACHE);
        dir.setCleanupMode(ServerDirectoryCleanupMode.TIME_ELAPSED_SINCE_LAST_MODIFIED);
        dir.setMaxFileAge(1);
        File old = folder.newFolder("old");
        old.setLastModified(System.currentTimeMillis() - 365L * 24 * 3600 * 1000);
        File fresh = folder.newFolder("fresh");
        new ServerDirectoryCleaner(dir).clean();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void registerAndUnregisterAWebAdaptor() throws Exception {
        WebAdaptor adaptor = new WebAdaptor("http://wa.invalid/web", "wa.invalid", "127.0.0.2");
        WebAdaptorConfig config = system().registerWebAdaptor(adaptor);
        assertFalse(config.getSharedKey().isEmpty());
        assertEquals(config.getSharedKey(), system().getWebAdaptorConfig().getSharedKey());
        assertEquals(1, system().getAllWebAdaptors().length);

        system().unregisterWebAdaptor(system().getAllWebAdaptors()[0].getId());
        assertEquals(0, system().getAllWebAdaptors().length);
    }

    @Test
    public void updateWebAdaptorConfig() throws Exception {
        system().updateWebAdaptorConfig(new WebAdaptorConfig("shared-key-1"));
        assertEquals("shared-key-1", system().getWebAdaptorConfig().getSharedKey());
    }

    @Test
    public void systemPropertiesAreStored() throws Exception {
        system().setProperties(new SystemProperties("{\"maxUploadSize\":\"42\"}"));
        assertEquals("42", system().getProperties().getString("maxUploadSize"));
    }

    @Test
    public void handlerConfigParamsAreStored() throws Exception {
        RestConfigManager.setHandlerConfigParams(Collections.singletonMap("handlerParam", "on"));
        assertEquals("on", RestConfigManager.getHandlerConfigParams().get("handlerParam"));
        SoapConfigManager.clearSoapCache();
    }

    @Test
    public void queryLicencesEndsNotLicensed() throws Exception {
        try {
            SiteFixture.site().getLicenseManger().queryLicenses("");
            fail();
        } catch (AdminException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(
                    AgsadminLogCode.MACHINE_INVALID_LICENSE_LINUX.params(
                            com.esri.arcgis.discovery.util.PathFinder.getArcGISHomeDir()).message()));
        }
    }

    /** The job the async test runs. */
    public static void setDescription(ServerDirectory dir, String text) {
        dir.setDescription(text);
    }

    @Test
    public void asyncJobRunsToCompletion() throws Exception {
        SiteFixture.site();
        ServerDirectory dir = new ServerDirectory("async", folder.getRoot().getPath(), ServerDirectoryType.CACHE);
        AsyncJobsManager jobs = AsyncJobsManager.getInstance();
        String id = jobs.submitOperation("describe", null,
                getClass().getMethod("setDescription", ServerDirectory.class, String.class), dir, "done");
        for (int i = 0; i < 100 && jobs.getJobStatus(id) != AsyncJobStatus.COMPLETED; i++) {
            Thread.sleep(50);
        }
        assertEquals(AsyncJobStatus.COMPLETED, jobs.getJobStatus(id));
        assertEquals("done", dir.getDescription());
        assertNotNull(jobs.getAllAsyncJobs());
    }
}
