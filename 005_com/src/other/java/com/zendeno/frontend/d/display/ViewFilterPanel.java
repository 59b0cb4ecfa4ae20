/*
 * Swing panel around a filter combo box whose history, current text, options, toggle models and
 * operator actions live in FilterState objects. These are kept in a static weak map keyed by owner
 * and then by an integer filter key, so they outlive any one panel for the same owner. The
 * constructor prepares state, then components, layout and listener, in that order. An action event
 * from the combo box commits the text into the current state, passes it to applyFilterText and
 * notifies change listeners, then hands the whole history to applyFilterList and saves
 * configuration asynchronously when that returns true. The inner FilterComboView adds a type menu
 * that can switch the active key.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.EnumRadioMenuGroup;
import com.welneria.framework.gui.FilterComboBox;
import com.welneria.framework.gui.FilterTextField;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.ItemDeletingKeyAdapter;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.listener.FilterOptions;
import com.zendeno.cli.CliOption;
import com.zendeno.cli.CommandLine;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.config.ConfigManager;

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
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public abstract class ViewFilterPanel<F extends ActiveViewHolder> extends JPanel implements ActionListener {

	public static final String COMBO_BOX_NAME = "viewFilterComboBox";
	/**
	 * VIEW_FILTER_PARAM names the filter in parameter descriptions; the three keys below are the
	 * properties read by applyCliProperties.
	 */
	public static final String VIEW_FILTER_PARAM = "viewFilter";
	private static final String FILTERS_PARAM = "viewfilters";
	private static final String MODE_PARAM = "viewfiltermode";
	private static final String OPTIONS_PARAM = "viewfilteroptions";

	/**
	 * Each option exists in two variants; addCliOptions picks the restricted mode and option lists
	 * when package filters are supported and the full value lists otherwise.
	 */
	private static final CliOption FILTERS_CLI_OPTION = new CliOption(FILTERS_PARAM,
			"<" + FrontendMessages.getMessage("comma.separated.list.console") + ">", FrontendMessages.getMessage("view.filters.help.console"));
	private static final CliOption MODE_CLI_OPTION = new CliOption(MODE_PARAM,
			BasePanel.formatModes(FilterOptions.MatchMode.NON_REGEX_OR_WILDCARD),
			FrontendMessages.getMessage("view.filter.mode.help.console"));
	private static final CliOption MODE_CLI_VALUES_OPTION = new CliOption(MODE_PARAM,
			BasePanel.formatModes(FilterOptions.MatchMode.values()),
			MODE_CLI_OPTION.getDescription());
	private static final CliOption OPTIONS_CLI_OPTION = new CliOption(OPTIONS_PARAM,
			BasePanel.formatOptions(FilterOptions.FilterOption.NON_EXCLUDE_OPTIONS), FrontendMessages.getMessage("view.filter.options.help.console"));
	private static final CliOption OPTIONS_CLI_VALUES_OPTION = new CliOption(OPTIONS_PARAM,
			BasePanel.formatOptions(FilterOptions.FilterOption.values()), OPTIONS_CLI_OPTION.getDescription());

	/**
	 * Filter keys select among several FilterStates of one owner; DEFAULT_KEY is present once
	 * ensureFilterModels has run for that owner.
	 */
	protected static final Integer DEFAULT_KEY = 0;
	protected static final Integer ALT_KEY = 1;
	protected static final Integer THIRD_KEY = 2;

	/**
	 * Weak keys let an owner's states be dropped once nothing else refers to the owner.
	 */
	private static WeakHashMap<ActiveViewHolder, Map<Integer, FilterState>> filterModels = new WeakHashMap<>();

	/**
	 * Static one-shot flag shared by all panels: the next context-menu position calculation moves
	 * that popup above the label and clears the flag.
	 */
	private static boolean popupRepositionPending = false;
	private F owner;

	public static void markPopupRepositioning() {
		popupRepositionPending = true;
	}

	/**
	 * Replaces the history of each key listed in settings, creating missing states; keys not in
	 * settings keep their state. Each setItems also clears selection and text.
	 */
	public static void loadFilterSettings(Map<Integer, List<String>> settings, ActiveViewHolder host) {
		ensureFilterModels(host);
		Map<Integer, FilterState> modelMap = filterModels.get(host);

		for (Map.Entry<Integer, List<String>> entry : settings.entrySet()) {
			FilterState state = modelMap.computeIfAbsent(entry.getKey(), key -> new FilterState());
			state.setItems(entry.getValue());
		}
	}

	/**
	 * Creates the owner's map only on first use, seeded with a default state; later calls leave
	 * existing states untouched.
	 */
	private static void ensureFilterModels(ActiveViewHolder host) {
		if (!filterModels.containsKey(host)) {
			Map<Integer, FilterState> map = new HashMap<>();
			map.put(DEFAULT_KEY, new FilterState());
			filterModels.put(host, map);
		}
	}

	public static void clearFilterModels() {
		filterModels.clear();
	}

	/**
	 * Clears selection and filter text in every state of the owner but keeps the histories; owners
	 * without states are ignored.
	 */
	public static void resetFilterModels(ActiveViewHolder target) {
		Map<Integer, FilterState> models = filterModels.get(target);
		if (models != null) {
			for (FilterState state : models.values()) {
				state.resetState();
			}
		}
	}

	/**
	 * Key of the state this panel currently edits; setFilterKey changes it together with the cache
	 * and the bound models.
	 */
	private Integer filterKey = DEFAULT_KEY;
	private FilterComboBox filterComboBox;
	/**
	 * Separate state used only while restoringFilter is set; cleared whenever the key changes.
	 */
	private FilterState cachedState;
	/**
	 * Synchronized set, so a listener added twice is registered once and listeners run in no fixed
	 * order.
	 */
	private Set<Executable> changeListeners = Collections.synchronizedSet(new HashSet<>());
	private ViewFilterPanel<F>.FilterComboView comboView;

	private EnumRadioMenuGroup<ViewFilterType> typeSelector;
	private boolean restoringFilter;

	/**
	 * initFilterState must come before initComponents, because currentState dereferences the
	 * owner's map.
	 */
	public ViewFilterPanel(F owner) {
		this.owner = owner;
		initFilterState();
		initComponents();
		layoutComponents();
		attachActionListener();
	}

	protected abstract void applyFilterText(String filterText);

	protected abstract boolean applyFilterList(List<String> items);

	protected abstract boolean supportsPackageFilters();

	protected abstract String getLabelText();

	protected F getOwner() {
		return owner;
	}

	protected boolean hasExtraControls() {
		return false;
	}

	/**
	 * Selects the text in the current state's history model and hands it straight to subclasses;
	 * the state's stored filterText is not set here.
	 */
	public void selectFilterText(String filterClasses) {
		currentState().items.setSelectedItem(filterClasses);
		applyFilterText(filterClasses);
	}

	protected void initFilterState() {
		ensureFilterModels(owner);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Ignores events fired while a FilterState rewrites its own model during setItems or
		// resetState.
		if (currentState().updating) {
			return;
		}
		// Commit first so the new text is already in the history when applyComboItems hands the
		// full list to subclasses.
		if (e.getSource() == filterComboBox) {
			commitFilter();
			applyComboItems();
		}
	}

	public void addChangeListener(Executable listener) {
		changeListeners.add(listener);
	}

	public String getFilterText() {
		return currentState().filterText;
	}

	/**
	 * Drops the cached restore state and rebinds the combo box and toggles to the state for the
	 * new key, creating it if needed.
	 */
	public void setFilterKey(Integer key) {
		this.filterKey = key;
		cachedState = null;
		applyState(currentState());
	}

	protected String getHintFor(ViewFilterType type) {
		return type.getHint();
	}

	/**
	 * Adds a parameter entry only when the filter text is non-empty.
	 */
	public void describeParameters(List<ItemDescriptor> tokens) {
		String text = getFilterText();
		if (text.length() > 0) {
			ItemDescriptor token = new ItemDescriptor(FrontendMessages.getMessage("view.filters.parameter.label"),
				VIEW_FILTER_PARAM, text);
			tokens.add(token);
		}
	}

	public DataFilter getSelectedFilter() {
		// The cast relies on the options being the DataFilter instances built by
		// FilterComboView.createCriteria.
		return (DataFilter) filterComboBox.getFilterOptions();
	}

	public ViewFilterType getViewType() {
		return typeSelector.getSelectedValue();
	}

	/**
	 * Also re-runs applySelection, which may switch the filter key.
	 */
	public void setViewType(ViewFilterType type) {
		typeSelector.setSelectedValue(type);
		comboView.applySelection();
	}

	/**
	 * Copies every history entry in model order; configuration is saved asynchronously only when
	 * applyFilterList returns true.
	 */
	private void applyComboItems() {
		DefaultComboBoxModel<String> comboBoxModel = currentState().items;
		List<String> items = new ArrayList<>();
		int n = comboBoxModel.getSize();
		for (int i = 0; i < n; ++i) {
			items.add(comboBoxModel.getElementAt(i));
		}
		if (applyFilterList(items)) {
			ConfigManager.getInstance().saveAsync();
		}
	}

	protected Integer getFilterKey() {
		return filterKey;
	}

	/**
	 * Normally returns the owner's state for the current key, creating it on first use. While
	 * restoringFilter is set it returns a separate cached state whose items are a
	 * ComboBoxModelWrapper around the real history, so text and options written during that time
	 * go into the cached object, not the stored state.
	 */
	protected FilterState currentState() {
		FilterState state = filterModels.get(owner).computeIfAbsent(getFilterKey(), k -> new FilterState());
		if (isRestoringFilter()) {
			if (cachedState == null) {
				cachedState = new FilterState();
				cachedState.items = new ComboBoxModelWrapper(state.items);
			}
			return cachedState;
		}
		return state;
	}

	protected boolean isRestoringFilter() {
		return restoringFilter;
	}

	protected void initComponents() {
		typeSelector = new EnumRadioMenuGroup<>(ViewFilterType.values());
		// The type is chosen before FilterComboView is built, since that constructor reads it to
		// set the hint: CLASSES when package filters are supported, PAYLOAD otherwise.
		typeSelector.setSelectedValue(supportsPackageFilters() ? ViewFilterType.CLASSES : ViewFilterType.PAYLOAD);
		FilterState state = currentState();

		comboView = new FilterComboView();
		filterComboBox = new FilterComboBox(comboView, state.items);
		filterComboBox.setName(COMBO_BOX_NAME);
		applyState(state);
		// The callback re-sends the remaining history to subclasses through applyComboItems.
		ItemDeletingKeyAdapter.install(filterComboBox, (e) -> applyComboItems());
	}

	protected void layoutComponents() {
		setLayout(new MigLayout(SwingUtils.largeInsetsSpec(Edge.BOTTOM)));
		add(filterComboBox, "growx, pushx");
		String text = getLabelText();
		// The help label is added only when subclasses supply label text.
		if (text != null) {
			add(new HelpLabel(text, new JComponent[]{filterComboBox}));
		}
	}

	protected void attachActionListener() {
		filterComboBox.addActionListener(this);
	}

	/**
	 * Trims the selected text and stops early when nothing is selected or when text and options
	 * match what the current state holds. Otherwise the text enters the history, text and options
	 * are stored, subclasses receive the text, and then every change listener runs.
	 */
	private void commitFilter() {
		Integer oldKey = getFilterKey();
		FilterOptions selectedFilter = filterComboBox.getFilterOptions();
		boolean keyChanged = !Objects.equals(oldKey, getFilterKey());
		DefaultComboBoxModel<String> comboBoxModel = currentState().items;

		String filterString = (String) filterComboBox.getSelectedItem();
		// A null selection ends the commit unless keyChanged is true, in which case it is treated
		// as empty text.
		if (filterString == null) {
			if (!keyChanged) {
				return;
			}
			filterString = "";
		}
		filterString = filterString.trim();

		// Example: committing '  com.a  ' stores 'com.a'; committing it again with the same
		// options returns here without touching history or listeners.
		if (!keyChanged) {
			if (currentState().filterText.equals(filterString) && Objects.equals(currentState().filterMode, selectedFilter)) {
				return;
			}
		}

		FilterComboBox.addHistoryItem(comboBoxModel, filterString);

		currentState().filterText = filterString;
		currentState().filterMode = selectedFilter;

		applyFilterText(filterString);

		for (Executable changeListener : changeListeners) {
			changeListener.execute();
		}
	}

	public void addCliOptions(List<CliOption> options) {
		options.add(FILTERS_CLI_OPTION);
		if (supportsPackageFilters()) {
			options.add(MODE_CLI_OPTION);
			options.add(OPTIONS_CLI_OPTION);
		} else {
			options.add(MODE_CLI_VALUES_OPTION);
			options.add(OPTIONS_CLI_VALUES_OPTION);
		}
	}

	public boolean applyCliProperties(Properties properties) {
		// Settings are validated in order: mode, then each option; the first unknown name prints
		// an error and returns false, leaving what was already applied in place. An absent mode
		// property reaches fromName as null.
		String modeName = properties.getProperty(MODE_PARAM, null);
		FilterOptions.MatchMode mode = FilterOptions.MatchMode.fromName(modeName, supportsPackageFilters());

		if (mode == null) {
			CommandLine.printError(FrontendMessages.getMessage("view.filter.mode.0.not.found.console", new Object[]{modeName}));
			return false;
		}
		filterComboBox.getFilterField().setMatchMode(mode);

		String optionsString = properties.getProperty(OPTIONS_PARAM, null);
		if (optionsString != null) {
			// Options are only switched on, never off, and keys are not trimmed, so 'a, b' passes
			// ' b' to fromKey.
			String[] options = optionsString.split(",");
			for (String key : options) {
				FilterOptions.FilterOption filterOption = FilterOptions.FilterOption.fromKey(key);
				if (filterOption == null) {
					CommandLine.printError(FrontendMessages.getMessage("view.filter.option.0.not.found.console", new Object[]{key}));
					return false;
				}

				filterComboBox.getFilterField().setOption(filterOption, true);
			}
		}

		// The filter text defaults to empty and is applied last, after mode and options are set on
		// the field.
		String filterClasses = properties.getProperty(FILTERS_PARAM, "");
		selectFilterText(filterClasses);
		return true;
	}

	/**
	 * Stores the options in the current state and pushes them into the text field.
	 */
	public void setFilterMode(DataFilter mode) {
		currentState().filterMode = mode;
		filterComboBox.getFilterField().setFilterOptions(mode);
	}

	public ViewFilter createFilterSpec() {
		String text = getFilterText();
		DataFilter selectedFilter = getSelectedFilter();
		return new ViewFilter(text, selectedFilter);
	}

	/**
	 * Detaches listeners; removeOperatorListeners also gives the view fresh toggle models, so the
	 * state's own toggles are no longer bound.
	 */
	public void refreshFilter() {
		filterComboBox.removeListeners();
		comboView.removeOperatorListeners();
	}

	/**
	 * Binds the combo box and view to the state's own model objects, so switching keys swaps the
	 * visible history and toggles without copying.
	 */
	private void applyState(FilterState state) {
		filterComboBox.setModel(state.items);
		comboView.setExcludeModel(state.classesToggle);
		comboView.setCaseSensitiveModel(state.payloadToggle);
		comboView.setOperatorActions(state.actions);
	}

	/**
	 * Filter data for one owner and key. While updating is true, actionPerformed ignores events
	 * caused by rewriting the history model.
	 */
	protected static class FilterState {
		private DefaultComboBoxModel<String> items = new DefaultComboBoxModel<>();
		private String filterText = "";
		private boolean updating = false;
		private FilterOptions filterMode;
		private JToggleButton.ToggleButtonModel classesToggle = new JToggleButton.ToggleButtonModel();
		private JToggleButton.ToggleButtonModel payloadToggle = new JToggleButton.ToggleButtonModel();
		/**
		 * One action per match mode, filled in by the constructor; each action's actionPerformed
		 * does nothing.
		 */
		private EnumMap<FilterOptions.MatchMode, Action> actions = new EnumMap<>(FilterOptions.MatchMode.class);

		public FilterState() {
			registerActions(actions, FilterOptions.MatchMode.values());
		}

		private <T extends Enum<T>> void registerActions(EnumMap<T, Action> actions, T[] values) {
			for (T value : values) {
				actions.put(value, new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
					}
				});
			}
		}

		public void resetState() {
			// Reset in finally so an exception cannot leave the panel ignoring combo box events.
			updating = true;
			try {
				clearSelection();
			} finally {
				updating = false;
			}
		}

		/**
		 * Replaces the history with the given entries in order, or empties it for null, then
		 * clears selection and text.
		 */
		public void setItems(List<String> items) {
			updating = true;
			try {
				this.items.removeAllElements();
				if (items != null) {
					for (String item : items) {
						this.items.addElement(item);
					}
				}
				clearSelection();
			} finally {
				updating = false;
			}
		}

		private void clearSelection() {
			items.setSelectedItem("");
			filterText = "";
		}
	}

	protected void addMenuItems(JPopupMenu menu) {
	}

	/**
	 * Text field used as the combo box view; it adds the type menu, a hint per type, and switching
	 * between the default key and a remembered one.
	 */
	private class FilterComboView extends FilterTextField {

		private Integer savedKey;
		private JPopupMenu popupMenu;

		public FilterComboView() {
			// Sets the hint for the type chosen in initComponents.
			getTrimmedText();
			for (JRadioButtonMenuItem item : typeSelector.getMenuItems()) {
				register(item);
			}
			// Changing the type refreshes the hint and which operator menu items are visible.
			typeSelector.addActionListener(e -> refreshMenuItems());
		}

		private void getTrimmedText() {
			setHintText(getHintFor(typeSelector.getSelectedValue()));
		}

		@Override
		protected boolean isSimpleMode() {
			// Simple mode follows supportsPackageFilters and also disables the type menu and key
			// switching.
			return supportsPackageFilters();
		}

		@Override
		protected void onFilterChanged() {
		}

		@Override
		protected void onArrowKey(KeyEvent e) {
		}

		@Override
		protected FilterOptions createCriteria() {
			// Each new criteria first syncs the filter key with the selected type, then records
			// that type in a new DataFilter.
			applySelection();
			return new DataFilter().setCriterion(typeSelector.getSelectedValue());
		}

		/**
		 * Works only outside simple mode and without extra controls. Choosing CLASSES on a
		 * non-default key remembers that key, enters restoring mode and switches to DEFAULT_KEY;
		 * choosing PAYLOAD on DEFAULT_KEY leaves restoring mode and returns to the remembered key.
		 * restoringFilter is set before setFilterKey so currentState already builds or skips the
		 * cached state accordingly.
		 */
		private void applySelection() {
			if (isSimpleMode() || ViewFilterPanel.this.hasExtraControls()) {
				return;
			}

			ViewFilterType type = typeSelector.getSelectedValue();
			if (type == ViewFilterType.CLASSES) {
				if (!Objects.equals(getFilterKey(), DEFAULT_KEY)) {
					savedKey = getFilterKey();
					restoringFilter = true;
					setFilterKey(DEFAULT_KEY);
				}
			} else if (type == ViewFilterType.PAYLOAD) {
				if (Objects.equals(getFilterKey(), DEFAULT_KEY)) {
					restoringFilter = false;
					setFilterKey(savedKey);
				}
			}

			refreshMenuItems();
		}

		/**
		 * With PAYLOAD selected, the regex and wildcard modes and the exclude item are shown.
		 * Otherwise they are hidden, and a selected one is first replaced by CONTAINS so no hidden
		 * mode stays selected.
		 */
		private void refreshMenuItems() {
			getTrimmedText();
			boolean canShowAdvancedFilters = typeSelector.isSelectedValue(ViewFilterType.PAYLOAD);
			EnumRadioMenuGroup<FilterOptions.MatchMode> operatorMenu = getOperatorMenu();
			for (FilterOptions.MatchMode mode : FilterOptions.MatchMode.REGEX_OR_WILDCARD) {
				JRadioButtonMenuItem menuItem = operatorMenu.getMenuItem(mode);
				if (!canShowAdvancedFilters && menuItem.isSelected()) {
					operatorMenu.setSelectedValue(FilterOptions.MatchMode.CONTAINS);
				}
				menuItem.setVisible(canShowAdvancedFilters);
			}

			getExcludeItem().setVisible(canShowAdvancedFilters);
		}

		@Override
		protected void populateMenu(JPopupMenu menu) {
			// Kept for the position calculation below; the type menu and a separator come before
			// the base items, and subclass items are added last.
			this.popupMenu = menu;
			if (!isSimpleMode() && !ViewFilterPanel.this.hasExtraControls()) {
				typeSelector.addTo(menu);
				menu.addSeparator();
			}
			super.populateMenu(menu);
			ViewFilterPanel.this.addMenuItems(menu);
		}

		@Override
		protected Point calculateContextMenuLocation() {
			Point ret = super.calculateContextMenuLocation();
			// After markPopupRepositioning, this one popup is placed so its bottom edge sits one
			// pixel above the label.
			if (popupRepositionPending) {
				popupRepositionPending = false;
				ret.y = _label.getLocation().y - popupMenu.getPreferredSize().height - 1;
			}
			return ret;
		}

		@Override
		public void removeOperatorListeners() {
			super.removeOperatorListeners();
			// Fresh models unbind the current state's toggles from the view.
			setCaseSensitiveModel(new JToggleButton.ToggleButtonModel());
			setExcludeModel(new JToggleButton.ToggleButtonModel());
		}
	}

	public interface FilterListener {

		boolean accept(String filterText);
	}
}
