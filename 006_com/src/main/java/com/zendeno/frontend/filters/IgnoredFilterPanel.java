/*
 * Configures the shared method list panel for the session's ignored methods: it supplies the
 * explanatory text and icon, binds the list to the session's ignored method list, passes true for
 * the widget's enabled-by-default flag and wires an action that resets that list through the
 * session. Help for its topic key is registered once the shared layout exists.
 */
package com.zendeno.frontend.filters;

import com.zendeno.a.methodscript.MethodList;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.config.intercept.methods.ActionCallback;

import javax.swing.Icon;

public class IgnoredFilterPanel extends AbstractFilterPanel {

  private static final String IGNORED_KEY = "zendeno.sessions.filters.ignored";
  public static final Icon ICON = FrontendUtil.loadImage("excessive_overhead_32.png");

  public IgnoredFilterPanel(FilterSettingsPanel d) {
    super(d);
  }

  @Override
  protected String getDescription() {
    return "<html>This list contains methods and classes that should be completely ignored by ZendeNo. The main use cases " +
           "are <b>call site mechanisms of dynamic languages</b> and <b>overhead hot spots</b> that create excessive overhead " +
           "for dynamic instrumentation."
            + "<br><br>During profiling overhead hot spots are indicated in the status bar and at the end of a session you are " +
           "prompted whether to accept them as ignored methods. If you would like to deactivate this feature, please clear " +
           "the list, edit the profiling settings and disable <b>auto-tuning</b> on the \"CPU Profiling\" tab."
            + "<br><br>Ignored methods are only relevant if " +
           "the method call recording type is set to <b>Dynamic Instrumentation</b>.";
  }

  @Override
  protected Icon getIcon() {
    return ICON;
  }

  @Override
  protected MethodList getFilters() {
    // Read on each reset and commit, so the panel always works on the session the settings page
    // currently returns.
    return getSettingsPage().getSession2().getIgnoredMethods();
  }

  @Override
  protected boolean isEnabledByDefault() {
    return true;
  }

  @Override
  protected ActionCallback createAddAction() {
    return new IgnoredAddAction(this);
  }

  @Override
  public String getDuplicateMessage() {
    return "The selected method is already registered as an ignored method";
  }

  @Override
  public String getDialogTitle() {
    return IGNORED_KEY;
  }

  @Override
  protected void buildLayout() {
    super.buildLayout();
    // Done after the inherited layout, which runs inside the base constructor.
    FrontendUtil.enableHelp(this, IGNORED_KEY);
  }
}
