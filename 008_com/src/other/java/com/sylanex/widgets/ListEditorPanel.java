/*
 * Provides a reusable frame for editing an ordered list. A scrolled list component fills the main
 * cell, and a vertical bar of Add, Edit, Remove, Move Up and Move Down buttons sits beside it,
 * with matching popup-menu items and keyboard shortcuts. Subclasses supply the list component,
 * item hit-testing, removal, moving and button-state logic, and switch each button on or off by
 * overriding the has... hooks. Buttons and menu items report to actionPerformed. That method
 * checks the button's visibility and isActionAllowed, calls the matching on... hook, and then
 * refreshes the buttons with updateButtons.
 */
package com.sylanex.widgets;


import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.AppContext;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.util.StringUtils;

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

public abstract class ListEditorPanel extends JPanel implements ActionListener {
  /**
   * Alt+Up and Alt+Down move the selection and Delete removes it. The tooltips below append these
   * same strokes.
   */
  public static final KeyStroke ADD_KEY_STROKE = KeyBindings.ADD_KEY;
  public static final KeyStroke DELETE_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
  public static final KeyStroke MOVE_UP_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_MASK);
  public static final KeyStroke MOVE_DOWN_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_MASK);
  public static final KeyStroke EDIT_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_DOWN_MASK);

  /**
   * This is kept only for getOwner and setOwner, which callers and subclasses use.
   */
  private Component owner;
  private JScrollPane scrollPane;
  private JButton addButton;
  private JButton editButton;
  /**
   * Each button and menu item field stays null unless its has... hook returned true when the
   * widgets were created.
   */
  private JMenuItem editMenuItem;
  private JButton removeButton;
  private JMenuItem removeMenuItem;
  private JButton upButton;
  private JMenuItem upMenuItem;
  private JButton downButton;
  private JMenuItem downMenuItem;
  /**
   * This is null until the first popup trigger over an item. It is then built once and reused for
   * the life of the panel.
   */
  private JPopupMenu popupMenu;

  /** Creates a new instance of ListEditorPanel */
  protected ListEditorPanel(Component owner) {
    this.owner = owner;

    // initialize runs inside this constructor, before any subclass field initializers. A subclass
    // whose hooks need those fields can return false from shouldInitialize and call initialize
    // itself later.
    if (shouldInitialize())
      initialize();
  }

  protected void initialize() {
    // The order matters. The widgets must exist before the key bindings, layout and listeners
    // refer to them. updateButtons runs last so the first enabled states match the list's starting
    // state.
    configure();
    createWidgets();
    registerKeyBindings();
    layoutPanel();
    addListeners();
    updateButtons();
  }

  protected boolean shouldInitialize() {
    return true;
  }

  /**
   * Hidden buttons also stop responding. actionPerformed ignores a button or menu item whose
   * button is hidden, and handlePopup shows nothing while Remove is hidden.
   */
  public void setButtonsVisible(boolean visible) {
    if (hasAddButton())
      addButton.setVisible(visible);

    if (hasEditButton())
      editButton.setVisible(visible);

    if (hasRemoveButton())
      removeButton.setVisible(visible);

    if (hasMoveButtons()) {
      upButton.setVisible(visible);
      downButton.setVisible(visible);
    }
  }

  public void actionPerformed(ActionEvent e) {
    Object observed = e.getSource();

    // The button's own visibility gates its menu item too, so hiding the buttons blocks the popup
    // commands as well.
    if (hasAddButton() && observed == addButton && addButton.isVisible()) {
      if (isActionAllowed())
        onAdd();
    } else if (hasEditButton()
        && (observed == editButton || observed == editMenuItem)
        && editButton.isVisible()) {
      if (isActionAllowed())
        onEdit();
    } else if (hasRemoveButton()
        && (observed == removeButton || observed == removeMenuItem)
        && removeButton.isVisible()) {
      if (isActionAllowed())
        onRemove();
    } else if ((observed == upButton || observed == upMenuItem)
        && upButton.isVisible()) {
      if (hasMoveButtons() && isActionAllowed())
        onMoveUp();
    } else if ((observed == downButton || observed == downMenuItem)
        && downButton.isVisible()) {
      if (hasMoveButtons() && isActionAllowed())
        onMoveDown();
    }

    // The buttons are refreshed after every event, including refused ones, so their states follow
    // whatever changed.
    updateButtons();
  }

  protected boolean isActionAllowed() {
    return true;
  }

  /**
   * This is public so a subclass can register the panel on its list as a selection listener. The
   * class does not declare that interface itself.
   */
  public void valueChanged(ListSelectionEvent e) {
    updateButtons();
  }
  
  /**
   * addButton is null when Add is turned off, so that case throws UnsupportedOperationException
   * instead of failing on null.
   */
  public void focusAddButton() {
    if (!hasAddButton())
      throw new UnsupportedOperationException();
    addButton.requestFocus();
  }

  /**
   * Subclasses return their own noun here. It feeds the Add and Edit tooltips and the delete
   * question, such as "Really delete the selected items?" for plural and "Really delete the
   * selected item?" for singular.
   */
  protected String itemName(boolean plural) {
    return plural ? "items" : "item";
  }

  protected void onAdd() {
  }

  protected abstract void onRemove();

  protected void onEdit() {
  }

  protected abstract void onMoveUp();

  protected abstract void onMoveDown();

  /**
   * This is called at the end of initialize, after each action and on each selection change.
   */
  protected abstract void updateButtons();

  /**
   * Hook for derived classes to respond to the panel being shown.
   */
  public void onShown() {
  }

  /**
   * Buttons that are turned off appear here as null entries. The vertical glue separates Add, Edit
   * and Remove from the two move buttons.
   */
  protected Box createButtonBar() {
    return ComponentBoxes.createBox(
        new Component[] {
            addButton,
            editButton,
            removeButton,
            Box.createVerticalGlue(),
            upButton,
            downButton },
        0);
  }

  /**
   * Returns the list component to display in the center of this panel's layout.
   */
  protected abstract JComponent createListComponent();

  protected JButton getAddButton() {
    return addButton;
  }

  protected JButton getEditButton() {
    return editButton;
  }

  protected JMenuItem getEditMenuItem() {
    return editMenuItem;
  }

  protected JButton getRemoveButton() {
    return removeButton;
  }

  protected JMenuItem getRemoveMenuItem() {
    return removeMenuItem;
  }

  protected JButton getUpButton() {
    return upButton;
  }

  protected JMenuItem getUpMenuItem() {
    return upMenuItem;
  }

  protected JButton getDownButton() {
    return downButton;
  }

  protected JMenuItem getDownMenuItem() {
    return downMenuItem;
  }

  protected JPopupMenu getPopupMenu() {
    return popupMenu;
  }

  protected JScrollPane getScrollPane() {
    return scrollPane;
  }

  protected void configure() {
  }

  protected void createWidgets() {
    // The list component is wrapped in the scroll pane here. styleScrollPane runs right after, so
    // an override can restyle it before layout.
    scrollPane = new JScrollPane(createListComponent());

    styleScrollPane(scrollPane);

    if (hasAddButton()) {
      addButton = new JButton(ButtonIcons.ADD_ICON);
      addButton.setName("add");
      // Each tooltip is the action text followed by the formatted shortcut, so the shown key
      // always matches the bound one.
      addButton.setToolTipText(getAddLabel() + KeyBindings.formatKeyStroke(ADD_KEY_STROKE));
      ButtonIcons.style(addButton);
    }

    if (hasEditButton()) {
      editButton = new JButton(ButtonIcons.EDIT_ICON);
      editButton.setName("edit");
      editButton.setToolTipText(getEditVerb() + " the selected " + itemName(false)
          + KeyBindings.formatKeyStroke(EDIT_KEY_STROKE));
      ButtonIcons.style(editButton);
      // Add has no menu item. Edit, Remove and the move buttons each get one whose accelerator
      // matches the panel shortcut.
      editMenuItem = new JMenuItem(getEditVerb(), ButtonIcons.EDIT_ICON);
      editMenuItem.setAccelerator(EDIT_KEY_STROKE);
    }

    if (hasRemoveButton()) {
      removeButton = new JButton(ButtonIcons.REMOVE_ICON);
      removeButton.setName("remove");
      removeButton.setToolTipText("Remove selection" + KeyBindings.formatKeyStroke(DELETE_KEY_STROKE));
      ButtonIcons.style(removeButton);
      removeMenuItem = new JMenuItem("Remove", menuIcon(ButtonIcons.REMOVE_ICON));
      removeMenuItem.setAccelerator(DELETE_KEY_STROKE);
    }

    if (hasMoveButtons()) {
      upButton = new JButton(ButtonIcons.UP_ICON);
      upButton.setName("up");
      upButton.setToolTipText("Move selection up" + KeyBindings.formatKeyStroke(MOVE_UP_KEY_STROKE));
      upMenuItem = new JMenuItem("Move up", menuIcon(ButtonIcons.UP_ICON));
      upMenuItem.setAccelerator(MOVE_UP_KEY_STROKE);
      ButtonIcons.style(upButton);
      downButton = new JButton(ButtonIcons.DOWN_ICON);
      downButton.setName("down");
      downButton.setToolTipText("Move selection down" + KeyBindings.formatKeyStroke(MOVE_DOWN_KEY_STROKE));
      downMenuItem = new JMenuItem("Move down", menuIcon(ButtonIcons.DOWN_ICON));
      downMenuItem.setAccelerator(MOVE_DOWN_KEY_STROKE);
      ButtonIcons.style(downButton);
    }
  }

  /** Overrideable method providing the "Edit" verb in the tool tip, context menu, etc. */
  protected String getEditVerb() {
    return "Edit";
  }

  protected String getAddLabel() {
    String name = itemName(false);
    // The article in front of the noun is chosen by StringUtils.indefiniteArticle, and the result
    // also serves as the Add tooltip.
    return "Add " + StringUtils.indefiniteArticle(name) + " " + name;
  }

  private Icon menuIcon(Icon icon) {
    // When showIcons returns false, menu items get no icon. The Edit item does not go through here
    // and always shows its icon.
    return showIcons() ? icon : null;
  }

  /**
   * Returns whether to use icons in the popup menu. Default is true.
   */
  protected boolean showIcons() {
    return true;
  }
  
  /** Allow customization of the list's held scroll pane */
  protected void styleScrollPane(JScrollPane scrollPane) {
    scrollPane.setBorder(BorderFactory.createEtchedBorder());
  }

  protected void registerKeyBindings() {
    // This one condition is passed to every binding below, so a shortcut can fire while focus is
    // on any component inside this panel.
    final int condition = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;

    if (hasAddButton())
      KeyBindings.bindKeyCode(
          condition,
          addButton,
          this,
          this,
          ADD_KEY_STROKE.getKeyCode(),
          ADD_KEY_STROKE.getModifiers());

    if (hasRemoveButton())
      KeyBindings.bindKeyCode(
          condition,
          removeButton,
          this,
          this,
          DELETE_KEY_STROKE.getKeyCode(),
          DELETE_KEY_STROKE.getModifiers());

    if (hasEditButton())
      KeyBindings.bindKeyCode(
          condition,
          editButton,
          this,
          this,
          EDIT_KEY_STROKE.getKeyCode(),
          EDIT_KEY_STROKE.getModifiers());

    if (hasMoveButtons()) {
      KeyBindings.bindKeyCode(
          condition,
          upButton,
          this,
          this,
          MOVE_UP_KEY_STROKE.getKeyCode(),
          MOVE_UP_KEY_STROKE.getModifiers());
      KeyBindings.bindKeyCode(
          condition,
          downButton,
          this,
          this,
          MOVE_DOWN_KEY_STROKE.getKeyCode(),
          MOVE_DOWN_KEY_STROKE.getModifiers());
    }
  }

  protected void layoutPanel() {
    // There are two columns and two rows with no gaps. The scroll pane fills and grows in the
    // first cell, and the button bar takes the next cell of the same row.
    setLayout(new MigLayout("insets 0", "[fill, grow]0[]", "[fill, grow]0[]"));
    add(scrollPane);

    if (showButtonBar())
      add(createButtonBar());
  }

  /**
   * A subclass may override this to add its own entries. It runs once, the first time a popup is
   * needed.
   */
  protected void buildPopupMenu(MenuBuilder menuBuilder) {
    // With editing available, Edit comes first, then Remove, then the move
    // items after a separator. Otherwise the move items come first, then a
    // separator, then Remove.
    if (hasEditButton()) {
      menuBuilder.addItem(editMenuItem, MenuBuilder.PRIORITY_BOTTOM);

      if (hasRemoveButton())
        menuBuilder.addItem(removeMenuItem, MenuBuilder.PRIORITY_BOTTOM);

      if (hasMoveButtons()) {
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_BOTTOM);
        menuBuilder.addItem(upMenuItem, MenuBuilder.PRIORITY_BOTTOM);
        menuBuilder.addItem(downMenuItem, MenuBuilder.PRIORITY_BOTTOM);
      }
    } else {
      if (hasMoveButtons()) {
        menuBuilder.addItem(upMenuItem, MenuBuilder.PRIORITY_BOTTOM);
        menuBuilder.addItem(downMenuItem, MenuBuilder.PRIORITY_BOTTOM);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_BOTTOM);
      }

      if (hasRemoveButton())
        menuBuilder.addItem(removeMenuItem, MenuBuilder.PRIORITY_BOTTOM);
    }
  }

  protected boolean showButtonBar() {
    return true;
  }

  /** Derived classes may return false to suppress rendering of the Add button */
  protected boolean hasAddButton() {
    return true;
  }

  /** Derived classes may return false to suppress rendering of the Remove button */
  protected boolean hasRemoveButton() {
    return true;
  }

  /** Derived classes may return true to enable rendering of the Edit button */
  protected boolean hasEditButton() {
    return false;
  }

  /** Derived classes may return false to suppress rendering of the Move-Up & Move-Down buttons */
  protected boolean hasMoveButtons() {
    return true;
  }

  protected void addListeners() {
    if (hasAddButton())
      addButton.addActionListener(this);

    if (hasEditButton()) {
      editButton.addActionListener(this);
      editMenuItem.addActionListener(this);
    }

    if (hasRemoveButton()) {
      removeButton.addActionListener(this);
      removeMenuItem.addActionListener(this);
    }

    if (hasMoveButtons()) {
      upButton.addActionListener(this);
      upMenuItem.addActionListener(this);
      downButton.addActionListener(this);
      downMenuItem.addActionListener(this);
    }

    JComponent listComponent = createListComponent();
    // The check runs on press, release and click, because which of these is the popup trigger
    // depends on the platform.
    listComponent.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        handlePopup(e);
      }

      public void mouseReleased(MouseEvent e) {
        handlePopup(e);
      }

      public void mouseClicked(MouseEvent e) {
        handlePopup(e);
      }
    });
  }

  public Component getOwner() {
    return owner;
  }

  public void setOwner(Component owner) {
    this.owner = owner;
  }

  /**
   * Checks with the user whether it's ok to delete some item(s).
   */
  protected boolean confirmDelete(boolean plural) {
    // With confirmation turned off, deletion goes ahead without asking.
    if (!isConfirmDelete())
      return true;

    String itemLabel = itemName(plural);
    String question = "Really delete the selected " + itemLabel + "?";
    AppContext app = AppContext.getInstance();

    // The question offers Yes and No. Any result other than Yes, including closing the alert,
    // counts as a refusal.
    YesNo result = app.showChoiceAlert(
        this,
        question,
        null,
        YesNo.YES,
        YesNo.NO,
        3);

    return result == YesNo.YES;
  }

  /** Derived classes can override this to suppress delete-confirmation. */
  protected boolean isConfirmDelete() {
    return true;
  }

  /**
   * Events are filtered in this order: a hidden Remove button, then non-trigger events, then
   * points off any item. Only then is the menu built if needed and shown at the mouse point on the
   * clicked component.
   */
  protected void handlePopup(MouseEvent e) {
    // Skip if the panel's remove button is hidden.
    if (hasRemoveButton() && !removeButton.isVisible())
      return;

    // Only respond to popup triggers.
    if (!e.isPopupTrigger())
      return;

    // Only show over list items.
    if (!isOnItem(e.getPoint()))
      return;

    int x = e.getX();
    int y = e.getY();

    // Construct and populate the popup lazily, on first need.
    if (popupMenu == null) {
      popupMenu = new DefaultPopupMenu();

      MenuBuilder menuBuilder = new MenuBuilder();
      buildPopupMenu(menuBuilder);
      menuBuilder.populatePopup(popupMenu);
    }

    // If there ended up being no popup menu items, don't show the popup menu.
    if (popupMenu.getComponentCount() == 0)
      return;

    // This runs only when the menu is about to appear, so a subclass can update item states just
    // before they are seen.
    beforePopup();

    // Show the popup menu.
    popupMenu.show((Component) e.getSource(), x, y);
  }

  /**
   * Returns true if the mouse location is on a list element.
   */
  protected abstract boolean isOnItem(Point mouseLoc);

  /** Implemented by derived classes to perform operations before the popup menu is shown. */
  protected void beforePopup() {
  }

  /** Helper function: are the indices contiguous? */
  protected boolean isContiguous(int[] ix) {
    // Empty input counts as not contiguous. Indices must rise by exactly one in the order given,
    // so {2,3,4} passes while {2,4} and {4,3} fail.
    if (ix.length == 0)
      return false;

    int lastix = -1;
    for (int i : ix) {
      if (lastix != -1 && i != lastix + 1)
        return false;
      lastix = i;
    }

    return true;
  }
}
