/*
 * Holds instance-count and usage counters for one service, identified by folder, name and type and
 * optionally tagged with a machine name. Counters from several objects for the same service can be
 * summed with add, which first checks that the fully qualified names match. toJSON and
 * fromJSONString convert to and from a JSONObject, and toString builds a labelled text form. All
 * three take their identity keys or labels from the lookupKeys table, which the static initializer
 * fills when the class loads. Counters are written and read only when the statistics-available
 * flag is true.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

public class ServiceStatInfo {

	/**
	 * These are key names for the JSON form. The service name, type and folder keys are not among
	 * them and come from lookupKeys instead.
	 */
	public final static String MACHINE_NAME = "machineName";
	public final static String SERVICE_STAT_SUMMARY = "summary";
	public final static String SERVICE_STAT_PER_MACHINE = "perMachine";
	public final static String MAX = "max";
	public final static String BUSY = "busy";
	public final static String FREE = "free";
	public final static String INITIALIZING = "initializing";
	public final static String NOT_CREATED = "notCreated";
	public final static String TRANSACTIONS = "transactions";
	public final static String TOTAL_BUSY_TIME = "totalBusyTime";
	public final static String IS_STATISTICS_AVAILABLE = "isStatisticsAvailable";

	private String machineName = null;
	private String folderName = null;
	private String serviceName = null;
	private String serviceType = null;
	/**
	 * All counters start at zero and change only through the setters or by summing in add.
	 */
	private long max = 0, free = 0, initializing = 0, busy = 0, notCreated = 0,
			transactions = 0, totalBusyTime = 0;
	/**
	 * The flag defaults to true, so a new instance serializes its zero counters unless the flag is
	 * cleared.
	 */
	private boolean statisticsAvailable = true;

	public ServiceStatInfo(String folderName, String serviceName,
			String serviceType) {
		// Name and type are checked for null but folder is not, because fromJSONString passes null
		// when the folder key is absent.
		Args.checkForNull(serviceName);
		Args.checkForNull(serviceType);
        this.folderName = folderName;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
	}

	/**
	 * Name of the machine
	 */
	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		// The name is stored upper-cased, so "host1" reads back as "HOST1". A null argument throws
		// NullPointerException from toUpperCase.
		this.machineName = machineName.toUpperCase();
	}

    /**
     * Service Folder
     */
    public String getFolderName() {
        return folderName;
    }

    /**
     * Changing the folder changes the fully qualified name that add compares against.
     */
    public void setFolder(String folder) {
        this.folderName = folder;
    }

	/**
	 * Service Name
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Service Type
	 */
	public String getServiceType() {
		return serviceType;
	}

	/**
	 * Maximum number of service instances
	 */
	public long getMax() {
		return max;
	}

	public void setMax(long max) {
		this.max = max;
	}

	/**
	 * Number of free service instances
	 */
	public long getFree() {
		return free;
	}

	public void setFree(long free) {
		this.free = free;
	}

	/**
	 * Number of busy service instances
	 */
	public long getBusy() {
		return busy;
	}

	public void setBusy(long busy) {
		this.busy = busy;
	}

	/**
	 * Number of not-created service instances
	 */
	public long getNotCreated() {
		return notCreated;
	}

	public void setNotCreated(long notRunning) {
		this.notCreated = notRunning;
	}

	/**
	 * Number of initializing service instances
	 */
	public long getInitializing() {
		return initializing;
	}

	public void setInitializing(long initializing) {
		this.initializing = initializing;
	}

	/**
	 * Number of service instance transactions
	 */
	public long getTransactions() {
		return transactions;
	}

	public void setTransactions(long transactions) {
		this.transactions = transactions;
	}

	/**
	 * Total time service instances have been busy
	 */
	public long getTotalBusyTime() {
		return totalBusyTime;
	}

	public void setTotalBusyTime(long totalBusyTime) {
		this.totalBusyTime = totalBusyTime;
	}

	/**
	 * flag to indicate if statistics are available for a service.
	 */
	public boolean isStatisticsAvailable() {
		return statisticsAvailable;
	}

	public void setStatisticsAvailable(boolean isStatisticsAvailable) {
		this.statisticsAvailable = isStatisticsAvailable;
	}

	/**
	 * Add statistics of two services. The services needs to have matching
	 * folder, name and type.
	 * 
	 * @throws Exception
	 */
	public void add(ServiceStatInfo stat2) throws Exception {
		// A null argument is ignored rather than treated as an error.
		if (stat2 == null) {
			return;
		}

		// When the other object has no statistics, nothing is added and the names are not
		// compared. This object's own flag is neither checked nor changed.
		if (stat2.isStatisticsAvailable()) {
			String stat2FQSN = ServiceNameBuilder.buildFQServiceName(stat2
					.getFolderName(), stat2.getServiceName(), stat2
					.getServiceType());
			String currentFQSN = ServiceNameBuilder.buildFQServiceName(
					this.folderName, this.serviceName, this.serviceType);
			// The comparison ignores case, so names that differ only in letter case count as the
			// same service.
			if (!currentFQSN.equalsIgnoreCase(stat2FQSN)) {
				throw new Exception(
						AgsadminLogCode.SERVER_STAT_ADD_ERROR.message());
			}

			// Counters are summed field by field; for example, free 2 and busy 1 plus free 3 and
			// busy 0 give free 5 and busy 1. Long addition wraps silently on overflow.
			this.free = this.free + stat2.getFree();
			this.busy = this.busy + stat2.getBusy();
			this.initializing = this.initializing + stat2.getInitializing();
			this.max = this.max + stat2.getMax();
			this.notCreated = this.notCreated + stat2.getNotCreated();
			this.totalBusyTime = this.totalBusyTime + stat2.getTotalBusyTime();
			this.transactions = this.transactions + stat2.getTransactions();
		}
	}

	/**
	 * Serializes ServiceStatInfo
	 */
	public static JSONObject toJSON(ServiceStatInfo serviceStatInfo) {
		JSONObject jsonObject = new JSONObject();
        // Identity keys come from lookupKeys entries 2, 0 and 1. fromJSONString reads the same
        // entries, so the two methods must stay in step.
        jsonObject.put(lookupKeys[2], serviceStatInfo.getFolderName());
        jsonObject.put(lookupKeys[0], serviceStatInfo.getServiceName());
		jsonObject.put(lookupKeys[1], serviceStatInfo.getServiceType());

		// Counters are left out entirely when statistics are unavailable, which matches the flag
		// check in fromJSONString.
		if (serviceStatInfo.isStatisticsAvailable()) {
			jsonObject.put(MAX, serviceStatInfo.getMax());
			jsonObject.put(BUSY, serviceStatInfo.getBusy());
			jsonObject.put(FREE, serviceStatInfo.getFree());
			jsonObject.put(INITIALIZING, serviceStatInfo.getInitializing());
			jsonObject.put(NOT_CREATED, serviceStatInfo.getNotCreated());
			jsonObject.put(TRANSACTIONS, serviceStatInfo.getTransactions());
			jsonObject.put(TOTAL_BUSY_TIME, serviceStatInfo.getTotalBusyTime());
		}

		// The machine name is written only if set, since fromJSONString treats it as optional and
		// checks for it with has.
		if (serviceStatInfo.getMachineName() != null) {
			jsonObject.put(MACHINE_NAME, serviceStatInfo.getMachineName());
		}

		// The flag is always written because fromJSONString reads it unconditionally.
		jsonObject.put(IS_STATISTICS_AVAILABLE, serviceStatInfo
				.isStatisticsAvailable());

		return jsonObject;
	}

	/**
	 * Create from a JSON String
	 * 
	 * @return {@link ServiceStatInfo}
	 */
	public static ServiceStatInfo fromJSONString(String jsonServiceStat) {

		JSONObject jsonServiceStatInfo = new JSONObject(jsonServiceStat);

        // Folder is read with optString and becomes null when absent, while name and type are read
        // with getString.
        String folderName = jsonServiceStatInfo.optString(lookupKeys[2], null);
		String serviceName = jsonServiceStatInfo.getString(lookupKeys[0]);
		String serviceType = jsonServiceStatInfo.getString(lookupKeys[1]);

		ServiceStatInfo servStats = new ServiceStatInfo(folderName,serviceName, serviceType);

		if (jsonServiceStatInfo.has(MACHINE_NAME)) {
			servStats.setMachineName(jsonServiceStatInfo.getString(MACHINE_NAME));
		}
		// The flag is read here and again below, and the counters are parsed only when it is true.
		servStats.setStatisticsAvailable(jsonServiceStatInfo
				.getBoolean(IS_STATISTICS_AVAILABLE));

		if (jsonServiceStatInfo.getBoolean(IS_STATISTICS_AVAILABLE)) {
			// The five instance counts are read with getInt and widened to long, while
			// transactions and total busy time are read with getLong.
			servStats.setMax(jsonServiceStatInfo.getInt(MAX));
			servStats.setBusy(jsonServiceStatInfo.getInt(BUSY));
			servStats.setFree(jsonServiceStatInfo.getInt(FREE));
			servStats.setInitializing(jsonServiceStatInfo.getInt(INITIALIZING));
			servStats.setNotCreated(jsonServiceStatInfo.getInt(NOT_CREATED));
			servStats.setTransactions(jsonServiceStatInfo.getLong(TRANSACTIONS));
			servStats.setTotalBusyTime(jsonServiceStatInfo.getLong(TOTAL_BUSY_TIME));
		}

		return servStats;
	}

	/**
	 * Convert ServiceStatInfo to String
	 * 
	 * @return String
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
        // Each field gets one label-and-value line ending in a newline, with labels taken from
        // lookupKeys entries 3 to 14. A null folder prints as the text null through string
        // concatenation.
        sb.append(lookupKeys[6] + folderName + "\n");
        sb.append(lookupKeys[10] + serviceName + "\n");
        sb.append(lookupKeys[14] + serviceType + "\n");

		if (machineName != null)
 {
			sb.append(lookupKeys[13] + machineName + "\n");
		}
		sb.append(lookupKeys[7] + isStatisticsAvailable() + "\n");

		// Counter lines appear only when statistics are available, the same rule toJSON follows.
		if (isStatisticsAvailable()) {
			sb.append(lookupKeys[11] + getMax() + "\n");
			sb.append(lookupKeys[3] + getBusy() + "\n");
			sb.append(lookupKeys[4] + getFree() + "\n");
			sb.append(lookupKeys[12] + getInitializing() + "\n");
			sb.append(lookupKeys[5] + getNotCreated() + "\n");
			sb.append(lookupKeys[8] + getTransactions() + "\n");
			sb.append(lookupKeys[9] + getTotalBusyTime() + "\n");
		}

		return sb.toString();
	}

	/**
	 * Fifteen strings are filled once by the static initializer below. Entries 0 to 2 serve as
	 * JSON keys and entries 3 to 14 as toString labels.
	 */
	private static final String[] lookupKeys;
	// Each entry is XOR-decoded with a repeating five-value key
	static {
		String[] keys = new String[15];
		String encoded = "";
		// Because step starts at -1, the first pass falls to the default branch, which stores
		// entry 0. Each later case stores the current entry, advances step and index by one, and
		// resets encoded for the next string.
		int step = -1;
		int index = 0;
		for (;;) {
			char[] chars = encoded.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				// The key position restarts at zero for every string because i does.
				switch (i % 5) {
				case 0:
					chars[i] = (char) (chars[i] ^ 50);
					break;

				case 1:
					chars[i] = (char) (chars[i] ^ 94);
					break;

				case 2:
					chars[i] = (char) (chars[i] ^ 1);
					break;

				case 3:
					chars[i] = (char) (chars[i] ^ 8);
					break;

				default:
					chars[i] = (char) (chars[i] ^ 62);
					break;
				}
			}
			// Each decoded key is interned so it shares the canonical String instance.
			String decoded = new String(chars).intern();
			switch (step) {
			case 0:
				keys[index] = decoded;
				step = 1;
				index = 2;
				encoded = "";
				continue;
			case 1:
				keys[index] = decoded;
				step = 2;
				index = 3;
				encoded = "";
				continue;
			case 2:
				keys[index] = decoded;
				step = 3;
				index = 4;
				encoded = "";
				continue;
			case 3:
				keys[index] = decoded;
				step = 4;
				index = 5;
				encoded = "";
				continue;
			case 4:
				keys[index] = decoded;
				step = 5;
				index = 6;
				encoded = "";
				continue;
			case 5:
				keys[index] = decoded;
				step = 6;
				index = 7;
				encoded = "";
				continue;
			case 6:
				keys[index] = decoded;
				step = 7;
				index = 8;
				encoded = "";
				continue;
			case 7:
				keys[index] = decoded;
				step = 8;
				index = 9;
				encoded = "";
				continue;
			case 8:
				keys[index] = decoded;
				step = 9;
				index = 10;
				encoded = "";
				continue;
			case 9:
				keys[index] = decoded;
				step = 10;
				index = 11;
				encoded = "";
				continue;
			case 10:
				keys[index] = decoded;
				step = 11;
				index = 12;
				encoded = "";
				continue;
			case 11:
				keys[index] = decoded;
				step = 12;
				index = 13;
				encoded = "";
				continue;
			case 12:
				keys[index] = decoded;
				step = 13;
				index = 14;
				encoded = "";
				continue;
			// Step 13 stores the last entry, index 14, and breaks out of the switch. The break
			// after the switch then ends the loop.
			case 13:
				keys[index] = decoded;
				break;

			default:
				keys[index] = decoded;
				step = 0;
				index = 1;
				encoded = "";
				continue;
			}
			break;
		}

		// The table is assigned only after the loop finishes, so all fifteen entries are set
		// before any method of the class can use them.
		lookupKeys = keys;
	}
}
