/*
 * A settings view that lists the script probes of the current session. onActivate loads them from
 * the session configuration into the list panel. applySettings writes the list items back and
 * always reports success.
 */
package com.zendeno.frontend.probes;

import com.zendeno.settings.probe.ScriptProbeSettings;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.panels.MessageBundle;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.SettingsView;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ScriptProbesPanel extends SettingsView {
  public static final String HELP_KEY = "zendeno.customProbes.scriptProbes";
  /**
   * Looked up once when the class is initialized, then returned by getTitle.
   */
  public static final String scriptProbesViewTitle = MessageBundle.getMessage("script.probes.view.title");

  private ScriptProbesListPanel probesPanel;

  public ScriptProbesPanel(SettingsHost owner) {
    super(owner);
    // The list panel must exist before layoutComponents adds it.
    initProbesList();

    layoutComponents();
    initListeners();
  }

  @Override
  public String getTitle() {
    return scriptProbesViewTitle;
  }

  private void initProbesList() {
    probesPanel = new ScriptProbesListPanel(this);
  }

  private void layoutComponents() {
    // A preferred-height row holds the label and a growing row holds the list.
    setLayout(new MigLayout("fill, insets 0", "[fill]", "[pref]rel[grow,fill]"));

    add(new JLabel(MessageBundle.getMessage("script.probes.in.current.session.label")), "wrap");
    add(probesPanel);

    Dialogs.getHelpManager().registerHelpKey(this, HELP_KEY);
  }

  private void initListeners() {
  }

  @Override
  protected boolean applySettings() {
    // Replaces the session's script probes with the list items, then returns true unconditionally.
    getOwner().getSessionConf().getScriptProbeSettings().setScriptProbes(probesPanel.getItems());
    return true;
  }

  @Override
  public void onActivate() {
    super.onActivate();
    ScriptProbeSettings scriptProbeSettings = getOwner().getSessionConf().getScriptProbeSettings();
    probesPanel.setItems(scriptProbeSettings.getScriptProbes());
  }
}
