/*
 * Gathers slash-separated path strings for locating item-info fields in a metadata XML document,
 * and wraps the parsed org.w3c.dom.Document. Several fields have more than one path constant for
 * different element layouts, such as ITEMINFO_TITLE and ITEMINFO_TITLE_FGDC. The composite
 * constants are built by joining shorter element names with slashes when the class initializes. An
 * instance is built from an existing Document or by parsing a stream through XMLUtil, and load can
 * later replace that document.
 */
package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.InputStream;

import org.w3c.dom.Document;

public class Metadata {
    /**
     * These folder and file name strings are not read anywhere in this class.
     */
    public static final String METADATA_FOLDER = "metadata";
    public static final String METADATA_FILE = "metadata.xml";

    public static final String DATATIDINFO = "dataIdInfo";
    public static final String ID_CITATION = "idCitation";
    public static final String RES_TITLE = "resTitle";
    /**
     * This path resolves to dataIdInfo/idCitation/resTitle.
     */
    public static final String ITEMINFO_TITLE =
            Metadata.DATATIDINFO + "/" + Metadata.ID_CITATION + "/" + Metadata.RES_TITLE;
    public static final String ITEMINFO_TITLE_FGDC = "idinfo/citation/citeinfo/title";
    public static final String ITEMINFO_TYPE = "distInfo/distFormat/formatName";
    public static final String ITEMINFO_TYPE_ISO = "distInfo/distributor/distorFormat/formatName";
    public static final String ITEMINFO_TYPE_FGDC = "idinfo/natvform";
    public static final String BINARY = "Binary";
    public static final String THUMBNAIL = "Thumbnail";
    public static final String DATA = "Data";
    public static final String ITEMINFO_THUMB = BINARY + "/" + THUMBNAIL + "/" + DATA;
    public static final String ESRIPICTURE_TYPE = "EsriPropertyType";
    public static final String ESRIPICTURE = "Picture";
    public static final String ESRIPICTUREX = "PictureX";
    public static final String ITEMINFO_THUMB_OLD =
            "idinfo/browse[@" + "BrowseGraphicType" + " = '" + THUMBNAIL + "']" + "/browseem";
    public static final String ITEMINFO_THUMB_OLDER = "idinfo/browse/browseem";

    public static final String SEARCHKEYS = "searchKeys";
    public static final String KEYWORD = "keyword";
    public static final String ITEMINFO_TAGS =
            Metadata.DATATIDINFO + "/" + Metadata.SEARCHKEYS + "/" + Metadata.KEYWORD;
    public static final String ITEMINFO_TAGS_ISO =
            Metadata.DATATIDINFO + "/" + "descKeys" + "/" + Metadata.KEYWORD;
    public static final String ITEMINFO_TAGS_FGDC_T = "idinfo/keywords/theme/themekey";
    public static final String ITEMINFO_TAGS_FGDC_P = "idinfo/keywords/place/placekey";

    public static final String ID_PURP = "idPurp";
    public static final String ITEMINFO_SNIP =
            Metadata.DATATIDINFO + "/" + Metadata.ID_PURP;
    public static final String ITEMINFO_SNIP_FGDC = "idinfo/descript/purpose";
    /**
     * This holds the same path as ITEMINFO_O_DESC_TOOL below.
     */
    public static final String ITEMINFO_SNIP_TOOL = "tool/summary/para";

    public static final String IDABS = "idAbs";
    public static final String ITEMINFO_DESC = Metadata.DATATIDINFO + "/" + Metadata.IDABS;
    public static final String ITEMINFO_DESC_FGDC = "idinfo/descript/abstract";
    public static final String ITEMINFO_O_DESC_TOOL = "tool/summary/para";

    public static final String ITEMINFO_MAX_SCALE = "Esri/scaleRange/maxScale";
    public static final String ITEMINFO_MIN_SCALE = "Esri/scaleRange/minScale";

    public static final String ITEMINFO_SCALE = Metadata.DATATIDINFO + "/dataScale/equScale/rfDenom";

    public static final String ITEMINFO_SRC_SCALE_ISO =
            "dqInfo/dataLineage/dataSource/srcScale/rfDenom";

    public static final String ITEMINFO_SRC_SCALE_FGDC = "dataqual/lineage/srcinfo/srcscale";

    public static final String CREDIT = "idCredit";
    public static final String ID_CREDIT =
            Metadata.DATATIDINFO + "/" + Metadata.CREDIT;

    public static final String ITEMINFO_CONSTRAIN_RESCONST = "resConst";
    public static final String ITEMINFO_CONSTRAIN_CONSTS = "Consts";
    public static final String ITEMINFO_CONSTRAIN_USELIMIT = "useLimit";

    /**
     * This is the relative path resConst/Consts/useLimit with no parent element.
     * ITEMINFO_DATAIDINFO_CONSTRAIN is the same path under dataIdInfo.
     */
    public static final String ITEMINFO_CONSTRAIN = ITEMINFO_CONSTRAIN_RESCONST + "/"
            + ITEMINFO_CONSTRAIN_CONSTS + "/" + ITEMINFO_CONSTRAIN_USELIMIT;

    public static final String ITEMINFO_DATAIDINFO_CONSTRAIN = DATATIDINFO + "/"
            + ITEMINFO_CONSTRAIN_RESCONST + "/" + ITEMINFO_CONSTRAIN_CONSTS + "/"
            + ITEMINFO_CONSTRAIN_USELIMIT;

    /**
     * The document is set by either constructor or by load. The Document constructor stores its
     * argument as given, including null.
     */
    private Document document;

    public Metadata(Document document) {
        this.document = document;
    }

    /**
     * Parse errors propagate out of the constructor, so no instance is created.
     */
    public Metadata(InputStream is) throws Exception {
        load(is);
    }

    /**
     * If parsing throws, the assignment is skipped and any previous document stays in place.
     */
    public void load(InputStream is) throws Exception {
        this.document = XMLUtil.openXMLDocument(is);
    }

    public Document getDocument() {
        return document;
    }
}
