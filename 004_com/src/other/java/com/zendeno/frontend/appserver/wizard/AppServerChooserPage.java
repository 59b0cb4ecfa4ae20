/*
 * First page of the integration wizard, where the user picks one AppServerIntegration from a list
 * built once per class load from fixed type codes. In the GUI, the list shows the display model of
 * a filter field, and a double-click on an entry advances the wizard. In console mode, runConsole
 * runs a keyword search or a full listing and writes the choice into the same list, so
 * getSelectedWizard serves both modes. validatePage refuses to continue while nothing is selected.
 */
package com.zendeno.frontend.appserver.wizard;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ScrollWrapper;
import com.welneria.framework.gui.WizardFilterField;
import com.welneria.framework.gui.WrappedLabel;
import com.welneria.framework.gui.list.IconListCellRenderer;
import com.welneria.framework.gui.list.WizardList;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.jidesoft.list.QuickListFilterField;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.appserver.AppServerIntegration;
import com.zendeno.frontend.appserver.WizardContext;
import com.zendeno.frontend.appserver.WizardPage;
import com.zendeno.platform.PlatformDetector;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

public class AppServerChooserPage extends WizardPage {

    private static final String CLASS_NAME = AppServerChooserPage.class.getName();
    /**
     * Component name given to the list in buildUi.
     */
    public static final String LIST_NAME = "appserversList";

    /**
     * One instance per type code, shared by every page instance; createWizardList and
     * selectWizardById work on these same objects.
     */
    private static final AppServerIntegration WIZARD_98 = AppServerIntegration.create(98);
    private static final AppServerIntegration WIZARD_30 = AppServerIntegration.create(30);
    private static final AppServerIntegration WIZARD_93 = AppServerIntegration.create(93);
    private static final AppServerIntegration WIZARD_80 = AppServerIntegration.create(80);
    private static final AppServerIntegration WIZARD_60 = AppServerIntegration.create(60);
    private static final AppServerIntegration WIZARD_61 = AppServerIntegration.create(61);
    private static final AppServerIntegration WIZARD_28 = AppServerIntegration.create(28);
    private static final AppServerIntegration WIZARD_65 = AppServerIntegration.create(65);
    private static final AppServerIntegration WIZARD_75 = AppServerIntegration.create(75);
    private static final AppServerIntegration WIZARD_79 = AppServerIntegration.create(79);
    private static final AppServerIntegration WIZARD_81 = AppServerIntegration.create(81);
    private static final AppServerIntegration WIZARD_96 = AppServerIntegration.create(96);
    private static final AppServerIntegration WIZARD_64 = AppServerIntegration.create(64);
    private static final AppServerIntegration WIZARD_76 = AppServerIntegration.create(76);
    private static final AppServerIntegration WIZARD_90 = AppServerIntegration.create(90);
    private static final AppServerIntegration WIZARD_99 = AppServerIntegration.create(99);
    private static final AppServerIntegration WIZARD_59 = AppServerIntegration.create(59);
    private static final AppServerIntegration WIZARD_54 = AppServerIntegration.create(54);
    private static final AppServerIntegration WIZARD_47 = AppServerIntegration.create(47);
    private static final AppServerIntegration WIZARD_62 = AppServerIntegration.create(62);
    private static final AppServerIntegration WIZARD_74 = AppServerIntegration.create(74);
    private static final AppServerIntegration WIZARD_95 = AppServerIntegration.create(95);
    private static final AppServerIntegration WIZARD_56 = AppServerIntegration.create(56);
    private static final AppServerIntegration WIZARD_32 = AppServerIntegration.create(32);
    private static final AppServerIntegration WIZARD_71 = AppServerIntegration.create(71);
    private static final AppServerIntegration WIZARD_82 = AppServerIntegration.create(82);
    private static final AppServerIntegration WIZARD_200 = AppServerIntegration.create(200);
    private static final AppServerIntegration WIZARD_57 = AppServerIntegration.create(57);
    private static final AppServerIntegration WIZARD_92 = AppServerIntegration.create(92);
    private static final AppServerIntegration WIZARD_17 = AppServerIntegration.create(17);
    private static final AppServerIntegration WIZARD_26 = AppServerIntegration.create(26);
    private static final AppServerIntegration WIZARD_67 = AppServerIntegration.create(67);
    private static final AppServerIntegration WIZARD_83 = AppServerIntegration.create(83);
    private static final AppServerIntegration WIZARD_69 = AppServerIntegration.create(69);
    private static final AppServerIntegration WIZARD_84 = AppServerIntegration.create(84);
    private static final AppServerIntegration WIZARD_85 = AppServerIntegration.create(85);
    private static final AppServerIntegration WIZARD_97 = AppServerIntegration.create(97);
    private static final AppServerIntegration WIZARD_29 = AppServerIntegration.create(29);
    private static final AppServerIntegration WIZARD_31 = AppServerIntegration.create(31);
    private static final AppServerIntegration WIZARD_73 = AppServerIntegration.create(73);
    private static final AppServerIntegration WIZARD_78 = AppServerIntegration.create(78);
    private static final AppServerIntegration WIZARD_91 = AppServerIntegration.create(91);
    private static final AppServerIntegration WIZARD_94 = AppServerIntegration.create(94);
    private static final AppServerIntegration WIZARD_106 = AppServerIntegration.create(106);
    private static final AppServerIntegration WIZARD_68 = AppServerIntegration.create(68);
    private static final AppServerIntegration WIZARD_70 = AppServerIntegration.create(70);
    private static final AppServerIntegration WIZARD_72 = AppServerIntegration.create(72);
    private static final AppServerIntegration WIZARD_107 = AppServerIntegration.create(107);
    private static final AppServerIntegration WIZARD_86 = AppServerIntegration.create(86);
    private static final AppServerIntegration WIZARD_87 = AppServerIntegration.create(87);
    private static final AppServerIntegration WIZARD_88 = AppServerIntegration.create(88);
    private static final AppServerIntegration WIZARD_100 = AppServerIntegration.create(100);
    private static final AppServerIntegration WIZARD_101 = AppServerIntegration.create(101);

