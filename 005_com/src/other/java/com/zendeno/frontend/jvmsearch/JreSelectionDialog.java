/*
 * Dialog for editing the global list of JREs in a table and picking one of them. Each time it is
 * shown it loads the JREs from the global settings into a JvmSearchController. On apply it commits
 * any open cell edit before it writes the edited list back, and on cancel it drops the open edit
 * instead. getSelectedJre reads the table selection. The help text names the JVM_HOME column by
 * its title.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.HelpLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.Jre;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JreSelectionDialog extends AbstractDialog {

    private static final int WIDTH = 700;
    private static final int HEIGHT = 400;

    /**
     * Created in createButtons and placed in the layout by getScaledSavedBounds, so that layout
     * code depends on createButtons having run first.
     */
    private JvmSearchController jvmPanel;

    public JreSelectionDialog(Window owner) {
        super(owner);
        initialize2();
    }

    public JvmSearchController getCredentials() {
        return jvmPanel;
    }

    @Override
    protected String createTitle() {
        return FrontendMessages.getMessage("configure.jres.title");
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        jvmPanel = new JvmSearchController((JComponent)getContentPane(), true, true);
    }

    @Override
    protected JComponent getScaledSavedBounds() {
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
        panel.add(new JLabel(FrontendMessages.getMessage("available.jres.label")), "split 2");
        // {0} is filled with JvmTableColumn.JVM_HOME, whose toString returns the column title, so
        // the text always matches the header the user sees.
        panel.add(new HelpLabel(FrontendMessages.buildHtml("available.jres.description",
                "All columns in the table are editable. If you delete an existing JRE configuration, all sessions " +
                "which currently use the deleted JVM will remain without an associated JVM and will be unusable until " +
                "you assign them a new one in the application settings.<p>" +
                "To change an outdated JRE that is used by multiple sessions, edit the \"{0}\" column instead of adding a new JRE.</p>")
                .format(JvmTableColumn.JVM_HOME)));
        panel.add(jvmPanel, "grow");
        return panel;
    }

    @Override
    protected int getDefaultWidth() {
        return WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return HEIGHT;
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            // The list is reloaded from the global settings on every show, so edits from an
            // earlier cancelled opening are not carried over.
            jvmPanel.setJvms(ConfigManager.getInstance().getGlobalSettings().getJres());
        }
        super.setVisible(b);
    }

    @Override
    protected void applySize() {
        // If the open cell edit cannot be committed, nothing is written to the settings and the
        // base applySize is skipped.
        if (jvmPanel.commitCellEdit()) {
            ConfigManager.getInstance().getGlobalSettings().setJres(jvmPanel.getJvms());
            super.applySize();
        }
    }

    @Override
    protected void cancel() {
        jvmPanel.cancelCellEdit();
        super.cancel();
    }

    public Jre getSelectedJre() {
        int[] rows = jvmPanel.getSelectedRowIndices();
        // Exactly one selected row is required; an empty selection or a selection of several rows
        // returns null.
        if (rows.length == 1) {
            return jvmPanel.getRow(rows[0]).getJre();
        }
        return null;
    }

}
