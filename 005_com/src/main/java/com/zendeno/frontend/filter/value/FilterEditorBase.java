package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.KeyBindings;
import com.zendeno.core.request.params.ValueExpressionMessage;
import com.zendeno.core.model.TraversalOrder;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.filter.value.editor.ValidationException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base class for filter editors.
 */
public abstract class FilterEditorBase extends JPanel
{
    private FilterHost owner;

    /**
     * Constructs the filter editor and initializes it immediately, if
     * {@code initNow} is {@code true}.
     *
     * @param owner the owner of the new editor
     * @param initNow if {@code true}, the {@link #initialize()} method is
     * called immediately
     */
    protected FilterEditorBase(FilterHost owner, boolean initNow)
    {
        // The owner is assigned before initialize(), so initComponents may already call
        // getOwner().
        this.owner = owner;
        if (initNow)
        {
            // This runs before the subclass constructor body. Subclasses that need their own
            // fields during setup pass false and call initialize() themselves, as
            // ArrayFilterEditor does.
            initialize();
        }
    }

    /**
     * Allows the editor to react on data changes in the {@link EventBus}.
     *
     * @param eventBus the event bus containing the update data
     */
    public void refresh(EventBus eventBus)
    {
        // the default implementation does nothing
    }

    /**
     * Initializes the editor.
     */
    protected void initialize()
    {
        // Order matters: layout and listeners refer to the components created first.
        initComponents();
        layoutComponents();
        bindListeners();
    }

    /**
     * Validates the current input.
     *
     * @throws ValidationException for invalid input
     */
    public abstract void validateInput() throws ValidationException;

    /**
     * Requests focus on the value input field.
     */
    public abstract void focusEditor();

    /**
     * Builds a filter query using the current editor input.
     *
     * @param targetIndex the index of the target node for the query
     * @param traversalOrders the traversal orders that get the objects to
     * which the filter applies
     * @return the query
     */
    public abstract ValueExpressionMessage buildFilter(int targetIndex, List<TraversalOrder> traversalOrders);

    /**
     * Creates the components of the editor.
     */
    protected void initComponents()
    {
    }

    /**
     * Lays out the components of the editor.
     */
    protected void layoutComponents()
    {
        // nothing to do
    }

    /**
     * Registers event handlers for GUI components.
     */
    protected void bindListeners()
    {
    }

    /**
     * Gets the owner of the editor.
     *
     * @return the owner
     */
    protected FilterHost getOwner()
    {
        return owner;
    }

    /**
     * Registers an {@code Enter} key handler on the component that notifies
     * the owner of the editor.
     *
     * @param component the component to register the handler on
     */
    protected void addWithAction(JComponent component)
    {
        // Enter only acts while this component has focus. FilterValueDialog answers
        // owner.refresh() by repacking itself.
        KeyBindings.registerKeyAction(JComponent.WHEN_FOCUSED, component,
                component, (ActionEvent e) -> owner.refresh(), KeyEvent.VK_ENTER, 0);
    }

    /**
     * Determines whether showing this editor depends on the current data.
     *
     * @return {@code true} by default
     */
    public boolean isSelfContained()
    {
        // A true result lets FilterValueDialog skip showing the dialog for snapshot data unless
        // the context requires it.
        return true;
    }

    /**
     * Resets the state of the editor.
     */
    public void reset()
    {
    }
}
