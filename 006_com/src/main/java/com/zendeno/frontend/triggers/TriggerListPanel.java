/*
 * Lists the triggers of the current session on top of the SavedItemsPanel base class and adds
 * enable and disable actions. These actions appear in a dropdown toolbar button, in the menu and
 * as key bindings, and their enabled state follows the current selection. Saved trigger sets are
 * read from and written to the application-wide options store in ConfigStore and are loaded or
 * saved through a TriggerSetListPanel dialog. Imported items pass through adoptItem and
 * filterTrigger, which may refuse them or replace them with copies.
 */
package com.zendeno.frontend.triggers;

import com.welneria.framework.templates.TemplateDialogBase;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyBindings2;
import com.welneria.framework.gui.DropdownButton;
import com.welneria.framework.gui.quicksearch.HighlightRenderer;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.util.ModelObject;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.triggers.editor.ItemSelectionDialog;
import com.zendeno.frontend.settings.triggers.editor.SavedItemsPanel;
import com.zendeno.frontend.settings.triggers.actions.DisableTriggerAction;
import com.zendeno.frontend.settings.triggers.actions.EnableTriggerAction;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.SessionConfigBase;
import com.zendeno.trigger.Trigger;
import com.zendeno.trigger.TriggerSet;
import com.zendeno.trigger.TriggerType;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

/**
 * List panel that displays all triggers that are created for the current session.
 */
public class TriggerListPanel extends SavedItemsPanel {

  private static final Icon checkboxIcon=FrontendUtil.loadImage("checkbox_16.png");

  /**
   * A dropdown button whose popup holds the enable and disable actions.
   */
  private DropdownButton toolbar;

  private EnableTriggerAction enableAction;
  private DisableTriggerAction disableAction;

  public TriggerListPanel(TriggersTab owner) {
    super(owner);
  }

  @Override
  protected void updateState() {
    // Needs toolbar and both actions to exist already; they are created in initScrollPane and
    // initActions.
    super.updateState();
    List l=getItemsView();
    int[] selection=getSelectedIndices();
    toolbar.setEnabled(selection.length>0);
    boolean hasSelectedEnabled=false;
    boolean hasSelectedDisabled=false;
    // Example: if one enabled and one disabled trigger are selected, both actions are enabled.
    // With nothing selected the loop does not run, so the toolbar and both actions are disabled.
    for (int sel : selection) {
      hasSelectedEnabled|=((Trigger)l.get(sel)).isEnabled();
      hasSelectedDisabled|=!((Trigger)l.get(sel)).isEnabled();
    }
    enableAction.setEnabled(hasSelectedDisabled);
    disableAction.setEnabled(hasSelectedEnabled);
  }

  @Override
  protected void initActions() {
    super.initActions();
    enableAction=new EnableTriggerAction(this);
    disableAction=new DisableTriggerAction(this);
  }

  @Override
  protected void initScrollPane() {
    super.initScrollPane();

    JPopupMenu menu=new JPopupMenu();
    menu.add(enableAction);
    menu.add(disableAction);
    // Has no text, only the checkbox icon; clicking it opens the enable/disable menu.
    toolbar=new DropdownButton(null,checkboxIcon,menu);
    IconLoader.styleToolbarButton(toolbar);
  }

  @Override
  protected void registerActions() {
    super.registerActions();

    // Both actions are bound with the same index value 1.
    int i=1;
    KeyBindings2.bindAccelerator(i,this,enableAction);
    KeyBindings2.bindAccelerator(i,this,disableAction);
  }

  @Override
  protected HighlightRenderer createRenderer() {
    return new TriggerDetailRenderer();
  }

  @Override
  public String getItemLabel(boolean plural) {
    return plural ? "triggers" : "trigger";
  }

  @Override
  protected void buildMenuItems(MenuBuilder builder) {
    super.buildMenuItems(builder);
    builder.addAction(enableAction,MenuBuilder.PRIORITY_NORMAL);
    builder.addAction(disableAction,MenuBuilder.PRIORITY_NORMAL);
    builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
  }

  @Override
  protected void populateToolbar(ButtonBarBuilder builder) {
    super.populateToolbar(builder);
    builder.addButton(toolbar,ButtonBarBuilder.PRIORITY_HIGH);
    builder.addButton(getAddButton(),ButtonBarBuilder.PRIORITY_LOW);
    builder.addButton(getSaveButton(),ButtonBarBuilder.PRIORITY_LOW);
    builder.addGlue(ButtonBarBuilder.PRIORITY_LOW);
  }

  public void enableSelected() {
    setSelectedEnabled(true);
  }

  public void disableSelected() {
    setSelectedEnabled(false);
  }

  /**
   * Used by enableSelected and disableSelected. It changes the flag on every selected trigger,
   * reselects each one, then reloads the view and recomputes the action state, so the dropdown
   * reflects the new flags at once.
   */
  private void setSelectedEnabled(boolean value) {
    List l=getItemsView();
    int[] selection=getSelectedIndices();
    for (int sel : selection) {
      Trigger trigger=(Trigger)l.get(sel);
      trigger.setEnabled(value);
      selectItem(trigger);
    }
    onReload();
    updateState();
  }

  protected void onTriggerAdded(Trigger trigger) {
    // The base class adds the item first; after that the trigger's cached description is cleared.
    super.onItemAdded(trigger);
    trigger.clearCachedDescription();
  }

  @Override
  protected String getItemKind() {
    return "trigger set";
  }

  @Override
  protected ItemSelectionDialog createDialog() {
    return new TriggerEditDialog(this);
  }

  @Override
  protected TemplateDialogBase createFileHandler() {
    return new TriggerSetListPanel(getOwner().getParentWindow());
  }

  @Override
  protected List getItems2() {
    // Reads the trigger sets from the global options store, not from the session being edited.
    return ConfigStore.getInstance().getOptionsStore().getTriggerSets();
  }

  @Override
  protected void setItems2(List sessions) {
    ConfigStore.getInstance().getOptionsStore().setTriggerSets(sessions);
  }

  /**
   * Returns null to refuse an import. A single-use type is refused if a trigger of that type
   * already exists, so the list holds at most one. Any other trigger is copied, so the source is
   * not shared.
   */
  protected Trigger filterTrigger(Trigger source) {
    TriggerType type=TriggerType.findByTrigger(source);
    // Example: when a single-use type is imported and the list already holds one trigger of that
    // type, the import returns null. A single-use type that is not yet present is copied like any
    // other.
    if ((type.isSingleUse())&&(hasTriggerOfType(type))) {
      return null;  // don't import a second trigger
    }
    else return source.copyTrigger();
  }

  private boolean hasTriggerOfType(TriggerType type) {
    // Scans the current item view and stops at the first trigger whose type matches.
    for (Object item : getItemsView()) {
      Trigger trigger=(Trigger)item;
      if (TriggerType.findByTrigger(trigger)==type) {
        return true;
      }
    }
    return false;
  }

  protected TriggerSet createTriggerSet() {
    return new TriggerSet();
  }

  @Override
  protected void onItemAdded(ModelObject item2) {
    // Casts the added model object and routes it through onTriggerAdded, the single place where
    // added triggers are handled.
    Trigger trigger=(Trigger)item2;
    onTriggerAdded(trigger);
  }

  @Override
  protected SessionConfigBase createItem() {
    return createTriggerSet();
  }

  @Override
  protected ModelObject adoptItem(ModelObject value) {
    // Every imported value goes through filterTrigger, so a null result refuses the import.
    Trigger trigger=(Trigger)value;
    return filterTrigger(trigger);
  }

}
