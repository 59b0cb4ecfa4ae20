/*
 * First wizard page: lists every integration choice, lets the user pick one (and a version inside
 * grouped choices), and exposes the result through getSelectedVersion. buildWizards fills the
 * public wizards list once per instance, and WizardChoiceList reads that list. selectById,
 * validateStep and the console flow all work through wizardList. In console mode the user either
 * searches by keywords or lists every entry, then picks one by number. After that, the version
 * prompt of the entry's detail panel runs.
 */
package com.zendeno.frontend.integration.wizard;

import com.welneria.framework.gui.HtmlTextPane;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.app.ApplicationUtil;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.core.IntegrationStep;
import com.zendeno.frontend.integration.core.IntegrationWizard;
import com.zendeno.frontend.integration.core.ServerVersion;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class WizardChooserStep extends IntegrationStep
{
    private static final String CLASS_NAME = WizardChooserStep.class.getName();

    /**
     * Each field holds one ServerVersion. The list below stores these directly, so ServerVersion
     * is itself an IntegrationWizardChoice and stands as a single-version entry.
     */
    private final ServerVersion integration30 = ServerVersion.of(30);
    private final ServerVersion integration28 = ServerVersion.of(28);
    private final ServerVersion integration75 = ServerVersion.of(75);
    private final ServerVersion integration79 = ServerVersion.of(79);
    private final ServerVersion integration81 = ServerVersion.of(81);
    private final ServerVersion integration96 = ServerVersion.of(96);
    private final ServerVersion integration99 = ServerVersion.of(99);
    private final ServerVersion integration32 = ServerVersion.of(32);
    private final ServerVersion integration200 = ServerVersion.of(200);
    private final ServerVersion integration92 = ServerVersion.of(92);
    private final ServerVersion integration26 = ServerVersion.of(26);
    private final ServerVersion integration67 = ServerVersion.of(67);
    private final ServerVersion integration83 = ServerVersion.of(83);
    private final ServerVersion integration31 = ServerVersion.of(31);
    private final ServerVersion integration94 = ServerVersion.of(94);
    private final ServerVersion integration106 = ServerVersion.of(106);
    private final ServerVersion integration68 = ServerVersion.of(68);
    private final ServerVersion integration70 = ServerVersion.of(70);
    private final ServerVersion integration107 = ServerVersion.of(107);
    private final ServerVersion integration86 = ServerVersion.of(86);
    private final ServerVersion integration100 = ServerVersion.of(100);
    private final ServerVersion integration101 = ServerVersion.of(101);

    /**
     * The list is built during field initialization, before the constructor body calls initialize.
     */
    public final List<IntegrationWizardChoice> wizards = buildWizards();
    private WizardChoiceList wizardList;

    private List<IntegrationWizardChoice> buildWizards() {
        boolean fullVersion = ApplicationUtil.isFullVersion();
        List<IntegrationWizardChoice> finalWizards = new ArrayList<>();

        // These four entries are added first and stay at the top in this fixed order. The rest are
        // sorted by compareTo, which in IntegrationWizardChoice compares lower-cased names.
        finalWizards.add(integration100);
        finalWizards.add(integration101);
        finalWizards.add(integration106);
        finalWizards.add(integration68);

        List<IntegrationWizardChoice> alphabeticWizards = new ArrayList<>();

        alphabeticWizards.add(integration30);
        alphabeticWizards.add(integration96);
        // A grouped entry preselects its first argument, so integration81 is the default here and
        // integration83 is the default for the Resin entry.
        alphabeticWizards.add(IntegrationWizardChoice.create("JBoss", integration81, integration79, integration75, integration28));
        alphabeticWizards.add(integration99);
        alphabeticWizards.add(integration32);
        alphabeticWizards.add(integration200);
        alphabeticWizards.add(integration92);
        alphabeticWizards.add(IntegrationWizardChoice.create("Resin", integration83, integration67, integration26));
        alphabeticWizards.add(integration31);
        alphabeticWizards.add(integration94);
        alphabeticWizards.add(integration70);
        // integration107 is offered only when the application is the full version.
        if (fullVersion) {
            alphabeticWizards.add(integration107);
        }
        alphabeticWizards.add(integration86);

        alphabeticWizards.sort(Comparator.naturalOrder());
        finalWizards.addAll(alphabeticWizards);

        // Callers get a read-only view, so entries can be added or removed only inside this
        // method.
        return Collections.unmodifiableList(finalWizards);
    }

    public WizardChooserStep(IntegrationWizard wizard)
    {
        super(wizard, CLASS_NAME);
        initialize();
    }

    public ServerVersion getSelectedVersion()
    {
        IntegrationWizardChoice selected = wizardList.getSelectedChoice();
        // Returns null when no row is selected; otherwise returns the version currently chosen
        // inside that entry.
        return selected != null ? selected.getSelected() : null;
    }

    public void selectById(final int id) {

        // Finds the first entry holding a version with this id, selects that version inside the
        // entry and then selects its row. If no entry holds the id, nothing changes.
        wizards.stream()
               .filter(wizard -> wizard.getVersions().stream()
                                       .anyMatch(version -> version.getId() == id))
               .findFirst()
               .ifPresent(wizard -> {
                   wizard.selectById(id);
                   wizardList.select(wizard);
               });
    }

    @Override
    public boolean validateStep()
    {
        // applyChanges pushes the radio button choice into the entry before the entry is read, so
        // a version the user just clicked is counted.
        wizardList.applyChanges();
        if (getSelectedVersion() == null) {
            wizardList.requestFocus();
            DialogUtil.showMessage(this, FrontendMessages.getMessage("select.integration.wizard.alert"), null, JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return super.validateStep();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        // The inherited description panel is hidden on this page.
        descriptionPanel.setVisible(false);
        wizardList = new WizardChoiceList(this);
    }

    @Override
    protected void createListeners()
    {
        super.createListeners();
        wizardList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click moves to the next page only when a row is selected, acting like
                // the next button.
                if (e.getClickCount() == 2 && wizardList.getSelectedChoice() != null) {
                    getWizardDialog().next();
                }
            }
        });
    }

    @Override
    protected String getTitle()
    {
        return FrontendMessages.getMessage("choose.integration.wizard.label");
    }

    @Override
    public JPanel buildPanel()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        panel.add(new HtmlTextPane(FrontendMessages.getText("integration.wizard.choose.appserver",
                              "This wizard integrates your application server or remote application with ZendeNo. " +
                              "Choose the appropriate wizard from the list below.\n\n" +
                              "If your application server is not listed, choose \"[Generic application server]\" " +
                              "to get step by step instructions for manual integration")), "growx");
        panel.add(wizardList, "newline para, grow, pushy");
        return panel;
    }

    @Override
    public boolean runConsole(final Console console) throws UserCanceledException {

        console.println(FrontendMessages.getMessage("zendeno.integration.wizard.welcome.console"));
        console.println();
        IntegrationWizardChoice wizard = null;
        do {
            final List<IntegrationWizardChoice> wizards = findWizards(console);
            final String[] names = toNames(wizards);
            // With exactly one match, that match is offered as the default at index 0; otherwise
            // -1 gives no default. A negative answer leaves wizard null, so the search starts
            // over.
            final int wizardNo = console.askOption(FrontendMessages.getMessage("choose.integration.wizard.console"), names, null,
                    wizards.size() == 1 ? 0 : -1, true, true);
            if (wizardNo >= 0) {
                wizard = wizards.get(wizardNo);
            }
        } while (wizard == null);

        // Selecting the row first makes its detail panel current, and runConsoleSelection then
        // uses that panel for the version prompt.
        wizardList.select(wizard);
        wizardList.runConsoleSelection(console);
        return true;
    }

    private List<IntegrationWizardChoice> findWizards(final Console console) throws UserCanceledException {

        // Option 0 searches by keyword; option 1 lists all entries.
        int mode = console.askOption(FrontendMessages.getMessage("find.integration.wizard.console"), new String[]{ FrontendMessages.getMessage("search.by.keyword.console"),
                                                                                                     FrontendMessages.getMessage("list.all.wizards.console")}, null, 0);
        List<IntegrationWizardChoice> wizards;
        do {
            if (mode == 0) {
                String[] keywords = null;
                do {
                    // Blank input asks again. The input is split on single spaces and lower-cased,
                    // so "JBoss 7" becomes ["jboss", "7"]. An empty piece left by a double space
                    // is contained in every name and filters nothing.
                    String keywordString = console.askString(FrontendMessages.getMessage("enter.ide.keywords.console"), null).trim();
                    if (keywordString.length() > 0) {
                        keywords = keywordString.split(" ");
                        for (int i = 0; i < keywords.length; i++) {
                            keywords[i] = keywords[i].toLowerCase();
                        }
                    }
                } while (keywords == null);
                wizards = findWizardsByKeyword(keywords);
                // When nothing matches, the user may search again (mode 0) or switch to listing
                // all entries (mode 1). The outer loop repeats until the result is not empty.
                if (wizards.size() == 0) {
                    mode = console.askOption(FrontendMessages.getMessage("no.integration.wizards.found.console"), new String[]{ FrontendMessages.getMessage("search.again.console"),
                                                                                                                  FrontendMessages.getMessage("list.all.wizards.console")}, null, 0);
                }
            } else {
                // Null keywords match every entry, so this returns the full list.
                wizards = findWizardsByKeyword((String[])null);
            }
        } while (wizards.size() == 0);
        return wizards;
    }

    private String[] toNames(List<IntegrationWizardChoice> wizards) {

        String[] names = new String[wizards.size()];
        int i = 0;
        for (IntegrationWizardChoice choice : wizards) {
            names[i++] = choice.getName();
        }
        return names;
    }

    private List<IntegrationWizardChoice> findWizardsByKeyword(String[] keywords)
    {
        List<IntegrationWizardChoice> foundWizards = new ArrayList<IntegrationWizardChoice>();
        for (IntegrationWizardChoice wizard : wizards) {
            // Names are lower-cased with the default locale, the same way as the keywords, so
            // matching ignores case.
            if (matchesKeywords(wizard.getName().toLowerCase(), keywords)) {
                foundWizards.add(wizard);
            }
        }
        return foundWizards;
    }

    /**
     * Every keyword must occur in the name. For example, "res" matches "resin", but "res jb"
     * matches neither "resin" nor "jboss".
     */
    private boolean matchesKeywords(String name, String[] keywords)
    {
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
