package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.WebServerUtil;

import java.io.IOException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;

/**
 * SSL of the machines' web servers: the machine's keystore (protected by the primary site
 * administrator's password), the SSL flag and certificate alias kept in the machine's config,
 * and the web server's HTTP and HTTPS ports.
 */
public class SSLManager {

    /** Keystore type of the machine's keystore. */
    private static final String KEYSTORE_TYPE = "JKS";

    /** The port the web server takes when HTTPS is switched on and has none. */
    private static final int DEFAULT_HTTPS_PORT = 8443;

    private SSLManager() {
    }

    private static ConfigStore store() {
        // The store is read on every call, so a reconnected site is seen. When the site is not
        // connected, getConfigStore returns null.
        return SiteManager.getInstance().getConfigStore();
    }

    /** The keystore file of this machine, in the etc dir. */
    private static File getKeyStoreFile() {
        // The file has a fixed name, and validateKeyStore and changeKeyStorePassword both use it.
        return new File(PathFinder.getEtcDir(true), "keystore.jks");
    }

    /** Switches SSL and plain HTTP on or off for the site's web servers (the local one on a one-machine site). */
    public static void enableSSL(boolean sslEnabled, boolean httpEnabled) throws AdminException {
        for (ServerMachine machine : store().getAllServerMachines()) {
            // Only a machine whose name resolves to this host is changed; the others keep their
            // settings.
            if (IPUtil.isLocalHost(machine.getMachineName())) {
                // A null alias keeps the current one. Each matching machine restarts the web
                // server once.
                enableSSLLocal(sslEnabled, null, machine, true, httpEnabled);
            }
        }
    }

    /** Switches SSL on or off for this machine's web server, keeping plain HTTP as the site has it. */
    public static void enableSSLLocal(boolean enable, String certificateAlias, ServerMachine machine, boolean restart)
            throws AdminException {
        enableSSLLocal(enable, certificateAlias, machine, restart, store().getSecurityConfig().isHttpEnabled());
    }

    /**
     * Switches SSL on or off for this machine's web server with the given certificate alias (null keeps
     * the current one): records it in the machine's config and sets the web server's ports.
     */
    public static void enableSSLLocal(boolean enable, String certificateAlias, ServerMachine machine, boolean restart,
            boolean httpEnabled) throws AdminException {
        ConfigStore store = store();
        ServerMachineConfig config = store.getServerMachineConfig(machine.getMachineName());
        config.setSSLEnabled(enable);
        if (certificateAlias != null) {
            config.setWebServerCertificateAlias(certificateAlias);
        }
        // The config is stored before the ports change, so a failed port update leaves the stored
        // SSL flag already changed.
        store.putServerMachineConfig(config);

        int http = TomcatUtil.getHttpPortNumber();
        int https = TomcatUtil.getHttpsPortNumber();
        // A port that is not positive counts as not configured and takes the default. For example,
        // an https value of 0 becomes 8443.
        http = http > 0 ? http : TomcatUtil.DEFAULT_HTTP_PORT;
        https = https > 0 ? https : DEFAULT_HTTPS_PORT;
        try {
            // -1 closes a port. HTTP stays open when httpEnabled is true or SSL goes off, and
            // HTTPS opens only when SSL goes on, so one port always stays open. For example,
            // enable true with httpEnabled false gives (-1, 8443), and enable false gives (http,
            // -1).
            TomcatUtil.updatePortNumbers(httpEnabled || !enable ? http : -1, enable ? https : -1);
        } catch (IOException e) {
            throw new AdminException(e);
        }
        // Callers passing false must restart the web server themselves before the new settings
        // apply.
        if (restart) {
            restartTomcatLocal();
        }
    }

    /** Removes the machine's SSL settings: SSL off in its config, HTTPS port closed. */
    public static void removeSSLConfiguration(ServerMachine machine, boolean restart) throws AdminException {
        // With SSL off the HTTP port is always kept, whatever httpEnabled says.
        enableSSLLocal(false, null, machine, restart, true);
    }

    /** Moves the keystore entries and certificates of a renamed machine to its new name. */
    public static void rename(String oldMachineName, String newMachineName) throws AdminException {
        store().copyKeyStoreAndCerts(oldMachineName, newMachineName);
    }

    /** Restarts this machine's web server so that it takes its new SSL settings. */
    public static void restartTomcatLocal() throws AdminException {
        try {
            // If stopping fails, starting is not attempted and the failure is wrapped.
            WebServerUtil.stopServer();
            WebServerUtil.startServer();
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Checks that the machine's keystore opens with the primary administrator's password,
     * creating an empty keystore when there is none yet.
     */
    public static void validateKeyStore(ServerMachine machine) throws AdminException {
        // The keystore password is the primary administrator's password, so changing that password
        // needs changeKeyStorePassword as well.
        char[] password = store().getSuperUser().getPassword().toCharArray();
        File file = getKeyStoreFile();
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            // A wrong password makes load throw, and the failure comes out as an AdminException.
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    keyStore.load(in, password);
                }
            } else {
                // Loading from null makes an empty keystore in memory. The first call writes it to
                // the file under the current password, and later calls check against that file.
                keyStore.load(null, password);
                try (OutputStream out = new FileOutputStream(file)) {
                    keyStore.store(out, password);
                }
            }
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Re-protects this machine's keystore and its keys with the new password (the primary administrator's new one),
     * through the config store's keystore password change.
     */
    public static void changeKeyStorePassword(String oldPassword, String newPassword) throws AdminException {
        File file = getKeyStoreFile();
        // Without a keystore file nothing changes, and validateKeyStore later creates one under
        // the then-current password.
        if (file.exists()) {
            ConfigStore store = store();
            // The change is made on the local machine's record, looked up by this host's fully
            // qualified name.
            store.changeKeyStorePassword(store.getServerMachine(IPUtil.getFQLocalHost()), oldPassword, newPassword, file.getPath(),
                    KEYSTORE_TYPE);
        }
    }
}
