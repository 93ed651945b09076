package com.esri.arcgis.discovery.nodeagent.impl;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The node agent, the program of a node. On start it connects to the site (creating it on the
 * first start, unless the home's config store holds a site already), loads the observers and plug-ins
 * named in its settings file {@value #SETTINGS}, tells the observers and starts the plug-ins; periodic
 * plug-ins run at their interval. Its optional first argument names the installer's event: {@value #UPGRADE}
 * (the observers upgrade, then it starts) or {@value #UNINSTALL} (the observers uninstall, then it exits).
 */
public class NodeAgent {

	/** The unit of the waits for the threads that stop the processes. */
	public static final TimeUnit THREAD_KILL_WAIT_TIME_UNITS = TimeUnit.SECONDS;

	public static final String SETTINGS = "nodeagent.properties";

	public static final String UPGRADE = "upgrade";
	public static final String UNINSTALL = "uninstall";

	private final List<NodeAgentObserver> observers = new ArrayList<NodeAgentObserver>();
	private final List<NodeAgentPlugin> plugins = new ArrayList<NodeAgentPlugin>();
	private final CountDownLatch stopped = new CountDownLatch(1);
	private ScheduledExecutorService scheduler;
	private boolean running = false;

	public static void main(String[] args) throws Exception {
		// With no argument, or any word but upgrade or uninstall, the agent starts normally.
		String event = args.length > 0 ? args[0] : "";
		final NodeAgent agent = new NodeAgent();
		if (event.equals(UNINSTALL)) {
			// Uninstall neither starts the agent nor adds the shutdown hook; main returns once the
			// observers are told.
			agent.uninstall();
			return;
		}
		// On JVM exit the hook stops the plug-ins. stop also releases the latch that main waits
		// on.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				agent.stop();
			}
		});
		agent.start(event.equals(UPGRADE));
		StartupLogger.sysout("Node agent started on " + PathFinder.getArcGISHomeDir());
		// Keeps main alive until stop counts the latch down.
		agent.stopped.await();
	}

	/** Connects to (or creates) the site, then tells the observers and starts the plug-ins. */
	public synchronized void start() throws Exception {
		start(false);
	}

	/** As {@link #start()}; with upgrade, the observers upgrade before they are told of the start. */
	public synchronized void start(boolean upgrade) throws Exception {
		Properties settings = settings();
		// With the connection file the machine joins its site. Without it, a site already in the
		// default store is left alone rather than created again.
		if (new File(PathFinder.getEtcDir(false), ConfigStoreFactory.CONFIG_STORE_CONN_FILE).exists()) {
			SiteManager.getInstance();
		} else if (SiteManager.isSiteInDefaultStore()) {
			StartupLogger.sysout("Starting without a site: the config store in " + PathFinder.getArcGISHomeDir()
					+ " holds a site that this machine is not connected to");
		} else {
			StartupLogger.sysout("Creating the site in " + PathFinder.getArcGISHomeDir());
			// The admin user and password come from the settings file; a missing key passes null.
			SiteManager.createSite(settings.getProperty("admin.user"), settings.getProperty("admin.password"));
		}

		load(settings);
		// Upgrade runs before beforeStart.
		if (upgrade) {
			for (NodeAgentObserver observer : observers) {
				observer.upgrade();
			}
		}

		// One thread runs every periodic task, so a long run delays the others.
		scheduler = Executors.newSingleThreadScheduledExecutor();
		// Set before the plug-ins start, so stop, for example from the hook, still runs after a
		// failed start.
		running = true;
		try {
			for (NodeAgentObserver observer : observers) {
				observer.beforeStart();
			}
			for (NodeAgentPlugin plugin : plugins) {
				plugin.start();
				if (plugin.isPeriodicTask() && plugin instanceof NodeAgentPeriodicTask) {
					long interval = plugin.getPeriodicInterval();
					// The first run comes one interval after start, and the delay runs from the
					// end of one run to the start of the next. An interval of 0 or less throws
					// IllegalArgumentException and fails the start. An exception thrown by a run
					// cancels its later runs.
					scheduler.scheduleWithFixedDelay((NodeAgentPeriodicTask) plugin, interval, interval, TimeUnit.MINUTES);
				}
			}
			for (NodeAgentObserver observer : observers) {
				observer.afterStart();
			}
		} catch (Exception e) {
			// Only the scheduled runs end here; plug-ins already started are not stopped.
			scheduler.shutdownNow();
			throw e;
		}
	}

	/** Loads the observers and plug-ins named in the settings. */
	private void load(Properties settings) throws Exception {
		NodeAgentContext context = new NodeAgentContext(LoggerFactory.getAdminLogger());
		for (String name : classNames(settings, "observers")) {
			// Each named class needs a no-argument constructor. A class that is not an observer
			// fails the cast.
			NodeAgentObserver observer = (NodeAgentObserver) Class.forName(name).getDeclaredConstructor().newInstance();
			observer.load(initProperties(settings, name), context);
			// Observers load before plug-ins, and each keeps the settings order, which every later
			// call follows.
			observers.add(observer);
		}
		for (String name : classNames(settings, "plugins")) {
			NodeAgentPlugin plugin = (NodeAgentPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
			plugin.load(initProperties(settings, name), context);
			plugins.add(plugin);
		}
	}

	/** The installer's uninstall: tells the observers before and after it. */
	public synchronized void uninstall() throws Exception {
		load(settings());
		for (NodeAgentObserver observer : observers) {
			observer.beforeUninstall();
		}
		for (NodeAgentObserver observer : observers) {
			observer.afterUninstall();
		}
	}

	private static Properties settings() throws Exception {
		Properties settings = new Properties();
		// A missing settings file gives a null stream, and Properties.load then throws
		// NullPointerException.
		try (InputStream in = NodeAgent.class.getClassLoader().getResourceAsStream(SETTINGS)) {
			settings.load(in);
		}
		return settings;
	}

	/** Tells the observers and stops the plug-ins; does nothing when the node agent does not run. */
	public synchronized void stop() {
		// This makes stopping happen once, whether called by the hook or directly.
		if (!running) {
			return;
		}
		running = false;
		try {
			for (NodeAgentObserver observer : observers) {
				// A failing observer is logged and the rest still run, so one failure does not
				// block stopping.
				call(observer, true);
			}
			// No new periodic run starts after this. A run in progress is interrupted, not waited
			// for.
			scheduler.shutdownNow();
			for (NodeAgentPlugin plugin : plugins) {
				try {
					plugin.stop();
				} catch (Exception e) {
					StartupLogger.error("Could not stop the plug-in " + plugin.getClass().getSimpleName(), e);
				}
			}
			for (NodeAgentObserver observer : observers) {
				call(observer, false);
			}
			// Cleared so that a later start loads new instances instead of adding to these.
			observers.clear();
			plugins.clear();
		} finally {
			// In finally, so main's wait ends even if stopping throws.
			stopped.countDown();
		}
	}

	private static void call(NodeAgentObserver observer, boolean before) {
		try {
			if (before) {
				observer.beforeStop();
			} else {
				observer.afterStop();
			}
		} catch (NodeAgentException e) {
			StartupLogger.error("The observer " + observer.getClass().getSimpleName() + " failed", e);
		}
	}

	private static List<String> classNames(Properties settings, String key) {
		List<String> names = new ArrayList<String>();
		// For example, "a.B, c.D,," gives [a.B, c.D], and a missing key gives none.
		for (String name : settings.getProperty(key, "").split(",")) {
			if (!name.trim().isEmpty()) {
				names.add(name.trim());
			}
		}
		return names;
	}

	/** The settings named "<class simple name>.<property>", keyed by property. */
	private static Map<String, String> initProperties(Properties settings, String className) {
		// For example, com.x.MyPlugin gets MyPlugin.port=80 as port to 80. Classes with the same
		// simple name share their properties.
		String prefix = className.substring(className.lastIndexOf('.') + 1) + ".";
		Map<String, String> props = new HashMap<String, String>();
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				props.put(key.substring(prefix.length()), settings.getProperty(key));
			}
		}
		return props;
	}
}
