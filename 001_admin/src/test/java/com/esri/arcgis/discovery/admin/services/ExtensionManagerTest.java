/*
 * Covers two paths of the site's extension manager, on a site from SiteFixture and the
 * process-wide TypeManager singleton. Registration starts from an extension file uploaded through
 * the uploads manager and is expected to fail, leaving neither the file nor its type behind.
 * Unregistration starts from state laid down by hand in four places: the config store, the local
 * extensions directory, the type manager and a service that uses the type. It is expected to clear
 * all four. The two tests use different file and type names, so neither sees the other's leftovers
 * in the shared singletons.
 */
package com.esri.arcgis.discovery.admin.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.type.TypeManager;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.xpath.XPathExpressionException;

import org.junit.Test;

/**
 * Registering and unregistering an extension file on a one-machine site.
 */
public class ExtensionManagerTest {

	/**
	 * The {0} is filled in with a plain String.replace, not a message formatter. The same template
	 * builds both the type inside the zip and the ExtensionTypeInfo of the second test, so both
	 * describe one type.
	 */
	private static final String EXTENSION_TYPE = "<ExtensionType clsid=\"ext.Type\" library=\"ext.jar\"><Name>{0}</Name></ExtensionType>";

	/** An extension file: a zip holding its configuration, one extension type of MapServer. */
	private static byte[] extensionFile(String extensionName) throws Exception {
		// The archive is built in memory; no file on disk is needed for an upload or a config
		// store put.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// The entry takes the manager's own configuration file name, so the manager looks for
			// its configuration under the name the zip holds.
			zip.putNextEntry(new ZipEntry(ExtensionManager.SOE_CONFIG_FILE_1));
			zip.write(("<Configuration><ServerObjectType><Name>MapServer</Name><ExtensionTypes>"
					+ EXTENSION_TYPE.replace("{0}", extensionName)
					+ "</ExtensionTypes></ServerObjectType></Configuration>").getBytes("UTF-8"));
			zip.closeEntry();
		}
		// The bytes are read only after try-with-resources has closed the zip stream, which writes
		// the archive's trailing directory; read earlier, the archive would be incomplete.
		return bytes.toByteArray();
	}

	@Test
	public void registerEndsAtTheServiceTypeQueryAndTakesTheFileBack() throws Exception {
		SiteManager site = SiteFixture.site();
		// The uploads property is set to "soe" before the upload of an item whose name ends in
		// .soe.
		site.getSystemManager().setProperties(
				new SystemProperties("{\"" + UploadsManager.INCLUDES_EXTS_SYS_PROP + "\":\"soe\"}"));
		Item item = new Item();
		item.setItemName("reg.soe");
		// The id returned by the upload is what registerExtension takes, not the item name.
		String id = site.getUploadsManager().uploadItem(item, new ByteArrayInputStream(extensionFile("RegExt")));
		ExtensionManager em = site.getExtensionManager();
		try {
			em.registerExtension(id, false);
			fail();
		} catch (AdminException e) {
			// the XPath query for the service types the extension extends is hidden (""): "Empty expression"
			assertEquals(AgsadminLogCode.FAILED_TO_REGISTER_SOE.params("reg.soe").message(), e.getMessage());
			assertTrue(ExceptionUtil.contains(e, XPathExpressionException.class));
		}
		// A failed registration leaves the file out of the config store's list and its type
		// unknown to the type manager.
		assertFalse(Arrays.asList(em.getAllExtensionFilenames()).contains("reg.soe"));
		assertFalse(TypeManager.getTypeManager().isValidTypeName("MapServer", "RegExt"));
	}

	/**
	 * Registration never gets this far (above), so the file is put where it leaves it: in the config
	 * store, in the local extensions directory, and its extension type known to the type manager.
	 */
	@Test
	public void unregisterRemovesTheFileItsTypesAndTheirUseByServices() throws Exception {
		SiteManager site = SiteFixture.site();
		ExtensionManager em = site.getExtensionManager();
		// The config store copy is written directly, without the uploads manager or registration.
		em.getConfigStore().putExtensionFile("unreg.soe", new ByteArrayInputStream(extensionFile("UnregExt")));
		// The local copy goes into the user extensions directory, the one the test later expects
		// unregistration to empty of this file.
		File local = new File(PathFinder.getUsrExtnDir(true), "unreg.soe");
		try (FileOutputStream out = new FileOutputStream(local)) {
			out.write(extensionFile("UnregExt"));
		}
		// The type element is parsed from the same template the zip holds, so the type manager
		// entry and the file agree on the name UnregExt.
		ExtensionTypeInfo type = new ExtensionTypeInfo(XMLUtil.createXMLDocumentFromString(
				EXTENSION_TYPE.replace("{0}", "UnregExt")).getDocumentElement());
		type.setParentServiceType("MapServer");
		// The parent service type and file name are set on the type before it is added, tying the
		// type to unreg.soe and MapServer.
		type.setFile("unreg.soe");
		TypeManager.getTypeManager().addExtension("MapServer", type);
		Service service = new Service("MapServer");
		service.setName("emUnreg");
		Extension extension = new Extension(type);
		extension.setInfoString("help", "unreg help");
		service.addExtension("UnregExt", extension);
		// The service goes into the root folder ("") and is created without being started.
		site.getServiceManager().createService("", service, false);
		// These checks confirm the precondition: the stored service holds the extension and its
		// info string before unregistering.
		assertTrue(site.getServiceManager().getService("", "emUnreg", "MapServer").hasExtension("UnregExt"));
		assertEquals("unreg help", site.getServiceManager().getService("", "emUnreg", "MapServer").getExtension("UnregExt").getInfoString("help"));

		// One call by file name is all the test makes; the four checks that follow each look at a
		// different place the file left a mark.
		em.unregisterExtension("unreg.soe");

		assertFalse(Arrays.asList(em.getAllExtensionFilenames()).contains("unreg.soe"));
		assertFalse(local.exists());
		assertFalse(TypeManager.getTypeManager().isValidTypeName("MapServer", "UnregExt"));
		// The service itself remains; only its use of the removed extension type is gone.
		assertFalse(site.getServiceManager().getService("", "emUnreg", "MapServer").hasExtension("UnregExt"));
	}
}
