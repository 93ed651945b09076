/*
 * Keeps a sorted set of root data items and routes registration, removal and lookup by path to the
 * root that owns the path, letting each root handle its own subtree. Lookups copy the set to an
 * array and binary search it with a throwaway lookup item built from the path, so they depend on
 * DataItem's ordering. findItems dispatches on the filter type to searches by type, parent,
 * ancestor or id. fromXml rebuilds a dataspace by registering each top-level item element in
 * document order, and toXml writes the roots back out.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class Dataspace {
  /**
   * Only root items live here; nested items are held by their roots. The TreeSet order is what
   * makes the copied arrays valid for binary search, and add rejects an item equal to one already
   * present.
   */
  private SortedSet<DataItem> items = new TreeSet<DataItem>();

  // String constants are kept masked and unmasked when the class is loaded.
  private static final String[] strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode("") };
  
  /**
   * Callers get a read-only view of the live set, so later registrations show through it.
   */
  public Collection<DataItem> getRootItems() {
    return Collections.unmodifiableCollection(this.items);
  }
  
  /**
   * Lists only root item paths, in sorted order, under a single key.
   */
  public JSONObject toRootItemsJson() {
    JSONArray itemPaths = new JSONArray();
    for (DataItem currentItem : this.items)
      itemPaths.put(currentItem.getPath()); 
    JSONObject result = new JSONObject();
    result.put(strings[3], itemPaths);
    return result;
  }
  
  /**
   * Root items go straight into the set, giving EXISTS when an equal one is already there. Other
   * items need their root registered first, else PARENT_NOT_REGISTERED, and that root's own
   * registerItem decides the rest.
   */
  public DataItemRegisterResult registerItem(DataItem item) {
    Args.checkForNull(new Object[] { item });
    if (item.isRootItem())
      return this.items.add(item) ? DataItemRegisterResult.SUCCESS : DataItemRegisterResult.EXISTS; 
    DataItem[] itemsArray = this.items.<DataItem>toArray(new DataItem[0]);
    // toArray on a TreeSet returns its elements in sorted order, which binarySearch requires; a
    // negative index means no root matches.
    int idx = Arrays.binarySearch(itemsArray, toLookupItem(item.getPath()));
    if (idx < 0)
      return DataItemRegisterResult.PARENT_NOT_REGISTERED; 
    return itemsArray[idx].registerItem(item);
  }
  
  public DataItemUnregisterResult unregisterItem(String itemPath) {
    Args.checkForNull(new Object[] { itemPath });
    if (DataItem.isRootItemPath(itemPath)) {
      DataItem[] itemsArray = this.items.<DataItem>toArray(new DataItem[0]);
      int idx = Arrays.binarySearch(itemsArray, toLookupItem(itemPath));
      if (idx < 0)
        return DataItemUnregisterResult.DOES_NOT_EXIST; 
      DataItem item = itemsArray[idx];
      // An item whose total reference count is above zero is kept, so anything still in use cannot
      // be removed.
      if (item.computeTotalRefCount() > 0)
        return DataItemUnregisterResult.HAS_REFERENCES; 
      return this.items.remove(item) ? DataItemUnregisterResult.SUCCESS : DataItemUnregisterResult.DOES_NOT_EXIST;
    } 
    DataItem item = findItemByPath(itemPath);
    if (item == null)
      return DataItemUnregisterResult.DOES_NOT_EXIST; 
    if (item.computeTotalRefCount() > 0)
      return DataItemUnregisterResult.HAS_REFERENCES; 
    // The parent is looked up again from the root, and removeChild returning false is reported as
    // DOES_NOT_EXIST.
    DataItem parentItem = findItemByPath(item.getParentPath());
    return parentItem.removeChild(item) ? DataItemUnregisterResult.SUCCESS : DataItemUnregisterResult.DOES_NOT_EXIST;
  }
  
  public DataItem findItemByPath(String itemPath) {
    Args.checkForNull(new Object[] { itemPath });
    // Normalizing first lets differently written paths reach the same root and descendant.
    itemPath = DataItem.normalizePath(itemPath);
    DataItem[] itemsArray = this.items.<DataItem>toArray(new DataItem[0]);
    int idx = Arrays.binarySearch(itemsArray, toLookupItem(itemPath));
    if (idx < 0)
      return null; 
    // The matched root searches its own subtree, which can still return null.
    return itemsArray[idx].findByPath(itemPath);
  }
  
  public Collection<DataItem> findItems(DataItemFilter filter) {
    Args.checkForNull(new Object[] { filter });
    if (filter.getFilterType() == DataItemFilter.FilterType.TYPES_ONLY)
      return findByTypes(filter);
    if (filter.getFilterType() == DataItemFilter.FilterType.PARENT)
      return findByParent(filter);
    if (filter.getFilterType() == DataItemFilter.FilterType.ANCESTOR)
      return findByAncestor(filter);
    if (filter.getFilterType() == DataItemFilter.FilterType.ID)
      return findById(filter); 
    // Filter types without a branch here yield an empty list.
    return Collections.emptyList();
  }
  
  /**
   * The ancestor itself is left out: only its children, each with whatever getItemsByType returns
   * from it, are collected. An unknown ancestor path gives an empty list.
   */
  private Collection<DataItem> findByAncestor(DataItemFilter filter) {
    DataItem ancestor = findItemByPath(filter.getParentPath());
    if (ancestor == null)
      return Collections.emptyList(); 
    Collection<DataItemType> typesFilter = filter.getTypes();
    Collection<DataItem> matched = ancestor.getChildren();
    List<DataItem> result = new LinkedList<DataItem>();
    for (DataItem currentChild : matched)
      result.addAll(currentChild.getItemsByType(typesFilter)); 
    return result;
  }
  
  private Collection<DataItem> findByParent(DataItemFilter filter) {
    Collection<DataItemType> typesFilter = filter.getTypes();
    Collection<DataItem> result = null;
    String filterParent = filter.getParentPath();
    // An empty parent path selects the root items themselves.
    if (filterParent.equals("")) {
      result = this.items;
    } else {
      DataItem parentItem = findItemByPath(filterParent);
      if (parentItem == null)
        return Collections.emptyList(); 
      result = parentItem.getChildren();
    } 
    // An empty type filter returns the children unfiltered; otherwise only direct children of a
    // listed type are kept, without descending further.
    if (typesFilter.isEmpty())
      return result; 
    Collection<DataItem> filteredResult = new LinkedList<DataItem>();
    for (DataItem currentChild : result) {
      if (typesFilter.contains(currentChild.getType()))
        filteredResult.add(currentChild); 
    } 
    return filteredResult;
  }
  
  /**
   * Collects matches from every root's subtree, in root order.
   */
  private Collection<DataItem> findByTypes(DataItemFilter filter) {
    List<DataItem> result = new LinkedList<DataItem>();
    Collection<DataItemType> typesFilter = filter.getTypes();
    for (DataItem currentItem : this.items)
      result.addAll(currentItem.getItemsByType(typesFilter)); 
    return result;
  }
  
  private Collection<DataItem> findById(DataItemFilter filter) {
    DataItem result = null;
    String reqId = filter.getId();
    // Roots are searched in sorted order and the first hit wins, so the result holds at most one
    // item.
    for (DataItem currentItem : this.items) {
      result = currentItem.findById(reqId);
      if (result != null)
        break; 
    } 
    if (result == null)
      return Collections.emptyList(); 
    return Arrays.asList(new DataItem[] { result });
  }
  
  /**
   * Builds a bare item of type IGNORE purely as a search key; the path is rewritten with the
   * stored pattern before the item is built.
   */
  private DataItem toLookupItem(String path) {
    return (new DataItem.Builder(path.replaceAll(strings[0], strings[1]), DataItemType.IGNORE)).build();
  }
  
  public static JSONObject toComputeTotalRefCountJson(int totalRefCount) {
    JSONObject result = new JSONObject();
    result.put(strings[4], totalRefCount);
    return result;
  }
  
  public static Dataspace fromXml(Document doc) {
    Args.checkForNull(new Object[] { doc });
    Dataspace result = newInstance();
    Element docElement = doc.getDocumentElement();
    List<Element> itemElements = XMLUtil.getChildElements(docElement, XmlNode.ITEM.getName());
    for (Element currentItem : itemElements) {
      DataItem item = DataItem.fromXml(currentItem);
      // Items that fail to register, such as duplicates or non-root items whose root is not yet in
      // the set, are logged and dropped rather than aborting the load.
      if (result.registerItem(item) != DataItemRegisterResult.SUCCESS)
        logger().log(Level.SEVERE, AgsadminLogCode.UNABLE_TO_REG_DATASPACE_ITEM.params(item), new String[0]); 
    } 
    return result;
  }
  
  /**
   * Each root writes itself under the items element, and any failure becomes an AdminException
   * carrying the conversion error message.
   */
  public Document toXml() throws AdminException {
    try {
      Document doc = XMLUtil.createNewXMLDocument(XmlNode.ITEMS.getName());
      Element docElement = doc.getDocumentElement();
      for (DataItem currentItem : this.items)
        currentItem.toXml(docElement); 
      return doc;
    } catch (Exception ex) {
      throw new AdminException(AgsadminLogCode.DATASPACE_XML_CONV_ERROR.message(), ex);
    } 
  }
  
  /**
   * The private constructor forces creation through newInstance or fromXml.
   */
  private Dataspace() {}
  
  public static Dataspace newInstance() {
    return new Dataspace();
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Writes a header with the root count, then each root's deep description on its own line.
    sb.append(strings[2] + this.items.size() + "\n");
    for (DataItem item : this.items)
      sb.append(item.deepToString() + "\n"); 
    return sb.toString();
  }
  
  public static Logger logger() {
    return LoggerFactory.getAdminLogger();
  }

  // Removes the XOR mask from a stored string constant.
  private static String decode(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 49;
          break;
        case 1:
          key = 46;
          break;
        case 2:
          key = 9;
          break;
        case 3:
          key = 101;
          break;
        default:
          key = 88;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
