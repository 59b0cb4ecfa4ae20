/*
 * Base panel for one column's filter editor. It holds the host that receives finished filters and
 * the column being edited. Subclasses load incoming values in applyValues and build and send the
 * filter in commit. Controls registered through addEditor or addEditorWithAction commit when Enter
 * is pressed.
 */
package com.zendeno.frontend.filter.panel2;

import com.welneria.framework.filter.ComparisonType;
import com.welneria.framework.gui.EnumComboBox;
import com.zendeno.frontend.result.table.Column;

import java.awt.EventQueue;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public abstract class FilterEditor<T> extends JPanel
{
    private FilterHost<T> host;
    private Column<T> filter;

    public FilterEditor(FilterHost<T> host, Column<T> filter)
    {
        this.host = host;
        this.filter = filter;
        setOpaque(false);
        setLayout(new MigLayout("insets 0", "[nogrid]"));
    }

    /**
     * Loads the operator and values into the controls and returns whether they were accepted.
     */
    protected abstract boolean applyValues(ComparisonType operator, List<Object> values);

    protected abstract void commit();

    /**
     * Empty lists are ignored, and commit only runs when applyValues accepts the values.
     */
    public void setValues(ComparisonType operator, List<Object> value)
    {
        if (!value.isEmpty() && applyValues(operator, value))
        {
            commit();
        }
    }

    protected Column<T> getFilter()
    {
        return filter;
    }

    protected FilterHost<T> getHost()
    {
        return host;
    }

    protected <C extends JComponent> C addEditor(C component)
    {
        return addEditorWithAction(component, null);
    }

    /**
     * Pressing Enter without modifier keys first runs the optional action, then commits. Focus is
     * requested again later on the event queue, after the events caused by the commit.
     */
    protected <C extends JComponent> C addEditorWithAction(C component, Consumer<C> action)
    {
        JComponent target = unwrapComponent(component);
        target.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyPressed(KeyEvent event)
            {
                if (event.getKeyCode() == KeyEvent.VK_ENTER && event.getModifiersEx() == 0)
                {
                    if (action != null)
                    {
                        action.accept(component);
                    }
                    commit();
                    EventQueue.invokeLater(target::requestFocus);
                }
            }
        });
        return component;
    }

    /**
     * Key events reach the focusable inner field, not the wrapper, so the listener must sit on
     * that field. For a JSpinner, its editor is read as a DefaultEditor to reach the text field.
     */
    private <C extends JComponent> JComponent unwrapComponent(C component)
    {
        if (component instanceof EnumComboBox)
        {
            return ((EnumComboBox<?>) component).getFocusComponent();
        }
        else if (component instanceof JSpinner)
        {
            JSpinner spinner = (JSpinner) component;
            return ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        }
        else
        {
            return component;
        }
    }

    /**
     * Called by the owning panel before the editor is dropped; the base editor holds nothing to
     * release.
     */
    public void reset()
    {
        // Nothing to do.
    }
}
