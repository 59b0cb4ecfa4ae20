/*
 * Shows the configured JVMs as editable grid rows, each row wrapping one Jre. The user can add a
 * JVM by picking a home directory, drop rows whose home has vanished, or run the search wizard.
 * Adding a JVM runs chooseJdkHome, then addJvm, which validates the Jre and makes its name unique
 * against the existing rows; only then is the row appended and the panel marked modified.
 * lastDirectory is static, so each instance's chooser starts where the last pick in any instance
 * left off.
 */
package com.zendeno.frontend.jvmsearch;

import com.welneria.framework.filedialog.NameUtils;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.grid.table.AbstractGridPanel;
import com.welneria.framework.gui.grid.table.ColumnDef;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.listener.ProductInfo;
import com.welneria.codeeditor.EditorMessages;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.jidesoft.grid.CellEditorManager;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.b.g.a.actions.PurgeAction;
import com.zendeno.frontend.b.g.a.actions.SearchJreAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.probe.SystemEnvironment;
import com.zendeno.settings3.Jre;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class JvmSearchController extends AbstractGridPanel<JvmRow> {
    private JComponent parentComponent;
    /**
     * addEnabled is what isAddEnabled reports; showDetails decides whether the two extra toolbar
     * actions are made available.
     */
    private boolean
        addEnabled, showDetails;
    private SearchJreAction jvmTypeEditor;
    private PurgeAction jvmHomeEditor;
    /**
     * Parent of the last valid directory picked in any instance, starting as null; it is the
     * chooser's start only when ProductInfo gives no Java install directory.
     */
    private static File lastDirectory;
    private String filterText = "";

    static {
        // Runs once per class load: String cells edited under JvmHomeEditor.JVM_HOME_CONTEXT get a
        // new JvmHomeEditor, while other String cells are left alone.
        CellEditorManager.registerEditor(String.class, JvmHomeEditor::new, JvmHomeEditor.JVM_HOME_CONTEXT);
    }

    public JvmSearchController(JComponent parentComponent, boolean addEnabled, boolean showDetails) {
        super(parentComponent);
        this.parentComponent = parentComponent;
        this.addEnabled = addEnabled;
        this.showDetails = showDetails;
        initialize();
    }

    /**
     * Hands setRows one new JvmRow per Jre, in list order.
     */
    public void setJvms(List<Jre> jvms) {
        List<JvmRow> rows = new ArrayList<>(jvms.size());
        for (Jre jvm : jvms)
            rows.add(new JvmRow(jvm, this));
        setRows(rows);
    }

    /**
     * Builds a fresh list of the Jre behind each current row, in row order, so adding to or
     * removing from the returned list does not touch the rows.
     */
    public List<Jre> getJvms() {
        List<JvmRow> rows = getRows();
        List<Jre> result = new ArrayList<>(rows.size());
        for (JvmRow row : rows)
            result.add(row.getJvm());
        return result;
    }

    public String getFilter() {
        return filterText;
    }

    public void setFilter(String filterText) {
        this.filterText = filterText;
    }

    @Override
    public ColumnDef[] getColumns() {
        return JvmTableColumn.values();
    }

    @Override
    public void addNewRow() {
        // The Jre exists before the chooser opens so that addJvm can fill it in; if the user
        // cancels or validation fails, it is dropped and nothing is marked modified.
        Jre jre = new Jre();
        String jdkHomeDir = chooseJdkHome();
        if (jdkHomeDir != null && addJvm(jdkHomeDir, jre)) {
            addRow(new JvmRow(jre, this));
            modified();
        }
    }

    @Override
    protected void createActions() {
        super.createActions();
        jvmTypeEditor = new SearchJreAction(this);
        jvmTypeEditor.setAvailable(showDetails);
        jvmHomeEditor = new PurgeAction(this);
        jvmHomeEditor.setAvailable(showDetails);
    }

    @Override
    protected boolean isAddEnabled() {
        return addEnabled;
    }

    @Override
    protected void registerKeyBindings() {
        super.registerKeyBindings();
        KeyBindings.bind(1, this, jvmTypeEditor);
    }

    @Override
    protected void populateToolBar(ToolBarBuilder tb) {
        super.populateToolBar(tb);
        tb.appendSpacer(ToolBarBuilder.PRIORITY_LOW);
        tb.addPlainButton(jvmTypeEditor, ToolBarBuilder.PRIORITY_LOW);
        tb.addPlainButton(jvmHomeEditor, ToolBarBuilder.PRIORITY_LOW);
    }

    @Override
    protected String getEditDescription() {
        return FrontendMessages.getMessage("edit.jvm.description");
    }

    @Override
    protected String getAddLabel() {
        return FrontendMessages.getMessage("add.jvm.action");
    }

    @Override
    protected String getAddDescription() {
        return FrontendMessages.getMessage("add.jvm.description");
    }

    @Override
    protected String getDeleteAlert(int count) {
        return FrontendMessages.getMessage("delete.jvms.alert", count);
    }

    @Override
    protected boolean isReorderable() {
        return false;
    }

    /**
     * Returns the absolute path of the chosen directory. It returns null when the user cancels, or
     * when the pick is not an existing directory, in which case an error dialog is shown first.
     */
    String chooseJdkHome() {
        File innoDir = ProductInfo.getJavaInstallDir();
        DirectoryChooser fileChooser = (DirectoryChooser)DirectoryChooser.create()
                .parent(parentComponent)
                .allowFilesOnMac(true)
                .currentDirectory(innoDir == null ? lastDirectory : innoDir)
                .fileHidingEnabled(false)
                .title(FrontendMessages.getMessage("choose.jdk.home.title"));
        boolean canceled = !fileChooser.select();
        if (!canceled) {
            File jvmDir = fileChooser.getSelectedDirectory();
            if (jvmDir.exists() && jvmDir.isDirectory()) {
                // The parent is kept rather than the pick itself, so the next chooser opens one
                // level above the last pick.
                lastDirectory = jvmDir.getParentFile();
                // On macOS a bundle is turned into its home: picking
                // /Library/Java/JavaVirtualMachines/x.jdk returns .../x.jdk/Contents/Home when
                // that subdirectory exists, otherwise the picked directory itself.
                if (SystemEnvironment.isMac()) {
                    File javaHome = new File(jvmDir, "Contents/Home");
                    if (javaHome.exists() && javaHome.isDirectory())
                        return javaHome.getAbsolutePath();
                }
                return jvmDir.getAbsolutePath();
            }
            DialogUtil.showMessage(parentComponent,
                    EditorMessages.getString("no.jre.directory.selected.alert"),
                    EditorMessages.getString("no.jre.directory.selected.message"),
                    JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }

    /**
     * Sets the home on the given Jre and checks it with JvmVersionChecker, passing the parent
     * component for any message; the false argument fills the slot JvmSearchListener uses for
     * acceptAnyVersion.
     */
    boolean addJvm(String jdkHome, Jre jre) {
        String originalPath = jre.getPath();
        jre.setJavaHome(jdkHome);
        if (!JvmVersionChecker.checkJvm(jre, parentComponent, false)) {
            // On failure the path read before setJavaHome is written back, so a rejected pick
            // restores the path the Jre had before the call.
            jre.setPath(originalPath);
            return false;
        }
        // This runs before the row is added, so the new Jre is compared only with the rows already
        // present.
        NameUtils.makeUnique(jre, getJvms());
        return true;
    }

    /**
     * Shows the search wizard over the nearest enclosing BaseDialog; after showInWindow returns,
     * and only if the user did not cancel, the results page merges the found JVMs and the grid is
     * repainted.
     */
    public void openSearchWizard() {
        JvmSearchHost wizard = new JvmSearchHost(this);
        BaseDialog parent = (BaseDialog)SwingUtilities.getAncestorOfClass(BaseDialog.class, parentComponent);
        wizard.showInWindow(parent);
        if (!wizard.isCancelled()) {
            wizard.getPlatformPadding();
            repaint();
        }
    }

    /**
     * Removes rows whose Java home path does not exist on disk, counting them, then reports either
     * that all exist or how many were removed; a home that exists but is no longer a usable JVM is
     * kept.
     */
    public void purgeMissingJvms() {
        int deleted = 0;
        List<JvmRow> rows = getRows();
        for (JvmRow jvmRow : rows) {
            String path = jvmRow.getJvm().getJavaHome();
            File javaHomeDir = new File(path);
            if (!javaHomeDir.exists()) {
                getModel().removeRow(jvmRow);
                deleted++;
            }
        }
        String message;
        if (deleted == 0)
            message = FrontendMessages.getMessage("all.jres.exist.alert");
        else
            message = FrontendMessages.getMessage("0.jres.purged.message", deleted);
        DialogUtil.showMessage(this, message, null, JOptionPane.INFORMATION_MESSAGE);
    }
}
