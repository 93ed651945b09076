package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.SiteManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

/**
 * Auto-deploy of the service definitions in a folder, on a one-machine site.
 */
public class AutoDeployerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void deployEndsReadingTheFolderItselfAsItsFoldersFile() throws Exception {
		SiteManager site = SiteFixture.site();
		File dir = temp.newFolder("autodeploy");
		try (FileOutputStream out = new FileOutputStream(new File(dir, "services.xml"))) {
			out.write("<Services><Service><Name>auto</Name><Type>MapServer</Type></Service></Services>".getBytes("UTF-8"));
		}
		// This counts the services in the root folder before the deploy. The last assertion shows
		// the failed deploy adds none, not even "auto" from services.xml.
		int before = site.getServiceManager().getAllServices("").length;
		try {
			new AutoDeployer(dir.getPath()).deploy("");
			fail();
		} catch (AdminException e) {
			// the folders file name (FOLDERS_FILE) is hidden (""), so its path is the folder itself,
			// which the XML parser reads as a file listing and refuses
			assertTrue(e.getCause() instanceof SAXParseException);
			// The parse error's system id is the folder's own URI, so the parser was pointed at
			// the directory, not at services.xml.
			assertEquals(dir.toURI().toString(), ((SAXParseException) e.getCause()).getSystemId());
		}
		assertEquals(before, site.getServiceManager().getAllServices("").length);
	}
}
