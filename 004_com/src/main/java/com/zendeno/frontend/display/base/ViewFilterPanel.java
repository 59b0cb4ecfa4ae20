/*
 * Provides a combo-box filter field whose text history, selection and toggle models are shared per
 * frame session and per integer key through a static weak map. The constructor ensures the
 * session's map, builds the field and combo, lays them out with an optional hint and listens for
 * combo actions. A committed edit trims the text, puts new non-empty entries at the top of the
 * history, stores text and mode, calls the subclass's applyFilterText and notifies callbacks; the
 * whole history goes to applyFilterList. Panels without class support can switch between payload
 * and classes filtering, which moves to the default key through an override state. Command-line
 * properties set the mode, options and text.
 */
package com.zendeno.frontend.display.base;

import com.welneria.framework.gui.ComboBoxListeners;
import com.welneria.framework.gui.EditableComboBox;
import com.welneria.framework.gui.FieldDecorations;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ToggleGroup;
import com.welneria.framework.gui.TreeEditSupport;
import com.welneria.framework.util.FilterSpec;
import com.zendeno.config.ConfigManager;
import com.zendeno.cli.CliApplication;
import com.zendeno.cli.CliOption;
import com.zendeno.core.events.ModeResolver;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.windows.FrameSession;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

public abstract class ViewFilterPanel<F extends FrameSession> extends JPanel implements ActionListener {
    public static final String FILTER_PARAMETER = "viewFilter";

    /**
     * The mode and option constants each come in two CliOption variants. addCliOptions uses the
     * default-valued ones for panels that support classes and the ones listing all values
     * otherwise.
     */
    private static final String FILTERS_OPTION = "viewfilters";
    private static final CliOption FILTERS_CLI_OPTION = new CliOption(FILTERS_OPTION,
                                                                      "<"+FrontendMessages.getMessage("comma.separated.list.console")+">",
                                                                      FrontendMessages.getMessage("view.filters.help.console"));
    private static final String MODE_OPTION = "viewfiltermode";
    private static final CliOption MODE_CLI_OPTION = new CliOption(MODE_OPTION, ExportView.joinWithPipes(FilterSpec.FilterMode.DEFAULT),
                                                                   FrontendMessages.getMessage("view.filter.mode.help.console"));

    private static final CliOption MODE_VALUES_CLI_OPTION = new CliOption(MODE_OPTION,
                                                                        ExportView.joinWithPipes(FilterSpec.FilterMode.values()),
                                                                        MODE_CLI_OPTION.getDescription());
    private static final String OPTIONS_OPTION = "viewfilteroptions";
    private static final CliOption OPTIONS_CLI_OPTION = new CliOption(OPTIONS_OPTION, ExportView.joinWithCommas(FilterSpec.FilterOption.label),
                                                                      FrontendMessages.getMessage("view.filter.options.help.console"));
    private static final CliOption OPTIONS_VALUES_CLI_OPTION = new CliOption(OPTIONS_OPTION,
                                                                            ExportView.joinWithCommas(FilterSpec.FilterOption.values()),
                                                                            OPTIONS_CLI_OPTION.getDescription());


    /**
     * Keys choose which FilterState of the session a panel uses. DEFAULT_KEY exists for every
     * session once ensureState has run.
     */
    protected static final Integer DEFAULT_KEY = 0;
    protected static final Integer KEY_ONE = 1;
    protected static final Integer KEY_TWO = 2;

    /**
     * Weak keys let a session's states be dropped once the session is no longer strongly
     * referenced. Panels of the same session using the same key share one FilterState, including
     * its combo model and history.
     */
    private static WeakHashMap<FrameSession, Map<Integer, FilterState>> filterStates = new WeakHashMap<>();

    private Integer currentKey = DEFAULT_KEY;
    private EditableComboBox comboBox;
    private FilterState overrideState;
    private Set<Callback> listeners = Collections.synchronizedSet(new HashSet<>());
    private ViewFilterField textField;
    private ToggleGroup<ViewFilterType> typeSelector;
    /**
     * Set by the type selector when classes filtering forces the default key. While true, getState
     * hands out overrideState instead of the key's own state.
     */
    private boolean overridden;

