package com.esri.arcgis.discovery.admin.security.portal;

/**
 * Contains the response to a {@link AddItemRequest}. 
 */
public class AddItemResponse 
{
  private String itemID = null;

  public String getItemID() {
	return itemID;
  }

  public AddItemResponse setItemID(String itemID) {
	this.itemID = itemID;
	return this;
  }
}
