/*
 * Titled "Node Description" panel of tree display check boxes for a SettingsBase object obtained
 * from a supplier: percentage bar, fully qualified names, signatures and shortened packages.
 * initialize builds the boxes and then lays them out, with a hook between the percentage bar and
 * the name options where subclasses add their own controls. updateCheckBoxes copies the settings
 * into the boxes, and saveCheckBoxes copies them back.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpText;
import com.zendeno.settings.view.SettingsBase;

import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class TreeNodeOptionsPanel<T extends SettingsBase> extends JPanel {
     public static final String signatureHint = "If selected, method signatures are shown for all nodes. Deselect this option to show method signatures only if two methods with the same name appear on the same level.<p>This option is only relevant for the \"methods\" aggregation level.</p>";

    /**
     * Assigned with setName in createCheckBoxes, giving each box a fixed Component name.
     */
    public static final String SHOW_PERCENTAGE_BAR_CHECKBOX_NAME = "showPercentageBarCheckBox";
    public static final String ALWAYS_SHOW_FQN_CHECKBOX_NAME = "alwaysShowFQNCheckBox";
    public static final String ALWAYS_SHOW_SIGNATURE_CHECKBOX_NAME = "alwaysShowSignatureCheckBox";
    public static final String SHORTEN_PACKAGES_CHECKBOX_NAME = "shortenPackagesCheckBox";

    private Supplier<T> settingsSupplier;

    private JCheckBox percentageBarCheckBox;
    private JCheckBox signatureCheckBox;
    private JCheckBox shortenPackagesCheckBox;

    private JCheckBox fqnCheckBox;

    /**
     * Passing false defers building to the subclass, which must then call initialize itself once
     * its own fields are set. Otherwise the overridden createCheckBoxes and addExtraControls would
     * run before those fields are assigned.
     */
    public TreeNodeOptionsPanel(Supplier<T> settingsSupplier, boolean initialize) {
        this.settingsSupplier = settingsSupplier;
        if (initialize) {
            initialize();
        }
    }

    protected void initialize() {
        // Order matters: layoutComponents adds the boxes that createCheckBoxes creates, so
        // reversing these would add fields that are still null.
        createCheckBoxes();
        layoutComponents();
    }

    protected abstract String getPercentageBarHint();

    protected void createCheckBoxes() {
        percentageBarCheckBox = new JCheckBox("Show percentage bar");
        percentageBarCheckBox.setName(SHOW_PERCENTAGE_BAR_CHECKBOX_NAME);

        fqnCheckBox = new JCheckBox("Always show fully qualified names");
        fqnCheckBox.setName(ALWAYS_SHOW_FQN_CHECKBOX_NAME);

        signatureCheckBox = new JCheckBox("Always show signature");
        signatureCheckBox.setName(ALWAYS_SHOW_SIGNATURE_CHECKBOX_NAME);

        shortenPackagesCheckBox = new JCheckBox("Shorten packages");
        shortenPackagesCheckBox.setName(SHORTEN_PACKAGES_CHECKBOX_NAME);
    }

    protected void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        EditorUiUtils.setGroupTitle(this, "Node Description");

        HelpText.addWithHelp(percentageBarCheckBox, this, getPercentageBarHint());

        // Subclass controls land here, between the percentage bar and the fully-qualified-name
        // box.
        addExtraControls();

        HelpText.addWithHelp(fqnCheckBox, this, "If selected, class names are shown with their fully qualified names. Deselect this option to omit class names in intra-class method calls and reduce the amount of text in the tree.<p>This option is only relevant for the \"methods\" aggregation level.</p>");
        HelpText.addWithHelp(signatureCheckBox, this, signatureHint);
        HelpText.addWithHelp(shortenPackagesCheckBox, this, "If selected, components of package names in the call tree are shortened to their first letter except for the last package name component. This makes the nodes in the call tree less wide and reduces distraction from repetitive text patterns. For example, <tt>com.mycorp.myapp.MyClass.myMethod</tt> is shortened to <tt>c.m.myapp.MyClass.myMethod</tt>.");
    }

    protected void addExtraControls() {}

    protected T getSettings() {
        // The supplier is queried on every call, so loads and saves follow whatever settings
        // object it returns at that moment.
        return settingsSupplier.get();
    }

    public void updateCheckBoxes() {
        // Only the four base options are handled here; subclasses such as CallTreeOptionsPanel
        // call super and then handle their own boxes.
        SettingsBase settings = getSettings();

        percentageBarCheckBox.setSelected(settings.isShowPercentageBar());
        fqnCheckBox.setSelected(settings.isAlwaysShowFqn());
        signatureCheckBox.setSelected(settings.isAlwaysShowSignature());
        shortenPackagesCheckBox.setSelected(settings.isShortenPackages());
    }

    public void saveCheckBoxes() {
        SettingsBase settings = getSettings();

        settings.setShowPercentageBar(percentageBarCheckBox.isSelected());
        settings.setAlwaysShowFqn(fqnCheckBox.isSelected());
        settings.setAlwaysShowSignature(signatureCheckBox.isSelected());
        settings.setShortenPackages(shortenPackagesCheckBox.isSelected());
    }
}
