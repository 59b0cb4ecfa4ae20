/*
 * Edits a choice option through a Swing combo box. It keeps the combo, a ChoiceValues list of
 * items and the selected index in step with the option's value, items, renderer and item-listener
 * attributes. User picks reach setValue through SelectionItemListener, which is switched off
 * whenever the code changes the combo itself, so programmatic updates do not echo back as edits.
 * Attribute changes on the option arrive through three weakly held listeners, which apply them
 * only when auto-adopt is on. A value not found among the items is shown as a null selection
 * rather than rejected.
 */
package app.filter;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.lang.ref.WeakReference;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.ListCellRenderer;

class ComboOption extends Editor implements ItemSource {
   /**
    * Property names fired when the item list or the renderer changes.
    */
   public static final String PROPERTY_ENUM;
   public static final String PROPERTY_RENDERER;
   private ChoiceValues values;
   /**
    * Index into values of the current value. It is -1 until a value is selected and stays
    * unchanged while the selection is null.
    */
   private int selectedIndex;
   private JComboBox combo;
   private SelectionItemListener selectionListener;
   /**
    * True while the combo shows no item; commitValue writes this as the option's undefined flag.
    */
   private boolean nullSelected;

   static {
      PROPERTY_ENUM = "enum";
      PROPERTY_RENDERER = "renderer";
   }

   public ComboOption(PropertyMap optionItem, Translator translator) {
      super(optionItem);
      int flowMode = PropertyMap.flowMode;
      // Options that supply their own items use them; any other option starts with an empty combo.
      if (optionItem instanceof ItemSource) {
         this.init(optionItem, translator, ((ItemSource)optionItem).getItems());
         if (flowMode == 0) {
            return;
         }
      }

      this.init(optionItem, translator, (Object[])null);
   }

   public ComboOption(PropertyMap optionItem, Translator translator, Object[] items) {
      super(optionItem);
      this.init(optionItem, translator, items);
   }

   private void init(PropertyMap optionItem, Translator translator, Object[] items) {
      this.values = new ChoiceValues(items);
      this.selectedIndex = -1;
      // The combo renders through this dispatcher. The renderer attribute, or an ItemRenderer by
      // default, only supplies the list renderer it delegates to.
      RendererDispatcher dispatcher = new RendererDispatcher();
      this.combo = items != null ? new JComboBox(items) : new JComboBox();
      this.combo.setRenderer(dispatcher);
      ComboBoxSupport.configure(this.combo);
      Object rendererAttribute = optionItem.getAttribute(ListProperties.ATTRIBUTE_RENDERER);
      rendererSetup: {
         if (rendererAttribute instanceof ListCellRenderer) {
            dispatcher.setListRenderer((ListCellRenderer)rendererAttribute);
            if (PropertyMap.flowMode == 0) {
               break rendererSetup;
            }
         }

         dispatcher.setListRenderer(new ItemRenderer(optionItem, translator));
      }

      // Each of these listeners registers itself on the option in its constructor and holds this
      // editor weakly, so no reference to them needs to be kept here.
      new EnumValuesListener(this);
      new RendererListener(this);
      new ItemListenerBinding(this);
      // Must exist before setNullSelected and setValue below, because both switch it off and on.
      this.selectionListener = new SelectionItemListener();
      // Starts false, so the call below fires a change only when the option's value is undefined.
      this.nullSelected = false;
      this.setNullSelected(optionItem.isValueUndefined());
      this.setEnabled(optionItem.isEnabled());
      // The value is loaded before the selection listener is attached, so this initial selection
      // does not loop back into setValue.
      if (!this.isNullSelected()) {
         this.setValue(optionItem.getValue());
      }

      this.combo.addItemListener(this.selectionListener);
      // An item listener supplied as an option attribute is added last, so it hears only
      // selections made after setup.
      Object itemListener = optionItem.getAttribute(ListProperties.ATTRIBUTE_ITEM_LISTENER);
      if (itemListener instanceof ItemListener) {
         this.combo.addItemListener((ItemListener)itemListener);
      }

   }

   /**
    * Reads the value at selectedIndex, so during a null selection it still reports the last
    * selected value.
    */
   public Object getValue() {
      return this.values.getValue(this.selectedIndex);
   }

