/*
 * An abstract combo box whose drop-down is a panel of option rows built by the subclass.
 * Subclasses supply the value type, the initial and current values, the conversion from items and
 * how a value is applied, and must call init to wire these up. A choice in the popup arrives as an
 * "optionData" property change, which sets and applies the combo's item and fires an action event.
 * The combo's own action events push the current value back into the popup. suppressEvents mutes
 * both listeners while a new popup is being built.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.selector.SelectorSupport;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.combobox.PopupPanel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;

public abstract class OptionComboBox<T> extends ExComboBox implements PropertyChangeListener
{
   private static final String OPTION_DATA_PROPERTY = "optionData";

   private OptionPopupPanel popupPanel;
   private boolean suppressEvents;
   private PropertyChangeEvent lastChangeEvent;

   public OptionComboBox()
   {
      super(0);
   }

   /**
    * The subclass must call this once its own state is ready. configureOptions runs here and again
    * for every popup panel that is built.
    */
   protected void init()
   {
      setType(getValueType());
      configureOptions();

      setSelectedItem(getInitialValue());
      setPopupVolatile(true);
      ComboSupport.install(this, getOptionName());
      setStretchToFit(true);
   }

   protected abstract T getInitialValue();

   protected abstract Class<?> getValueType();

   protected abstract String getOptionName();

   protected abstract T getCurrentValue();

   protected abstract void applyValue(T value);

   protected abstract T toValue(Object item);

   protected abstract void bindPanel(OptionListPanel panel);

   protected abstract void configureOptions();

   @Override
   public void setSelectedItem(Object item)
   {
      // A null item is ignored, so this method never empties the selection.
      if (item != null)
         super.setSelectedItem(item);
   }

   public boolean isPopupVolatile()
   {
      return true;
   }

   @SuppressWarnings("unchecked")
   public T getSelectedValue()
   {
      return toValue(getSelectedItem());
   }

   public void setSelectedValue(T value)
   {
      setSelectedItem(value);
   }

   /**
    * The popup is volatile, so a new panel is built each time it opens. The selected value is
    * applied while events are suppressed, so the panel matches the selection without the listeners
    * reacting.
    */
   public PopupPanel createPopupComponent()
   {
      popupPanel = new OptionPopupPanel();
      popupPanel.addPropertyChangeListener(this);

      suppressEvents = true;

      try
      {
         applyValue(getSelectedValue());
      }
      finally
      {
         suppressEvents = false;
      }

      return popupPanel;
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt)
   {
      super.propertyChange(evt);

      if (evt.getPropertyName().equals(OPTION_DATA_PROPERTY))
      {
         // Nothing happens when the popup reports the item already selected, or repeats the very
         // event last handled; this stops the combo and the popup from echoing each other.
         if (!Objects.equals(getSelectedItem(), evt.getNewValue()))
         {
            if (!Objects.equals(evt, lastChangeEvent))
            {
               lastChangeEvent = evt;
               setSelectedItem(evt.getNewValue(), false);
               fireActionEvent();
               repaint();
            }
         }
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   public void setSelectedItem(Object item, boolean setSelectedObject) throws IllegalArgumentException
   {
      super.setSelectedItem(item, setSelectedObject);

      // Every item set here is applied through applyValue; an item not of the value type is
      // refused with its class name.
      if (getValueType().isInstance(item))
         applyValue(toValue(item));
      else
         throw new IllegalArgumentException(item.getClass().getName());
   }

   @Override
   public void customizeRendererComponent(Component renderer, Object value, int index, boolean isSelected, boolean cellHasFocus)
   {
      super.customizeRendererComponent(renderer, value, index, isSelected, cellHasFocus);
      ((JLabel) renderer).setBorder(null);
   }

   protected ActionListener createActionListener()
   {
      return e ->
      {
         // suppressEvents is set only while createPopupComponent applies the selected value.
         if (!suppressEvents)
         {
            onEvent(e);
            updatePopupValue();
         }
      };
   }

   protected ItemListener createItemListener()
   {
      return e ->
      {
         // Only SELECTED events count, so a change of item gives one notification rather than a
         // second one for the item that was deselected.
         if (!suppressEvents && e.getStateChange() == ItemEvent.SELECTED)
         {
            onEvent(e);
            fireValueChanged();
         }
      };
   }

   protected void onEvent(AWTEvent event)
   {
   }

   protected void fireValueChanged()
   {
      // Listeners on this combo get the current value under the optionData name; with an old value
      // of null, the event is never dropped as unchanged.
      firePropertyChange(OPTION_DATA_PROPERTY, null, getCurrentValue());
   }

   protected void updatePopupValue()
   {
      popupPanel.setSelectedObject(getCurrentValue());
   }

   public void selectFirst()
   {
      // If getItemAt returns null, setSelectedItem ignores it and the selection stays as it was.
      setSelectedItem(getItemAt(0));
   }

   private class OptionPopupPanel extends PopupPanel
   {
      public OptionPopupPanel()
      {
         LookAndFeel.installColorsAndFont(this, "TextField.background", "TextField.foreground", "TextField.font");
         setLayout(new BorderLayout());
         add(new OptionListPanel(), BorderLayout.CENTER);

         installKeyAction();
      }

      private void installKeyAction()
      {
         // The Down key moves focus from the combo into the popup's first component. The popup's
         // window is made focusable first, so the focus request can take effect.
         registerKeyboardAction(new AbstractAction()
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               Component component = getFocusTraversalPolicy().getFirstComponent(OptionPopupPanel.this);
               SwingUtilities.getWindowAncestor(component).setFocusableWindowState(true);
               component.requestFocus();
            }
         }, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      }
   }

   public class OptionListPanel extends SelectorSupport.SelectorPanel
   {
      public OptionListPanel()
      {
         LookAndFeel.installColorsAndFont(this, "TextField.background", "TextField.foreground", "TextField.font");
         // Each new list panel rebuilds its options through configureOptions and then lets the
         // subclass bind it.
         OptionComboBox.this.configureOptions();
         OptionComboBox.this.bindPanel(this);
      }

      public void addOption(String name)
      {
         // Each option becomes one row that grows to the panel's width.
         add(createRow(new OptionItem(name)), "growx");
      }
   }
}
