package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.ButtonFactory;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * This abstract class represents a generic JPanel implementation suitable
 * for displaying a chosen E value in a text field.
 * Also, the panel displays a button that triggers the choice of the E value.
 */
public abstract class ValueChooserPanel<E> extends JPanel implements ValueChooser<E>{

    public static final String CHANGE_NAME = "change";

    /**
     * The placeholder is shown when no value is chosen, and isEmptyValue treats it as empty.
     */
    private static final String NO_SELECTION_TEXT = "[" + FrontendMessages.getMessage("no.selection.label") + "]";
    
    private JTextField valueField;
    private JButton button;

    private Set<ChangeListener> changeListeners = new LinkedHashSet<>();

    /**
     * These template steps run in the constructor. Subclass overrides therefore run before the
     * subclass's own fields are initialized.
     */
    protected ValueChooserPanel() {
        super();
        createFields();
        layoutFields();
        addListeners();
    }

    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public void requestValueFocus() {
        getButton().requestFocus();
    }

    public JComponent getButton() {
        return button;
    }

    /**
     * A blank field and the placeholder both count as empty.
     */
    public boolean isEmptyValue() {
        return valueField.getText().trim().isEmpty() || valueField.getText().equals(NO_SELECTION_TEXT);
    }

    @Override
    public JComponent getPanelComponent() {
        return this;
    }

    public String getValueText() {
        return valueField.getText();
    }

    /**
     * Setting the placeholder does not notify the change listeners.
     */
    public void clearValue() {
        valueField.setText(NO_SELECTION_TEXT);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        valueField.setEnabled(enabled);
        button.setEnabled(enabled);
    }

    protected void createFields() {
        valueField = new JTextField(NO_SELECTION_TEXT);
        valueField.setEditable(false);
        
        button = ButtonFactory.createChooserButton();
        button.setName(CHANGE_NAME);
    }

    protected void layoutFields() {
        setLayout(new MigLayout("insets 0", "[grow]0[]"));
        add(valueField, "grow");
        add(button);
    }

    protected void addListeners() {
        button.addActionListener(e -> onButtonPressed());
        // The text field is read-only, so focus given to the panel is passed on to the button.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                button.requestFocus();
            }
        });
    }

    /**
     * Handler for button pressed event.
     */
    protected abstract void onButtonPressed();
    
    /**
     * Sets the value string to display in the field and notifies the change listeners.
     * 
     * @param text value string
     */
    protected void setValueText(String text) {
        // The text is trimmed before display. A null text throws before any listener is notified.
        valueField.setText(text.trim());
        fireChangeEvent();
    }

    private void fireChangeEvent() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : changeListeners) {
            listener.stateChanged(event);
        }
    }

    /**
     * Gets the window that contains this panel.
     * 
     * @return the containing window
     */
    protected Window getOwnerWindow() {
        return (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
    }
}
