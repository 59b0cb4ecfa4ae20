/*
 * Dialog with three check boxes in a titled node description section: shorten packages, show fully
 * qualified names and show signature. They edit the FlameGraphSettings taken from the session's
 * status settings. Each box gets a public constant as its component name so it can be found by
 * name. loadSettings copies the three flags into the boxes, and applySettings writes them back and
 * always reports success. The fully qualified names box is stored in the showPackages property,
 * not in a property named after it.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.PanelFactory;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.flamegraph.FlameGraphSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FlameGraphSettingsPanel extends ViewSettingsDialog<FrontendContext> {
  /**
   * Public so other code can find the check boxes by component name.
   */
  public static final String SHORTEN_PACKAGES_NAME = "shortenPackagesCheckBox";
  public static final String SHOW_FQN_NAME = "showFQNCheckBox";
  public static final String SHOW_SIGNATURE_NAME = "showSignatureCheckBox";

  /**
   * All three stay null until createComponents runs.
   */
  private JCheckBox shortenPackagesCheckBox, showFqnCheckBox, showSignatureCheckBox;

  public FlameGraphSettingsPanel(FrontendContext frontend) {
    super(frontend);
    setShowHeader(false);
    initialize();
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    shortenPackagesCheckBox = new JCheckBox(FrontendMessages.getMessage("shorten.packages.checkbox"));
    shortenPackagesCheckBox.setName(SHORTEN_PACKAGES_NAME);
    showFqnCheckBox = new JCheckBox(FrontendMessages.getMessage("show.fully.qualified.names.checkbox"));
    showFqnCheckBox.setName(SHOW_FQN_NAME);
    showSignatureCheckBox = new JCheckBox(FrontendMessages.getMessage("show.signature.checkbox"));
    showSignatureCheckBox.setName(SHOW_SIGNATURE_NAME);
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();
    JPanel descriptionPanel = createDescriptionPanel();
    getContentPanel().add(descriptionPanel);
  }

  private JPanel createDescriptionPanel() {
    JPanel descriptionPanel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("node.description.title"));
    // MigLayout with no outer insets, automatic wrapping and a single growing column.
    descriptionPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
    // Each option carries localized HTML help, with the given text as fallback.
    PanelFactory.addOptionWithHelp(shortenPackagesCheckBox, descriptionPanel,
                                   FrontendMessages.getHtml("call.tree.flame.graph.shorten.packages",
                                                         "If selected, components of package names are shortened to their first letter except for the last package name component. For example, <tt>com.mycorp.myapp.MyClass.myMethod</tt> is shortened to <tt>c.m.myapp.MyClass.myMethod</tt>."));
    PanelFactory.addOptionWithHelp(showFqnCheckBox, descriptionPanel,
                                   FrontendMessages.getHtml("call.tree.flame.graph.show.fqn",
                                                         "If selected, class names are shown with their fully qualified names. Deselect this option to reduce the amount of text in the flame graph.<p>This option is only relevant for the \"methods\" aggregation level.</p>"));
    PanelFactory.addOptionWithHelp(showSignatureCheckBox, descriptionPanel,
                                   FrontendMessages.getHtml("call.tree.flame.graph.show.signature",
                                                         "If selected, method signatures are shown for all nodes. Method signatures are always shown in the tool tip."));
    return descriptionPanel;
  }

  public FlameGraphSettings getFlameGraphSettings() {
    // Fetched again on each call; the same object serves load, apply and the settings model.
    return getSession().getStatusSettings();
  }

  @Override
  protected void loadSettings() {
    FlameGraphSettings fgs = getFlameGraphSettings();
    shortenPackagesCheckBox.setSelected(fgs.getShortenPackages());
    // The fully qualified names box maps to the showPackages property.
    showFqnCheckBox.setSelected(fgs.getShowPackages());
    showSignatureCheckBox.setSelected(fgs.getShowSignature());
  }

  @Override
  protected boolean applySettings() {
    FlameGraphSettings fgs = getFlameGraphSettings();
    fgs.setShortenPackages(shortenPackagesCheckBox.isSelected());
    fgs.setShowPackages(showFqnCheckBox.isSelected());
    fgs.setShowSignature(showSignatureCheckBox.isSelected());
    // Always succeeds; all three flags are written unconditionally.
    return true;
  }

  @Override
  public ViewSettings getSettingsModel() {
    return getFlameGraphSettings();
  }
}
