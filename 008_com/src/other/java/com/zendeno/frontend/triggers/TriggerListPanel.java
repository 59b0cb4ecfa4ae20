/*
 * Shows and edits the session's triggers as a saved list whose groups are trigger sets, read from
 * and written to the shared analysis session. It adds enable and disable commands to the generic
 * saved-list panel. These are reached from a toolbar popup button, the list's menu and Alt+plus /
 * Alt+minus shortcuts, and every route goes through actionPerformed to setSelectedEnabled.
 * updateMenuState recomputes which commands apply to the current selection. prepareItem refuses a
 * second trigger of a one-shot type.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.savedlist.ItemEditorDialog;
import com.zendeno.frontend.savedlist.SavedListPanel;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerGroup;
import com.zendeno.trigger.TriggerType;
import com.sylanex.widgets.ButtonIcons;
import com.sylanex.widgets.ComponentBoxes;
import com.sylanex.gui.items.ItemManager;
import com.sylanex.widgets.KeyBindingHelper;
import com.sylanex.gui.widgets.menus.MenuBuilder;
import com.sylanex.gui.widgets.MenuButton;
import com.zendeno.model.AnalysisCache;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

public class TriggerListPanel extends SavedListPanel<Trigger, TriggerGroup> {
  private MenuButton popupButton;
  private static final Icon CHECKBOX_ICON = GuiHelper.loadIcon("checkbox_16.png");
  private JMenuItem enableItem;
  private JMenuItem disableItem;
  private JMenuItem popupEnableItem;
  private JMenuItem popupDisableItem;

  private static final KeyStroke ENABLE_SHORTCUT =
      KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, KeyEvent.ALT_DOWN_MASK);

  private static final KeyStroke DISABLE_SHORTCUT =
      KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.ALT_DOWN_MASK);

  public TriggerListPanel(TriggerSettingsPage owner) {
    super(owner);
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    // The toolbar-popup item and the list-menu item for the same command share one handler. Any
    // other source falls back to the base panel's actions.
    if (source == enableItem || source == popupEnableItem) setSelectedEnabled(true);
    else if (source == disableItem || source == popupDisableItem) setSelectedEnabled(false);
    else super.actionPerformed(e);
  }

  protected void updateMenuState() {
    super.updateMenuState();
    List<Trigger> items = getVisibleItems();
    // Selected indices refer to the visible (filtered) list, so they are resolved against
    // getVisibleItems and not against the full trigger list.
    int[] indices = getSelectedIndices();
    popupButton.setEnabled(indices.length > 0);

    boolean anyEnabled = false;
    boolean anyDisabled = false;
    // With two triggers selected, one enabled and one disabled, both flags become true, so Enable
    // and Disable are both offered. With nothing selected, both stay false and both commands are
    // greyed.
    for (int index : indices) {
      anyEnabled |= items.get(index).isEnabled();
      anyDisabled |= !items.get(index).isEnabled();
    }

    enableItem.setEnabled(anyDisabled);
    popupEnableItem.setEnabled(anyDisabled);
    disableItem.setEnabled(anyEnabled);
    popupDisableItem.setEnabled(anyEnabled);
  }

  protected void createActions() {
    super.createActions();
    // Each command is built twice because a Swing menu item can sit in only one parent. The first
    // pair goes into the popup button's menu, and the "popup" pair is added to the list menu in
    // populateMenu.
    enableItem = new JMenuItem("Enable selected");
    enableItem.setAccelerator(ENABLE_SHORTCUT);
    disableItem = new JMenuItem("Disable selected");
    disableItem.setAccelerator(DISABLE_SHORTCUT);
    popupEnableItem = new JMenuItem("Enable selected");
    popupEnableItem.setAccelerator(ENABLE_SHORTCUT);
    popupDisableItem = new JMenuItem("Disable selected");
    popupDisableItem.setAccelerator(DISABLE_SHORTCUT);

    JPopupMenu m = new JPopupMenu();
    m.add(enableItem);
    m.add(disableItem);
    popupButton = new MenuButton(null, CHECKBOX_ICON, m);
    ButtonIcons.install(popupButton);
  }

  protected void registerListeners() {
    super.registerListeners();
    enableItem.addActionListener(this);
    disableItem.addActionListener(this);
    popupEnableItem.addActionListener(this);
    popupDisableItem.addActionListener(this);
  }

  protected void bindShortcuts() {
    super.bindShortcuts();
    int focusCondition = 1;
    KeyBindingHelper.bindAccelerator(focusCondition, enableItem, this, this, ENABLE_SHORTCUT.getKeyCode(),
        ENABLE_SHORTCUT.getModifiers());
    KeyBindingHelper.bindAccelerator(focusCondition, disableItem, this, this,
        DISABLE_SHORTCUT.getKeyCode(), DISABLE_SHORTCUT.getModifiers());
  }

  protected ListCellRenderer createListRenderer() {
    return new TriggerRenderer();
  }

  protected String getEntryLabel(boolean upperCase) {
    return upperCase ? "triggers" : "trigger";
  }

  protected void populateMenu(MenuBuilder menu) {
    super.populateMenu(menu);
    menu.addItem(popupEnableItem, MenuBuilder.SECTION);
    menu.addItem(popupDisableItem, MenuBuilder.SECTION);
    menu.addSeparator(MenuBuilder.SECTION);
  }

  protected Box createToolbar() {
    return ComponentBoxes.createRow(new Component[]{getHeader(), getSearchField(), getFilterBox(), popupButton,
        Box.createVerticalGlue(), getAddButton(), getSaveButton(), Box.createVerticalStrut(10), getDeleteButton(),
        getEditButton()}, 0);
  }

  /**
   * Changes every selected visible trigger and redraws each one. It then refreshes the list and
   * recomputes menu state, so the enable/disable commands reflect the new flags at once.
   */
  private void setSelectedEnabled(boolean enabled) {
    List<Trigger> items = getVisibleItems();
    int[] indices = getSelectedIndices();
    for (int index : indices) {
      Trigger trigger = items.get(index);
      trigger.setEnabled(enabled);
      refreshItem(trigger);
    }
    refreshItems();
    updateMenuState();
  }

  protected void onItemEdited(Trigger item) {
    super.onItemEdited(item);
    // The cached description is reset after the base handling of the edited item.
    item.resetDescription();
  }

  protected String getItemTypeName() {
    return "trigger set";
  }

  protected ItemEditorDialog<Trigger> createEditor() {
    return new TriggerWizard(this);
  }

  protected ItemManager<TriggerGroup> createChooser() {
    // The set chooser is parented to the dialog of the window that hosts this panel.
    return new TriggerSetManager(getContext().getWindow().getDialog());
  }

  protected List<TriggerGroup> getItems() {
    // Trigger sets live in the session of the AnalysisCache singleton, so this panel reads the
    // same list that setItems replaces.
    return AnalysisCache.getInstance().getSession().getTriggerSets();
  }

  protected void setItems(List<TriggerGroup> items) {
    AnalysisCache.getInstance().getSession().setTriggerSets(items);
  }

  /**
   * Returns null when the trigger's type is one-shot and a trigger of that type is already
   * visible. Otherwise it returns a copy, so the list never holds the caller's instance.
   */
  protected Trigger prepareItem(Trigger trigger) {
    TriggerType kind = TriggerType.typeOf(trigger);
    if (kind.isOneShot() && hasKind(kind)) return null;
    else return trigger.copy();
  }

  private boolean hasKind(TriggerType kind) {
    // Only the visible items are scanned, so a trigger hidden by the current filter is not
    // counted.
    for (Trigger trigger : getVisibleItems())
      if (TriggerType.typeOf(trigger) == kind) return true;
    return false;
  }

  protected TriggerGroup createItem() {
    return new TriggerGroup();
  }
}
