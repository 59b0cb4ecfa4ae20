/*
 * Builds the first wizard page, where the user picks one entry from a combo box of
 * AppServerIntegration options. The option list is assembled once, when the class loads, by
 * buildWizardOptions(). Three entries stay fixed at the top. The rest are filtered by PlatformInfo
 * flags, then sorted and appended. The resulting array is shared by every page instance.
 * createComponents() wraps that array in the combo box and attaches an icon renderer.
 * layoutComponents() places a label and the box in a two-column grid. Callers read the choice
 * through getSelectedWizard() or preset it by type with selectWizard(int).
 */
package com.zendeno.frontend.integration.wizard;

import com.app.core.PlatformInfo;
import com.zendeno.frontend.integration.appserver.AppServerIntegration;
import com.zendeno.frontend.integration.appserver.IntegrationItem;
import com.zendeno.frontend.integration.appserver.WizardDialog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Choose the application server.
 */
public class IntegrationWizardPage extends IntegrationItem
{
    /**
     * The fully qualified class name is handed to the superclass constructor as this page's name
     * string.
     */
    private static final String  className    = IntegrationWizardPage.class.getName();

    /**
     * Each option is resolved once, during class initialisation, through
     * AppServerIntegration.forType. These fields are the only source of entries for the list built
     * below. All 65 appear in it only when extra integrations are available and the look and feel
     * is not Aqua.
     */
    private static final AppServerIntegration wizardOption60 = AppServerIntegration.forType(60);
    private static final AppServerIntegration wizardOption61 = AppServerIntegration.forType(61);
    private static final AppServerIntegration wizardOption29 = AppServerIntegration.forType(29);
    private static final AppServerIntegration wizardOption46 = AppServerIntegration.forType(46);
    private static final AppServerIntegration wizardOption1  = AppServerIntegration.forType(1);
    private static final AppServerIntegration wizardOption2  = AppServerIntegration.forType(2);
    private static final AppServerIntegration wizardOption3  = AppServerIntegration.forType(3);
    private static final AppServerIntegration wizardOption4  = AppServerIntegration.forType(4);
    private static final AppServerIntegration wizardOption28 = AppServerIntegration.forType(28);
    private static final AppServerIntegration wizardOption5  = AppServerIntegration.forType(5);
    private static final AppServerIntegration wizardOption6  = AppServerIntegration.forType(6);
    private static final AppServerIntegration wizardOption7  = AppServerIntegration.forType(7);
    private static final AppServerIntegration wizardOption8  = AppServerIntegration.forType(8);
    private static final AppServerIntegration wizardOption51 = AppServerIntegration.forType(51);
    private static final AppServerIntegration wizardOption50 = AppServerIntegration.forType(50);
    private static final AppServerIntegration wizardOption53 = AppServerIntegration.forType(53);
    private static final AppServerIntegration wizardOption31 = AppServerIntegration.forType(31);
    private static final AppServerIntegration wizardOption52 = AppServerIntegration.forType(52);
    private static final AppServerIntegration wizardOption59 = AppServerIntegration.forType(59);
    private static final AppServerIntegration wizardOption54 = AppServerIntegration.forType(54);
    private static final AppServerIntegration wizardOption47 = AppServerIntegration.forType(47);
    private static final AppServerIntegration wizardOption9  = AppServerIntegration.forType(9);
    private static final AppServerIntegration wizardOption22 = AppServerIntegration.forType(22);
    private static final AppServerIntegration wizardOption30 = AppServerIntegration.forType(30);
    private static final AppServerIntegration wizardOption10 = AppServerIntegration.forType(10);
    private static final AppServerIntegration wizardOption41 = AppServerIntegration.forType(41);
    private static final AppServerIntegration wizardOption40 = AppServerIntegration.forType(40);
    private static final AppServerIntegration wizardOption42 = AppServerIntegration.forType(42);
    private static final AppServerIntegration wizardOption13 = AppServerIntegration.forType(13);
    private static final AppServerIntegration wizardOption21 = AppServerIntegration.forType(21);
    private static final AppServerIntegration wizardOption32 = AppServerIntegration.forType(32);
    private static final AppServerIntegration wizardOption55 = AppServerIntegration.forType(55);
    private static final AppServerIntegration wizardOption56 = AppServerIntegration.forType(56);
    private static final AppServerIntegration wizardOption62 = AppServerIntegration.forType(62);
    private static final AppServerIntegration wizardOption33 = AppServerIntegration.forType(33);
    private static final AppServerIntegration wizardOption43 = AppServerIntegration.forType(43);
    private static final AppServerIntegration wizardOption11 = AppServerIntegration.forType(11);
    private static final AppServerIntegration wizardOption38 = AppServerIntegration.forType(38);
    private static final AppServerIntegration wizardOption12 = AppServerIntegration.forType(12);
    private static final AppServerIntegration wizardOption57 = AppServerIntegration.forType(57);
    private static final AppServerIntegration wizardOption45 = AppServerIntegration.forType(45);
    private static final AppServerIntegration wizardOption39 = AppServerIntegration.forType(39);
    private static final AppServerIntegration wizardOption14 = AppServerIntegration.forType(14);
    private static final AppServerIntegration wizardOption15 = AppServerIntegration.forType(15);
    private static final AppServerIntegration wizardOption23 = AppServerIntegration.forType(23);
    private static final AppServerIntegration wizardOption35 = AppServerIntegration.forType(35);
    private static final AppServerIntegration wizardOption16 = AppServerIntegration.forType(16);
    private static final AppServerIntegration wizardOption17 = AppServerIntegration.forType(17);
    private static final AppServerIntegration wizardOption18 = AppServerIntegration.forType(18);
    private static final AppServerIntegration wizardOption24 = AppServerIntegration.forType(24);
    private static final AppServerIntegration wizardOption27 = AppServerIntegration.forType(27);
    private static final AppServerIntegration wizardOption19 = AppServerIntegration.forType(19);
    private static final AppServerIntegration wizardOption26 = AppServerIntegration.forType(26);
    private static final AppServerIntegration wizardOption20 = AppServerIntegration.forType(20);
    private static final AppServerIntegration wizardOption25 = AppServerIntegration.forType(25);
    private static final AppServerIntegration wizardOption34 = AppServerIntegration.forType(34);
    private static final AppServerIntegration wizardOption36 = AppServerIntegration.forType(36);
    private static final AppServerIntegration wizardOption37 = AppServerIntegration.forType(37);
    private static final AppServerIntegration wizardOption44 = AppServerIntegration.forType(44);
    private static final AppServerIntegration wizardOption48 = AppServerIntegration.forType(48);
    private static final AppServerIntegration wizardOption49 = AppServerIntegration.forType(49);
    private static final AppServerIntegration wizardOption58 = AppServerIntegration.forType(58);
    private static final AppServerIntegration wizardOption100 = AppServerIntegration.forType(100);
    private static final AppServerIntegration wizardOption101 = AppServerIntegration.forType(101);
    private static final AppServerIntegration wizardOption102 = AppServerIntegration.forType(102);

