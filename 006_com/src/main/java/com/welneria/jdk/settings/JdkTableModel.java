package com.welneria.jdk.settings;

import com.welneria.editor.settings.JavaOptions;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.framework.AppFramework;
import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.grid.editing.ColumnSpecSource;
import com.welneria.framework.gui.grid.editing.ExpandableTablePanel;
import com.welneria.framework.gui.grid.editing.SpecTableModel;
import com.welneria.framework.platform.SystemUtil;
import com.welneria.framework.filedialog.NameUtils;
import com.welneria.framework.filedialog.Named;
import com.install4j.runtime.installer.platform.JVMLocator;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.EditorContext;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Table panel for the list of configured JDKs.
 */
public class JdkTableModel
    extends ExpandableTablePanel
{
    public static final EditorContext PLAIN_STRING_CONTEXT        = new EditorContext("plainString");
    private static File               lastDirectory;
    private SettingsHolder          jdkRegistry;

    /**
     * Constructor.
     *
     * @param owner
     *        the owning component
     * @param jdkRegistry
     *        contains the jdk settings
     */
    public JdkTableModel(Component owner, SettingsHolder jdkRegistry)
    {
        super(owner);

        this.jdkRegistry = jdkRegistry;
    }

    /**
     * Add a new JDK chosen by the user.
     *
     * @param proposedName
     *        name for the new JDK, or null to derive one
     * @return the new row, or null if no valid JDK was chosen
     */
    public JdkEntryRow addJdk(String proposedName)
    {
        // Each call yields the JDK object that the new row edits.
        JavaOptions jdk = jdkRegistry.getEditorSettings().getOptions();
        String   javaHome = chooseDirectory(null, "Choose JDK home directory");

        if ((javaHome == null) || !applyJavaHome(javaHome, jdk))
        {
            return null;
        }

        if (proposedName != null)
        {
            jdk.setName(proposedName);
        }

        JdkEntryRow newRow = new JdkEntryRow(jdk, this);

        appendRow(newRow);
        // Called after appending so the panel shows the new row.
        onReload();

        return newRow;
    }

    /**
     * Set the list of configured JDKs.
     *
     * @param jdks
     *        the list of configured JDKs
     */
    public void setRows2(List jdks)
    {
        List rows = new ArrayList(jdks.size());

        for (Object object : jdks)
        {
            rows.add(new JdkEntryRow((JavaOptions)object, this));
        }

        setRows(rows);
    }

    /**
     * Get the list of configured JDKs.
     *
     * @return the list of configured JDKs
     */
    public List getJdks()
    {
        List rows = getChildRows();
        List jdks = new ArrayList(rows.size());

        for (Object object : rows)
        {
            jdks.add(((JdkEntryRow)object).getJdk());
        }

        return jdks;
    }

    /**
     * Get the column definitions for the table.
     *
     * @return the column definitions for the table
     */
    public ColumnSpecSource[] getColumnDefs()
    {
        return JdkColumn.values();
    }

    /**
     * Adds a new JDK and starts editing its name.
     */
    public void onActivate()
    {
        // A new row goes straight into name editing so the derived name can be changed at once.
        JdkEntryRow newRow = addJdk(null);

        if (newRow != null)
        {
            startEditing(newRow, JdkColumn.NAME.ordinal());
        }
    }

    /**
     * Get the name of an item to use in messages.
     *
     * @param plural
     *        true to get the plural item name, false to get the single item name
     *
     * @return the name of an item to use in messages
     */
    public String getItemLabel(boolean plural)
    {
        return plural ? "JDKs" : "JDK";
    }

    /**
     * Show the file chooser dialog.
     *
     * @param currentDirectory
     *        the current directory to show
     * @param title
     *        the chooser title
     *
     * @return the path indicating a selection; null otherwise
     */
    public String chooseDirectory(File currentDirectory, String title)
    {
        // A null or zero-length current directory falls back to the location remembered by the
        // last successful choice, shared by all instances.
        JFileChooser chooser = new AppFileChooser((currentDirectory != null) && (currentDirectory.length() != 0) ?
                                                        currentDirectory : lastDirectory);

        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle(title);

        if (chooser.showDialog(getTarget(), "Choose") == JFileChooser.APPROVE_OPTION)
        {
            File selected = chooser.getSelectedFile();

            if (selected.exists() && selected.isDirectory())
            {
                // The parent is remembered, so the next chooser opens beside the previous pick.
                lastDirectory = selected.getParentFile();

                return selected.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Apply a new home to the JDK.
     *
     * @param newJavaHome
     *        the new home to apply
     * @param jdk
     *        the JDK
     * @return true if the directory contains a JRE or JDK
     */
    public boolean applyJavaHome(String newJavaHome, JavaOptions jdk)
    {
        JVMLocator.JVMLocation info = JVMLocator.getJVMLocation(new File(newJavaHome));

        // A null location means the directory holds no recognised JRE or JDK; the JDK is then left
        // unchanged.
        if (info == null)
        {
            AppFramework.getInstance().showMessage(this, 
                "<html>The directory<br><br><b>" + newJavaHome + "</b><br><br>does not contain a valid JRE or JDK.", 
                JOptionPane.ERROR_MESSAGE);

            return false;
        }

        jdk.setVersion(info.getVersion());
        jdk.setJreOnly(!info.isJDK());
        jdk.setJavaHome(newJavaHome);

        // A name is only derived when none is set, so user names survive a change of home.
        if (jdk.getName().length() == 0)
        {
            jdk.setName(deriveName(jdk));
            NameUtils.makeUnique((Named) jdk, getJdks());
        }

        // No JRE warning is shown on macOS.
        if (jdk.isJreOnly() && !SystemUtil.isMacOs())
        {
            AppFramework.getInstance().showMessage(this,
                "<html>The directory<br><br><b>" + newJavaHome +
                "</b><br><br>contains a JRE.<br><br>Please note that full code completion functionality requires a JDK.",
                JOptionPane.WARNING_MESSAGE);
        }

        return true;
    }

    /**
     * Derive a name from the type and the major and minor version.
     */
    private String deriveName(JavaOptions jdk)
    {
        String version = jdk.getVersion();
        String prefix  = jdk.isJreOnly() ? "JRE " : "JDK ";
        int    dot     = version.indexOf('.');

        if (dot < 0)
        {
            return prefix + version;
        }

        dot = version.indexOf('.', dot + 1);

        if (dot < 0)
        {
            return prefix + version;
        }

        return prefix + version.substring(0, dot);
    }

    /**
     * Update the Java version cell.
     *
     * @param jdkRow
     *        row to update
     */
    public void updateVersionCell(JdkEntryRow jdkRow)
    {
        SpecTableModel model = getTreeModel();

        model.fireTableCellUpdated(model.getRowIndex(jdkRow), JdkColumn.JAVA_VERSION.ordinal());
    }

    /**
     * Check whether or not there is a JDK with the specified name.
     *
     * @param name
     *        the name to search for
     * @return true if a JDK with the specified name is found; false otherwise
     */
    public boolean hasJdkNamed(String name)
    {
        for (Object object : getChildRows())
        {
            if (((JdkEntryRow)object).getJdk().getName().equals(name))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Links each column's editor context to its cell editor; this runs when the class first loads,
     * before any table is built.
     */
    static
    {
        CellEditorManager.registerEditor(String.class, new JdkHomeEditorFactory(), JdkHomeEditor.JDK_HOME_CONTEXT);
        CellEditorManager.registerEditor(String.class, new JavadocEditorFactory(), JavadocDirectoryEditor.JAVADOC_DIRECTORY_CONTEXT);
        CellEditorManager.registerEditor(String.class, new TextFieldEditorFactory(), PLAIN_STRING_CONTEXT);
    }
}
