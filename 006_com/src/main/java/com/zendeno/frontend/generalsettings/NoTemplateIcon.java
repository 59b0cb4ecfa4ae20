/*
 * Table cell renderer that reuses TemplateCellRenderer but supplies the no-template image, loaded
 * once into a shared static field, as its default icon.
 */
package com.zendeno.frontend.generalsettings;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.profiling.TemplateCellRenderer;

import javax.swing.Icon;

public class NoTemplateIcon extends TemplateCellRenderer {
  public static final Icon icon = FrontendUtil.loadImage("no_template_16.png");

  @Override
  protected Icon getDefaultIcon() {
    return icon;
  }
}
