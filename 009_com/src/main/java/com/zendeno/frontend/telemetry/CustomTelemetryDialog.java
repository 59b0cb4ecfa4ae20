/*
 * Edits the session's custom telemetries in a tree table. Root rows hold telemetry views (custom
 * views or probe telemetries), and their children hold individual MBean or script lines.
 * reloadTree builds the rows from the session configuration. Popup actions, double-click and
 * editSelected route additions and edits through the MBean chooser, the view dialog and the shared
 * script editor. getTelemetries writes each view's child rows back as its lines. A dirty flag, set
 * by modified and cleared by reloadTree, drives confirmDiscard; in snapshots, moves and removals
 * are limited to probe telemetries and edits run on throwaway copies.
 */
package com.zendeno.frontend.telemetry;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.table.tree.TreeColumn;
import com.welneria.framework.gui.table.tree.TreeTablePanel;
import com.welneria.framework.gui.table.tree.TreeTableRow;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.RootExpandableRow;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.sections.TelemetrySection;
import com.zendeno.frontend.probeview.TelemetryMessages;
import com.zendeno.model.telemetry.CustomTelemetry;
import com.zendeno.model.telemetry.MBeanTelemetryLine;
import com.zendeno.model.telemetry.ProbeTelemetry;
import com.zendeno.model.telemetry.ScriptTelemetryLine;
import com.zendeno.model.telemetry.Telemetry;
import com.zendeno.model.telemetry.TelemetryItem;
import com.zendeno.model.telemetry.TelemetryLine;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class CustomTelemetryDialog extends TreeTablePanel<TelemetryRow>  implements TelemetryLineConsumer {
    /**
     * Set as the component name of the probe menu item; the line-type items use their enum
     * constant names instead.
     */
    public static final String ADD_PROBE_TELEMETRY_ITEM_NAME = "addProbeTelemetryMenuItem";

    private FrontendFrame frontend;
    private TelemetrySection parent;
    private ScriptEditor scriptEditor;
    private MBeanLineDialog mbeanDialog;
    private CustomTelemetryViewDialog customViewDialog;
    /**
     * True after any change since the last reloadTree; only confirmDiscard reads it.
     */
    private boolean dirty;
    /**
     * Holds the line-type and empty-view menu items so reloadTree can enable or disable them; the
     * probe item is not added here and stays enabled in snapshots.
     */
    private List<JMenuItem> menuItems = new ArrayList<>();

    public CustomTelemetryDialog(FrontendFrame frontend, TelemetrySection parent) {
        super(frontend.getMainWindow());
        this.frontend = frontend;
        this.parent = parent;
        
        initialize();
    }
    
    @Override
    protected boolean isSortingEnabled() {
        // Row order is the order getTelemetries returns, so the table must not re-sort it.
        return false;
    }

    @Override
    public TreeColumn[] getColumns() {
        return TelemetryColumn.values();
    }

    @Override
    protected boolean isDragAndDropEnabled() {
        return true;
    }

    @Override
    protected boolean isMultiSelectionEnabled() {
        return true;
    }

    @Override
    public boolean isEditingSupported() {
        return true;
    }

    @Override
    protected boolean isCopyPasteEnabled() {
        return true;
    }

    @Override
    protected void moveSelectedUp() {
        // Moves and removals go through validateSelection, which blocks them in a snapshot unless
        // every selected row is a probe telemetry.
        if (validateSelection()) super.moveSelectedUp();
    }

    @Override
    protected void moveSelectedDown() {
        if (validateSelection()) super.moveSelectedDown();
    }

    @Override
    protected void removeSelected() {
        if (validateSelection()) super.removeSelected();
    }

    // In snapshots, only probe telemetries may be changed
    private boolean validateSelection() {
        // Outside snapshots every selection passes. In a snapshot the first selected row that is
        // not a ProbeTelemetry shows the warning and stops the check, so a probe row selected
        // together with one line row yields false.
        if (isReadOnly()) {
            int[] selectedIndices = getTreeTable().getSelectedRows();
            for (int index: selectedIndices) {
                TelemetryItem node = getRow(index).getTelemetry();
                if (!(node instanceof ProbeTelemetry)) {
                    Resources.showMessage(this, TelemetryMessages.getString("custom.telemetries.snapshot.alert"), TelemetryMessages.getString("custom.telemetries.snapshot.message"), 2);
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void setupComponents() {
        super.setupComponents();

        // One script editor is created here and reused for every script line added or edited.
        scriptEditor = ScriptEditor.create(frontend, this);

        getTreeTable().setDoubleClickEnabled(false);
    }

    @Override
    public boolean handleDoubleClick(int index, int flags) {
        // Only a single selected row that reports itself editable opens the editor; returning true
        // marks the click as handled.
        int[] selectedIndices = getTreeTable().getSelectedRows();
        if (selectedIndices.length == 1) {
            TelemetryRow node = getRow(selectedIndices[0]);
            if (node.isEditable()) {
                editSelected();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void populatePopupMenu(JPopupMenu popupMenu) {
        super.populatePopupMenu(popupMenu);

        // Resulting order: base items, the probe item, a separator, one item per
        // TelemetryLineType, then the empty-view item.
        popupMenu.add(createProbeItem());

        popupMenu.addSeparator();

        for (TelemetryLineType type: TelemetryLineType.values()) {
            // JPopupMenu.add returns the item it added, which is kept for reloadTree.
            menuItems.add(popupMenu.add(createMenuItem(type)));
        }
        menuItems.add(popupMenu.add(createEmptyViewItem()));
    }

    private JMenuItem createMenuItem(TelemetryLineType type) {
        JMenuItem item = new JMenuItem(type.getDisplayName());
        item.setName(type.name());
        item.addActionListener(event -> {
            TelemetryLine telemetry = buildTelemetry(type);
            // A null result means the chooser or script dialog was cancelled, so nothing is added.
            if (telemetry != null) {
                addTelemetryLine(telemetry);
            }
        });
        return item;
    }

    private JMenuItem createEmptyViewItem() {
        JMenuItem emptyViewItem = new JMenuItem(TelemetryMessages.getString("add.empty.custom.telemetry.view.action"));
        emptyViewItem.addActionListener(actionEvent -> addEmptyTelemetryView());
        return emptyViewItem;
    }

    private JMenuItem createProbeItem() {
        JMenuItem probeItem = new JMenuItem(TelemetryMessages.getString("add.probe.telemetry.action"));
        probeItem.setName(ADD_PROBE_TELEMETRY_ITEM_NAME);
        probeItem.addActionListener(actionEvent -> {
            // Each chosen probe becomes a root row; addProbeTelemetry skips keys already present.
            for (ProbeTelemetry telemetry : getProbeTelemetries()) {
                addProbeTelemetry(telemetry);
            }
        });
        return probeItem;
    }

    private Collection<ProbeTelemetry> getProbeTelemetries() {
        return ProbeTelemetryChooser.choose(this, frontend);
    }
    
    private TelemetryLine buildTelemetry(TelemetryLineType type) {
        // This switch expression has no default, so each TelemetryLineType constant needs its own
        // case or it will not compile.
        return switch (type) {
            case MBEAN -> buildMBeanTelemetry();
            case SCRIPT -> buildScriptTelemetry();
        };
    }

    private TelemetryLine buildMBeanTelemetry() {
        // The telemetry section serves as the MBean source; MBeanAttributeDialog keeps one dialog
        // per owner component.
        return MBeanAttributeDialog.choose(parent, this);
    }

    private TelemetryLine buildScriptTelemetry() {
        // The new line's name is checked against the names of the lines that will become its
        // siblings.
        return scriptEditor.createResult(getSettings(true), this);
    }

    private boolean addScriptResult(ScriptTelemetryLine result) {
        return scriptEditor.commit(result, getSettings(true), this);
    }

    /**
     * With fromParent, the names come from the selected view's children: for a selected line, its
     * view's other lines; for a selected root row, its own children. With no selection,
     * TelemetryNames.EMPTY is returned. Without fromParent, the names are those of all root rows
     * except the selected one.
     */
    private UsedNames getSettings(boolean fromParent) {
        TelemetryRow selected = getSelectedRow();
        if (fromParent) {
            if (selected != null) {
                Expandable parent = selected;
                if (!(parent.getParent() instanceof RootExpandableRow)) parent = parent.getParent();
                return new SiblingRowCollector(parent, selected);
            }
            return TelemetryNames.EMPTY;
        }
        else {
            return new SiblingRowCollector(getRootRow(), selected);
        }
    }

    private boolean addMBeanSample(MBeanTelemetryLine sample) {
        if (mbeanDialog == null) {
            // Created on the first MBean edit and reused afterwards.
            mbeanDialog = new MBeanLineDialog(getWindow(), parent, getSettings(true));
        }

        return mbeanDialog.edit(sample);
    }

    private void addEmptyTelemetryView() {
        CustomTelemetry telemetryView = new CustomTelemetry();
        // The view is added only if the dialog was confirmed; it starts expanded so lines added
        // later are visible.
        if (editCustomTelemetry(telemetryView)) {
            TelemetryRow viewNode = new TelemetryRow(telemetryView);
            viewNode.setExpanded(true);
            addRootRow(viewNode);
        }
    }

    private boolean editCustomTelemetry(CustomTelemetry custom) {
        if (customViewDialog == null) {
            customViewDialog = new CustomTelemetryViewDialog(getWindow(), frontend);
        }

        customViewDialog.setTelemetry(custom);
        // View names are compared against the other root rows, not against lines.
        customViewDialog.setUsedNames(getSettings(false));
        customViewDialog.setVisible(true);
        return !customViewDialog.isCanceled();
    }

    @Override
    public void addTelemetryLine(TelemetryLine telemetry) {
        TelemetryRow node = new TelemetryRow(telemetry);

        // With exactly one selected row, the line goes under that row's top-level ancestor.
        // Otherwise a new view named after the line is created to hold it.
        int[] selectedRows = getSelectedRowIndices();
        if (selectedRows.length == 1) {
            int index = selectedRows[0];
            TelemetryRow parent = getRow(index);
            // Climbs until the row's parent is the root. A selected line thus resolves to its
            // view, and a selected root row to itself.
            for (;;) {
                if (parent.getParent() instanceof RootExpandableRow) break;
                parent = (TelemetryRow) parent.getParent();
            }

            getTreeTableModel().addRow(parent, node);
            // Renames the new line if its name collides with a sibling's.
            refreshRow(node);

            // Expands the row at the selected index, which is the target view only when the view
            // itself was selected.
            getTreeTable().expandRow(index, true);
        }
        else {
            CustomTelemetry telemetryView = new CustomTelemetry();
            // The view starts with the line's name; refreshRow then makes it unique among the root
            // rows.
            telemetryView.setName(telemetry.getName());
            TelemetryRow viewNode = new TelemetryRow(telemetryView);
            viewNode.setExpanded(true);
            viewNode.addChild(node);

            addRootRow(viewNode);

            refreshRow(viewNode);
        }

        getTreeTable().selectRow(node, true);

        modified();
    }

    private void addProbeTelemetry(ProbeTelemetry telemetry) {
        // Probe telemetries are compared by getKey, so choosing the same probe again adds nothing.
        if (!containsTelemetry(telemetry)) addRootRow(new TelemetryRow(telemetry));
    }

    private boolean containsTelemetry(ProbeTelemetry telemetry) {
        for (TelemetryRow entry : getRootRows()) {
            TelemetryItem configTelemetry = entry.getTelemetry();
            if (configTelemetry instanceof ProbeTelemetry && configTelemetry.getKey().equals(telemetry.getKey())) return true;
        }
        return false;
    }

    @Override
    protected boolean isChildRow(int index) {
        TelemetryRow node = getRow(index);
        // Rows holding a TelemetryLine are child rows; view and probe rows are top level.
        return node.getTelemetry() instanceof TelemetryLine;
    }

    /**
     * Returns root-row telemetries in table order. Each custom view first has its lines replaced
     * by its child rows' telemetries, so the tree's structure is written into the objects created
     * in reloadTree.
     */
    public List<Telemetry> getTelemetries() {
        List<TelemetryRow> rootRows = getRootRows();
        List<Telemetry> telemetries = new ArrayList<>();
        for (TelemetryRow row: rootRows) {
            Telemetry telemetry = (Telemetry) row.getTelemetry();
            if (telemetry instanceof CustomTelemetry) {
                fillChildren((CustomTelemetry) telemetry, row);
            }
            telemetries.add(telemetry);
        }

        return telemetries;
    }

    private void fillChildren(CustomTelemetry view, TelemetryRow parent) {
        List<TelemetryLine> telemetries = new ArrayList<>();
        // Every child row is cast to TelemetryRow holding a TelemetryLine; any other child would
        // throw ClassCastException.
        List<TelemetryRow> intChildren = (List<TelemetryRow>) parent.getChildren();
        for (TelemetryRow intChild: intChildren) {
            telemetries.add((TelemetryLine) intChild.getTelemetry());
        }
        view.setLines(telemetries);
    }

    public boolean validateNonEmpty() {
        List<TelemetryRow> rootRows = getRootRows();
        List<TelemetryRow> emptyRows = new ArrayList<>();
        for (TelemetryRow row: rootRows) {
            if (row.getTelemetry() instanceof CustomTelemetry) {
                // Only custom views are checked; probe rows may have no children.
                if (row.getChildrenCount() == 0) {
                    // The second argument is true only for the first empty view found.
                    getTreeTable().selectRow(row, emptyRows.isEmpty());
                    emptyRows.add(row);
                }
            }
        }
        if (!emptyRows.isEmpty()) {
            scrollToRows(emptyRows);
            Resources.showMessage(this, TelemetryMessages.getString("empty.custom.telemetries.found.alert"), TelemetryMessages.getText("empty.telemetries.found.alert",
                    "Custom telemetries must contain at least one telemetry line.\n\n" +
                    "The selected custom telemetries are empty. Please add telemetry lines to them or remove the custom telemetries."), 2);
            return false;
        }

        return true;
    }

    public void reloadTree() {
        // In snapshots the line-type and empty-view items are disabled; only items already
        // collected in menuItems are affected.
        boolean enabled = !isReadOnly();
        for (JMenuItem menuItem : menuItems) {
            menuItem.setEnabled(enabled);
        }

        List<TelemetryRow> rows = new ArrayList<>();
        for (Telemetry telemetry: frontend.getSessionConf().getCustomTelemetries()) {
            // Rows wrap the results of copyTelemetry and copyLine, not the configuration's own
            // objects.
            TelemetryRow row = new TelemetryRow(telemetry.copyTelemetry());
            row.setExpanded(true);

            for (TelemetryLine childTelemetry: telemetry.getLines()) {
                row.addChild(new TelemetryRow(childTelemetry.copyLine()));
            }
            rows.add(row);
        }

        setRootRows(rows);

        // A fresh load counts as unmodified.
        dirty = false;
    }

    @Override
    protected void editSelected() {
        int[] selectedIndices = getSelectedRowIndices();
        // Editing needs exactly one selected row; otherwise nothing happens.
        if (selectedIndices.length == 1) {
            int index = selectedIndices[0];
            TelemetryRow node = getRow(index);
            TelemetryItem value = node.getTelemetry();
            // In snapshots, a copy is shown so that nothing is changed
            if (editRow(isReadOnly() ? value.copy() : value)) {
                // In a snapshot the edited copy is dropped: no row update is fired and the flag
                // stays clean.
                if (!isReadOnly()) {
                    getTreeTableModel().fireTableRowsUpdated(index, index);
                    modified();
                }
            }
        }
    }

    private boolean isReadOnly() {
        return frontend.getSessionController().isSnapshot();
    }

    private boolean editRow(TelemetryItem value) {
        // Any other type, ProbeTelemetry included, throws a RuntimeException carrying the class
        // name, so only rows holding views or lines may reach this.
        return switch (value) {
            case CustomTelemetry customTelemetry -> editCustomTelemetry(customTelemetry);
            case ScriptTelemetryLine scriptLine -> addScriptResult(scriptLine);
            case MBeanTelemetryLine mbeanLine -> addMBeanSample(mbeanLine);
            default -> throw new RuntimeException(value.getClass().getName());
        };
    }

    @Override
    protected void rowInserted(TreeTableRow row) {
        // Rows inserted by the base panel, such as by paste or drag, also get unique names.
        super.rowInserted(row);
        refreshRow(row);
    }

    private void refreshRow(TreeTableRow row) {
        TelemetryRow customRow = (TelemetryRow) row;
        // Collects the names of the row's siblings, excluding the row itself; makeUnique returns
        // true when it renamed the telemetry, and only then is the row repainted.
        SiblingRowCollector collector = new SiblingRowCollector(row.getParent(), customRow);
        if (TelemetryNames.makeUnique(customRow.getTelemetry(), collector)) {
            int index = getTreeTable().getRowIndex(row);
            getTreeTableModel().fireTableRowsUpdated(index, index);
        }
    }

    @Override
    public void modified() {
        dirty = true;
    }

    public boolean confirmDiscard() {
        // A clean table returns true without asking; a dirty one returns the user's confirmation.
        if (dirty) {
            return Resources.showConfirm(this, TelemetryMessages.getString("discard.modifications.alert"), null, DialogOption.OK, DialogOption.CANCEL, 3).isConfirmed();
        }
        return true;
    }

    /**
     * Name set built from a parent's children minus one row, compared by identity. A null excluded
     * row keeps every child's name, and a null child list gives an empty set.
     */
    private static class SiblingRowCollector extends UsedNameSet {
        public SiblingRowCollector(Expandable parent, TelemetryRow excluded) {
            List<TelemetryRow> rows = (List<TelemetryRow>) parent.getChildren();
            if (rows != null) {
                for (TelemetryRow sibling : rows) {
                    if (sibling != excluded) addUsedName(sibling.getTelemetry().getName());
                }
            }
        }
    }

    private Window getWindow() {
        // Owner window for the lazily created dialogs; SwingUtilities returns null while the panel
        // is not in a window.
        return SwingUtilities.getWindowAncestor(this);
    }
}
