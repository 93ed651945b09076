package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextType;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.util.ExceptionUtil;

import java.net.ConnectException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class DotNetStoreBase {

	/**
	 * Runs the store requests on daemon worker threads.
	 */
	private ExecutorService executor = null;

	private ServerContext context = null;

	private UtilityObject utilityObject = null;

	protected DotNetStoreBase() {
		executor = Executors.newCachedThreadPool(new WorkerThreadFactory());
	}

	public abstract String getProviderClassName();

	public abstract Map<String, String> getProperties();

	protected Response handleRequest(Request request) throws Exception {
		return executor.submit(new RequestCallable(request)).get();
	}

	protected void cleanup() {
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	/**
	 * A daemon worker thread that disconnects when it ends.
	 */
	private class WorkerThread extends Thread {

		public WorkerThread(Runnable r) {
			super(r);
			setName(threadName);
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				super.run();
			} finally {
				disconnect();
			}
		}
	}

	/**
	 * Creates the worker threads.
	 */
	private class WorkerThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			return new WorkerThread(r);
		}
	}

	protected synchronized void connect() throws Exception {
		if (context == null || utilityObject == null) {
			context = ServerContextFactory.createContext(ServerContextType.HIGH_ISOLATION, 1, EsriProductCode.SERVER, contextName, null);
			utilityObject = context.createUtilityObject(getProviderClassName(), getProperties());
		}
	}

	private synchronized void disconnect() {
		try {
			if (utilityObject != null) {
				utilityObject.shutdown();
				utilityObject = null;
			}
		} catch (Exception ignored) {
		}

		try {
			if (context != null) {
				context.terminate();
				context = null;
			}
		} catch (Exception ignored) {
		}
	}

	private class RequestCallable implements Callable<Response> {
		private Request request = null;
		public RequestCallable(Request request) {
			this.request = request;
		}

		@Override
		public Response call() throws Exception {
			// one request at a time uses the shared connection, so no worker disconnects it meanwhile
			synchronized (DotNetStoreBase.this) {
				try {
					connect(); //if already connected, this call will be ignored
					if (request instanceof UserStoreRequest) {
						UserStoreRequest r = (UserStoreRequest)request;
						if (r.getUserStoreRequestType() == UserStoreRequest.UserStoreRequestType.INITIALIZE) {
							UserStoreResponse storeResponse = new UserStoreResponse();
							storeResponse.isConnected = true;
							return storeResponse;
						}
					} else if (request instanceof RoleStoreRequest) {
						RoleStoreRequest r = (RoleStoreRequest)request;
						if (r.getRoleStoreRequestType() == RoleStoreRequest.RoleStoreRequestType.INITIALIZE) {
							RoleStoreResponse storeResponse = new RoleStoreResponse();
							storeResponse.isConnected = true;
							return storeResponse;
						}
					}
					return utilityObject.handleRequest(request);
				} catch (Exception e) {
					if (ExceptionUtil.contains(e, ConnectException.class)) {
						disconnect(); //before making a second call, cut off previous connection
						connect(); //make a connection
					
						//and finally make the call
						return utilityObject.handleRequest(request);
					}
					throw e;
				}
			}
		}
	}

	/**
	 * Reverses the XOR obfuscation applied to a string constant, using the
	 * five given key values in turn.
	 */
	private static String decode(String encoded, int key0, int key1, int key2, int key3, int key4) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = key0;
					break;
				case 1:
					key = key1;
					break;
				case 2:
					key = key2;
					break;
				case 3:
					key = key3;
					break;
				default:
					key = key4;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public static int counter = 0;

	/**
	 * The context name used when connecting.
	 */
	private final static String contextName = decode("", 101, 76, 92, 55, 75);

	/**
	 * The name given to the worker threads.
	 */
	private final static String threadName = decode("", 8, 41, 39, 108, 11);
}
