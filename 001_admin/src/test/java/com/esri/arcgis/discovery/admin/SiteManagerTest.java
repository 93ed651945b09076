package com.esri.arcgis.discovery.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.util.IPUtil;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** The site's own jobs: connect, ready, reinitialize, synchronize, disconnect. */
public class SiteManagerTest {

    @Test
    public void connectsToTheStoreNamedInTheConnectionFile() throws Exception {
        SiteManager site = SiteFixture.site();
        // The fixture's site is the singleton that the code under test reaches.
        assertSame(site, SiteManager.getInstance());
        assertTrue(site.isSiteConfigured());
        assertTrue(site.getConfigStore().isConnected());
        assertEquals(ConfigStoreFactory.getConfigStoreConnection().getConnectionString(),
                site.getConfigStore().getConfigStoreConnection().getConnectionString());
    }

    @Test
    public void isReadyWithTheLocalMachineAndThePrimaryAdministrator() throws Exception {
        SiteManager site = SiteFixture.site();
        assertTrue(site.isSiteReady());
        assertTrue(site.getConfigStore().validateSuperUser(SiteFixture.ADMIN_USER, SiteFixture.ADMIN_PASSWORD));
    }

    /**
     * The managers are refreshed with a new store, the security manager last; its refresh redeploys the web app's
     * security handlers and ends there: the root element name of the security XML it writes is hidden ("").
     */
    @Test
    public void reinitializeRefreshesTheManagersWithANewStore() throws Exception {
        SiteManager site = SiteFixture.site();
        ConfigStore before = site.getConfigStore();
        // The job throws, yet the checks below show the managers were given the new store before
        // the security refresh failed.
        assertSecurityRefreshFails(site::reinitialize);
        assertNotSame(before, site.getConfigStore());
        // Both the site and its machine manager must hold the same new store.
        assertSame(site.getConfigStore(), site.getServerMachineManager().getConfigStore());
    }

    /** Synchronizing first reinitializes the site, so it ends where that ends, before the machine is touched. */
    @Test
    public void synchronizeEndsAtTheSecurityRefresh() throws Exception {
        SiteManager site = SiteFixture.site();
        String machine = IPUtil.getFQLocalHost();
        // The machine is configured STARTED while its application server is stopped, so the
        // configured and real-time states differ.
        site.getServerMachineManager().startServerMachine(machine, false);
        AppServer.getInstance().stop(null, null, 0);   // the application server went down meanwhile

        assertSecurityRefreshFails(() -> site.synchronizeWithSiteLocal(site.new SyncWithSiteRequestParams()));

        // The real-time state is still STOPPED, which shows synchronizing never reached the
        // machine.
        assertEquals(State.STOPPED, site.getServerMachineManager().getServerMachineStatus(machine).getRealTimeState());
    }

    /** The security refresh cannot write the web app's security XML. */
    private static void assertSecurityRefreshFails(ThrowingRunnable job) {
        assertEquals(AgsadminLogCode.SECURITY_CONFIG_UPDATE_FAILED.message(),
                assertThrows(AdminException.class, job).getMessage());
    }

    @Test
    public void disconnectLeavesTheSite() throws Exception {
        SiteManager site = SiteFixture.site();
        // After this no site is left, so the next fixture call builds a new one.
        site.disconnectFromSite();
        assertFalse(site.isSiteConfigured());
        assertFalse(ConfigStoreFactory.isConnected());
        // getInstance still answers after a disconnect, but with a site that is not ready.
        assertFalse(SiteManager.getInstance().isSiteReady());
    }
}
