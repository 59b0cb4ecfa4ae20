/*
 * Lists the five view modes of the references view, each with a short label and a longer help
 * description. Two modes show a tree per instance, one outgoing and one incoming. The other three
 * show one tree merged over the whole object set, and the last of these keeps only dominating
 * incoming references.
 */
package com.zendeno.frontend.pathtogc;

public enum ReferenceQuery {
  OUTGOING("Outgoing references",
      "This view mode of the references view shows trees of outgoing references "
          + "from the single instances in the current object set. You can navigate to "
          + "other instances in the reference tree."),
  INCOMING("Incoming references",
      "This view mode of the references view shows trees of incoming references "
          + "towards the single instances in the current object set. You can find "
          + "the path to garbage collector views and navigate to other instances in "
          + "the reference tree."),
  MERGED_OUTGOING("Merged outgoing references",
      "This view mode of the references view shows a tree of all outgoing references, "
          + "merged for the current object set. You can navigate to referenced objects "
          + "based on the type of reference."),
  MERGED_INCOMING("Merged incoming references",
      "This view mode of the references view shows a tree of all incoming references, "
          + "merged for the current object set. You can navigate to referenced objects "
          + "or reference holders based on the type of reference."),
  MERGED_DOMINATING("Merged dominating references",
      "This view mode of the reference view shows a tree of all dominating incoming "
          + "references, merged for the current objects. Removing any dominating "
          + "reference makes all associated objects in the current object set eligible "
          + "for garbage collection.");

  /**
   * Returned by toString, so any Swing component that renders a constant through toString shows
   * this text.
   */
  private String label;
  private String description;

  private ReferenceQuery(String label, String desc) {
    this.label = label;
    this.description = desc;
  }

  @Override
  public String toString() {
    return label;
  }

  /**
   * Longer explanation of the mode, kept apart from the label.
   */
  public String getDescription() {
    return description;
  }
}
