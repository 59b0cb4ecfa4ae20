/*
 * Shows a list of JreInstall objects as a table of JvmRowModel rows, and lets the user add a JVM
 * by browsing to a home directory or by running the search wizard. setJvmList wraps each JVM in a
 * row model and getJvmList unwraps the current rows, so callers exchange plain JreInstall lists. A
 * new home passes through chooseJdkHome and then addJvmIfValid, which checks it and makes its name
 * unique before the row is appended. The search wizard receives this panel and, unless cancelled,
 * merges its results back through the same list methods.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.filedialog.NameUtils;
import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.KeyBindings2;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.grid.editing.ColumnSpecSource;
import com.welneria.framework.gui.grid.editing.ExpandableTablePanel;
import com.jidesoft.grid.CellEditorManager;
import com.zendeno.frontend.jvmsearch.action.SearchAction;
import com.zendeno.export.JreInstall;
import com.zendeno.jvm.ModeDefinition;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * Table panel listing JVMs, with actions to add a JDK home directory and to
 * search the file system for JVMs.
 */
public class JvmListPanel extends ExpandableTablePanel
{
    private JComponent parentComponent;
    private boolean editable;
    private boolean searchButtonVisible;
    private SearchAction searchAction;

    /**
     * Shared by every panel: the parent of the last chosen home, used as the starting folder when
     * chooseJdkHome gets no directory.
     */
    private static File lastBrowsedDirectory;
    /**
     * Compared against JVM names by the search wizard's merge step; starts empty.
     */
    private String searchDirectory = "";

    /**
     * Runs once when the class is initialized, so the editors are registered before any panel
     * builds its table: String cells in the JvmHomeEditor context get a JvmHomeEditor, and
     * ModeDefinition cells get a JvmModeCellEditor.
     */
    static
    {
        CellEditorManager.registerEditor(String.class, new StringCellEditorFactory(), JvmHomeEditor.editorContext);
        CellEditorManager.registerEditor(ModeDefinition.class, new JvmCellEditorFactory());
    }

    public JvmListPanel(JComponent parentComponent, boolean editable, boolean searchButtonVisible)
    {
        super(parentComponent);
        this.parentComponent = parentComponent;
        this.editable = editable;
        this.searchButtonVisible = searchButtonVisible;
        // The flags are stored before init() because hasAddSection and initActions read them.
        init();
    }

    public void setJvmList(List jvmList)
    {
        // Each element must be a JreInstall or the cast fails; an empty list clears the table.
        List rows = new ArrayList(jvmList.size());
        for (Iterator i = jvmList.iterator(); i.hasNext();)
        {
            JreInstall jvm = (JreInstall) i.next();
            rows.add(new JvmRowModel(jvm, this));
        }
        setRows(rows);
    }

    public List getJvmList()
    {
        // Builds a new list in row order, holding the JVM of each row model.
        List rows = getChildRows();
        List jvmList = new ArrayList(rows.size());
        for (Iterator i = rows.iterator(); i.hasNext();)
        {
            JvmRowModel rowModel = (JvmRowModel) i.next();
            jvmList.add(rowModel.getJvm());
        }
        return jvmList;
    }

    public String getSearchDirectory()
    {
        return searchDirectory;
    }

    public void setSearchDirectory(String searchDirectory)
    {
        this.searchDirectory = searchDirectory;
    }

    @Override
    public ColumnSpecSource[] getColumnDefs()
    {
        return JvmColumn.values();
    }

    @Override
    public void onActivate()
    {
        // The blank JVM only gets a home if the chosen directory passes the check; cancelling the
        // chooser or failing the check adds nothing.
        JreInstall jvm = new JreInstall();
        String home = chooseJdkHome(null);
        if (home != null && addJvmIfValid(home, jvm))
        {
            appendRow(new JvmRowModel(jvm, this));
            onReload();
        }
    }

    @Override
    protected void initActions()
    {
        super.initActions();

        // Created after the inherited actions so registerActions and populateToolbar can bind and
        // place it; the visibility flag travels as the action's buttonVisible value.
        searchAction = new SearchAction(this);
        searchAction.putValue("buttonVisible", Boolean.valueOf(searchButtonVisible));
    }

    @Override
    protected boolean hasAddSection()
    {
        return editable;
    }

    @Override
    protected void registerActions()
    {
        super.registerActions();
        KeyBindings2.bindAccelerator(1, this, searchAction);
    }

    @Override
    protected void populateToolbar(ButtonBarBuilder btnBuilder)
    {
        super.populateToolbar(btnBuilder);

        // The glue separates the inherited buttons from the search button.
        btnBuilder.addGlue(ButtonBarBuilder.PRIORITY_HIGH);

        btnBuilder.addAction(searchAction, ButtonBarBuilder.PRIORITY_HIGH);
    }

    @Override
    public String getItemLabel(boolean plural)
    {
        return plural ? "JVMs" : "JVM";
    }

    @Override
    protected boolean shouldInit()
    {
        // Returns false; the constructor calls init() itself.
        return false;
    }

    String chooseJdkHome(File initDir)
    {
        // A null initDir falls back to the shared last-browsed folder.
        JFileChooser jfc = new AppFileChooser(initDir == null ? lastBrowsedDirectory : initDir);
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jfc.setDialogTitle("Choose JDK home directory");
        if (jfc.showDialog(parentComponent, "Choose") == JFileChooser.APPROVE_OPTION)
        {
            File f = jfc.getSelectedFile();
            if (f.exists() && f.isDirectory())
            {
                // Remembers the parent, so after choosing a folder named jdk17 inside a folder
                // named java, the next browse opens in java.
                lastBrowsedDirectory = f.getParentFile();
                return f.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Sets the home tentatively and runs JvmChecker on it; on success the name is made unique
     * against the current rows, and on failure the previous home is restored so the JVM is left
     * unchanged.
     */
    boolean addJvmIfValid(String home, JreInstall jvm)
    {
        String oldHome = jvm.getHome();
        jvm.setHome(home);
        if (JvmChecker.check(jvm, parentComponent, false))
        {
            NameUtils.makeUnique(jvm, this.getJvmList());
            return true;
        }
        else
        {
            jvm.setHome(oldHome);
            return false;
        }
    }

    public void openSearchWizard()
    {
        // The wizard gets this panel, so its check page merges the results straight into this
        // panel's rows.
        JvmSearchWizard wizard = new JvmSearchWizard(this);
        wizard.showDialogFor((AppDialog) SwingUtilities.getAncestorOfClass(AppDialog.class, parentComponent));
        // Nothing is merged when the user cancelled; repaint shows the merged rows.
        if (!wizard.isCancelled())
        {
            wizard.mergeIntoJvmList();
            repaint();
        }
    }
}
