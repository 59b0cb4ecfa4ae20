/*
 * Edits how flame graph nodes are labelled: shortened packages, fully qualified names and method
 * signatures, stored in the session's FlameGraphConfig. createComponents builds and names three
 * check boxes, and buildPanel places them in a single described section. updateControls copies the
 * three flags into the boxes, and applyChanges copies them back.
 */
package com.zendeno.frontend.monitor.settings;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.OptionPanels;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import com.zendeno.backend.viewsettings.ComparisonConfig;
import com.zendeno.backend.viewsettings.FlameGraphConfig;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;

public class FlameGraphSettings extends AbstractSettingsDialog<MainWindow> {
    /**
     * Component names for the three check boxes, so each one can be found by name.
     */
    public static final String SHORTEN_PACKAGES_CHECKBOX = "shortenPackagesCheckBox";
    public static final String SHOW_FQN_CHECKBOX = "showFQNCheckBox";
    public static final String SHOW_SIGNATURE_CHECKBOX = "showSignatureCheckBox";
    private JCheckBox shortenPackagesBox;
    private JCheckBox showFqnBox;
    private JCheckBox showSignatureBox;

    public FlameGraphSettings(MainWindow frame) {
        super(frame);

        setApplyButtonVisible(false);

        setupDialog();
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        shortenPackagesBox = new JCheckBox(FrontendMessages.getMessage("shorten.packages.checkbox"));
        shortenPackagesBox.setName(SHORTEN_PACKAGES_CHECKBOX);

        showFqnBox = new JCheckBox(FrontendMessages.getMessage("show.fully.qualified.names.checkbox"));
        showFqnBox.setName(SHOW_FQN_CHECKBOX);

        showSignatureBox = new JCheckBox(FrontendMessages.getMessage("show.signature.checkbox"));
        showSignatureBox.setName(SHOW_SIGNATURE_CHECKBOX);
    }

    @Override
    protected void buildPanel() {
        super.buildPanel();

        // The dialog holds only this one section.
        getContentPanel().add(createDescriptionPanel());
    }

    private JPanel createDescriptionPanel() {
        JPanel panel = GuiUtils.createPanel(FrontendMessages.getMessage("node.description.title"));

        // No insets and a single growing column that wraps, so each option and its help text take
        // their own row.
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        // Each check box is added together with an HTML help text keyed by a message name.
        OptionPanels.addOption(shortenPackagesBox, panel, FrontendMessages.getHtml("call.tree.flame.graph.shorten.packages",
                "If selected, components of package names are shortened to their first letter except for the last package name component. For example, <tt>com.mycorp.myapp.MyClass.myMethod</tt> is shortened to <tt>c.m.myapp.MyClass.myMethod</tt>."));

        OptionPanels.addOption(showFqnBox, panel, FrontendMessages.getHtml("call.tree.flame.graph.show.fqn",
                "If selected, class names are shown with their fully qualified names. Deselect this option to reduce the amount of text in the flame graph.<p>This option is only relevant for the \"methods\" aggregation level.</p>"));

        OptionPanels.addOption(showSignatureBox, panel, FrontendMessages.getHtml("call.tree.flame.graph.show.signature",
                "If selected, method signatures are shown for all nodes. Method signatures are always shown in the tool tip."));

        return panel;
    }

    public FlameGraphConfig getFlameGraphSettings() {
        // Looked up from the session on each call, so loading and saving both act on the current
        // FlameGraphConfig.
        return getSession().getFlameGraphConfig();
    }

    @Override
    protected void updateControls() {
        FlameGraphConfig config = getFlameGraphSettings();

        shortenPackagesBox.setSelected(config.isShortenPackages());
        showFqnBox.setSelected(config.isShowFqn());
        showSignatureBox.setSelected(config.isShowSignature());
    }

    @Override
    protected boolean applyChanges() {
        FlameGraphConfig config = getFlameGraphSettings();

        config.setShortenPackages(shortenPackagesBox.isSelected());
        config.setShowFqn(showFqnBox.isSelected());
        config.setShowSignature(showSignatureBox.isSelected());

        // Always reports success.
        return true;
    }

    @Override
    public ComparisonConfig getSettings() {
        return getFlameGraphSettings();
    }
}
