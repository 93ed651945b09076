/*
 * Records the outcome of starting one service, both overall and per machine, and renders it as
 * JSON, text or a compact serialized form. The constructor that takes reports derives every state
 * itself. It looks up the service's minimum instances per node and its cluster's machines in the
 * config store, tallies each machine's reports against that instance count, then tallies the
 * resulting machine states against the machine count. The state-and-message constructor instead
 * takes a ready state, leaving the per-machine map empty and the report array null. writeExternal
 * and readExternal must stay in step, since each reads back exactly the fields the other writes,
 * in the same order.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceStartupResult implements Externalizable {
  private FQServiceName serviceName = null;
  private String errorMessage = "";

  public static final String SERVICE    = "service";
  public static final String MESSAGE    = "message";
  public static final String STATE      = "state";
  public static final String MACHINE    = "machine";
  public static final String REPORTS    = "reports";
  public static final String MACHINES   = "machines";
 
  private ServiceStartupState state = ServiceStartupState.UNKNOWN;
  private ServiceStartupReport[] reports = null;
  /**
   * Keyed by machine name exactly as the cluster lists it; filled only by calculateState or
   * readExternal, so it stays empty for results made with the state-and-message or no-argument
   * constructor.
   */
  private Map<String, ServiceStartupState> machineStates = new HashMap<String, ServiceStartupState>();

  public ServiceStartupResult(FQServiceName serviceName,
                              ServiceStartupReport[] reports) throws Exception {
	  this.serviceName = serviceName;
    // reports must be set before calculateState runs, because each per-machine tally reads them
    // through getReports.
    this.reports = reports;
    this.state = calculateState();
  }

  public ServiceStartupResult(FQServiceName serviceName,
                              ServiceStartupState state,
                              String errorMessage) {
    this.serviceName  = serviceName;
    this.state        = state;
    this.errorMessage = errorMessage;
  }

  /**
   * Required by Externalizable, which creates an empty instance and then calls readExternal to
   * fill it.
   */
  public ServiceStartupResult() {
  }

  public JSONObject toJSON() throws Exception {
    JSONObject obj = new JSONObject();
    obj.put(SERVICE, serviceName.getFQSN());
    obj.put(STATE, String.valueOf(state));
    obj.put(MESSAGE, errorMessage);
    // Per-machine detail appears only when machine states exist; each entry pairs a machine's
    // state with just the reports whose machine name matches it.
    if (machineStates.size() > 0) {
      JSONArray arr = new JSONArray();
      for (String name : machineStates.keySet()) {
        JSONArray jsonReports = new JSONArray();
        ServiceStartupReport[] reports = getReports(name);
        for (ServiceStartupReport report : reports) {
          jsonReports.put(report.toJSONEx(false));
        }
        JSONObject info = new JSONObject();
        info.put(MACHINE, name);
        info.put(STATE, machineStates.get(name));
        info.put(REPORTS, jsonReports);
        arr.put(info);
      }
      obj.put(MACHINES, arr);
    }
    return obj;
  }

  public void fromJSON(JSONObject jsonObj) throws Exception {
  }

  public FQServiceName getFQServiceName() throws AdminException {
    return this.serviceName;
  }

  public String[] getMachineNames() {
    return machineStates.keySet().toArray(new String[0]);
  }

  public ServiceStartupReport[] getReports(String machineName) throws AdminException {
	  try {
		  // A null name returns the stored array itself, which is null for results built without
		  // reports.
		  if (machineName == null)
			  return reports;
		  
	    // Matching is case-insensitive, so reports for "HostA" are returned when asking for
	    // "hosta"; any exception raised while filtering is rethrown wrapped in AdminException.
	    List<ServiceStartupReport> list = new ArrayList<ServiceStartupReport>();
	    for (ServiceStartupReport report : this.reports) {
	      if (report.getMachineName().equalsIgnoreCase(machineName))
	        list.add(report);
	    }
	
	    return list.toArray(new ServiceStartupReport[0]);
	  } catch (Exception ex) {
		  throw new AdminException(ex);
	  }
  }

  /**
   * Result state for the service startup operation
   * @param machineName  If null or empty, then the overall state of the service is returned
   * @return The state for the specified machine (or the overall state if no machine is specified)
   * @throws AdminException
   */
  public ServiceStartupState getState(String machineName) throws AdminException {
    if (machineName == null || machineName.length() == 0) {
      return this.state;
    }
    else {
      // Unlike getReports, this lookup is case-sensitive, and a name not in the map, including any
      // name when the map is empty, raises AdminException.
      if (machineStates.containsKey(machineName))
        return machineStates.get(machineName);
        else
          throw new AdminException(AgsadminLogCode.MACHINE_NAME_INCORRECT.params(machineName).message());
      }
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  private ServiceStartupState calculateState() throws Exception {
	// The expected count per machine is the service's minimum instances per node, and the machines
	// are those of the service's cluster, both read from the config store on each call.
	ConfigStore store                   = ConfigStoreFactory.getConfigStore();
	Service service                     = store.getService(this.serviceName.getFolderName(),
      												                   this.serviceName.getServiceName(),
      												                   this.serviceName.getServiceType());
	int instanceCountPerMachine         = service.getMinInstancesPerNode();	
	String[] machineNames               = store.getCluster(service.getClusterName()).getMachines();
	
    // Every cluster machine gets a state even with no reports: with zero reports and a nonzero
    // instance count its tally yields UNKNOWN, while an instance count of 0 makes an empty tally
    // yield STARTED.
    for (String machineName : machineNames) {
      ServiceStartupState startupState = calculateMachineState(machineName,
                                                               instanceCountPerMachine);
      machineStates.put(machineName, startupState);
    }

    // The second tally treats machines as the units: all machines STARTED gives STARTED, all
    // FAILED gives FAILED, and a mix such as STARTED plus FAILED gives STARTED_WITH_ERRORS.
    StateTally tally = new StateTally(machineNames.length);
    for (ServiceStartupState machineState : machineStates.values())
      tally.add(machineState);
    return tally.calculate();
  }

  private ServiceStartupState calculateMachineState(String machineName, int instanceCountPerMachine) throws Exception {
    ServiceStartupReport[] reports = getReports(machineName);
    // The tally's total is the configured instance count, not the number of reports found, so 2
    // STARTED reports against 3 expected instances give STARTED_WITH_ERRORS.
    StateTally tally               = new StateTally(instanceCountPerMachine);

    for (ServiceStartupReport report : reports)
      tally.add(report.getState());
    return tally.calculate();
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    try {
      // Fields are read in exactly the order writeExternal writes them; the service name travels
      // as its JSON string.
      this.serviceName  = FQServiceName.fromJSONString((String) in.readObject());
      this.state        = (ServiceStartupState) in.readObject();
      this.errorMessage = (String) in.readObject();

      List<ServiceStartupReport> list = new ArrayList<ServiceStartupReport>();
      // When the count is 0, machineStates and reports keep the values they already had, so such a
      // result ends up with a null report array.
      int machinesCount = in.readInt();
      if (machinesCount > 0) {
        machineStates = new HashMap<String, ServiceStartupState>();
        for (int i = 0; i < machinesCount; i++) {
          String machineName = (String) in.readObject();

          ServiceStartupState tmpState = (ServiceStartupState) in.readObject();
          machineStates.put(machineName, tmpState);

          int reportsCount = in.readInt();
          for (int r = 0; r < reportsCount; r++) {
            // Each report is rebuilt with this result's service name and the machine it was
            // grouped under, then filled from its JSON string.
            ServiceStartupReport report = new ServiceStartupReport(this.serviceName, machineName);
            report.fromJSON(new JSONObject((String) in.readObject()));

            list.add(report);
          }
        }
      }

      if (machinesCount > 0)
        this.reports = list.toArray(new ServiceStartupReport[0]);

    } catch (Exception ex) {
      // Failures are printed rather than thrown, so fields read before the failure stay set and
      // the rest keep their earlier values.
      ex.printStackTrace();
    }
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    try {
      out.writeObject(FQServiceName.toJSON(this.serviceName).toString());
      out.writeObject(this.state);
      out.writeObject(this.errorMessage);

      // Reports are written grouped by machine, so only reports whose machine name matches a key
      // in machineStates are carried across.
      out.writeInt(machineStates.size());
      if (machineStates.size() > 0) {
        for (String machineName : machineStates.keySet()) {
          out.writeObject(machineName);
          out.writeObject(machineStates.get(machineName));

          ServiceStartupReport[] reports = getReports(machineName);
          out.writeInt(reports.length);
          for (ServiceStartupReport report : reports)
            out.writeObject(report.toJSON().toString());
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public String toString() {
    // Prefers the concatenated report texts; the error message is used only when there is no
    // report array, and a newline is always appended.
    String result = "";
    if (this.reports != null) {
      for (ServiceStartupReport report : this.reports)
        result += report.toString();
    }
    else if (this.errorMessage != null)
      result = this.errorMessage;

    return result + "\n";
  }

  /**
   * Counts states against an expected total that the caller sets, independent of how many states
   * are actually added.
   */
  private class StateTally {
    private int failedCount               = 0;
    private int startedCount              = 0;
    private int startedWithErrorsCount    = 0;
    private int timeoutCount              = 0;
    private int canceledCount             = 0;
    private int totalCount                = 0;

    public StateTally(int instanceCountPerNode) {
      this.totalCount = instanceCountPerNode;
    }

    /**
     * A state outside these five, such as UNKNOWN, increments no counter.
     */
    public void add(ServiceStartupState state) {
      if (state == ServiceStartupState.STARTED_WITH_ERRORS)
        startedWithErrorsCount++;
      if (state == ServiceStartupState.FAILED)
        failedCount++;
      if (state == ServiceStartupState.STARTED)
        startedCount++;
      if (state == ServiceStartupState.TIMEOUT)
        timeoutCount++;
      if (state == ServiceStartupState.CANCELED)
        canceledCount++;
    }

    /**
     * Checks run in priority order: a full count of STARTED, FAILED or TIMEOUT wins, then any
     * started instance gives STARTED_WITH_ERRORS, then any failure with nothing started gives
     * FAILED, else UNKNOWN. With a total of 3, STARTED, STARTED, FAILED give STARTED_WITH_ERRORS;
     * FAILED, TIMEOUT, TIMEOUT give FAILED; three CANCELED give UNKNOWN. Counts are matched by
     * equality, so four STARTED against a total of 3 give STARTED_WITH_ERRORS.
     */
    public ServiceStartupState calculate() {
      ServiceStartupState state = ServiceStartupState.UNKNOWN;

      if (startedCount == totalCount)
        state = ServiceStartupState.STARTED;
      else if (failedCount        == totalCount)
        state = ServiceStartupState.FAILED;
      else if (timeoutCount       == totalCount)
        state = ServiceStartupState.TIMEOUT;
      else if (startedCount > 0 || startedWithErrorsCount > 0)
        state = ServiceStartupState.STARTED_WITH_ERRORS;
      else if (failedCount > 0 && startedCount == 0 && startedWithErrorsCount == 0)
        state = ServiceStartupState.FAILED;

      return state;
    }
  }  
  
}
