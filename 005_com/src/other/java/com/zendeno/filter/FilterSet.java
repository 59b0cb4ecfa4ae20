/*
 * Holds a named FilterList with a lazily assigned id. On writing it adds id and name attributes
 * after the base content, and on reading it restores them after the base list.
 */
package com.zendeno.filter;

import com.welneria.framework.filedialog.Identifiable;
import com.welneria.framework.filedialog.Named;
import com.zendeno.config.ConfigManager;

import org.jdom2.Element;

public class FilterSet extends FilterList implements Identifiable, Named {
  private static final String ID_ATTR = "id";
  private static final String NAME_ATTR = "name";

  private String id = null;
  private String name = "";

  @Override
  public String getId() {
    // The id is taken from ConfigManager on first request, so writeSettings always stores one,
    // even for a set that was never read.
    if (id == null) {
      id = ConfigManager.getInstance().newSessionId();
    }
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public void writeSettings(Element e) {
    super.writeSettings(e);
    writeAttribute(e, ID_ATTR, getId());
    writeAttribute(e, NAME_ATTR, name);
  }

  @Override
  public void readSettings(Element e) {
    super.readSettings(e);
    // A missing id attribute keeps the current id, possibly null, in which case the next getId
    // call assigns a fresh one.
    id = readString(e, ID_ATTR, id);
    name = readString(e, NAME_ATTR, name);
  }

  @Override
  public String toString() {
    return name;
  }
}
