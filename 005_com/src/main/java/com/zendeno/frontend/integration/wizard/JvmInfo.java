/*
 * A wizard page where the user picks the JVM type to profile and says whether that JVM is 64-bit,
 * either in a Swing panel or on the console. initComponents creates one radio button per JvmType
 * constant and a checkbox that starts checked. loadDefaults then sets the checkbox's visibility
 * and state from the wizard's platform and the integration's force flag. The console path writes
 * its answers into the same widgets, so getSelectedJvm and is64BitSelected read the result the
 * same way in both modes.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.agent.AgentCommandLine;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.agent.wizard.AppServerIntegration;
import com.zendeno.frontend.agent.wizard.ConfigFileUtil;
import com.zendeno.frontend.agent.wizard.IntegrationWizard;
import com.zendeno.probe.Platform;
import com.zendeno.probe.SystemEnvironment;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JvmInfo extends ConfigFileUtil {

  private final static String className = JvmInfo.class.getName();
  /**
   * Looked up once when the class loads and shared by the panel and the console prompt.
   */
  private final static String jvmLabel = FrontendMessages.getMessage("choose.jvm.for.profiling.label.2");

  private EnumRadioButtonGroup<AgentCommandLine.JvmType> jvmSelector;
  private JCheckBox bit64CheckBox;

  public JvmInfo(IntegrationWizard wizard) {
    super(wizard, className);
    setUp();
  }

  /**
   * Wraps the currently selected enum constant in a new JvmConfig on each call.
   */
  public AgentCommandLine.JvmConfig getSelectedJvm() {
    return new AgentCommandLine.JvmConfig(jvmSelector.getSelected());
  }

  public boolean is64BitSelected() {
    return bit64CheckBox.isSelected();
  }

  @Override
  public String getIndexLabel() {
    return FrontendMessages.getMessage("choose.jvm.index.label");
  }

  @Override
  protected String getHeading() {
    return FrontendMessages.getMessage("choose.jvm.label");
  }

  @Override
  protected void initComponents() {
    super.initComponents();

    // The buttons follow the order of JvmType.values(), which runInConsole also uses to turn an
    // index back into a constant.
    jvmSelector = new EnumRadioButtonGroup<>(AgentCommandLine.JvmType.values());

    bit64CheckBox = new JCheckBox(FrontendMessages.getMessage("64.bit.jvm.checkbox"), true);
  }

  /**
   * Needs the widgets from initComponents. When createSidebar() returns null, the current platform
   * stands in, and noPlatform records that.
   */
  public void loadDefaults() {
    AppServerIntegration type = getWizard().getPlatformPadding();
    Platform platform = getWizard().createSidebar();
    boolean noPlatform = platform == null;
    if (platform == null) {
      platform = Platform.current();
    }
    // The checkbox is shown only when hasAltName() is true. It is selected when hidden, when no
    // platform was given, or else when isSupportedArch() is true. For example, a given platform
    // with hasAltName true and isSupportedArch false leaves it visible and unchecked.
    bit64CheckBox.setVisible(platform.hasAltName());
    bit64CheckBox.setSelected(!platform.hasAltName() || noPlatform || SystemEnvironment.isSupportedArch());
    Boolean is64bit = type.getForceFlag();
    // A non-null force flag overrides the derived state, but only for a visible checkbox; a hidden
    // one stays selected.
    if (is64bit != null && bit64CheckBox.isVisible()) {
      bit64CheckBox.setSelected(is64bit);
    }
  }


  @Override
  public JPanel buildPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));

    panel.add(new MessageLabel(jvmLabel), "growx");
    // Indents the warning by the checkbox width so it lines up under the checkbox text.
    String indent = "gapleft " + ThemeColors.checkBoxWidth;
    jvmSelector.addTo(panel, "newline para", "wrap para");
    panel.add(bit64CheckBox, "newline para");

    // The bold-prefixed warning label is tied to the checkbox through SwingUtils.bindState.
    panel.add(SwingUtils.bindState((Component) new HtmlLabel(SwingLafUtils.toBoldHtml(
        com.zendeno.frontend.FrontendMessages.getMessage("warning.label")) + " " +
        FrontendMessages.getMessage("32.or.64.bit.warning.label")), (JComponent) bit64CheckBox), indent);

    return panel;
  }

  @Override
  public boolean runInConsole(Console console) throws UserCanceledException {
    console.println();
    console.println(jvmLabel);
    // The options are the toString of each JvmType in values() order, with index 0 as the default.
    // The returned index is used directly to index values() on the next line.
    int selection = console.askOption(FrontendMessages.getMessage("profiled.jvm.console"), Arrays.stream(AgentCommandLine.JvmType.values()).map(t -> t.toString()).toArray(String[]::new), null, 0, false, true);
    AgentCommandLine.JvmType selectedType = AgentCommandLine.JvmType.values()[selection];
    jvmSelector.select(selectedType);
    // The 64-bit question is asked only when loadDefaults left the checkbox visible; its default
    // answer is isSupportedArch().
    if (bit64CheckBox.isVisible()) {
      bit64CheckBox.setSelected(console.askYesNo(FrontendMessages.getMessage("profiled.jvm.64.bit.alert"),
          SystemEnvironment.isSupportedArch()));
    }
    return true;
  }

}
