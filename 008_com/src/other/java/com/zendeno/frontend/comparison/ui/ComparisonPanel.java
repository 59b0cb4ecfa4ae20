package com.zendeno.frontend.comparison.ui;

import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.sylanex.ui.util.Flags;
import com.welneria.framework.gui.EditorUiUtils;
import com.sylanex.ui.widgets.menus.MenuItemList;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.session.SessionException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.ComparisonHandle;
import com.zendeno.frontend.comparison.ComparisonModel;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.ui.menus.RowMenu;
import com.zendeno.frontend.comparison.ui.menus.SettingsMenu;
import com.zendeno.frontend.settings.sources.DataSource2;
import com.zendeno.frontend.window.view.BaseView;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.window.view.InputDialogs;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.model.FilterSettings;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Base view for a single comparison: an info header over a selection view that subclasses supply.
 */
public abstract class ComparisonPanel extends BaseView<SnapshotComparisonFrame>implements ComparisonHandle,
		SelectionView.Provider<SnapshotComparisonFrame> {
	/** The information for this comparison. */
	private ComparisonInfo info;

	/** The info panel. */
	private ComparisonInfoPanel infoPanel;

	/** The content panel. */
	private SelectionView<SnapshotComparisonFrame> contentView;

	/** The row menu. */
	private RowMenu rowMenu;

	/** The settings menu. */
	private SettingsMenu settingsMenu;

	private MenuItemList menuItems;

	private ToolBarBuilder buttons;

	/**
	 * Return a value from the entries map. If the value does not exist, null will
	 * be returned.
	 * 
	 * @param key the key to use.
	 * @return the value from the map.
	 */
	public static Object lookup(String key, Map<String, ComparisonEntry> entries) {
		return lookupOrDefault(key, entries, null);
	}

	/**
	 * Return a value from the entries map. If the value does not exist, the default
	 * value will be returned.
	 * 
	 * @param key          the key to use.
	 * @param defaultValue the default value to use if the key is not in the map.
	 * @return the value from the map.
	 */
	public static Object lookupOrDefault(String key, Map<String, ComparisonEntry> entries, Object defaultValue) {
		ComparisonEntry consumer = entries.get(key);
		if (consumer == null) {
			return defaultValue;
		}
		else {
			// A key that is present but holds a null value still returns null, not the default.
			return consumer.getValue();
		}
	}

	public ComparisonPanel(ComparisonInfo info, SnapshotComparisonFrame frame) {
		super(frame.getComparisonModel());
		this.info = info;
	}

	/**
	 * Create the selection view shown inside this panel.
	 */
	protected abstract SelectionView<SnapshotComparisonFrame> createContentPanel();

	/**
	 * Create and return a new selection view.
	 */
	public SelectionView<SnapshotComparisonFrame> getContent() {
		// Builds a new view on every call; it is not the contentView this panel shows.
		return createContentPanel();
	}

	/**
	 * Return the information about this comparison.
	 */
	public ComparisonInfo getInfo() {
		return info;
	}

	/**
	 * Return the current selection view.
	 */
	@Override
	public SelectionView<SnapshotComparisonFrame> getSelectionView() {
		return contentView;
	}

	/**
	 * Return the current selection view.
	 */
	public SelectionView<SnapshotComparisonFrame> getContentPanel() {
		return contentView;
	}

	/**
	 * Update this view.
	 */
	@Override
	public void update() {
		super.update();
		// Expects createComponents to have run already, as contentView is set there.
		setFocusComponent(contentView.getFocusComponent());
		repaintView();
		contentView.refreshView();
	}

	/**
	 * Return the data source of the selection view.
	 */
	@Override
	public DataSource2 getDataSource() {
		return contentView.getDataSource();
	}

	/**
	 * Refresh this view.
	 */
	public void refresh() {
		ComparisonModel model = getFrame().getComparisonModel();
		// The model recomputes this comparison; the snapshot list is then repainted to reflect it.
		model.refreshComparison(this);
		repaintView();
	}

	/**
	 * Repaint the snapshot list of the frame.
	 */
	private void repaintView() {
		getFrame().getComparisonView().getSnapshotList().repaint();
	}

	/**
	 * Append menu items to an existing menu.
	 */
	@Override
	protected void buildContextMenu(MenuBuilder builder) {
		super.buildContextMenu(builder);
		builder.add(rowMenu, MenuBuilder.PRIORITY_NORMAL);
		builder.add(settingsMenu, MenuBuilder.PRIORITY_NORMAL);
		builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
	}

	/**
	 * Rename the comparison.
	 */
	public void rename() {
		String oldName = info.getName();
		String newName = InputDialogs.showInputDialog(getDialogParent(), "Rename comparison",
				"Please enter a name for the selected comparison:", oldName);

		// Blank or cancelled input leaves the name as it is, and the model is told only when the
		// name actually changes.
		if (newName != null && newName.trim().length() > 0) {
			// Assumes the current name is non-null.
			if (!oldName.equals(newName)) {
				info.setName(newName);
				getFrame().getComparisonModel().comparisonRenamed(this);
			}
		}
	}

	@Override
	public void addColumns() {
		Flags.checkThread();
	}

	@Override
	public void nodeReplaced(int nodeId, SnapshotSession session) throws SessionException {
		// nothing to update
	}

	@Override
	public void nodeDataChanged() throws SessionException {
		// May be invoked off the event thread, so the title update is posted to it.
		EditorUiUtils.runInEventThread(new Runnable() {
			@Override
			public void run() {
				setViewTitle(info.getName());
			}
		});
	}

	/**
	 * Append menu items to an existing menu.
	 */
	@Override
	protected void buildViewMenu(MenuBuilder builder) {
		super.buildViewMenu(builder);
		builder.add(rowMenu, MenuBuilder.PRIORITY_NORMAL);
		builder.add(settingsMenu, MenuBuilder.PRIORITY_NORMAL);
		builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
	}

	@Override
	public boolean hasOptions() {
		return false;
	}

	@Override
	public JMenuItem[] getMenuItems() {
		return menuItems.toArray();
	}

	@Override
	public AbstractButton[] getToolBarButtons() {
		return buttons.toArray();
	}

	@Override
	protected void createMenus() {
		super.createMenus();
		rowMenu = new RowMenu(this);
		settingsMenu = new SettingsMenu(this);
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		// Content must be prepared before the info panel and the menu and button lists that read
		// from it.
		contentView = createContentPanel();
		contentView.prepare();
		infoPanel = new ComparisonInfoPanel(this);
		menuItems = new MenuItemList(getViewMenuItems(), contentView.getViewMenuItems());
		buttons = new ToolBarBuilder(getViewToolBarButtons(), contentView.getViewToolBarButtons());
	}

	@Override
	public int getSortOrder() {
		return 0;
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		JPanel panel = getViewPanel();
		panel.setLayout(new BorderLayout());
		panel.add(infoPanel, BorderLayout.NORTH);
		panel.add(contentView, BorderLayout.CENTER);
	}

	public void addEntries(List<SelectableItem> list) {
		list.addAll(info.getEntries().values());
	}

	public String getTitle() {
		return getInfo().getTitle();
	}

	public void addColumnHeaders(List<String> headers) {
		// Inserts at positions 1 and 2, so the list must already hold a column 0.
		headers.add(1, "File name");
		headers.add(2, "File time");
	}

	public boolean fillRow(int number, List<String> columns) {
		// Number is a zero-based index into the snapshots; an index outside the range throws.
		SnapshotFile snapshot = info.getSnapshots().get(number);
		columns.add(1, snapshot.getFile().getName());
		columns.add(2, snapshot.getFormattedTime());
		return true;
	}

	protected FilterSettings createTooltip(SnapshotSession session) {
		FilterSettings filter = new FilterSettings();
		filter.setFilters(session.getAnalysis().getFilters());
		return filter;
	}

}
