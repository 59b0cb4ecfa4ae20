package com.lordelix.view;

import com.welneria.framework.gui.KeyBindings;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

/**
 * This is a generic panel that can be displayed on the table row as
 * the detail panel.  The class relies on the owner list to provide
 * the information.  The subclass can override methods to provide
 * extra display functionality.
 *
 *
 * @param <E> the type of the item to display
 */
@SuppressWarnings("serial")
public class RowDetailPanel<E> extends StyledPanel {

    /**
     * Creates a new RowDetailPanel.
     *
     * @param owner the owning table
     */
    public RowDetailPanel(AbstractItemList<E> owner) {
        this.owner = owner;
        HierarchyTable<E> table = owner.getTable();

        // owner.getTable must already be set: panels are built only after the list has created its
        // table.
        setBackground(table.getSelectionBackground());
        setForeground(table.getSelectionForeground());

        // The order matters: layoutComponents adds the renderer, so initRenderer must come first;
        // subclasses that override initRenderer must still leave a JComponent renderer.
        initRenderer();
        layoutComponents();
        installFocusHandler();
        installEscapeKey();
    }

    /**
     * This method lays out the component besides the renderer that should
     * be displayed on the panel.  The default implementation
     * does nothing.  Subclasses who override this method should return
     * a panel that is not the renderer.
     *
     * @return the body component of the detail panel
     */
    protected JComponent createBody() {
        return null;
    }

    /**
     * Returns a value that should be used as the left padding.
     *
     * @return left padding
     */
    protected int leftPadding() {
        return 1;
    }

    /**
     * Returns a value that should be used as padding on the right of the
     * component.
     *
     * @return right padding
     */
    protected int rightPadding() {
        return 1;
    }

    /**
     * Set the item on the panel.  This method calls update().
     *
     * @param item  the item
     */
    public void setItem(E item) {
        this.item = item;

        // A null item is stored but triggers no update, so the last rendering stays until a new
        // item is set.
        if (item != null) {
            update();
        }
    }

    /**
     * This method is called when the visible detail panel should not have
     * an item displayed on it for editing.  This would happen if the
     * panel is closing.  The default
     * implementation does nothing - subclasses should override this to 
     * put anything in a state where it would be able to handle it.
     */
    public void reset() {
    }

    /**
     * Returns the currently managed item.
     *
     * @return the currently managed item or null if it has not been set
     */
    protected E getItem() {
        return item;
    }

    /** 
     * Update the panel content.  Subclasses should override to display their
     * data.
     */
    protected void update() {
        renderItem();
    }

    protected void renderItem(){ 
        // The renderer is drawn as selected at row 0, column 0, whatever the actual row.
        renderer.getTableCellRendererComponent(owner.getTable(), item, true, false, 0, 0);
        ((JComponent)renderer).setBorder(null);
    }

    /**
     * Initialize the renderer.  The method can be overrided for subclasses
     * who know that the renderer doesn't need to be set, or for subclasses
     * who need to do some special initialization with the render. 
     */
    protected void initRenderer() {
        renderer = owner.createRenderer();
    }

    /**
     * Layout the components on the panel.  The panel will use a border layout,
     * putting the renderer in the north and the components returned by 
     * createBody() in the center.  It will also set up the border so that while 
     * it is displayed over the cells, the table grid around the detail panel will 
     * still be visible.
     */
    protected void layoutComponents() {
        setLayout(new BorderLayout());
        add((JComponent) renderer, BorderLayout.NORTH);

        JComponent body = createBody();
        if (body != null) {
            body.setBorder(
                BorderFactory.createEmptyBorder(1, leftPadding(),
                    1, rightPadding()));
            add(body, BorderLayout.CENTER);
        }

        // border will display the grid around the panel
        setBorder(BorderFactory.createEmptyBorder(1, 1, 2, 1));
    }

    /**
     * Installs a focus listener that makes the focus transfer immediately to the
     * next component when this component is focused on.
     */
    protected void installFocusHandler() {
        addFocusListener(new FocusAdapter() {
                @Override public void focusGained(FocusEvent evt) {
                    // The panel never keeps focus itself; it passes it to the next focusable
                    // component, normally its first field.
                    RowDetailPanel.this.transferFocus();
                }
            });
    }

    /**
     * Set up a key binding for escape so that when a component in the panel
     * has the focus, it can escape back to the list.
     */
    protected void installEscapeKey() {
        // The binding applies while any descendant has focus, so Escape works from every field in
        // the panel.
        KeyBindings.bindKeyCode(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
            this, this, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    owner.getTable().requestFocus();
                }
            }, KeyEvent.VK_ESCAPE, 0);
    }

    protected AbstractItemList<E> getOwner() {
        return owner;
    }

    /**
     * Update the contents of the renderer only. 
     * Needs to be called if you modify a part of the underlying model that changes the contents of the cell.
     */
    protected void refreshCell() {
        // reset runs before re-rendering; in ChildPanel this may refresh the whole list when the
        // item has changed.
        reset();
        renderItem();

        HierarchyTable<E> table = getOwner().getTable();
        // With no row selected, getCellRect receives -1 and the repaint covers an empty or invalid
        // area.
        table.repaint(table.getCellRect(table.getSelectedRow(),
            table.getSelectedColumn(), true));
    }

    // renderer used to render the header
    private TableCellRenderer renderer;

    // the item managed by the component
    private E item;

    // 这个面板的所有者
    private AbstractItemList<E> owner;
}
