/*
 * Abstract Swing panel that wraps a subclass's list or table in a scroll pane and adds a toolbar,
 * key bindings and a right-click menu for add, edit, remove, move and enable/disable actions. The
 * constructor calls initialize unless shouldInitialize says no, and each step in it uses fields
 * that earlier steps set. Each action calls back into a trigger method. That method checks
 * isActive, runs the subclass hook and then refreshes action state. The supports flags decide
 * which actions get key bindings and appear in the toolbar and the context menu. One static flag,
 * shared by all instances, right-aligns the next add menu and is cleared once used.
 */
package com.welneria.framework.gui.list;

import com.welneria.framework.gui.ActionPopupMenu;
import com.welneria.framework.gui.DropdownButton;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.list.action.AddAction;
import com.welneria.framework.gui.list.action.DisableAction;
import com.welneria.framework.gui.list.action.EditAction;
import com.welneria.framework.gui.list.action.EnableAction;
import com.welneria.framework.gui.list.action.MoveDownAction;
import com.welneria.framework.gui.list.action.MoveUpAction;
import com.welneria.framework.gui.list.action.RemoveAction;
import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.util.ModifiedListener;
import com.welneria.framework.util.StringUtils;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;

import net.miginfocom.swing.MigLayout;

public abstract
class ListEditorPanel
extends JPanel
implements ModifiedListener
{
    // When set, the next add menu is aligned to the right edge of the add button.
    private static boolean rightAlignNextPopup;

    /**
     * Any panel may consume the request, since the flag is static. showActionMenu clears it when
     * used, so one request affects one popup.
     */
    public static synchronized void requestRightAlignedPopup() {
        ListEditorPanel.rightAlignNextPopup = true;
    }

    /**
     * initialize runs from this constructor. The overrides it calls therefore run before the
     * subclass constructor body and must not depend on fields that body sets.
     */
    protected ListEditorPanel(Component root) {
        rootComponent = root;
        if (shouldInitialize()) {
            initialize();
        }
    }

    /**
     * Called by buildContent, bindAction and installMouseListener. It must return the same
     * component each time, or the key bindings and mouse listener end up on a component other than
     * the one in the scroll pane.
     */
    public abstract JComponent getContent();
    protected abstract void onRemove();
    protected abstract void onMoveUp();
    protected abstract void onMoveDown();
    /**
     * Runs after every trigger, selection change and enable toggle, and once at the end of
     * initialize.
     */
    protected abstract void refreshActions();

    /**
     * loc is in the content component's own coordinates, as taken from the mouse event.
     */
    protected abstract boolean canPopUpAt(Point loc);

    /**
     * Order matters: actions must exist before the content is built and bound, and the scroll pane
     * and toolbar anchor must exist before layout and the first refresh.
     */
    protected void initialize() {
        createActions();
        buildContent();
        registerActions();
        layoutComponents();
        installMouseListener();

        refreshActions();
    }

    protected boolean shouldInitialize() {
        return true;
    }

    /**
     * The popup is built once, with initActionMenu, and reused. It relies on anchorComponent,
     * which placeAnchor sets only when the toolbar was built with add support.
     */
    protected void showActionMenu() {
        if (actionMenu == null) {
            actionMenu = new ActionPopupMenu();
            initActionMenu(actionMenu);
        }

        int x;
        if (ListEditorPanel.rightAlignNextPopup) {
            ListEditorPanel.rightAlignNextPopup = false;
            // Right edge of the menu meets the right edge of the anchor. For example, anchor x 100
            // and width 24 with a menu width of 150 gives x = 100 + 24 - 150 = -26.
            x = anchorComponent.getX() + anchorComponent.getWidth() - actionMenu.getPreferredSize().width;
        }
        else {
            x = anchorComponent.getX();
        }

        // Coordinates are relative to the anchor's parent, so the menu opens just below the
        // anchor.
        actionMenu.show(
            (Component)anchorComponent.getParent(),
            x,
            anchorComponent.getY() + anchorComponent.getHeight());
    }

    protected void initActionMenu(JPopupMenu menu) {}

    protected boolean useAddMenu() {
        return false;
    }

    protected boolean isActive() {
        return true;
    }

    /**
     * Has the ListSelectionListener signature, so any selection change refreshes action state.
     */
    public
    void valueChanged(ListSelectionEvent e) {
        refreshActions();
    }

    /**
     * anchorComponent stays null if no toolbar was built, for example when hasToolBar returns
     * false.
     */
    public void focusAnchor() {
        if (!supportsAdd()) {
            throw new UnsupportedOperationException();
        }
        anchorComponent.requestFocus();
    }

    /**
     * Used for action names, the add description and the delete confirmation text.
     */
    protected String getItemLabel(boolean plural) {
        return !plural ? "item" : "items";
    }

    /**
     * With an add menu, the add action opens the popup instead of adding directly.
     */
    public void triggerAdd() {
        if (isActive()) {
            if (useAddMenu()) {
                showActionMenu();
            }
            else {
                onAdd();
            }
        }
    }

    protected void onAdd() {}

    public void triggerEdit() {
        if (isActive()) {
            onEdit();
            refreshActions();
        }
    }

    protected void onEdit() {}

    public void triggerRemove() {
        if (isActive()) {
            onRemove();
            refreshActions();
        }
    }

    /**
     * Unlike edit and remove, move also checks its support flag here, so a call from outside does
     * nothing when moving is unsupported.
     */
    public void triggerMoveUp() {
        if (!supportsMove() || !isActive()) {
            return;
        }

        onMoveUp();
        refreshActions();
    }

    public void triggerMoveDown() {
        if (!supportsMove() || !isActive()) {
            return;
        }

        onMoveDown();
        refreshActions();
    }

    @Override
    public void modified() {}

    protected AddAction getAddAction() {
        return addAction;
    }

    protected EditAction getEditAction() {
        return editAction;
    }

    protected MoveUpAction getMoveUpAction() {
        return moveUpAction;
    }

    protected MoveDownAction getMoveDownAction() {
        return moveDownAction;
    }

    protected RemoveAction getRemoveAction() {
        return removeAction;
    }

    protected EnableAction getEnableAction() {
        return enableAction;
    }

    protected DisableAction getDisableAction() {
        return disableAction;
    }

    protected JPopupMenu getContextMenu() {
        return contextMenu;
    }

    protected JScrollPane getScrollPane() {
        return scrollPane;
    }

    protected JButton getToggleButton() {
        return toggleButton;
    }

    /**
     * Called by the enable and disable actions with true and false. It marks the data modified
     * before the action state is refreshed.
     */
    public void onEnabledChanged(boolean b) {
        modified();
        refreshActions();
    }

    /**
     * With label "item" the result is "Add ", then the article StringUtils picks, a space, and
     * "item".
     */
    public String getAddDescription() {
        String l = getItemLabel(false);
        return "Add " + StringUtils.indefiniteArticle(l) + " " + l;
    }

    protected void installScrollPane(JScrollPane scrollPane) {
        SwingLafUtils.setEtchedBorder(scrollPane);
    }

    /**
     * All seven actions are created whatever the supports flags say. getItemLabel and getEditVerb
     * are read here once, so later changes to them do not rename the actions.
     */
    protected void createActions() {
        addAction     = new AddAction(this, getItemLabel(false));
        editAction    = new EditAction(this, getEditVerb(), getItemLabel(false));
        removeAction  = new RemoveAction(this);
        moveUpAction  = new MoveUpAction(this);
        moveDownAction= new MoveDownAction(this);

        enableAction  = new EnableAction(this);
        disableAction = new DisableAction(this);
    }

    protected void buildContent() {
        if (supportsEnableDisable()) {
            JPopupMenu pm = new JPopupMenu();
            pm.add(createMenuItem(enableAction));
            pm.add(createMenuItem(disableAction));
            // toggleButton stays null unless enable/disable is supported; populateToolBar uses it
            // only under the same check.
            toggleButton = new DropdownButton(null, IconLoader.getIcon("checkbox_16.png"), pm);
            toggleButton.setToolTipText("Enable and disable");
            IconLoader.styleToolbarButton(toggleButton);
        }

        scrollPane = new JScrollPane(getContent());
        // Subclasses may override installScrollPane to replace the etched border.
        installScrollPane(scrollPane);
    }

    protected boolean supportsEnableDisable() {
        return false;
    }

    protected JMenuItem createMenuItem(Action a) {
        JMenuItem mi = new JMenuItem(a);
        // The icon is cleared so items in the toggle button's dropdown show text only.
        mi.setIcon(null);
        return mi;
    }

    protected String getEditVerb() {
        return "Edit";
    }

    protected void registerActions() {
        if (supportsAdd()) {
            bindAction(addAction);
        }

        if (supportsEdit()) {
            bindAction(editAction);
        }

        if (supportsRemove()) {
            bindAction(removeAction);
        }

        if (supportsMove()) {
            bindAction(moveUpAction);
            bindAction(moveDownAction);
        }

        if (supportsEnableDisable()) {
            bindAction(enableAction);
            bindAction(disableAction);
        }
    }

    protected void bindAction(Action a) {
        // Bindings apply WHEN_FOCUSED, so accelerators fire only while the content component has
        // focus.
        KeyBindings.bindAction(JComponent.WHEN_FOCUSED, getContent(), a);
    }

    protected void layoutComponents() {
        String insets = "0";
        // The string insets supplies both the panel insets and the gaps between the two columns
        // and rows, so all are zero. The first column and row fill and grow, giving extra space to
        // the scroll pane.
        setLayout(new MigLayout("insets " + insets, "[fill, grow]" + insets + "[]", "[fill, grow]" + insets + "[]"));
        add(scrollPane);

        if (hasToolBar()) {
            ToolBarBuilder bl = new ToolBarBuilder(false);
            populateToolBar(bl);
            add(bl.createHorizontalBar());
        }
    }

    protected void populateToolBar(ToolBarBuilder bl) {
        if (supportsAdd()) {
            placeAnchor(bl, ToolBarBuilder.MAIN_GROUP);
        }

        if (supportsEdit()) {
            bl.addAction(editAction, ToolBarBuilder.MAIN_GROUP);
        }

        if (supportsRemove()) {
            bl.addAction(removeAction, ToolBarBuilder.MAIN_GROUP);
        }

        if (supportsEnableDisable()) {
            bl.addButton(toggleButton, ToolBarBuilder.MAIN_GROUP);
        }

        // The spacer goes after the main group and before the move buttons.
        bl.addSpacer(ToolBarBuilder.PRIORITY_HIGH + 60);

        if (supportsMove()) {
            bl.addAction(moveUpAction, ToolBarBuilder.PRIORITY_HIGH + 70);
            bl.addAction(moveDownAction, ToolBarBuilder.PRIORITY_HIGH + 70);
        }
    }

    protected void placeAnchor(ToolBarBuilder bl, Integer buttonGroup) {
        // The add button becomes the anchor that showActionMenu positions against and focusAnchor
        // focuses. Overriding this method moves the anchor.
        anchorComponent = bl.addAction(addAction, buttonGroup);
    }

    /**
     * With edit support the order is edit, remove, separator, then move; without it, move,
     * separator, then remove. Enable and disable come at normal priority.
     */
    protected void populateMenu(MenuBuilder mb) {
        if (supportsEdit()) {
            mb.addAction(editAction, MenuBuilder.PRIORITY_HIGH);
            if (supportsRemove()) {
                mb.addAction(removeAction, MenuBuilder.PRIORITY_HIGH);
            }
            if (supportsMove()) {
                mb.addSeparator(MenuBuilder.PRIORITY_HIGH);
                mb.addAction(moveUpAction, MenuBuilder.PRIORITY_HIGH);
                mb.addAction(moveDownAction, MenuBuilder.PRIORITY_HIGH);
            }
        }
        else {
            if (supportsMove()) {
                mb.addAction(moveUpAction, MenuBuilder.PRIORITY_HIGH);
                mb.addAction(moveDownAction, MenuBuilder.PRIORITY_HIGH);
                mb.addSeparator(MenuBuilder.PRIORITY_HIGH);
            }
            if (supportsRemove()) {
                mb.addAction(removeAction, MenuBuilder.PRIORITY_HIGH);
            }
        }

        if (supportsEnableDisable()) {
            mb.addAction(enableAction, MenuBuilder.PRIORITY_NORMAL);
            mb.addAction(disableAction, MenuBuilder.PRIORITY_NORMAL);
            mb.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        }
    }

    protected boolean hasToolBar() {
        return true;
    }

    protected boolean supportsAdd() {
        return true;
    }

    public boolean canSelect() {
        return true;
    }

    protected boolean supportsRemove() {
        return true;
    }

    protected boolean supportsEdit() {
        return false;
    }

    protected boolean supportsMove() {
        return true;
    }

    protected
    void installMouseListener() {
        // All three events are routed because the popup trigger comes on press on some platforms
        // and on release on others.
        MouseListener ml = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                handleMouse(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                handleMouse(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                handleMouse(e);
            }
        };
        getContent().addMouseListener(ml);
    }

    public Component getRootComponent() {
        return rootComponent;
    }

    public void setRootComponent(Component rootComponent) {
        this.rootComponent = rootComponent;
    }

    protected boolean confirmDelete(boolean plural) {
        // When confirmsDeletion is false, deletion proceeds without a dialog.
        if (!confirmsDeletion()) {
            return true;
        }
        YesNo rc = FrameworkApplication.getInstance().showOptionDialog(this,
            "Confirm delete",
            "Really delete the selected " + getItemLabel(plural) + "?", YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE);
        // Any answer other than YES, including closing the dialog, counts as a refusal.
        return (rc == YesNo.YES);
    }

    protected boolean confirmsDeletion() {
        return true;
    }

    protected void handleMouse(MouseEvent e) {
        // No context menu for remove-only lists while removing is disabled.
        if (!supportsAdd() && supportsRemove() && !removeAction.isEnabled()) {
            return;
        }

        // Ordinary clicks are passed over here, so only the platform's popup gesture opens the
        // menu.
        if (!e.isPopupTrigger()) {
            return;
        }

        if (!canPopUpAt(e.getPoint())) {
            return;
        }

        int x = e.getX();
        int y = e.getY();

        // Built once, on the first popup, and reused; the supports flags are read only at that
        // point.
        if (contextMenu == null) {
            contextMenu = new ActionPopupMenu();
            MenuBuilder mb = new MenuBuilder();
            populateMenu(mb);
            mb.populatePopup(contextMenu);
        }

        // When no supported action made it into the menu, nothing is shown.
        if (contextMenu.getComponentCount() == 0) {
            return;
        }

        // Runs on every popup, just before it is shown, after the menu exists.
        beforeContextMenu();

        contextMenu.show((Component)e.getSource(), x, y);
    }

    protected void beforeContextMenu() {}

    // True if the rows are non-empty and consecutive in ascending order.
    protected boolean isContiguous(int[] selectedRows) {
        if (selectedRows.length == 0) {
            return false;
        }

        // -1 marks that there is no previous row yet. [3,4,5] passes; [3,5] fails at 5; [5,4]
        // fails because 4 is not 6; a single row passes.
        int lastRow = -1;
        for (int r : selectedRows) {
            if ((lastRow != -1) && (r != (lastRow + 1))) {
                return false;
            }
            lastRow = r;
        }

        return true;
    }

    private Component rootComponent;
    private JScrollPane scrollPane;

    private AddAction addAction;
    private EditAction editAction;
    private RemoveAction removeAction;
    private MoveUpAction moveUpAction;
    private MoveDownAction moveDownAction;

    private EnableAction enableAction;
    private DisableAction disableAction;

    /**
     * Created on the first showActionMenu call; null until then.
     */
    private JPopupMenu actionMenu;
    private DropdownButton toggleButton;

    private JPopupMenu contextMenu;

    /**
     * Set only by placeAnchor, so it stays null when the toolbar has no add button.
     */
    private Component anchorComponent;
}