    /**
     * One-shot flag shared by every panel; calculateContextMenuLocation consumes it on the next
     * menu it places.
     */
    private static boolean suppressMenuFlip = false;

    public static void suppressContextMenuFlip() {
        suppressMenuFlip = true;
    }

    /**
     * Creates missing states for the saved keys and replaces each one's history. Keys absent from
     * savedState keep their current items, and setItems clears selection and text.
     */
    public static void loadFilters(Map<Integer, List<String>> savedState, FrameSession frameSession) {
        ensureState(frameSession);

        Map<Integer, FilterState> filterState = filterStates.get(frameSession);
        for (Map.Entry<Integer, List<String>> entry : savedState.entrySet()) {
            FilterState state = filterState.computeIfAbsent(entry.getKey(), a -> {
                return new FilterState();
            });
            state.setItems(entry.getValue());
        }
    }

    /**
     * Every session gets a DEFAULT_KEY state the first time it is seen; getState relies on the
     * session's map existing.
     */
    private static void ensureState(FrameSession session) {
        if (!filterStates.containsKey(session)) {
            Map<Integer, FilterState> map = new HashMap<>();
            map.put(DEFAULT_KEY, new FilterState());
            filterStates.put(session, map);
        }
    }

    public static void clearAllStates() {
        filterStates.clear();
    }

    /**
     * Resets selection and text of every key's state but keeps the history entries. An unknown
     * session is ignored.
     */
    public static void clearFilters(FrameSession session) {
        Map<Integer, FilterState> map = filterStates.get(session);
        if (map != null) {
            for (FilterState state : map.values()) {
                state.reset();
            }
        }
    }

    /**
     * initState must run first because initComponents calls getState, which reads the session's
     * map.
     */
    public ViewFilterPanel(F viewer) {
        this.viewer = viewer;

        initState();
        initComponents();
        layoutComponents();
        registerListeners();
    }

    protected abstract void applyFilterText(String filter);

    protected abstract boolean applyFilterList(List<String> filters);

    protected abstract boolean supportsClasses();

    protected abstract String getHintText();

    private F viewer;

    protected F getViewer() {
        return viewer;
    }

    protected boolean isFilterDisabled() {
        return false;
    }

    /**
     * Selects the text in the shared model and applies it directly, without the trimming and
     * history handling of commitEdit.
     */
    public void setFilterText(String text) {
        getState().model.setSelectedItem(text);
        applyFilterText(text);
    }

    protected void initState() {
        ensureState(viewer);
    }

    /**
     * Events fired while a FilterState is loading or resetting its model are ignored through the
     * updating flag. For combo events, the edit is committed first so that applyFilterList sees
     * the updated history.
     */
    public void actionPerformed(ActionEvent event) {
        if (getState().updating) {
            return;
        }

        if (event.getSource() == comboBox) {
            commitEdit();
            commitModel();
        }
    }

    public void addChangeListener(Callback callback) {
        listeners.add(callback);
    }

    public String getFilterText() {
        return getState().text;
    }

    /**
     * Dropping overrideState makes the next getState rebuild it from the new key's state.
     * applyState then rebinds the combo and field to that state's models.
     */
    public void setKey(Integer newKey) {
        currentKey = newKey;
        overrideState = null;
        applyState(getState());
    }

    protected String getTypeHint(ViewFilterType type) {
        return type.getHint();
    }

    private void applyState(FilterState state) {
        comboBox.setModel(state.model);
        textField.setClassesModel(state.classesModel);
        textField.setPayloadModel(state.payloadModel);
        textField.setActions(state.actions);
    }

    /**
     * Passes every history entry in display order. Only a true result triggers a backend refresh.
     */
    private void commitModel() {
        DefaultComboBoxModel<String> model = getState().model;
        List<String> list = new ArrayList<>();
        for (int i=0, len=model.getSize(); i<len; i++) {
            list.add(model.getElementAt(i));
        }
        boolean result = applyFilterList(list);
        if (result) {
            ConfigManager.getBackend().refresh();
        }
    }

