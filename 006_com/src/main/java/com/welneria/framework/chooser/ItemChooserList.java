/*
 * A list view of Settings items for ItemChooserDialog, with a "Save as" name field that is visible
 * only in SAVE mode. A single selection copies the item's name into the field and re-evaluates the
 * dialog's primary button. Typing in the field schedules the same refresh through ListRefresher,
 * and focusing the field clears the selection. Activating an entry goes through the dialog's
 * cancel() path. Renaming marks the dialog dirty through onReload(). Name lookups compare exact,
 * case-sensitive strings against getItemsView().
 */
package com.welneria.framework.chooser;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.OptionDialogs;
import com.welneria.framework.gui.list.selection.JListView;
import com.welneria.framework.gui.quicksearch.HighlightRenderer;
import com.welneria.framework.platform.StringUtils;

import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

public class ItemChooserList extends JListView
{
   private JLabel saveAsLabel;
   /**
    * Holds the typed save name; getTypedName() trims it, and the OK-button rule, the overwrite
    * check and the result all read it from there.
    */
   private JTextField nameField;

   public ItemChooserList(ItemChooserDialog owner)
   {
      super(owner);
   }

   @Override
   protected HighlightRenderer createRenderer()
   {
      return new ItemListCellRenderer(getOwner());
   }

   @Override
   protected String getEditButtonLabel()
   {
      return "Rename";
   }

   @Override
   protected void initScrollPane()
   {
      super.initScrollPane();

      nameField = new JTextField();
      // Listeners and layout attach to this same instance later, so it is created here along with
      // the scroll pane.
      nameField.setName("name");
   }

   @Override
   public void valueChanged(ListSelectionEvent e)
   {
      super.valueChanged(e);
      int[] a = this.getSelectedIndices();
      // The name is copied only for exactly one selected index; when the selection is cleared, the
      // field keeps its text.
      if (a.length == 1)
      {
         nameField.setText(((Settings)getItemsView().get(a[0])).getName());
      }

      // Runs on every selection change, including clearing, so OPEN mode disables the primary
      // button once nothing is selected.
      getOwner().updateOkButton();
   }

   @Override
   protected void addMouseListeners()
   {
      super.addMouseListeners();
      nameField.addKeyListener(new NameFieldKeyListener(this));
      nameField.addFocusListener(new NameFieldFocusListener(this));
   }

   final void scheduleUpdate()
   {
      // The refresh is queued rather than run at once, so it reads the field after the key event
      // has been applied.
      SwingUtilities.invokeLater(new ListRefresher(this));
   }

   @Override
   protected void layoutComponents()
   {
      super.layoutComponents();

      saveAsLabel = new JLabel("Save as: ");
      // "split 2" puts the label and the field on one new row; with "hidemode 2", when they are
      // hidden they take no size and no gaps.
      add(saveAsLabel, "newline, split 2, gaptop 3, hidemode 2");
      add(nameField, "gaptop 3, hidemode 2, grow");
   }

   @Override
   protected boolean isMultiSelectAllowed()
   {
      return false;
   }

   @Override
   protected boolean isSelectionRequired()
   {
      return true;
   }

   @Override
   public String getItemLabel(boolean plural)
   {
      return getOwner().getItemName(plural);
   }

   @Override
   protected void activateSelection()
   {
      // Activation takes the same route as the primary action, including the overwrite question in
      // SAVE mode.
      getOwner().cancel();
   }

   @Override
   protected void onReset()
   {
      Settings s = (Settings) getSingleSelectedItem();
      if (s == null)
         return;

      String name = getItemLabel(false);
      // The trailing spaces widen the prompt line, which widens the input dialog.
      name = "Please enter a name for the selected " + name + ":" + "                                           ";
      String newName = (String) OptionDialogs.showInputDialog(
         getOwner(), name, "Rename " + StringUtils.capitalizeWords(getItemLabel(false)),
         -1, IconLoader.editIcon32, null, s.getName());

      // A null answer leaves the item's name unchanged.
      if (newName != null)
      {
         s.setName(newName);
         notifyItemChanged(this.getItemsView().indexOf(s));
      }

      // This is reached whether or not a new name was entered, so a cancelled rename still marks
      // the dialog dirty.
      onReload();
   }

   @Override
   public void onReload()
   {
      getOwner().markDirty();
   }

   protected ItemChooserDialog getOwner()
   {
      return (ItemChooserDialog)getTarget();
   }

   public void updateSaveControls()
   {
      boolean isSave = getOwner().getMode() == ChooserMode.SAVE;
      nameField.setVisible(isSave);
      saveAsLabel.setVisible(isSave);
   }

   public void focusForMode()
   {
      // SHOW mode and any other mode leave focus where it is.
      switch (getOwner().getMode())
      {
         case OPEN:
            this.createView().requestFocus();
            break;
         case SAVE:
            nameField.requestFocus();
            break;
         default:
            break;
      }
   }

   public String getTypedName()
   {
      return nameField.getText().trim();
   }

   public boolean isNameTaken()
   {
      String s = getTypedName();
      for (Iterator iterator = getItemsView().iterator(); iterator.hasNext();)
      {
         Settings r = (Settings)iterator.next();
         // The trimmed typed text is compared exactly, so "Report" and "report" count as different
         // names.
         if (s.equals(r.getName()))
            return true;
      }

      return false;
   }

   public Settings findItem(String name)
   {
      for (Iterator iterator = getItemsView().iterator(); iterator.hasNext();)
      {
         Settings r = (Settings)iterator.next();
         if (r.getName().equals(name))
            return r;
      }

      return null;
   }
}
