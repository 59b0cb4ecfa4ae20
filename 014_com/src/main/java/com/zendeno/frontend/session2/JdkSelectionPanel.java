package com.zendeno.frontend.session2;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.util.ModifiedListener;
import com.welneria.jdk.config.AbstractJdkPanel;
import com.welneria.jdk.common.provider.EnvironmentProvider;
import com.welneria.jdk.common.provider.ModeProvider;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;

import java.awt.Window;

/**
 * JDK selector for a session, whose JDK is used for code completion and script compilation.
 */
public class JdkSelectionPanel extends AbstractJdkPanel {
  public JdkSelectionPanel(Window parent, EnvironmentProvider<JdkInstallation> environmentProvider, ModeProvider<JdkOverrideMode> modeProvider, ModifiedListener modifiedListener) {
    super(parent, environmentProvider, modeProvider, modifiedListener,null, true);
  }

  @Override
  protected Class<JdkOverrideMode> getEnumClass() {
    return JdkOverrideMode.class;
  }

  @Override
  protected String getRowConstraints() {
    // A paragraph gap separates the description row from the selection row.
    return "[]para[nogrid]";
  }

  @Override
  protected void addContent() {
    add(new PlainTextArea("The runtime libraries of the configured JDK will be used for code completion and script compilation." +
        "You can configure a default JDK in the general settings."),"spanx, growx");
    add(getSelectionCombo().getOptionComponent(JdkOverrideMode.DEFAULT),"spanx");
  }

  /**
   * Despite its name, this only returns the default mode, which is JDK. It overrides nothing in
   * the panel setup.
   */
  protected JdkOverrideMode createComponents() {
    return JdkOverrideMode.JDK;
  }

  /**
   * The initial selection is the JDK mode.
   */
  @Override
  protected Enum getDefaultSelection() {
    return createComponents();
  }
}
