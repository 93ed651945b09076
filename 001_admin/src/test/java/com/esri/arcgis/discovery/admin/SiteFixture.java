package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.util.PathFinder;

import org.junit.rules.TemporaryFolder;

/**
 * The one-machine site of this test JVM, created on first use on a fresh temporary
 * home folder (system property {@code discovery.home}) that is deleted when the JVM exits.
 * A test that takes the machine out of its site (unregister, disconnect) leaves no site
 * behind; the next call then creates a new one on a new home folder.
 */
public final class SiteFixture {

    public static final String ADMIN_USER = "siteadmin";
    public static final String ADMIN_PASSWORD = "siteadmin-pass1";

    private static SiteManager site = null;

    private SiteFixture() {
    }

    /**
     * Synchronized, so callers on several threads get one site and not two built at once.
     */
    public static synchronized SiteManager site() throws Exception {
        // A site that is no longer ready, after an unregister or a disconnect, is replaced rather
        // than reused.
        if (site == null || !site.isSiteReady()) {
            final TemporaryFolder home = new TemporaryFolder();
            home.create();
            // The folder is made outside a JUnit rule, so nothing else deletes it.
            Runtime.getRuntime().addShutdownHook(new Thread(home::delete));
            // This is set before createSite, so the new site is made under the new home folder.
            System.setProperty(PathFinder.HOME_PROPERTY, home.getRoot().getAbsolutePath());
            site = SiteManager.createSite(ADMIN_USER, ADMIN_PASSWORD);
        }
        return site;
    }
}
