/*
 * Trigger action that records a snapshot file name and a numbered flag, checks that a file name
 * was entered, and persists both values as the attributes file and number.
 */
package com.zendeno.action;

import org.jdom2.Element;

import com.welneria.framework.config.ValidationError;
import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

public class SaveSnapshotAction extends TriggerAction
{
  public static final ActionFactory descriptor = new SaveSnapshotDescriptor();

  private String file;
  private boolean numbered;

  public SaveSnapshotAction()
  {
    super("saveSnapshot");

    this.file = "";
    this.numbered = false;
  }

  @Override
  public ValidationError validate()
  {
    // A blank or whitespace-only name fails here, before the superclass validation runs. The
    // returned error names the file field.
    if (file.trim().length() == 0)
      return new ValidationError("Please enter a snapshot file.", "file");
    return super.validate();
  }

  public String getFile()
  {
    return file;
  }

  public void setFile(String file)
  {
    // Listeners receive the old and new value before the field changes.
    notifyStringChange("file", this.file, file);
    this.file = file;
  }

  public boolean isNumbered()
  {
    return numbered;
  }

  public void setNumbered(boolean numbered)
  {
    notifyBooleanChange("number", this.numbered, numbered);
    this.numbered = numbered;
  }

  @Override
  public void readSettings(Element e)
  {
    super.readSettings(e);
    file = readString(e, "file", file);
    numbered = readBoolean(e, "number", numbered);
  }

  @Override
  public void writeSettings(Element e)
  {
    super.writeSettings(e);
    writeAttribute(e, "file", file);
    writeAttribute(e, "number", numbered);
  }
}
