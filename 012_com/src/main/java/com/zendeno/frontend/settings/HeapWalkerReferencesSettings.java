/*
 * Settings for the heap walker's reference view. They add one object-ID display flag, which is
 * saved and loaded after the ViewSettings keys through the writeExtra and readExtra hooks.
 */
package com.zendeno.frontend.settings;

import org.jdom.Element;

public final class HeapWalkerReferencesSettings extends ViewSettings {
  private boolean showObjectIds = false;

  public HeapWalkerReferencesSettings() {
    // The view key is a static constant, so it can be passed to the superclass before this
    // object's own fields are set.
    super(heapWalkerReferencesViewKey);
  }

  public boolean isShowObjectIds() {
    return showObjectIds;
  }

  public void setShowObjectIds(boolean showObjectIds) {
    this.showObjectIds = showObjectIds;
  }


  //----- Save and load routines

  private static final String heapWalkerReferencesViewKey = "heapWalkerReferencesView",
                              showObjectIdsKey = "showObjectIds";

  protected void writeExtra(Element parent) {
    super.writeExtra(parent);
    writeBoolean(parent, showObjectIdsKey, showObjectIds);
  }

  protected void readExtra(Element parent) {
    super.readExtra(parent);
    showObjectIds = readBoolean(parent, showObjectIdsKey, showObjectIds);
  }
}
