/*
 * Edits the ordered list of session triggers on the Triggers tab, adding trigger-specific add,
 * edit, enable and disable actions to the generic editable list, plus loading from and saving to
 * named trigger sets. Add and edit both go through one reused TriggerEditor. Set loading and
 * saving go through a TriggerSetHandler dialog that is built on first use; the sets live in the
 * AppServices registry and are persisted with saveConfig. Every toolbar, popup and keyboard action
 * arrives at actionPerformed, which dispatches on the event source and passes unknown sources to
 * the superclass. Enable and disable changes mark the owning TriggersPanel modified and refresh
 * the button states.
 */
package com.zendeno.frontend.triggers.ui;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.ButtonUtils;
import com.welneria.framework.gui.DropDownButton;
import com.app.ui.EditableListPanel;
import com.app.ui.KeyBindings;
import com.app.ui.ToolButtons;
import com.A.A.B.chooser.DialogMode;
import com.app.common.ui.chooser.Model;
import com.zendeno.frontend.core.AppServices;
import com.zendeno.frontend.core.classpath.Icons;
import com.zendeno.frontend.core.config.JvmRegistry;
import com.zendeno.frontend.triggers.IdentifiedItem;
import com.zendeno.frontend.triggers.Trigger;
import com.zendeno.frontend.triggers.TriggerType;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

@SuppressWarnings("serial")
public class TriggerListPanel extends EditableListPanel<Trigger> {

   private static final Icon CHECKBOX_ICON = FrontendUtil.loadImage("checkbox_16.png");

