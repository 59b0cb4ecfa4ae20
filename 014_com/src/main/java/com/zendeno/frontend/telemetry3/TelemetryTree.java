/*
 * Editable two-level tree of telemetry configurations: top-level rows are telemetries and their
 * children are telemetry lines (MBean or script). The tree is filled from the session
 * configuration, edited through popup menu items, double-click and reusable dialogs, and read back
 * with getTelemetries, which writes each node's current children into its configuration. Name
 * clashes are checked against sibling rows through SiblingNameScope. A dirty flag is set by
 * modified, cleared by loadTelemetries and checked by confirmDiscard.
 */
package com.zendeno.frontend.telemetry3;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.list.tree.ListColumn;
import com.welneria.framework.gui.list.tree.ListRow;
import com.welneria.framework.gui.list.tree.TreeTableList;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.RootExpandableRow;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.views2.TelemetriesView;
import com.zendeno.settings.telemetry.MBeanDefinition;
import com.zendeno.settings.telemetry.ScriptDefinition;
import com.zendeno.settings.telemetry.TelemetryConfig;
import com.zendeno.settings.telemetry.TelemetryDefinition;
import com.zendeno.settings.telemetry.TelemetryEntry;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class TelemetryTree extends TreeTableList<TelemetryNode> implements LineSink {
    private SessionFrame app;
    private TelemetriesView session;
    private ScriptTelemetryEditor editor;
    /**
     * Created on first use and reused; its name scope is fixed when it is first created and is not
     * rebuilt for later edits.
     */
    private MBeanLineDialog mbeanDialog;
    /**
     * Created on first use and reused; unlike mbeanDialog, it gets a fresh name scope before each
     * edit.
     */
    private TelemetryDialog editDialog;
    private boolean dirty;

    public TelemetryTree(SessionFrame app, TelemetriesView session) {
        super(app.getWindow());
        this.app = app;
        this.session = session;
        init();
    }

    @Override
    protected boolean isSortingEnabled() {
        return false;
    }

    @Override
    public ListColumn[] getColumns() {
        return TelemetryColumn.values();
    }

    @Override
    protected boolean isRemoveEnabled() {
        return true;
    }

    @Override
    protected boolean isReorderEnabled() {
        return true;
    }

    @Override
    public boolean isTree() {
        return true;
    }

    @Override
    protected boolean isPopupMenuEnabled() {
        return true;
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();
        // The script editor is created here, so any script line creation or edit depends on
        // setupComponents having run.
        editor = ScriptTelemetryEditor.create(app, this);
        getTable().setDoubleClickEnabled(false);
    }

    @Override
    public boolean handleDoubleClick(int row, int col) {
        editSelected();
        return true;
    }

    @Override
    protected void fillPopupMenu(JPopupMenu menu) {
        super.fillPopupMenu(menu);

        JMenuItem tableItem = new JMenuItem("Add Telemetry View");
        tableItem.addActionListener(e -> addTelemetry());
        menu.add(tableItem);

        menu.addSeparator();

        // One "Add ... Line" item is added for each TelemetryType, and its component name is the
        // enum constant's name.
        TelemetryType[] telemetryTypes = TelemetryType.values();
        for (TelemetryType telemetryType : telemetryTypes) {
            menu.add(createAddItem(telemetryType));
        }
    }

    private JMenuItem createAddItem(TelemetryType telemetryType) {
        JMenuItem menuItem = new JMenuItem("Add " + telemetryType.getLabel() + " Line");
        menuItem.setName(telemetryType.name());
        menuItem.addActionListener(e -> {
            TelemetryDefinition line = createLine(telemetryType);
            // A null line means the user cancelled the picker or editor, so nothing is added.
            if (line != null) {
                addLine(line);
            }
        });
        return menuItem;
    }

    private TelemetryDefinition createLine(TelemetryType telemetryType) {
        switch (telemetryType) {
            case MBEAN:
                return createMBeanLine();
            case SCRIPT:
                return createScriptLine();
            default:
                // Reached only for a TelemetryType constant that has no case here; MBEAN and
                // SCRIPT both have one.
                throw new RuntimeException(telemetryType.name());
        }
    }

    private TelemetryDefinition createMBeanLine() {
        return AttributePicker.pickAttribute(session, this);
    }

    private TelemetryDefinition createScriptLine() {
        return editor.createScript(getNameScope(true), this);
    }

    private boolean applyScript(ScriptDefinition script) {
        return editor.editScript(script, getNameScope(true), this);
    }

    // Line scope: names of the other lines in the selected telemetry; otherwise names of the other telemetries.
    private NameScope getNameScope(boolean lineScope) {
        // With a line selected, its parent is used, so the scope holds the other lines of that
        // telemetry. With a telemetry selected, the scope holds all of its lines. Without
        // lineScope, the scope holds the names of the other top-level telemetries.
        TelemetryNode selectedNode = getSelectedNode();
        if (lineScope) {
            if (selectedNode != null) {
                Expandable telemetry = selectedNode;
                // A top-level telemetry's parent is the root row; any other node is a line, so the
                // code goes up one level to its telemetry.
                if (!(telemetry.getParent() instanceof RootExpandableRow)) {
                    telemetry = telemetry.getParent();
                }
                return new SiblingNameScope(telemetry, selectedNode);
            } else {
                return TelemetryStore.EMPTY_SCOPE;
            }
        } else {
            return new SiblingNameScope(getRootRow(), selectedNode);
        }
    }

    private TelemetryNode getSelectedNode() {
        TelemetryNode selectedNode;
        int[] selected = getSelectedRows();
        // Anything but exactly one selected row, including no selection, yields null.
        if (selected.length == 1) {
            selectedNode = getRow(selected[0]);
        } else {
            selectedNode = null;
        }
        return selectedNode;
    }

    private boolean applyMBean(MBeanDefinition mbeanLine) {
        if (mbeanDialog == null) {
            mbeanDialog = new MBeanLineDialog(getOwnerWindow(), session, getNameScope(true));
        }
        return mbeanDialog.edit(mbeanLine);
    }

    private void addTelemetry() {
        TelemetryConfig def = new TelemetryConfig();

        // The new telemetry is added only if the dialog was not cancelled, and it is added
        // expanded so that lines added later are visible.
        if (editTelemetry(def)) {
            TelemetryNode telemetry = new TelemetryNode(def);
            telemetry.setExpanded(true);
            addRow(telemetry);
        }
    }

    private boolean editTelemetry(TelemetryConfig telemetry) {
        if (editDialog == null) {
            editDialog = new TelemetryDialog(getOwnerWindow());
        }
        editDialog.setTelemetry(telemetry);
        // The scope is rebuilt before every edit, so the edited telemetry is checked against the
        // other telemetries as they are at that moment.
        editDialog.setNameScope(getNameScope(false));
        editDialog.setVisible(true);
        return (!editDialog.isCancelled());
    }

    @Override
    public void addLine(TelemetryDefinition line) {
        TelemetryNode lineNode = new TelemetryNode(line);
        int[] selected = getSelectedRows();
        if (selected.length == 1) {
            int selectedIndex = selected[0];
            TelemetryNode parentNode = getRow(selectedIndex);
            // The loop climbs to the top-level ancestor, so selecting either a telemetry or one of
            // its lines adds the new line to that telemetry.
            while (!(parentNode.getParent() instanceof RootExpandableRow)) {
                parentNode = (TelemetryNode) parentNode.getParent();
            }
            getTableModel().addRow(parentNode, lineNode);
            refreshRow(lineNode);
            // Expands the selected row by its index; when a line was selected, its telemetry is
            // already expanded because the line is visible.
            getTable().expandRow(selectedIndex, true);
        } else {
            // With no selection or with several rows selected, a new telemetry named after the
            // line is created to hold it.
            TelemetryConfig telemetry = new TelemetryConfig();
            telemetry.setName(line.getName());

            TelemetryNode telemetryNode = new TelemetryNode(telemetry);
            telemetryNode.setExpanded(true);
            telemetryNode.addChild(lineNode);

            addRow(telemetryNode);
            refreshRow(telemetryNode);
        }
        getTable().selectRow(lineNode, true);
        // The new line is selected so the user can see it, and the tree is marked dirty.
        modified();
    }

    @Override
    protected boolean isChildRow(int rowIndex) {
        // Only rows whose entry is a line count as child rows; telemetry configurations are
        // top-level rows.
        return (getRow(rowIndex).getEntry() instanceof TelemetryDefinition);
    }

    public List<TelemetryConfig> getTelemetries() {
        List<TelemetryNode> telemetryNodes = getRows();
        List<TelemetryConfig> telemetries = new ArrayList<>();

        for (TelemetryNode telemetryNode : telemetryNodes) {
            // getRows is treated as the top-level telemetry nodes only; each node's entry is cast
            // to a configuration.
            TelemetryConfig telemetry = (TelemetryConfig) telemetryNode.getEntry();
            // The node's configuration is changed in place, so its lines follow the current child
            // order after reorders, removals and additions.
            fillLines(telemetry, telemetryNode);
            telemetries.add(telemetry);
        }
        return telemetries;
    }

    private void fillLines(TelemetryConfig telemetry, TelemetryNode telemetryNode) {
        List<TelemetryDefinition> lines = new ArrayList<>();
        // The raw cast treats every child as a TelemetryNode, which holds as long as children are
        // only added through addLine, loadTelemetries and addTelemetry.
        for (TelemetryNode lineNode : (List<TelemetryNode>) (List) telemetryNode.getChildren()) {
            lines.add((TelemetryDefinition) lineNode.getEntry());
        }
        telemetry.setLines(lines);
    }

    public boolean validateTelemetries() {
        List<TelemetryNode> telemetryNodes = getRows();
        List<TelemetryNode> errorNodes = new ArrayList<>();
        for (TelemetryNode telemetryNode : telemetryNodes) {
            if (telemetryNode.getChildrenCount() == 0) {
                // The flag passed to selectRow is true only for the first empty telemetry found.
                getTable().selectRow(telemetryNode, errorNodes.isEmpty());
                errorNodes.add(telemetryNode);
            }
        }
        if (!errorNodes.isEmpty()) {
            IconLoader.showMessage(this,
                        "Empty telemetries found",
                        "Telemetries must contain at least one telemetry line.\n\n" +
                        "The selected telemetries are empty. Please add telemetry lines to them or remove the telemetries.",
                        2);
            return false;
        } else {
            return true;
        }
    }

    public void loadTelemetries() {
        List<TelemetryNode> telemetryNodes = new ArrayList<>();
        for (TelemetryConfig telemetry : app.getSessionConf().getTelemetries()) {
            // Nodes wrap the results of deepCopy and copy, not the session configuration objects
            // themselves, and child nodes are built from the original's lines.
            TelemetryNode telemetryNode = new TelemetryNode(telemetry.deepCopy());
            telemetryNode.setExpanded(true);
            for (TelemetryDefinition line : telemetry.getLines()) {
                TelemetryNode lineNode = new TelemetryNode(line.copy());
                telemetryNode.addChild(lineNode);
            }
            telemetryNodes.add(telemetryNode);
        }
        setRows(telemetryNodes);
        // Reloading counts as a clean state, so confirmDiscard will not prompt until the next
        // modification.
        dirty = false;
    }

    @Override
    protected void editSelected() {
        int[] selected = getSelectedRows();
        if (selected.length == 1) {
            int selectedIndex = selected[0];
            TelemetryEntry entry = getRow(selectedIndex).getEntry();
            // The row is repainted and the tree marked dirty only when the edit was confirmed; a
            // cancelled edit leaves the dirty flag as it was.
            if (applyEntry(entry)) {
                getTableModel().fireTableRowsUpdated(selectedIndex, selectedIndex);
                modified();
            }
        }
    }

    private boolean applyEntry(TelemetryEntry entry) {
        if (entry instanceof TelemetryConfig) {
            TelemetryConfig telemetry = (TelemetryConfig) entry;
            return editTelemetry(telemetry);
        } else if (entry instanceof ScriptDefinition) {
            ScriptDefinition scriptLine = (ScriptDefinition) entry;
            return applyScript(scriptLine);
        } else if (entry instanceof MBeanDefinition) {
            MBeanDefinition mbeanLine = (MBeanDefinition) entry;
            return applyMBean(mbeanLine);
        } else {
            // Reached only for an entry type outside TelemetryConfig, ScriptDefinition and
            // MBeanDefinition.
            throw new RuntimeException(entry.getClass().getName());
        }
    }

    @Override
    protected void rowMoved(ListRow listRow) {
        super.rowMoved(listRow);
        // A moved row has new siblings, so it is validated again against its new parent's
        // children.
        refreshRow(listRow);
    }

    private void refreshRow(ListRow listRow) {
        TelemetryNode telemetryNode = (TelemetryNode) listRow;
        SiblingNameScope nameScope = new SiblingNameScope(listRow.getParent(), telemetryNode);
        // The row is repainted only when validate returns true.
        if (TelemetryStore.validate(telemetryNode.getEntry(), nameScope)) {
            int rowIndex = getTable().getRowIndex(listRow);
            getTableModel().fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }

    @Override
    public void modified() {
        dirty = true;
    }

    public boolean confirmDiscard() {
        if (dirty) {
            // Prompts only when there are unsaved changes, and returns true only when the user
            // picks OK.
            return IconLoader.showConfirmDialog(this,
                                                "Discard modifications?",
                                                null,
                                                DialogOption.OK,
                                                DialogOption.CANCEL,
                                                3).isOk();
        } else {
            return true;
        }
    }

    private Window getOwnerWindow() {
        return SwingUtilities.getWindowAncestor(this);
    }

    // Holds the names of all children of the given row except the given node.
    private static class SiblingNameScope extends AbstractNameScope {
        public SiblingNameScope(Expandable list, TelemetryNode node) {
            for (TelemetryNode telemetryNode : (List<TelemetryNode>) (List) list.getChildren()) {
                if (telemetryNode != node) {
                    addName(telemetryNode.getEntry().getName());
                }
            }
        }
    }
}
