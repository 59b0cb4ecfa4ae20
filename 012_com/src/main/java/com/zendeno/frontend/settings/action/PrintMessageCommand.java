/*
 * Defines the "printMessage" action, which holds one message string. getBuildInfo refuses an empty
 * or whitespace-only message, and the message is persisted as the XML attribute "message" after
 * the base attributes.
 */
package com.zendeno.frontend.settings.action;

import org.jdom.Element;

import com.app.core.BuildInfo;
import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.ActionDescriptor;

public class PrintMessageCommand extends Action2 {
  public static final ActionDescriptor PRINT_MESSAGE_TYPE = new ActionDescriptor() {
    public String getName() {
      return "printMessage";
    }

    public Class<? extends Action2> getActionClass() {
      return PrintMessageCommand.class;
    }
  };

  private String message = "";


  public PrintMessageCommand() {
    super("printMessage");
  }

  public BuildInfo getBuildInfo() {
    // For example, a message of "  " trims to length 0 and returns the prompt tied to "message".
    // Non-blank text defers to the base result.
    if (message.trim().length() == 0)
      return new BuildInfo("Please enter a message.", "message");

    return super.getBuildInfo();
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    // The change is announced with the old value before it is overwritten.
    fireStringChange("message", this.message, message);
    this.message = message;
  }

  public void loadAttributes(Element parent) {
    super.loadAttributes(parent);

    // The existing message is passed as the fallback value.
    message = getStringAttribute(parent, "message", message);
  }

  public void saveAttributes(Element parent) {
    super.saveAttributes(parent);

    setAttribute(parent, "message", message);
  }
}
