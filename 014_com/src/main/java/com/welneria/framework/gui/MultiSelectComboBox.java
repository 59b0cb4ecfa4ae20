/*
 * Wraps a JIDE check-box list combo box in a panel, together with an optional prefix label and a
 * label that shows the current selection as text. Subclasses turn the box's selected objects into
 * items with toItem and turn the selection into text with formatSelection. They must call setItems
 * before any selection method, because the combo box is only built there. A popup listener takes a
 * snapshot of the selection when the popup opens. On close it either restores that snapshot or
 * refreshes the label and calls the onSelectionChanged hook.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.listedit.ThemedPanel;
import com.welneria.framework.gui.label.ShrinkableStyledLabel;
import com.jidesoft.combobox.CheckBoxListComboBox;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

public abstract class MultiSelectComboBox<T> extends ThemedPanel {
   private CheckBoxListComboBox selectionBox;
   private StyledLabel displayLabel;

   protected abstract String formatSelection(List<T> selection);

   protected abstract T toItem(Object value);

   protected MultiSelectComboBox() {
   }

   protected void setItems(Collection<T> items) {
      // The anonymous subclass names the drop-down button, relabels the dialog's OK and Cancel
      // actions, and picks the popup type from where the popup would appear.
      this.selectionBox = new CheckBoxListComboBox(items.toArray(), Object[].class) {
         public AbstractButton createButtonComponent() {
            BasicComboBoxButton button = new BasicComboBoxButton(this);
            button.setName(MultiSelectComboBox.this.isSkinEnabled());
            return button;
         }

         @Override
         protected Action getDialogOKAction() {
            Action action = super.getDialogOKAction();
            // "Name" is the key behind Action.NAME, so this sets the caption shown on the action's
            // button.
            action.putValue("Name", "OK");
            return action;
         }

         @Override
         protected Action getDialogCancelAction() {
            Action action = super.getDialogCancelAction();
            action.putValue("Name", "Cancel");
            return action;
         }

         @Override
         protected void customizePopup(JidePopup popup) {
            super.customizePopup(popup);
            // The popup location is converted from screen coordinates to content-pane coordinates.
            // Example: at y 500, with a 200-pixel popup panel in a 600-pixel pane, 700 exceeds 600
            // and type 2 is used; otherwise type 0 is used.
            Point location = this.calculatePopupLocation();
            Point locationInPane = new Point(location);
            Container contentPane = this.getRootPane().getContentPane();
            SwingUtilities.convertPointFromScreen(locationInPane, contentPane);
            // Switch the popup type when it would extend below the content pane
            if (locationInPane.y + this._popupPanel.getPreferredSize().height > contentPane.getHeight()) {
               popup.setPopupType(2);
            } else {
               popup.setPopupType(0);
            }

            this._popupPanel.setResizable(false);
            popup.setResizable(false);
         }
      };
      this.selectionBox.setEditable(false);
      this.selectionBox.setButtonOnly(true);
      // The row count equals the item count, so every item is visible without scrolling.
      this.selectionBox.setMaximumRowCount(items.size());
      this.selectionBox.addPopupMenuListener(new PopupMenuListener() {
         List<T> selectedItems;

         public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
            this.selectedItems = MultiSelectComboBox.this.getSelectedItems();
         }

         public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
            // The restore goes through invokeLater, so it runs after the combo box has finished
            // its own close handling. In commit mode, onSelectionChanged runs on every close, even
            // when nothing changed.
            if (!MultiSelectComboBox.this.isCommitOnClose()) {
               // Restore the selection from before the popup was opened
               EventQueue.invokeLater(() -> MultiSelectComboBox.this.setSelectedItems(this.selectedItems));
            } else {
               MultiSelectComboBox.this.updateDisplay();
               MultiSelectComboBox.this.onSelectionChanged();
            }

         }

         public void popupMenuCanceled(PopupMenuEvent event) {
         }
      });
      this.displayLabel = new ShrinkableStyledLabel() {
         // Reporting a minimum width of zero lets the layout shrink the label below its text
         // width. The "wmin 100" constraint added below still sets its minimum within the layout.
         public Dimension getMinimumSize() {
            Dimension minimumSize = super.getMinimumSize();
            minimumSize.width = 0;
            return minimumSize;
         }
      };
      if (!this.usesStyledText()) {
         SwingLafUtils.makeTransparentIfStyled(this.displayLabel);
      }

      // With no insets, MigLayout places the prefix, the selection label and the drop-down button
      // in one row, in that order.
      this.setLayout(new MigLayout("insets 0", "[]", "[]"));
      String prefixText = this.getPrefixText();
      if (prefixText != null) {
         this.add(SwingLafUtils.bindEnabled(this.styleWithColor(new ShrinkableStyledLabel(prefixText)), this));
      }

      this.add(SwingLafUtils.bindEnabled(this.styleWithColor(this.displayLabel), this), "wmin 100");
      this.add(SwingLafUtils.bindEnabled(this.styleWithColor(this.selectionBox), this));
   }

   protected String isSkinEnabled() {
      return "comboBoxButton";
   }

   protected boolean isCommitOnClose() {
      return true;
   }

   protected String getPrefixText() {
      return null;
   }

   /**
    * In styled mode the text goes through StyledLabelBuilder.setStyledText, which reads its
    * markup. Otherwise the text is shown literally.
    */
   protected void updateDisplay() {
      String text = this.formatSelection(this.getSelectedItems());
      if (this.usesStyledText()) {
         StyledLabelBuilder.setStyledText(this.displayLabel, text);
      } else {
         this.displayLabel.setText(text);
      }

   }

   public boolean isSelected(T item) {
      return this.getSelectedItems().contains(item);
   }

   /**
    * Each call builds a new list by converting every selected object with toItem. isSelected
    * relies on this list and on the item's equals.
    */
   public List<T> getSelectedItems() {
      Object[] selectedObjects = this.selectionBox.getSelectedObjects();
      ArrayList items = new ArrayList(selectedObjects.length);

      for(Object selectedObject : selectedObjects) {
         items.add(this.toItem(selectedObject));
      }

      return items;
   }

   /**
    * Updates the label but, unlike closing the popup, does not call onSelectionChanged.
    */
   public void setSelectedItems(List<T> items) {
      this.selectionBox.setSelectedObjects(items.toArray());
      this.updateDisplay();
   }

   protected void onSelectionChanged() {
   }

   @Override
   protected boolean isStyled() {
      return false;
   }

   protected boolean usesStyledText() {
      return false;
   }

   /**
    * The given width and height are ignored, and the combo box's baseline at its preferred size is
    * returned. The panel therefore lines up with its neighbours by the drop-down button's text.
    */
   public int getBaseline(int width, int height) {
      return this.selectionBox.getBaseline(this.selectionBox.getPreferredSize().width, this.selectionBox.getPreferredSize().height);
   }

   public Component.BaselineResizeBehavior getBaselineResizeBehavior() {
      return Component.BaselineResizeBehavior.CONSTANT_DESCENT;
   }
}
