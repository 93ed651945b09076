/*
 * Holds one feed entry: published date, title, description, link and author. The static toJSON
 * methods turn one entry or an array of entries into JSON objects. An array becomes an "events"
 * JSON array, one object per entry in the same order.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.util.Date;

public class Event
{
  /**
   * Fixed event labels for machines, clusters, folders, services, directories and data items;
   * nothing in this class reads them.
   */
  public static final String EVENT_MACHINE_CONFIG = "Machine Configured";
  public static final String EVENT_MACHINE_REG = "Machine Registered";
  public static final String EVENT_MACHINE_UNREG = "Machine Unregistered";
  public static final String EVENT_MACHINE_EDITED = "Machine Configuration Edited";
  public static final String EVENT_CLUSTER_CREATED = "Cluster Created";
  public static final String EVENT_CLUSTER_UPDATED = "Cluster Updated";
  public static final String EVENT_CLUSTER_STARTED = "Cluster Started";
  public static final String EVENT_CLUSTER_STOPPED = "Cluster Stopped";
  public static final String EVENT_CLUSTER_DELETED = "Cluster Deleted";
  public static final String EVENT_FOLDER_CREATED = "Folder Created";
  public static final String EVENT_FOLDER_DELETED = "Folder Deleted";
  public static final String EVENT_SERVICE_CREATED = "Service Created";
  public static final String EVENT_SERVICE_DELETED = "Service Deleted";
  public static final String EVENT_SERVICE_STARTED = "Service Started";
  public static final String EVENT_SERVICE_STOPPED = "Service Stopped";
  public static final String EVENT_SERVICE_EDITED = "Service Edited";
  public static final String EVENT_DIRECTORY_REG = "Directory Registered";
  public static final String EVENT_DIRECTORY_UNREG = "Directory Unregistered";
  public static final String EVENT_DATA_UPLOADED = "Data Item Uploaded";
  public static final String EVENT_DATA_DELETED = "Data Item Deleted";
  /**
   * JSON key names; toJSON writes string literals equal to these values.
   */
  public static final String EVENTS = "events";
  public static final String EVENT = "event";
  public static final String PUBLISHED_DATE = "publishedDate";
  public static final String TITLE = "title";
  public static final String DESCRIPTION = "description";
  public static final String LINK = "link";
  public static final String AUTHOR = "author";
  /**
   * Null until set. toJSON calls toString on it, so it must be set before conversion.
   */
  private Date publishedDate = null;
  /**
   * Text fields start empty, so an unset field is written as an empty string.
   */
  private String title = "";
  private String description = "";
  private String link = "";
  private String author = "";

  public Date getPublishedDate() {
    return this.publishedDate;
  }
  public void setPublishedDate(Date dt) {
    this.publishedDate = dt; }

  public String getTitle() {
    return this.title; }
  public void setTitle(String t) { this.title = t; }

  public String getDescription() {
    return this.description; }
  public void setDescription(String d) { this.description = d; }

  public String getLink() {
    return this.link; }
  public void setLink(String l) { this.link = l; }

  public String getAuthor() {
    return this.author; }
  public void setAuthor(String a) { this.author = a; }

  /**
   * The date is written in Date.toString form, using the JVM's default time zone. Every other
   * field is copied as it is.
   */
  public static JSONObject toJSON(Event event)
  {
    Args.checkForNull(new Object[] { event });

    JSONObject j = new JSONObject();
    j.put("publishedDate", event.getPublishedDate().toString());
    j.put("author", event.getAuthor());
    j.put("title", event.getTitle());
    j.put("description", event.getDescription());
    j.put("link", event.getLink());

    return j;
  }

  /**
   * The array's elements are what checkForNull receives as arguments. An empty array yields an
   * object whose "events" array is empty.
   */
  public static JSONObject toJSON(Event[] eventArr)
  {
    Args.checkForNull((Object[])eventArr);
    JSONObject result = new JSONObject();
    JSONArray eventArray = new JSONArray();
    Event[] arr = eventArr; int len = arr.length;
    for (int i = 0; i < len; i++) { Event event = arr[i];
      eventArray.put(toJSON(event));
    }
    result.put("events", eventArray);
    return result;
  }
}
