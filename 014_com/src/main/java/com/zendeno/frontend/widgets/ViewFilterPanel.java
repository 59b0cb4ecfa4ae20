/*
 * Maintains a filter combo box whose history, current text, match options and toggle models are
 * stored per window and per integer key in a static weak map, so panels for the same window and
 * key share them. The constructor creates that state, builds the type radio group, filter field
 * and combo, lays them out and then registers itself as the combo's action listener. When the
 * combo fires, commitInput stores the trimmed text and match options, puts new text at the top of
 * the history, calls the subclass's applyFilter and notifies listeners; commitModelItems then
 * passes the whole history to submitFilters and saves the configuration asynchronously if it
 * reports a change.
 */
package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.AbstractFilterField;
import com.welneria.framework.gui.ComboFilterField;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.EnumRadioGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.TreeCellRendererBase;
import com.welneria.framework.util.MatchOptions;
import com.welneria.framework.util.MatchOptions.MatchType;
import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.settings.ProfilerConfig;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public abstract class ViewFilterPanel<W extends ProfilerWindow> extends JPanel implements ActionListener {
	/**
	 * These names serve both as command line option names and as the property keys that
	 * applyProperties reads.
	 */
	private static final String FILTERS_PROPERTY = "viewfilters";
	private static final String FILTER_MODE_PROPERTY = "viewfiltermode";
	private static final String FILTER_OPTIONS_PROPERTY = "viewfilteroptions";

	private static final CliOption FILTERS_OPTION = new CliOption(FILTERS_PROPERTY, "<comma-separated list>",
			"Sets view filters for the export. If you set view filters, only the specified packages and their sub-packages " +
					"will be displayed by the exported view.");
	/**
	 * Class-filter panels advertise only the searchable match types and the included options;
	 * other panels advertise all values, under the same property names.
	 */
	private static final CliOption FILTER_MODE_OPTION = new CliOption(FILTER_MODE_PROPERTY,
			ExportableView.joinPipeSeparated(MatchOptions.MatchType.SEARCHABLE),
			"Sets the view filter mode. The default value is contains.");
	private static final CliOption FILTER_MODE_VALUES_OPTION = new CliOption(FILTER_MODE_PROPERTY,
			ExportableView.joinPipeSeparated(MatchOptions.MatchType.values()), FILTER_MODE_OPTION.getDescription());
	private static final CliOption FILTER_OPTIONS_OPTION = new CliOption(FILTER_OPTIONS_PROPERTY,
			ExportableView.joinCommaSeparated(MatchOptions.Option.INCLUDED),
			"Boolean options for the view filter. By default, no options are set.");
	private static final CliOption FILTER_OPTIONS_VALUES_OPTION = new CliOption(FILTER_OPTIONS_PROPERTY,
			ExportableView.joinCommaSeparated(MatchOptions.Option.values()), FILTER_OPTIONS_OPTION.getDescription());

	/**
	 * Keys into the per-window state map; initState always creates the DEFAULT_KEY entry.
	 */
	protected static final Integer DEFAULT_KEY = 0;
	protected static final Integer ALTERNATE_KEY = 1;
	protected static final Integer SECOND_ALTERNATE_KEY = 2;

	/**
	 * Static flag shared by every filter field: the next context menu whose location is calculated
	 * is placed above its label, and the flag is cleared.
	 */
	public static void requestPopupAbove() {
		popupPositionPending = true;
	}

	/**
	 * Weak keys let a window's filter state go once nothing else holds the window.
	 */
	private static WeakHashMap<ProfilerWindow, Map<Integer, FilterState>> STATES =
			new WeakHashMap<ProfilerWindow, Map<Integer, FilterState>>();

	/**
	 * Replaces the history of each given key, creating states for keys not yet present; selection
	 * and text are cleared, and keys not in the map are left alone.
	 */
	public static void setFilters(Map<Integer, List<String>> filters, ProfilerWindow window) {
		initState(window);
		Map<Integer, FilterState> states = STATES.get(window);
		for (Map.Entry<Integer, List<String>> entry : filters.entrySet()) {
			FilterState state = states.computeIfAbsent(entry.getKey(), k -> new FilterState());
			state.setEntries(entry.getValue());
		}
	}

	private static void initState(ProfilerWindow window) {
		if (!STATES.containsKey(window)) {
			Map<Integer, FilterState> map = new HashMap<Integer, FilterState>();
			map.put(DEFAULT_KEY, new FilterState());
			STATES.put(window, map);
		}
	}

	/*
	 * clears the filters for all windows and all sections
	 */
	public static void clearAllStates() {
		STATES.clear();
	}

	/**
	 * Clears selection and text for every key of the window but keeps the history; a window
	 * without state is ignored.
	 */
	public static void resetFilters(ProfilerWindow window) {
		Map<Integer, FilterState> map = STATES.get(window);
		if (map != null) {
			for (FilterState state : map.values()) {
				state.reset();
			}
		}
	}

	protected static class FilterState {
		private DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();
		private String text = "";
		/**
		 * Set while the model is changed from code, so actionPerformed ignores the combo events
		 * those changes fire.
		 */
		private boolean updating = false;
		private MatchOptions mode;
		private JToggleButton.ToggleButtonModel firstToggleModel = new JToggleButton.ToggleButtonModel();
		private JToggleButton.ToggleButtonModel secondToggleModel = new JToggleButton.ToggleButtonModel();
		private EnumMap<MatchOptions.MatchType, Action> actionsByMode =
				new EnumMap<MatchOptions.MatchType, Action>(MatchOptions.MatchType.class);

		public FilterState() {
			populateActions(actionsByMode, MatchOptions.MatchType.values());
		}

		/**
		 * The actions do nothing themselves; applyState hands them to the filter field as its
		 * per-match-type actions.
		 */
		private <T extends Enum<T>> void populateActions(EnumMap<T, Action> target, T[] values) {
			for (T constant : values) {
				target.put(constant, new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
					}
				});
			}
		}

		public void reset() {
			updating = true;
			try {
				clearValues();
			} finally {
				updating = false;
			}
		}

		public void setEntries(List<String> list) {
			updating = true;
			try {
				model.removeAllElements();
				if (list != null) {
					for (String text : list) {
						model.addElement(text);
					}
				}
				clearValues();
			} finally {
				updating = false;
			}
		}

		private void clearValues() {
			model.setSelectedItem("");
			text = "";
		}
	}

	public interface ViewFilterMatcher {
		public boolean matches(String key);
	}

	private class FilterField extends AbstractFilterField {
		private Integer savedKey;
		private JPopupMenu menu;

		public FilterField() {
			// The hint text follows the selected filter type, and every type change refreshes the
			// menu items.
			updateFilterText();
			for (JRadioButtonMenuItem item : typeGroup.getMenuItems()) {
				registerComponent(item);
			}
			typeGroup.addActionListener(e -> refreshItems());
		}

		private void updateFilterText() {
			setHintText(titleOf(typeGroup.getSelection()));
		}

		@Override
		protected boolean isSimpleMode() {
			return supportsClassFilter();
		}

		@Override
		protected void onFilterChanged() {
		}

		@Override
		protected void handleArrowKey(KeyEvent e) {
		}

		@Override
		protected MatchOptions newFilter() {
			// Before the options are built, the current key may be switched to suit the selected
			// filter type.
			getTrimmedText();
			return new ScopedFilter().setTarget(typeGroup.getSelection());
		}

		private void getTrimmedText() {
			// Example: on key 1, choosing CLASSES saves 1, sets keyOverridden and moves to
			// DEFAULT_KEY; choosing PAYLOAD then clears the flag and returns to key 1. The flag is
			// set before setCurrentKey so applyState binds the override copy of the default
			// history, not the shared one.
			if (!isSimpleMode() && !isLocked()) {
				ViewFilterType selection = typeGroup.getSelection();
				if (selection == ViewFilterType.CLASSES) {
					if (!Objects.equals(getCurrentKey(), DEFAULT_KEY)) {
						savedKey = getCurrentKey();
						keyOverridden = true;
						setCurrentKey(DEFAULT_KEY);
					}
				} else if (selection == ViewFilterType.PAYLOAD && Objects.equals(getCurrentKey(), DEFAULT_KEY)) {
					keyOverridden = false;
					setCurrentKey(savedKey);
				}
				refreshItems();
			}
		}

		/**
		 * Regex, wildcard and exclude choices are visible only for payload filters; a hidden regex
		 * or wildcard selection falls back to CONTAINS.
		 */
		private void refreshItems() {
			updateFilterText();

			boolean payloadEnabled = typeGroup.isSelected(ViewFilterType.PAYLOAD);
			EnumRadioGroup<MatchType> matchModeGroup = getMatchModeGroup();
			for (MatchType matchType : MatchType.REGEX_OR_WILDCARD) {
				JRadioButtonMenuItem item = matchModeGroup.getMenuItem(matchType);
				if (!payloadEnabled && item.isSelected()) {
					matchModeGroup.setSelection(MatchType.CONTAINS);
				}
				item.setVisible(payloadEnabled);
			}

			getExcludeItem().setVisible(payloadEnabled);
		}

		@Override
		protected void populatePopupMenu(JPopupMenu menu) {
			this.menu = menu;
			// The type choices appear only when the panel is neither in simple mode nor locked;
			// the menu is kept for positioning.
			if (!isSimpleMode() && !isLocked()) {
				typeGroup.addItemsTo(menu);
				menu.addSeparator();
			}
			super.populatePopupMenu(menu);
			decorateMenu(menu);
		}

		@Override
		protected Point calculateContextMenuLocation() {
			Point pt = super.calculateContextMenuLocation();
			if (popupPositionPending) {
				popupPositionPending = false;
				// The menu's bottom ends one pixel above the label: a label at y 40 and a menu 120
				// high give y = -81.
				pt.y = _label.getLocation().y - menu.getPreferredSize().height - 1;
			}

			return pt;
		}
	}

	private static boolean popupPositionPending = false;
	private W target;

	private Integer currentKey = DEFAULT_KEY;
	private ComboFilterField combo;
	/**
	 * Copy of the default-key history used while the key is overridden; setCurrentKey discards it.
	 */
	private FilterState overrideState;
	private Set<UpdateListener> listeners = Collections.synchronizedSet(new HashSet<UpdateListener>());
	private FilterField filterField;
	private EnumRadioGroup<ViewFilterType> typeGroup;
	private boolean keyOverridden;

	public ViewFilterPanel(W target) {
		this.target = target;
		// The state must exist before initComponents, whose getState reads the map entry for this
		// window.
		initFilterState();
		initComponents();
		layoutComponents();
		bindListeners();
	}

	protected abstract boolean supportsClassFilter();

	protected abstract boolean submitFilters(List<String> list);

	protected abstract void applyFilter(String text);

	protected abstract String getHelpText();

	protected W getTarget() {
		return target;
	}

	public void setFilterText(String text) {
		// Selects the text in the current model and applies it directly; it does not add to the
		// history or set the stored text.
		getState().model.setSelectedItem(text);
		applyFilter(text);
	}

	/**
	 * This method is invoked as the first method of the constructor so that the state maps exist before the
	 * components are initialized.
	 */
	protected void initFilterState() {
		initState(target);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Ignores combo events fired while the current state is being updated from code.
		if (getState().updating) {
			return;
		}
		Object source = evt.getSource();
		if (source == combo) {
			commitInput();
			commitModelItems();
		}
	}

	public void addListener(UpdateListener listener) {
		listeners.add(listener);
	}

	public String getFilterText() {
		return getState().text;
	}

	public void setCurrentKey(Integer key) {
		currentKey = key;
		// Drops any override copy and rebinds the combo and the field to the new key's state.
		overrideState = null;
		applyState(getState());
	}

	protected String titleOf(ViewFilterType selection) {
		return selection.getDescription();
	}

	private void applyState(FilterState state) {
		combo.setModel(state.model);
		filterField.setExcludeModel(state.firstToggleModel);
		filterField.setCaseSensitiveModel(state.secondToggleModel);
		filterField.setMatchActions(state.actionsByMode);
	}

	private void commitModelItems() {
		DefaultComboBoxModel<String> model = getState().model;
		List<String> items = new ArrayList<String>();
		int n = model.getSize();
		// Collects the whole history in display order, newest first when commitInput added it.
		for (int i = 0; i < n; i++) {
			items.add(model.getElementAt(i));
		}
		boolean changed = submitFilters(items);
		if (changed) {
			ProfilerConfig config = ProfilerConfig.getInstance();
			config.saveAsync();
		}
	}

	protected Integer getCurrentKey() {
		return currentKey;
	}

	protected FilterState getState() {
		// Creates the state for a new key on demand; while the key is overridden, a copy of that
		// state's history is returned instead and kept until setCurrentKey.
		FilterState entry = STATES.get(target).computeIfAbsent(getCurrentKey(), k -> new FilterState());
		if (isKeyOverridden()) {
			if (overrideState == null) {
				overrideState = new FilterState();
				overrideState.model = new StringListModel(entry.model);
			}
			return overrideState;
		}
		return entry;
	}

	protected boolean isKeyOverridden() {
		return keyOverridden;
	}

	protected boolean isLocked() {
		return false;
	}

	protected void initComponents() {
		// The type group must exist before FilterField, whose constructor reads it; class-filter
		// panels start with CLASSES, others with PAYLOAD.
		typeGroup = new EnumRadioGroup<ViewFilterType>(ViewFilterType.values());
		typeGroup.setSelection(supportsClassFilter() ? ViewFilterType.CLASSES : ViewFilterType.PAYLOAD);

		FilterState entry = getState();
		filterField = new FilterField();
		combo = new ComboFilterField(filterField, entry.model);
		applyState(entry);
		// Changes reported by this handler commit the history without applying a filter.
		TreeCellRendererBase.installChangeHandler(combo, e -> commitModelItems());
	}

	protected void layoutComponents() {
		setLayout(new MigLayout(SwingLafUtils.getNarrowInsets(SwingLafUtils.Edge.BOTTOM)));
		add(combo, "growx, pushx");
		String helpText = getHelpText();
		if (helpText != null) {
			add(new ComponentGroup(helpText, combo));
		}
	}

	protected void bindListeners() {
		combo.addActionListener(this);
	}

	/**
	 * Transfers the contents of the field to a String and then adds/sets that String into the combo box
	 * model.
	 */
	private void commitInput() {
		Integer previousKey = getCurrentKey();
		MatchOptions newFilterObject = combo.getMatchOptions();
		// Records whether building the match options switched the current key.
		boolean keyChanged = !Objects.equals(previousKey, getCurrentKey());
		DefaultComboBoxModel<String> model = getState().model;
		int count = model.getSize();
		String newFilter = (String) combo.getSelectedItem();
		if (newFilter == null) {
			// A null selection is ignored unless the key changed, in which case it counts as empty
			// text.
			if (!keyChanged) {
				return;
			}
			newFilter = "";
		}
		newFilter = newFilter.trim();
		// Returns when neither key, text nor match options changed; for example "com.a" committed
		// twice with the same options is applied only once.
		if (!keyChanged && getState().text.equals(newFilter) && Objects.equals(getState().mode, newFilterObject)) {
			return;
		}

		// check against the previous filters
		boolean found = false;
		for (int i = 0; i < count; i++) {
			if (model.getElementAt(i).equals(newFilter)) {
				found = true;
				break;
			}
		}

		// New non-empty text is inserted at the top of the history while existing text stays in
		// place; empty text is still applied but never stored.
		if (!found && newFilter.length() > 0) {
			model.insertElementAt(newFilter, 0);
		}
		getState().text = newFilter;
		getState().mode = newFilterObject;
		applyFilter(newFilter);
		for (UpdateListener listener : listeners) {
			listener.notifyUpdate();
		}
	}

	public void appendSummary(List<ActionDescriptor> summary) {
		String text = getFilterText();
		// Empty filter text adds nothing to the summary.
		if (text.length() > 0) {
			summary.add(new ActionDescriptor("View filters", text));
		}
	}

	public ScopedFilter getSelection() {
		return (ScopedFilter) combo.getMatchOptions();
	}

	public void addCliOptions(List<CliOption> list) {
		list.add(FILTERS_OPTION);
		if (supportsClassFilter()) {
			list.add(FILTER_MODE_OPTION);
			list.add(FILTER_OPTIONS_OPTION);
		} else {
			list.add(FILTER_MODE_VALUES_OPTION);
			list.add(FILTER_OPTIONS_VALUES_OPTION);
		}
	}

	public boolean applyProperties(Properties properties) {
		String viewFilterModeName = properties.getProperty(FILTER_MODE_PROPERTY, null);
		// A missing mode property passes null to fromKey; an unknown mode returns false before any
		// other setting is applied.
		MatchType matchType = MatchType.fromKey(viewFilterModeName, supportsClassFilter());
		if (matchType == null) {
			System.err.println("Could not find view filter mode with name \"" + viewFilterModeName + "\"");
			return false;
		}
		combo.getFilterField().setMatchMode(matchType);

		String viewFilterOptionNames = properties.getProperty(FILTER_OPTIONS_PROPERTY, null);
		if (viewFilterOptionNames != null) {
			// Options are applied one by one, so for a,b an unknown b leaves a set and returns
			// false without setting the filter text.
			for (String optionName : viewFilterOptionNames.split(",")) {
				MatchOptions.Option option = MatchOptions.Option.fromKey(optionName);
				if (option == null) {
					System.err.println("Could not find view filter option with name \"" + optionName + "\"");
					return false;
				}
				combo.getFilterField().setOption(option, true);
			}
		}

		// Filter text defaults to empty and goes through setFilterText, so it is applied without
		// being stored in the history.
		setFilterText(properties.getProperty(FILTERS_PROPERTY, ""));
		return true;
	}

	public void setSelection(ScopedFilter selection) {
		// Stored as the state's mode so the next commitInput compares against it.
		getState().mode = selection;

		combo.getFilterField().setScopedFilter(selection);
	}

	public ViewFilterType getType() {
		return typeGroup.getSelection();
	}

	public void setType(ViewFilterType selection) {
		typeGroup.setSelection(selection);
		// Re-runs the key switching for the newly selected type.
		filterField.getTrimmedText();
	}

	public ClassSelection createFilter() {
		// Built from the committed text, not from text still being typed in the combo.
		return new ClassSelection(getFilterText(), getSelection());
	}

	protected void decorateMenu(JPopupMenu menu) {
	}
}
