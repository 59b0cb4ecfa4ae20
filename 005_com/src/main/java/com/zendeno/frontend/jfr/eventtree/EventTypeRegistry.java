/*
 * Maps JFR event type names to a display label, description and category path read from bundled
 * XML resources. The single instance is created lazily on first use and loads every resource in
 * its constructor. Within each resource, every "type" element with both a name and a label becomes
 * one entry. Later resources replace earlier entries that have the same name. The event tree uses
 * getType as a fallback when the template lacks a label, description or category.
 */
package com.zendeno.frontend.jfr.eventtree;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class EventTypeRegistry {
  private static EventTypeRegistry instance;
  
  /**
   * Created on the first call and reused afterwards.
   */
  public static EventTypeRegistry getInstance() {
    if (instance == null)
      instance = new EventTypeRegistry(); 
    return instance;
  }
  
  private Map<String, EventTypeInfo> types;
  
  private EventTypeRegistry() {
    this.types = new HashMap<>();
    // Order matters: HashMap.put overwrites, so an entry from a later file replaces one from an
    // earlier file with the same type name.
    loadTypes("jfr_8v1.xml");
    loadTypes("jfr_9.xml");
    loadTypes("jfr_11.xml");
    loadTypes("jfr_17.xml");
    loadTypes("jfr_21.xml");
  }
  
  private void loadTypes(String resource) {
    InputStream in = getClass().getResourceAsStream("/com/zendeno/frontend/" + resource);
    SAXBuilder builder = new SAXBuilder();
    try {
      Document document = builder.build(in);
      for (Element typeElem : document.getRootElement().getChildren("type")) {
        String name = typeElem.getAttributeValue("name");
        String label = typeElem.getAttributeValue("label");
        String description = typeElem.getAttributeValue("description");
        String categoryPath = typeElem.getAttributeValue("category");
        // A category such as "A/B" becomes ["A", "B"]; with no category attribute the list is
        // null.
        List<String> categories = (categoryPath != null) ? Arrays.<String>asList(categoryPath.split("/")) : null;
        // Types missing a name or a label are dropped.
        if (name != null && label != null)
          this.types.put(name, new EventTypeInfo(name, label, description, categories)); 
      } 
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }
  
  public EventTypeInfo getType(String name) {
    return this.types.get(name);
  }
  
  public static class EventTypeInfo {
    private final String name;
    
    private final String label;
    
    private final String description;
    
    private final List<String> categories;
    
    public EventTypeInfo(String name, String label, String description, List<String> categories) {
      this.name = name;
      this.label = label;
      this.description = description;
      this.categories = categories;
    }
    
    public String getName() {
      return this.name;
    }
    
    public String getLabel() {
      return this.label;
    }
    
    public String getDescription() {
      return this.description;
    }
    
    public List<String> getCategories() {
      return this.categories;
    }
  }
}
