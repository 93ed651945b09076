/*
 * Holds the URL, title, type, tags and description of an item to add through the portal. Every
 * field starts as null, and each setter returns the same instance so calls can be chained, as in
 * new AddItemRequest().setTitle(t).setType(k).
 */
package com.esri.arcgis.discovery.admin.security.portal;

/**
 * Represents a request to the portal used to add an item.
 * The item could be of many different types.
 */
public class AddItemRequest 
{
  private String url         = null;
  private String title       = null;
  private String type        = null;
  private String tags        = null;
  private String description = null;

  public String getURL(){
	return url;
  }



public String getDescription() {
	return description;
}

public AddItemRequest setDescription(String description) {
	this.description = description;
	return this;
}



public AddItemRequest setURL(String url) {
	this.url = url;
	return this;
}



public String getTitle() {
	return title;
}



public AddItemRequest setTitle(String title) {
	this.title = title;
	return this;
}



public String getType() {
	return type;
}



public AddItemRequest setType(String type) {
	this.type = type;
	return this;
}



public String getTags() {
	return tags;
}

/**
 * Tags are stored as one String, exactly as given.
 */
public AddItemRequest setTags(String tags) {
	this.tags = tags;
	return this;
}

}
