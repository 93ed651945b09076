package com.esri.arcgis.discovery.admin.site;

/** Where a message of a site import comes from; the files name no source yet. */
public enum ImportOpMsgSource {
}
