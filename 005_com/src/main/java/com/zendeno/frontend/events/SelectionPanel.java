/*
 * Shows details for the rows selected in a subclass-supplied table, using three cards. The
 * no-selection card shows a message, the single-selection card shows a stack-trace list, and the
 * multiple-selection card shows a type drop-down above one detail view per key. updateSelection
 * picks the card from the table's selected row count. In multiple mode, views are created lazily
 * for the key from getSelectedKey, cached in viewsByKey and switched through a second CardLayout
 * keyed by the key's label. buildUi must run first, because every other method dereferences the
 * models it creates.
 */
package com.zendeno.frontend.events;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.bookmarks.StackTraceList;

import java.awt.CardLayout;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public abstract class SelectionPanel<M extends Enum<M>, K extends Labeled> extends JPanel implements Node2 {

	/**
	 * Component name given to the type drop-down so it can be found by name.
	 */
	public static final String selectionTypeName = "selectionTypeDropDown";

	private static final Icon selectedIcon = DialogUtil.loadIcon("selected_16.png");

	private final static String noSelectionCard = "noSelection";
	private final static String singleSelectionCard = "singleSelection";
	private final static String multipleSelectionCard = "multipleSelection";

	private CardLayout cardLayout;

	private StackTraceList eventList;
	private EnumComboPanel<M> typeDropDown;

	private JPanel detailPanel;
	private CardLayout detailLayout;
	/**
	 * One detail view per key, created on first use. Keys must behave consistently under equals
	 * and hashCode, and their labels double as card names.
	 */
	private Map<K, SelectionView> viewsByKey;

	/**
	 * View shown by the most recent refreshSelection; null until the first call.
	 */
	private SelectionView currentView;

	/**
	 * Order matters: initModels creates the drop-down, list and detail panel before listeners are
	 * attached to them and layout adds them.
	 */
	protected void buildUi() {
		initModels();
		addListeners();
		layoutPanels();
	}

	protected abstract SelectionView newView(K oi);
	protected abstract Class<M> getEnumClass();
	protected abstract boolean supportsMultiple();
	protected abstract JTable getTable();
	protected abstract FrontendContext getHost();
	protected abstract ListModel<Object> getListModel();

	@Override
	public Collection<? extends Node2> getChildItems() {
		return null;
	}

	private static JPanel createTransparentPanel() {
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		return panel;
	}

	@Override
	public String getTitle() {
		return ProbeMessages.getString("selection.label");
	}

	@Override
	public Icon getIcon(boolean open) {
		return selectedIcon;
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public void onShow() {
	}

	@Override
	public boolean isIconSelectable() {
		return false;
	}

	@Override
	public void onHide() {
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	protected M getSelectedType() {
		return typeDropDown.getSelectedValue();
	}

	protected void initModels() {
		viewsByKey = new HashMap<>();

		cardLayout = new CardLayout();
		eventList = new StackTraceList(getHost());

		// The drop-down offers every constant of the enum. A subclass default is applied only when
		// defaultSelectionType returns non-null.
		typeDropDown = new EnumComboPanel<>(getEnumClass().getEnumConstants());
		typeDropDown.setName(selectionTypeName);
		M defaultSelectionType = defaultSelectionType();
		if (defaultSelectionType != null) {
			typeDropDown.setSelectedValue(defaultSelectionType);
		}

		detailPanel = createTransparentPanel();
		detailLayout = new CardLayout();
	}

	protected void layoutPanels() {
		setLayout(cardLayout);
		setOpaque(false);
		add(createNoSelectionPanel(), noSelectionCard);
		add(createSingleSelectionPanel(), singleSelectionCard);

		detailPanel.setLayout(detailLayout);
		// Single-column container. The drop-down and any extra controls share the first row
		// through "split", and the detail cards take the next row and the remaining height.
		JPanel detailContainer = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
		detailContainer.setOpaque(false);
		if (showsTypeDropDown()) {
			detailContainer.add(typeDropDown, "split");
		}

		addExtraControls(detailContainer);

		detailContainer.add(detailPanel, "newline, grow, pushy");

		add(detailContainer, multipleSelectionCard);
	}

	protected M defaultSelectionType() {
		return null;
	}

	protected boolean showsTypeDropDown() {
		return true;
	}

	protected void addExtraControls(JPanel detailContainer) {
	}

	protected void addListeners() {
		typeDropDown.addActionListener((e) -> refreshSelection());
	}

	private JPanel createNoSelectionPanel() {
		JPanel panel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[grow]"));
		panel.setBackground(SwingUtils.getControlBackgroundColor());

		JLabel textLabel = new JLabel(supportsMultiple() ? ProbeMessages.getString("no.event.selected.with.multiple.label") : ProbeMessages.getString("no.event.selected.label"));
		textLabel.setVerticalAlignment(SwingConstants.CENTER);
		textLabel.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(textLabel, "grow");

		JComponent listHolder = eventList.installMouseListener();
		panel.add(listHolder, "grow");

		return panel;
	}

	private JPanel createSingleSelectionPanel() {
		JPanel panel = new JPanel(new MigLayout("wrap, insets 0", "[grow]", "[][grow]"));
		panel.setBackground(SwingUtils.getControlBackgroundColor());

		panel.add(new JLabel(ProbeMessages.getString("stack.trace.label")), "gapleft 5");
		JComponent listHolder = eventList.installMouseListener();
		panel.add(listHolder, "grow");

		return panel;
	}

	private void showMultipleSelection(boolean sourceNavigation) {
		showCard(multipleSelectionCard);
		// The first time this card is shown the detail panel is empty, so refreshSelection builds
		// a view. That call re-enters this method, which now finds a component and does not
		// recurse again.
		if (detailPanel.getComponentCount() == 0) {
			refreshSelection();
		}

		K objectInfo = getSelectedKey();
		// Relies on refreshSelection having created a view for the current key before this lookup.
		SelectionView view = viewsByKey.get(objectInfo);
		view.setActive(sourceNavigation);
	}

	private void showCard(String cardName) {
		cardLayout.show(this, cardName);
	}

	protected void refreshSelection() {
		K selectedKey = getSelectedKey();

		// computeIfAbsent builds and registers a view only once per key; later selections of the
		// same key reuse it.
		currentView = viewsByKey.computeIfAbsent(selectedKey, this::createAndAddView);

		// The card name must match the label used in createAndAddView.
		detailLayout.show(detailPanel, selectedKey.getLabel());
		// isAutoSelect is passed as the sourceNavigation flag, which ends up in setActive.
		showMultipleSelection(isAutoSelect());
	}

	protected boolean isAutoSelect() {
		return true;
	}

	protected abstract K getSelectedKey();

	private SelectionView createAndAddView(K objectInfo) {
		SelectionView selectionView = newView(objectInfo);
		detailPanel.add(selectionView.getPanel(), objectInfo.getLabel());
		return selectionView;
	}

	public void runPreservingSelection(Runnable modification) {
		// The list index is saved before the modification so it can be restored after the list
		// model changes.
		int selectedIndex = eventList.getSelectedIndex();
		modification.run();

		// Restore the previous list index if it is still within the list.
		if (getTable().getSelectedRowCount() > 0 && selectedIndex < eventList.getModel().getSize()) {
			eventList.setSelectedIndex(selectedIndex);
		}
	}

	public void updateSelection(boolean sourceNavigation) {
		// No rows shows the no-selection card, more than one shows the multiple card, and exactly
		// one shows the stack-trace card. The host's selection state is updated only in the zero
		// and one cases.
		int[] selectedRows = getTable().getSelectedRows();
		if (selectedRows.length == 0) {
			showCard(noSelectionCard);
			refreshPanel();
		} else if (selectedRows.length > 1) {
			showMultipleSelection(sourceNavigation);
		} else {
			showSingleSelection();
			refreshPanel();
		}
	}

	private void showSingleSelection() {
		// The list is given a fresh model from the subclass before its card is shown.
		eventList.setModel(getListModel());
		showCard(singleSelectionCard);
	}

	@Override
	public void activate() {
		// Focus goes to the list when it is on screen, otherwise to the current detail view, and
		// nowhere if neither applies.
		if (eventList.isShowing()) {
			eventList.requestFocus();
		} else if (currentView != null) {
			currentView.getPanel().transferFocus();
		}
	}

	protected SelectionView getCurrentView() {
		return currentView;
	}

	private void refreshPanel() {
		getHost().updateSelectionState();
	}

	public void disposeViews() {
		// Disposes each cached view; the map and the detail panel keep their entries.
		for (SelectionView objectView : viewsByKey.values()) {
			objectView.dispose();
		}
	}

	public interface Listener {
	}

}
