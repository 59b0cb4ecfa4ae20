package com.welneria.framework.gui.chooser.list;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Detail panel below a TableChooser for the item that was selected when the panel was created.
 * Subclasses create their controls in initComponents, return them from createOptionsComponent and
 * write them back to the item in apply.
 */
public abstract class ChooserItemPanel<T> extends JPanel
{
    private final TableChooser<T> chooser;
    private final T item;
    private final List<JComponent> components = new ArrayList<>();

    protected ChooserItemPanel(TableChooser<T> chooser)
    {
        super(new BorderLayout());
        this.chooser = chooser;
        this.item = chooser.getSelectedChoice();
    }

    protected void initComponents()
    {
    }

    /**
     * The options area of the panel, or null when the item has no options.
     */
    protected abstract JComponent createOptionsComponent();

    /**
     * Writes the state of the controls back to the item.
     */
    public void apply()
    {
    }

    /**
     * Registers a control of this panel, so it is enabled and disabled with the chooser.
     */
    protected <C extends JComponent> C register(C component)
    {
        components.add(component);
        component.setEnabled(chooser.isEnabled());
        return component;
    }

    public T getItem()
    {
        return item;
    }

    void build()
    {
        initComponents();
        JComponent options = createOptionsComponent();
        if (options != null) {
            add(options, BorderLayout.CENTER);
        }
    }

    void setComponentsEnabled(boolean enabled)
    {
        for (JComponent component : components) {
            component.setEnabled(enabled);
        }
    }
}
