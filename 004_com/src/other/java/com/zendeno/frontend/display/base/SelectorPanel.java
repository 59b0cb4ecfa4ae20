/*
 * Shows a selection as text in a read-only field next to a button. Pressing the button calls the
 * subclass's onAction; setText stores a trimmed value and notifies every registered
 * ChangeListener, while reset restores the bracketed no-selection label without notifying anyone.
 */
package com.zendeno.frontend.display.base;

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

public abstract class SelectorPanel<E> extends JPanel implements ValueSelector<E>{
    private static final String NO_SELECTION_TEXT = '[' + FrontendMessages.getMessage("no.selection.label") + ']';    
    
    public static final String CHANGE_NAME = "change";
    
    private JTextField _textField;
    private JButton _button; 

    /**
     * A LinkedHashSet notifies listeners in registration order and ignores a listener added twice.
     */
    private Set<ChangeListener> _changeListeners = new LinkedHashSet<ChangeListener>();
    
    /**
     * The three setup steps are overridable and run from this constructor, so overrides execute
     * before any subclass field initializers.
     */
    protected SelectorPanel() {
        initComponents();
        layoutComponents();
        addListeners();
    }
    
    public void addChangeListener(ChangeListener changeListener) {
        _changeListeners.add(changeListener);
    }

    public void focus() {
        getButton().requestFocus();
    }
    
    public JComponent getButton() {
        return _button;
    }
    
    /**
     * Counts as empty when the text is blank or still equals the no-selection label.
     */
    public boolean isEmpty() {
        return _textField.getText().trim().length() == 0 || _textField.getText().equals(NO_SELECTION_TEXT);
    }
    
    @Override
    public JComponent asComponent() {
        return this;
    }

    public String getText() {
        return _textField.getText();
    }
    
    public void reset() {
        _textField.setText(NO_SELECTION_TEXT);
    }
    
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _textField.setEnabled(enabled);
        _button.setEnabled(enabled);
    }
    
    protected void initComponents() {
        _textField = new JTextField(NO_SELECTION_TEXT);
        _textField.setEditable(false);
        
        _button = ButtonFactory.create();
        _button.setName(CHANGE_NAME);
    }
    
    protected void layoutComponents() {
        // The field column grows and the button column keeps its preferred width, with no gap or
        // insets between them.
        setLayout(new MigLayout("insets 0", "[grow]0[]"));
        add(_textField, "grow");
        add(_button);
    }
    
    protected void addListeners() {
        _button.addActionListener(actionEvent -> onAction());
        
        // Focus arriving on the panel itself is passed on to the button.
        addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent focusEvent) {
                _button.requestFocus();
            }
        });
    }
    
    protected abstract void onAction();
    
    /**
     * value must not be null, since it is trimmed before storing; listeners fire even if the text
     * did not change.
     */
    protected void setText(String value) {
        _textField.setText(value.trim());
        fireChange();
    }
    
    private void fireChange() {
        ChangeEvent changeEvent = new ChangeEvent(this);
        for (ChangeListener changeListener : _changeListeners)
            changeListener.stateChanged(changeEvent);
    }
    
    /**
     * Returns null while the panel is not inside any Window.
     */
    protected Window getOwnerWindow() {
        return (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
    } 
}
