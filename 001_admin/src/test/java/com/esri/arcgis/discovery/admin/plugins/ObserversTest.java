package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.Collections;
import java.util.concurrent.Executors;

import org.junit.Test;

/** The node agent's observers on this JVM's site. */
public class ObserversTest {

	private static final NodeAgentContext CONTEXT = new NodeAgentContext(LoggerFactory.getAdminLogger());

	/**
	 * A machine whose name is no longer this host's is renamed through the machine manager, whose
	 * host name check (a test against a hidden, here empty, string) refuses every name: the rename
	 * ends in that error, which the observer passes on, and the machine keeps its name.
	 */
	@Test
	public void triesToRenameTheMachineWhoseNameIsNoLongerThisHost() throws Exception {
		ConfigStore store = SiteFixture.site().getConfigStore();
		final String oldName = "renamed-machine.invalid";
		ServerMachine old = new ServerMachine(oldName);
		old.setAdminURL(store.getServerMachine(IPUtil.getFQLocalHost()).getAdminURL());
		old.setConfiguredState(State.STOPPED);
		store.putServerMachine(old);
		store.putServerMachineConfig(new ServerMachineConfig(oldName));

		// this node's machine config names the old machine; the node's own file is kept
		AutomaticMachineRenameObserver observer = new AutomaticMachineRenameObserver() {
			@Override
			protected ServerMachineConfig getServerMachineConfig() {
				return new ServerMachineConfig(oldName);
			}

			@Override
			protected void deleteMachineConfig() {
			}
		};
		observer.load(Collections.<String, String>emptyMap(), CONTEXT);
		try {
			observer.beforeStart();
			fail("the rename was not refused");
		} catch (NodeAgentException e) {
			assertNotNull(store.getServerMachine(oldName));
		} finally {
			store.removeServerMachine(oldName);
			store.removeServerMachineConfig(oldName);
		}
	}

	@Test
	public void keepsTheConnectionOfARegisteredMachine() throws Exception {
		SiteFixture.site();
		VerifyMachineRegistrationObserver observer = new VerifyMachineRegistrationObserver();
		observer.load(Collections.<String, String>emptyMap(), CONTEXT);
		assertTrue(observer.beforeStart());
		observer.afterStart();
		assertTrue(SiteManager.getInstance().isSiteReady());
	}

	@Test
	public void flagsTheMachineForSynchronizingWhenTheUpgradeCannotReachItsAdminURL() throws Exception {
		SiteManager site = SiteFixture.site();
		String machineName = IPUtil.getFQLocalHost();
		site.getServerMachineManager().setSynchronizeFlag(false, machineName);
		ServerUpgradeObserver observer = new ServerUpgradeObserver();
		observer.load(Collections.<String, String>emptyMap(), CONTEXT);
		observer.upgrade();
		observer.afterStart();
		assertTrue(site.getServerMachineManager().getServerMachine(machineName).shouldSynchronize());
	}

	@Test
	public void uninstallTakesTheMachineOutOfTheSite() throws Exception {
		ConfigStore store = SiteFixture.site().getConfigStore();
		ServerUninstallObserver observer = new ServerUninstallObserver();
		observer.load(Collections.<String, String>emptyMap(), CONTEXT);
		observer.afterUninstall();
		String machineName = ServerMachineConfigurator.getServerMachineConfig().getMachineName();
		Executors.newSingleThreadExecutor().submit(() -> {   // the machine lock is free for another thread
			store.acquireServerMachineLock(machineName, 1000);
			store.releaseServerMachineLock(machineName);
			return null;
		}).get();
		observer.beforeUninstall();
		assertNull(store.getServerMachine(IPUtil.getFQLocalHost()));
	}
}
