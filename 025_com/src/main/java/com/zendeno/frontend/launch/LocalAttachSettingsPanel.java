/*
 * Settings page for attaching to locally started JVMs. Three check boxes choose whether
 * unprofiled, already profiled and busy JVMs are listed, and each is stored as a flag on the
 * SessionConfig. An HTML info label explains the session and links to the integration wizard.
 */
package com.zendeno.frontend.launch;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HtmlLabel;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;

import net.miginfocom.swing.MigLayout;

public class LocalAttachSettingsPanel extends AbstractSettingsPanel {

    private JCheckBox notProfiledBox;
    private JCheckBox profiledBox;
    private JCheckBox busyBox;

    public LocalAttachSettingsPanel(PanelContext context) {
        super(context);
    }

    @Override
    public void loadSettings(SessionConfig sessionConfig) {
        super.loadSettings(sessionConfig);
        notProfiledBox.setSelected(sessionConfig.isShowUnprofiledJvms());
        profiledBox.setSelected(sessionConfig.isShowProfiledJvms());
        busyBox.setSelected(sessionConfig.isShowBusyJvms());
    }

    @Override
    public boolean saveSettings(SessionConfig sessionConfig, boolean hasTemplateHotspots) {
        // Writes only the three flags and returns true without calling the base saveSettings,
        // while loadSettings does call the base first.
        sessionConfig.setShowUnprofiledJvms(notProfiledBox.isSelected());
        sessionConfig.setShowProfiledJvms(profiledBox.isSelected());
        sessionConfig.setShowBusyJvms(busyBox.isSelected());
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        notProfiledBox = new JCheckBox(FrontendMessages.getMessage("attach.jvm.not.profiled"));
        profiledBox = new JCheckBox(FrontendMessages.getMessage("attach.jvm.profiled"));
        busyBox = new JCheckBox(FrontendMessages.getMessage("attach.jvm.busy"));
    }

    @Override
    public boolean validateSettings() {
        // At least one JVM type must be checked. invalidData gets the alert and the first check
        // box as the component it concerns.
        if (!notProfiledBox.isSelected() && !profiledBox.isSelected() && !busyBox.isSelected()) {
            invalidData(FrontendMessages.getMessage("select.type.of.jvms.alert"), notProfiledBox);
            return false;
        }

        return true;
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        SwingLafUtils.setTitledBorder(this, FrontendMessages.getMessage("local.attach.title"));
        // Single growing column; the row constraints put unrelated-size gaps above and below the
        // content.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", "unrel[]unrel"));

        // buildHtml takes a key plus English text, and format fills the {0} placeholder in the
        // link target with "wizard".
        HtmlLabel info = new HtmlLabel(FrontendMessages.buildHtml("local.attach.info", "When you start this session, a list of locally started JVMs is shown.<p>Note that it is more efficient to run an <a href=\"{0}\">integration wizard</a>. It will modify the start script so that the profiling agent is loaded at startup.</p>").format("wizard"));
        add(createInfoPanel(info), "growx");
    }
}
