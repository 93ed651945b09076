package com.esri.arcgis.discovery.admin.dataspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.json.JSONObject;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A data item's type is stored under its name and read back from it. */
public class DataItemTypeTest {

	@Test
	public void everyTypeSurvivesTheDataspaceXmlRoundTrip() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// Each item is appended under a root element named like the dataspace's items node.
		Element root = doc.createElement(XmlNode.ITEMS.getName());
		doc.appendChild(root);
		for (DataItemType type : DataItemType.values()) {
			// Each type round-trips on its own element, so a mismatch names the failing type.
			Element itemEl = new DataItem.Builder("", type).build().toXml(root);
			assertEquals(type, DataItem.fromXml(itemEl).getType());
		}
	}

	@Test
	public void anUnknownTypeNameIsRejected() {
		// the item's path and type keys are both the hidden name "", so one value serves as both:
		// "" is a valid path (the path pattern is hidden too) and no type's name
		try {
			// Only an AdminException passes; any other exception fails the test.
			DataItem.fromJson(new JSONObject().put("", ""));
			fail();
		} catch (AdminException expected) {
		}
	}
}
