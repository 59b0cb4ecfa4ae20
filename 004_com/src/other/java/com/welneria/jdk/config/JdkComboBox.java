/*
 * Drop down of the JDKs configured in a JdkManager's store, holding three kinds of item: a leading
 * placeholder, Jdk objects, and optionally a plain String for a name that matches no stored JDK.
 * refresh() rebuilds the whole model and picks the selection, the getters turn the selected item
 * back into a JDK, name or id, and the renderer draws each kind differently.
 */
package com.welneria.jdk.config;

import com.welneria.bundle.jdk.model.Jdk;
import com.welneria.bundle.jdk.model.JdkManager;
import com.welneria.framework.gui.CustomComboBox;
import com.welneria.framework.gui.GuiMessages;
import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.renderer.StyledRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

/**
 * The drop down box for selecting JDKs.
 */
public class JdkComboBox<C extends Jdk> extends CustomComboBox<Object> {

//  ----------------------------------------------------------------------------------------
  
  private static final Object PLACEHOLDER = new Object();
  
  /**
   * Color of the bracketed home directory drawn after each JDK name.
   */
  public static final Color GRAY = new Color(128, 128, 128);

//  ----------------------------------------------------------------------------------------

  private JdkManager<C> jdkManager;

//  ----------------------------------------------------------------------------------------

  public JdkComboBox(JdkManager<C> jdkManager ) {
    this.jdkManager = jdkManager;
    setRenderer(new JdkRenderer());
  }

// ----------------------------------------------------------------------------------------

  public void refresh(String selectedName, String selectedHome) {
    // A new model on every call, so JDKs added or removed in the store since the last refresh show
    // up. selectedName must not be null, since its length is read below.
    DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
    model.addElement(PLACEHOLDER);
    for(Jdk jdk :  jdkManager.getStore().getJdks()) {
      model.addElement(jdk);
    }
    Jdk selectedJdk = findJdk(selectedName, selectedHome);
    // Without a match, a non-empty name is added as a String item so the missing JDK stays visible
    // and selected; otherwise the placeholder is selected.
    if(selectedJdk == null) {
      if(selectedName.length() > 0) {
        model.addElement(selectedName);
        model.setSelectedItem(selectedName);
      }
      else {
        model.setSelectedItem(PLACEHOLDER);
      }
    }
    else {
      model.setSelectedItem(selectedJdk);
    }
    setModel(model);
  }

  /**
   * Ids are checked across all JDKs before any name, so a renamed JDK is still found by its id; a
   * name match counts only when no id matches.
   */
  private C findJdk(String selectedName, String selectedHome) {
    List<C> jdks = jdkManager.getStore().getJdks();
    for(C jdk : jdks) {
      if(jdk.getId().equals(selectedHome)) {
        return jdk;
      }
    }
    for(C jdk : jdks) {
      if(jdk.getName().equals(selectedName)) {
        return jdk;
      }
    }
    return null;
  }

  public C getSelectedJdk() {
    Object selected = getSelectedItem();
    // The placeholder and String items give null, which lets callers tell an unconfigured
    // selection from a configured one.
    return selected instanceof Jdk ? (C)selected : null;
  }

  public String getSelectedName() {
    Object selected = getSelectedItem();
    if(selected instanceof String) {
      return (String)selected;
    }
    if(selected instanceof Jdk) {
      return ((Jdk)selected).getName();
    }
    // Returned for the placeholder and when nothing is selected.
    return "";
  }

  public String getSelectedId() {
    Object selected = getSelectedItem();
    if(selected instanceof Jdk) {
      return ((Jdk)selected).getId();
    }
    return "";
  }


// ------------------------------------------------------------------------------------------

  private static class JdkRenderer extends StyledRenderer {

    /**
     * String items are drawn in the error color with a not-configured suffix, JDKs as their name
     * plus their home in gray brackets, and the placeholder as a bracketed select-one prompt.
     */
    @Override
    protected void customizeLabel(StyledLabelBuilder builder, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      if(value instanceof String) {
        Color errorColor = adjustColor(UiConstants.errorColor);
        builder.add((String)value, errorColor);
        builder.add(" [" + GuiMessages.get("not.configured.label") + "]", errorColor);
      }
      else if(value instanceof Jdk) {
        Jdk jdk = (Jdk)value;
        builder.add(jdk.getName());
        Color gray = adjustColor(GRAY);
        builder.add(" [", gray);
        builder.add(jdk.getJavaHome(), gray);
        builder.add("]", gray);
      }
      else if(value == PLACEHOLDER) {
        builder.add("[" + GuiMessages.get("select.one.label") + "]");
      }
    }

  }

}