    protected Integer getKey() {
        return currentKey;
    }

    /**
     * Creates a state for a new key on first use. In override mode, the override state is built
     * once around the key's model and reused until setKey clears it.
     */
    protected FilterState getState() {
        FilterState state = filterStates.get(viewer).computeIfAbsent(getKey(), a -> {
            return new FilterState();
        });
        if (isOverridden()) {
            if (overrideState == null) {
                overrideState = new FilterState();
                overrideState.model = new MainWindow(state.model);
            }
            return overrideState;
        }
        return state;
    }

    protected boolean isOverridden() {
        return overridden;
    }

    /**
     * The initial type is CLASSES for panels that support classes and PAYLOAD otherwise. Any
     * change reported by the combo listener commits the whole history.
     */
    protected void initComponents() {
        typeSelector = new ToggleGroup<>(ViewFilterType.values());
        typeSelector.select(supportsClasses() ? ViewFilterType.CLASSES : ViewFilterType.PAYLOAD);

        FilterState state = getState();

        textField = new ViewFilterField();
        comboBox = new EditableComboBox(textField, state.model);
        applyState(state);

        ComboBoxListeners.addChangeListener(comboBox, a -> commitModel());
    }

    protected void layoutComponents() {
        setLayout(new MigLayout(GuiUtils.layoutConstraint(GuiUtils.InsetSide.BOTTOM)));

        add(comboBox, "growx, pushx");

        // A null hint leaves out the hint component entirely.
        String hintText = getHintText();
        if (hintText != null) {
            add(new TreeEditSupport(hintText, new JComponent[] { comboBox }));
        }
    }

    protected void registerListeners() {
        comboBox.addActionListener(this);
    }

    /**
     * Returns early when the key, the trimmed text and the mode are all unchanged. A null
     * selection becomes an empty string only after a key switch, so the new key's empty text still
     * gets applied. Example: history [a, b] and input " c " gives [c, a, b], while input "a"
     * leaves the history as it is. Empty input is never added.
     */
    private void commitEdit() {
        Integer oldKey = getKey();
        FilterSpec newMode = comboBox.getEditorModel();
        // reading the editor model may switch the key
        boolean keySwitched = !Objects.equals(oldKey, getKey());

        DefaultComboBoxModel model = getState().model;

        int size = model.getSize();

        String s = (String) comboBox.getSelectedItem();
        if (s == null) {
            if (!keySwitched) {
                return;
            }
            s = "";
        }
        s = s.trim();

        if (!keySwitched && getState().text.equals(s) && Objects.equals(getState().mode, newMode)) {
            return;
        }

        boolean found = false;
        for (int i=0; i<size; i++) {
            String item = s;
            if (model.getElementAt(i).equals(item)) {
                found = true;
                break;
            }
        }

        if (!found && s.length() > 0) {
            model.insertElementAt(s, 0);
        }

        getState().text = s;
        getState().mode = newMode;
        applyFilterText(s);

        for (Callback callback : listeners) {
            callback.onUpdate();
        }
    }

    /**
     * An empty filter text adds no parameter.
     */
    public void addParameters(List<ParameterEntry> entries) {
        String text = getFilterText();
        if (text.length() > 0) {
            entries.add(new ParameterEntry(FrontendMessages.getMessage("view.filters.parameter.label"),
                                           FILTER_PARAMETER,
                                           text));
        }
    }

    /**
     * Holds everything one key remembers: history and selection, committed text and mode, the two
     * toggle models, and one action per filter mode. The updating flag is raised during model
     * changes so that actionPerformed ignores the events they fire.
     */
    protected static class FilterState {
        private javax.swing.DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        private String text = "";
        private boolean updating = false;
        private FilterSpec mode;
        private JToggleButton.ToggleButtonModel classesModel = new JToggleButton.ToggleButtonModel();
        private JToggleButton.ToggleButtonModel payloadModel = new JToggleButton.ToggleButtonModel();
        private java.util.EnumMap<FilterSpec.FilterMode, Action> actions = new EnumMap<>(FilterSpec.FilterMode.class);

