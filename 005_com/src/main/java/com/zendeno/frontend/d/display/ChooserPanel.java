/*
 * Shows a chosen value in a read-only text field with a square button beside it. Clicking the
 * button runs the subclass's onAction. A subclass reports a new value through setText, which trims
 * it, displays it and notifies each registered ChangeListener in registration order. The
 * constructor runs createComponents, layoutComponents and attachListeners in that order, so
 * overrides of the later two can use textField and button. Focus that reaches the panel itself is
 * passed on to the button.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.Dialogs;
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
 * A read-only text field with a button that lets the user choose a value.
 *
 * @param <E> The type of the edited value
 */
public abstract class ChooserPanel<E> extends JPanel implements ValueEditor<E> {

    /**
     * Assigned to the button with setName in createComponents, so the button can be found by its
     * component name.
     */
    public static final String CHANGE_NAME = "change";

    /**
     * Text shown when no selection was made yet.
     */
    private static final String NO_SELECTION_TEXT = "[" +
                                                    FrontendMessages.getMessage("no.selection.label") +
                                                    "]";

    private JTextField textField;
    private JButton button;

    /**
     * A LinkedHashSet keeps listeners in registration order and ignores a listener that is added
     * twice, so each listener is notified once per change.
     */
    private Set<ChangeListener> listeners = new LinkedHashSet<ChangeListener>();

    protected ChooserPanel() {
        createComponents();

        layoutComponents();

        attachListeners();
    }

    public void addChangeListener(ChangeListener listener) {
        this.listeners.add(listener);
    }

    public void focusInput() {
        getButton().requestFocus();
    }

    public JComponent getButton() {
        return button;
    }

    /**
     * @return {@code true} when no selection has occurred yet, {@code false} otherwise
     */
    public boolean isEmpty() {
        // Both a blank field and the bracketed placeholder count as empty. For example, after
        // reset() the field holds the placeholder, so this returns true. Because setText trims, a
        // value made only of spaces becomes "" and also counts as empty.
        return textField.getText().trim().length() == 0 ||
               textField.getText().equals(NO_SELECTION_TEXT);
    }

    @Override
    public JComponent getEditorComponent() {
        return this;
    }

    public String getText() {
        return textField.getText();
    }

    public void reset() {
        textField.setText(NO_SELECTION_TEXT);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling the JPanel alone does not disable its child components, so the state is copied
        // to the field and the button.
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        button.setEnabled(enabled);
    }

    protected void createComponents() {
        textField = new JTextField(NO_SELECTION_TEXT);
        textField.setEditable(false);

        button = Dialogs.createSquareButton();
        button.setName(CHANGE_NAME);
    }

    protected void layoutComponents() {
        // Lays out a single row with no insets and no gap: the field's column grows to take any
        // spare width, and the button keeps its preferred size.
        setLayout(new MigLayout("insets 0", "[grow]0[]"));
        add(textField, "grow");
        add(button);
    }

    /** Performed when the action button was clicked. */
    protected abstract void onAction();

    /**
     * Changes the rendered text and notifies the change listeners.
     *
     * @param text The new value to display
     */
    protected void setText(String text) {
        // The trimmed text is what getText and isEmpty later see. Listeners run only after the
        // field has been updated.
        textField.setText(text.trim());
        fireChange();
    }

    private void fireChange() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : this.listeners) {
            listener.stateChanged(event);
        }
    }

    protected void attachListeners() {
        button.addActionListener(e -> onAction());

        // When focus traversal lands on the panel, focus is moved on to the button, as focusInput
        // also does.
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                button.requestFocus();
            }
        });
    }

    protected Window getOwnerWindow() {
        // Returns the nearest enclosing Window, or null while the panel is not yet inside a window
        // hierarchy.
        return (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
    }
}
