// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import com.jidesoft.popup.JidePopup;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Objects;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * A combo box built from a panel: an editor (or a label showing the selected item), an arrow
 * button, and a popup whose content is the {@link PopupPanel} a subclass makes in
 * {@link #createPopupComponent()}. What the popup panel selects becomes the selected item.
 */
public abstract class AbstractComboBox extends JPanel implements ActionListener {
    protected PopupPanel _popupPanel;
    private ComboBoxModel<Object> model;
    private final ComboBoxEditor editor = new BasicComboBoxEditor();
    private final JLabel display = new JLabel(" ");
    private ListCellRenderer<Object> renderer;
    private final AbstractButton popupButton;
    private JidePopup popup;
    private boolean editable;
    private boolean buttonOnly;
    private boolean popupVolatile;
    private boolean hidePopupOnListDataChanged = true;
    private int maximumRowCount = 8;
    private Object prototypeDisplayValue;
    private Color disabledBackground;

    protected AbstractComboBox() {
        this(new DefaultComboBoxModel<>());
    }

    @SuppressWarnings("unchecked")
    protected AbstractComboBox(ComboBoxModel<?> model) {
        super(new BorderLayout());
        this.model = (ComboBoxModel<Object>) model;
        setBorder(UIManager.getBorder("TextField.border"));
        setBackground(UIManager.getColor("TextField.background"));
        display.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        popupButton = createButtonComponent();
        popupButton.addActionListener(this);
        popupButton.setFocusable(false);
        editor.addActionListener(e -> setSelectedItem(editor.getItem()));
        layoutParts();
        updateDisplay();
    }

    private void layoutParts() {
        removeAll();
        if (!buttonOnly) {
            add(editable ? editor.getEditorComponent() : display, BorderLayout.CENTER);
        }
        add(popupButton, buttonOnly ? BorderLayout.CENTER : BorderLayout.EAST);
        revalidate();
        repaint();
    }

    /** The button that opens the popup; subclasses may supply another one. */
    public AbstractButton createButtonComponent() {
        return new BasicArrowButton(BasicArrowButton.SOUTH);
    }

    /** Makes the content of the popup. */
    public abstract PopupPanel createPopupComponent();

    /** Lets a subclass adjust the popup before it is shown. */
    protected void customizePopup(JidePopup popup) {
    }

    /** Toggles the popup (the popup button's action). */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (isPopupVisible()) {
            hidePopup();
        } else {
            showPopup();
        }
    }

    public ComboBoxModel<Object> getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public void setModel(ComboBoxModel<?> model) {
        this.model = (ComboBoxModel<Object>) model;
        updateDisplay();
    }

    public Object getSelectedItem() {
        return model.getSelectedItem();
    }

    public void setSelectedItem(Object item) {
        setSelectedItem(item, true);
    }

    /** Selects the item; with fireEvents the item and action listeners are told. */
    public void setSelectedItem(Object item, boolean fireEvents) {
        Object old = model.getSelectedItem();
        model.setSelectedItem(item);
        updateDisplay();
        if (fireEvents && !Objects.equals(old, item)) {
            if (old != null) {
                fireItemStateChanged(new ItemEvent(dummyItemSelectable(), ItemEvent.ITEM_STATE_CHANGED, old, ItemEvent.DESELECTED));
            }
            if (item != null) {
                fireItemStateChanged(new ItemEvent(dummyItemSelectable(), ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
            }
            fireActionEvent();
        }
    }

    private java.awt.ItemSelectable dummyItemSelectable() {
        AbstractComboBox self = this;
        return new java.awt.ItemSelectable() {
            @Override
            public Object[] getSelectedObjects() {
                Object o = self.getSelectedItem();
                return o == null ? new Object[0] : new Object[]{o};
            }

            @Override
            public void addItemListener(ItemListener l) {
                self.addItemListener(l);
            }

            @Override
            public void removeItemListener(ItemListener l) {
                self.removeItemListener(l);
            }
        };
    }

    protected void updateDisplay() {
        Object item = model == null ? null : model.getSelectedItem();
        editor.setItem(item);
        if (renderer != null) {
            Component c = renderer.getListCellRendererComponent(new JList<>(), item, -1, false, false);
            display.setIcon(c instanceof JLabel ? ((JLabel) c).getIcon() : null);
            display.setText(c instanceof JLabel ? ((JLabel) c).getText() : String.valueOf(item));
        } else {
            display.setIcon(null);
            display.setText(item == null ? " " : convertElementToString(item));
        }
    }

    /** The text shown for an item. */
    public String convertElementToString(Object item) {
        return item == null ? "" : item.toString();
    }

    public void addItemListener(ItemListener l) {
        listenerList.add(ItemListener.class, l);
    }

    public void removeItemListener(ItemListener l) {
        listenerList.remove(ItemListener.class, l);
    }

    protected void fireItemStateChanged(ItemEvent e) {
        for (ItemListener l : listenerList.getListeners(ItemListener.class)) {
            l.itemStateChanged(e);
        }
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    protected void fireActionEvent() {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "comboBoxChanged");
        for (ActionListener l : listenerList.getListeners(ActionListener.class)) {
            l.actionPerformed(e);
        }
    }

    public void addPopupMenuListener(PopupMenuListener l) {
        listenerList.add(PopupMenuListener.class, l);
    }

    public void removePopupMenuListener(PopupMenuListener l) {
        listenerList.remove(PopupMenuListener.class, l);
    }

    private void firePopup(int kind) {
        PopupMenuEvent e = new PopupMenuEvent(this);
        for (PopupMenuListener l : listenerList.getListeners(PopupMenuListener.class)) {
            if (kind == 0) {
                l.popupMenuWillBecomeVisible(e);
            } else if (kind == 1) {
                l.popupMenuWillBecomeInvisible(e);
            } else {
                l.popupMenuCanceled(e);
            }
        }
    }

    public PopupPanel getPopupPanel() {
        if (_popupPanel == null || popupVolatile) {
            _popupPanel = createPopupComponent();
            if (_popupPanel != null) {
                _popupPanel.addPropertyChangeListener(PopupPanel.SELECTED_PROPERTY, e -> {
                    setSelectedItem(e.getNewValue());
                });
            }
        }
        return _popupPanel;
    }

    /** Where (on screen) the popup's top left corner goes: below the combo box. */
    protected Point calculatePopupLocation() {
        Point p = getLocationOnScreen();
        p.y += getHeight();
        return p;
    }

    public void showPopup() {
        if (!isEnabled() || !isShowing()) {
            return;
        }
        PopupPanel panel = getPopupPanel();
        if (panel == null) {
            return;
        }
        popup = new JidePopup();
        popup.setOwner(this);
        popup.getContentPane().setLayout(new BorderLayout());
        popup.getContentPane().add(panel, BorderLayout.CENTER);
        popup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                firePopup(1);
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                firePopup(2);
            }
        });
        Dimension size = panel.getPreferredSize();
        popup.setPreferredSize(new Dimension(Math.max(size.width, getWidth()), size.height));
        customizePopup(popup);
        firePopup(0);
        Point p = calculatePopupLocation();
        popup.showPopup(p.x, p.y);
    }

    public void hidePopup() {
        if (popup != null) {
            popup.hidePopup();
            popup = null;
        }
    }

    public boolean isPopupVisible() {
        return popup != null && popup.isPopupVisible();
    }

    /** Accepts the popup's current selection and closes it. */
    protected Action getDialogOKAction() {
        return new AbstractAction(UIManager.getString("OptionPane.okButtonText")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (_popupPanel != null) {
                    setSelectedItem(_popupPanel.getSelectedObject());
                }
                hidePopup();
            }
        };
    }

    /** Closes the popup without changing the selection. */
    protected Action getDialogCancelAction() {
        return new AbstractAction(UIManager.getString("OptionPane.cancelButtonText")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                hidePopup();
            }
        };
    }

    public AbstractButton getPopupButton() {
        return popupButton;
    }

    public ComboBoxEditor getEditor() {
        return editor;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        layoutParts();
    }

    public boolean isButtonOnly() {
        return buttonOnly;
    }

    /** Shows only the arrow button, without editor or label. */
    public void setButtonOnly(boolean buttonOnly) {
        this.buttonOnly = buttonOnly;
        layoutParts();
    }

    public boolean isButtonVisible() {
        return popupButton.isVisible();
    }

    public boolean isPopupVolatile() {
        return popupVolatile;
    }

    /** Whether the popup content is made anew each time it opens. */
    public void setPopupVolatile(boolean popupVolatile) {
        this.popupVolatile = popupVolatile;
    }

    public void setHidePopupOnListDataChanged(boolean hide) {
        this.hidePopupOnListDataChanged = hide;
    }

    public boolean isHidePopupOnListDataChanged() {
        return hidePopupOnListDataChanged;
    }

    public int getMaximumRowCount() {
        return maximumRowCount;
    }

    public void setMaximumRowCount(int count) {
        this.maximumRowCount = count;
    }

    public Object getPrototypeDisplayValue() {
        return prototypeDisplayValue;
    }

    public void setPrototypeDisplayValue(Object value) {
        this.prototypeDisplayValue = value;
        revalidate();
    }

    @SuppressWarnings("unchecked")
    public void setRenderer(ListCellRenderer<?> renderer) {
        this.renderer = (ListCellRenderer<Object>) renderer;
        updateDisplay();
    }

    public ListCellRenderer<Object> getRenderer() {
        return renderer != null ? renderer : new DefaultListCellRenderer();
    }

    public Color getDisabledBackground() {
        return disabledBackground;
    }

    public void setDisabledBackground(Color color) {
        this.disabledBackground = color;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        popupButton.setEnabled(enabled);
        editor.getEditorComponent().setEnabled(enabled);
        display.setEnabled(enabled);
        if (!enabled && disabledBackground != null) {
            setBackground(disabledBackground);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (prototypeDisplayValue != null && !isPreferredSizeSet()) {
            int w = getFontMetrics(getFont()).stringWidth(convertElementToString(prototypeDisplayValue));
            d.width = Math.max(d.width, w + popupButton.getPreferredSize().width + 12);
        }
        return d;
    }

}
