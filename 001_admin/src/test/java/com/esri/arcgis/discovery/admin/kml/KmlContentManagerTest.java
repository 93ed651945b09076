package com.esri.arcgis.discovery.admin.kml;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteFixture;
import com.esri.arcgis.discovery.admin.uploads.Item;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/** KML job: a network-link KMZ made from a KML document. */
public class KmlContentManagerTest {

    /**
     * createKmz encodes the document with the charset its hidden string names, "" here, which no
     * charset has: the job ends at KMZ_CREATION_FAILED and nothing is stored.
     */
    @Test
    public void createKmzEndsAtTheHiddenCharsetName() throws Exception {
        // Makes sure a site exists before the KMZ manager is used.
        SiteFixture.site();
        Document kml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // The document is a minimal one: a kml root holding a NetworkLink.
        kml.appendChild(kml.createElement("kml")).appendChild(kml.createElement("NetworkLink"));
        Item item = new Item();
        item.setItemName("link.kmz");
        KmlContentManager manager = KmlContentManager.getInstance();
        // The count taken here lets the last check show that a failed job stored no item.
        int before = manager.getKmzItems().length;
        try {
            manager.createKmz(kml, item);
            fail();
        } catch (AdminException e) {
            // The check uses contains, not equals, because the message may carry more text around
            // the code's message.
            assertTrue(e.getMessage().contains(AgsadminLogCode.KMZ_CREATION_FAILED.message()));
        }
        assertTrue(manager.getKmzItems().length == before);
    }
}
