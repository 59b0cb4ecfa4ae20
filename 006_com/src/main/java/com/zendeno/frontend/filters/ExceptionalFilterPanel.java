/*
 * Configures the shared method list panel for the session's exceptional methods: it supplies the
 * explanatory text and icon, binds the list to the session's exceptional method list, passes false
 * for the widget's enabled-by-default flag and wires an action that clears that list. It also
 * registers a help topic once the shared layout is built.
 */
package com.zendeno.frontend.filters;

import com.zendeno.a.methodscript.MethodList;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.config.intercept.methods.ActionCallback;

import javax.swing.Icon;

public class ExceptionalFilterPanel extends AbstractFilterPanel {

  private static final String TOPIC_KEY = "zendeno.sessions.filters.exceptional";
  /**
   * Loaded when the class initializes, so it is ready when the base constructor calls getIcon.
   */
  public static final Icon ICON = FrontendUtil.loadImage("exceptional_32.png");

  public ExceptionalFilterPanel(FilterSettingsPanel d) {
    super(d);
  }

  @Override
  protected String getDescription() {
    return "<html>This list contains methods whose <b>exceptional invocations are split in the call tree</b>. Exceptional invocations are those where the total time spent in the method is much more time than the median time for that method."
    + "<br><br>You can find methods with pronounced exceptional invocations in the <b>method statistics view</b> and add them from there."
    + "<br><br>Exceptional invocations are only recorded if the method call recording type is set to <b>Dynamic Instrumentation</b>.";
  }

  @Override
  protected Icon getIcon() {
    return ICON;
  }

  @Override
  protected MethodList getFilters() {
    return getSettingsPage().getSession2().getExceptionalMethods();
  }

  @Override
  protected boolean isEnabledByDefault() {
    return false;
  }

  @Override
  protected ActionCallback createAddAction() {
    return new ExceptionalAddAction(this);
  }

  @Override
  public String getDuplicateMessage() {
    return "The selected method is already registered for exceptional method recording";
  }

  @Override
  public String getDialogTitle() {
    return TOPIC_KEY;
  }

  @Override
  protected void buildLayout() {
    super.buildLayout();
    // Runs after super.buildLayout, which the base constructor invokes, so help is attached to the
    // finished panel.
    FrontendUtil.enableHelp(this, TOPIC_KEY);
  }
}
