/*
 * Table of JDK rows used by JdkConfigDialog. The static block registers three String cell editors,
 * each under its own editor context. addJdk asks for a directory, checks it with install4j's
 * JVMLocator, fills version, JRE flag, home and a derived name, and appends a row. setJdks and
 * getJdks convert between the registry's config list and the table's rows.
 */
package com.A.B.C.jdk;

import com.app.common.AppContext;
import com.app.common.config.ConfigStore;
import com.app.common.ui.LineStyle;
import com.app.common.ui.table.ColumnDef;
import com.app.common.ui.table.RowTableModel;
import com.app.common.ui.table.TablePanel;
import com.app.common.util.Flags;
import com.app.editor.code.model.JdkInfo;
import com.app.editor.code.model.JdkRegistry;
import com.install4j.runtime.installer.platform.JVMLocator;
import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.TextFieldCellEditor;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.CellEditor;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class JdkTablePanel<C extends JdkInfo> extends TablePanel<JdkRow<C>>
{
    /**
     * Context under which a plain text field edits String cells.
     */
    public final static EditorContext PLAIN_STRING_CONTEXT = new EditorContext("plainString");

    /**
     * Shared by all panels: the parent of the last chosen directory, where the next chooser starts
     * when no file is given.
     */
    private static File lastDirectory;
    private JdkRegistry<C> jdkRegistry;

    public JdkTablePanel(Component owner, JdkRegistry<C> jdkRegistry)
    {
        super(owner);
        this.jdkRegistry = jdkRegistry;
    }

    static {
        CellEditorManager.registerEditor(String.class, new CellEditorFactory() {
            @Override
            public CellEditor create()
            {
                return new JdkPathEditor();
            }
        }, JdkPathEditor.CONTEXT);

        CellEditorManager.registerEditor(String.class, new CellEditorFactory() {
            @Override
            public CellEditor create()
            {
                return new JdkHomeEditor();
            }
        }, JdkHomeEditor.CONTEXT);

        /*
         * Plain text field editor for strings, registered under its own context.
         */
        CellEditorManager.registerEditor(String.class, new CellEditorFactory() {
            @Override
            public CellEditor create()
            {
                return new TextFieldCellEditor(String.class);
            }
        }, PLAIN_STRING_CONTEXT);
    }

    public JdkRow<C> addJdk(String name)
    {
        // A new config comes from the registry, but it is dropped unless a directory is chosen and
        // passes configureJdk.
        C jdkConfig = jdkRegistry.getConfig().createJdk();
        String jdkHome = chooseDirectory(null, "Choose JDK home directory");
        if(jdkHome == null || !configureJdk(jdkHome, jdkConfig)) return null;

        // A given name overrides the label derived in configureJdk; null keeps it.
        if(name != null) {
            jdkConfig.setName(name);
        }

        JdkRow<C> row = new JdkRow<C>(jdkConfig, this);
        appendRow(row);
        afterChange();
        return row;
    }

    public String chooseDirectory(File selectedFile, String title)
    {
        // With no file given, the chooser starts in lastDirectory.
        JFileChooser chooser = new LineStyle((selectedFile == null || selectedFile.length() == 0) ? lastDirectory
                : selectedFile);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(title);
        int result = chooser.showDialog(getOwnerWindow(), "Choose");
        if(result == JFileChooser.APPROVE_OPTION) {
            selectedFile = chooser.getSelectedFile();
            // A choice that is missing or not a directory counts as cancelled.
            if(selectedFile.exists() && selectedFile.isDirectory()) {
                lastDirectory = selectedFile.getParentFile();
                return selectedFile.getAbsolutePath();
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    public boolean configureJdk(String jdkHome, C jdkConfig)
    {
        JVMLocator.JVMLocation jvmLocation = JVMLocator.getJVMLocation(new File(jdkHome));

        // A null location means JVMLocator found no runtime in the directory; an error is shown
        // and nothing is set.
        if(jvmLocation == null) {
            AppContext.getInstance().showMessage(this,
                                                   "<html>The directory<br><br><b>" + jdkHome +
                                                           "</b><br><br>does not contain a valid JRE or JDK.", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        jdkConfig.setVersion(jvmLocation.getVersion());
        // The JRE flag is the inverse of the locator's JDK flag.
        jdkConfig.setJre(!jvmLocation.isJDK());
        jdkConfig.setHome(jdkHome);

        // Only a config without a name gets the derived label.
        if(jdkConfig.getName().length() == 0) {
            jdkConfig.setName(formatJdkLabel(jdkConfig));
            System.out.println("jdkConfig = "+jdkConfig.getName());
            ConfigStore.save(jdkConfig, getJdks());
        }

        // A JRE only causes a warning; it is still accepted and true is returned.
        if(jdkConfig.isJre() && !Flags.isJdkCompletionEnabled()) {
            AppContext.getInstance().showMessage(this,
                                                   "<html>The directory<br><br><b>" + jdkHome +
                                                           "</b><br><br>contains a JRE.<br><br>Please note that full code completion functionality "
                                                           + "requires a JDK.", JOptionPane.WARNING_MESSAGE);
        }

        return true;
    }

    /**
     * Keeps at most the first two dotted parts of the version, e.g. "1.8.0_292" gives "JDK 1.8",
     * "17" gives "JDK 17", "11.0" gives "JDK 11.0".
     */
    private String formatJdkLabel(C jdkConfig)
    {
        String version = jdkConfig.getVersion();
        String prefix = jdkConfig.isJre() ? "JRE " : "JDK ";
        int firstDot = version.indexOf('.');
        if(firstDot < 0) return prefix + version;

        int secondDot = version.indexOf('.', firstDot + 1);
        if(secondDot < 0) return prefix + version;
        else return prefix + version.substring(0, secondDot);
    }

    public void setJdks(List<C> configs)
    {
        List<JdkRow<C>> rows = new ArrayList<JdkRow<C>>(configs.size());
        for(C config: configs) {
            rows.add(new JdkRow<C>(config, this));
        }

        setRows(rows);
    }

    public List<C> getJdks()
    {
        ArrayList<C> jdkConfigs = new ArrayList<C>();
        List<JdkRow<C>> rows = (List<JdkRow<C>>) getRows();
        jdkConfigs.ensureCapacity(rows.size());

        for(JdkRow<C> row: rows) {
            jdkConfigs.add(row.getJdk());
        }

        return jdkConfigs;
    }

    @Override
    public ColumnDef[] getColumns()
    {
        return JdkColumn.values();
    }

    @Override
    protected void onAdd()
    {
        // A new row gets no forced name, and editing starts in its name cell so the user can
        // change the derived label.
        JdkRow<C> row = addJdk(null);
        if(row != null) {
            editCell(row, JdkColumn.NAME.ordinal());
        }
    }

    @Override
    protected String getItemName(boolean plural)
    {
        return plural ? "JDKs" : "JDK";
    }

    public void refreshRow(JdkRow<C> jdkRow)
    {
        RowTableModel tableModel = getTableModel();
        // Only the Java version cell of the row is repainted.
        tableModel.fireTableCellUpdated(tableModel.getRowIndex(jdkRow), JdkColumn.JAVA_VERSION.ordinal());
    }

    public boolean hasJdkNamed(String jdkName)
    {
        for(JdkRow<C> jdkRow: getRows()) {
            // Names are compared exactly, including case.
            if(jdkRow.getJdk().getName().equals(jdkName)) return true;
        }

        return false;
    }
}
