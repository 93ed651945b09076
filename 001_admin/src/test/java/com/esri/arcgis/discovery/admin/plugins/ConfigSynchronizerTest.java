package com.esri.arcgis.discovery.admin.plugins;

import static org.junit.Assert.assertFalse;

import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.util.IPUtil;

import java.util.Collections;

import org.junit.Test;

public class ConfigSynchronizerTest {

	@Test
	public void synchronizesTheFlaggedMachine() throws Exception {
		ServerMachineManager machines = SiteFixture.site().getServerMachineManager();
		String machineName = IPUtil.getFQLocalHost();
		machines.setSynchronizeFlag(true, machineName);

		ConfigSynchronizer synchronizer = new ConfigSynchronizer();
		synchronizer.load(Collections.<String, String>emptyMap(), new NodeAgentContext(LoggerFactory.getAdminLogger()));
		synchronizer.start();
		try {
			long until = System.currentTimeMillis() + 20000;
			while (machines.getServerMachine(machineName).shouldSynchronize() && System.currentTimeMillis() < until) {
				Thread.sleep(200);
			}
			assertFalse(machines.getServerMachine(machineName).shouldSynchronize());
		} finally {
			synchronizer.stop();
		}
	}
}
