/*
 * Runs the cluster manager of the fixture's site: creating and deleting clusters, moving the local
 * machine between clusters, editing a cluster's protocol and switching a cluster's configured
 * state. Each test that creates a cluster deletes it again at its end, so the name is free on the
 * next run if the test passes. The membership test leaves the local machine outside any cluster.
 */
package com.esri.arcgis.discovery.admin.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.util.IPUtil;

import org.junit.Test;

/** Cluster jobs on the one-machine site. */
public class ClusterManagerTest {

    /**
     * Looked up on every call rather than cached, so each use gets the site SiteFixture.site()
     * hands out at that moment.
     */
    private static ClusterManager clusters() throws Exception {
        return SiteFixture.site().getClusterManager();
    }

    @Test
    public void createAndDelete() throws Exception {
        clusters().createCluster(new Cluster("created"));
        // Existence is read from the config store directly, not through the manager.
        assertTrue(clusters().getConfigStore().existsCluster("created"));
        clusters().deleteCluster("created");
        assertFalse(clusters().getConfigStore().existsCluster("created"));
    }

    /**
     * A machine leaves its cluster; joining another first checks that its admin URL answers, which ends as
     * unreadable: HttpUtil builds no client (the SSL protocol name it asks for is hidden).
     */
    @Test
    public void machinesLeaveAClusterButCannotJoinOne() throws Exception {
        String local = IPUtil.getFQLocalHost();
        Cluster home = clusters().getClusterForMachine(local);
        clusters().addServerMachines(home.getClusterName(), new String[] { local }); // a member already: skipped
        // The same name in lower case is passed too; the test only needs this call to finish
        // without an exception.
        clusters().addServerMachines(home.getClusterName(), new String[] { local.toLowerCase() });
        clusters().createCluster(new Cluster("moved"));
        clusters().removeServerMachines(home.getClusterName(), new String[] { local });
        // Once removed, the machine belongs to no cluster, so the lookup gives null.
        assertNull(clusters().getClusterForMachine(local));
        try {
            clusters().addServerMachines("moved", new String[] { local });
            fail("the machine's admin URL cannot be reached");
        } catch (AdminException expected) {
            assertEquals(AgsadminLogCode.UNREADABLE_MACHINE.params(local).message(), expected.getMessage());
        }
        // The failed add leaves the target cluster with no machines: none of the requested change
        // is kept.
        assertArrayEquals(new String[0], clusters().getCluster("moved").getMachines());
        clusters().deleteCluster("moved");
    }

    @Test
    public void editProtocolStoresTheNewPort() throws Exception {
        clusters().createCluster(new Cluster("edited"));
        ClusterProtocol protocol = new ClusterProtocol(ClusterProtocolType.TCP);
        // One more than the port the new cluster was created with, so the value read after the
        // edit can only have come from the edit.
        protocol.setTCPClusterPort(clusters().getCluster("edited").getProtocol().getTCPClusterPort() + 1);
        clusters().editProtocol("edited", protocol);
        assertEquals(protocol.getTCPClusterPort(), clusters().getCluster("edited").getProtocol().getTCPClusterPort());
        clusters().deleteCluster("edited");
    }

    @Test
    public void startAndStopSetTheConfiguredState() throws Exception {
        clusters().createCluster(new Cluster("switched"));
        // Stopping first means the start that follows has to change the state back, whatever state
        // a new cluster begins in.
        clusters().stopCluster("switched");
        assertEquals(State.STOPPED, clusters().getCluster("switched").getConfiguredState());
        clusters().startCluster("switched");
        assertEquals(State.STARTED, clusters().getCluster("switched").getConfiguredState());
        clusters().deleteCluster("switched");
    }
}
