/*
 * Panel placed inside an expanded grid row. A renderer from the controller draws the item's
 * summary across the top, and an optional center component from a subclass holds the editing
 * controls below it. The constructor copies the grid's selection colours, builds the renderer,
 * lays out, and then installs focus and Escape handling. Because of that order, overridable hooks
 * such as getCenterComponent and the padding getters run during construction, before any subclass
 * field initialisers. setValue feeds the renderer, and commit is the hook that callers invoke to
 * push edits back.
 */
package com.A.A.B.hierarchy;

import com.app.ui.KeyBindings;
import com.app.ui.LookAndFeelUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

public class CellPanel<E> extends JPanel
{
    private AbstractTableController<E> controller;
    private TableCellRenderer renderer;
    private E value;

    public CellPanel(AbstractTableController<E> mainTableController)
    {
        controller = mainTableController;
        HierarchicalGrid table = controller.getTable();
        // The selection colours make the open editor look like a continuation of the selected row
        // above it.
        setBackground(table.getSelectionBackground());

        setForeground(table.getSelectionForeground());

        createRenderer();
        layoutComponents();

        installFocusHandler();
        installKeyBindings();
    }

    protected JComponent getCenterComponent()
    {
        return null;
    }

    protected int getLeftPadding()
    {
        return 1;
    }

    protected int getRightPadding()
    {
        return 1;
    }

    public void setValue(E value)
    {
        this.value = value;
        // A null value is stored but the renderer is not refreshed, so the header keeps showing
        // the last non-null item.
        if (value != null)
        {
            updateRenderer();
        }
    }

    public void commit()
    {
        // does nothing
    }

    protected E getValue()
    {
        return value;
    }

    protected void updateRenderer()
    {
        // The returned component is ignored because the renderer itself is the child added at
        // NORTH; the call only reconfigures it as selected and unfocused at row 0, column 0. The
        // cast below, and the one in layoutComponents, assume the renderer is a JComponent.
        renderer.getTableCellRendererComponent(controller.getTable(), value, true, false, 0, 0);
        ((JComponent)renderer).setBorder(null);
    }

    protected void createRenderer()
    {
        renderer = controller.createCellRenderer();
    }

    protected void layoutComponents()
    {
        setLayout(new BorderLayout());

        add((JComponent)renderer, BorderLayout.NORTH);

        JComponent centerComp = getCenterComponent();
        if (centerComp != null)
        {
            // Inner padding is 1 pixel top and bottom; left and right come from the overridable
            // getters, which default to 1.
            centerComp.setBorder(BorderFactory.createEmptyBorder(1, getLeftPadding(), 1, getRightPadding()));
            add(centerComp, BorderLayout.CENTER);
        }

        // The outer border gives 0 top, 1 left, 2 bottom and 1 right.
        setBorder(BorderFactory.createEmptyBorder(0, 1, 2, 1));
    }

    protected void installFocusHandler()
    {
        // When the panel itself receives focus it passes focus on to the next component, so focus
        // ends up on an editing control rather than the bare panel.
        addFocusListener(new FocusAdapter()
        {
            public void focusGained(FocusEvent e)
            {
                transferFocus();
            }
        });
    }

    protected void installKeyBindings()
    {
        // With WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, pressing Escape in any control inside the panel
        // sends focus back to the grid.
        KeyBindings.createActionBinding(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this, this, new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        controllerOf(CellPanel.this).getTable().requestFocus();
                        return;
                    }
                }, KeyEvent.VK_ESCAPE, 0);
    }

    protected JComponent styleComponent(JComponent component)
    {
        // Only under the Windows look and feel: the control is made transparent and given the
        // panel's foreground so it blends into the selection background.
        if (LookAndFeelUtils.isWindows())
        {
            component.setOpaque(false);
            component.setForeground(getForeground());
        }
        return component;
    }

    protected JTextField styleTextField(JTextField field)
    {
        return field;
    }

    protected JComboBox styleComboBox(JComboBox combo)
    {
        return combo;
    }

    protected AbstractTableController<E> getController()
    {
        return controller;
    }

    static AbstractTableController controllerOf(CellPanel e)
    {
        return e.controller;
    }
}
