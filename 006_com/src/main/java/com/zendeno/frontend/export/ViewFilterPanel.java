/*
 * An editable combo box of filter expressions, shared by frame and by key. A static weak map
 * holds, for each BaseFrame, a map from integer keys to FilterModel, so every panel on the same
 * frame and key shares one history and one text. Committing text trims it, records it, puts new
 * non-empty text at the top of the history, calls onFilterApplied and notifies the listeners. The
 * whole history then goes to applyFilters, and the configuration is saved when that returns true.
 * Action events are ignored while the current model's updating flag is set.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.DeleteKeyHandler;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TooltipLabel;
import com.jidesoft.swing.JideSplitButton;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class ViewFilterPanel extends JPanel implements ActionListener {
    protected static final Integer DEFAULT_KEY = 0;
    /**
     * Frames are weak keys, so a frame's filter maps can be dropped once nothing else refers to
     * that frame.
     */
    private static WeakHashMap filterModels = new WeakHashMap();
    private static Pattern wildcardPattern = Pattern.compile("\\*|\\?");

    /**
     * For each entry, creates the key's model if it is missing, then replaces its items with the
     * given list, which also clears its selection. Keys must be Integer and values must be lists
     * of strings, or the casts fail.
     */
    public static void loadFilters(Map map, BaseFrame baseFrame) {
        ensureModel(baseFrame);
        Map filterMap = (Map) filterModels.get(baseFrame);
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            Integer key = (Integer) entry.getKey();
            FilterModel model = (FilterModel) filterMap.get(key);
            if (model == null) {
                model = new FilterModel();
                filterMap.put(key, model);
            }
            List<String> list = (List<String>) entry.getValue();
            model.setItems(list);
        }
    }

    /**
     * Seeds each new frame with a model under DEFAULT_KEY, which lets a new panel find a current
     * model before any call to setCurrentKey.
     */
    private static void ensureModel(BaseFrame baseFrame) {
        if (!filterModels.containsKey(baseFrame)) {
            Map map = new HashMap();
            map.put(DEFAULT_KEY, new FilterModel());
            filterModels.put(baseFrame, map);
        }
    }

    /**
     * Drops every frame's models. A later ensureModel recreates a frame's map with only the
     * default key.
     */
    public static void clearAllModels() {
        filterModels.clear();
    }

    public static void resetModel(BaseFrame baseFrame) {
        // Clears the committed text of every model for the frame but keeps the history items. The
        // frame's map must already exist.
        for (FilterModel model : (Collection<FilterModel>) ((Map) filterModels.get(baseFrame)).values()) {
            model.reset();
        }
    }

    // Turns a wildcard expression (* and ?) into a quoted regex; appends * when no wildcard is present.
    public static Matcher compileWildcard(String value) {
        // Example: "com.foo" has no wildcard, becomes "com.foo*" and then "\Qcom.foo\E.*\Q\E",
        // which matches anything starting with "com.foo". Literal text stays quoted, so a dot
        // matches only a dot. The method returns null if compiling the pattern fails.
        String trimmed = value.trim();
        if (trimmed.indexOf(42) == -1 && trimmed.indexOf(63) == -1) {
            trimmed = trimmed + "*";
        }
        Matcher matcher = wildcardPattern.matcher(trimmed);
        StringBuffer buffer = new StringBuffer("\\Q");
        while (matcher.find()) {
            // Each wildcard closes the quoted part, adds "." before it and reopens quoting. So "*"
            // becomes ".*", and "?" becomes ".?", which matches zero or one character.
            matcher.appendReplacement(buffer, "\\\\E.$0\\\\Q");
        }
        matcher.appendTail(buffer);
        buffer.append("\\E");
        String patternString = buffer.toString();
        try {
            // The matcher starts bound to an empty string, so callers must reset it with their own
            // input before matching.
            return Pattern.compile(patternString).matcher("");
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
    private Integer currentKey;
    private JComboBox filterCombo;
    private JideSplitButton resetButton;
    private JMenuItem clearItem;
    private BaseFrame profiledJvm;
    private Set listeners;
    private JComponent focusTarget;

    /**
     * ensureModel runs before createComponents because the combo box is built from the current
     * model. Listeners are added last, so nothing done during construction reaches
     * actionPerformed.
     */
    public ViewFilterPanel(BaseFrame base, JComponent component) {
        listeners = Collections.synchronizedSet(new HashSet());
        currentKey = DEFAULT_KEY;
        profiledJvm = base;
        focusTarget = component;
        ensureModel(base);
        createComponents();
        layoutComponents();
        addListeners();
    }

    protected abstract void onFilterApplied(String string);

    protected abstract boolean applyFilters(List list);

    protected abstract String getHintText();

    protected BaseFrame getProfiledJvm() {
        return profiledJvm;
    }

    public void setFilterText(String value) {
        (getCurrentModel()).comboModel.setSelectedItem(value);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Skips the events that FilterModel causes while it rewrites its own items or selection.
        if (getCurrentModel().updating) {
            return;
        }
        Object source = event.getSource();
        if (source == resetButton) {
            // Setting the combo box's selection fires an action event, which commits the empty
            // text through the filterCombo branch.
            filterCombo.setSelectedItem("");
        } else if (source == clearItem) {
            filterCombo.setSelectedItem("");
            // The history is emptied after the text, and under the updating flag, so emptying it
            // does not commit anything again.
            getCurrentModel().setItems(null);
        } else if (source == filterCombo) {
            commitFilterText();
            // Focus returns to the target component only when this panel is on screen and the
            // application is not in console mode.
            if (isShowing() && !FrontendApplication.getInstance().isConsoleMode()) {
                focusTarget.requestFocus();
            }
            // Runs after the commit, so the list passed on already includes any newly inserted
            // text.
            applyFilterList();
        }
    }

    public void addFilterListener(ChangeListener2 listener) {
        listeners.add(listener);
    }

    public void removeFilterListener(ChangeListener2 listener) {
        listeners.remove(listener);
    }

    public String getCurrentText() {
        return getCurrentModel().selectedText;
    }

    /**
     * Switches the combo box to the key's shared model, creating the model if needed, so the
     * history and text shown are those of that key.
     */
    public void setCurrentKey(Integer integer) {
        currentKey = integer;
        Map filterMap = (Map) filterModels.get(profiledJvm);
        FilterModel model = (FilterModel) filterMap.get(integer);
        if (model == null) {
            model = new FilterModel();
            filterMap.put(integer, model);
        }
        filterCombo.setModel(model.comboModel);
    }

    final void applyFilterList() {
        // Copies the current history in display order, newest commits first, and saves the default
        // configuration only when applyFilters reports true.
        DefaultComboBoxModel comboModel = getCurrentModel().comboModel;
        List items = new ArrayList();
        int count = comboModel.getSize();
        for (int i = 0; i < count; i++) {
            items.add((String) comboModel.getElementAt(i));
        }
        if (applyFilters(items)) {
            com.zendeno.session.ConfigStore.getInstance().saveDefault();
        }
    }

    protected Integer getCurrentKey() {
        return currentKey;
    }

    private FilterModel getCurrentModel() {
        // currentKey is always DEFAULT_KEY or a key that setCurrentKey created, so this is
        // non-null as long as the frame's map exists.
        return (FilterModel) ((Map) filterModels.get(profiledJvm)).get(currentKey);
    }

    protected void createComponents() {
        filterCombo = new JComboBox(getCurrentModel().comboModel);
        filterCombo.setEditable(true);
        // Removing an entry from the combo box re-applies the remaining list through
        // FilterPanelListener.
        DeleteKeyHandler.bindDeleteKey(filterCombo, new FilterPanelListener(this));
        resetButton = new JideSplitButton("Reset View Filters");
        clearItem = new JMenuItem("Clear List of View Filters");
    }

    /**
     * Hook that fills the reset button's menu. By default it adds only the clear-history item.
     */
    protected void addResetItems(JideSplitButton splitButton) {
        splitButton.add(clearItem);
    }

    protected void layoutComponents() {
        setLayout(new MigLayout(SwingUtils.smallInsetsSpec(Edge.BOTTOM)));
        add(new JLabel("View Filters: "));
        add(filterCombo, "growx, pushx");
        addResetItems(resetButton);
        add(new TooltipLabel(getHintText()));
        add(resetButton);
    }

    protected void addListeners() {
        filterCombo.addActionListener(this);
        resetButton.addActionListener(this);
        clearItem.addActionListener(this);
    }

    /**
     * Example: with history ["a","b"], entering " c " commits "c" and the history becomes
     * ["c","a","b"]. Committing "c" again returns early with no notification. Empty text clears
     * the committed text and notifies listeners, but it is never added to the history.
     */
    private void commitFilterText() {
        DefaultComboBoxModel comboModel = getCurrentModel().comboModel;
        int count = comboModel.getSize();
        String selected = (String) filterCombo.getSelectedItem();
        if (selected == null) {
            return;
        }
        selected = selected.trim();
        if ((getCurrentModel()).selectedText.equals(selected)) {
            return;
        }
        boolean found = false;
        for (int i = 0; i < count; i++) {
            Object candidate = comboModel.getElementAt(i);
            // The history check uses exact equals, so entries differing only in case are stored
            // separately.
            if (candidate.equals(selected)) {
                found = true;
                break;
            }
        }
        if (!found && selected.length() > 0) {
            comboModel.insertElementAt(selected, 0);
        }
        (getCurrentModel()).selectedText = selected;
        onFilterApplied(selected);
        for (ChangeListener2 listener : (Set<ChangeListener2>) listeners) {
            listener.onFilterChanged();
        }
    }
}
