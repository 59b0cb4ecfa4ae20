/*
 * Abstract panel of four check boxes that edit how nodes are described in a ScaledViewSettings
 * model: percentage bar, fully qualified names, signatures and shortened packages. The model is
 * fetched from the supplier on every load and save, so the panel holds no reference to it.
 * loadSettings copies the model's flags into the boxes and saveSettings copies them back. Both
 * need the boxes to exist first, and they are created in initialize, called either from the
 * constructor or later by a subclass that passed initNow false.
 */
package com.zendeno.frontend.settings3;

import com.welneria.framework.gui.FormUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.view.settings.ScaledViewSettings;

import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class SignatureOptionsPanel<T extends ScaledViewSettings> extends JPanel {

    public static final String SIGNATURE_DESCRIPTION = FrontendMessages.getText("call.tree.always.show.signature",
            "If selected, method signatures are shown for all nodes." +
                    " Deselect this option to show method signatures only if two methods with the same" +
                    " name appear on the same level.<p>This option is only relevant for the \"methods\" aggregation level.</p>");

    /**
     * Assigned to the boxes with setName, so each box can be found by its component name.
     */
    public static final String SHOW_PERCENTAGE_BAR_NAME = "showPercentageBarCheckBox";
    public static final String ALWAYS_SHOW_FQN_NAME = "alwaysShowFQNCheckBox";
    public static final String ALWAYS_SHOW_SIGNATURE_NAME = "alwaysShowSignatureCheckBox";
    public static final String SHORTEN_PACKAGES_NAME = "shortenPackagesCheckBox";

    private Supplier<T> supplier;
    private JCheckBox percentageBarBox;
    private JCheckBox signatureBox;
    private JCheckBox shortenPackagesBox;
    private JCheckBox fqnBox;

    /**
     * With initNow false the boxes stay null until a subclass calls initialize, so a subclass can
     * set up its own state before createCheckBoxes and layoutComponents run. Calling loadSettings
     * or saveSettings before that throws NullPointerException.
     */
    public SignatureOptionsPanel(Supplier<T> supplier, boolean initNow) {
        this.supplier = supplier;
        if (initNow) {
            initialize();
        }
    }

    /**
     * Order matters: layoutComponents adds the boxes, so createCheckBoxes must have run before it.
     */
    protected void initialize()
    {
        createCheckBoxes();
        layoutComponents();
    }

    protected abstract String getDescription();

    protected void createCheckBoxes()
    {
        percentageBarBox = new JCheckBox(FrontendMessages.getMessage("show.percentage.bar.checkbox"));
        percentageBarBox.setName(SHOW_PERCENTAGE_BAR_NAME);

        fqnBox = new JCheckBox(FrontendMessages.getMessage("always.show.fully.qualified.names.checkbox"));
        fqnBox.setName(ALWAYS_SHOW_FQN_NAME);

        signatureBox = new JCheckBox(FrontendMessages.getMessage("always.show.signature.checkbox"));
        signatureBox.setName(ALWAYS_SHOW_SIGNATURE_NAME);

        shortenPackagesBox = new JCheckBox(FrontendMessages.getMessage("shorten.packages.checkbox"));
        shortenPackagesBox.setName(SHORTEN_PACKAGES_NAME);
    }

    protected void layoutComponents()
    {
        // A single growing column with wrap, so every component added lands on its own row.
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        SwingUtils.setTitledBorder(this, FrontendMessages.getMessage("node.description.title"));

        // The percentage bar box takes its help text from the subclass through getDescription,
        // unlike the other boxes, whose texts are fixed here.
        FormUtils.addCheckBox(percentageBarBox, this, getDescription());

        // Hook called between the percentage bar box and the fully qualified names box, so any
        // controls a subclass adds appear in that position; the default adds nothing.
        addExtraControls();

        FormUtils.addCheckBox(fqnBox, this, FrontendMessages.getText("call.tree.always.show.fqn",
                "If selected, class names are shown with their fully qualified names." +
                        " Deselect this option to omit class names in intra-class method calls" +
                        " and reduce the amount of text in the tree.<p>This option is only" +
                        " relevant for the \"methods\" aggregation level.</p>"));

        FormUtils.addCheckBox(signatureBox, this, SIGNATURE_DESCRIPTION);

        FormUtils.addCheckBox(shortenPackagesBox, this, FrontendMessages.getText("call.tree.shorten.packages",
                "If selected, components of package names in the call tree are shortened to their first letter" +
                        " except for the last package name component. This makes the nodes in the call tree less wide and reduces distraction from repetitive" +
                        " text patterns. For example, <tt>com.mycorp.myapp.MyClass.myMethod</tt> is shortened to" +
                        " <tt>c.m.myapp.MyClass.myMethod</tt>."));
    }

    protected void addExtraControls()
    {

    }

    /**
     * Asks the supplier each time, so load and save act on whatever model it returns at that
     * moment.
     */
    protected T getModel()
    {
        return supplier.get();
    }

    public void loadSettings()
    {
        T model = getModel();
        percentageBarBox.setSelected(model.isShowPercentageBar());
        fqnBox.setSelected(model.isAlwaysShowFQN());
        signatureBox.setSelected(model.isAlwaysShowSignature());
        shortenPackagesBox.setSelected(model.isShortenPackages());
    }

    public void saveSettings()
    {
        T model = getModel();
        model.setShowPercentageBar(percentageBarBox.isSelected());
        model.setAlwaysShowFQN(fqnBox.isSelected());
        model.setAlwaysShowSignature(signatureBox.isSelected());
        model.setShortenPackages(shortenPackagesBox.isSelected());
    }
}