   public void setValue(Object value) {
      Object oldValue = this.getValue();
      // Only a value that differs from the current one goes through the veto check and the
      // selection steps. An equal value can only end a null selection, further below.
      if (ObjectUtil.differs(oldValue, value)) {
         try {
            // Vetoable listeners are asked before anything changes. On a veto, the combo is put
            // back on selectedIndex. The selection listener then calls setValue with the old
            // value, which equals the current one, so no loop follows.
            this.fireVetoableChange(PROPERTY_VALUE, oldValue, value);
         } catch (PropertyVetoException e) {
            // restore the previous selection in the combo box
            this.setSelectedIndex(this.selectedIndex);
            return;
         }

         int index = this.values.indexOf(value);
         // A value not among the items is shown as no selection. selectedIndex and the reported
         // value stay as they were, and no value change is fired.
         if (index < 0) {
            this.setNullSelected(true);
            return;
         }

         this.setNullSelected(false);
         this.setSelectedIndex(index);
         this.fireValueChanged(oldValue, value);
      }

      // Handles an equal value while nothing is shown. For example, a null-selected editor at
      // index 1 that is given the item at index 1 again shows that item, without firing a value
      // change.
      if (this.isNullSelected()) {
         int index = this.values.indexOf(value);
         if (index > -1) {
            this.setNullSelected(false);
            this.setSelectedIndex(index);
         }
      }

   }

   public Object[] getItems() {
      return this.values.getItems();
   }

   /**
    * Keeps the old value when the new items still list it. With items [A, B, C] and value B, new
    * items [B, D] select index 0, while new items [D] leave a null selection.
    */
   public void setItems(Object[] items) {
      int flowMode = PropertyMap.flowMode;
      Object oldValue = this.getValue();
      Object[] oldItems = this.values.getItems();
      if (ObjectUtil.differs(oldItems, items)) {
         this.values.setItems(items);
         // Muted because removing and adding combo items fires selection events that would
         // otherwise reach setValue as edits.
         this.selectionListener.setActive(false);
         this.combo.removeAllItems();
         populate: {
            if (items != null) {
               int index = 0;

               while(true) {
                  if (index >= items.length) {
                     break;
                  }

                  this.combo.addItem(items[index]);
                  ++index;
                  if (flowMode != 0) {
                     break populate;
                  }
               }
            }

            this.selectionListener.setActive(true);
            this.firePropertyChange(PROPERTY_ENUM, oldItems, items);
         }

         // With auto-commit on, the option receives the new items together with the value the
         // editor held before the change.
         if (this.isAutoCommit() && this.item instanceof ListProperties && ObjectUtil.differs(items, ((ItemSource)this.item).getItems())) {
            ((ListProperties)this.item).setItemsAndValue(items, oldValue);
         }

         int newIndex = this.values.indexOf(oldValue);
         if (newIndex < 0) {
            this.setNullSelected(true);
            if (flowMode == 0) {
               return;
            }
         }

         this.setNullSelected(false);
         this.setSelectedIndex(newIndex);
      }

   }

   public boolean isEnabled() {
      return this.combo.isEnabled();
   }

   /**
    * Fires only on a real change.
    */
   public void setEnabled(boolean enabled) {
      boolean oldEnabled = this.combo.isEnabled();
      if (oldEnabled != enabled) {
         this.combo.setEnabled(enabled);
         this.fireEnabledChanged(oldEnabled, enabled);
      }

   }

   public boolean isNullSelected() {
      return this.nullSelected;
   }

   /**
    * The listener is muted because clearing the combo fires item events. Turning the flag off
    * leaves the combo as it is, so callers select an index afterwards.
    */
   public void setNullSelected(boolean nullSelected) {
      if (this.nullSelected != nullSelected) {
         boolean oldNullSelected = this.nullSelected;
         this.nullSelected = nullSelected;
         this.selectionListener.setActive(false);
         if (nullSelected) {
            this.combo.setSelectedItem((Object)null);
         }

         this.selectionListener.setActive(true);
         this.fireNullSelectedChanged(oldNullSelected, nullSelected);
      }

   }

   public JComponent getComponent() {
      return this.combo;
   }

   public ListCellRenderer getRenderer() {
      return this.combo.getRenderer();
   }

   /**
    * Replaces the whole renderer, including the dispatcher set up in init.
    */
   public void setRenderer(ListCellRenderer renderer) {
      ListCellRenderer oldRenderer = this.getRenderer();
      if (ObjectUtil.differs(oldRenderer, renderer)) {
         this.combo.setRenderer(renderer);
         this.firePropertyChange(PROPERTY_RENDERER, oldRenderer, renderer);
      }

   }

   /**
    * When the option's items differ from the editor's, the items, value and flags are written here
    * instead of by the superclass; a null selection writes the items without a value. When the
    * items match, the superclass commits as usual.
    */
   public void commitValue() {
      int flowMode = PropertyMap.flowMode;
      if (this.item instanceof ListProperties) {
         if (ObjectUtil.differs(this.getItems(), ((ItemSource)this.item).getItems())) {
            if (this.isNullSelected()) {
               ((ListProperties)this.item).setItems(this.getItems());
            } else {
               ((ListProperties)this.item).setItemsAndValue(this.getItems(), this.getValue());
               if (flowMode != 0) {
                  ((ListProperties)this.item).setItems(this.getItems());
               }
            }

            this.item.setValueUndefined(this.isNullSelected());
            this.item.setEnabled(this.isEnabled());
            if (flowMode == 0) {
               return;
            }
         }

         super.commitValue();
         if (flowMode == 0) {
            return;
         }
      }

      super.commitValue();
   }

