/*
 * Edits the JRE configurations held in the ConfigManager catalog through a JreTable. Each time the
 * dialog is shown, setVisible reloads the table from the catalog, so changes left over from a
 * cancelled session are replaced. OK writes the table back, and continues with the base OK
 * handling, only when the table input is valid.
 */
package com.zendeno.frontend.integration.jre;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.HelpIcon;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.jre.JreConfig;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The dialog displaying the table of configured JRE configurations.
 */
public class JreConfigDialog extends BaseDialog {
    private static final int DEFAULT_WIDTH = 700;
    private static final int DEFAULT_HEIGHT = 400;

    private JreTable jreTable;

    /**
     * @param w the parent window
     */
    public JreConfigDialog(Window w) {
        super(w);
        initialize();
    }

    /**
     * @return the JRE table
     */
    public JreTable getJreTable() {
        return jreTable;
    }

    @Override
    protected String getTitleText() {
        return FrontendMessages.getMessage("configure.jres.title");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // createContent adds jreTable to the panel, so it needs this method to have run first; the
        // table is given the content pane as its host component.
        jreTable = new JreTable((JComponent) getContentPane(), true, true);
    }

    @Override
    protected JComponent createContent() {
        JPanel panel = new JPanel(new MigLayout("wrap", "[grow]", "[][grow]"));
        panel.add(new JLabel(FrontendMessages.getMessage("available.jres.label")), "split 2");
        // The help text fills {0} with the JVM home column, naming the column to edit instead of
        // adding a duplicate JRE.
        panel.add(new HelpIcon(FrontendMessages.buildHtml("available.jres.description",
                "All columns in the table are editable. If you delete an existing JRE configuration," +
                        " all sessions that currently use the deleted JVM will remain without an associated JVM and" +
                        " will be unusable until you assign them a new one in the application settings.<p>" +
                        "To change an outdated JRE that is used by multiple sessions," +
                        " edit the \"{0}\" column instead of adding a new JRE.</p>")
                .format(JreColumn.JVM_HOME)));
        panel.add(jreTable, "grow");
        return panel;
    }

    @Override
    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    /**
     * Sets the JRE configurations in the table and show the dialog (if true is passed).
     */
    @Override
    public void setVisible(boolean visible) {
        // Only showing reloads the data; hiding leaves the catalog and the table unchanged.
        if (visible) {
            ConfigManager configManager = ConfigManager.getInstance();
            jreTable.setJres(configManager.getCatalog().getJres());
        }
        super.setVisible(visible);
    }

    /**
     * Stores the changed JRE configurations if the table content is valid.
     */
    @Override
    protected void doOk() {
        // With invalid input nothing is stored and super.doOk is skipped, so the user can correct
        // the table.
        if (jreTable.isInputValid()) {
            ConfigManager configManager = ConfigManager.getInstance();
            configManager.getCatalog().setJres(jreTable.getJres());
            super.doOk();
        }
    }

    @Override
    protected void doCancel() {
        // Ends any cell edit still in progress before the base cancel handling runs.
        jreTable.stopEditing();
        super.doCancel();
    }

    /**
     * @return the selected JRE
     */
    public JreConfig getSelectedJre() {
        int[] rows = jreTable.getSelectedRows();
        // Returns a configuration only when exactly one row is selected; no selection or several
        // rows give null.
        if (rows.length == 1) {
            return jreTable.getRow(rows[0]).getConfig();
        }
        return null;
    }
}
