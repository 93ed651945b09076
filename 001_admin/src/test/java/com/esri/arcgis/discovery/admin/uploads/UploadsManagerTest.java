/*
 * Tests the uploads manager of the fixture site. An allowed text file is uploaded, found by id,
 * listed and deleted, while a disallowed extension and a name that climbs out of the item's folder
 * are both refused without adding an item. Each test reaches the manager through uploads(), which
 * first stores system properties that whitelist only "txt".
 */
package com.esri.arcgis.discovery.admin.uploads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** Upload jobs, with the extension whitelist of the system properties. */
public class UploadsManagerTest {

    /**
     * The whitelist is rewritten on every call, so each test sees only "txt" allowed whatever
     * other tests stored.
     */
    private static UploadsManager uploads() throws Exception {
        SiteManager site = SiteFixture.site();
        site.getSystemManager().setProperties(
                new SystemProperties("{\"" + UploadsManager.INCLUDES_EXTS_SYS_PROP + "\":\"txt\"}"));
        return site.getUploadsManager();
    }

    /**
     * Only the name is set; the id comes back from uploadItem.
     */
    private static Item item(String name) {
        Item item = new Item();
        item.setItemName(name);
        return item;
    }

    @Test
    public void uploadListAndDelete() throws Exception {
        String id = uploads().uploadItem(item("notes.txt"), new ByteArrayInputStream("hello".getBytes("UTF-8")));
        assertTrue(uploads().hasItem(id));
        assertEquals("notes.txt", uploads().getItem(id).getItemName());
        boolean listed = false;
        // |= keeps listed true once any item's id matches the uploaded one.
        for (Item item : uploads().getAllItems()) {
            listed |= id.equals(item.getItemID());
        }
        assertTrue(listed);

        uploads().deleteItem(id);
        assertFalse(uploads().hasItem(id));
    }

    @Test
    public void extensionOutsideTheWhitelistIsBlocked() throws Exception {
        // Counting first lets the final check prove that neither refused upload left an item
        // behind.
        int before = uploads().getAllItems().length;
        try {
            uploads().uploadItem(item("tool.exe"), new ByteArrayInputStream(new byte[1]));
            fail();
        } catch (AdminException expected) {
        }
        try {
            // The name ends in the whitelisted "txt", so this refusal comes from the "../" in the
            // name, not from the extension check.
            uploads().uploadItem(item("../notes.txt"), new ByteArrayInputStream(new byte[1]));
            fail("a name that leaves the item's folder");
        } catch (AdminException expected) {
        }
        assertEquals(before, uploads().getAllItems().length);
    }
}
