/*
 * Configures a JdkPanelBase for choosing the JDK whose runtime libraries back code completion and
 * script compilation, with JdkOverrideMode as the mode type. The subclass supplies the enum class,
 * the MigLayout row constraints, an explanatory text placed above the mode selector, and JDK as
 * the default mode.
 */
package com.zendeno.frontend.session2;

import com.welneria.codeeditor.config.EditorHost;
import com.welneria.codeeditor.config.ModeHolder;
import com.welneria.codeeditor.jdk.JdkPanelBase;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.util.ModificationListener;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;

import java.awt.Window;

public class JdkSelectionPanel extends JdkPanelBase<JdkInstallation, JdkOverrideMode> {
  public JdkSelectionPanel(Window parent, EditorHost<JdkInstallation> environmentProvider, ModeHolder<JdkOverrideMode> modeProvider, ModificationListener modifiedListener) {
    super(parent, environmentProvider, modeProvider, modifiedListener, null, null, true);
  }

  @Override
  protected Class<JdkOverrideMode> getEnumClass() {
    return JdkOverrideMode.class;
  }

  @Override
  protected String getRowConstraints() {
    // The first row holds the text area. The para gap separates it from the mode selector row,
    // which MigLayout lays out without the grid.
    return "[]para[nogrid]";
  }

  @Override
  protected void addModeControls() {
    add(new PlainTextArea("The runtime libraries of the configured JDK will be used for code completion and script compilation." +
        "You can configure a default JDK in the general settings."),"spanx, growx");
    // Both components span the remaining columns, so each occupies its own row.
    getModeSelector().addTo(this, JdkOverrideMode.DEFAULT, "spanx");
  }

  protected JdkOverrideMode createComponents() {
    return JdkOverrideMode.JDK;
  }

  @Override
  protected JdkOverrideMode getDefaultMode() {
    return createComponents();
  }
}
