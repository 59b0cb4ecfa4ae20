/*
 * Lets the user pick one IntegrationType from a fixed catalogue, either from a filterable,
 * searchable list in the GUI or by keyword search and numbered options in console mode. The
 * catalogue is built once when the class loads: four entries in fixed order, followed by the rest
 * sorted by VersionComparator, with some entries added only on Windows and one left out on macOS.
 * The GUI list, the double-click listener and validateStep all read the list's selection.
 * runConsole writes its choice back into that same list, so getSelectedWizard works in both modes.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.quicksearch.SearchableList;
import com.welneria.framework.platform.SystemUtil;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.jidesoft.list.QuickListFilterField;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.integration.IntegrationType;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class WizardListPage extends WizardPage {
    private static final String CLASS_NAME = WizardListPage.class.getName();
    /**
     * Each constant is created once, and the same instances go into WIZARDS and from there into
     * the list model.
     */
    private static final IntegrationType WIZARD_80 = IntegrationType.create(80);
    private static final IntegrationType WIZARD_60 = IntegrationType.create(60);
    private static final IntegrationType WIZARD_61 = IntegrationType.create(61);
    private static final IntegrationType ALL_WIZARDS_LABEL = IntegrationType.create(29);
    private static final IntegrationType WIZARD_46 = IntegrationType.create(46);
    private static final IntegrationType WIZARD_28 = IntegrationType.create(28);
    private static final IntegrationType WIZARD_65 = IntegrationType.create(65);
    private static final IntegrationType WIZARD_75 = IntegrationType.create(75);
    private static final IntegrationType WIZARD_79 = IntegrationType.create(79);
    private static final IntegrationType WIZARD_81 = IntegrationType.create(81);
    private static final IntegrationType WIZARD_64 = IntegrationType.create(64);
    private static final IntegrationType WIZARD_76 = IntegrationType.create(76);
    private static final IntegrationType WIZARD_90 = IntegrationType.create(90);
    private static final IntegrationType WIZARD_59 = IntegrationType.create(59);
    private static final IntegrationType WIZARD_54 = IntegrationType.create(54);
    private static final IntegrationType WIZARD_47 = IntegrationType.create(47);
    private static final IntegrationType WIZARD_55 = IntegrationType.create(55);
    private static final IntegrationType WIZARD_77 = IntegrationType.create(77);
    private static final IntegrationType WIZARD_56 = IntegrationType.create(56);
    private static final IntegrationType WIZARD_62 = IntegrationType.create(62);
    private static final IntegrationType WIZARD_74 = IntegrationType.create(74);
    private static final IntegrationType WIZARD_71 = IntegrationType.create(71);
    private static final IntegrationType WIZARD_82 = IntegrationType.create(82);
    private static final IntegrationType WIZARD_57 = IntegrationType.create(57);
    private static final IntegrationType WIZARD_92 = IntegrationType.create(92);
    private static final IntegrationType WIZARD_17 = IntegrationType.create(17);
    private static final IntegrationType WIZARD_26 = IntegrationType.create(26);
    private static final IntegrationType WIZARD_67 = IntegrationType.create(67);
    private static final IntegrationType WIZARD_83 = IntegrationType.create(83);
    private static final IntegrationType WIZARD_34 = IntegrationType.create(34);
    private static final IntegrationType WIZARD_69 = IntegrationType.create(69);
    private static final IntegrationType WIZARD_84 = IntegrationType.create(84);
    private static final IntegrationType WIZARD_85 = IntegrationType.create(85);
    private static final IntegrationType WIZARD_73 = IntegrationType.create(73);
    private static final IntegrationType WIZARD_91 = IntegrationType.create(91);
    private static final IntegrationType WIZARD_78 = IntegrationType.create(78);
    private static final IntegrationType WIZARD_58 = IntegrationType.create(58);
    private static final IntegrationType WIZARD_66 = IntegrationType.create(66);
    private static final IntegrationType WIZARD_89 = IntegrationType.create(89);
    private static final IntegrationType WIZARD_106 = IntegrationType.create(106);
    private static final IntegrationType WIZARD_68 = IntegrationType.create(68);
    private static final IntegrationType WIZARD_70 = IntegrationType.create(70);
    private static final IntegrationType WIZARD_72 = IntegrationType.create(72);
    private static final IntegrationType WIZARD_107 = IntegrationType.create(107);
    private static final IntegrationType WIZARD_86 = IntegrationType.create(86);
    private static final IntegrationType WIZARD_87 = IntegrationType.create(87);
    private static final IntegrationType WIZARD_88 = IntegrationType.create(88);
    private static final IntegrationType WIZARD_100 = IntegrationType.create(100);
    private static final IntegrationType WIZARD_101 = IntegrationType.create(101);
    private static final IntegrationType WIZARD_102 = IntegrationType.create(102);

    // The first four wizards keep their position, all others are sorted.
    private static IntegrationType[] createWizards() {
        boolean windows = SystemUtil.isWindows();
        List result = new ArrayList();
        result.add(WIZARD_100);
        result.add(WIZARD_101);
        result.add(WIZARD_102);
        result.add(WIZARD_106);
        // Platform checks decide only which entries are included; the order in which they are
        // added does not matter because the list is sorted below.
        List otherWizards = new ArrayList();
        otherWizards.add(ALL_WIZARDS_LABEL);
        otherWizards.add(WIZARD_60);
        otherWizards.add(WIZARD_80);
        // Added only on Windows.
        if (windows)
            otherWizards.add(WIZARD_46);
        if (windows)
            otherWizards.add(WIZARD_61);
        otherWizards.add(WIZARD_81);
        otherWizards.add(WIZARD_79);
        otherWizards.add(WIZARD_75);
        otherWizards.add(WIZARD_65);
        otherWizards.add(WIZARD_28);
        otherWizards.add(WIZARD_90);
        otherWizards.add(WIZARD_76);
        otherWizards.add(WIZARD_64);
        otherWizards.add(WIZARD_59);
        otherWizards.add(WIZARD_54);
        otherWizards.add(WIZARD_47);
        otherWizards.add(WIZARD_56);
        otherWizards.add(WIZARD_62);
        otherWizards.add(WIZARD_74);
        otherWizards.add(WIZARD_77);
        otherWizards.add(WIZARD_55);
        otherWizards.add(WIZARD_82);
        otherWizards.add(WIZARD_71);
        otherWizards.add(WIZARD_57);
        otherWizards.add(WIZARD_92);
        // Left out on macOS.
        if (!SystemUtil.isMacOs())
            otherWizards.add(WIZARD_17);
        otherWizards.add(WIZARD_83);
        otherWizards.add(WIZARD_67);
        otherWizards.add(WIZARD_26);
        otherWizards.add(WIZARD_85);
        otherWizards.add(WIZARD_84);
        otherWizards.add(WIZARD_69);
        otherWizards.add(WIZARD_34);
        otherWizards.add(WIZARD_91);
        otherWizards.add(WIZARD_78);
        otherWizards.add(WIZARD_73);
        otherWizards.add(WIZARD_72);
        otherWizards.add(WIZARD_89);
        otherWizards.add(WIZARD_66);
        otherWizards.add(WIZARD_58);
        otherWizards.add(WIZARD_68);
        otherWizards.add(WIZARD_70);
        if (windows)
            otherWizards.add(WIZARD_107);
        otherWizards.add(WIZARD_86);
        otherWizards.add(WIZARD_87);
        otherWizards.add(WIZARD_88);

        // If the comparator throws, the trace is printed and the entries are still appended in
        // whatever order the list was left, so the page still loads.
        try {
            Collections.sort(otherWizards, new VersionComparator());
        } catch (Exception e) {
            e.printStackTrace();
        }

        result.addAll(otherWizards);

        // Returned as an array so that WIZARDS stays fixed after class initialisation.
        return (IntegrationType[]) result.toArray(new IntegrationType[result.size()]);
    }

    /**
     * Must be declared after the WIZARD_ constants, because static initialisers run in textual
     * order and createWizards would otherwise add nulls.
     */
    private static final IntegrationType[] WIZARDS = createWizards();

    /**
     * Package-private so that WizardDoubleClickListener can read the selection.
     */
    SearchableList wizardList;
    private JScrollPane scrollPane;
    private QuickListFilterField filterField;

    public WizardListPage(WizardContext context) {
        super(context, CLASS_NAME);
        setupGui();
    }

    public IntegrationType getSelectedWizard() {
        return (IntegrationType) wizardList.getSelectedValue();
    }

    /**
     * Searches the whole catalogue in order and selects and scrolls to the first entry with the
     * given id; an unknown id leaves the selection unchanged.
     */
    public void selectWizardById(int typeId) {
        for (int i = 0; i < WIZARDS.length; i++) {
            IntegrationType wizard = (IntegrationType) WIZARDS[i];
            if (wizard.getTypeId() == typeId) {
                wizardList.setSelectedValue(wizard, true);
                break;
            }
        }
    }

    @Override
    protected String getTitle() {
        return "Choose integration wizard";
    }

    @Override
    public boolean validateStep() {
        IntegrationType selectedWizard = getSelectedWizard();
        // Without a selection the page refuses to advance, and the list gets focus before the
        // message appears.
        if (selectedWizard == null) {
            wizardList.requestFocus();
            FrontendUtil.showMessage(this, "Please select an integration wizard.", 2);
            return false;
        }

        return super.validateStep();
    }

    @Override
    protected void initialize() {
        super.initialize();
        // This is the first page, so Back is hidden.
        backButton.setVisible(false);

        DefaultListModel wizardModel = new DefaultListModel();
        for (IntegrationType type : WIZARDS) {
            wizardModel.addElement(type);
        }

        // The filter field wraps the full model and exposes a filtered view; the list is built on
        // that view, so typing in the filter narrows the list.
        filterField = new QuickListFilterField(wizardModel);
        filterField.setList(wizardList);
        filterField.setIcon(IconLoader.searchIcon16);
        wizardList = new SearchableList(filterField.getDisplayListModel());
        wizardList.setCaseSensitive(true);
        wizardList.setCellRenderer(new WizardCellRenderer());
        wizardList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        scrollPane = new JScrollPane(wizardList);
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        wizardList.addMouseListener(new WizardDoubleClickListener(this));
    }

    @Override
    public JPanel createContent() {
        // Two columns let the Filter label and field share the bottom row, while the text and the
        // list span both and the list row grows.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[grow][]"));
        panel.add(new WrappingTextLabel("This wizard integrates your application server or remote application with ZendeNo. Choose the appropriate wizard from the list below.\n\nIf your application server is not listed, choose \"[Generic application server]\" to get step by step instructions for manual integration"), "spanx, growx");
        panel.add(scrollPane, "spanx, grow");
        panel.add(new JLabel("Filter:"));
        panel.add(filterField, "growx");

        return panel;
    }

    @Override
    public boolean runConsole(Console con) throws UserCanceledException {
        con.println("Welcome to the ZendeNo console integration wizard!");
        con.println();
        IntegrationType selectedWizard = null;
        // Repeats the search and the choice until a wizard is picked, and a negative index starts
        // over with the search question. A single match is passed index 0 as its default;
        // otherwise -1 is passed.
        do {
            List filteredWizards = askSearchMode(con);
            int idx = con.askOption("Please choose one of the following integration wizards:", wizardNames(filteredWizards), null, filteredWizards.size() == 1 ? 0: -1, true, true);
            if (idx >= 0) {
                selectedWizard = (IntegrationType) filteredWizards.get(idx);
            }
        } while (selectedWizard == null);
        // Written into the GUI list so that getSelectedWizard returns the console choice; false
        // skips scrolling.
        wizardList.setSelectedValue(selectedWizard, false);

        return true;
    }

    /**
     * Always returns a non-empty list: keyword search repeats until it matches or the user
     * switches to listing everything, which returns the whole catalogue.
     */
    private List askSearchMode(Console con) throws UserCanceledException {
        int mode = con.askOption("How do you want to find your integration wizard?", new String[] {"Search by keyword", "List all wizards"}, null, 0);
        List filteredWizards;
        do {
            if (mode == 0) {
                String[] keywords = null;
                do {
                    // Blank input asks again. Keywords are split on single spaces and lower-cased,
                    // so "Tomcat 5" becomes {"tomcat", "5"}; two spaces in a row give an empty
                    // keyword, which every name contains.
                    String input = con.askString("Please enter a number of keywords separated by spaces (for example: Tomcat 5)", null).trim();
                    if (input.length() > 0) {
                        keywords = input.split(" ");
                        for (int i = 0; i < keywords.length; i++) {
                            keywords[i] = keywords[i].toLowerCase();
                        }
                    }
                } while (keywords == null);
                filteredWizards =  findWizards(keywords);
                if (filteredWizards.size() == 0) {
                    // "Search again" keeps mode 0 and loops, while "List all wizards" sets mode 1.
                    mode = con.askOption("No matching integration wizards were found.", new String[] {"Search again", "List all wizards"}, null, 0);
                }
            } else {
                // A null keyword array matches every wizard.
                filteredWizards = findWizards((String[]) null);
            }
        } while (filteredWizards.size() == 0);

        return filteredWizards;
    }

    /**
     * Names follow list order, so an index from askOption maps straight back into filteredWizards.
     */
    private String[] wizardNames(List filteredWizards) {
        String[] result = new String[filteredWizards.size()];
        int i = 0;
        for (Iterator it = filteredWizards.iterator(); it.hasNext(); ) {
            IntegrationType type = (IntegrationType) it.next();
            result[i++] = type.getName();
        }
        return result;
    }

    /**
     * Keeps catalogue order; names are lower-cased here to compare with the lower-cased keywords.
     */
    private List findWizards(String[] keywords) {
        List result = new ArrayList();
        for (int i = 0; i < WIZARDS.length; i++) {
            IntegrationType wizard = WIZARDS[i];
            if (matchesKeywords(wizard.getName().toLowerCase(), keywords)) {
                result.add(wizard);
            }
        }
        return result;
    }

    /**
     * Every keyword must appear as a substring, in any order. For example, the name "server 5.x"
     * matches {"server", "5"} but not {"server", "6"}.
     */
    private boolean matchesKeywords(String name, String[] keywords) {
        if (keywords == null) {
            return true;
        }

        for (String keyword : keywords) {
            if (!name.contains(keyword)) {
                return false;
            }
        }
        return true;
    }
}
