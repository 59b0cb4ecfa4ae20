package com.zendeno.frontend.export;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.window.BaseFrame;

import java.io.PrintWriter;

import javax.swing.Icon;

abstract public class IconResources implements Cloneable {
  
  public static Icon notAvailableIcon = FrontendUtil.loadImage("not_available_16.png");
  
  public abstract boolean isApplicable(BaseFrame baseFrame);
  
  public abstract String formatValue(BaseFrame baseFrame, String value);
  
  public abstract Icon getIcon(BaseFrame baseFrame);
  
  public abstract ToolbarAction getRenderer(BaseFrame baseFrame);
  
  public abstract IconResources copy();

  /**
   * Writes this resource's rows into the open header table of an HTML export; none by default.
   */
  public void writeHeader(PrintWriter writer) {
  }
}