   /**
    * The option's items are adopted first, so the list is current before the superclass adopts the
    * value.
    */
   public void adoptValue() {
      if (this.item instanceof ItemSource) {
         Object[] items = ((ItemSource)this.item).getItems();
         if (ObjectUtil.differs(this.getItems(), items)) {
            this.setItems(items);
         }
      }

      super.adoptValue();
   }

   /**
    * Default items are restored first, so the list is current before the superclass resets the
    * value.
    */
   public void resetValue() {
      if (this.item instanceof ListProperties) {
         Object[] items = ((ListProperties)this.item).getDefaultItems();
         if (ObjectUtil.differs(this.getItems(), items)) {
            this.setItems(items);
         }
      }

      super.resetValue();
   }

   /**
    * The index is stored before the combo changes. The item events fired next may reach setValue,
    * which compares against getValue() and must already see the new index to stop there.
    */
   private void setSelectedIndex(int index) {
      this.selectedIndex = index;
      this.combo.setSelectedIndex(index);
   }

   static JComboBox getComboBox(ComboOption option) {
      return option.combo;
   }


   private final class SelectionItemListener implements ItemListener {
      private boolean active;
      private final ComboOption owner;

      public SelectionItemListener() {
         this.active = true;
      }

      public boolean isActive() {
         return this.active;
      }

      public void setActive(boolean active) {
         this.active = active;
      }

      /**
       * Each pick fires a deselect event and a select event. Both pass the current combo item, and
       * the second finds it equal to the value and does nothing.
       */
      public void itemStateChanged(ItemEvent event) {
         if (this.active) {
            this.owner.setNullSelected(false);
            this.owner.setValue(ComboOption.getComboBox(this.owner).getSelectedItem());
         }

      }

      {
         this.owner = ComboOption.this;
      }
   }

   // Holds the editor only weakly and unregisters itself once the editor is gone.
   private abstract static class WeakOptionListener implements PropertyChangeListener {
      /**
       * The attribute this listener watches; it is also the key used to unregister it.
       */
      private final String property;
      private final WeakReference reference;

      WeakOptionListener(String property, ComboOption option) {
         this.property = property;
         this.reference = new WeakReference(option);
         option.item.addAttributeListener(property, this);
      }

      public void propertyChange(PropertyChangeEvent event) {
         // Once the editor has been garbage-collected, the listener removes itself from a
         // LayoutGraph source and handles nothing.
         ComboOption option = (ComboOption)this.reference.get();
         if (option == null) {
            Object source = event.getSource();
            if (!(source instanceof LayoutGraph)) {
               return;
            }

            ((LayoutGraph)source).removeAttributeListener(this.property, this);
            if (PropertyMap.flowMode == 0) {
               return;
            }
         }

         this.handle(option, event);
      }

      abstract void handle(ComboOption option, PropertyChangeEvent event);
   }

   private static final class EnumValuesListener extends WeakOptionListener {
      public EnumValuesListener(ComboOption option) {
         super(ListProperties.ATTRIBUTE_ITEMS, option);
      }

      /**
       * The option's value is read before setItems, which keeps the editor's old value, and
       * applied afterwards so the selection follows the option.
       */
      void handle(ComboOption option, PropertyChangeEvent event) {
         if (option.isAutoAdopt()) {
            Object value = option.getItem().getValue();
            option.setItems((Object[])event.getNewValue());
            option.setValue(value);
         }

      }
   }

   private static final class RendererListener extends WeakOptionListener {
      public RendererListener(ComboOption option) {
         super(ListProperties.ATTRIBUTE_RENDERER, option);
      }

      /**
       * Only the dispatcher's inner renderer is swapped; a new value that is not a
       * ListCellRenderer is ignored.
       */
      void handle(ComboOption option, PropertyChangeEvent event) {
         if (option.isAutoAdopt()) {
            RendererDispatcher dispatcher = (RendererDispatcher)option.getRenderer();
            Object newValue = event.getNewValue();
            if (newValue instanceof ListCellRenderer) {
               dispatcher.setListRenderer((ListCellRenderer)newValue);
            }
         }

      }
   }

   private static final class ItemListenerBinding extends WeakOptionListener {
      public ItemListenerBinding(ComboOption option) {
         super(ListProperties.ATTRIBUTE_ITEM_LISTENER, option);
      }

      /**
       * Moves the combo from the old item listener to the new one; either listener may be null.
       */
      void handle(ComboOption option, PropertyChangeEvent event) {
         if (option.isAutoAdopt()) {
            ItemListener listener = (ItemListener)event.getOldValue();
            if (listener != null) {
               ComboOption.getComboBox(option).removeItemListener(listener);
            }

            listener = (ItemListener)event.getNewValue();
            if (listener != null) {
               ComboOption.getComboBox(option).addItemListener(listener);
            }
         }

      }
   }
}
