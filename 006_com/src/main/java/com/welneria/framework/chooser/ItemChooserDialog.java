/*
 * An abstract OK/cancel dialog for picking, naming or managing a list of Settings items, in one of
 * three modes. showDialog() applies the mode and items, shows the dialog and, once setVisible
 * returns, builds a ChooserResult from the list's selection and typed name. The mode decides the
 * title, the primary button's text and when that button is enabled. Subclasses supply the item
 * wording and the cell icon, and can replace the list through createList(). Renames in the list
 * mark the dialog dirty.
 */
package com.welneria.framework.chooser;

import com.welneria.framework.AppFramework;
import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.platform.StringUtils;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class ItemChooserDialog extends OkCancelDialog
{
   private static final int WIDTH = 400;
   private static final int HEIGHT = 400;

   /**
    * Built by createList() inside createButtons(); ChooserShowListener and ListRefresher reach it
    * through this package-private field.
    */
   ItemChooserList list;

   private ChooserMode mode = ChooserMode.OPEN;
   /**
    * Cleared for every showing in setUp() and set by markDirty(), which the list calls after a
    * rename attempt.
    */
   private boolean dirty;

   public ItemChooserDialog(AppDialog owner)
   {
      super(owner);
      buildDialog();
   }

   public ItemChooserDialog(AppFrame owner)
   {
      super(owner);
      buildDialog();
   }

   /**
    * Supplies the item wording used in titles, the overwrite question and the list's labels.
    */
   protected abstract String getItemName(boolean plural);
   /**
    * Despite its name, this icon is what ItemListCellRenderer puts beside every list entry.
    */
   protected abstract Icon getDialogTitle();

   public ChooserResult showDialog(ChooserMode mode, List r)
   {
      // setUp() must come first so the title, items and button state are ready before the dialog
      // appears; the result is read only after setVisible returns.
      setUp(mode, r);
      setVisible(true);
      return getResult();
   }

   private ChooserResult getResult()
   {
      if (isConfirmed())
      {
         return new ChooserResult(null, null, list.getItems());
      }
      else
      {
         Settings r = (Settings) list.getSelectedItem();
         String name = list.getTypedName();

         // With nothing selected, for example after the name field took focus and cleared the
         // selection, the item whose name equals the typed name is used; it stays null for a new
         // name.
         if (r == null)
         {
            r = list.findItem(name);
         }

         return new ChooserResult(name, r, list.getItems());
      }
   }

   private void setUp(ChooserMode mode, List r)
   {
      this.mode = mode;

      dirty = false;

      list.setItems(r);
      // This must follow the mode assignment above, because updateSaveControls() reads getMode()
      // to show or hide the name field.
      list.updateSaveControls();

      String s = getModeName(mode);
      // SHOW mode titles use the plural item name; the other modes join the mode name with the
      // singular one.
      if (mode == ChooserMode.SHOW)
      {
         setTitle("Manage Existing " + StringUtils.capitalizeWords(getItemName(true)));
      }
      else
      {
         setTitle(StringUtils.capitalizeWords(s + " " + getItemName(false)));
      }

      // The primary button is labelled with getModeName(), so a subclass can relabel it without
      // touching the title logic.
      getPrimaryButton().setText(s);
      updateOkButton();
   }

   public ChooserMode getMode()
   {
      return mode;
   }

   public void markDirty()
   {
      dirty = true;
   }

   public boolean isDirty()
   {
      return dirty;
   }

   @Override
   protected String getDialogTitle2()
   {
      return "";
   }

   @Override
   protected int getContentWidth()
   {
      return WIDTH;
   }

   @Override
   protected int getContentHeight()
   {
      return HEIGHT;
   }

   @Override
   protected void createButtons()
   {
      super.createButtons();
      list = createList();
   }

   @Override
   protected void addListeners()
   {
      super.addListeners();
      // The listener refocuses the list or the name field each time the dialog is shown, not only
      // the first time.
      addComponentListener(new ChooserShowListener(this));
   }

   protected ItemChooserList createList()
   {
      return new ItemChooserList(this);
   }

   @Override
   protected JComponent createContent()
   {
      JPanel panel = new JPanel(new MigLayout("insets 3", "[fill, grow]", "[fill, grow]"));
      panel.add(list);
      return panel;
   }

   @Override
   protected void cancel()
   {
      String name = getItemName(false);
      // In SAVE mode a typed name equal to an existing item's name triggers an overwrite question;
      // answering NO returns before super.cancel(), so the dialog stays open.
      if (mode == ChooserMode.SAVE && list.isNameTaken())
      {
         String s = StringUtils.capitalize(StringUtils.indefiniteArticle(name)) +
            " " + name + " with the selected name already exists. Do you want to overwrite it?";
         YesNo yn = AppFramework.getInstance().askOption(this, s, YesNo.YES, YesNo.NO, 3);
         if (yn == YesNo.NO)
            return;
      }

      super.cancel();
   }

   protected void updateOkButton()
   {
      boolean b;
      // OPEN needs a selected item, SAVE needs a typed name that is not blank after trimming (a
      // name of three spaces leaves the button disabled), and SHOW is always enabled.
      switch (mode)
      {
         case OPEN:
            b = list.getSelectedItem() != null;
            break;
         case SAVE:
            b = list.getTypedName().length() > 0;
            break;
         case SHOW:
            b = true;
            break;
         default:
            b = false;
      }
      getPrimaryButton().setEnabled(b);
   }

   /**
    * Uses the enum's toString() by default; subclasses can override it to change the button and
    * title wording.
    */
   protected String getModeName(ChooserMode mode)
   {
      return mode.toString();
   }
}
