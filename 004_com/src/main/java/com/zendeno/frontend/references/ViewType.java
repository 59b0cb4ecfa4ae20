/*
 * Reference view choices, each pairing a localized label returned by toString with a fixed key
 * returned by getKey.
 */
package com.zendeno.frontend.references;

import com.zendeno.frontend.FrontendMessages;

public enum ViewType {
  /**
   * Labels are looked up once, when the enum is initialized.
   */
  BIGGEST_OBJECTS(FrontendMessages.getMessage("reference.selection.type.biggest.objects"), "biggestObjects"),
  GRAPH(FrontendMessages.getMessage("reference.selection.type.graph"), "referenceGraph"),
  TREE_INCOMING(FrontendMessages.getMessage("reference.selection.type.tree.incoming"), "referenceTreeIncoming"),
  TREE_OUTGOING(FrontendMessages.getMessage("reference.selection.type.tree.outgoing"), "referenceTreeOutgoing");

  private String label;
  private String key;

  ViewType(String label, String key) {
    this.label = label;
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  @Override
  public String toString() {
    return label;
  }
}
