/*
 * Configures the HTTP server probe: a URL splitting checkbox, a radio group choosing the splitting
 * type (path, servlet script or generic script), edit buttons that open a script dialog per script
 * type, and a full-URL checkbox for events. Controls are chained through enableWith: the type
 * buttons are tied to the splitting checkbox, and each edit button is tied to its type button.
 * refreshFromConfig copies HttpServerProbeSettings into the controls, and saveToConfig writes them
 * back, recording each change first. Script sets are edited in separate dialogs that are cached
 * per splitting type.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.ButtonLayoutUtils;
import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.EnumRadioButtons;
import com.welneria.framework.gui.HelpButton;
import com.welneria.framework.gui.LayoutConstants;
import com.welneria.framework.gui.ResourceStrings;
import com.zendeno.agent.probe.builtin.httpserver.HttpServerProbeSettings;
import com.zendeno.agent.probe.builtin.httpserver.UrlSplittingType;
import com.zendeno.core.Probe;
import com.zendeno.core.probes.ProbeConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.probes.scripts.ProbeScriptsDialog;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class HttpServerSettingsPanel extends ProbeConfigPanel {
  public static final String EDIT_SERVLET_SCRIPTS_BUTTON = "editServletScriptsButton";
  public static final String EDIT_GENERIC_SCRIPTS_BUTTON = "editGenericScriptsButton";
  public static final String FULL_QUERY_CHECKBOX_NAME = "fullQueryForEventsCheckBox";
  public static final String URL_SPLITTING_CHECKBOX_NAME = "urlSplittingCheckBox";
  private JCheckBox fullUrlsBox;
  private EnumRadioButtons<UrlSplittingType> typeRadioGroup;
  private JCheckBox urlSplittingBox;
  /**
   * Holds one dialog per splitting type, created on the first edit and reused afterwards; each
   * reuse reloads it with the current script set.
   */
  private Map<UrlSplittingType, ProbeScriptsDialog> scriptsByType = new HashMap<>();

  public HttpServerSettingsPanel(Probe probe, ProbeConfigView context) {
    super(probe, context);
  }

  @Override
  protected void initComponents() {
    super.initComponents();
    fullUrlsBox = addControl(new JCheckBox(FrontendMessages.getMessage("full.urls.in.events.checkbox")));
    fullUrlsBox.setName(FULL_QUERY_CHECKBOX_NAME);
    urlSplittingBox = addControl(new JCheckBox(FrontendMessages.getMessage("url.splitting.in.call.tree.checkbox")));
    urlSplittingBox.setName(URL_SPLITTING_CHECKBOX_NAME);
    typeRadioGroup = addControl(new EnumRadioButtons<>(UrlSplittingType.values()));
    for (JRadioButton button : typeRadioGroup.getButtons()) ButtonLayoutUtils.styleButton(button);
  }

  @Override
  protected String getColumnConstraints() {
    // Three columns: the splitting checkbox, the type radio button, and a growing column holding
    // the edit button with its help button.
    return "[][][grow]";
  }

  @Override
  protected JComponent buildContent() {
    JPanel panel = (JPanel) super.buildContent();
    panel.add(bindEnabled(urlSplittingBox), "newline, gapleft " + LayoutConstants.INDENT);
    // The PATH button has no script row, so it sits beside the checkbox in the second column with
    // nothing in the third.
    panel.add(wrapWithUrlSplitting(typeRadioGroup.getButton(UrlSplittingType.PATH)));
    addScriptRow(
        panel,
        UrlSplittingType.SCRIPT_SERVLET,
        EDIT_SERVLET_SCRIPTS_BUTTON,
        FrontendMessages.getMessage("http.server.probe.settings.servlet.description"));
    addScriptRow(
        panel,
        UrlSplittingType.SCRIPT_GENERIC,
        EDIT_GENERIC_SCRIPTS_BUTTON,
        FrontendMessages.getMessage("http.server.probe.settings.netty.description"));
    return panel;
  }

  /**
   * Builds one script splitting row. The radio button goes under the PATH button, with skip
   * leaving the first column empty, and the third cell is split between an edit button tied to
   * that radio and a help button. For SCRIPT_SERVLET, for example, the button is named
   * EDIT_SERVLET_SCRIPTS_BUTTON and opens the servlet dialog.
   */
  private void addScriptRow(JPanel panel, UrlSplittingType type, String buttonName, String description) {
    JButton editButton = addControl(new JButton(FrontendMessages.getMessage("edit.scripts.action")));
    editButton.setName(buttonName);
    ButtonLayoutUtils.styleButton(editButton);
    // The listener captures the type, so each button always opens the dialog for its own row.
    editButton.addActionListener(event -> editScripts(type));
    JRadioButton radioButton = typeRadioGroup.getButton(type);
    panel.add(wrapWithUrlSplitting(radioButton), "newline, skip");
    panel.add(wrapWithRadio(editButton, type), "split 2");
    panel.add(
        new HelpButton(
            description
                + FrontendMessages.buildHtml(
                        "http.server.probe.url.splitting",
                        "<p>For a discussion on URL splitting, see the <a href=\"{0}\">help topic on probes</a>.</p>")
                    .format("zendeno.probes"),
            new JComponent[] {radioButton, editButton}));
  }

  @Override
  protected void addExtraControls(JPanel panel) {
    super.addExtraControls(panel);
    panel.add(
        ComponentUtil.enableWith(fullUrlsBox, getRecordEventsCheckBox()),
        "newline, spanx, gapleft " + 2 * LayoutConstants.INDENT);
  }

  /**
   * The generic return keeps the caller's component type, so the result can be passed on without a
   * cast.
   */
  private <C extends JComponent> C wrapWithRadio(C c, UrlSplittingType type) {
    return ComponentUtil.enableWith(c, typeRadioGroup.getButton(type));
  }

  private <C extends JComponent> C wrapWithUrlSplitting(C comp) {
    return ComponentUtil.enableWith(comp, urlSplittingBox);
  }

  @Override
  protected void refreshFromConfig() {
    super.refreshFromConfig();
    HttpServerProbeSettings config = getHttpServerConfig();
    urlSplittingBox.setSelected(config.isUrlSplitting());
    fullUrlsBox.setSelected(config.isFullQuery());
    typeRadioGroup.setSelectedValue(config.getSplittingType());
  }

  @Override
  public void saveToConfig() {
    super.saveToConfig();
    HttpServerProbeSettings config = getHttpServerConfig();
    BuiltInProbesView context = getProbeView();
    // As elsewhere, recordChange receives the stored value before the setter replaces it.
    context.recordChange(urlSplittingBox.isSelected(), config.isUrlSplitting());
    config.setUrlSplitting(urlSplittingBox.isSelected());
    context.recordChange(fullUrlsBox.isSelected(), config.isFullQuery());
    config.setFullQuery(fullUrlsBox.isSelected());
    context.recordChange(typeRadioGroup.getSelectedValue(), config.getSplittingType());
    config.setSplittingType(typeRadioGroup.getSelectedValue());

    // the servlet scripts are active only while servlet script splitting is selected
    getProbeConfig()
        .getScriptSet(HttpServerProbeSettings.getScriptKey(UrlSplittingType.SCRIPT_SERVLET))
        .setActive(typeRadioGroup.isValueSelected(UrlSplittingType.SCRIPT_SERVLET));
  }

  private HttpServerProbeSettings getHttpServerConfig() {
    return (HttpServerProbeSettings) getProbeConfig().getSettings();
  }

  /**
   * Opens the script dialog for a splitting type. The active window is read on every call but used
   * only when the dialog is first created, because computeIfAbsent skips the factory for cached
   * dialogs. The dialog is then loaded with the probe's script set and the definitions for that
   * type's key, and shown. After setVisible returns, changes are applied to the probe view only if
   * the dialog was not canceled and reports changes.
   */
  private void editScripts(UrlSplittingType type) {
    Window w = ResourceStrings.getActiveWindow();
    ProbeScriptsDialog dialog =
        scriptsByType.computeIfAbsent(
            type, t -> new ProbeScriptsDialog(type, w, (ProbeConfigView) getContext()));
    ProbeConfig config = getProbeConfig();
    dialog.loadProbe(
        config.getScriptSet(HttpServerProbeSettings.getScriptKey(type)),
        config.getScriptDefinitions(
            HttpServerProbeSettings.getScriptKey(type),
            getProbeView().getDefinitionNames()));
    dialog.setVisible(true);
    if (!dialog.isCanceled() && dialog.hasChanges()) {
      getProbeView().applyChanges();
    }
  }
}
