/*
 * A selector panel that shows a button-only checkbox-list combo next to a label summarising the
 * checked items, with optional leading and trailing labels. Subclasses supply toItem, which turns
 * the combo's raw objects into items, and formatSelection, which builds the label text from them.
 * buildCombo must run before any selection method, because they all read the combo it creates.
 * When the popup closes, the panel either keeps the new selection and refreshes the label, or puts
 * back the selection taken when the popup opened.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.list.CheckBoxListSupport;
import com.welneria.framework.gui.selector.base.SelectorPanel;
import com.formdev.flatlaf.ui.FlatPopupMenuBorder;
import com.formdev.flatlaf.util.UIScale;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.combobox.CheckBoxListChooserPanel;
import com.jidesoft.combobox.CheckBoxListComboBox;
import com.jidesoft.combobox.DefaultButtonProvider;
import com.jidesoft.combobox.MultiSelectListChooserPanel;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

public abstract class CheckBoxSelectorPanel<T> extends SelectorPanel {
    private StyledLabel label;
    private CheckBoxListComboBox combo;

    /**
     * Receives the list from getSelectedItems, which may be empty.
     */
    protected abstract String formatSelection(List<T> selected);

    protected abstract T toItem(Object o);

    protected CheckBoxSelectorPanel() {}

    public CheckBoxSelectorPanel(SelectorPanel parent) {
        super(parent);
    }

    protected void buildCombo(Collection<T> objects) {
        combo = new CheckBoxListComboBox(objects.toArray(), Object[].class) {
            @Override
            protected MultiSelectListChooserPanel createListChooserPanel(ComboBoxModel model,
                    Class valueClass, ConverterContext context) {
                // The OK and Cancel actions come from the overrides below, so the chooser's
                // buttons carry the names looked up under "ok.action" and "cancel.action".
                return new CheckBoxListChooserPanel(model, valueClass, context, getDialogOKAction(),
                        getDialogCancelAction()) {
                    @Override
                    protected void setupList(JList list) {
                        super.setupList(list);
                        configureList(list);
                    }

                    @Override
                    public Component createButtonPanel(int a) {
                        JPanel panel = (JPanel) super.createButtonPanel(a);
                        panel.setBackground(new LazyUiManagerColor("Panel.background"));
                        panel.setBorder(null);

                        // The chooser's list is cast to CheckBoxList and passed along with the
                        // restyled panel for decoration.
                        return CheckBoxListSupport.decorateButtonPanel((CheckBoxList) _list, panel);
                    }
                };
            }

            final void configureList(JList list) {
                setupList(list);
            }

            @Override
            public AbstractButton createButtonComponent() {
                ComboBoxButton button = new ComboBoxButton(this);
                // The name comes from getComboButtonName, which subclasses can override.
                button.setName(getComboButtonName());
                return button;
            }

            @Override
            protected Action getDialogOKAction() {
                Action action = super.getDialogOKAction();
                action.putValue(Action.NAME, Messages.getString("ok.action"));
                return action;
            }

            @Override
            protected Action getDialogCancelAction() {
                Action action = super.getDialogCancelAction();
                action.putValue(Action.NAME, Messages.getString("cancel.action"));
                return action;
            }

            @Override
            protected void customizePopup(JidePopup aPopup) {
                super.customizePopup(aPopup);
                aPopup.setPopupBorder(new FlatPopupMenuBorder() {
                    @Override
                    public Insets getBorderInsets(Component c, Insets insets) {
                        // The border is one scaled pixel on every side; for example, at a scale
                        // factor of 2 each inset is 2.
                        int size = UIScale.scale(1);
                        insets.bottom = size;
                        insets.right = size;
                        insets.top = size;
                        insets.left = size;
                        return insets;
                    }
                });
                // The popup's screen location is converted into content-pane coordinates. If its
                // preferred height would pass the pane's bottom edge, popup type 2 is chosen,
                // otherwise 0. For example, y 400 plus height 300 in a 600-pixel pane gives type
                // 2.
                Point p = calculatePopupLocation();
                Point p2 = new Point(p);
                Container root = getRootPane().getContentPane();
                SwingUtilities.convertPointFromScreen(p2, root);
                if (p2.y + _popupPanel.getPreferredSize().height > root.getHeight()) {
                    aPopup.setPopupType(2);
                } else {
                    aPopup.setPopupType(0);
                }
                _popupPanel.setResizable(false);
                _popupPanel.setBorder(ModalSupport.createEmptyBorder(0, 0, 0, 0));
                _popupPanel.setBackground(new LazyUiManagerColor("Panel.background"));
                aPopup.setResizable(false);

                // The chooser's default button becomes the popup root pane's default button, so
                // Enter triggers it.
                if (_popupPanel instanceof DefaultButtonProvider) {
                    JButton defaultButton = ((DefaultButtonProvider) _popupPanel).getDefaultButton();
                    if (defaultButton != null) {
                        _popupPanel.getRootPane().setDefaultButton(defaultButton);
                    }
                }
            }
        };
        combo.setEditable(false);
        combo.setButtonOnly(true);
        combo.setMaximumRowCount(objects.size());
        combo.addPopupMenuListener(new PopupMenuListener() {
            // The selection captured when the popup opens; it is used to undo changes when
            // isUpdateOnClose is false.
            List<T> selected;

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                selected = getSelectedItems();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                if (!isUpdateOnClose()) {
                    // The restore runs on a later event, so the combo finishes closing first;
                    // setSelectedItems also refreshes the label.
                    EventQueue.invokeLater(() -> {
                        setSelectedItems(selected);
                    });
                } else {
                    updateLabel();
                    onPopupHidden();
                }
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                // do nothing
            }
        });

        label = new StyledLabel() {
            @Override
            public Dimension getMinimumSize() {
                Dimension min = super.getMinimumSize();
                // A minimum width of zero lets MigLayout shrink the label. The "wmin 100"
                // constraint used when adding it sets its floor instead.
                min.width = 0;
                return min;
            }
        };
        if (!isLabelStyled()) {
            SwingLafUtils.makeTransparentIfStyled(label);
        }
        setLayout(new MigLayout("insets 0", "[]", "[]"));
        String leading = getLeadingLabel();
        if (leading != null) {
            // Each component is tied to this panel's enabled state through bindEnabled.
            add(SwingLafUtils.bindEnabled((StyledLabel) prepareComponent(new StyledLabel(leading)), this), getLeadingText());
        }
        add(SwingLafUtils.bindEnabled(prepareComponent(label), this), "wmin 100");
        add(SwingLafUtils.bindEnabled(prepareComponent(combo), this));
        String trailing = getTrailingLabel();
        if (trailing != null) {
            add(SwingLafUtils.bindEnabled((StyledLabel) prepareComponent(new StyledLabel(trailing)), this), getTrailingText());
        }
    }

    protected String getLeadingText() {
        return "";
    }

    protected String getTrailingText() {
        return "";
    }

    protected String getComboButtonName() {
        return "comboBoxButton";
    }

    protected boolean isUpdateOnClose() {
        return true;
    }

    protected String getLeadingLabel() {
        return null;
    }

    protected String getTrailingLabel() {
        return null;
    }

    protected void updateLabel() {
        // The label is refreshed from the combo's current selection, as plain or styled text
        // depending on isLabelStyled.
        String text = formatSelection(getSelectedItems());
        if (isLabelStyled()) {
            StyledLabelBuilder.setStyledText(label, text);
        } else {
            label.setText(text);
        }
    }

    public boolean containsItem(T item) {
        // Compares against the translated items using T's equals.
        return getSelectedItems().contains(item);
    }

    public List<T> getSelectedItems() {
        Object[] selected = combo.getSelectedObjects();
        List<T> translated = new ArrayList<>(selected.length);
        for (Object o : selected) {
            // Every raw object goes through toItem, keeping the combo's order; no selection gives
            // an empty list.
            translated.add(toItem(o));
        }
        return translated;
    }

    public void setSelectedItems(List<T> items) {
        combo.setSelectedObjects(items.toArray());
        updateLabel();
    }

    protected void onPopupHidden() {}

    @Override
    public boolean isEmptyAllowed() {
        return false;
    }

    protected boolean isLabelStyled() {
        return false;
    }

    @Override
    public int getBaseline(int width, int height) {
        // The baseline is taken from the combo at its preferred size, ignoring the width and
        // height passed in, so the panel lines up with the combo's text.
        return combo.getBaseline(combo.getPreferredSize().width, combo.getPreferredSize().height);
    }

    @Override
    public BaselineResizeBehavior getBaselineResizeBehavior() {
        return BaselineResizeBehavior.CONSTANT_DESCENT;
    }
}
