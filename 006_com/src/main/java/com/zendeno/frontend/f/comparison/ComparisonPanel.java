/*
 * Abstract base panel for one comparison that wraps a ComparisonData, a subclass-built ExportView
 * and a header made from the same data. The menu hooks use the close and rename actions made in
 * onInit, and layout and selection use the view and header made in createCards, so those methods
 * must have run first. Table hooks add file name and file time columns for each snapshot item.
 */
package com.zendeno.frontend.f.comparison;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.toolbar.ButtonProvider;
import com.welneria.framework.gui.toolbar.CompositeButtonProvider;
import com.welneria.framework.gui.toolbar.CompositeMenuItemProvider;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.MenuItemProvider;
import com.welneria.framework.platform.SystemUtil;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.frontend.comparison.ComparisonListener;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.view.actions2.CloseAction;
import com.zendeno.frontend.view.actions2.RenameAction;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.HasFileChooser;
import com.zendeno.frontend.export.InputDialogs;
import com.zendeno.session.Session;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

public abstract class ComparisonPanel extends BaseViewPanel implements HasFileChooser, ComparisonListener {

	/**
	 * Package-private so that ComparisonLoader can read the name from it.
	 */
	ComparisonData data;

	private ComparisonHeaderPanel header;

	private ExportView view;
	private CloseAction contextMenu;
	private RenameAction toolbarHandler;
	private CompositeMenuItemProvider paneState;
	private CompositeButtonProvider columnState;

	public static Object lookupValue(String key, Map map) {
		return lookupValueOrDefault(key, map, null);
	}

	/**
	 * A missing key gives the default (null for lookupValue); a found key gives the entry's stored
	 * value, not its description. A map value that is not a ComparisonEntry throws
	 * ClassCastException.
	 */
	public static Object lookupValueOrDefault(String key, Map map, Object defaultValue) {
		ComparisonEntry entry = (ComparisonEntry) map.get(key);
		if (entry == null) {
			return defaultValue;
		}
		return entry.getValue();
	}

	public ComparisonPanel(ComparisonData data, SnapshotComparisonFrame frame) {
		super(frame.getSnapshots());

		this.data = data;
	}

	protected abstract ExportView createView();

	public ExportView getView() {
		return createView();
	}

	public ComparisonData getData() {
		return data;
	}

	@Override
	public ExportView getFileChooser() {
		return view;
	}

	/**
	 * The view made in createCards; it stays null before that.
	 */
	public ExportView getLoadedView() {
		return view;
	}

	@Override
	public void onSelected() {
		super.onSelected();

		// Relies on the view from createCards, so selecting the panel before that would throw
		// NullPointerException.
		addAction(view.getExportPanel());
		repaintOwner();
		view.refreshView();
	}

	@Override
	public ViewSettingsDialogBase createDataModel() {
		return view.createDataModel();
	}

	/**
	 * The session is cast to SnapshotComparisonFrame here, in rename and in repaintOwner, so it
	 * must be that frame.
	 */
	public void removeComparison() {
		((SnapshotComparisonFrame) getSession()).getSnapshots().removeComparison(this);

		repaintOwner();
	}

	private void repaintOwner() {
		((SnapshotComparisonFrame) getSession()).getSummaryView().getSnapshotList().repaint();
	}

	@Override
	protected void populateMenu(MenuBuilder mb) {
		super.populateMenu(mb);

		mb.addAction(contextMenu, MenuBuilder.PRIORITY_HIGH);
		mb.addAction(toolbarHandler, MenuBuilder.PRIORITY_HIGH);
		mb.addSeparator(MenuBuilder.PRIORITY_HIGH);
	}

	/**
	 * The name changes, and the frame's snapshots are told, only if the input is not cancelled
	 * (null), not blank after trimming, and different from the current name. Entering "  " or the
	 * same name does nothing, and a name that is kept stays untrimmed.
	 */
	public void rename() {
		String currentName = data.getName();
		String enteredName = InputDialogs.showInput(getHostWindow(), "Rename comparison",
				"Please enter a name for the selected comparison:", currentName);
		if (enteredName != null && enteredName.trim().length() > 0 && !currentName.equals(enteredName)) {
			data.setName(enteredName);

			((SnapshotComparisonFrame) getSession()).getSnapshots().comparisonRenamed(this);
		}
	}

	@Override
	public void refresh() {
		SystemUtil.initialize();
	}

	@Override
	public void update(int col, SnapshotLoader change) throws SnapshotException {
	}

	@Override
	public void close() throws SnapshotException {
		SwingUtils.runOnEdt(new ComparisonLoader(this));
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public int count() {
		return 0;
	}

	@Override
	protected void configureMenu(MenuBuilder mb) {
		super.configureMenu(mb);

		mb.addAction(contextMenu, MenuBuilder.PRIORITY_HIGH);
		mb.addAction(toolbarHandler, MenuBuilder.PRIORITY_HIGH);
		mb.addSeparator(MenuBuilder.PRIORITY_HIGH);
	}

	@Override
	public boolean isDockable() {
		// Always false, so this panel is never offered for undocking.
		return false;
	}

	@Override
	public MenuItemProvider getMenuModel() {
		return paneState;
	}

	@Override
	public ButtonProvider getToolbarModel() {
		return columnState;
	}

	@Override
	protected void onInit() {
		super.onInit();

		contextMenu = new CloseAction(this);
		toolbarHandler = new RenameAction(this);
	}

	@Override
	protected void createCards() {
		super.createCards();

		// The composite providers below read this view's builders, and the header reads data in
		// its constructor, so the view must be assigned first.
		view = createView();
		// The view built itself in its constructor (resetPanel); building it again here would
		// drop the rows it was given, so it only takes the name.
		view.setName(getName());

		header = new ComparisonHeaderPanel(this);

		// combine this panel's own providers with those of the embedded view
		paneState = new CompositeMenuItemProvider(getMenuBuilder(), view.getMenuBuilder());
		columnState = new CompositeButtonProvider(getToolbarBuilder(), view.getToolbarBuilder());
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	protected void layoutPanel() {
		super.layoutPanel();

		if (SwingUtils.isAqua()) {
			setOpaque(false);
		}

		JPanel bodyPanel = getContentPanel();
		// The header sits north at its preferred height and the view takes the remaining center
		// space.
		bodyPanel.setLayout(new BorderLayout());
		bodyPanel.add(header, "North");
		bodyPanel.add(view, "Center");

		onLayout();
	}

	public void addEntries(List list) {
		list.addAll(data.getEntries().values());
	}

	public String getTitle() {
		return getData().getTitle();
	}

	/**
	 * Inserting at indexes 1 and 2 needs at least one element already in the list; the element at
	 * 0 stays, and any later ones shift right by two.
	 */
	public void addColumnNames(List headers) {
		headers.add(1, "File name");
		headers.add(2, "File time");
	}

	/**
	 * The row indexes data.getItems(), whose elements must be SnapshotFile. The cells line up with
	 * addColumnNames at 1 and 2, and the result is always true.
	 */
	public boolean fillRow(int row, List cells) {
		SnapshotFile file = (SnapshotFile) data.getItems().get(row);
		cells.add(1, file.getFile().getName());
		cells.add(2, file.getFormattedTime());
		return true;
	}

	/**
	 * The session settings stored in the snapshot (the XML the session view writes as the profile
	 * data's label when the snapshot is saved).
	 */
	protected Session createViewFor(SnapshotLoader snapshot) {
		Session session = new Session();
		session.loadFromXml(snapshot.getDataStore().getLabel());
		return session;
	}
}
