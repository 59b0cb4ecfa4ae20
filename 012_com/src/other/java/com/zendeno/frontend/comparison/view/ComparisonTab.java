/*
 * Forms the base of each comparison tab, a dockable view that shows the comparison's summary
 * properties above a detail panel supplied by a subclass through createModel. The build hooks
 * create the model and view listeners in buildHeader. buildPanels creates and initializes the
 * detail view, then the summary panel and the menu and toolbar builders, and buildLayout places
 * the summary to the north and the view in the center. Refreshing, closing and renaming all report
 * back to the window's model and repaint the snapshot selector. The tab also adds a file name
 * column and a file time column for each snapshot row.
 */
package com.zendeno.frontend.comparison.view;

import com.zendeno.core.data.DataException;
import com.zendeno.core.data.DataSource;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.settings.LegendModel;
import com.zendeno.frontend.comparison.ComparisonItemListener;
import com.zendeno.frontend.comparison.ComparisonPanel;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.view.menu.ModelListener;
import com.zendeno.frontend.comparison.view.menu.ViewListener;
import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.view.DockableView;
import com.zendeno.frontend.detail.InputDialog;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.view.detail.menu.ButtonBuilder;
import com.zendeno.frontend.view.detail.menu.ImportContext;
import com.zendeno.frontend.view.detail.menu.MenuBuilder;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public abstract class ComparisonTab
        extends DockableView<ComparisonWindow>
        implements ComparisonItemListener, BaseGraphPanel.GraphPanelHost<ComparisonWindow> {

    private ComparisonInfo info;

    private ComparisonSummaryPanel summaryPanel;
    private BaseGraphPanel<ComparisonWindow> view;
    private ModelListener modelListener;
    private ViewListener viewListener;
    private MenuBuilder menuItems;
    private ButtonBuilder toolButtons;

    public static Object getProperty(String key, Map<String, ComparisonProperty> properties) {
        return getPropertyOr(key, properties, null);
    }

    /**
     * Returns the default only when no property is stored under the key; an existing property's
     * value is returned even when it is null.
     */
    public static Object getPropertyOr(String key, Map<String, ComparisonProperty> properties, Object defaultValue) {
        ComparisonProperty property = properties.get(key);
        if (property == null) {
            return defaultValue;
        }
        return property.getValue();
    }

    public ComparisonTab(ComparisonInfo info, ComparisonWindow context) {
        // The window's model must already exist, as it does once initPanels has run, before any
        // tab is constructed.
        super(context.getModel());
        this.info = info;
    }

    // create detail panel
    protected abstract BaseGraphPanel<ComparisonWindow> createModel();

    /**
     * Calls createModel on every invocation, so each call yields a new panel rather than the one
     * held in view.
     */
    public BaseGraphPanel<ComparisonWindow> getModel() {
        return createModel();
    }

    public ComparisonInfo getInfo() {
        return info;
    }

    public BaseGraphPanel<ComparisonWindow> getView() {
        return view;
    }

    public BaseGraphPanel<ComparisonWindow> getListView() {
        return view;
    }

    public void refresh() {
        super.refresh();
        // Uses view, so this works only after buildPanels has run.
        setAction(view.getAction());
        repaintContent();
        view.updateView();
    }

    public LegendModel getViewModel() {
        return view.getViewModel();
    }

    /**
     * Always returns false.
     */
    public boolean canClose() {
        return false;
    }

    public void onClose() {
        // Removes this tab from the window's model and then repaints the selector to reflect the
        // change.
        getContext().getModel().removeTab(this);
        repaintContent();
    }

    private void repaintContent() {
        ComparisonPanel comparisonPanel = getContext().getCenterPanel();
        comparisonPanel.getSelector().repaint();
    }

    protected void buildMenu(ImportContext context) {
        super.buildMenu(context);
        context.addAction(modelListener, ImportContext.DEFAULT_GROUP);
        context.addAction(viewListener, ImportContext.DEFAULT_GROUP);
        context.addSeparator(ImportContext.DEFAULT_GROUP);
    }

    public void rename() {
        String oldName = info.getName();

        String message = "Please enter a name for the selected comparison:";
        String newName = InputDialog.showInput(getDialogParent(), "Rename comparison", message, oldName);

        // The name changes and the model is told only when the new name is non-blank and differs
        // from the old one. Cancelling, which gives null, leaves everything as it was.
        if (newName != null && newName.trim().length() > 0 && !oldName.equals(newName)) {
            info.setName(newName);
            getContext().getModel().tabRenamed(this);
        }
    }

    /**
     * A default action here only produces a beep.
     */
    public void performDefaultAction() {
        com.app.core.PlatformInfo.beep();
    }

    public void dataAvailable(int index, DataSource source) throws DataException {
    }

    public void reload() throws DataException {
        reloadNamed(info.getName());
    }

    public JMenuItem[] getMenuItems() {
        return menuItems.build();
    }

    public AbstractButton[] getToolbarButtons() {
        return toolButtons.build();
    }

    protected void buildHeader() {
        super.buildHeader();

        // Created here so that buildMenu and fillMenu, which add both listeners, have non-null
        // instances.
        modelListener = new ModelListener(this);
        viewListener = new ViewListener(this);
    }

    protected void buildPanels() {
        super.buildPanels();
        // The view must be created and initialized before the builders below, which take its menu
        // and toolbar actions.
        view = createModel();

        view.initialize();

        // The summary panel reads info while it is being constructed.
        summaryPanel = new ComparisonSummaryPanel(this);
        menuItems = new MenuBuilder(getMenuActions(), view.getMenuActions());
        toolButtons = new ButtonBuilder(getToolBarActions(), view.getToolBarActions());
    }

    public int getSortIndex() {
        return 0;
    }

    protected void buildLayout() {
        super.buildLayout();
        JPanel content = getContentPanel();
        content.setLayout(new BorderLayout());
        // Depends on summaryPanel and view, which buildPanels creates.
        content.add(summaryPanel, BorderLayout.NORTH);
        content.add(view, BorderLayout.CENTER);
    }

    protected void fillMenu(ImportContext context) {
        super.fillMenu(context);
        context.addAction(modelListener, ImportContext.DEFAULT_GROUP);
        context.addAction(viewListener, ImportContext.DEFAULT_GROUP);
        context.addSeparator(ImportContext.DEFAULT_GROUP);
    }

    public void addItems(List<MenuEntry> items) {
        // Copies every summary property into the list as a menu entry, in the order of the map's
        // values.
        items.addAll(info.getProperties().values());
    }

    public String getDisplayName() {
        return getInfo().getTitle();
    }

    public void addColumnHeaders(List<String> headers) {
        // The headers go in at positions 1 and 2, so the list must already hold at least one
        // entry, and any later headers shift right by two.
        headers.add(1, "File name");
        headers.add(2, "File time");
    }

    public boolean addRowValues(int row, List<String> values) {
        // The row number indexes the snapshots list directly. The values go in at positions 1 and
        // 2, matching the headers added in addColumnHeaders.
        SnapshotFile item = (SnapshotFile) info.getSnapshots().get(row);
        values.add(1, item.getFile().getName());
        values.add(2, item.getFormattedTime());
        return true;
    }

    protected SessionConfig2 createSummary(DataSource summary) {
        // Only the name from the summary's config is carried over into the new SessionConfig2.
        SessionConfig2 config = new SessionConfig2();
        config.setName(summary.getConfig().getName());
        return config;
    }
}
