/*
 * Editor panel for defaults used by new sessions: a button that edits the default session, a
 * button that resets it, a default JRE picker and a JDK configuration panel. loadSettings
 * refreshes the picker, selects the stored default JVM and resets the JDK panel. applySettings
 * stores the chosen JRE as default, moves sessions whose JVM id no longer resolves onto it, and
 * then validates and applies the JDK panel. The edit and reset buttons write to ConfigManager at
 * once instead of waiting for apply.
 */
package com.zendeno.frontend.settings;

import com.welneria.b.b.javadoc.JdkPanel;
import com.welneria.framework.gui.EditorComponent;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.application.JdkLibraryPanel;
import com.zendeno.frontend.application.JreSelectionPanel;
import com.zendeno.frontend.panels.MessageBundle;
import com.zendeno.frontend.panels.SessionSettingsDialog;
import com.zendeno.settings.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings3.GeneralSettings;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings.store.JdkProvider;
import com.zendeno.settings3.Jre;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SessionDefaultsPanel extends EditorComponent {

    public static final String EDIT_BUTTON_NAME = "editDefaultsButton";
    public static final String RESET_BUTTON_NAME = "resetDefaultsButton";

    private JButton editButton;
    private JButton resetButton;
    /**
     * Created on the first edit click and reused; the current default session is set on it before
     * each showing.
     */
    private SessionSettingsDialog jreDialog;
    private JdkPanel<JdkInfo> jdkConfigPanel;
    private JreSelectionPanel jrePicker;

    public SessionDefaultsPanel(SettingsDialog parent) {
        super(parent);
        createButtons();
        layoutComponents();
    }

    private void createButtons() {
        editButton = new JButton(MessageBundle.getMessage("edit.default.session.settings.action"));
        editButton.setName(EDIT_BUTTON_NAME);
        editButton.addActionListener(e -> openJreDialog());
        resetButton = new JButton(MessageBundle.getMessage("reset.default.session.settings.action"));
        resetButton.setName(RESET_BUTTON_NAME);
        resetButton.addActionListener(e -> resetDefaults());

        JdkProvider keyBindings = ConfigManager.getInstance().getSettingsStore().getKeyBindings();
        // The same JdkProvider from the settings store is passed as both the second and third
        // argument.
        jdkConfigPanel = new JdkPanel<JdkInfo>(getOwnerWindow(), keyBindings, keyBindings, null, MessageBundle.getMessage("jdk.config.extra.info.label"), null, JdkLibraryPanel.AVAILABLE_JDKS_DESCRIPTION);
        jrePicker = new JreSelectionPanel(getOwnerWindow());
    }

    private void layoutComponents() {
        // One growing column. The JRE panel also takes extra height, while the other two grow only
        // in width.
        setLayout(new MigLayout(" wrap", "[grow]"));
        add(createDefaultSessionPanel(), "growx");
        add(createJrePanel(), "grow");
        add(jdkConfigPanel, "growx");
    }

    private JPanel createDefaultSessionPanel() {
        JPanel content = SwingUtils.createInfoPanel(MessageBundle.getMessage("default.session.title"), MessageBundle.getMessage("general.settings.default.info.label"));
        content.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        content.add(editButton, "wrap para");
        content.add(new HtmlLabel(MessageBundle.getMessage("general.settings.default.reset.info.label")), "growx, wrap para");
        content.add(resetButton);
        return content;
    }

    private JPanel createJrePanel() {
        JPanel content = SwingUtils.createInfoPanel(MessageBundle.getMessage("jres.for.launched.sessions.title"), MessageBundle.getText("session.default.jre", "The selected JRE will be used as a default for new profiling sessions that launch a JVM from ZendeNo."));
        content.setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
        content.add(new JLabel(MessageBundle.getMessage("default.jre.label")));
        content.add(jrePicker, "growx");
        return content;
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        // The refresh comes before selectJre, so the selection is made against the refreshed list.
        jrePicker.refresh();
        GeneralSettings settings = ConfigManager.getInstance().getSettingsStore();
        jrePicker.selectJre(settings.getJvmConfiguration(settings.getDefaultJvmId()));
        jdkConfigPanel.reset();
    }

    @Override
    public boolean applySettings() {
        Jre jre = jrePicker.getSelectedJre();
        // With no JRE selected, the default and the sessions are left as they are and only the JDK
        // step runs.
        if (jre != null) {
            String jreId = jre.getId();
            ConfigManager config = ConfigManager.getInstance();
            GeneralSettings settings = config.getSettingsStore();
            settings.setDefaultJvmId(jreId);
            // if a session previously used a deleted JVM, set the new default JVM
            for (SessionConfig2 session : config.getSessions()) {
                String jvmId = session.getJvmId();
                // Sessions with an empty JVM id are skipped, and any other id that no longer
                // resolves is replaced. Example: a session on id x, with x removed, is moved to
                // the chosen jreId.
                if (!"".equals(jvmId) && settings.getJvmConfiguration(jvmId) == null) {
                    session.setJvmId(jreId);
                }
            }
        }

        // The JRE step runs before validation, so a false return here still leaves the new default
        // JVM id and the session updates in place.
        if (!jdkConfigPanel.validateJdk()) {
            return false;
        }
        jdkConfigPanel.applyChanges();

        return true;
    }

    private void openJreDialog() {
        if (jreDialog == null) {
            jreDialog = new SessionSettingsDialog(getDialog().getParentWindow());
        }
        jreDialog.setSessionConf(ConfigManager.getInstance().getDefaultSession());
        jreDialog.setVisible(true);

        // isCanceled is read after setVisible(true) returns, and a save is started only if the
        // dialog was not canceled.
        if (!jreDialog.isCanceled()) {
            ConfigManager.getInstance().saveAsync();
        }
    }

    private void resetDefaults() {
        // The reset happens immediately and is followed by an information message; it does not
        // wait for OK.
        ConfigManager.getInstance().resetDefaultSession();
        Dialogs.showMessage(this, MessageBundle.getMessage(".default.session.settings.reset.alert"), null, JOptionPane.INFORMATION_MESSAGE);
    }
}
