/*
 * Builds a KML XML document from a JSON description and keeps the network link's name and
 * description next to it. fromJson parses the text and checks the top-level key before calling the
 * constructor. The constructor creates a new document, a root element and a second element, then
 * calls createNetworkLink, createLookAt and createLink in that order. The last two get the network
 * link element as their parent. Required keys and numeric ranges are checked as each value is
 * read, so the first bad value throws and no object is returned. The name and description fields
 * are filled as a side effect of createNetworkLink.
 */
package com.esri.arcgis.discovery.admin.kml;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.Validator;
import com.esri.arcgis.discovery.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KmlContent {
    /**
     * Built once by the constructor and returned as-is by getKmlDocument.
     */
    private Document document;
    /**
     * Taken from the required name of the network link.
     */
    private String name;
    /**
     * Stays empty when the network link JSON has no description.
     */
    private String description;
    
    public static final String KML = "";
    public static final String NETWORK_LINK = "NetworkLink";
    public static final String NAME = "name";
    public static final String FLY_TO_VIEW = "";
    public static final String VISIBILITY = "visibility";
    public static final String SNIPPET = "Snippet";
    public static final String DESCRIPTION = "description";
    public static final String OPEN = "open";
    public static final String LOOK_AT = "LookAt";
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String ALTITUDE = "altitude";
    public static final String RANGE = "range";
    public static final String TILT = "tilt";
    public static final String HEADING = "heading";
    public static final String ALTITUDEMODE = "altitudeMode";
    public static final String RELATIVE_TO_GROUND = "relativeToGround";
    public static final String LINK = "Link";
    public static final String HREF = "href";
    public static final String REFRESH_MODE = "refreshMode";
    public static final String REFRESH_INTERVAL = "refreshInterval";
    public static final String VIEW_REFRESH_MODE = "viewRefreshMode";
    public static final String VIEW_BOUNDS_SCALE = "viewBoundsScale";
    public static final String VIEW_REFRESH_TIME = "viewRefreshTime";
    public static final String VIEW_FORMAT = "viewFormat";
    /**
     * Three semicolon-separated groups, BBOX, CAMERA and VIEW, each a comma-separated list of
     * bracketed placeholders.
     */
    public static final String BBOX = "BBOX="
            + "[bboxWest],[bboxSouth],[bboxEast],[bboxNorth];"
            + "CAMERA=[lookatLon],[lookatLat],[lookatRange],"
            + "[lookatTilt],[lookatHeading];"
            + "VIEW=[horizFov],[vertFov],[horizPixels],[vertPixels],[terrainEnabled]";
    
    // object name reported in missing-attribute messages
    private static final String MESSAGE_OBJECT_NAME = decode("");
    // attribute set on the root element
    private static final String ROOT_ATTRIBUTE_NAME = decode("");
    
    // Restores the obfuscated string literals
    private static String decode(String encoded){
        // Each character is XORed with a key chosen by its position modulo 5, so applying the
        // routine twice gives back its input. For example, index 6 gives 6 % 5 = 1, which selects
        // key 9.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++){
            int key;
            switch (i % 5){
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    public static KmlContent fromJson(String kmlJson) throws Exception{
        // The text goes through Args.checkForNull before parsing.
        Args.checkForNull(kmlJson);
        
        // Malformed JSON text throws here, before any XML is built.
        JSONObject jsonObj = new JSONObject(kmlJson);
        
        // Fails early, naming the missing key, when isNull reports the top-level entry.
        if(jsonObj.isNull(KML))
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(
                    MESSAGE_OBJECT_NAME, KML).message());
        
        return new KmlContent(jsonObj);
    }
    
    /**
     * Callers that use this constructor directly skip the top-level check that fromJson makes.
     */
    public KmlContent(JSONObject jsonObj) throws Exception{
        document = null;
        name = "";
        description = "";
        
        // Replaces the null set just above with a new, empty XML document.
        document = XMLUtil.createNewXMLDocument(null);
        
        JSONObject kmlAttribs = jsonObj.getJSONObject(KML);
        
        Element rootElem = XMLUtil.createElement(document, KML, null);
        
        // The root gets one attribute, whose value is read from the top-level JSON object.
        rootElem.setAttribute(ROOT_ATTRIBUTE_NAME, kmlAttribs.getString(KML));
        
        document.appendChild(rootElem);
        
        Element rootElem2 = XMLUtil.createChildElement(rootElem, FLY_TO_VIEW,
            kmlAttribs.getString(FLY_TO_VIEW));
        
        rootElem.appendChild(rootElem2);
        
        JSONObject json_netLink = kmlAttribs.getJSONObject(NETWORK_LINK);
        
        // createNetworkLink gets rootElem2 as its parent, and the element it returns is then
        // appended to the root. Under standard DOM, appendChild moves a node that already has a
        // parent.
        Element nlElement = createNetworkLink(json_netLink, rootElem2);
        rootElem.appendChild(nlElement);
        
        // LookAt and Link are read from inside the network link JSON, not from the top level.
        JSONObject json_lookAt = json_netLink.getJSONObject(LOOK_AT);
        
        createLookAt(json_lookAt, nlElement);
        
        JSONObject json_link = json_netLink.getJSONObject(LINK);
        
        createLink(json_link, nlElement);
    }
    
    private Element createNetworkLink(JSONObject json_netLink, Element parent) throws Exception{
        Element elem = XMLUtil.createChildElement(parent, NETWORK_LINK, null);
        
        // The name is required. When it is missing, the method throws before the name field is
        // set.
        if (json_netLink.isNull(NAME))
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(
                    MESSAGE_OBJECT_NAME, NAME).message());

        name = json_netLink.getString(NAME);
        XMLUtil.createChildElement(elem, NAME, name);
        
        // A missing fly-to value defaults to "0". Otherwise only the exact strings "0" or "1"
        // pass, so "true" or "01" throws.
        if (json_netLink.isNull(FLY_TO_VIEW)){
            XMLUtil.createChildElement(elem, FLY_TO_VIEW, "0");
        }
        else{
            String flyTo = json_netLink.getString(FLY_TO_VIEW);
            if (!flyTo.equals("0") && !flyTo.equals("1"))
                throw new Exception(AgsadminLogCode.INVALID_0_1_VALUE.params(FLY_TO_VIEW).message());
            
            XMLUtil.createChildElement(elem, FLY_TO_VIEW, 
                    json_netLink.getString(FLY_TO_VIEW));
        }
        
        // Visibility defaults to "0" and is copied without any check.
        if (json_netLink.isNull(VISIBILITY)){
            XMLUtil.createChildElement(elem, VISIBILITY, "0");
        }
        else{
            XMLUtil.createChildElement(elem, VISIBILITY, 
                    json_netLink.getString(VISIBILITY));
        }
        
        if (json_netLink.isNull(DESCRIPTION)){
            description = "";
        }
        else{
            description = json_netLink.getString(DESCRIPTION);
        }
        
        // The description element is written even when the text is empty.
        XMLUtil.createChildElement(elem, DESCRIPTION, description);
        
        // Open defaults to "1" and is copied without any check.
        if (json_netLink.isNull(OPEN)){
          XMLUtil.createChildElement(elem, OPEN, "1");
        }
        else{
            XMLUtil.createChildElement(elem, OPEN, 
                    json_netLink.getString(OPEN));
        }
        
        return elem;
    }
    
    private Element createLookAt(JSONObject json_lookAt, Element parent) throws Exception{
        Element elem = XMLUtil.createChildElement(parent, LOOK_AT, null);
        
        if (json_lookAt.isNull(LONGITUDE))
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(
                    MESSAGE_OBJECT_NAME, LONGITUDE).message());
        
        // The string is checked as numeric before getDouble, so text like "abc" fails with the
        // range message rather than a parse error. "-181" passes this check but fails the range
        // test below.
        if (!Validator.validateDouble(json_lookAt.getString(LONGITUDE)))
            throw new Exception(AgsadminLogCode.INVALID_ATTR_VALUE_RANGE.params(
                    LONGITUDE, -180, 180).message());
        
        double longitude = json_lookAt.getDouble(LONGITUDE);
        // The bounds are inclusive, so -180 and 180 are accepted. The original string, not the
        // parsed double, is written, so "45.10" keeps its exact form.
        if (longitude > 180 || longitude < -180)
            throw new Exception(AgsadminLogCode.INVALID_ATTR_VALUE_RANGE.params(
                    LONGITUDE, -180, 180).message());
        
        XMLUtil.createChildElement(elem, LONGITUDE, 
                json_lookAt.getString(LONGITUDE));
        
        if (json_lookAt.isNull(LATITUDE))
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(
                    MESSAGE_OBJECT_NAME, LATITUDE).message());
        
        if (!Validator.validateDouble(json_lookAt.getString(LATITUDE)))
            throw new Exception(AgsadminLogCode.INVALID_ATTR_VALUE_RANGE.params(
                    LATITUDE, -90, 90).message());
        
        double latitude = json_lookAt.getDouble(LATITUDE);
        // Latitude must be between -90 and 90 inclusive, checked the same way as longitude.
        if (latitude > 90 || latitude < -90)
            throw new Exception(AgsadminLogCode.INVALID_ATTR_VALUE_RANGE.params(
                    LATITUDE, -90, 90).message());
        
        XMLUtil.createChildElement(elem, LATITUDE, 
                json_lookAt.getString(LATITUDE));
        
        // Altitude defaults to "0" and is not checked as numeric.
        if (json_lookAt.isNull(ALTITUDE)){
            XMLUtil.createChildElement(elem, ALTITUDE, "0");
        }
        else{
            XMLUtil.createChildElement(elem, ALTITUDE, 
                    json_lookAt.getString(ALTITUDE));
        }
        
        if (json_lookAt.isNull(RANGE))
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(
                    MESSAGE_OBJECT_NAME, RANGE).message());
        
        // Range must be numeric but has no bounds, so "-5" is accepted.
        if (!Validator.validateDouble(json_lookAt.getString(RANGE)))
            throw new Exception(AgsadminLogCode.NON_NUMERIC_VALUE.params(
                    RANGE).message());

        XMLUtil.createChildElement(elem, RANGE, 
                json_lookAt.getString(RANGE));
        
        if (json_lookAt.isNull(TILT))
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(
                    MESSAGE_OBJECT_NAME, TILT).message());
        
        if (!Validator.validateDouble(json_lookAt.getString(TILT)))
            throw new Exception(AgsadminLogCode.INVALID_ATTR_VALUE_RANGE.params(
                    TILT, 0, 90).message());
        
        double tilt = json_lookAt.getDouble(TILT);
        // Tilt must be between 0 and 90 inclusive.
        if (tilt > 90 || tilt < 0)
            throw new Exception(AgsadminLogCode.INVALID_ATTR_VALUE_RANGE.params(
                    TILT, 0, 90).message());
        
        XMLUtil.createChildElement(elem, TILT, 
                json_lookAt.getString(TILT));
        
        if (json_lookAt.isNull(HEADING))
            throw new Exception(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(
                    MESSAGE_OBJECT_NAME, HEADING).message());
        
        if (!Validator.validateDouble(json_lookAt.getString(HEADING)))
            throw new Exception(AgsadminLogCode.INVALID_ATTR_VALUE_RANGE.params(
                    HEADING, 360, -360).message());
        
        double heading = json_lookAt.getDouble(HEADING);
        // Heading must be between -360 and 360 inclusive. The message lists the bounds with the
        // upper one first.
        if (heading > 360 || heading < -360)
            throw new Exception(AgsadminLogCode.INVALID_ATTR_VALUE_RANGE.params(
                    HEADING, 360, -360).message());
        
        XMLUtil.createChildElement(elem, HEADING, 
                json_lookAt.getString(HEADING));
        
        // altitudeMode is read with no isNull check and no default, unlike the other LookAt
        // values.
        XMLUtil.createChildElement(elem, ALTITUDEMODE, 
                json_lookAt.getString(ALTITUDEMODE));
        
        return elem;
    }
    
    /**
     * Copies seven Link values as-is, with no presence or format checks. Being static, it cannot
     * touch the name or description fields.
     */
    private static Element createLink(JSONObject json_link, Element parent){
        Element elem = XMLUtil.createChildElement(parent, LINK, null);
        
        XMLUtil.createChildElement(elem, HREF, 
                json_link.getString(HREF));
        
        XMLUtil.createChildElement(elem, REFRESH_MODE, 
                json_link.getString(REFRESH_MODE));
        
        XMLUtil.createChildElement(elem, REFRESH_INTERVAL, 
                json_link.getString(REFRESH_INTERVAL));
        
        XMLUtil.createChildElement(elem, VIEW_REFRESH_MODE, 
                json_link.getString(VIEW_REFRESH_MODE));
        
        XMLUtil.createChildElement(elem, VIEW_BOUNDS_SCALE, 
                json_link.getString(VIEW_BOUNDS_SCALE));
        
        XMLUtil.createChildElement(elem, VIEW_REFRESH_TIME, 
                json_link.getString(VIEW_REFRESH_TIME));
        
        XMLUtil.createChildElement(elem, VIEW_FORMAT, 
                json_link.getString(VIEW_FORMAT));
        
        return elem;
    }
    
    /**
     * Returns the stored document itself, so a caller's changes affect this object.
     */
    public Document getKmlDocument(){
        return document;
    }
    
    public String getName(){
        return name;
    }
    
    public String getDescription(){
        return description;
    }
}
