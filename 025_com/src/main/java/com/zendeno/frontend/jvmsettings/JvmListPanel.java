/*
 * Table panel that edits a list of JVM installations. setJvms wraps each JvmInfo in a JvmRow, and
 * getJvms unwraps the rows back in table order. Rows come from three places: picking a Java home
 * in a directory chooser and validating it with JvmChecker, the search wizard that merges found
 * JVMs, or the purge action that drops rows whose path no longer exists on disk. The search and
 * purge actions share the searchEnabled flag, and the last browsed directory is kept in a static
 * field shared by every panel.
 */
package com.zendeno.frontend.jvmsettings;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.editor.table.EditableTablePanel;
import com.welneria.framework.gui.table.columns.ColumnDefinition;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.io.FileUtil;
import com.welneria.framework.filedialog.NameUtils;
import com.zendeno.platform.CommonMessages;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.jidesoft.grid.CellEditorManager;
import com.zendeno.app.ApplicationUtil;
import com.zendeno.config.jvm.JvmInfo;
import com.zendeno.export.JreInstall;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.jvmsettings.actions.PurgeJvmsAction;
import com.zendeno.frontend.jvmsettings.actions.SearchJreAction;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class JvmListPanel extends EditableTablePanel<JvmRow>
{
    static
    {
        // Registers the JVM name editor for String cells under its own editor context once per
        // class load, before any panel builds its table.
        CellEditorManager.registerEditor(String.class, JvmNameCellEditor::new, JvmNameCellEditor.EDITOR_CONTEXT);
    }

    /**
     * Passed to the superclass and kept here as the owner of the chooser, error and wizard dialogs
     * this panel opens.
     */
    private JComponent parentComponent;
    private boolean allowsEdit;
    private boolean searchEnabled;
    private SearchJreAction searchAction;
    private PurgeJvmsAction purgeAction;

    /**
     * Starts empty and is changed only through setFilter, which the found-JVMs step calls after
     * merging search results.
     */
    private String filter = "";

    /**
     * Static, so every panel shares it; holds the parent of the last chosen Java home and is used
     * only when FileUtil supplies no initial directory.
     */
    private static File lastDirectory;

    public JvmListPanel(JComponent parentComponent, boolean allowsEdit, boolean searchEnabled)
    {
        super(parentComponent);
        this.parentComponent = parentComponent;
        this.allowsEdit = allowsEdit;
        this.searchEnabled = searchEnabled;
        initPanel();
    }

    public void setJvms(List<JvmInfo> jvmInfoList)
    {
        // Builds one row per JvmInfo in list order, each row pointing back to this panel, then
        // hands them to setRows.
        List<JvmRow> jvmRows = new ArrayList<>(jvmInfoList.size());
        for (JvmInfo surrogateJvmInfo : jvmInfoList)
        {
            jvmRows.add(new JvmRow(surrogateJvmInfo, this));
        }
        setRows(jvmRows);
    }

    public List<JvmInfo> getJvms()
    {
        List<JvmRow> jvmRows = getRows();
        // Returns a new list on each call, so a caller may add to it without touching the table;
        // the JvmInfo objects are the ones the rows hold.
        List<JvmInfo> result = new ArrayList<>(jvmRows.size());
        for (JvmRow sjrb : jvmRows)
        {
            result.add(sjrb.getJvmInfo());
        }
        return result;
    }

    public String getFilter()
    {
        return filter;
    }

    public void setFilter(String filter)
    {
        this.filter = filter;
    }

    @Override
    public ColumnDefinition[] getColumns()
    {
        return JvmColumn.values();
    }

    @Override
    public void addNew()
    {
        // The fresh JreInstall becomes a row only if a home was chosen and passed the check; on
        // cancel or failure nothing is added and modified is not called.
        JreInstall surrogateJvmInfo = new JreInstall();
        String fileName = chooseJavaHome();

        if (fileName != null)
        {
            if (tryAddJvm(fileName, surrogateJvmInfo))
            {
                JvmRow jvmRowBean = new JvmRow(surrogateJvmInfo, this);
                addRow(jvmRowBean);
                modified();
            }
        }
    }

    @Override
    protected void createActions()
    {
        super.createActions();

        // Both actions follow searchEnabled, so a panel built without search offers neither search
        // nor purge.
        searchAction = new SearchJreAction(this);
        searchAction.setAvailable(searchEnabled);

        purgeAction = new PurgeJvmsAction(this);
        purgeAction.setAvailable(searchEnabled);
    }

    @Override
    protected boolean isEditable()
    {
        return allowsEdit;
    }

    @Override
    protected void registerActions()
    {
        super.registerActions();
        // Binds searchAction on this panel through KeyBindings; its Alt+S accelerator is set in
        // SearchJreAction.
        KeyBindings.bindAction(1, this, searchAction);
    }

    @Override
    protected void customizePopupMenu(MenuBuilder popupMenu)
    {
        super.customizePopupMenu(popupMenu);
        // The separator and both actions share one priority, so they appear as one group set off
        // from the base menu entries.
        popupMenu.addSeparator(MenuBuilder.PRIORITY_LOW + 20);
        popupMenu.addAction(searchAction, MenuBuilder.PRIORITY_LOW + 20);
        popupMenu.addAction(purgeAction, MenuBuilder.PRIORITY_LOW + 20);
    }

    @Override
    protected String getEditDescription()
    {
        return FrontendMessages.get("edit.jvm.description");
    }

    @Override
    protected String getAddActionName()
    {
        return FrontendMessages.get("add.jvm.action");
    }

    @Override
    protected String getAddDescription()
    {
        return FrontendMessages.get("add.jvm.description");
    }

    @Override
    protected String getDeleteAlert(int count)
    {
        return FrontendMessages.get("delete.jvms.alert", count);
    }

    @Override
    protected boolean isReorderable()
    {
        return false;
    }

    String chooseJavaHome()
    {
        // Starts in FileUtil's initial directory and falls back to the shared lastDirectory, which
        // is still null on first use.
        File homeDirectory = FileUtil.getInitialDirectory();
        DirectoryChooser directoryChooser = DirectoryChooser.create()
                .parent(parentComponent)
                .allowFilesOnMac(true)
                .currentDirectory(homeDirectory != null ? homeDirectory : lastDirectory)
                .fileHidingEnabled(false)
                .title(FrontendMessages.get("choose.jdk.home.title"));

        if (directoryChooser.select())
        {
            homeDirectory = directoryChooser.getSelectedDirectory();
            if (homeDirectory.exists() && homeDirectory.isDirectory())
            {
                // Remembers the parent, so the next chooser opens beside the chosen home rather
                // than inside it.
                lastDirectory = homeDirectory.getParentFile();
                if (ApplicationUtil.isMacOS())
                {
                    // On macOS a JDK bundle keeps its home in Contents/Home. For example, choosing
                    // /Library/Java/JavaVirtualMachines/x.jdk returns .../x.jdk/Contents/Home,
                    // while a folder without that subfolder is returned as chosen.
                    File bundleJvmDir = new File(homeDirectory, "Contents/Home");
                    if (bundleJvmDir.exists() && bundleJvmDir.isDirectory())
                    {
                        return bundleJvmDir.getAbsolutePath();
                    }
                }
                return homeDirectory.getAbsolutePath();
            }
            // message type 0: error
            DialogUtil.showMessage(
                    parentComponent,
                    CommonMessages.getString("no.jre.directory.selected.alert"),
                    CommonMessages.getString("no.jre.directory.selected.message"),
                    0);
        }

        // Reached on cancel, and after the error dialog when the selection is not an existing
        // directory.
        return null;
    }

    boolean tryAddJvm(String fileName, JreInstall surrogateJvmInfo)
    {
        // The previous home is saved first because setJavaHome changes the passed object before it
        // is checked.
        String lastJvmHome = surrogateJvmInfo.getJavaHome();
        surrogateJvmInfo.setJavaHome(fileName);
        if (JvmChecker.check(surrogateJvmInfo, parentComponent, false))
        {
            // The name is adjusted against the JvmInfo of every current row; the new install is
            // not yet a row, so it is not compared with itself.
            NameUtils.makeUnique(surrogateJvmInfo, getRows().stream().map(JvmRow::getJvmInfo).toList());
            return true;
        }

        // restore original java home
        surrogateJvmInfo.setJavaHome(lastJvmHome);

        return false;
    }

    public void searchJres()
    {
        JvmWizard wizard = new JvmWizard(this);
        // getAncestorOfClass yields the window containing parentComponent, or null when the panel
        // is not inside a window.
        wizard.showWizard((Window)SwingUtilities.getAncestorOfClass(Window.class, parentComponent));

        // apply the found JVMs unless the wizard was canceled
        if (!wizard.isCanceled())
        {
            // Results are applied only when the wizard was not canceled, and the table is
            // repainted afterwards.
            wizard.applyResults();
            repaint();
        }
    }

    public void purgeMissingJvms()
    {
        List<JvmRow> jvmRows = getRows();
        int countPurgedJvms = 0;

        // Walks every row and removes each one whose getPath no longer exists on disk, going
        // through the table model by the row's index and counting removals for the summary.
        Iterator<JvmRow> iter = jvmRows.iterator();
        while (iter.hasNext())
        {
            JvmRow row = iter.next();
            String jvmPath = row.getJvmInfo().getPath();
            File jvmDirectory = new File(jvmPath);
            if (!jvmDirectory.exists())
            {
                getTableModel().removeRow(getTableModel().getRowIndex(row));
                countPurgedJvms++;
            }
        }

        String message;
        // Example: with three rows of which two paths are gone, the message is the purged-count
        // text with 2; with none gone, it is the all-exist text.
        if (countPurgedJvms == 0)
        {
            message = FrontendMessages.get("all.jres.exist.alert");
        }
        else
        {
            message = FrontendMessages.get("0.jres.purged.message", countPurgedJvms);
        }
        // message type 1: information
        DialogUtil.showMessage(this, message, null, 1);
    }
}
