/*
 * Defines a trigger action that carries one free-text description and is registered under the name
 * "addBookmark" through a static descriptor. Validation rejects a blank description, and the
 * description is read from and written to an XML element as the attribute "description".
 */
package com.zendeno.frontend.settings.action;

import org.jdom.Element;

import com.app.core.BuildInfo;
import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.ActionDescriptor;

public class AddBookmarkCommand extends Action2 {
  /**
   * The descriptor's name matches the string passed to the super constructor, so both refer to the
   * same action name.
   */
  public static final ActionDescriptor ADD_BOOKMARK_TYPE = new ActionDescriptor() {
    public String getName() {
      return "addBookmark";
    }

    public Class<? extends Action2> getActionClass() {
      return AddBookmarkCommand.class;
    }
  };

  private String description = "";


  public AddBookmarkCommand() {
    super("addBookmark");
  }

  public BuildInfo getBuildInfo() {
    // Whitespace-only text counts as empty: for example, "   " trims to length 0 and returns the
    // prompt tied to the "description" property. Any other text falls through to the base check.
    if (description.trim().length() == 0)
      return new BuildInfo("Please enter a description.", "description");

    return super.getBuildInfo();
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    // The event fires before the assignment, so it receives both the old value and the new one.
    fireStringChange("description", this.description, description);
    this.description = description;
  }

  public void loadAttributes(Element parent) {
    super.loadAttributes(parent);
    description = getStringAttribute(parent, "description", description);
  }

  public void saveAttributes(Element parent) {
    super.saveAttributes(parent);
    setAttribute(parent, "description", description);
  }
}