        public FilterState() {
            bindActions(actions, FilterSpec.FilterMode.values());
        }

        /**
         * Each action's actionPerformed does nothing; applyState hands the map to the text field.
         */
        private <T extends Enum<T>> void bindActions(java.util.EnumMap<T, Action> actions, T[] values) {
            for (T value : values) {
                actions.put(value, new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                    }
                });
            }
        }

        public void reset() {
            updating = true;
            try {
                clearSelection();
            } finally {
                updating = false;
            }
        }

        /**
         * A null list just empties the history.
         */
        public void setItems(List<String> items) {
            updating = true;
            try {
                model.removeAllElements();

                if (items != null) {
                    for (String s : items) {
                        model.addElement(s);
                    }
                }

                clearSelection();
            } finally {
                updating = false;
            }
        }

        private void clearSelection() {
            model.setSelectedItem("");
            text = "";
        }
    }

    /**
     * Text field that carries the type selector in its menu and shows the hint and mode items that
     * fit the selected type.
     */
    private class ViewFilterField extends FieldDecorations {
        private Integer savedKey;
        private JPopupMenu menu;

        public ViewFilterField() {
            updateHint();
            for (JRadioButtonMenuItem item : typeSelector.getItems()) {
                addMenuItem(item);
            }

            typeSelector.addListener(a -> {
                refreshVisibility();
            });
        }

        private void updateHint() {
            setHintText(getTypeHint(typeSelector.getSelected()));
        }

        @Override
        protected boolean supportsClasses() {
            return ViewFilterPanel.this.supportsClasses();
        }

        protected void onClear() {
        }

        protected void onKeyEvent(java.awt.event.KeyEvent e) {
        }

        @Override
        protected FilterSpec createFilter() {
            handleTypeChange();

            return new KeyedValue().setValue(typeSelector.getSelected());
        }

        /**
         * Applies only to panels without class support. Choosing CLASSES on a non-default key
         * remembers that key, turns on override mode and switches to DEFAULT_KEY. Choosing PAYLOAD
         * while on DEFAULT_KEY turns override mode off and returns to the remembered key.
         */
        private void handleTypeChange() {
            if (!supportsClasses() && !isFilterDisabled()) {
                ViewFilterType type = typeSelector.getSelected();
                // the classes filter works on a copy of the default key's history
                if (type == ViewFilterType.CLASSES) {
                    if (!Objects.equals(getKey(), DEFAULT_KEY)) {
                        savedKey = getKey();
                        overridden = true;
                        setKey(DEFAULT_KEY);
                    }
                } else if (type == ViewFilterType.PAYLOAD && Objects.equals(getKey(), DEFAULT_KEY)) {
                    overridden = false;
                    setKey(savedKey);
                }

                refreshVisibility();
            }
        }

        /**
         * The menu modes and the filter button are shown only for PAYLOAD. When they are hidden, a
         * selected menu mode is replaced by CONTAINS so that no hidden mode stays active.
         */
        private void refreshVisibility() {
            updateHint();

            boolean showFilterField = typeSelector.isSelected(ViewFilterType.PAYLOAD);
            ToggleGroup<FilterSpec.FilterMode> group = getToggleGroup();

            for (FilterSpec.FilterMode mode : FilterSpec.FilterMode.MENU_MODES) {
                JRadioButtonMenuItem item = group.getItem(mode);
                if (!showFilterField && item.isSelected()) {
                    group.select(FilterSpec.FilterMode.CONTAINS);
                }
                item.setVisible(showFilterField);
            }
            getFilterButton().setVisible(showFilterField);
        }

        /**
         * The type choice goes above the field's own items only when the type can change; the
         * subclass's items follow at the end.
         */
        protected void populateMenu(JPopupMenu menu) {
            this.menu = menu;

            if (!supportsClasses() && !isFilterDisabled()) {
                typeSelector.addToMenu(menu);
                menu.addSeparator();
            }

            super.populateMenu(menu);
            ViewFilterPanel.this.populateMenu(menu);
        }

        /**
         * When the flag is set, the menu is placed so that its bottom sits one pixel above the
         * label's top. Example: a label at y 200 and a menu height of 120 give y 79. The flag is
         * cleared here.
         */
        protected Point calculateContextMenuLocation() {
            Point p = super.calculateContextMenuLocation();

            if (suppressMenuFlip) {
                suppressMenuFlip = false;
                int bottom = _label.getLocation().y;
                p.y = bottom - menu.getPreferredSize().height - 1;
            }

            return p;
        }

        /**
         * Replaces the toggle models bound by applyState with fresh ones.
         */
        public void resetModels() {
            super.resetModels();
            setPayloadModel(new JToggleButton.ToggleButtonModel());
            setClassesModel(new JToggleButton.ToggleButtonModel());
        }
    }

    protected void populateMenu(JPopupMenu menu) {
    }

    /**
     * The editor filter is cast to KeyedValue; the field's createFilter returns one.
     */
    public KeyedValue getSelectedFilter() {
        return (KeyedValue) comboBox.getEditorModel();
    }

    public void addCliOptions(List<CliOption> entries) {
        entries.add(FILTERS_CLI_OPTION);

        if (supportsClasses()) {
            entries.add(MODE_CLI_OPTION);
            entries.add(OPTIONS_CLI_OPTION);
        } else {
            entries.add(MODE_VALUES_CLI_OPTION);
            entries.add(OPTIONS_VALUES_CLI_OPTION);
        }
    }

    /**
     * The mode is resolved with supportsClasses so that the allowed values match the advertised
     * options. An unknown mode, or any unknown comma-separated option, prints an error and returns
     * false at once, and settings made before that point remain. A missing filter property clears
     * the text.
     */
    public boolean applyProperties(Properties properties) {
        String modeName = properties.getProperty(MODE_OPTION, null);
        FilterSpec.FilterMode mode = FilterSpec.FilterMode.fromName(modeName, supportsClasses());
        if (mode == null) {
            CliApplication.printError(FrontendMessages.getMessage("view.filter.mode.0.not.found.console",
                                                                  new Object[]{modeName}));
            return false;
        }
        comboBox.getSearchField().setMode(mode);

        String optionsProp = properties.getProperty(OPTIONS_OPTION, null);
        if (optionsProp != null) {
            for (String name : optionsProp.split(",")) {
                FilterSpec.FilterOption option = FilterSpec.FilterOption.fromName(name);
                if (option == null) {
                    CliApplication.printError(FrontendMessages.getMessage("view.filter.option.0.not.found.console",
                                                                          new Object[]{name}));
                    return false;
                }
                comboBox.getSearchField().setOption(option, true);
            }
        }

        String filterString = properties.getProperty(FILTERS_OPTION, "");
        setFilterText(filterString);

        return true;
    }

    /**
     * Stores the spec as the current state's mode, which commitEdit compares against, and pushes
     * it to the search field.
     */
    public void setFilter(KeyedValue filterSpec) {
        FilterState state = getState();
        state.mode = filterSpec;

        EditableComboBox.SearchField searchField = comboBox.getSearchField();
        searchField.setFilter(filterSpec);
    }


    public ViewFilterType getFilterType() {
        return typeSelector.getSelected();
    }

    /**
     * Runs handleTypeChange, so the key and override mode follow the new type and not only the
     * visibility.
     */
    public void setFilterType(ViewFilterType type) {
        typeSelector.select(type);
        textField.handleTypeChange();
    }

    /**
     * Uses the last committed text, not what is currently being typed.
     */
    public ModeResolver createFilter() {
        return new ModeResolver(getFilterText(), getSelectedFilter());
    }

    public void reset() {
        comboBox.resetModel();
        textField.resetModels();
    }


    public interface FilterMatcher {
        boolean matches(String callTreeName);
    }

    static boolean isSuppressMenuFlip() {
        return suppressMenuFlip;
    }
}
