/*
 * Hosts the editable tree table of filter rules inside the filter settings panel. Rows wrap
 * FilterRule objects: applySessionConfiguration converts session or template configs into rows,
 * getFilters reads the rules back, and the two static converters translate between the two filter
 * models. Toolbar buttons reset the list, replace it from a template or save it as one, and
 * action-menu items group or ungroup selected rows. Every edit path ends in modified(), which
 * flags the host session as changed and refreshes its footer.
 */
package com.zendeno.frontend.filter.editors;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarButtons;
import com.welneria.framework.gui.WindowContext;
import com.welneria.framework.gui.actions.ActionMenu;
import com.welneria.framework.gui.table.tree.TreeTablePanel;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.items.ItemDialogMode;
import com.welneria.framework.items.ItemDialogResult;
import com.grid.tree.ColumnSpec;
import com.grid.tree.ExpandableTable;
import com.grid.tree.ExpandableTableModel;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.Row;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.filter.FilterType;
import com.zendeno.config.filter.FilterGroup;
import com.zendeno.config.filter.FilterRule;
import com.zendeno.export.AppSettings;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterListConfig;
import com.zendeno.filter.GroupFilterConfig;
import com.zendeno.filter.NamedFilterList;
import com.zendeno.settings.ProfileSettings;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.ide.IdeCommunicator;
import com.zendeno.frontend.dialogs.IconCache;
import com.zendeno.frontend.tags.Icons;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.filters.FilterSettingsPanel;
import com.zendeno.frontend.selection.SelectionMode;
import com.zendeno.frontend.b.f.a.tree.PackageSource;
import com.zendeno.frontend.b.f.a.tree.TreeSelectionPanel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class FilterPanel extends TreeTablePanel<FilterRow> {
    static {
        CellEditorManager.registerEditor(String.class, PackageOrClassEditor::new, PackageOrClassEditor.packageOrClassContext);
        CellEditorManager.registerEditor(String.class, GroupNameEditor::new, GroupNameEditor.groupNameContext);

        CellRendererManager.registerRenderer(String.class, new GroupCellRenderer(), GroupNameEditor.groupNameContext);
    }

    /**
     * These component names are set on the buttons and on the browse menu item, so the components
     * can be found by name.
     */
    public static final String RESET_BUTTON_NAME = "reset", OPEN_BUTTON_NAME = "open",
            SAVE_BUTTON_NAME = "save", BROWSE_ITEM_NAME = "browse";

    private static final Icon GROUP_ICON = DialogUtil.loadIcon("group_create_16.png"),
            UNGROUP_ICON = DialogUtil.loadIcon("group_dissolve_16.png"),
            RESET_ICON = DialogUtil.loadIcon("reset_filters_16.png"),
            TREE_ICON = DialogUtil.loadIcon("tree_elements_16.png");

    private JButton resetButton, openButton, saveButton;
    private JMenuItem groupItem, ungroupItem;
    /**
     * The owning settings panel. It supplies the package source, the session context, the editable
     * flag and the IDE link used throughout this class.
     */
    private FilterSettingsPanel host;
    /**
     * Created on the first template dialog and reused after that.
     */
    private TemplateManager templates;
    /**
     * Set by addProfiledPackage and cleared by componentDisplayed, which shows a hint once.
     */
    private boolean justAddedPackage;

    public FilterPanel(FilterSettingsPanel host) {
        super(host);
        this.host = host;
        init();
    }

    public FilterSettingsPanel getHost() { return host; }

    /**
     * Sorting is off so the displayed order stays the list order that getFilters reads back and
     * that templates save.
     */
    @Override protected boolean isSortingEnabled() {
        return false;
    }

    /**
     * Adds the browser-chosen filters whose rules are not already present, using FilterRule.equals
     * against the rows read before the loop. A null from chooseFilters means there was no source
     * or the dialog was cancelled. modified() fires only when at least one row was actually added.
     */
    private void addFromBrowser() {
        List<FilterRow> filters = chooseFilters(SelectionMode.MULTIPLE_ANY);
        if (filters == null) return;
        List<FilterRow> currentFilters = getRows();
        boolean modified = false;
        for (FilterRow row : filters) {
            if (!containsFilter(currentFilters, row)) {
                modified = true;
                addRow(row);
            }
        }
        if (modified) modified();
    }

    private boolean containsFilter(List<FilterRow> currentFilters, FilterRow row) {
        for (FilterRow r : currentFilters) {
            if (r.getFilter().equals(row.getFilter())) return true;
        }
        return false;
    }

    /**
     * Opens the package tree browser and turns each selected name into a row of the chosen type.
     * Returns null, not an empty list, when no package source exists (after showing a warning) or
     * when the browser is cancelled, so every caller must check for null.
     */
    public List<FilterRow> chooseFilters(SelectionMode mode) {
        PackageSource source = host.getPackageSource();
        if (source == null) {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("loaded.classes.not.available.alert"),
                    FrontendMessages.buildText("loaded.classes.not.available.message",
                            "No information about classes is available at this point.\n\n" +
                                    "Please use the \"{0}\" option instead for manual entry.\n\n" +
                                    "Once the session is running, you can come back to this dialog\n" +
                                    "and select profiled packages in the package browser.")
                            .format(FilterType.PROFILED.toString()),
                    JOptionPane.WARNING_MESSAGE);
            return null;
        }

        SessionConfig sessionConfig = host.getSessionContext().getSessionConf();
        TreeSelectionPanel panel = TreeSelectionPanel.create(mode, getSessionSettings(), source, sessionConfig);
        panel.setVisible(true);
        panel.dispose();
        if (panel.isCancelled()) return null;

        FilterType scope = panel.getProfilingMode();
        List<String> selection = panel.getSelectedNames();
        List<FilterRow> filters = new ArrayList<>(selection.size());
        for (String s : selection) {
            // A trailing dot is appended to each name: selecting com.example produces the rule
            // name "com.example.".
            FilterRule filter = new FilterRule(scope, s + ".");
            filters.add(new FilterRow(filter, this));
        }
        return filters;
    }

    private WindowContext getSessionSettings() {
        return host.getSessionContext().getSettings();
    }

    /**
     * Replaces all rows with the filters from the given config, converted to rules. Group rules
     * become GroupRow, whose constructor builds one child row per member. This method does not
     * call modified(); loadTemplate calls it afterwards.
     */
    public void applySessionConfiguration(FilterListConfig source) {
        List<FilterRule> filters = toFilterRules(source.getFilters());
        List<FilterRow> rows = new ArrayList<>(filters.size());
        for (FilterRule f : filters) {
            FilterRow row;
            if (f instanceof FilterGroup)
                row = new GroupRow((FilterGroup) f, this);
            else
                row = new FilterRow(f, this);
            rows.add(row);
        }
        setRows(rows);
    }

    /**
     * Collects the rule of each row returned by getRows, in row order. A group rule carries its
     * own member list.
     */
    public List<FilterRule> getFilters() {
        List<FilterRow> rows = getRows();
        List<FilterRule> result = new ArrayList<>();
        for (FilterRow row : rows) {
            result.add(row.getFilter());
        }
        return result;
    }

    @Override public ColumnSpec[] getColumns() {
        return FilterColumn.values();
    }

    /**
     * Editing follows the host's editable flag, which is read again on every call.
     */
    @Override public boolean isEditingEnabled() { return canEdit(); }

    @Override public boolean hasAddPopupMenu() { return true; }

    @Override protected boolean hasExtraActions() { return true; }

    /**
     * Adds a package-browser entry to the base add menu, then one entry per FilterType. Each
     * per-type entry is named after its enum constant and adds an empty row of that type with the
     * name editor open.
     */
    @Override protected void fillAddPopupMenu(JPopupMenu menu) {
        super.fillAddPopupMenu(menu);
        JMenuItem browseItem = new JMenuItem(FrontendMessages.getMessage("add.filters.from.package.browser.action"), TREE_ICON);
        browseItem.setName(BROWSE_ITEM_NAME);
        browseItem.addActionListener((e) -> addFromBrowser());
        menu.add(browseItem);
        menu.addSeparator();
        for (FilterType c : FilterType.values()) {
            JMenuItem item = new JMenuItem(c.toString(), IconCache.getPrimaryIcon(c));
            item.setName(c.name());
            item.addActionListener((e) -> addFilter(c));
            menu.add(item);
        }
    }

    /**
     * Only builds the components. setupListeners, addButtons and addActions all dereference these
     * fields, so this must run before them.
     */
    @Override protected void createControls() {
        super.createControls();
        resetButton = new JButton(RESET_ICON);
        resetButton.setName(RESET_BUTTON_NAME);
        resetButton.setToolTipText(FrontendMessages.getMessage("reset.filters.to.default.description"));
        ToolbarButtons.prepare(resetButton);

        openButton = new JButton(Icons.OPEN_ICON);
        openButton.setName(OPEN_BUTTON_NAME);
        openButton.setToolTipText(FrontendMessages.getMessage("replace.filters.with.template.description"));
        ToolbarButtons.prepare(openButton);

        saveButton = new JButton(Icons.SAVE_ICON);
        saveButton.setName(SAVE_BUTTON_NAME);
        saveButton.setToolTipText(FrontendMessages.getMessage("save.filter.template.description"));
        ToolbarButtons.prepare(saveButton);

        // These two are action-menu items, not toolbar buttons. updateControlState keeps their
        // enabled state current.
        groupItem = new JMenuItem(FrontendMessages.getMessage("group.selected.filters.action"), GROUP_ICON);
        ungroupItem = new JMenuItem(FrontendMessages.getMessage("ungroup.selected.groups.action"), UNGROUP_ICON);
    }

    @Override protected void setupListeners() {
        super.setupListeners();
        resetButton.addActionListener((e) -> resetFilters());
        openButton.addActionListener((e) -> this.loadTemplate());
        saveButton.addActionListener((e) -> this.saveTemplate());
        // Any active cell edit is committed first. If stopEditing fails, for example on an empty
        // name, grouping or ungrouping is skipped so rows do not move in the middle of an edit.
        groupItem.addActionListener((e) -> { if (stopEditing()) groupSelected(); });
        ungroupItem.addActionListener((e) -> { if (stopEditing()) ungroupSelected(); });
    }

    @Override protected void addButtons(ToolBarBuilder layout) {
        super.addButtons(layout);
        layout.addButton(resetButton, ToolBarBuilder.LEADING);
        layout.addButton(openButton, ToolBarBuilder.TRAILING);
        layout.addButton(saveButton, ToolBarBuilder.TRAILING);
        layout.addSeparator(ToolBarBuilder.TRAILING);
    }

    @Override protected void addActions(ActionMenu layout) {
        super.addActions(layout);
        layout.addItem(groupItem, ActionMenu.PRIORITY_LOW + 20);
        layout.addItem(ungroupItem, ActionMenu.PRIORITY_LOW + 20);
        layout.addSeparator(ActionMenu.PRIORITY_LOW + 20);
    }

    /**
     * Recomputes enabled states from the current selection. Save needs at least one top-level row.
     * Group needs two or more contiguous selected rows, the first at top level, all of one filter
     * type: rows 2, 3 and 4 of the same type qualify, but rows 2 and 4 do not. Ungroup needs at
     * least one selected row whose rule is a FilterGroup. Both also require the host to be
     * editable.
     */
    @Override protected void updateControlState() {
        super.updateControlState();
        saveButton.setEnabled(getRootRow().getChildrenCount() > 0);
        ExpandableTable table = getTable();
        int[] selection = table.getSelectedRows();
        boolean enableGroup = false;
        if (selection.length > 1 && isContiguous(selection) && table.getRowAt(selection[0]).getParent() == getRootRow()) {
            enableGroup = true;
            FilterType lastType = null;
            for (int i : selection) {
                // Each type is compared with the first row's type, and the loop stops at the first
                // mismatch.
                FilterType filterType = ((FilterRow) table.getRowAt(i)).getFilter().getType();
                if (lastType == null)
                    lastType = filterType;
                else if (lastType != filterType) {
                    enableGroup = false;
                    break;
                }
            }
        }
        boolean enableEdit = canEdit();
        groupItem.setEnabled(enableGroup && enableEdit);

        boolean enableUngroup = false;
        for (int i : selection) {
            boolean isGroup = ((FilterRow) table.getRowAt(i)).getFilter() instanceof FilterGroup;
            if (isGroup) {
                enableUngroup = true;
                break;
            }
        }
        ungroupItem.setEnabled(enableUngroup && enableEdit);
    }

    private boolean canEdit() {
        return host.isEditable();
    }

    /**
     * Removal is refused when the first selected row belongs to a group rather than to the top
     * level. Only the first row's parent is tested before the base check runs.
     */
    @Override protected boolean canRemoveRows(int[] selection) {
        if (selection.length > 0) {
            ExpandableTable table = getTable();
            if (table.getRowAt(selection[0]).getParent() != getRootRow())
                return false;
        }
        return super.canRemoveRows(selection);
    }

    /**
     * After the base removal, any group left with no members is removed as well.
     */
    @Override protected void removeSelectedRows() {
        super.removeSelectedRows();
        removeEmptyGroups();
    }

    private void removeEmptyGroups() {
        ExpandableRow root = getRootRow();
        // Top-level rows are walked from the end, so removing one does not shift the indices still
        // to be visited.
        for (int i = root.getChildrenCount() - 1; i >= 0; i--) {
            FilterRow row = (FilterRow) root.getChildAt(i);
            if (row instanceof GroupRow && row.getChildrenCount() == 0)
                getTreeTableModel().removeRow(row);
        }
    }

    /**
     * Adds an empty PROFILED row and sets the flag for the one-time hint shown by
     * componentDisplayed.
     */
    public void addProfiledPackage() {
        justAddedPackage = true;
        addFilter(FilterType.PROFILED);
    }

    /**
     * The new row gets a placeholder literal as its name, and editName opens the name cell at
     * once. modified() is called right away, whatever the user then types.
     */
    private void addFilter(FilterType scope) {
        FilterRule filter = new FilterRule();
        filter.setType(scope);
        filter.setName("package.or.class");
        FilterRow newRow = new FilterRow(filter, this);
        addRow(newRow);
        editName(newRow);
        modified();
    }

    private void editName(FilterRow newRow) {
        // The column index comes from FilterColumn.NAME.ordinal(), which works because getColumns
        // returns FilterColumn.values() in declaration order.
        editCellAt(newRow, FilterColumn.NAME.ordinal());
    }

    /**
     * Runs only when updateControlState has enabled the group item, so the selection holds two or
     * more contiguous rows of one type. The new group takes their shared type, the literal name
     * "Filter group" and their rules in selection order, and it is inserted where the first
     * selected row stood.
     */
    private void groupSelected() {
        ExpandableTable table = getTable();
        int[] selection = table.getSelectedRows();
        FilterGroup newGroup = new FilterGroup();
        newGroup.setName("Filter group");
        Row firstRow = table.getRowAt(selection[0]);
        // The root child index of the first row is taken before any removal. Because the selection
        // is contiguous, removing the rows frees exactly that slot for the group.
        int insertIndex = getRootRow().getChildIndex(firstRow);
        List<FilterRule> filters = new ArrayList<>();
        for (int i : selection) {
            FilterRule filter = ((FilterRow) table.getRowAt(i)).getFilter();
            // setType runs once per member. All members share one type, so every call sets the
            // same value.
            newGroup.setType(filter.getType());
            filters.add(filter);
        }
        newGroup.setRules(filters);

        ExpandableTableModel model = getRowModel();
        // Rows are removed from the highest view index down, so the lower indices still to be
        // removed stay valid.
        for (int i = selection.length - 1; i >= 0; i--)
            model.removeRow(selection[i]);

        GroupRow newRow = new GroupRow(newGroup, this);
        model.addRow(getRootRow(), insertIndex, newRow);
        // The group is expanded so its members show beneath it, and then its name cell opens for
        // editing.
        table.expandRow(newRow, true);
        editName(newRow);

        modified();
    }

    /**
     * Replaces each selected group row with its member rows at the group's former position, and
     * selects the moved members. The selection is cleared first, so only those members end up
     * selected. Non-group rows in the selection are ignored.
     */
    private void ungroupSelected() {
        ExpandableTable table = getTable();
        ExpandableTableModel model = getRowModel();
        ExpandableRow root = getRootRow();
        int[] selection = table.getSelectedRows();
        table.clearSelection();
        // Groups are processed from the bottom up, so changes below do not shift the view indices
        // of groups still waiting above.
        for (int i = selection.length - 1; i >= 0; i--) {
            Row row = table.getRowAt(selection[i]);
            if (row instanceof GroupRow) {
                GroupRow groupRow = (GroupRow) row;
                int insertIndex = root.getChildIndex(groupRow);
                model.removeRow(groupRow);
                // Members are re-inserted one after another from the group's old index, which
                // keeps their order. The group row is removed through the model, not through
                // GroupRow.removeChild.
                for (FilterRow childRow : (List<FilterRow>) (List) groupRow.getChildren()) {
                    model.addRow(root, insertIndex, childRow);
                    table.getSelectionModel().addSelectionInterval(insertIndex, insertIndex);
                    insertIndex++;
                }
            }
        }
        modified();
    }

    /**
     * Replaces the rows with the chosen template's filters and marks the session changed. A
     * cancelled dialog changes nothing.
     */
    private void loadTemplate() {
        ItemDialogResult<NamedFilterList> result = showTemplateDialog(ItemDialogMode.OPEN);
        if (result.isCanceled()) return;
        applySessionConfiguration(result.getItem());
        modified();
    }

    /**
     * If the dialog returns an existing template whose name equals the entered name, that
     * template's filters are cleared and refilled. Otherwise a new template with the entered name
     * is appended to the global template list. In both cases the current rows are converted to
     * config objects and the whole configuration is saved.
     */
    private void saveTemplate() {
        ItemDialogResult<NamedFilterList> result = showTemplateDialog(ItemDialogMode.SAVE);
        if (result.isCanceled()) return;
        ConfigManager registry = ConfigManager.getInstance();
        NamedFilterList oldTemplate = result.getItem();
        String oldName = result.getName();
        NamedFilterList template;
        if (oldTemplate != null && result.getItem().getName().equals(oldName)) {
            // overwrite old template content
            template = oldTemplate;
            template.getFilters().clear();
        } else {
            // create new template
            template = new NamedFilterList();
            template.setName(result.getName());
            registry.getGlobalSettings().getFilterTemplates().add(template);
        }
        template.setFilters(toFilterConfigs(getFilters()));
        registry.saveConfig();
    }

    /**
     * Runs the template manager over the global template list. If the list was changed inside the
     * dialog, for example by adding, renaming or deleting a template, it is written back and the
     * configuration is saved before the result is returned, even when the dialog was cancelled.
     */
    private ItemDialogResult<NamedFilterList> showTemplateDialog(ItemDialogMode type) {
        if (templates == null) templates = new TemplateManager(getSessionSettings());
        ConfigManager registry = ConfigManager.getInstance();
        AppSettings config = registry.getGlobalSettings();
        List<NamedFilterList> items = config.getFilterTemplates();
        ItemDialogResult<NamedFilterList> result = templates.showDialog(type, items);
        if (templates.isModified()) {
            config.setFilterTemplates(items);
            registry.saveConfig();
        }
        return result;
    }

    /**
     * After confirmation, replaces all rows. When an IDE link exists and supports profiled
     * packages, the rows become the packages it reports; otherwise they become the default
     * excludes group. If the IDE reports no packages, a second prompt offers the default excludes,
     * and declining leaves the rows unchanged.
     */
    private void resetFilters() {
        IdeCommunicator communicator = host.getProfilingView();
        // Computed once because it selects both the confirmation text and the reset path.
        final boolean supportsProfiledPackages = communicator != null && communicator.supportsProfiledPackages();
        if (!DialogUtil.confirm(this, Messages.getString("confirm.reset.alert"),
                supportsProfiledPackages
                        ? FrontendMessages.getMessage("confirm.reset.filters.ide.message")
                        : FrontendMessages.getMessage("confirm.reset.filters.message"),
                DialogOption.PROCEED, DialogOption.CANCEL, JOptionPane.QUESTION_MESSAGE).isConfirmed()) return;

        ArrayList<FilterRow> newFilters = new ArrayList<>();
        if (supportsProfiledPackages) {
            List<FilterRule> profiledPackages = communicator.getProfiledPackages(host.getProfilingCommand());
            if (profiledPackages.isEmpty()) {
                if (!DialogUtil.confirm(this, FrontendMessages.getMessage("automatic.detection.failed.alert"),
                        FrontendMessages.getText("automatic.detection.failed.message",
                                "The IDE plugin was not able to detect the profiled packages from the available source files.\n\n" +
                                        "Do you wish to apply the default excludes instead?"),
                        DialogOption.PROCEED, DialogOption.CANCEL, JOptionPane.QUESTION_MESSAGE).isConfirmed()) {
                    return;
                } else {
                    addDefaultGroup(newFilters);
                }
            } else {
                for (FilterRule filter : profiledPackages) {
                    newFilters.add(new FilterRow(filter, this));
                }
            }
        } else {
            addDefaultGroup(newFilters);
        }

        setRows(newFilters);
        modified();
    }

    private void addDefaultGroup(ArrayList<FilterRow> newFilters) {
        // Loads the default excludes as a single config, converts it and takes the first resulting
        // rule. That config must be a group config, or the cast throws ClassCastException.
        FilterGroup group = (FilterGroup) toFilterRules(List.of(ProfileSettings.loadDefaultExcludes())).get(0);
        newFilters.add(new GroupRow(group, this));
    }

    /**
     * Central change hook called by every edit action and by rows whose rules change. It flags the
     * session as modified and lets the host update its footer.
     */
    @Override public void modified() {
        host.getSessionContext().setModified(true);
        host.updateFooterVisibility();
    }

    /**
     * Shows the hint about adding more packages once after addProfiledPackage, and only if the
     * table then has rows. The flag is cleared before the check, so the hint cannot repeat.
     */
    @Override protected void componentDisplayed() {
        super.componentDisplayed();
        if (justAddedPackage) {
            justAddedPackage = false;
            if (getRootRow().getChildrenCount() > 0)
                DialogUtil.showMessage(this, FrontendMessages.getMessage("adding.more.filters.alert"),
                        FrontendMessages.buildText("adding.more.filters.message",
                                "To add more profiled packages, click on the \"Add\" button on the right side\n" +
                                        "of the filter selector and choose \"{0}\" in the popup menu.")
                                .format(FilterType.PROFILED.toString()),
                        JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * The session and the saved templates keep their filters as com.zendeno.filter configs; the
     * rows edit config.filter rules. Groups keep their name, type and rules, in order.
     */
    public static List<FilterRule> toFilterRules(List<? extends FilterConfig> configs) {
        List<FilterRule> rules = new ArrayList<>(configs.size());
        for (FilterConfig config : configs) {
            // Types are mapped between the two FilterType enums by constant name. A name missing
            // from this enum makes valueOf throw IllegalArgumentException.
            FilterType type = FilterType.valueOf(config.getType().name());
            if (config instanceof GroupFilterConfig) {
                FilterGroup group = new FilterGroup();
                group.setType(type);
                group.setName(config.getName());
                // The method recurses, so nested groups convert at any depth.
                group.setRules(toFilterRules(((GroupFilterConfig) config).getFilters()));
                rules.add(group);
            } else {
                rules.add(new FilterRule(type, config.getName()));
            }
        }
        return rules;
    }

    /**
     * Inverse of toFilterRules. It maps each type by constant name into the com.zendeno.filter
     * enum and converts groups recursively, and saveTemplate uses it to store the current rows.
     */
    public static List<FilterConfig> toFilterConfigs(List<FilterRule> rules) {
        List<FilterConfig> configs = new ArrayList<>(rules.size());
        for (FilterRule rule : rules) {
            com.zendeno.filter.FilterType type = com.zendeno.filter.FilterType.valueOf(rule.getType().name());
            if (rule instanceof FilterGroup) {
                GroupFilterConfig group = new GroupFilterConfig();
                group.setType(type);
                group.setName(rule.getName());
                group.setFilters(toFilterConfigs(((FilterGroup) rule).getRules()));
                configs.add(group);
            } else {
                configs.add(new FilterConfig(type, rule.getName()));
            }
        }
        return configs;
    }
}
