/*
 * Sets up the shared template dialog for filter templates by supplying the singular or plural item
 * label, the filters icon and the help key; FilterPanel opens it through pickTemplate for both
 * opening and saving.
 */
package com.zendeno.frontend.classchooser;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.templates.TemplateDialogBase;
import com.zendeno.frontend.settings.SessionSettingsPage;

import javax.swing.Icon;

public class FilterTemplateStore extends TemplateDialogBase {
  private static final String TEMPLATES_KEY = "zendeno.sessions.filters.templates";

  public FilterTemplateStore( AppDialog parentDialog ) {
    super( parentDialog );
  }

  @Override
  protected String getItemLabel( boolean plural ) {
    return plural ? "filter templates" : "filter template";
  }

  @Override
  protected Icon getDialogIcon() {
    return SessionSettingsPage.filtersIcon;
  }

  @Override
  protected String getHelpKey() {
    return TEMPLATES_KEY;
  }
}
