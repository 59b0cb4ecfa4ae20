/*
 * Drop-down control for choosing how timeline entries are ordered. Its chooser panel shows one
 * radio button per ordering option, plus a hidden custom option and a direction toggle. The
 * selected value is an OrderingItem that pairs an option with a SortDirection, or with null when
 * the option has no comparator. applyItem pushes an item into the buttons, and currentSelection
 * reads one back out. Clicking an option's radio button resets the direction toggle to that
 * option's own default order.
 */
package com.zendeno.frontend.ui.ordering;

import com.welneria.framework.gui.ButtonSupport;
import com.welneria.framework.gui.ChoiceButtonGroup;
import com.welneria.framework.gui.ChooserComboBox;
import com.welneria.framework.gui.DescriptionHelper;
import com.zendeno.core.model.TimelineEntry;
import com.zendeno.frontend.shared.views.table.SortDirection;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class TimelineOrderingSelector<T extends TimelineEntry> extends ChooserComboBox implements PropertyChangeListener {
    public static final String ORDERING_NAME = "timelineOrdering";

    private final String widestLabel;
    private final OrderingOption<T> customOption;
    /**
     * Copy of the caller's options with the custom option appended last; the LinkedHashMap built
     * from it keeps that order.
     */
    private List<OrderingOption<T>> options;
    private ButtonGroup buttonGroup;
    private Map<OrderingOption<T>, JRadioButton> radioButtons;
    private JRadioButton defaultButton;
    private ChoiceButtonGroup<SortDirection> directionControl;

    public TimelineOrderingSelector(List<OrderingOption<T>> options) {
        this.options = new ArrayList<>(options);
        // The custom option has a null comparator, which is how every other method recognises it;
        // its default order is ASCENDING.
        this.customOption = new OrderingOption<>(CommonMessages.getString("telemetry.sort.custom"), null, SortDirection.ASCENDING);
        this.options.add(this.customOption);
        this.widestLabel = computeWidestLabel();
        init();
        setName(ORDERING_NAME);
    }

    /**
     * Selects the custom option with a null direction, so applyItem shows its hidden button and
     * disables the direction toggle.
     */
    public void selectCustom() {
        setSelectedItem(new OrderingItem<>(this.customOption, null));
    }

    /**
     * Builds every option-and-direction label and keeps the longest by character count; on a tie
     * the first one found wins. For example, two options give four labels to compare.
     */
    private String computeWidestLabel() {
        String labelMax = "";

        for (OrderingOption<T> column: options) {
            for (SortDirection order : SortDirection.values()) {
                String label = new OrderingItem<>(column, order).toString();
                if (label.length() > labelMax.length()) {
                    labelMax = label;
                }
            }
        }
        return labelMax;
    }

    /**
     * Default item: the first option in insertion order with its own default order. The custom
     * option is always present, so the map is never empty.
     */
    protected OrderingItem<T> firstItem() {
        OrderingOption<T> column = radioButtons.keySet().iterator().next();
        return new OrderingItem<>(column, column.getOrder());
    }

    @Override
    protected Class<?> getItemClass() {
        return OrderingItem.class;
    }

    @Override
    protected String getPrototypeText() {
        return widestLabel;
    }

    /**
     * The direction is read from the toggle only for options that have a comparator; the custom
     * option always yields a null direction.
     */
    protected OrderingItem<T> currentSelection() {
        OrderingOption<T> column = this.findSelectedOption();
        return new OrderingItem<>(column, column.getComparator() != null ? directionControl.getSelectedValue() : null);
    }

    private OrderingOption<T> findSelectedOption() {
        for (Map.Entry<OrderingOption<T>, JRadioButton> entry: radioButtons.entrySet()) {
            if (entry.getValue().isSelected()) {
                return entry.getKey();
            }
        }
        // Reached only when no radio button in the group is selected.
        throw new IllegalStateException();
    }

    protected void applyItem(OrderingItem<T> item) {
        // The custom button is visible only while the custom option is the applied item; otherwise
        // it stays hidden.
        defaultButton.setVisible(item.getColumn().getComparator() == null);
        // Lookup uses the option as a map key, so the item must carry one of the option instances
        // held in radioButtons.
        radioButtons.get(item.getColumn()).setSelected(true);
        SortDirection order = item.getOrder();
        // A null direction disables the toggle and leaves its previous value in place.
        directionControl.setChoiceEnabled(order != null);
        if (order != null) {
            directionControl.setSelectedValue(order);
        }
    }

    @Override
    protected void createComponents() {
        buttonGroup = new ButtonGroup();
        radioButtons = new LinkedHashMap<>();
        ActionListener actionListener = getActionListener();
        ItemListener itemListener = getItemListener();

        for (OrderingOption<T> column : options) {
            JRadioButton button = new JRadioButton(column.toString());
            // Both listeners are shared with the direction control, so any click in the panel
            // reaches the same handlers.
            button.addActionListener(actionListener);
            button.addItemListener(itemListener);
            radioButtons.put(column, button);
            buttonGroup.add(button);

            // the custom option has no comparator and is only shown while it is selected
            if (column.getComparator() == null) {
                button.setVisible(false);
                defaultButton = button;
            }
        }

        directionControl = new ChoiceButtonGroup<>(SortDirection.values());
        for (SortDirection order : SortDirection.values()) {
            directionControl.getButton(order).setIcon(order.getIcon());
        }

        directionControl.addActionListener(actionListener);
        directionControl.addItemListener(itemListener);
    }

    @Override
    protected void layoutComponents(ChooserPanel panel) {
        // Single growing column, with a wrap after each component; hidemode 3 makes the hidden
        // custom button take up no space.
        panel.setLayout(new MigLayout("wrap, hidemode 3", "[grow]"));
        for (Map.Entry<OrderingOption<T>, JRadioButton> entry : radioButtons.entrySet()) {
            OrderingOption<T> column = entry.getKey();
            JRadioButton radioButton = entry.getValue();
            panel.registerComponent(radioButton);
            String description = column.getDescription();
            if (description != null) {
                DescriptionHelper.addWithDescription(radioButton, panel, description);
            } else {
                panel.add(radioButton);
            }
        }
        // Direction buttons are registered with the panel just like the radio buttons, then placed
        // together on a new row after an unrelated gap.
        directionControl.visitButtons((ButtonSupport.ButtonConsumer) panel::registerComponent);
        directionControl.addTo(panel, "newline unrel, split", "", "wrap");
    }

    protected OrderingItem<T> toItem(Object item) {
        // Unchecked cast; any value that is not an OrderingItem fails here with a
        // ClassCastException.
        return (OrderingItem<T>) item;
    }

    @Override
    public void customizeRendererComponent(Component component, Object value, int index, boolean selected, boolean hasFocus) {
        super.customizeRendererComponent(component, value, index, selected, hasFocus);
        ((JLabel)component).setIcon(iconFor(value));
    }

    @Override
    protected void handleEvent(AWTEvent event) {
        super.handleEvent(event);
        Object obj = event.getSource();
        // Only radio-button events reset the direction, and they set it to the clicked option's
        // default order. Direction-toggle events skip this step.
        if (obj instanceof JRadioButton) {
            radioButtons.entrySet()
                        .stream()
                        .filter(entry -> entry.getValue().equals(obj))
                        .findFirst()
                        .ifPresent(entry -> directionControl.setSelectedValue(entry.getKey().getOrder()));
        }
    }

    private Icon iconFor(Object value) {
        // A String value is drawn with the descending icon. An OrderingItem shows its own
        // direction's icon, or no icon when the direction is null.
        if (value instanceof String) {
            return SortDirection.DESCENDING.getIcon();
        } else if (value instanceof OrderingItem) {
            SortDirection order = ((OrderingItem)value).getOrder();
            if (order != null) {
                return order.getIcon();
            }
        }
        return null;
    }
    
    public OrderingItem<T> getSelectedOption() {
        return this.toItem(this.getSelectedItem());
    }

    @Override
    protected Object convertItem(Object item) {
        return this.toItem(item);
    }

    @Override
    protected void updateComponents(Object item) {
        this.applyItem((OrderingItem) item);
    }

    @Override
    protected Object getComponentValue() {
        return this.currentSelection();
    }

    @Override
    protected Object getDefaultItem() {
        return this.firstItem();
    }
}
