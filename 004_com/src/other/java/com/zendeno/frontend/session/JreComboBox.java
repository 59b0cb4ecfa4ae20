/*
 * Combo box listing the JREs from the general settings. Each JRE is rendered as its label plus a
 * bracketed detail in the secondary color, and any non-JRE value, null included, shows an
 * error-colored not-configured marker. populateModel rebuilds a given model from the settings and
 * tries to keep the current selection by name, falling back to the default JRE. refreshJres
 * applies that to whatever model the box currently holds.
 */
package com.zendeno.frontend.session;

import com.welneria.codeeditor.jdk.JdkComboBox;
import com.welneria.framework.gui.ItemComboBox;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.renderer.StyledListRenderer;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.settings.GeneralSettings;
import com.zendeno.backend.settings.Jre;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

public class JreComboBox extends ItemComboBox<Jre> {
  public static void populateModel(DefaultComboBoxModel<Jre> model) {
    // Read before clearing, because removeAllElements also clears the model's selection.
    Jre previouslySelectedJre = (Jre)model.getSelectedItem();

    GeneralSettings generalSettings = ConfigManager.getInstance().getGeneralSettings();
    List<Jre> jres = generalSettings.getJres();
    model.removeAllElements();
    for (Jre jre : jres)
      model.addElement(jre);

    Jre selectedItem = null;
    if (previouslySelectedJre != null) {
      // Matched by name against the freshly loaded list rather than reusing the old object; e.g. a
      // selected JRE named "17" is reselected if a JRE with that name still exists.
      selectedItem = generalSettings.getJreByName(previouslySelectedJre.getName());
    }
    if (selectedItem == null) {
      // Fall back to the default JRE if the previously selected item no longer exists
      selectedItem = generalSettings.getJreByName(generalSettings.getDefaultJreName());
    }

    // Can still be null when no JRE has the default name; the renderer then shows the
    // not-configured marker.
    model.setSelectedItem(selectedItem);
  }

  public JreComboBox() {
    setRenderer(new JreRenderer());
    setName("jres");
  }

  public void selectByName(String name) {
    // Linear scan that selects the first JRE with an equal name; an unknown name leaves the
    // selection unchanged.
    for (int i = 0, n = getItemCount(); i < n; i++) {
      Jre jre = getItemAt(i);
      if (jre.getName().equals(name)) {
        setSelectedIndex(i);
        break;
      }
    }
  }

  public void selectJre(Jre jre) {
    setSelectedItem(jre);
  }

  public Jre getSelectedJre() {
    return (Jre)getSelectedItem();
  }

  public void refreshJres() {
    // Also rebuilds a model that was set from outside; the cast requires that model to be a
    // DefaultComboBoxModel.
    populateModel((DefaultComboBoxModel<Jre>)getModel());
  }

  private static class JreRenderer extends StyledListRenderer {
    @Override
    protected void buildLabel(StyledLabelBuilder builder, JList list, Object value, int index,
                              boolean isSelected, boolean cellHasFocus) {
      // Non-JRE values, including null for an empty selection, fall through to the not-configured
      // text.
      if (value instanceof Jre) {
        Jre Jre = (Jre)value;
        builder.add(Jre.getLabel());

        Color usageStyle = getColor(JdkComboBox.SECONDARY_COLOR);
        builder.add(" [", usageStyle);
        builder.add(Jre.getDetail(), usageStyle);
        builder.add("]", usageStyle);
      }
      else
        builder.add("[" + Messages.getString("not.configured.label") + "]",
                    UiConstants.errorColor);
    }
  }
}
