package com.zendeno.frontend.classchooser;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.templates.TemplateStore;
import com.zendeno.frontend.settings.SessionSettingsPage;

import javax.swing.Icon;

/**
 * Template store for filter lists; the key identifies where these templates are kept.
 */
public class FilterTemplateStore extends TemplateStore {
  /**
   * Changing this key would separate the store from the templates saved under the old key.
   */
  private static final String TEMPLATES_KEY = "zendeno.sessions.filters.templates";

  public FilterTemplateStore( AppDialog parentDialog ) {
    super( parentDialog );
  }

  @Override
  protected String getItemName( boolean plural ) {
    return plural ? "filter templates" : "filter template";
  }

  @Override
  protected Icon getIcon() {
    return SessionSettingsPage.filtersIcon;
  }

  @Override
  protected String getKey() {
    return TEMPLATES_KEY;
  }
}
