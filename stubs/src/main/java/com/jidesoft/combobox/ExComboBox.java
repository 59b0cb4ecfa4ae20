// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;
import com.jidesoft.plaf.ExComboBoxUI;
import com.jidesoft.popup.JidePopup;
import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import com.jidesoft.plaf.basic.ExComboBoxPopup;
import com.jidesoft.plaf.basic.ExComboBoxRenderer;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

/**
 * A combo box whose popup may show any {@link PopupPanel} (made by {@link #createPopupComponent()})
 * instead of a list; items are shown as text by an {@link ObjectConverter} when one is set.
 */
public class ExComboBox extends JComboBox<Object> implements PropertyChangeListener {
    public static final int DROPDOWN = 0;
    public static final int DIALOG = 1;
    private int type;
    private Class<?> valueType;
    private boolean popupVolatile;
    private boolean stretchToFit;
    private boolean buttonVisible = true;
    private int downKeyBehavior = 1;
    private ObjectConverter converter;
    private ConverterContext converterContext;
    private PopupPanel popupPanel;

    public ExComboBox() {
        this(DROPDOWN);
    }

    public ExComboBox(int type) {
        super(new DefaultComboBoxModel<>());
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public ExComboBox(ComboBoxModel<?> model) {
        this(DROPDOWN);
        setModel((ComboBoxModel<Object>) model);
    }

    public ExComboBox(Object[] items) {
        this(new DefaultComboBoxModel<>(items));
    }

    public ExComboBox(Vector<?> items) {
        this(new DefaultComboBoxModel<Object>(new Vector<Object>(items)));
    }

    public int getComboBoxType() {
        return type;
    }

    @Override
    public void updateUI() {
        if (UIManager.get(getUIClassID()) != null) {
            super.updateUI();
        } else {
            setUI(new DefaultExComboBoxUI());
        }
        ListCellRenderer<? super Object> r = getRenderer();
        if (r != null && !(r instanceof ExComboBoxRenderer)) {
            setRenderer(new ExComboBoxRenderer(r, this));
        }
    }

    @Override
    public String getUIClassID() {
        return "ExComboBoxUI";
    }

    /** UIDefaults key of the class that wraps the combo box editor. */
    public String getUIComboBoxEditorClassID() {
        return "ExComboBox.editorClass";
    }

    /** UIDefaults key of the class that makes the popup. */
    public String getUIComboBoxPopupClassID() {
        return "ExComboBox.popupClass";
    }

    /** UIDefaults key of the class that wraps the list cell renderer. */
    public String getUIComboBoxRendererClassID() {
        return "ExComboBox.rendererClass";
    }

    /** Makes the popup content; null means the plain item list. */
    public PopupPanel createPopupComponent() {
        return null;
    }

    /** The popup content, made on first use (and anew each time when the popup is volatile). */
    public PopupPanel getPopupPanel() {
        if (popupPanel == null || popupVolatile) {
            if (popupPanel != null) {
                popupPanel.removePropertyChangeListener(this);
            }
            popupPanel = createPopupComponent();
            if (popupPanel != null) {
                popupPanel.addPropertyChangeListener(this);
            }
        }
        return popupPanel;
    }

    /** Takes over the object the popup panel selects. */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (PopupPanel.SELECTED_PROPERTY.equals(evt.getPropertyName())) {
            setSelectedItem(evt.getNewValue());
            setPopupVisible(false);
        }
    }

    /** Selects the item; without fireEvents no item or action events are sent. */
    public void setSelectedItem(Object item, boolean fireEvents) {
        if (fireEvents) {
            setSelectedItem(item);
            return;
        }
        if (!Objects.equals(getSelectedItem(), item)) {
            getModel().setSelectedItem(item);
            selectedItemReminder = item;
        }
    }

    /** Sets up a renderer component for a value: the converter's text (if any). */
    public void customizeRendererComponent(Component c, Object value, int index, boolean isSelected,
                                           boolean cellHasFocus) {
        if (c instanceof JLabel && converter != null && value != null && converter.supportToString(value, converterContext)) {
            ((JLabel) c).setText(converter.toString(value, converterContext));
        }
    }

    /** Lets a subclass adjust the popup that shows the popup panel. */
    public void customizePopup(JidePopup popup, PopupPanel popupPanel) {
    }

    /** Takes the popup panel's selection and closes the popup. */
    public Action getDialogOKAction() {
        return new AbstractAction(UIManager.getString("OptionPane.okButtonText")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (popupPanel != null) {
                    setSelectedItem(popupPanel.getSelectedObject());
                }
                setPopupVisible(false);
            }
        };
    }

    /** Closes the popup without changing the selection. */
    public Action getDialogCancelAction() {
        return new AbstractAction(UIManager.getString("OptionPane.cancelButtonText")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setPopupVisible(false);
            }
        };
    }

    public AbstractButton createButtonComponent() {
        return new BasicArrowButton(BasicArrowButton.SOUTH);
    }

    public boolean isButtonVisible() {
        return buttonVisible;
    }

    public void setButtonVisible(boolean visible) {
        boolean old = buttonVisible;
        buttonVisible = visible;
        firePropertyChange("buttonVisible", old, visible);
    }

    /** 1: the Down key opens the popup; 0: it selects the next item. */
    public int getDownKeyBehavior() {
        return downKeyBehavior;
    }

    public void setDownKeyBehavior(int behavior) {
        this.downKeyBehavior = behavior;
    }

    public boolean isPopupVolatile() {
        return popupVolatile;
    }

    public void setPopupVolatile(boolean popupVolatile) {
        this.popupVolatile = popupVolatile;
    }

    public boolean isStretchToFit() {
        return stretchToFit;
    }

    /** Whether the popup is at least as wide as the combo box. */
    public void setStretchToFit(boolean stretchToFit) {
        this.stretchToFit = stretchToFit;
    }

    public Class<?> getType() {
        return valueType;
    }

    /** The type of the items. */
    public void setType(Class<?> type) {
        this.valueType = type;
    }

    public ObjectConverter getConverter() {
        return converter;
    }

    public void setConverter(ObjectConverter converter) {
        this.converter = converter;
        repaint();
    }

    public ConverterContext getConverterContext() {
        return converterContext;
    }

    public void setConverterContext(ConverterContext converterContext) {
        this.converterContext = converterContext;
    }

    /** Basic combo box UI whose popup is an {@link ExComboBoxPopup}. */
    private static final class DefaultExComboBoxUI extends BasicComboBoxUI implements ExComboBoxUI {
        @Override
        protected ComboPopup createPopup() {
            return new ExComboBoxPopup(comboBox);
        }

        @Override
        protected JButton createArrowButton() {
            JButton b = super.createArrowButton();
            if (comboBox instanceof ExComboBox) {
                b.setVisible(((ExComboBox) comboBox).isButtonVisible());
            }
            return b;
        }
    }
}
