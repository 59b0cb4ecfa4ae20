/*
 * Operations ProbeViewPanel needs from each of its views, which it casts to this type to repaint
 * them, set highlighting, and apply or load results.
 */
package com.zendeno.frontend.probe;

import com.zendeno.core.model2.ProfileData;
import com.zendeno.frontend.export.ExportView;

import java.util.Properties;

public abstract interface SelectableView
{
  public abstract void repaintView();

  public abstract void setHighlighted(boolean highlighted);

  public abstract void applyResults(ProfileData profileData);

  public abstract void loadResults(ProfileData profileData);

  public abstract ExportView getFileChooser();

  public abstract boolean applyProperties(Properties properties);
}