    /**
     * Three entries go first in fixed order; the rest are sorted with WizardComparator and
     * appended. Types 61 and 107 are added only on Windows, and type 17 on every platform except
     * macOS. Example: where neither check holds, the result has 3 + 48 = 51 entries; on Windows it
     * has all 53.
     */
    private static AppServerIntegration[] createWizardList() {
        boolean isWindows = PlatformDetector.isWindows();
        List<AppServerIntegration> atTop = new ArrayList<AppServerIntegration>();
        atTop.add(WIZARD_100);
        atTop.add(WIZARD_101);
        atTop.add(WIZARD_106);

        List<AppServerIntegration> regularList = new ArrayList<AppServerIntegration>();
        regularList.add(WIZARD_30);
        regularList.add(WIZARD_98);
        regularList.add(WIZARD_93);
        regularList.add(WIZARD_80);
        regularList.add(WIZARD_60);
        if (isWindows)
            regularList.add(WIZARD_61);
        regularList.add(WIZARD_96);
        regularList.add(WIZARD_81);
        regularList.add(WIZARD_79);
        regularList.add(WIZARD_75);
        regularList.add(WIZARD_65);
        regularList.add(WIZARD_28);
        regularList.add(WIZARD_99);
        regularList.add(WIZARD_90);
        regularList.add(WIZARD_76);
        regularList.add(WIZARD_64);
        regularList.add(WIZARD_59);
        regularList.add(WIZARD_54);
        regularList.add(WIZARD_47);
        regularList.add(WIZARD_32);
        regularList.add(WIZARD_56);
        regularList.add(WIZARD_95);
        regularList.add(WIZARD_74);
        regularList.add(WIZARD_62);
        regularList.add(WIZARD_200);
        regularList.add(WIZARD_82);
        regularList.add(WIZARD_71);
        regularList.add(WIZARD_57);
        regularList.add(WIZARD_92);
        if (!PlatformDetector.isMacOs())
            regularList.add(WIZARD_17);
        regularList.add(WIZARD_83);
        regularList.add(WIZARD_67);
        regularList.add(WIZARD_26);
        regularList.add(WIZARD_31);
        regularList.add(WIZARD_29);
        regularList.add(WIZARD_97);
        regularList.add(WIZARD_85);
        regularList.add(WIZARD_84);
        regularList.add(WIZARD_69);
        regularList.add(WIZARD_94);
        regularList.add(WIZARD_91);
        regularList.add(WIZARD_78);
        regularList.add(WIZARD_73);
        regularList.add(WIZARD_72);
        regularList.add(WIZARD_68);
        regularList.add(WIZARD_70);
        if (isWindows)
            regularList.add(WIZARD_107);
        regularList.add(WIZARD_86);
        regularList.add(WIZARD_87);
        regularList.add(WIZARD_88);
        // A comparator failure is printed instead of thrown, so class loading still succeeds and
        // the list keeps whatever order the sort left.
        try {
            regularList.sort(new WizardComparator());
        } catch (Exception e) {
            e.printStackTrace();
        }
        atTop.addAll(regularList);
        return atTop.toArray(new AppServerIntegration[0]);
    }

