/*
 * Panel of three node-description check boxes bound to a PercentageBarSettings: percentage bar,
 * fully qualified names and signatures. loadValues copies the settings into the boxes and
 * applyValues copies them back. Each call fetches the settings fresh from the supplier, so a new
 * settings object is picked up without rebuilding. Subclasses supply the percentage-bar tip and
 * may insert controls through addExtraControls.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.view.PercentageBarSettings;

import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class AggregationOptionsPanel<T extends PercentageBarSettings> extends JPanel {
  
  /**
   * Public so other panels can reuse the same tooltip text.
   */
  public static final String ALWAYS_SIGNATURE_TIP = "If selected, method signatures are shown for all nodes. Deselect this option to show method signatures only if two methods with the same name appear on the same level.<p>This option is only relevant for the \"methods\" aggregation level.</p>";

  private Supplier<T> settingsSupplier;
  
  private JCheckBox percentageBarCheckBox;
  private JCheckBox fullyQualifiedCheckBox;
  private JCheckBox signatureCheckBox;
  
  /**
   * When createComponents is false, the caller must call createComponents itself before loadValues
   * or applyValues. Otherwise the check boxes are still null.
   */
  public AggregationOptionsPanel(Supplier<T> settingsSupplier, boolean createComponents) {
    this.settingsSupplier = settingsSupplier;
    if (createComponents)
      createComponents();
  }
  
  protected void createComponents() {
    createCheckBoxes();
    // Layout needs the check boxes, so they are created first.
    layoutComponents();
  }
  
  protected abstract String getAggregationTip();

  protected void createCheckBoxes() {
    percentageBarCheckBox = new JCheckBox("Show percentage bar");
    fullyQualifiedCheckBox = new JCheckBox("Always show fully qualified names");
    signatureCheckBox = new JCheckBox("Always show signature");
  }

  protected void layoutComponents() {
    // One growing column with wrap puts each control on its own row.
    setLayout(new MigLayout("insets 0, wrap", "[grow]"));
    SwingLafUtils.setTitledBorder(this, "Node Description");
    ComponentFactory.addAlignedComponent(percentageBarCheckBox, this, getAggregationTip());
    // Subclass controls appear between the percentage-bar box and the fully-qualified-names box.
    addExtraControls();
    ComponentFactory.addAlignedComponent(fullyQualifiedCheckBox, this, "If selected, class names are shown with their fully qualified names. Deselect this option to omit class names in intra-class method calls and reduce the amount of text in the tree.<p>This option is only relevant for the \"methods\" aggregation level.</p>");
    ComponentFactory.addAlignedComponent(signatureCheckBox, this, ALWAYS_SIGNATURE_TIP);
  }
  
  /**
   * Empty by default, so the panel shows only the three check boxes.
   */
  protected void addExtraControls() {
  }

  protected T getSettings() {
    // The supplier is called on every load and apply.
    return settingsSupplier.get();
  }

  public void loadValues() {
    T settings = getSettings();
    percentageBarCheckBox.setSelected(settings.isShowPercentageBar());
    fullyQualifiedCheckBox.setSelected(settings.isAlwaysShowFqn());
    signatureCheckBox.setSelected(settings.isAlwaysShowSignature());
  }

  public void applyValues() {
    T settings = getSettings();
    settings.setShowPercentageBar(percentageBarCheckBox.isSelected());
    settings.setAlwaysShowFqn(fullyQualifiedCheckBox.isSelected());
    settings.setAlwaysShowSignature(signatureCheckBox.isSelected());
  }
}