    /**
     * Builds the selectable entries in two stages. A fixed head of three entries keeps its
     * insertion order. A second list collects the remaining entries, including those allowed by
     * the platform flags, and is sorted by the elements' natural ordering before being appended.
     * Because it is called from a static initialiser, the flags are read only once per class load.
     * A later change in look and feel or feature availability does not alter the list.
     */
    private static AppServerIntegration[] buildWizardOptions()
    {
        // The flag is read once and reused by all three feature-dependent blocks below, so those
        // blocks always agree with one another.
        final boolean hasFeatureIntegrations = PlatformInfo.hasExtraIntegrations();

        List<AppServerIntegration> options = new ArrayList<AppServerIntegration>();
        // These three always come first and are never sorted, whatever their natural ordering
        // would say.
        options.add(wizardOption100);
        options.add(wizardOption101);
        options.add(wizardOption102);

        // the remaining options are sorted before they are appended
        List<AppServerIntegration> sortableOptions = new ArrayList<AppServerIntegration>();

        // Insertion order here does not matter for display, because the list is sorted afterwards.
        // It only decides the order the sort starts from.
        sortableOptions.add(wizardOption29);
        sortableOptions.add(wizardOption60);
        // Six entries in total depend on this flag. Without it, the sorted part has 54 to 56
        // entries instead of 60 to 62.
        if (hasFeatureIntegrations) {
            sortableOptions.add(wizardOption46);
            sortableOptions.add(wizardOption61);
        }
        sortableOptions.add(wizardOption1);
        sortableOptions.add(wizardOption2);
        sortableOptions.add(wizardOption28);
        sortableOptions.add(wizardOption4);
        sortableOptions.add(wizardOption3);
        sortableOptions.add(wizardOption59);
        sortableOptions.add(wizardOption54);
        sortableOptions.add(wizardOption47);
        sortableOptions.add(wizardOption31);
        sortableOptions.add(wizardOption51);
        sortableOptions.add(wizardOption50);
        sortableOptions.add(wizardOption53);
        sortableOptions.add(wizardOption52);
        sortableOptions.add(wizardOption8);
        sortableOptions.add(wizardOption7);
        sortableOptions.add(wizardOption6);
        sortableOptions.add(wizardOption5);

        sortableOptions.add(wizardOption42);
        sortableOptions.add(wizardOption40);
        sortableOptions.add(wizardOption41);
        sortableOptions.add(wizardOption10);

        sortableOptions.add(wizardOption30);
        sortableOptions.add(wizardOption22);
        sortableOptions.add(wizardOption9);
        sortableOptions.add(wizardOption33);

        sortableOptions.add(wizardOption56);
        sortableOptions.add(wizardOption62);
        sortableOptions.add(wizardOption55);
        sortableOptions.add(wizardOption32);
        sortableOptions.add(wizardOption21);

        sortableOptions.add(wizardOption43);
        if (hasFeatureIntegrations) {
            sortableOptions.add(wizardOption13);
        }
        sortableOptions.add(wizardOption39);
        sortableOptions.add(wizardOption57);
        sortableOptions.add(wizardOption45);
        sortableOptions.add(wizardOption12);
        sortableOptions.add(wizardOption11);
        sortableOptions.add(wizardOption38);

        sortableOptions.add(wizardOption14);
        sortableOptions.add(wizardOption23);
        sortableOptions.add(wizardOption15);
        sortableOptions.add(wizardOption35);
        // Two entries are left out under the Aqua look and feel. For example, with Aqua active and
        // no extra integrations, the final array holds 3 + 54 = 57 entries.
        if (!PlatformInfo.isAquaLookAndFeel()) {
            sortableOptions.add(wizardOption17);
            sortableOptions.add(wizardOption16);
        }
        if (hasFeatureIntegrations) {
            sortableOptions.add(wizardOption27);
            sortableOptions.add(wizardOption24);
            sortableOptions.add(wizardOption18);
        }
        sortableOptions.add(wizardOption26);
        sortableOptions.add(wizardOption19);
        sortableOptions.add(wizardOption34);
        sortableOptions.add(wizardOption25);
        sortableOptions.add(wizardOption20);
        sortableOptions.add(wizardOption36);
        sortableOptions.add(wizardOption37);
        sortableOptions.add(wizardOption44);
        sortableOptions.add(wizardOption48);
        sortableOptions.add(wizardOption49);
        sortableOptions.add(wizardOption58);

        // Collections.sort needs the elements to be mutually comparable. If sorting throws, the
        // exception is only printed and the list is appended in whatever order it then holds, so
        // the page still opens.
        try {
            Collections.sort(sortableOptions);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Appending after the sort keeps the three fixed entries ahead of every sorted one.
        options.addAll(sortableOptions);
        return options.toArray(new AppServerIntegration[options.size()]);
    }

    /**
     * Built once and shared by all instances. It is the combo box's data source and the array that
     * selectWizard scans.
     */
    private static final Object[] wizardOptions = buildWizardOptions();

    /**
     * Stays null until createComponents() runs. Both getSelectedWizard() and selectWizard()
     * dereference it.
     */
    private JComboBox wizardSelector;

    public IntegrationWizardPage(WizardDialog idlg)
    {
        super(idlg, className);

        // Builds the page right away, so the combo box exists by the time the constructor returns.
        initPage();
    }

    /**
     * A combo box created from a non-empty array starts with its first item selected. Unless
     * selectWizard or the user changes it, this returns the first of the three fixed entries.
     */
    public AppServerIntegration getSelectedWizard()
    {
        return (AppServerIntegration)wizardSelector.getSelectedItem();
    }

    /**
     * Does a linear scan over the shared option array and selects the first entry whose getType()
     * equals id. If no entry matches, the current selection is left unchanged. This includes types
     * left out by the platform flags.
     */
    public void selectWizard(int id)
    {
        for (Object wizardOption1 : wizardOptions) {
            AppServerIntegration option = (AppServerIntegration)wizardOption1;
            if (option.getType() == id) {
                wizardSelector.setSelectedItem(option);
                break;
            }
        }
    }

    private static final String wizardDescription =
    "This wizard integrates your application server or remote application"+
    " with ZendeNo. Choose the appropriate wizard from the list below.\n\n"+
    "If your application server is not listed, choose \"[Generic application server]\""+
    " to get step by step instructions for manual integration\n";

    protected String getPageTitle()
    {
        return "Choose integration wizard";
    }

    protected void createComponents()
    {
        super.createComponents();

        // The inherited hint area is hidden on this page.
        hintComponent.setVisible(false);

        // The combo box is built straight from the shared static array.
        wizardSelector = new JComboBox(wizardOptions);
        // The renderer adds each option's icon to the text produced by the default renderer.
        wizardSelector.setRenderer(new IntegrationListRenderer());
    }

    /**
     * Lays out a two-column grid. The description comes first, followed by a row with a
     * fixed-width label in column 0 and the combo box stretching across column 1.
     */
    protected void layoutComponents(GridBagConstraints c)
    {
        addDescription(wizardDescription, c);

        // The description row spans both columns. Narrowing to one column here lets the label and
        // the box share the next row.
        c.gridwidth = 1;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        add(new JLabel("Integration wizard: "), c);

        // A weightx of 1 together with horizontal fill makes the combo box take all the extra
        // width.
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(wizardSelector, c);

        // Restores a full-width span and advances to the next row. Anything laid out after this
        // starts on a fresh line across both columns.
        c.gridwidth = 2;
        c.gridx = 0;
        c.gridy++;
    }

    /**
     * Must match the two columns used in layoutComponents.
     */
    protected int getGridColumns()
    {
        return 2;
    }

    /**
     * Keeps the default list rendering and adds the option's icon.
     */
    private static class IntegrationListRenderer extends DefaultListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            // The superclass call sets the text from value and clears any icon left over from the
            // previous cell. A null value therefore ends up with no icon at all.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            AppServerIntegration option = (AppServerIntegration)value;
            // The value can be null, for example when nothing is selected. In that case only the
            // default rendering applies.
            if (option != null) {
                setIcon(option.getIcon());
            }
            return this;
        }
    }
}
