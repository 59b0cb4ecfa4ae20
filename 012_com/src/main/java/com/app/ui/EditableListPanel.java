/*
 * Builds a scrolling list with a vertical bar of insert, edit, remove, move-up and move-down
 * buttons, matching popup-menu items and key shortcuts, all routed to actionPerformed.
 * Construction runs initialize, which creates the widgets, binds keys, lays them out, attaches
 * listeners and calls refreshState, unless shouldInitialize returns false. A button's visibility
 * gates its button, menu item and key together, and a hidden remove button also blocks the popup.
 * Overridable hooks choose which controls exist and how they look; the insert and edit fields stay
 * null when their hooks return false.
 */
package com.app.ui;

import com.welneria.framework.AppFramework;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.platform.StringUtils;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

/**
 * Base class for a UI component containing a list-like object along with a set of manipulation buttons.
 * Subclasses supply the list component and the remove and move operations.
 */
public abstract class EditableListPanel extends JPanel implements ActionListener
{
    private static final KeyStroke INSERT_KEY;
    private static final KeyStroke DELETE_KEY;
    private static final KeyStroke MOVE_UP_KEY;
    private static final KeyStroke MOVE_DOWN_KEY;
    private static final KeyStroke EDIT_KEY;

    static
    {
        // Insert and Delete need no modifier, the move keys use Alt with the arrow keys, and edit
        // uses Alt+E.
        INSERT_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);
        DELETE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
        MOVE_UP_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_MASK);
        MOVE_DOWN_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_MASK);
        EDIT_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK);
    }

    /**
     * The associated component passed in by the owner; this class only stores and returns it.
     */
    private Component target;
    private JScrollPane scrollPane;
    private JButton insertButton;
    private JButton editButton;
    private JMenuItem editMenuItem;
    private JButton removeButton;
    private JMenuItem removeMenuItem;
    private JButton moveUpButton;
    private JMenuItem moveUpMenuItem;
    private JButton moveDownButton;
    private JMenuItem moveDownMenuItem;
    private JPopupMenu popupMenu;

    protected abstract JComponent getListComponent();

    protected abstract void onRemove();

    protected abstract void onMoveUp();

    protected abstract void onMoveDown();

    protected abstract void refreshState();

    protected abstract boolean isPointOnItem(Point point);

    /**
     * Constructor.
     *
     * @param target the associated component
     */
    protected EditableListPanel(Component target)
    {
        // A subclass that needs its own fields ready before getListComponent is called can return
        // false from shouldInitialize and call initialize itself later.
        this.target = target;
        if (shouldInitialize())
        {
            initialize();
        }
    }

    protected void initialize()
    {
        // Components must exist before keys, layout and listeners refer to them; refreshState runs
        // last so the initial enabled state matches the list.
        createComponents();
        bindKeyStrokes();
        layoutComponents();
        addListeners();
        refreshState();
    }

    protected boolean shouldInitialize()
    {
        return true;
    }

    public void setButtonsVisible(boolean visible)
    {
        // Insert and edit are checked first because their fields are null when the hooks leave
        // them out.
        if (hasInsertButton()) insertButton.setVisible(visible);
        if (hasEditButton()) editButton.setVisible(visible);
        removeButton.setVisible(visible);
        moveUpButton.setVisible(visible);
        moveDownButton.setVisible(visible);
    }

    public void requestInsertFocus()
    {
        // Throws rather than failing on a null field when the subclass has no insert button.
        if (!hasInsertButton()) throw new UnsupportedOperationException();
        insertButton.requestFocus();
    }

    public void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();
        // Buttons, menu items and key bindings all arrive here; the source identifies the command
        // and the button's visibility decides whether it may run, so hiding the buttons also
        // disables their menu items and keys.
        if (hasInsertButton())
        {
            if (source == insertButton && insertButton.isVisible())
            {
                if (isActionAllowed())
                {
                    onInsert();
                }
            }
        }
        if (hasEditButton())
        {
            if ((source == editButton || source == editMenuItem) && editButton.isVisible())
            {
                if (isActionAllowed())
                {
                    onEdit();
                }
            }
        }
        // Remove and the two moves are mutually exclusive, while insert and edit are tested in
        // separate blocks before them.
        if ((source == removeButton || source == removeMenuItem) && removeButton.isVisible())
        {
            if (isActionAllowed())
            {
                onRemove();
            }
        }
        else if ((source == moveUpButton || source == moveUpMenuItem) && moveUpButton.isVisible())
        {
            if (isActionAllowed())
            {
                onMoveUp();
            }
        }
        else if ((source == moveDownButton || source == moveDownMenuItem) && moveDownButton.isVisible())
        {
            if (isActionAllowed())
            {
                onMoveDown();
            }
        }
        // Runs after every event, including ones that matched no command, so buttons always
        // reflect the list after a change.
        refreshState();
    }

    /**
     * Hook that can veto every command before it runs; the default always allows.
     */
    protected boolean isActionAllowed()
    {
        return true;
    }

    /**
     * Refreshes button state for any selection event handed to it.
     */
    public void valueChanged(ListSelectionEvent event)
    {
        refreshState();
    }

    protected void onInsert()
    {
    }

    protected void onEdit()
    {
    }

    /**
     * Used to build tooltips, the add label and the delete confirmation text, so overriding it
     * renames every one of them.
     */
    protected String getItemName(boolean plural)
    {
        return plural ? "items" : "item";
    }

    public void onDataChanged()
    {
    }

    protected Box createButtonBar()
    {
        // The glue pushes the move buttons to the bottom of the bar, away from insert, edit and
        // remove.
        return ButtonUtils.verticalBox(new Component[] {insertButton, editButton, removeButton, Box.createVerticalGlue(),
                moveUpButton, moveDownButton}, 0);
    }

    protected JButton getInsertButton()
    {
        return insertButton;
    }

    protected JButton getEditButton()
    {
        return editButton;
    }

    protected JMenuItem getEditMenuItem()
    {
        return editMenuItem;
    }

    protected JButton getRemoveButton()
    {
        return removeButton;
    }

    protected JMenuItem getRemoveMenuItem()
    {
        return removeMenuItem;
    }

    protected JButton getMoveUpButton()
    {
        return moveUpButton;
    }

    protected JMenuItem getMoveUpMenuItem()
    {
        return moveUpMenuItem;
    }

    protected JButton getMoveDownButton()
    {
        return moveDownButton;
    }

    protected JMenuItem getMoveDownMenuItem()
    {
        return moveDownMenuItem;
    }

    protected JPopupMenu getPopupMenu()
    {
        return popupMenu;
    }

    protected void createComponents()
    {
        // The list component returned by the subclass goes inside a scroll pane, so it must be
        // ready by the time initialize runs.
        scrollPane = new JScrollPane(getListComponent());
        styleScrollPane(scrollPane);
        if (hasInsertButton())
        {
            insertButton = new JButton(ToolButtons.ADD_ICON);
            insertButton.setToolTipText(getAddLabel() + " (INS)");
            ToolButtons.styleToolButton(insertButton);
        }
        if (hasEditButton())
        {
            editButton = new JButton(ToolButtons.EDIT_SMALL_ICON);
            // Tooltips carry the shortcut suffix so the bound key is discoverable; the insert
            // tooltip writes its key text directly.
            editButton.setToolTipText(getEditLabel() + " the selected " + getItemName(false) + KeyBindings.getAcceleratorSuffix(EDIT_KEY));
            ToolButtons.styleToolButton(editButton);
            // The edit menu item always shows its icon, while the remove and move items drop
            // theirs when showIcons returns false.
            editMenuItem = new JMenuItem(getEditLabel(), ToolButtons.EDIT_SMALL_ICON);
            // Menu accelerators show the shortcut in the popup; the keys themselves are handled by
            // the bindings made in bindKeyStrokes.
            editMenuItem.setAccelerator(EDIT_KEY);
        }
        removeButton = new JButton(ToolButtons.REMOVE_ICON);
        removeButton.setToolTipText("Remove selection" + KeyBindings.getAcceleratorSuffix(DELETE_KEY));
        ToolButtons.styleToolButton(removeButton);
        removeMenuItem = new JMenuItem("Remove", iconIfEnabled(ToolButtons.REMOVE_ICON));
        removeMenuItem.setAccelerator(DELETE_KEY);
        moveUpButton = new JButton(ToolButtons.UP_ICON);
        moveUpButton.setToolTipText("Move selection up" + KeyBindings.getAcceleratorSuffix(MOVE_UP_KEY));
        moveUpMenuItem = new JMenuItem("Move up", iconIfEnabled(ToolButtons.UP_ICON));
        moveUpMenuItem.setAccelerator(MOVE_UP_KEY);
        ToolButtons.styleToolButton(moveUpButton);
        moveDownButton = new JButton(ToolButtons.DOWN_ICON);
        moveDownButton.setToolTipText("Move selection down" + KeyBindings.getAcceleratorSuffix(MOVE_DOWN_KEY));
        moveDownMenuItem = new JMenuItem("Move down", iconIfEnabled(ToolButtons.DOWN_ICON));
        moveDownMenuItem.setAccelerator(MOVE_DOWN_KEY);
        ToolButtons.styleToolButton(moveDownButton);
    }

    protected String getEditLabel()
    {
        return "Edit";
    }

    protected String getAddLabel()
    {
        String itemName = getItemName(false);
        // Builds a label such as "Add an item" from the singular item name and the article chosen
        // for it.
        return "Add " + StringUtils.indefiniteArticle(itemName) + " " + itemName;
    }

    private Icon iconIfEnabled(Icon icon)
    {
        return showIcons() ? icon : null;
    }

    protected boolean showIcons()
    {
        return true;
    }

    protected void styleScrollPane(JScrollPane scrollPane)
    {
        scrollPane.setBorder(BorderFactory.createEtchedBorder());
    }

    protected void bindKeyStrokes()
    {
        // Ancestor-of-focused condition makes the shortcuts work while focus is anywhere inside
        // the panel, including in the list itself.
        int condition = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
        KeyBindings.createActionBinding
                (condition, removeButton, this, this, DELETE_KEY.getKeyCode(), DELETE_KEY.getModifiers());
        if (hasInsertButton())
        {
            KeyBindings.createActionBinding
                (condition, insertButton, this, this, INSERT_KEY.getKeyCode(), INSERT_KEY.getModifiers());
        }
        if (hasEditButton())
        {
            KeyBindings.createActionBinding
                (condition, editButton, this, this, EDIT_KEY.getKeyCode(), EDIT_KEY.getModifiers());
        }
        KeyBindings.createActionBinding
            (condition, moveUpButton, this, this, MOVE_UP_KEY.getKeyCode(), MOVE_UP_KEY.getModifiers());
        KeyBindings.createActionBinding
            (condition, moveDownButton, this, this, MOVE_DOWN_KEY.getKeyCode(), MOVE_DOWN_KEY.getModifiers());
    }

    protected void layoutComponents()
    {
        // No insets or gaps: the first column and row grow to hold the list, and the second column
        // holds the button bar.
        setLayout(new MigLayout("insets 0", "[fill, grow]0[]", "[fill, grow]0[]"));
        add(scrollPane);
        if (isButtonBarVisible()) add(createButtonBar());
    }

    protected void populatePopupMenu()
    {
        // With an edit item the popup reads Edit, Remove, separator, Move up, Move down; without
        // one it reads Move up, Move down, separator, Remove.
        if (hasEditButton())
        {
            popupMenu.add(editMenuItem);
            popupMenu.add(removeMenuItem);
            popupMenu.addSeparator();
            popupMenu.add(moveUpMenuItem);
            popupMenu.add(moveDownMenuItem);
        }
        else
        {
            popupMenu.add(moveUpMenuItem);
            popupMenu.add(moveDownMenuItem);
            popupMenu.addSeparator();
            popupMenu.add(removeMenuItem);
        }
    }

    protected boolean isButtonBarVisible()
    {
        return true;
    }

    protected boolean hasInsertButton()
    {
        return true;
    }

    protected boolean hasEditButton()
    {
        return false;
    }

    protected void addListeners()
    {
        if (hasInsertButton()) insertButton.addActionListener(this);
        if (hasEditButton())
        {
            editButton.addActionListener(this);
            editMenuItem.addActionListener(this);
        }
        removeButton.addActionListener(this);
        removeMenuItem.addActionListener(this);
        moveUpButton.addActionListener(this);
        moveUpMenuItem.addActionListener(this);
        moveDownButton.addActionListener(this);
        moveDownMenuItem.addActionListener(this);
        // Popup handling is hooked to press, release and click because the popup trigger arrives
        // on different mouse events on different platforms.
        getListComponent().addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent event)
            {
                handlePopup(event);
            }

            public void mouseReleased(MouseEvent event)
            {
                handlePopup(event);
            }

            public void mouseClicked(MouseEvent event)
            {
                handlePopup(event);
            }
        });
    }

    public Component getTarget()
    {
        return target;
    }

    public void setTarget(Component target)
    {
        this.target = target;
    }

    protected boolean confirmDelete(boolean plural)
    {
        // Skips the prompt entirely when the subclass turns confirmation off; otherwise only a YES
        // answer allows the delete.
        if (!needsDeleteConfirmation()) return true;
        return AppFramework.getInstance().askOption
            (this, "Really delete the selected " + getItemName(plural) + "?", DialogOption.YES, DialogOption.NO, 3) == DialogOption.YES;
    }

    protected boolean needsDeleteConfirmation()
    {
        return true;
    }

    protected void handlePopup(MouseEvent event)
    {
        // No popup when the buttons are hidden, when the event is not a popup trigger, or when the
        // click misses every item.
        if (!removeButton.isVisible()) return;
        if (!event.isPopupTrigger()) return;
        if (!isPointOnItem(event.getPoint())) return;
        int x = event.getX();
        int y = event.getY();
        // Built lazily on first use and then reused, so populatePopupMenu runs once per panel.
        if (popupMenu == null)
        {
            popupMenu = new ContextMenu();
            populatePopupMenu();
        }
        popupMenu.show((Component) event.getSource(), x, y);
    }

    protected boolean isContiguous(int[] indices)
    {
        // An empty selection counts as not contiguous.
        if (indices.length == 0) return false;
        int last = -1;
        for (int i : indices)
        {
            // The first index only seeds the comparison; each later index must be exactly one more
            // than the previous, so {3,4,5} passes while {3,5} and {5,4} fail.
            if (last == -1)
            {
                last = i;
                continue;
            }
            if (i != last + 1) return false;
            last = i;
        }
        return true;
    }
}
