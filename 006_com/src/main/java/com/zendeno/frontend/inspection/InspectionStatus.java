/*
 * States an inspection can be in. Each has a label, an optional action description, an optional
 * working icon and a status icon, all loaded once when the enum is initialised.
 */
package com.zendeno.frontend.inspection;

import com.zendeno.frontend.FrontendUtil;

import javax.swing.ImageIcon;

public enum InspectionStatus
{
  NONE("Not calculated", "Calculate inspection and create a new object set", "status_working_16.png", "status_none_16.png"), 
  /**
   * WORKING has no description and no working icon, so getDescription and getWorkingIcon return
   * null for it.
   */
  WORKING("Calculating ...", null, null, "status_working_16.png"), 
  CALCULATED("Calculated", "Show calculated results in a new object set", "goto_16.png", "status_ok_16.png");
  
  private String label;
  private String description;
  private ImageIcon workingIcon;
  private ImageIcon statusIcon;
  
  private InspectionStatus(String label, String description, String workingIconName, String statusIconName)
  {
    this.label = label;
    this.description = description;
    // A null working icon name skips loading and leaves workingIcon null.
    if (workingIconName != null) {
      workingIcon = FrontendUtil.loadImage(workingIconName);
    }
    statusIcon = FrontendUtil.loadImage(statusIconName);
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public ImageIcon getWorkingIcon()
  {
    return workingIcon;
  }
  
  public ImageIcon getStatusIcon()
  {
    return statusIcon;
  }
  
  @Override
  public String toString()
  {
    return label;
  }
}
