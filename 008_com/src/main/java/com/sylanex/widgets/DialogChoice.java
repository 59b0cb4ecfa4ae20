package com.sylanex.widgets;

/** An enum to be used with dialogs that allow "Continue" and "Cancel" as options */
public enum DialogChoice
{
  CONTINUE("Continue"),
  CANCEL("Cancel");

  private String label;

  private DialogChoice(String label)
  {
    this.label = label;
  }

  /**
   * True only for CONTINUE; CANCEL gives false.
   */
  public boolean isContinue()
  {
    return this == CONTINUE;
  }

  @Override
  public String toString()
  {
    // Returns the button label, e.g. "Continue", so the constant can be shown directly as an
    // option.
    return label;
  }
}
