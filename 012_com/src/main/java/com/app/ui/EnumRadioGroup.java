/*
 * Builds one radio button per key in a ButtonGroup so that selection can be read and set by key.
 * It keeps two maps, key to button and button model to key. Both maps keep insertion order, so
 * getButtons() returns the buttons in constructor order. The bulk methods walk ButtonGroup's own
 * buttons list instead of the maps. removeKey updates both maps and the group together.
 */
package com.app.ui;

import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public class EnumRadioGroup<E> extends ButtonGroup
{
   private Map<E, JRadioButton> buttonByKey;
   private Map<ButtonModel, E> keyByModel;
   
   public EnumRadioGroup(E[] keys)
   {
      buttonByKey = new LinkedHashMap<E, JRadioButton>();
      keyByModel = new LinkedHashMap<ButtonModel, E>();
      for (E key : keys)
      {
         JRadioButton button = new JRadioButton(" " + key.toString());
         add(button);
         // Only the first key's button starts selected; an empty key array leaves the group with
         // no selection.
         if (buttonByKey.isEmpty())
         {
            setSelected(button.getModel(), true);
         }
         buttonByKey.put(key, button);
         keyByModel.put(button.getModel(), key);
      }
   }
   
   public Collection<JRadioButton> getButtons()
   {
      return buttonByKey.values();
   }
   
   public JRadioButton getButton(E key)
   {
      return buttonByKey.get(key);
   }
   
   public void setButtonSelected(JRadioButton button, boolean on)
   {
      setSelected(button.getModel(), on);
   }
   
   public boolean isButtonSelected(JRadioButton button)
   {
      return isSelected(button.getModel());
   }
   
   public void selectKey(E key)
   {
      // The key must be present; for an unknown key the lookup gives null and setButtonSelected
      // fails on it.
      setButtonSelected(buttonByKey.get(key), true);
   }
   
   public boolean isKeySelected(E key)
   {
      return isButtonSelected(buttonByKey.get(key));
   }
   
   public E getSelectedKey()
   {
      // getSelection() is null when nothing is selected, and the lookup then also returns null.
      return keyByModel.get(getSelection());
   }

   public void addButtonsTo(JComponent container)
   {
      for (AbstractButton button : buttons)
      {
         container.add(button);
      }
   }

   public void addActionListener(ActionListener listener)
   {
      for (AbstractButton button : buttons)
      {
         button.addActionListener(listener);
      }
   }

   public void removeActionListener(ActionListener listener)
   {
      for (AbstractButton button : buttons)
      {
         button.removeActionListener(listener);
      }
   }

   public boolean containsButton(Object candidate)
   {
      JRadioButton asButton = asButton(candidate);
      // Any candidate that is not a JRadioButton becomes null, which contains() reports as absent.
      return buttons.contains(asButton);
   }

   public E getKeyFor(Object o)
   {
      JRadioButton asButton = asButton(o);
      return asButton == null ? null : keyByModel.get(asButton.getModel());
   }

   private JRadioButton asButton(Object candidate)
   {
      return candidate instanceof JRadioButton
         ? (JRadioButton) candidate
         : null;
   }

   public JRadioButton getSelectedButton()
   {
      E key = getSelectedKey();
      // Null when nothing is selected; otherwise the button is found through the selected key.
      return key == null ? null : buttonByKey.get(key);
   }

   public boolean isKeySelectedAndEnabled(E key)
   {
      JRadioButton button = getButton(key);
      // Reads the button's own state; like selectKey, this needs a key that is present.
      return button.isSelected() && button.isEnabled();
   }
   
   public void removeKey(E key)
   {
      JRadioButton button = buttonByKey.remove(key);
      if (button != null)
      {
         keyByModel.remove(button.getModel());
         // ButtonGroup.remove also clears the group selection if this button held it.
         remove(button);
      }
   }

   public void setButtonsVisible(boolean visible)
   {
      for (AbstractButton button : buttons)
      {
         button.setVisible(visible);
      }
   }

   public void setButtonsEnabled(boolean enabled)
   {
      for (AbstractButton button : buttons)
      {
         button.setEnabled(enabled);
      }
   }
}
