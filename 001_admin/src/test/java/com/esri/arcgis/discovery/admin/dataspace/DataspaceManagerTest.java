/*
 * Registers, re-registers and unregisters a folder data item on the fixture site and checks each
 * result code. It also validates folder items locally against an existing directory and a missing
 * one, using a fresh temporary folder from the rule for each test.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.json.JSONObject;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Data items of a one-machine site: register, validate and unregister.
 * (The item path and info keys are the hidden names the code asks for, which are "".)
 */
public class DataspaceManagerTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Builds a new item on each call, so a second call gives an equal but separate instance.
	 */
	private static DataItem folderItem(String dir) {
		return new DataItem.Builder("", DataItemType.FOLDER).info(new JSONObject().put("", dir)).build();
	}

	@Test
	public void folderItemRegistersValidatesAndUnregisters() throws Exception {
		DataspaceManager dm = SiteFixture.site().getDataspaceManager();
		DataItem item = folderItem(temp.getRoot().getAbsolutePath());

		assertEquals(DataItemRegisterResult.SUCCESS, dm.registerItem(item));
		// A separately built item with the same path still counts as already registered.
		assertEquals(DataItemRegisterResult.EXISTS, dm.registerItem(folderItem(temp.getRoot().getAbsolutePath())));
		assertTrue(DataspaceManager.validateItemLocal(item).isValid());

		// Items are unregistered by path, and folderItem always gives the path "", so the second
		// call finds nothing.
		assertEquals(DataItemUnregisterResult.SUCCESS, dm.unregisterItem(""));
		assertEquals(DataItemUnregisterResult.DOES_NOT_EXIST, dm.unregisterItem(""));
	}

	@Test
	public void folderItemThatIsGoneDoesNotValidate() throws Exception {
		// The "gone" folder is never created under the temporary root.
		DataItem item = folderItem(new File(temp.getRoot(), "gone").getAbsolutePath());
		DataItemValidationResult result = DataspaceManager.validateItemLocal(item);
		assertFalse(result.isValid());
	}
}
