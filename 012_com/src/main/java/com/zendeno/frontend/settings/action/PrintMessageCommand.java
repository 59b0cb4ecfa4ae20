package com.zendeno.frontend.settings.action;

import org.jdom.Element;

import com.app.core.BuildInfo;
import com.zendeno.frontend.triggers.Action2;
import com.zendeno.frontend.triggers.ActionDescriptor;

/**
 * Action that prints a message. The message must not be blank.
 */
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

  public BuildInfo validate() {
    // The error is tied to the "message" property. Whitespace alone does not count as a message.
    if (message.trim().length() == 0)
      return new BuildInfo("Please enter a message.", "message");

    return super.validate();
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    notifyChanged("message", this.message, message);
    this.message = message;
  }

  public void loadFromXml(Element parent) {
    super.loadFromXml(parent);

    // The current value is the default when the attribute is missing.
    message = readString(parent, "message", message);
  }

  public void saveToXml(Element parent) {
    super.saveToXml(parent);

    writeString(parent, "message", message);
  }
}
