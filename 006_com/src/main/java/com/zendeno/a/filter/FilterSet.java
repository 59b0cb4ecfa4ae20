/*
 * A filter list with a persisted id and display name, so it can be stored, chosen and referenced
 * by id. The id is taken from the config store on the first getId and then kept. writeTo goes
 * through getId, so every written set carries an id.
 */
package com.zendeno.a.filter;

import com.A.A.B.chooser.Identified;
import com.welneria.framework.filedialog.Named;
import com.zendeno.session.ConfigStore;

import org.jdom2.Element;

public class FilterSet extends FilterList implements Identified, Named {
  private static final String ID_ATTR = "id";
  
  private static final String NAME_ATTR = "name";
  
  private String id = null;
  
  private String name = "";
  
  @Override
  public String getId() {
    if (this.id == null)
      this.id = ConfigStore.getInstance().nextId(); 
    return this.id;
  }
  
  @Override
  public String getName() {
    return this.name;
  }
  
  @Override
  public void setName(String name) {
    this.name = name;
  }
  
  @Override
  public void writeTo(Element element) {
    super.writeTo(element);
    // getId is called rather than reading the field, so a set that was never given an id receives
    // one here before it is written.
    writeString(element, "id", getId());
    writeString(element, "name", this.name);
  }
  
  @Override
  public void readFrom(Element element) {
    super.readFrom(element);
    this.id = readString(element, "id", this.id);
    this.name = readString(element, "name", this.name);
  }
  
  @Override
  public String toString() {
    return this.name;
  }
  
  /**
   * Copies this set's entries into the given root by a serialization round trip.
   */
  public void copyInto(FilterRoot filterRoot) {
    // The root receives the entry list of a separately loaded FilterSet, built from this set's
    // serialized form, rather than this set's own list object.
    String serialized = toXmlString();
    FilterSet filterSet = new FilterSet();
    filterSet.loadFromXml(serialized);
    filterRoot.setEntries(filterSet.getEntries());
  }
}