    /**
     * Must stay below the WIZARD_ fields: static fields are initialized in text order, and if this
     * line moved above them createWizardList would read nulls.
     */
    private static final AppServerIntegration[] ALL_WIZARDS = createWizardList();

    private WizardList wizardList;
    private ScrollWrapper wizardScrollPane;
    private QuickListFilterField wizardFilterField;

    public AppServerChooserPage(WizardContext context) {
        super(context, CLASS_NAME);
        build();
    }

    public AppServerIntegration getSelectedWizard() {
        return (AppServerIntegration)wizardList.getSelectedValue();
    }

    /**
     * Selects the first entry whose type equals id and scrolls to it. An id not in the list, such
     * as one filtered out for the platform, leaves the selection unchanged.
     */
    public void selectWizardById(int id) {
        for (AppServerIntegration wizard : ALL_WIZARDS) {
            if (wizard.getType() == id) {
                wizardList.setSelectedValue(wizard, true);
                return;
            }
        }
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("choose.integration.wizard.label");
    }

    @Override
    public boolean validatePage() {
        // With no selection, focus moves to the list and a warning is shown before the page is
        // refused.
        if (getSelectedWizard() == null) {
            wizardList.requestFocus();
            DialogUtil.showMessage(this, FrontendMessages.getMessage("select.integration.wizard.alert"), null, JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return super.validatePage();
    }

    @Override
    protected void buildUi() {
        super.buildUi();

        backButton.setVisible(false);

        // The base model holds every entry of ALL_WIZARDS in its order; the filter field narrows
        // it, and the list shows that narrowed view through getFilteredModel.
        DefaultListModel<AppServerIntegration> baseModel = new DefaultListModel<AppServerIntegration>();
        for (AppServerIntegration wizard : ALL_WIZARDS)
            baseModel.addElement(wizard);

        wizardFilterField = new WizardFilterField(baseModel);
        wizardFilterField.setList(wizardList);

        // the list shows the filtered model of the filter field
        wizardList = new WizardList<AppServerIntegration>(getFilteredModel());
        wizardList.setCellRenderer(new AppServerCellRenderer());
        wizardList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        wizardList.setName(LIST_NAME);
        wizardScrollPane = new ScrollWrapper(wizardList);
    }

    /**
     * Unchecked cast of the filter field's display model; its elements come from baseModel, so
     * they are AppServerIntegration objects.
     */
    private ListModel<AppServerIntegration> getFilteredModel() {
        return (ListModel<AppServerIntegration>)wizardFilterField.getDisplayListModel();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        wizardList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click only advances when an entry is selected, so clicking empty list
                // space does nothing.
                if (e.getClickCount() == 2 && wizardList.getSelectedValue() != null)
                    getWizardDialog().nextPage();
            }
        });
    }

    @Override
    public JPanel buildPanel() {
        // One wrapping column: the intro text, the list in the growing row, then the filter label
        // and field on the last row.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[grow][]"));
        panel.add(new WrappedLabel(FrontendMessages.getText("integration.wizard.choose.appserver", 
                "This wizard integrates your application server or remote application" + 
                " with ZendeNo. Choose the appropriate wizard from the list below.\n\n" + 
                "If your application server is not listed, choose \"[Generic application server]\" to get" + 
                " step by step instructions for manual integration")), "spanx, growx");
        panel.add(wizardScrollPane, "spanx, grow");
        panel.add(new JLabel(Messages.getString("filter.label")));
        panel.add(wizardFilterField, "growx");
        return panel;
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException {
        console.println(FrontendMessages.getMessage("zendeno.integration.wizard.welcome.console"));
        console.println();
        AppServerIntegration wizard = null;
        do {
            List<AppServerIntegration> wizards = askSearchMode(console);
            // With exactly one match, index 0 is offered as the default; otherwise no default is
            // given (-1). A negative answer leaves wizard null and repeats the search.
            int option = console.askOption(FrontendMessages.getMessage("choose.integration.wizard.console"), 
                    getWizardNames(wizards), null, wizards.size() == 1 ? 0 : -1, true, true);
            if (option >= 0)
                wizard = wizards.get(option);
        } while (wizard == null);
        // Writing the choice into the GUI list lets getSelectedWizard and validatePage work the
        // same after console input; false skips scrolling.
        wizardList.setSelectedValue(wizard, false);

        return true;
    }

    /**
     * Option 0 searches by keywords, and any other option lists all entries. When a search finds
     * nothing, the user chooses again between searching and listing all. The loop repeats until
     * the result is non-empty.
     */
    private List<AppServerIntegration> askSearchMode(Console console) throws UserCanceledException {
        int searchModeSelection = console.askOption(FrontendMessages.getMessage("find.integration.wizard.console"), new String[] {
            FrontendMessages.getMessage("search.by.keyword.console"),
            FrontendMessages.getMessage("list.all.wizards.console")
        }, null, 0);
        List<AppServerIntegration> result;
        do {
            if (searchModeSelection == 0) {
                String[] keywords = null;
                do {
                    // Blank input is asked for again. The text is split on single spaces and
                    // lowercased to match the lowercased names in findWizards. Repeated spaces
                    // yield empty keywords, which every name contains, so they do not narrow the
                    // result.
                    String keywordString = console.askString(FrontendMessages.getMessage("enter.ide.keywords.console"), null).trim();
                    if (keywordString.length() > 0) {
                        keywords = keywordString.split(" ");
                        for (int i = 0; i < keywords.length; i++)
                            keywords[i] = keywords[i].toLowerCase();
                    }
                } while (keywords == null);
                result = findWizards(keywords);
                if (result.size() == 0) {
                    searchModeSelection = console.askOption(FrontendMessages.getMessage("no.integration.wizards.found.console"), new String[] {
                            FrontendMessages.getMessage("search.again.console"),
                            FrontendMessages.getMessage("list.all.wizards.console")
                    }, null, 0);
                }
            }
            else
                result = findWizards((String[])null);
        } while (result.size() == 0);
        return result;
    }

    /**
     * Names keep the list order, so the option index from askOption maps straight back into
     * wizards.
     */
    private String[] getWizardNames(List<AppServerIntegration> wizards) {
        String[] result = new String[wizards.size()];
        int index = 0;
        for (AppServerIntegration vendor : wizards) {
            result[index++] = vendor.getName();
        }
        return result;
    }

    /**
     * Every keyword must appear as a substring of the lowercased name. Example: keywords ser and 9
     * match "Example Server 9", which becomes "example server 9". null keywords return every
     * entry.
     */
    private List<AppServerIntegration> findWizards(String[] keywords) {
        List<AppServerIntegration> matches = new ArrayList<AppServerIntegration>();
        for (AppServerIntegration wizard : ALL_WIZARDS) {
            String name = wizard.getName().toLowerCase();
            if (matchesKeywords(name, keywords))
                matches.add(wizard);
        }
        return matches;
    }

    private boolean matchesKeywords(String name, String[] keywords) {
        if (keywords == null)
            return true;

        for (String keyword : keywords) {
            if (!name.contains(keyword))
                return false;
        }
        return true;
    }

    /**
     * Adds each integration's icon on top of the base rendering; a null value keeps the base look.
     */
    private static class AppServerCellRenderer extends IconListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            AppServerIntegration integration = (AppServerIntegration)value;
            if (integration != null)
                setIcon(integration.getIcon());

            return this;
        }
    }
}
