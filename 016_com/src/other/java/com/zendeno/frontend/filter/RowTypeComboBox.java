/*
 * A multi-select drop-down over a fixed array of row types that starts with every item selected
 * and runs the supplied callback on each action event, except those raised while reload reselects
 * everything. While the popup is open, getSelectedItems reports the selection held by the popup
 * panel, whose reference is kept when createPopupComponent runs, instead of the live one. Labels
 * for whole selections (all, several, none) come from getSpecialLabel, which is shared by the
 * renderer and by the width calculation run once in the constructor.
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.gui.ComboBoxUtil;
import com.welneria.framework.gui.Strings;
import com.welneria.framework.gui.combobox.MultiSelectComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.zendeno.frontend.views.Labels;

import java.awt.Component;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;

public class RowTypeComboBox<S extends RowType> extends MultiSelectComboBox<S>
{
   private boolean refreshing = false;
   private PopupPanel popup;

   public RowTypeComboBox(S[] items, Runnable onChanged)
   {
      // The array class is built from the runtime class of items[0], so an empty items array fails
      // here with an index exception.
      super(new DefaultComboBoxModel(items), Array.newInstance(items[0].getClass(), 0).getClass());
      selectAll();
      // The refreshing flag is only set inside reload, so programmatic reselection there does not
      // notify the listener.
      addActionListener(e -> {
         if (!refreshing) onChanged.run();
      });
      // Sizing from the longest possible label keeps the box wide enough for the "all", "multiple"
      // and "select one" texts as well as single items.
      ComboBoxUtil.setPrototypeValue(this, findWidestItem());
      setName("rowTypesDropDown");
   }

   @SuppressWarnings("unchecked")
   public List<S> getSelectedItems()
   {
      // while the popup is open, the committed selection is the one from before it was opened
      if (!isPopupVisible() || popup == null) return getSelectedValues();
      else return getPopupSelection();
   }

   private List<S> getPopupSelection()
   {
      // Only reached when popup is non-null; the popup stores its selection as an Object array, so
      // each element is cast back to S.
      Object[] selection = (Object[]) popup.getPreviousSelectedObject();
      List<S> result = new ArrayList<>(selection.length);
      for (Object o : selection)
         result.add((S) o);
      return result;
   }

   @Override
   public PopupPanel createPopupComponent()
   {
      // Kept so getSelectedItems can read the popup's selection while it is shown.
      popup = super.createPopupComponent();
      return popup;
   }

   public void setSelectedType(S type)
   {
      this.setSelectedItem(type);
   }

   public void customizeRendererComponent(Component rendererComponent, Object value, int selectedIndex, boolean isSelected, boolean placeHolder)
   {
      JLabel label = (JLabel)rendererComponent;
      // In Swing renderers index -1 is the combo box's own display area, so whole-selection labels
      // are used there and not for list rows.
      label.setText(describeItem(value, selectedIndex == -1));
   }

   public String describeItem(Object value, boolean acceptSpecial)
   {
      if (acceptSpecial)
      {
         String special = getSpecialLabel(value);
         if (special != null) return special;
      }

      return convertElementToString(value);
   }

   public void reload()
   {
      // The finally block resets the flag even if selectAll throws; otherwise the callback would
      // stay silenced for good.
      refreshing = true;
      try
      {
         selectAll();
      }
      finally
      {
         refreshing = false;
      }
   }

   public String getAllLabel()
   {
      return Labels.get("filter.state.all");
   }

   // returns the value whose label is the longest, used as the prototype for the combo box width
   private Object findWidestItem()
   {
      // Arrays hash by identity, so each candidate array below is its own key.
      Map<Object, String> objectLabels = new HashMap<>();
      int itemCount = getItemCount();
      if (itemCount == 0) return "";
      // A two-element array stands for the "multiple" label, which needs at least two items.
      if (itemCount > 1) objectLabels.computeIfAbsent(new Object[] { getItemAt(0), getItemAt(1) }, this::labelFor);
      objectLabels.computeIfAbsent(getAllValues(), this::labelFor);
      // An empty array yields the bracketed select-one label.
      objectLabels.computeIfAbsent(new Object[0], this::labelFor);
      for (int i = 0; i < itemCount; i++)
         objectLabels.computeIfAbsent(getItemAt(i), this::labelFor);
      return objectLabels.entrySet().stream()
              .max(Comparator.comparingInt(e -> e.getValue().length())).map(Map.Entry::getKey).orElse(getAllValues());
   }

   private String labelFor(Object object)
   {
      String specialLabel = getSpecialLabel(object);
      if (specialLabel != null) return specialLabel;
      return describeItem(object, true);
   }

   /**
    * The all-values check comes first, so with a single item, selecting it shows the all label; a
    * one-element array that is not all values returns null and the caller falls back to the item's
    * own text.
    */
   private String getSpecialLabel(Object value)
   {
      if (value != null && value.getClass().isArray())
      {
         Object[] selected = (Object[]) value;
         if (Arrays.equals(selected, getAllValues())) return getAllLabel();
         if (selected.length > 1) return Labels.get("multiple.types.label");
         else if (selected.length == 0) return "[" + Strings.get("select.one.label") + "]";
      }
      return null;
   }
}
