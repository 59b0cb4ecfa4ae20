/*
 * Panel of four check boxes that shows and edits the node display flags of a CallTreeSettings
 * object taken from a supplier. build creates the boxes and then lays them out. loadSettings
 * copies the model's flags into the boxes and saveSettings copies them back, and both fetch the
 * model from the supplier again each time. Subclasses supply the percentage bar help text and may
 * insert extra rows through addCustomComponents, which places them between the percentage bar and
 * the name options.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.GuiUtils;
import com.zendeno.backend.settings.CallTreeSettings;
import com.zendeno.frontend.FrontendMessages;

import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class CallTreeSettingsPanel<T extends CallTreeSettings> extends JPanel {

  public static final String ALWAYS_SHOW_SIGNATURE_HELP =
    FrontendMessages.getHtml("call.tree.always.show.signature", "If selected, method signatures are shown for all nodes. Deselect this option to show method signatures only if two methods with the same name appear on the same level.<p>This option is only relevant for the \"methods\" aggregation level.</p>");

  /**
   * Each check box gets one of these names through setName, so it can be found by component name.
   */
  public static final String PERCENTAGE_BAR_CHECKBOX_NAME = "showPercentageBarCheckBox";
  public static final String FQN_CHECKBOX_NAME = "alwaysShowFQNCheckBox";
  public static final String SIGNATURE_CHECKBOX_NAME = "alwaysShowSignatureCheckBox";
  public static final String SHORTEN_PACKAGES_CHECKBOX_NAME = "shortenPackagesCheckBox";

  /**
   * Queried on every load and save, so those act on whatever object the supplier returns at that
   * moment, not on one fixed at construction.
   */
  private Supplier<T> settingsSupplier;

  private JCheckBox percentageBarCheckBox;
  private JCheckBox alwaysShowSignatureCheckBox;
  private JCheckBox shortenPackagesCheckBox;
  private JCheckBox alwaysShowFqnCheckBox;

  public CallTreeSettingsPanel(Supplier<T> settingsSupplier, boolean build) {
    this.settingsSupplier = settingsSupplier;

    // build runs overridable hooks (getPercentageBarHelp, addCustomComponents). Called from here,
    // they execute before a subclass's own field initializers, so a subclass that needs its fields
    // can pass false and call build itself. Until build has run, the check box fields are null and
    // loadSettings or saveSettings would throw.
    if (build) {
      build();
    }
  }

  protected void build() {
    // Creation must come first because layoutComponents adds the boxes it creates.
    createCheckBoxes();
    layoutComponents();
  }

  protected abstract String getPercentageBarHelp();

  protected void createCheckBoxes() {
    percentageBarCheckBox = new JCheckBox(FrontendMessages.getMessage("show.percentage.bar.checkbox"));
    percentageBarCheckBox.setName(PERCENTAGE_BAR_CHECKBOX_NAME);

    alwaysShowFqnCheckBox = new JCheckBox(FrontendMessages.getMessage("always.show.fully.qualified.names.checkbox"));
    alwaysShowFqnCheckBox.setName(FQN_CHECKBOX_NAME);

    alwaysShowSignatureCheckBox = new JCheckBox(FrontendMessages.getMessage("always.show.signature.checkbox"));
    alwaysShowSignatureCheckBox.setName(SIGNATURE_CHECKBOX_NAME);

    shortenPackagesCheckBox = new JCheckBox(FrontendMessages.getMessage("shorten.packages.checkbox"));
    shortenPackagesCheckBox.setName(SHORTEN_PACKAGES_CHECKBOX_NAME);
  }

  protected void layoutComponents() {
    // A single growing column with wrap puts each added component on its own row, in the order it
    // is added below.
    setLayout(new MigLayout("insets 0, wrap", "[grow]"));

    SwingLafUtils.setTitledBorder(this, FrontendMessages.getMessage("node.description.title"));

    ComponentFactory.addWithHelp(percentageBarCheckBox, this, getPercentageBarHelp());

    // Anything the hook adds goes between the percentage bar and the three name options.
    addCustomComponents();

    ComponentFactory.addWithHelp(alwaysShowFqnCheckBox, this,
      FrontendMessages.getHtml("call.tree.always.show.fqn", "If selected, class names are shown with their fully qualified names. Deselect this option to omit class names in intra-class method calls and reduce the amount of text in the tree.<p>This option is only relevant for the \"methods\" aggregation level.</p>"));
    ComponentFactory.addWithHelp(alwaysShowSignatureCheckBox, this, ALWAYS_SHOW_SIGNATURE_HELP);
    ComponentFactory.addWithHelp(shortenPackagesCheckBox, this,
      FrontendMessages.getHtml("call.tree.shorten.packages", "If selected, components of package names in the call tree are shortened to their first letter except for the last package name component. This makes the nodes in the call tree less wide and reduces distraction from repetitive text patterns. For example, <tt>com.mycorp.myapp.MyClass.myMethod</tt> is shortened to <tt>c.m.myapp.MyClass.myMethod</tt>."));
  }

  protected void addCustomComponents() {
  }

  protected T getSettings() {
    return settingsSupplier.get();
  }

  public void loadSettings() {
    CallTreeSettings model = getSettings();

    percentageBarCheckBox.setSelected(model.isPercentageBar());

    alwaysShowFqnCheckBox.setSelected(model.isAlwaysShowFqn());
    alwaysShowSignatureCheckBox.setSelected(model.isAlwaysShowSignature());
    shortenPackagesCheckBox.setSelected(model.isShortenPackages());
  }

  public void saveSettings() {
    CallTreeSettings model = getSettings();

    model.setPercentageBar(percentageBarCheckBox.isSelected());
    model.setAlwaysShowFqn(alwaysShowFqnCheckBox.isSelected());
    model.setAlwaysShowSignature(alwaysShowSignatureCheckBox.isSelected());
    model.setShortenPackages(shortenPackagesCheckBox.isSelected());
  }

}
