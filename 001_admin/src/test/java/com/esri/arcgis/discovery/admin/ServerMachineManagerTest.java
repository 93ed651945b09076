/*
 * Exercises the machine manager of the fixture's site, which starts with the local host as its
 * single registered machine, held in a cluster. Each test reads or changes that machine through
 * the manager. It then checks the result through the manager itself, the cluster manager or the
 * site's state flags. Several tests take the machine out of its cluster or out of the site, so
 * every test fetches the site from SiteFixture.site() rather than keeping it in a field.
 */
package com.esri.arcgis.discovery.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/** Machine jobs on the one-machine site. */
public class ServerMachineManagerTest {

    /**
     * The name the site registered the local machine under, computed once per test instance; every
     * lookup below uses it as the machine key.
     */
    private final String local = IPUtil.getFQLocalHost();

    @Test
    public void siteCreationRegisteredTheLocalMachine() throws Exception {
        ServerMachineManager machines = SiteFixture.site().getServerMachineManager();
        // Exactly one machine is expected, and the next assertion reads element 0 on that basis.
        assertEquals(1, machines.getAllServerMachines().length);
        assertEquals(local, machines.getAllServerMachines()[0].getMachineName());
        assertNotNull(machines.getServerMachineConfig(local));
        // Creating the site also placed the machine in a cluster; the rename and unregister tests
        // below rely on that membership.
        assertNotNull(SiteFixture.site().getClusterManager().getClusterForMachine(local));
    }

    @Test
    public void editStoresTheNewMachineConfig() throws Exception {
        ServerMachineManager machines = SiteFixture.site().getServerMachineManager();
        ServerMachine machine = machines.getServerMachine(local);
        ServerMachineConfig config = machines.getServerMachineConfig(local);
        // Adding 64 gives a value that differs from the stored one, so the equality check after
        // the edit shows the new value was written.
        config.setAppServerMaxHeapSize(config.getAppServerMaxHeapSize() + 64);
        config.setWebServerMaxHeapSize(TomcatUtil.getCurrentMaxHeapSize());   // a change here restarts the process
        // one port given at the start of the range: the others are assigned around it
        Map<String, Integer> ports = new HashMap<String, Integer>();
        // The first name the port-name collection yields is pinned to the range's lower bound;
        // which name that is depends on the collection's iteration order, and any one of them
        // serves here.
        ports.put(ServerMachineConfig.getAllPortNames().iterator().next(), config.getPortRangeLowerBound());
        config.setAllPorts(ports);
        machines.editServerMachine(machine, config);
        ServerMachineConfig edited = machines.getServerMachineConfig(local);
        assertEquals(config.getAppServerMaxHeapSize(), edited.getAppServerMaxHeapSize());
        // Counting distinct port values against the number of port names shows the ports filled in
        // around the pinned one clash neither with it nor with each other: with five names, five
        // different numbers are needed.
        assertEquals(ServerMachineConfig.getAllPortNames().size(), new HashSet<Integer>(edited.getAllPorts().values()).size());
    }

    @Test
    public void renameLocalMovesTheMachineAndItsClusterMembership() throws Exception {
        SiteManager site = SiteFixture.site();
        ServerMachineManager machines = site.getServerMachineManager();
        // The local rename runs on a stopped machine; false is passed as the second argument, as
        // in the start and stop test.
        machines.stopServerMachine(local, false);
        machines.renameServerMachineLocal(local, "renamed-" + local);
        try {
            // After the rename, the old name looks up as null rather than throwing, unlike the
            // status lookup of an unknown name further down.
            assertNull(machines.getServerMachine(local));
            assertEquals("renamed-" + local, machines.getServerMachine("renamed-" + local).getMachineName());
            // The cluster membership follows the machine to its new name.
            assertNotNull(site.getClusterManager().getClusterForMachine("renamed-" + local));
        } finally {
            // Renaming back in finally restores the original key even when an assertion fails, so
            // the second half of this test finds the machine under its own name.
            machines.renameServerMachineLocal("renamed-" + local, local);
        }
        assertNotNull(machines.getServerMachine(local));

        // a machine outside any cluster
        Cluster cluster = site.getClusterManager().getClusterForMachine(local);
        // Leaving the cluster first means the next rename covers a machine with no membership to
        // move.
        site.getClusterManager().removeServerMachines(cluster.getClusterName(), new String[] { local });
        machines.renameServerMachineLocal(local, "renamed-" + local);
        assertEquals("renamed-" + local, machines.getServerMachine("renamed-" + local).getMachineName());
        machines.renameServerMachineLocal("renamed-" + local, local);
        machines.unregisterServerMachine(local); // joining a cluster again needs a reachable admin URL: the next test takes a new site
    }

    @Test
    public void startAndStopSetConfiguredAndRealTimeState() throws Exception {
        ServerMachineManager machines = SiteFixture.site().getServerMachineManager();
        // Configured state is what the site stores and real-time state is what the machine
        // reports; both are checked after the start and again after the stop.
        machines.startServerMachine(local, false);
        Status status = machines.getServerMachineStatus(local);
        assertEquals(State.STARTED, status.getConfiguredState());
        assertEquals(State.STARTED, status.getRealTimeState());

        machines.stopServerMachine(local, false);
        status = machines.getServerMachineStatus(local);
        assertEquals(State.STOPPED, status.getConfiguredState());
        assertEquals(State.STOPPED, status.getRealTimeState());
    }

    @Test
    public void statusOfAnUnknownMachineFails() throws Exception {
        try {
            // A host under the reserved .invalid domain cannot resolve, so the site cannot know
            // this name.
            SiteFixture.site().getServerMachineManager().getServerMachineStatus("no-such-machine.invalid");
            fail();
        } catch (AdminException e) {
            // Only the machine name in the message is checked, not its wording.
            assertTrue(e.getMessage().contains("no-such-machine.invalid"));
        }
    }

    /**
     * Registering another machine: checkHostname's hidden string is "" here, and every name
     * contains "", so the job ends at the host name check, before the licence check.
     */
    @Test
    public void registeringAnotherMachineEndsAtTheHostNameCheck() throws Exception {
        try {
            SiteFixture.site().getServerMachineManager().registerServerMachine(new ServerMachine("other.invalid"));
            fail();
        } catch (AdminException e) {
            // The exact HOSTNAME_INVALID message is required, so a failure raised by any later
            // check would not pass.
            assertEquals(AgsadminLogCode.HOSTNAME_INVALID.message(), e.getMessage());
        }
    }

    @Test
    public void unregisterTakesTheMachineOutOfTheSite() throws Exception {
        SiteManager site = SiteFixture.site();
        // Removing the one machine leaves the site neither configured nor ready.
        site.getServerMachineManager().unregisterServerMachine(local);
        assertFalse(site.isSiteConfigured());
        assertFalse(site.isSiteReady());
    }

    @Test
    public void unregisterWithoutNetworkCheckRemovesAMachineOutsideAnyCluster() throws Exception {
        SiteManager site = SiteFixture.site();
        Cluster cluster = site.getClusterManager().getClusterForMachine(local);
        // The machine leaves its cluster before unregisterServerMachineWithoutNetworkCheck is
        // called, so the call is made on a machine outside any cluster.
        site.getClusterManager().removeServerMachines(cluster.getClusterName(), new String[] { local });
        site.getServerMachineManager().unregisterServerMachineWithoutNetworkCheck(local);
        assertNull(site.getServerMachineManager().getServerMachine(local));
    }
}
