/*
 * Provides a combo box of the configured JRE installations read from the application settings. Its
 * renderer shows each entry's name followed by its home path in a secondary color. The static
 * refreshModel rebuilds a DefaultComboBoxModel from the settings and restores the previous
 * selection by key, falling back to the default JVM. reloadJres applies that to this box's own
 * model, which therefore has to be a DefaultComboBoxModel.
 */
package com.zendeno.frontend.session2;

import com.welneria.framework.gui.NoMinWidthComboBox;
import com.welneria.framework.gui.TextColors;
import com.welneria.framework.gui.renderer.StyledCellRenderer;
import com.welneria.codeeditor.jdk.JdkComboBox;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.export.AppSettings;
import com.zendeno.export.JreInstall;

import java.awt.Color;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

/**
 * A combo box for selecting JREs.
 */
public class JreComboBox extends NoMinWidthComboBox {

  /**
   * The selection is captured first because removeAllElements also clears the model's selected
   * item. The old item is then looked up again by key, so the selection becomes the fresh instance
   * held by the settings. If nothing was selected or the key is gone, the default JVM id is used
   * instead, and null is selected when that is not found either.
   */
  public static void refreshModel(DefaultComboBoxModel<JreInstall> model) {
    JreInstall selectedJre=(JreInstall) model.getSelectedItem();

    AppSettings settings= ProfilerConfig.getInstance().getSettingsStore();
    List<JreInstall> jres=settings.getJvmConfigurations();
    model.removeAllElements();
    for (JreInstall jre : jres) {
      model.addElement(jre);
    }

    if (selectedJre!=null) {
      selectedJre=settings.findJvmConfiguration(selectedJre.getKey());
    }
    if (selectedJre==null) selectedJre=settings.findJvmConfiguration(settings.getDefaultJvmId());
    model.setSelectedItem(selectedJre);
  }

  public JreComboBox() {
    setRenderer(new JreListRenderer());
    setName("jres");
  }

  /**
   * Matches against each item's key rather than its display name. If no key matches, the current
   * selection stays unchanged.
   */
  public void selectByName (String jreName) {
    int itemCount=getItemCount();
    for (int i=0; i<itemCount; i++) {
      JreInstall jre=(JreInstall) getItemAt(i);
      if (jre.getKey().equals(jreName)) {
        setSelectedIndex(i);
        return;
      }
    }
  }

  public void selectJre(JreInstall jreInstall) {
    setSelectedItem(jreInstall);
  }

  public JreInstall getSelectedJre() {
    return (JreInstall) getSelectedItem();
  }

  public void reloadJres() {
    // The model is cast, so a model of any other type set on this box makes this throw
    // ClassCastException.
    refreshModel((DefaultComboBoxModel<JreInstall>) getModel());
  }

  private class JreListRenderer extends StyledCellRenderer {

    @Override
    protected void appendItem(StyledLabelBuilder styledLabelBuilder, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // Example: a JRE named jdk17 with home /opt/jdk renders as "jdk17 [/opt/jdk]", with the
      // bracketed part in the secondary color. Any other value, such as null when nothing is
      // selected, renders as a warning.
      if (value instanceof JreInstall) {
        JreInstall jre=(JreInstall) value;
        styledLabelBuilder.add(jre.getName());
        Color pathColor=resolveColor(JdkComboBox.SECONDARY_COLOR);
        styledLabelBuilder.add(" [",pathColor);
        styledLabelBuilder.add(jre.getHome(),pathColor);
        styledLabelBuilder.add("]",pathColor);
      } else {
        styledLabelBuilder.add("[not configured]", TextColors.WARNING_FOREGROUND);
      }
    }
  }
}