   /**
    * Alt+plus and Alt+minus serve as accelerators for both the toolbar and the popup
    * enable/disable items, and configureShortcuts binds them as keys.
    */
   private static final KeyStroke ENABLE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, InputEvent.ALT_DOWN_MASK);
   private static final KeyStroke DISABLE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.ALT_DOWN_MASK);

   /**
    * The settings tab that hosts this list. It supplies the parent component for the editor and
    * the settings used to find the set dialog's parent, and it receives markModified calls.
    */
   private TriggersPanel owner;

   private JButton addButton;
   private JButton saveButton;

   private DropDownButton toolbarButton;

   /**
    * These are the toolbar drop-down's items. The popup menu gets its own pair below, because a
    * Swing component can sit in only one container at a time.
    */
   private JMenuItem enableItem;
   private JMenuItem disableItem;
   private JMenuItem enableMenuItem;
   private JMenuItem disableMenuItem;

   /**
    * Created in createComponents and reused for every add and edit. Before each showEditor call it
    * is given the trigger to show, or null for a new one.
    */
   private TriggerEditor editor;
   private TriggerSetHandler triggerSetHandler;


   public TriggerListPanel(TriggersPanel owner) {
      super(owner);

      this.owner = owner;
   }


   // #################################################################################################
   // Event handling

   public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();

      if (src == addButton) {
         addFromSavedSets();
      } else if (src == saveButton) {
         saveAsSet();
      } else if (src == enableItem || src == enableMenuItem) {
         setSelectedEnabled(true);
      } else if (src == disableItem || src == disableMenuItem) {
         setSelectedEnabled(false);
      } else {
         super.actionPerformed(e);
      }
   }


   // #################################################################################################
   // Getters and setters

   public TriggersPanel getOwner() {
      return owner;
   }


   // #################################################################################################
   // Methods

   @Override
   protected void updateButtonStates() {
      // Reads fields that createComponents builds, so it must not run before them.
      super.updateButtonStates();

      List<Trigger> items = getItems();
      int[] selection = getSelectedIndices();

      // Saving a set needs at least one trigger in the list, and the enable/disable drop-down
      // needs a selection.
      saveButton.setEnabled(items.size() > 0);
      toolbarButton.setEnabled(selection.length > 0);

      // Each flag is set if any selected trigger is in that state. Selecting one enabled and one
      // disabled trigger sets both flags, so Enable and Disable are both offered; an all-enabled
      // selection leaves only Disable active.
      boolean hasEnabledItems = false;
      boolean hasDisabledItems = false;
      for (int idx : selection) {
         hasEnabledItems |= items.get(idx).isEnabled();
         hasDisabledItems |= !items.get(idx).isEnabled();
      }

      enableItem.setEnabled(hasDisabledItems);
      enableMenuItem.setEnabled(hasDisabledItems);
      disableItem.setEnabled(hasEnabledItems);
      disableMenuItem.setEnabled(hasEnabledItems);
   }


   // #################################################################################################
   // Superclass overrides

   @Override
   protected void createComponents() {
      super.createComponents();

      addButton = new JButton(Icons.OPEN_ICON);
      addButton.setToolTipText("Add a saved trigger set to the current list of triggers");
      ToolButtons.styleToolButton(addButton);

      saveButton = new JButton(Icons.SAVE_ICON);
      saveButton.setToolTipText("Save a trigger set from the current list of triggers");
      ToolButtons.styleToolButton(saveButton);

      enableItem = new JMenuItem("Enable selected");
      enableItem.setAccelerator(ENABLE_KEY);

      disableItem = new JMenuItem("Disable selected");
      disableItem.setAccelerator(DISABLE_KEY);

      enableMenuItem = new JMenuItem("Enable selected");
      enableMenuItem.setAccelerator(ENABLE_KEY);

      disableMenuItem = new JMenuItem("Disable selected");
      disableMenuItem.setAccelerator(DISABLE_KEY);

      JPopupMenu toolbarMenu = new JPopupMenu();
      toolbarMenu.add(enableItem);
      toolbarMenu.add(disableItem);

      // The button has no text, only the checkbox icon; clicking it opens the enable/disable menu.
      toolbarButton = new DropDownButton(null, CHECKBOX_ICON, toolbarMenu);
      ToolButtons.styleToolButton(toolbarButton);

      editor = new TriggerEditor(this);
   }


   @Override
   protected void registerListeners() {
      super.registerListeners();

      addButton.addActionListener(this);
      saveButton.addActionListener(this);
      enableItem.addActionListener(this);
      disableItem.addActionListener(this);
      enableMenuItem.addActionListener(this);
      disableMenuItem.addActionListener(this);
   }


   @Override
   protected void configureShortcuts() {
      super.configureShortcuts();

      // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Alt+plus and Alt+minus work while focus is
      // anywhere inside this panel. The toolbar items passed here match the enable and disable
      // branches of actionPerformed.
      KeyBindings.createActionBinding(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, enableItem, this, this,
            ENABLE_KEY.getKeyCode(), ENABLE_KEY.getModifiers());
      KeyBindings.createActionBinding(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, disableItem, this, this,
            DISABLE_KEY.getKeyCode(), DISABLE_KEY.getModifiers());
   }


   @Override
   protected ListCellRenderer createCellRenderer() {
      return new TriggerCellRenderer();
   }


   @Override
   protected String getItemLabel(boolean multiple) {
      return multiple ? "triggers" : "trigger";
   }


   @Override
   protected void populatePopupMenu() {
      // The popup has edit and remove, then its own enable/disable pair, then move up and move
      // down, with separators between the groups.
      JPopupMenu menu = getPopupMenu();

      menu.add(getEditMenuItem());
      menu.add(getRemoveMenuItem());
      menu.addSeparator();
      menu.add(enableMenuItem);
      menu.add(disableMenuItem);
      menu.addSeparator();
      menu.add(getMoveUpMenuItem());
      menu.add(getMoveDownMenuItem());
   }


   @Override
   protected boolean isReorderable() {
      return true;
   }


   @Override
   protected Box createToolbar() {
      // The top group holds add, edit, remove and the enable/disable drop-down. Vertical glue
      // takes the spare height, so the set buttons and the move buttons sit at the bottom, with a
      // 10-pixel strut between save and the move pair.
      return ButtonUtils.verticalBox(new Component[] { getAddButton(), getEditButton(), getRemoveButton(),
            toolbarButton, Box.createVerticalGlue(),
            addButton, saveButton, Box.createVerticalStrut(10),
            getMoveUpButton(), getMoveDownButton() }, 0);
   }


   @Override
   protected void addItem() {
      // Null asks the editor for a new trigger. After a dialog that is not canceled, the result is
      // appended at the end and selected.
      editor.setTrigger(null);
      editor.showEditor(owner.getComponent());

      if (!editor.isCanceled()) {
         Trigger trigger = editor.getTrigger();

         appendItem(trigger);
         selectItem(trigger);
      }
   }


   @Override
   protected void editItem() {
      int[] index = getSelectedIndices();
      // Editing works on exactly one trigger; an empty or multiple selection does nothing.
      if (index.length != 1) {
         return;
      }

      int i = index[0];

      editor.setTrigger(getItems().get(i));
      editor.showEditor(owner.getComponent());

      if (!editor.isCanceled()) {
         Trigger trigger = editor.getTrigger();
         // Clears the description cache before the edited trigger goes back into the list, where
         // the renderers display getDescription().
         trigger.clearCachedDescription();

         // The edited trigger is written back at the same index i, so the list order is kept.
         replaceItem(trigger, i);
      }
   }


   private void setSelectedEnabled(boolean enabled) {
      List<Trigger> items = getItems();
      int[] selection = getSelectedIndices();

      // Triggers are changed in place, so each one is refreshed to repaint its row.
      for (int idx : selection) {
         Trigger trigger = items.get(idx);
         trigger.setEnabled(enabled);
         refreshItem(trigger);
      }

      owner.markModified();
      // Needed because whether Enable or Disable is available depends on the enabled flags just
      // changed.
      updateButtonStates();
   }


   private void addFromSavedSets() {
      // OPEN mode, which TriggerSetHandler labels as Add.
      Model<IdentifiedItem> chooser = findSavedSets(DialogMode.OPEN);

      if (chooser.isCanceled()) {
         return;
      }

      // This is the size before appending, which is the index the first added trigger will get.
      // With 3 triggers listed, new ones land at 3, 4 and so on; the last one is selected and
      // index 3 is scrolled into view.
      int lastIndex = getItems().size();
      Trigger lastTrigger = null;

      for (Trigger trigger : chooser.getSelection().getTriggers()) {
         TriggerType type = TriggerType.fromTrigger(trigger);
         // single-instance trigger types are not added a second time
         if (type.isSingleton() && containsItem(type)) {
            continue;
         }

         // A copy is appended, not the trigger object held by the saved set.
         Trigger clone = trigger.copy();

         lastTrigger = clone;
         appendItem(clone);
      }

      // Stays null when the set was empty or every trigger was skipped as a duplicate singleton;
      // nothing is selected then.
      if (lastTrigger != null) {
         selectItem(lastTrigger);
         ensureIndexVisible(lastIndex);
      }
   }


   /**
    * Scans the list linearly and compares each trigger's type by identity.
    */
   private boolean containsItem(TriggerType trigger) {
      for (Trigger t : getItems()) {
         if (TriggerType.fromTrigger(t) == trigger) {
            return true;
         }
      }

      return false;
   }


   private void saveAsSet() {
      Model<IdentifiedItem> chooser = findSavedSets(DialogMode.SAVE);

      if (chooser.isCanceled()) {
         return;
      }

      AppServices services = AppServices.getInstance();

      IdentifiedItem set = chooser.getSelection();
      String name = chooser.getName();
      // A new set is created when nothing was picked or the typed name differs from the picked
      // set's name. Picking Default and typing Debug adds a new Debug set and leaves Default
      // untouched; a matching name overwrites the existing set.
      if (set == null || !set.getName().equals(name)) {
         set = new IdentifiedItem();
         set.setName(chooser.getName());
         services.getRegistry().getTriggerSets().add(set);
      } else {
         set.getTriggers().clear();
      }

      // Stores the current list as the set's triggers, then persists the whole configuration.
      set.setTriggers(getItemList());
      services.saveConfig();
   }


   private Model<IdentifiedItem> findSavedSets(DialogMode mode) {
      // Built on first use and reused afterwards.
      if (triggerSetHandler == null) {
         triggerSetHandler = new TriggerSetHandler(owner.getSettings().getParentDialog());
      }

      AppServices services = AppServices.getInstance();

      JvmRegistry registry = services.getRegistry();
      List<IdentifiedItem> sets = registry.getTriggerSets();

      Model<IdentifiedItem> chooser = triggerSetHandler.showDialog(mode, sets);
      // When the handler reports a change, its entries replace the registry's set list and the
      // configuration is saved. This runs before callers check isCanceled, so it takes effect even
      // when the dialog is canceled.
      if (triggerSetHandler.isChanged()) {
         registry.setTriggerSets(chooser.getEntries());
         services.saveConfig();
      }

      return chooser;
   }

}
