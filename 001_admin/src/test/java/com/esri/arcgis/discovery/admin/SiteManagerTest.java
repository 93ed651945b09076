package com.esri.arcgis.discovery.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.util.IPUtil;

import org.junit.Test;

/** The site's own jobs: connect, ready, reinitialize, synchronize, disconnect. */
public class SiteManagerTest {

    @Test
    public void connectsToTheStoreNamedInTheConnectionFile() throws Exception {
        SiteManager site = SiteFixture.site();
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

    @Test
    public void reinitializeRefreshesTheManagersWithANewStore() throws Exception {
        SiteManager site = SiteFixture.site();
        ConfigStore before = site.getConfigStore();
        site.reinitialize();
        ServerMachineManager machines = site.getServerMachineManager();
        assertNotSame(before, site.getConfigStore());
        assertSame(site.getConfigStore(), machines.getConfigStore());
    }

    @Test
    public void synchronizeBringsTheMachineBackToItsConfiguredState() throws Exception {
        SiteManager site = SiteFixture.site();
        String machine = IPUtil.getFQLocalHost();
        site.getServerMachineManager().startServerMachine(machine, false);
        AppServer.getInstance().stop(null, null, 0);   // the application server went down meanwhile
        assertEquals(State.STOPPED, site.getServerMachineManager().getServerMachineStatus(machine).getRealTimeState());

        site.synchronizeWithSiteLocal(site.new SyncWithSiteRequestParams());

        assertEquals(State.STARTED, site.getServerMachineManager().getServerMachineStatus(machine).getRealTimeState());
    }

    @Test
    public void disconnectLeavesTheSite() throws Exception {
        SiteManager site = SiteFixture.site();
        site.disconnectFromSite();
        assertFalse(site.isSiteConfigured());
        assertFalse(ConfigStoreFactory.isConnected());
        assertFalse(SiteManager.getInstance().isSiteReady());
    }
}
