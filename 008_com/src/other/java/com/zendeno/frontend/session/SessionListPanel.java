/*
 * List editor for FilterSettings sessions, built on ItemListPanel, that adds copy and start
 * actions to the toolbar and context menu, plus an Alt+C binding for copy. Copy, start and edit
 * act only when exactly one row is selected. Changes reach ConfigManager through refreshSessions,
 * which stores the current list and saves the config. Additions and removals only set
 * reloadPending, which the owning OpenSessionPanel acts on when its dialog hides, while a copy and
 * each showing of the list save at once. The owner panel must be an OpenSessionPanel, because edit
 * and start cast to it.
 */
package com.zendeno.frontend.session;

import com.zendeno.frontend.startcenter.SessionCellRenderer;
import com.sylanex.widgets.ButtonIcons;
import com.sylanex.widgets.ComponentBoxes;
import com.sylanex.ui.widgets.ItemListPanel;
import com.welneria.framework.gui.KeyBindings;
import com.sylanex.ui.util.SessionCopier;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.config.ConfigManager;
import com.zendeno.model.FilterSettings;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

public class SessionListPanel extends ItemListPanel<FilterSettings>
{
  /**
   * The same stroke appears in the copy tooltip and is bound in registerKeyBindings.
   */
  private static final KeyStroke copyShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.ALT_DOWN_MASK);

  private static final Icon copyIcon = GuiHelper.loadIcon("copy_16.png");
  private static final Icon startIcon = GuiHelper.loadIcon("start_session_16.png");

  private JButton copyButton;
  private JMenuItem copyItem, startItem;

  // Set when sessions were added or removed since the list was last set.
  private boolean reloadPending = false;

  public SessionListPanel(OpenSessionPanel sessionPanel)
  {
    super(sessionPanel);
  }

  @Override
  public void setItems(List<? extends FilterSettings> sessions)
  {
    super.setItems(sessions);
    // A list just loaded from the config matches what is stored, so no save is pending.
    reloadPending = false;
  }

  /**
   * Saves the sessions if any were added or removed.
   */
  public void reloadIfPending()
  {
    if (reloadPending)
      refreshSessions();
  }

  public FilterSettings getSelectedSession()
  {
    // Returns null when nothing is selected or more than one row is selected.
    int[] selection = getSelectedIndices();
    if (selection.length == 1)
      return getItems().get(selection[0]);
    else
      return null;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    if (source == copyButton || source == copyItem)
      copySession();
    else if (source == startItem)
      startSession();
    else
      super.actionPerformed(e);
  }

  @Override
  protected void updateActionStates()
  {
    super.updateActionStates();

    // Copy and start need a single selected row, the same rule that copySession and onActivate
    // check.
    boolean selectionPresent = getSelectedIndices().length == 1;

    copyButton.setEnabled(selectionPresent);
    copyItem.setEnabled(selectionPresent);
    startItem.setEnabled(selectionPresent);

    getSessionPanel().setActionsEnabled(false);
  }

  @Override
  protected String getItemLabel(boolean plural)
  {
    return plural ? "sessions" : "session";
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();

    copyButton = new JButton(copyIcon);
    copyButton.setToolTipText("Copy the selected session" + KeyBindings.formatKeyStroke(copyShortcut));
    ButtonIcons.apply(copyButton);

    copyItem = new JMenuItem("Copy", copyIcon);

    startItem = new JMenuItem("Start", startIcon);
  }

  @Override
  protected void addListeners()
  {
    super.addListeners();

    copyButton.addActionListener(this);

    copyItem.addActionListener(this);
    startItem.addActionListener(this);
  }

  @Override
  protected void registerKeyBindings()
  {
    super.registerKeyBindings();

    // The key code and modifiers come from copyShortcut, so changing that constant changes both
    // the binding and the tooltip text.
    KeyBindings.bindKeyCode(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, copyButton, this, this, copyShortcut.getKeyCode(), copyShortcut.getModifiers());
  }

  @Override
  protected Box createToolbar()
  {
    // Glue divides the row into two groups: new, copy and edit, then remove and help.
    return ComponentBoxes.createRow(new Component[] {
        createNewButton(),
        copyButton,
        createEditButton(),
        Box.createVerticalGlue(),
        createRemoveButton(),
        createHelpButton()
    }, 0);
  }

  @Override
  protected void populateMenu(MenuBuilder menuBuilder)
  {
    // The menu follows the toolbar order, and start is set apart at the end behind a separator.
    menuBuilder.addItem(createNewItem(), MenuBuilder.PRIORITY_NORMAL);
    menuBuilder.addItem(copyItem, MenuBuilder.PRIORITY_NORMAL);
    menuBuilder.addItem(createEditItem(), MenuBuilder.PRIORITY_NORMAL);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    menuBuilder.addItem(createRemoveItem(), MenuBuilder.PRIORITY_NORMAL);
    menuBuilder.addItem(createHelpItem(), MenuBuilder.PRIORITY_NORMAL);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    menuBuilder.addItem(startItem, MenuBuilder.PRIORITY_NORMAL);
  }

  @Override
  protected ListCellRenderer createCellRenderer()
  {
    return new SessionCellRenderer();
  }

  @Override
  protected boolean isMultiSelect()
  {
    return false;
  }

  @Override
  protected boolean isSearchable()
  {
    return true;
  }

  @Override
  protected void onShown()
  {
    super.onShown();
    // Each time the list is shown, its current items are written back to the config and saved.
    refreshSessions();
  }

  @Override
  protected void onEditSelected()
  {
    int[] selection = getSelectedIndices();
    if (selection.length != 1)
      return;

    FilterSettings session = getItems().get(selection[0]);
    // Make sure the session is selected and visible in the list.
    select(session);

    // The editor's result is ignored, and the list is repainted either way so that a renamed
    // session shows its new name.
    getSessionPanel().editSessionSettings(session);
    refreshView();
  }

  @Override
  protected void onItemAdded()
  {
    // An addition is not saved here; reloadIfPending saves it when the dialog hides, unless
    // setItems reloads the list first.
    reloadPending = true;

    super.onItemAdded();
  }

  @Override
  protected void onItemRemoved()
  {
    reloadPending = true;

    super.onItemRemoved();
  }

  @Override
  protected void onActivate()
  {
    // Activating a row starts a session only when exactly one row is selected.
    if (getSelectedIndices().length == 1)
      startSession();
  }

  private void startSession()
  {
    // The owner panel passes the request to its listener as an action event.
    getSessionPanel().triggerStart();
  }

  private void copySession()
  {
    int[] indices = getSelectedIndices();
    if (indices.length != 1)
      return;

    FilterSettings current = getItems().get(indices[0]);

    // The copy starts from reset defaults and gets a generated unique name, then takes the
    // original's key; SessionCopier receives "Copy of " plus the display name, the copy and the
    // current item list.
    FilterSettings copy = new FilterSettings();
    copy.reset();
    String name = copy.generateUniqueName();

    copy.setKey(current.getKey());

    copy.setName(name);

    SessionCopier.copy("Copy of " + copy.getDisplayName(), copy, getItems());

    addItem(copy);

    // The new copy is selected, and it is saved at once through refreshSessions rather than
    // waiting for the dialog to hide.
    select(copy);

    refreshSessions();
  }

  private void refreshSessions()
  {
    // The whole stored session list is replaced with this panel's list, and then the config is
    // written out.
    ConfigManager analysisCache = ConfigManager.getInstance();

    analysisCache.setSessions(getSessionList());

    analysisCache.saveConfig();
  }

  private OpenSessionPanel getSessionPanel()
  {
    return (OpenSessionPanel)getOwnerPanel();
  }
}
