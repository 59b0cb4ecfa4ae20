/*
 * Shows a read-only text field next to a browse button. Subclasses respond to the button in
 * onButtonPressed and report the chosen value through setSelectedText, which notifies the
 * registered change listeners. The field holds a placeholder text while nothing is selected.
 */
package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.StyledListCellRendererBase;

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

public abstract class SelectionPanel<E> extends JPanel implements ValueEditor<E> {
    public static final String CHANGE_EVENT_NAME = "change";
    private static final String NO_SELECTION_TEXT = "[no selection]";

    private JTextField textField;
    private JButton button;
    /**
     * LinkedHashSet notifies listeners in registration order and ignores a listener added twice.
     */
    private Set<ChangeListener> changeListeners = new LinkedHashSet<ChangeListener>();

    /**
     * The steps run in this order because layout and listener setup use the components created
     * first. Overrides of these methods in subclasses run before the subclass's own fields are
     * initialized.
     */
    protected SelectionPanel() {
        createComponents();
        layoutComponents();
        registerListeners();
    }

    public void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public void focusInput() {
        getButton().requestFocus();
    }

    public JComponent getButton() {
        return button;
    }

    /**
     * Blank text and the placeholder both count as no selection.
     */
    public boolean isSelectionEmpty() {
        return textField.getText().trim().length() == 0 || textField.getText().equals(NO_SELECTION_TEXT);
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    public String getText() {
        return textField.getText();
    }

    /**
     * Restores the placeholder without notifying change listeners.
     */
    public void clearSelection() {
        textField.setText(NO_SELECTION_TEXT);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        button.setEnabled(enabled);
    }

    protected void createComponents() {
        textField = new JTextField(NO_SELECTION_TEXT);
        textField.setEditable(false);
        button = StyledListCellRendererBase.createBrowseButton();
        button.setName(CHANGE_EVENT_NAME);
    }

    protected void layoutComponents() {
        // The text field takes all spare width, with no gap before the button.
        setLayout(new MigLayout("insets 0", "[grow]0[]"));
        add(textField, "grow");
        add(button);
    }

    protected void registerListeners() {
        button.addActionListener(event -> onButtonPressed());
        // Focus that lands on the panel itself is passed on to the button.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent event) {
                button.requestFocus();
            }
        });
    }

    protected abstract void onButtonPressed();

    /**
     * The text is trimmed before it is shown; a null argument throws NullPointerException.
     */
    protected void setSelectedText(String s) {
        textField.setText(s.trim());
        fireChange();
    }

    private void fireChange() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : changeListeners) {
            listener.stateChanged(event);
        }
    }

    /**
     * Returns the nearest enclosing Window, or null while the panel is not inside one.
     */
    protected Window getOwnerWindow() {
        return (Window) SwingUtilities.getAncestorOfClass(java.awt.Window.class, this);
    }
}
