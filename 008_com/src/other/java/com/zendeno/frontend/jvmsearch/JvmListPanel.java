/*
 * Table panel listing JVM configurations, one JvmTableModel row each, with add, remove and a
 * search button that opens JvmSearchWizard. New or edited home directories go through
 * chooseJvmHome and validateJvm. validateJvm runs JvmChecker with this panel's parent component
 * and then registers the JVM through JvmRegistry against the current rows. setJvms and getJvms
 * convert between configuration lists and rows. Rows compare their ids with currentJvmName to show
 * the current JVM in bold.
 */
package com.zendeno.frontend.jvmsearch;

import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.CellEditorManager;
import com.zendeno.model.jvm.JvmMode;
import com.zendeno.settings.JvmConfiguration;
import com.sylanex.base.util.JvmRegistry;
import com.sylanex.widgets.ButtonIcons;
import com.sylanex.widgets.ComponentBoxes;
import com.sylanex.base.widgets.DirectoryChooser;
import com.sylanex.widgets.KeyBindingHelper;
import com.sylanex.widgets.OwnedDialog;
import com.sylanex.base.widgets.table.AbstractTablePanel;
import com.sylanex.base.widgets.table.TableColumn;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class JvmListPanel extends AbstractTablePanel<JvmTableModel> {

    private static final KeyStroke searchKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK);

    static {
        // Registered with CellEditorManager once, when the class loads: JvmHomeCellEditor for
        // String cells only in its editor context, and JvmModeCellEditor for every JvmMode cell.
        CellEditorManager.registerEditor(String.class, new CellEditorFactory() {
            @Override
            public CellEditor create() {
                return new JvmHomeCellEditor();
            }
        }, JvmHomeCellEditor.editorContext);

        CellEditorManager.registerEditor(JvmMode.class, new CellEditorFactory() {
            @Override
            public CellEditor create() {
                return new JvmModeCellEditor();
            }
        });
    }

    private JComponent parentComponent;
    private boolean tableVisible;
    private boolean searchButtonVisible;

    protected JButton searchButton;

    /**
     * Static, so the starting directory is shared by every panel; it holds the parent of the last
     * chosen directory.
     */
    private static File lastDirectory;

    /**
     * Compared by JvmTableModel with each row's JVM id to pick the bold style.
     */
    private String currentJvmName = "";

    public JvmListPanel(JComponent parentComponent, boolean tableVisible, boolean searchButtonVisible) {
        super(parentComponent);
        this.parentComponent = parentComponent;
        this.tableVisible = tableVisible;
        this.searchButtonVisible = searchButtonVisible;
        initialize();
    }

    public void setJvms(List<JvmConfiguration> jvms) {
        ArrayList<JvmTableModel> models = new ArrayList<JvmTableModel>(jvms.size());
        for (JvmConfiguration jvm : jvms) {
            models.add(new JvmTableModel(jvm, this));
        }
        setRows(models);
    }

    /**
     * Returns a new list holding the rows' own configuration objects, so edits made in the table
     * are already in them.
     */
    public List<JvmConfiguration> getJvms() {
        List<JvmTableModel> models = getRows();
        ArrayList<JvmConfiguration> configs = new ArrayList<JvmConfiguration>(models.size());
        for (JvmTableModel model : models) {
            configs.add(model.getJvm());
        }
        return configs;
    }

    public String getCurrentJvmName() {
        return currentJvmName;
    }

    public void setCurrentJvmName(String currentJvmName) {
        this.currentJvmName = currentJvmName;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == searchButton) {
            openSearchWizard();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public TableColumn[] getColumns() {
        return JvmColumn.values();
    }

    @Override
    protected void onAddItem() {
        JvmConfiguration jvm = new JvmConfiguration();
        // A cancelled or invalid choice adds nothing; the row is added only after the checker
        // accepts the directory.
        String jvmHome = chooseJvmHome(null);
        if (jvmHome != null) {
            if (validateJvm(jvmHome, jvm)) {
                addRow(new JvmTableModel(jvm, this));
                refreshTable();
            }
        }
    }

    @Override
    protected void createButtons() {
        // Created before super.createButtons runs; its visibility and the table's are applied
        // afterwards.
        searchButton = new JButton(ButtonIcons.SEARCH);
        searchButton.setToolTipText("Search file system for JREs and JDKs" + KeyBindingHelper.keyStrokeText(searchKeyStroke));
        ButtonIcons.styleButton(searchButton);
        super.createButtons();
        searchButton.setVisible(searchButtonVisible);
        getTable().setVisible(tableVisible);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        searchButton.addActionListener(this);
    }

    @Override
    protected void registerKeys() {
        super.registerKeys();
        // Alt+S anywhere in the panel's focused descendants fires the search action, which
        // actionPerformed handles.
        KeyBindingHelper.registerAction(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
                searchButton, this, this,
                searchKeyStroke.getKeyCode(), searchKeyStroke.getModifiers());
    }

    @Override
    protected Box createButtonPanel() {
        return ComponentBoxes.createBox(new Component[] {getTable(), getSearchPanel(), Box.createVerticalStrut(10),
                searchButton, Box.createVerticalGlue(), getAddButton(), getRemoveButton()}, 0);
    }

    @Override
    protected String getItemName(boolean plural) {
        return plural ? "JVMs" : "JVM";
    }

    @Override
    protected boolean isCopyAllowed() {
        return false;
    }

    String chooseJvmHome(File currentHome) {
        // With no current home, the chooser opens at the remembered directory, which is null
        // before the first choice.
        File dir = (currentHome == null) ? lastDirectory : currentHome;
        JFileChooser chooser = new DirectoryChooser(dir);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Choose JDK home directory");
        if (chooser.showDialog(parentComponent, "Choose") == JFileChooser.APPROVE_OPTION) {
            File selectedDir = chooser.getSelectedFile();
            // Returns the absolute path of an existing directory, or null on cancel or a
            // non-directory selection. Each success updates lastDirectory, e.g. choosing /opt/jdk
            // makes the next dialog start in /opt.
            if (selectedDir.exists() && selectedDir.isDirectory()) {
                lastDirectory = selectedDir.getParentFile();
                return selectedDir.getAbsolutePath();
            }
        }
        return null;
    }

    boolean validateJvm(String jvmHome, JvmConfiguration jvm) {
        // restored if the check fails
        String newJvmName = jvm.getName();
        // The home is set before the check and stays set even when the check fails; only the name
        // is put back.
        jvm.setJvmHome(jvmHome);
        if (false == JvmChecker.checkJvm(jvm, parentComponent, false)) {
            jvm.setName(newJvmName);
            return false;
        }
        // Registration is given the current rows, which in onAddItem do not yet include this JVM.
        JvmRegistry.addJvm(jvm, getJvms());
        return true;
    }

    private void openSearchWizard() {
        JvmSearchWizard wizard = new JvmSearchWizard(this);
        // Attaches to the enclosing OwnedDialog; found JVMs are merged into the list only when the
        // wizard was not cancelled.
        wizard.attachTo((OwnedDialog)SwingUtilities.getAncestorOfClass(OwnedDialog.class, parentComponent));
        if (!wizard.isCancelled()) {
            wizard.showCheckResults();
            repaint();
        }
    }

}
