/*
 * Lets the user pick one integration wizard from a platform-dependent catalogue held in the static
 * WIZARDS array. createWizards builds that array once at class load: four entries stay fixed at
 * the top, the rest are sorted by WizardComparator, and some are included only on Windows or left
 * out on macOS. In the GUI the array fills a list model that a filter field wraps, and the
 * WizardList shows the filter's display model; validatePage refuses to advance without a
 * selection. In console mode the user searches by keywords or lists everything, picks one entry,
 * and that entry is written back into wizardList, so getSelectedWizard returns the choice in both
 * modes.
 */
package com.zendeno.frontend.wizard.pages;

import com.common.util.platform.SystemInfo;
import com.common.util.swing.Icons;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.jidesoft.list.QuickListFilterField;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.wizard.integration.WizardPage;
import com.zendeno.frontend.wizard.integration.JvmInfo;
import com.zendeno.frontend.wizard.integration.WizardContext;
import com.common.util.swing.list.WizardList;
import com.common.util.swing.list.IconCellRenderer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class IntegrationWizardChooser extends WizardPage {
    private static final String CLASS_NAME = IntegrationWizardChooser.class.getName();

    /**
     * Each constant is built from a numeric type code via JvmInfo.forType; selectWizardByType
     * looks entries up by comparing getType() with a requested code.
     */
    private final static JvmInfo JRUBY_12 = JvmInfo.forType(60);
    private final static JvmInfo JRUBY_90 = JvmInfo.forType(61);
    private final static JvmInfo LINUX_KERNEL_VERSION_2_6_13 = JvmInfo.forType(29);
    private final static JvmInfo MAC_OS_X_46 = JvmInfo.forType(46);

    private final static JvmInfo AD4J = JvmInfo.forType(1);
    private final static JvmInfo TOMCAT_55 = JvmInfo.forType(2);
    private final static JvmInfo TOMCAT_60 = JvmInfo.forType(79);
    private final static JvmInfo TOMCAT_700 = JvmInfo.forType(75);
    private final static JvmInfo TOMCAT_7073 = JvmInfo.forType(65);
    private final static JvmInfo TOMCAT_8045 = JvmInfo.forType(28);
    private final static JvmInfo TOMCAT_81x = JvmInfo.forType(4);
    private final static JvmInfo TOMCAT_9 = JvmInfo.forType(3);

    private final static JvmInfo TOMCAT_GENERIC_BOOTSTRAP = JvmInfo.forType(76);
    private final static JvmInfo TOMCAT_GENERIC_CLASSLOADER = JvmInfo.forType(64);
    private final static JvmInfo TOMCAT_MP_SERVICE = JvmInfo.forType(59);
    private final static JvmInfo TOMCAT_PROFILING_PRIVATE_CLASSLOADER = JvmInfo.forType(54);
    
    private final static JvmInfo JBOSS_GENERIC_JAR = JvmInfo.forType(47);    
    private final static JvmInfo JBOSS_5X = JvmInfo.forType(31);
    private final static JvmInfo JBOSS_6X = JvmInfo.forType(51);
    private final static JvmInfo JBOSS_7_10_PLUS = JvmInfo.forType(41);
    private final static JvmInfo JBOSS_7X = JvmInfo.forType(40);
    private final static JvmInfo WIZARD_TYPE_42 = JvmInfo.forType(42);
    private final static JvmInfo JBOSS_7X_WORKAROUND = JvmInfo.forType(50);
    private final static JvmInfo JBOSS_8X = JvmInfo.forType(53);
    private final static JvmInfo JBOSS_6X_USERNAME_AND_PASSWORD = JvmInfo.forType(52);
    private final static JvmInfo JBOSS_NEW_MULTIPLE_INSTANCES = JvmInfo.forType(62);

    private final static JvmInfo SYMANTEC_VIRTUAL_USER_SYSTEM = JvmInfo.forType(10);
    
    private final static JvmInfo GLASSFISH_31x = JvmInfo.forType(9);
    private final static JvmInfo GLASSFISH_3X_GENERIC = JvmInfo.forType(30);
    private final static JvmInfo GLASSFISH_4X = JvmInfo.forType(22);
    private final static JvmInfo GLASSFISH_5X = JvmInfo.forType(33);
    private final static JvmInfo GLASSFISH_3X_USERNAMEPASSWORD = JvmInfo.forType(56);
    private final static JvmInfo GLASSFISH_4X_USERNAMEPASSWORD = JvmInfo.forType(74);
    private final static JvmInfo GLASSFISH_6X_USERNAMEPASSWORD = JvmInfo.forType(77);
    private final static JvmInfo GLASSFISH_MP_SERVICE = JvmInfo.forType(55);

    private final static JvmInfo WEBLOGIC_8x_9x = JvmInfo.forType(32);
    private final static JvmInfo WEBLOGIC_10x = JvmInfo.forType(21);
    private final static JvmInfo WEBLOGIC_12c = JvmInfo.forType(43);
    
    private final static JvmInfo GENERIC_TCP_SOCKET_INTEGRATION = JvmInfo.forType(13);

    private final static JvmInfo JAVA_CALLBACKS = JvmInfo.forType(39);
 
    private final static JvmInfo TOMEE_17X = JvmInfo.forType(71);

    private final static JvmInfo PLAY2 = JvmInfo.forType(57);
    private final static JvmInfo PLAY2_MODULE = JvmInfo.forType(45);
    private final static JvmInfo PLAY2_GENERIC_CLASSLOADER = JvmInfo.forType(12);

    private final static JvmInfo SPRINGBOOT = JvmInfo.forType(11);
    private final static JvmInfo SPRINGBOOT_MODULE = JvmInfo.forType(38);

    private final static JvmInfo MICRONAUT = JvmInfo.forType(14);
    private final static JvmInfo WIZARD_TYPE_15 = JvmInfo.forType(15);
    private final static JvmInfo HELIDON = JvmInfo.forType(23);
    private final static JvmInfo QUARKUS = JvmInfo.forType(35);

    private final static JvmInfo WINDOWS_SERVICE = JvmInfo.forType(16);
    private final static JvmInfo WINDOWS_GENERIC_SERVICE = JvmInfo.forType(17);
    private final static JvmInfo WINDOWS_SERVERLESS_FUNCTION = JvmInfo.forType(18);

    private final static JvmInfo DWR = JvmInfo.forType(24);

    private final static JvmInfo NETBEANS_PLATFORM = JvmInfo.forType(27);
    private final static JvmInfo NETBEANS_PLATFORM_OLD = JvmInfo.forType(19);
    private final static JvmInfo NETBEANS_GENERIC_CLASSLOADER = JvmInfo.forType(20);

    private final static JvmInfo VMWARE_TC_SERVER = JvmInfo.forType(67);
    private final static JvmInfo TOMCAT_15 = JvmInfo.forType(26);
    private final static JvmInfo JEUS7X = JvmInfo.forType(25);

    private final static JvmInfo UNKNOWN_WAR = JvmInfo.forType(34);

    private final static JvmInfo DISCOVER_JVMS_ON_LINUX = JvmInfo.forType(69);
    private final static JvmInfo DISCOVER_JVMS_ON_LINUX_NEW_PROCESS = JvmInfo.forType(36);
    private final static JvmInfo DISCOVER_JVMS_ON_LINUX_GLOBAL_CONFIG_FILE = JvmInfo.forType(37);

    private final static JvmInfo BLUEKITE_SENTRY_2_9 = JvmInfo.forType(44);

    private final static JvmInfo LIFERAY = JvmInfo.forType(48);
    private final static JvmInfo WIZARD_TYPE_73 = JvmInfo.forType(73);
    private final static JvmInfo WIZARD_TYPE_78 = JvmInfo.forType(78);

    private final static JvmInfo BLUEKITE_SENTRY_MAJOR_VERSIONS = JvmInfo.forType(49);

    private final static JvmInfo WEBSPHERE_8x = JvmInfo.forType(5);
    private final static JvmInfo WEBSPHERE_7x = JvmInfo.forType(6);
    private final static JvmInfo WEBSPHERE_MP = JvmInfo.forType(7);
    private final static JvmInfo WIZARD_TYPE_8 = JvmInfo.forType(8);

    private final static JvmInfo TRIGGER_WITH_VELOCITY = JvmInfo.forType(58);
    private final static JvmInfo OSGI_BUNDLE = JvmInfo.forType(66);
    private final static JvmInfo OSGI_APACHE_FELIX_FW = JvmInfo.forType(106);
    private final static JvmInfo WILDFLY_8X_USERNAME_AND_PASSWORD = JvmInfo.forType(68);
    private final static JvmInfo HISTORYCAT = JvmInfo.forType(70);
    private final static JvmInfo WAS_LIBERTY = JvmInfo.forType(72);
    private final static JvmInfo SPRINGBOOT_2 = JvmInfo.forType(107);
    private final static JvmInfo TRANSMITTER_LOCAL_MASTER = JvmInfo.forType(100);
    private final static JvmInfo TRANSMITTER_REMOTE_MASTER = JvmInfo.forType(101);
    private final static JvmInfo TRANSMITTER_CENTRAL = JvmInfo.forType(102);

    /**
     * Static fields initialize in textual order, so this line must stay below every JvmInfo
     * constant; moved above them, createWizards would read null constants and fill the catalogue
     * with nulls.
     */
    private final static JvmInfo[] WIZARDS = createWizards();
    
    private static JvmInfo[] createWizards() {
        // Evaluated once while building the static array, so the catalogue is fixed for the life
        // of the process.
        final boolean isWindows = SystemInfo.isWindows();

        // these entries stay on top in this order, all others are sorted below them
        final List<JvmInfo> result = new ArrayList<JvmInfo>();
        // Added straight to result and never passed to the sort, so these four keep this order at
        // the top of the list.
        result.add(TRANSMITTER_LOCAL_MASTER);
        result.add(TRANSMITTER_REMOTE_MASTER);
        result.add(TRANSMITTER_CENTRAL);
        result.add(OSGI_APACHE_FELIX_FW);

        // Everything else is collected here; insertion order only survives if the sort below
        // fails, and for ties, since Collections.sort is stable.
        final List<JvmInfo> others = new ArrayList<JvmInfo>();

        others.add(LINUX_KERNEL_VERSION_2_6_13);
        others.add(JRUBY_12);
        // Windows-only entries; the blocks at 322, 340 and 365 follow the same rule.
        if (isWindows) {
            others.add(MAC_OS_X_46);
            others.add(JRUBY_90);
        }
        others.add(AD4J);
        others.add(TOMCAT_55);        
        others.add(TOMCAT_60);
        others.add(TOMCAT_700);
        others.add(TOMCAT_7073);
        others.add(TOMCAT_8045);        
        others.add(TOMCAT_81x);
        others.add(TOMCAT_9);
        others.add(TOMCAT_GENERIC_BOOTSTRAP);
        others.add(TOMCAT_GENERIC_CLASSLOADER);
        others.add(TOMCAT_MP_SERVICE);
        others.add(TOMCAT_PROFILING_PRIVATE_CLASSLOADER);
        others.add(JBOSS_GENERIC_JAR);
        others.add(JBOSS_5X);
        others.add(JBOSS_6X);
        others.add(JBOSS_7X_WORKAROUND);
        others.add(JBOSS_8X);
        others.add(JBOSS_6X_USERNAME_AND_PASSWORD);
        others.add(WIZARD_TYPE_8);
        others.add(WEBSPHERE_MP);
        others.add(WEBSPHERE_7x);
        others.add(WEBSPHERE_8x);
        others.add(WIZARD_TYPE_42);
        others.add(JBOSS_7X);
        others.add(JBOSS_7_10_PLUS);
        others.add(SYMANTEC_VIRTUAL_USER_SYSTEM);
        others.add(GLASSFISH_3X_GENERIC);
        others.add(GLASSFISH_4X);
        others.add(GLASSFISH_31x);
        others.add(GLASSFISH_5X);
        others.add(GLASSFISH_3X_USERNAMEPASSWORD);
        others.add(JBOSS_NEW_MULTIPLE_INSTANCES);
        others.add(GLASSFISH_4X_USERNAMEPASSWORD);
        others.add(GLASSFISH_6X_USERNAMEPASSWORD);
        others.add(GLASSFISH_MP_SERVICE);
        others.add(WEBLOGIC_8x_9x);
        others.add(WEBLOGIC_10x);
        others.add(WEBLOGIC_12c);
        if (isWindows) {
            others.add(GENERIC_TCP_SOCKET_INTEGRATION);
        }
        others.add(JAVA_CALLBACKS);
        others.add(TOMEE_17X);
        others.add(PLAY2);
        others.add(PLAY2_MODULE);
        others.add(PLAY2_GENERIC_CLASSLOADER);
        others.add(SPRINGBOOT);
        others.add(SPRINGBOOT_MODULE);
        others.add(MICRONAUT);
        others.add(HELIDON);
        others.add(WIZARD_TYPE_15);
        others.add(QUARKUS);
        // Excluded only on macOS, so these two appear on Windows, Linux and any other system.
        if (!SystemInfo.isMacOs()) {
            others.add(WINDOWS_GENERIC_SERVICE);
            others.add(WINDOWS_SERVICE);
        }
        if (isWindows) {
            others.add(NETBEANS_PLATFORM);
            others.add(DWR);
            others.add(WINDOWS_SERVERLESS_FUNCTION);
        }
        others.add(VMWARE_TC_SERVER);
        others.add(TOMCAT_15);
        others.add(NETBEANS_PLATFORM_OLD);
        others.add(DISCOVER_JVMS_ON_LINUX);
        others.add(UNKNOWN_WAR);
        others.add(JEUS7X);
        others.add(NETBEANS_GENERIC_CLASSLOADER);
        others.add(DISCOVER_JVMS_ON_LINUX_NEW_PROCESS);
        others.add(DISCOVER_JVMS_ON_LINUX_GLOBAL_CONFIG_FILE);
        others.add(BLUEKITE_SENTRY_2_9);
        others.add(LIFERAY);
        others.add(WIZARD_TYPE_78);
        others.add(WIZARD_TYPE_73);
        others.add(BLUEKITE_SENTRY_MAJOR_VERSIONS);
        others.add(WAS_LIBERTY);
        others.add(OSGI_BUNDLE);
        others.add(TRIGGER_WITH_VELOCITY);
        others.add(WILDFLY_8X_USERNAME_AND_PASSWORD);
        others.add(HISTORYCAT);
        
        if (isWindows) {
            others.add(SPRINGBOOT_2);
        }
        
        // If the comparator throws, the trace is printed and others keeps its insertion order, so
        // class initialization still completes with a usable catalogue instead of failing.
        try {
            Collections.sort(others, new WizardComparator());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Appending after the fixed entries keeps them first no matter how the comparator orders
        // the rest.
        result.addAll(others);

        return result.toArray(new JvmInfo[result.size()]);
    }

    private static final String DESCRIPTION =
            "This wizard integrates your application server or remote application " +
            "with ZendeNo. Choose the appropriate wizard from the list below.\n\n" +
            "If your application server is not listed, choose \"[Generic application server]\" " +
            "to get step by step instructions for manual integration\n";

    /**
     * The list shows the filter field's display model, not the full model, so its visible entries
     * depend on the current filter text.
     */
    private WizardList wizardList;
    private JScrollPane wizardScrollPane;
    private QuickListFilterField filterField;

    public IntegrationWizardChooser(WizardContext context) {
        super(context, CLASS_NAME);
        initialize();
    }

    /**
     * Returns null when nothing is selected; validatePage relies on that to block the next step.
     */
    public JvmInfo getSelectedWizard() {
        return (JvmInfo) wizardList.getSelectedValue();
    }

    /**
     * Scans WIZARDS in order and selects the first entry whose type matches, scrolling it into
     * view; if no entry matches, the current selection is left unchanged.
     */
    public void selectWizardByType(int type) {
        for (JvmInfo info : WIZARDS) {
            if (info.getType() == type) {
                wizardList.setSelectedValue(info, true);
                break;
            }
        }
    }

    @Override
    protected String getTitle() {
        return "Choose integration wizard";
    }

    /**
     * With no selection the list gets focus, a message is shown and false is returned without
     * consulting the superclass; otherwise the superclass check decides.
     */
    @Override
    public boolean validatePage() {
        if (getSelectedWizard() == null) {
            wizardList.requestFocus();
            FrontendApplication.showMessage(this, "Please select an integration wizard.", 2);
            return false;
        }
        return super.validatePage();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        backButton.setVisible(false);
        // Filled in WIZARDS order, so the GUI list shows the fixed entries first and the sorted
        // ones below.
        final DefaultListModel model = new DefaultListModel();
        for (JvmInfo info : WIZARDS)
            model.addElement(info);
        // The filter field must exist before the list, because the list is built on its display
        // model and is then registered back with setList so typed text narrows the visible
        // entries.
        filterField = new QuickListFilterField(model);

        filterField.setIcon(Icons.FILTER);

        wizardList = new WizardList(filterField.getDisplayListModel());
        filterField.setList(wizardList);
        wizardList.setFilterEnabled(true);
        wizardList.setCellRenderer(new WizardCellRenderer());
        // Single selection keeps getSelectedValue pointing at exactly one wizard.
        wizardList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        wizardScrollPane = new JScrollPane(wizardList);
    }

    @Override
    protected void layoutComponents(GridBagConstraints c) {
        addDescription(DESCRIPTION, c);

        // The first weightx and fill settings are overwritten a few lines later; the effect is
        // that the scroll pane spans both columns and takes all extra space in both directions.
        c.weightx=0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 2;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        add(wizardScrollPane, c);
        // The filter row gets no vertical weight: the label keeps its natural width in column 0
        // and the field stretches horizontally in column 1.
        c.weighty = 0;
        ++c.gridy;
        c.gridwidth = 1;
        c.weightx = 0;
        c.fill = GridBagConstraints.NONE;
        add(new JLabel("Filter:"), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(filterField, c);
        // Restores a two-column span at column 0 on the next row for anything laid out after this
        // page's rows.
        c.gridwidth = 2;
        c.gridx = 0;
        ++c.gridy;
    }

    @Override
    protected int getLayoutColumns() {
        return 2;
    }

    @Override
    protected boolean isOptional() {
        return false;
    }

    /**
     * The superclass prepares the cell first; the entry's icon is then set on top of it, and a
     * null value keeps whatever icon the superclass left.
     */
    private static class WizardCellRenderer extends IconCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            final JvmInfo info = (JvmInfo) value;
            if (info != null)
                setIcon(info.getIcon());

            return this;
        }
    }

    /**
     * Loops until an entry is chosen; a negative answer to the choice prompt leaves selectedWizard
     * null, so the user is asked again how to find a wizard. The choice is selected in wizardList
     * without scrolling, and the method always returns true.
     */
    @Override
    public boolean runConsoleWizard(Console console) throws UserCanceledException {
        console.println("Welcome to the ZendeNo console integration wizard!");
        console.println();

        JvmInfo selectedWizard = null;

        do {
            final List<JvmInfo> wizards = chooseWizardInConsole(console);

            // Only when the search leaves exactly one wizard is index 0 offered as the default, so
            // it can be accepted directly; with several matches, -1 gives no default.
            final int result = console.askOption("Please choose one of the following integration wizards:", getWizardNames(wizards), null,
                    wizards.size() == 1 ? 0 : -1,
                    true, true);
            // The index maps straight into wizards because getWizardNames builds the titles in the
            // same order.
            if (result >= 0)
                selectedWizard = (JvmInfo) wizards.get(result);

        } while(selectedWizard == null);

        wizardList.setSelectedValue(selectedWizard, false);

        return true;
    }

    /**
     * Answer 0 means keyword search and 1 means list all; the loop runs until some wizard is
     * found. Listing all always ends it, because findWizardsByKeywords(null) returns every entry
     * and WIZARDS always holds at least the four fixed entries.
     */
    private List<JvmInfo> chooseWizardInConsole(Console console) throws UserCanceledException {
        int howResult = console.askOption("How do you want to find your integration wizard?", new String[] {"Search by keyword", "List all wizards"}, null, 0);
        List<JvmInfo> result;
        do {
            if (howResult == 0) {
                String[] keywords = null;
                // Blank or whitespace-only input leaves keywords null, so the prompt repeats until
                // something non-blank is entered.
                do {
                    final String inputString = console.askString("Please enter a number of keywords separates by spaces (for example: Tomcat 5)", null);
                    final String trimmedString = inputString.trim();
                    if (trimmedString.length() > 0) {
                        // Splitting on single spaces turns double spaces into empty keywords,
                        // which match any title because contains("") is true; "Tomcat  5"
                        // therefore behaves like "Tomcat 5". Lower-casing pairs with the
                        // lower-cased titles, making the search case-insensitive.
                        keywords = trimmedString.split(" ");
                        for (int i=0; i<keywords.length; ++i)
                            keywords[i] = keywords[i].toLowerCase();
                    }
                } while(keywords == null);
                result = findWizardsByKeywords(keywords);
                // The answer replaces howResult, so the next pass either prompts for keywords
                // again (0) or lists every wizard (1).
                if (result.size() == 0) {
                    howResult = console.askOption("No matching integration wizards were found.", new String[] { "Search again", "List all wizards" }, null, 0);
                }
            } else {
                result = findWizardsByKeywords(null);
            }
        } while(result.size() == 0);

        return result;

    }

    /**
     * Titles keep the order of the given list, so an index picked from this array selects the
     * matching entry of that list.
     */
    private String[] getWizardNames(List<JvmInfo> wizards) {
        final String[] result = new String[wizards.size()];
        int index = 0;
        for (JvmInfo wizard : wizards)
            result[index++] = wizard.getTitle();

        return result;
    }

    /**
     * Keeps WIZARDS order, so the fixed entries come first among the matches; titles are
     * lower-cased to match the lower-cased keywords.
     */
    private List<JvmInfo> findWizardsByKeywords(String[] keywords) {
        final List<JvmInfo> result = new ArrayList<JvmInfo>();
        for (JvmInfo wizard : WIZARDS) {
            if (matchesKeywords(wizard.getTitle().toLowerCase(), keywords))
                result.add(wizard);
        }
        return result;
    }

    /**
     * Every keyword must occur somewhere in the title, in any order: with a title "server 9
     * bundle", ["9", "server"] matches and ["server", "5"] does not. A null array matches
     * everything, and so does an empty one.
     */
    private boolean matchesKeywords(String title, String[] keywords) {
        if (keywords == null)
            return true;

        for (String s : keywords) {
            if (!title.contains(s))
                return false;
        }

        return true;
    }
}
