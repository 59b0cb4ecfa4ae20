/*
 * OK/Cancel dialog for editing the stored list of JRE configurations in a JvmListPanel. Each time
 * the dialog is shown, the list is reloaded from the options store. Confirming writes the panel's
 * list back only after pending cell edits have been stopped, while cancelling drops the current
 * edit and stores nothing.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.OkCancelDialog;
import com.zendeno.session.ConfigStore;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JreConfigDialog extends OkCancelDialog {
    private static final String settingsKey = "zendeno.generalSettings.jreConfig";
    private static final int WIDTH = 700;
    private static final int HEIGHT = 400;

    /**
     * Any owner that is not an AppFrame is cast to AppDialog, so other window types raise a
     * ClassCastException.
     */
    public static JreConfigDialog create(Window owner) {
        if (owner instanceof AppFrame) {
            return new JreConfigDialog((AppFrame) owner);
        }
        else {
            return new JreConfigDialog((AppDialog) owner);
        }
    }

    private JreConfigDialog(AppDialog owner) {
        super(owner);

        buildDialog();
    }

    private JreConfigDialog(AppFrame owner) {
        super(owner);

        buildDialog();
    }

    protected String getHelpKey() {
        return settingsKey;
    }

    protected String getDialogTitle2() {
        return "Configure JREs";
    }

    private JvmListPanel jreTable;

    protected void createButtons() {
        super.createButtons();

        // The panel is created here and later added by createContent, so building the content
        // relies on createButtons having already run.
        jreTable = new JvmListPanel((JComponent) getContentPane(), true, true);
    }

    protected JComponent createContent() {
        JPanel jPanel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
        jPanel.add(new JLabel("Available JREs:"));
        jPanel.add(jreTable, "grow");
        return jPanel;
    }

    protected int getContentWidth() {
        return WIDTH;
    }

    protected int getContentHeight() {
        return HEIGHT;
    }

    public void setVisible(boolean b) {
        if (b) {
            // The list is reloaded on every show, so changes from an earlier cancelled session are
            // discarded.
            jreTable.setJvmList(ConfigStore.getInstance().getOptionsStore().getJvmConfigurations());
        }
        super.setVisible(b);
    }

    protected void confirm() {
        // If the current cell edit cannot be stopped, the dialog stays open and nothing is saved.
        if (jreTable.stopEditing()) {
            ConfigStore.getInstance().getOptionsStore().setJvmConfigurations(jreTable.getJvmList());
            super.confirm();
        }
    }

    protected void cancel() {
        // Any pending cell edit is dropped before the dialog closes, so no half-edited value
        // reaches the list.
        jreTable.cancelEditing();
        super.cancel();
    }
}
