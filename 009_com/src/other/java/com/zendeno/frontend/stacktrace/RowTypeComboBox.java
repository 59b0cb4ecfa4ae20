/*
 * Multi-select combo box of row types that renders array values with special labels: one for all
 * items, one for several, and a bracketed prompt for none. A popup listener tracks visibility and
 * runs the hide callback on each hide, unless refreshItems is reloading the items. While the popup
 * is shown, getSelectedItems reads the popup panel cached by createPopupComponent. The widest
 * label is computed at construction and set as the prototype value, which fixes the box width.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.ActionLabels;
import com.welneria.framework.gui.ComboBoxUtil;
import com.welneria.framework.gui.combo.MultiSelectComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A combobox that displays {@link RowType}s, allows selecting several of them and has a special
 * "all" display item.
 */
public class RowTypeComboBox<S extends RowType> extends MultiSelectComboBox<S> {

    /**
     * If this flag is true, hiding the popup does not run the hide callback.
     */
    private boolean suppressSelectionUpdate = false;

    /**
     * Cached by createPopupComponent; stays null until the popup is first created.
     */
    private PopupPanel popupPanel;

    /**
     * True between the popup's will-become-visible and will-become-invisible events.
     */
    private boolean popupVisible = false;

    public RowTypeComboBox(S[] items, Runnable onHide) {
        // The typed array class comes from the first item's runtime class, so items must not be
        // empty.
        super(new DefaultComboBoxModel<S>(items), (Class<S[]>)Array.newInstance(items[0].getClass(), 0).getClass());

        reloadItems();

        addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                popupVisible = true;
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Cleared before the callback runs, so getSelectedItems called from onHide returns
                // the checked items.
                popupVisible = false;
                if (!suppressSelectionUpdate) {
                    onHide.run();
                }
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                // Nothing to do.
            }
        });

        // The prototype value makes the box wide enough for the longest item or special label.
        ComboBoxUtil.setPrototypeValue(this, computeWidestItem());
        setName("rowTypesDropDown");
    }

    @SuppressWarnings("unchecked")
    public List<S> getSelectedItems() {
        // While the popup is open, the panel's previous selected object is returned instead of the
        // checked items. It must be an Object array, and each element is cast to S unchecked.
        if (popupVisible && popupPanel != null) {
            return getPreviousSelectedItems();
        } else {
            return getCheckedItems();
        }
    }

    private List<S> getPreviousSelectedItems() {
        Object[] r = (Object[])popupPanel.getPreviousSelectedObject();
        List<S> result = new ArrayList<>(r.length);
        for (Object o: r) {
            result.add((S)o);
        }
        return result;
    }

    @Override
    public PopupPanel createPopupComponent() {
        // Assigns and returns in one step, so getSelectedItems can reach the panel later.
        return popupPanel = super.createPopupComponent();
    }

    public void selectItem(S rowType) {
        setSelectedItem(rowType);
    }

    public void customizeRendererComponent(Component rendererComponent, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel renderer = (JLabel)rendererComponent;
        // Swing passes index -1 when rendering the closed box's current value, so special labels
        // apply only there; list rows show the plain item text.
        renderer.setText(itemToString(value, index == -1));
    }

    public String itemToString(Object value, boolean specialItemsAllowed) {
        if (specialItemsAllowed) {
            String specialItemLabel = specialItemLabel(value);
            if (specialItemLabel != null) {
                return specialItemLabel;
            }
        }
        return convertElementToString(value);
    }

    public void refreshItems() {
        // While reloadItems runs, any popup hide skips the hide callback. The finally block clears
        // the flag even if reloading throws.
        suppressSelectionUpdate = true;
        try {
            reloadItems();
        } finally {
            suppressSelectionUpdate = false;
        }
    }

    /**
     * The label that is displayed when all row types are selected.
     */
    public String getAllItemsLabel() {
        return FrontendMessages.getMessage("filter.state.all");
    }

    @SuppressWarnings("unchecked")
    private Object computeWidestItem() {
        // Maps candidate values to their labels: the first two items (several-types label), all
        // items, an empty array (select-one prompt), and each single item. Array keys compare by
        // identity, so each array is its own entry.
        Map<Object, String> grid = new HashMap<>();
        int count = getItemCount();
        if (count == 0) {
            return "";
        }

        if (count > 1) {
            grid.computeIfAbsent(new Object[] {getItemAt(0), getItemAt(1)}, this::itemLabel);
        }
        grid.computeIfAbsent(getAllItems(), this::itemLabel);
        grid.computeIfAbsent(new Object[0], this::itemLabel);

        for (int i = 0; i < count; i++) {
            grid.computeIfAbsent(getItemAt(i), this::itemLabel);
        }

        // The candidate with the longest label wins, and ties fall to HashMap iteration order. For
        // example, a 14-character item label beats a 3-character all label, making that item the
        // prototype.
        Optional<Map.Entry<Object, String>> widestElement = grid.entrySet().stream()
                .max(Comparator.comparingInt(e -> e.getValue().length()));

        return widestElement.map(Map.Entry::getKey).orElse(getAllItems());
    }

    private String itemLabel(Object item) {
        String specialItemLabel = specialItemLabel(item);
        if (specialItemLabel != null) {
            return specialItemLabel;
        }
        return itemToString(item, true);
    }

    /**
     * If an item is an array that stands for "all", several or no row types, this method returns the
     * replacement string. Returns <code>null</code> otherwise.
     */
    private String specialItemLabel(Object item) {
        // Checked in order: a non-array gives null. An array equal to all items gives the all
        // label, even with one element when the box has a single row type. More than one element
        // gives the several-types label, and an empty array gives the bracketed select-one prompt.
        // A single element of several items yields null, so that element's own text is used.
        if (item == null || !item.getClass().isArray()) {
            return null;
        }
        Object[] array = (Object[])item;
        if (Arrays.equals(array, getAllItems())) {
            return getAllItemsLabel();
        }
        if (array.length > 1) {
            return FrontendMessages.getMessage("multiple.types.label");
        }
        if (array.length == 0) {
            return "[" + ActionLabels.getString("select.one.label") + "]";
        }
        return null;
    }
}
