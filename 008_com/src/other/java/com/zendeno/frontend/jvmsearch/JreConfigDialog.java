/*
 * Dialog for editing the configured JREs. Each time it is shown, it loads the list from the shared
 * AnalysisCache JVM settings into a JvmListPanel. It writes the panel's list back only when OK is
 * pressed and the panel's edits validate. Cancel discards in-progress edits, and the next showing
 * reloads from the settings.
 */
package com.zendeno.frontend.jvmsearch;

import com.zendeno.model.AnalysisCache;
import com.sylanex.widgets.BaseFrame;
import com.sylanex.widgets.OwnedDialog;
import com.sylanex.widgets.StartupBaseDialog;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JreConfigDialog extends StartupBaseDialog {

    private static final String jreConfigKey = "zendeno.generalSettings.jreConfig";
    private static final int dialogWidth = 700;
    private static final int dialogHeight = 400;

    private JvmListPanel jrePanel;

    /**
     * Frames get the BaseFrame constructor; any other window is cast to OwnedDialog, so a window
     * of another type throws ClassCastException.
     */
    public static JreConfigDialog forWindow(Window window) {
        if (window instanceof BaseFrame) {
            return new JreConfigDialog((BaseFrame)window);
        }
        return new JreConfigDialog((OwnedDialog)window);
    }

    private JreConfigDialog(OwnedDialog parent) {
        super(parent);
        initDialog();
    }

    private JreConfigDialog(BaseFrame parent) {
        super(parent);
        initDialog();
    }

    @Override
    protected String getPreferenceKey() {
        return jreConfigKey;
    }

    @Override
    protected String getDialogTitle() {
        return "Configure JREs";
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // The panel is built here, after the superclass setup, and createContentPanel adds it, so
        // that method relies on this having run first.
        jrePanel = new JvmListPanel((JComponent)getContentPane(), true, true);
    }

    @Override
    protected JComponent createContentPanel() {
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
        panel.add(new JLabel("Available JREs:"));
        panel.add(jrePanel, "grow");
        return panel;
    }

    @Override
    protected int getDialogWidth() {
        return dialogWidth;
    }

    @Override
    protected int getDialogHeight() {
        return dialogHeight;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Reloading on every show drops edits left over from an earlier cancelled session.
            jrePanel.setJvms(AnalysisCache.getInstance().getJvmSettings().getJvms());
        }
        super.setVisible(visible);
    }

    @Override
    protected void onOk() {
        if (jrePanel.validateEdits()) {
            AnalysisCache.getInstance().getJvmSettings().setJvms(jrePanel.getJvms());
            super.onOk();
        }
    }

    @Override
    protected void onCancel() {
        jrePanel.cancelEdits();
        super.onCancel();
    }

}
