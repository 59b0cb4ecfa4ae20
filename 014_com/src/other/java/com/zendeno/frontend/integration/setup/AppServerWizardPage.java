/*
 * Presents the list of integration wizards the user picks from, both as a Swing list with a
 * quick-filter field and as a console dialog. The wizards array is built once at class load. It
 * holds four pinned entries first, then the remaining entries sorted with VersionComparator; some
 * of those are included only on Linux or left out on AIX. createComponents wraps that array in a
 * filter model whose display model backs the list, so typing in the filter narrows what the list
 * shows. The console path searches the same array by keywords and writes the chosen entry back
 * into the Swing list, so getSelectedWizard serves both paths.
 */
package com.zendeno.frontend.integration.setup;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.quicksearch.QuickSearchCellRenderer;
import com.welneria.framework.gui.quicksearch.SelectableList;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.jidesoft.list.QuickListFilterField;
import com.zendeno.frontend.MessageUtils;
import com.zendeno.frontend.integration.ServerIntegration;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.integration.WizardPage;
import com.zendeno.platform.PlatformUtils;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("unchecked")
public class AppServerWizardPage extends WizardPage {
  private static final String pageId = AppServerWizardPage.class.getName();
  /**
   * Set as the wizard list's component name in createComponents.
   */
  public static final String LIST_NAME = "appserversList";

  /**
   * Each integration is fetched once by its numeric type and held here; buildWizardList, and
   * through it every lookup in this class, reuses these same instances.
   */
  private static final ServerIntegration wizard93 = ServerIntegration.forType(93);
  private static final ServerIntegration wizard80 = ServerIntegration.forType(80);
  private static final ServerIntegration wizard60 = ServerIntegration.forType(60);
  private static final ServerIntegration wizard61 = ServerIntegration.forType(61);
  private static final ServerIntegration wizard29 = ServerIntegration.forType(29);
  private static final ServerIntegration wizard46 = ServerIntegration.forType(46);
  private static final ServerIntegration wizard28 = ServerIntegration.forType(28);
  private static final ServerIntegration wizard65 = ServerIntegration.forType(65);
  private static final ServerIntegration wizard75 = ServerIntegration.forType(75);
  private static final ServerIntegration wizard79 = ServerIntegration.forType(79);
  private static final ServerIntegration wizard81 = ServerIntegration.forType(81);
  private static final ServerIntegration wizard96 = ServerIntegration.forType(96);
  private static final ServerIntegration wizard201 = ServerIntegration.forType(201);
  private static final ServerIntegration wizard202 = ServerIntegration.forType(202);
  private static final ServerIntegration wizard64 = ServerIntegration.forType(64);
  private static final ServerIntegration wizard76 = ServerIntegration.forType(76);
  private static final ServerIntegration wizard90 = ServerIntegration.forType(90);
  private static final ServerIntegration wizard59 = ServerIntegration.forType(59);
  private static final ServerIntegration wizard54 = ServerIntegration.forType(54);
  private static final ServerIntegration wizard47 = ServerIntegration.forType(47);
  private static final ServerIntegration wizard55 = ServerIntegration.forType(55);
  private static final ServerIntegration wizard77 = ServerIntegration.forType(77);
  private static final ServerIntegration wizard56 = ServerIntegration.forType(56);
  private static final ServerIntegration wizard62 = ServerIntegration.forType(62);
  private static final ServerIntegration wizard74 = ServerIntegration.forType(74);
  private static final ServerIntegration wizard95 = ServerIntegration.forType(95);
  private static final ServerIntegration wizard71 = ServerIntegration.forType(71);
  private static final ServerIntegration wizard82 = ServerIntegration.forType(82);
  private static final ServerIntegration wizard200 = ServerIntegration.forType(200);
  private static final ServerIntegration wizard57 = ServerIntegration.forType(57);
  private static final ServerIntegration wizard92 = ServerIntegration.forType(92);
  private static final ServerIntegration wizard17 = ServerIntegration.forType(17);
  private static final ServerIntegration wizard26 = ServerIntegration.forType(26);
  private static final ServerIntegration wizard67 = ServerIntegration.forType(67);
  private static final ServerIntegration wizard83 = ServerIntegration.forType(83);
  private static final ServerIntegration wizard34 = ServerIntegration.forType(34);
  private static final ServerIntegration wizard69 = ServerIntegration.forType(69);
  private static final ServerIntegration wizard84 = ServerIntegration.forType(84);
  private static final ServerIntegration wizard85 = ServerIntegration.forType(85);
  private static final ServerIntegration wizard97 = ServerIntegration.forType(97);
  private static final ServerIntegration wizard73 = ServerIntegration.forType(73);
  private static final ServerIntegration wizard78 = ServerIntegration.forType(78);
  private static final ServerIntegration wizard91 = ServerIntegration.forType(91);
  private static final ServerIntegration wizard94 = ServerIntegration.forType(94);
  private static final ServerIntegration wizard58 = ServerIntegration.forType(58);
  private static final ServerIntegration wizard66 = ServerIntegration.forType(66);
  private static final ServerIntegration wizard89 = ServerIntegration.forType(89);
  private static final ServerIntegration wizard106 = ServerIntegration.forType(106);
  private static final ServerIntegration wizard68 = ServerIntegration.forType(68);
  private static final ServerIntegration wizard70 = ServerIntegration.forType(70);
  private static final ServerIntegration wizard72 = ServerIntegration.forType(72);
  private static final ServerIntegration wizard107 = ServerIntegration.forType(107);
  private static final ServerIntegration wizard86 = ServerIntegration.forType(86);
  private static final ServerIntegration wizard87 = ServerIntegration.forType(87);
  private static final ServerIntegration wizard88 = ServerIntegration.forType(88);
  private static final ServerIntegration wizard100 = ServerIntegration.forType(100);
  private static final ServerIntegration wizard101 = ServerIntegration.forType(101);
  private static final ServerIntegration wizard102 = ServerIntegration.forType(102);

  /**
   * Must stay below the wizardNN fields: static fields initialize in source order, so moving this
   * line up would run buildWizardList while those fields are still null.
   */
  private static final ServerIntegration[] wizards = buildWizardList();

  /**
   * Builds the display order. The pinned list is never sorted, so its four entries keep exactly
   * this order at the top; everything else goes into rest, whose add order only matters if sorting
   * fails.
   */
  private static ServerIntegration[] buildWizardList() {
    boolean isLinux = PlatformUtils.current.isLinux();

    List<ServerIntegration> alwaysFirst = new ArrayList<ServerIntegration>();

    alwaysFirst.add(wizard100);
    alwaysFirst.add(wizard101);
    alwaysFirst.add(wizard102);
    alwaysFirst.add(wizard106);

    List<ServerIntegration> rest = new ArrayList<ServerIntegration>();

    rest.add(wizard29);
    rest.add(wizard60);
    rest.add(wizard80);
    rest.add(wizard93);
    // These two are offered only when running on Linux.
    if (isLinux) {
      rest.add(wizard46);
      rest.add(wizard61);
    }
    rest.add(wizard202);
    rest.add(wizard201);
    rest.add(wizard96);
    rest.add(wizard81);
    rest.add(wizard79);
    rest.add(wizard75);
    rest.add(wizard65);
    rest.add(wizard28);
    rest.add(wizard90);
    rest.add(wizard76);
    rest.add(wizard64);
    rest.add(wizard59);
    rest.add(wizard54);
    rest.add(wizard47);
    rest.add(wizard95);
    rest.add(wizard74);
    rest.add(wizard62);
    rest.add(wizard77);
    rest.add(wizard56);
    rest.add(wizard55);
    rest.add(wizard200);
    rest.add(wizard82);
    rest.add(wizard71);
    rest.add(wizard57);
    rest.add(wizard92);
    // Left out when running on AIX.
    if (!PlatformUtils.current.isAix()) rest.add(wizard17);
    rest.add(wizard83);
    rest.add(wizard67);
    rest.add(wizard26);
    rest.add(wizard97);
    rest.add(wizard85);
    rest.add(wizard84);
    rest.add(wizard69);
    rest.add(wizard34);
    rest.add(wizard94);
    rest.add(wizard91);
    rest.add(wizard78);
    rest.add(wizard73);
    rest.add(wizard72);
    rest.add(wizard89);
    rest.add(wizard66);
    rest.add(wizard58);

    rest.add(wizard68);
    rest.add(wizard70);
    // Another Linux-only entry.
    if (isLinux) {
      rest.add(wizard107);
    }
    rest.add(wizard86);
    rest.add(wizard87);
    rest.add(wizard88);

    try {
      // Sorting groups entries of the same product with newer versions first, e.g. a name ending
      // in 10.1 before one ending in 9.0; any other pair is ordered by lowercase name.
      Collections.sort(rest, new VersionComparator());
    } catch (Exception ex) {
      // A failure while sorting is only printed; the page still builds with rest in whatever order
      // the list holds at that point.
      ex.printStackTrace();
    }

    // Appending rest after the pinned entries keeps the pinned four on top regardless of how they
    // would sort.
    alwaysFirst.addAll(rest);
    return alwaysFirst.toArray(new ServerIntegration[alwaysFirst.size()]);
  }


  public AppServerWizardPage(WizardContext context) {
    super(context, pageId);
    initPage();
  }

  /**
   * Returns the filter's display model, i.e. the entries still visible under the current filter
   * text; only usable once filterField has been created.
   */
  private ListModel<ServerIntegration> getFilteredModel() {
    return filterField.getDisplayListModel();
  }

  private SelectableList<ServerIntegration> wizardList;
  private JScrollPane listScroll;
  private QuickListFilterField filterField;

  /**
   * Returns null when nothing is selected, which validateSelection treats as an error.
   */
  public ServerIntegration getSelectedWizard() {
    return wizardList.getSelectedValue();
  }

  /**
   * Searches the full wizards array, not the filtered view, and selects the first entry whose type
   * equals the id, scrolling it into view; an id with no entry leaves the selection unchanged.
   */
  public void selectWizardById(int selectedServer) {
    for (ServerIntegration wizard : wizards) {
      if (wizard.getType() == selectedServer) {
        wizardList.setSelectedValue(wizard, true);
        break;
      }
    }
  }

  protected String getTitle() {
    return "Choose integration wizard";
  }

  /**
   * Blocks navigation without a selection by focusing the list, showing a warning and returning
   * false; otherwise defers to the base check.
   */
  public boolean validateSelection() {
    if (getSelectedWizard() == null) {
      wizardList.requestFocus();
      MessageUtils.showMessage(this, "Please select an integration wizard.", null, JOptionPane.WARNING_MESSAGE);
      return false;
    }
    return super.validateSelection();
  }

  protected void createComponents() {
    super.createComponents();

    // The Back button is hidden on this page.
    backButton.setVisible(false);

    // Raw model holding every entry of wizards in array order; the filter field wraps it.
    DefaultListModel model = new DefaultListModel();
    for (ServerIntegration wizard : wizards) model.addElement(wizard);

    filterField = new QuickListFilterField(model);
    filterField.setList(wizardList);
    filterField.setIcon(IconLoader.FILTER_ICON);

    // The list is built on the filter's display model rather than on the raw model, so it shows
    // only entries passing the filter text; this needs filterField to exist already, hence the
    // order of these steps.
    wizardList = new SelectableList<ServerIntegration>(getFilteredModel());
    wizardList.setCellRenderer(new WizardCellRenderer());
    // Single selection keeps getSelectedWizard to one entry.
    wizardList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    wizardList.setName(LIST_NAME);
    listScroll = new JScrollPane(wizardList);
  }

  /**
   * Lets the quick-search base renderer set up the cell, then adds the entry's own icon; a null
   * value keeps whatever the base produced.
   */
  private static class WizardCellRenderer extends QuickSearchCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      ServerIntegration wizard = (ServerIntegration)value;
      if (wizard != null) {
        setIcon(wizard.getIcon());
      }
      return this;
    }
  }

  protected void addListeners() {
    super.addListeners();
    wizardList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // A double click advances to the next page only when a row is selected, so a double click
        // with no selection does nothing.
        if (e.getClickCount() == 2 && wizardList.getSelectedValue() != null) {
          getNavigator().goNext();
        }
      }
    });
  }

  public JPanel createPanel() {
    // Two columns with wrapping: the intro text and the list span both columns, with the list in
    // the growing middle row, and the Filter label and the growing field share the last row.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[grow][]"));
    panel.add(new PlainTextArea("This wizard integrates your application server or remote application with ZendeNo. Choose the appropriate wizard from the list below.\n\n"
                                + "If your application server is not listed, choose \"[Generic application server]\" to get step by step instructions for manual integration"), "spanx, growx");
    panel.add(listScroll, "spanx, grow");
    panel.add(new JLabel("Filter:"));
    panel.add(filterField, "growx");

    return panel;
  }

  /**
   * Console counterpart of the list: repeats the find-and-choose cycle until an entry is picked,
   * then mirrors it into wizardList so getSelectedWizard returns the same result as in the GUI.
   */
  public boolean runConsole(Console console) throws UserCanceledException {
    console.println("Welcome to the ZendeNo console integration wizard!");
    console.println();

    ServerIntegration result = null;
    do {
      List<ServerIntegration> matches = chooseWizards(console);

      // With exactly one match, that match is preselected as index 0; otherwise -1 gives no
      // default. A negative answer leaves result null and starts a new search round.
      int selectedIndex = console.askOption("Please choose one of the following integration wizards:",
                                            getWizardNames(matches),
                                            null, matches.size() == 1 ? 0 : -1, true, true);
      if (selectedIndex >= 0) result = matches.get(selectedIndex);
    } while (result == null);

    // The false argument means the list is not scrolled to the entry.
    wizardList.setSelectedValue(result, false);

    return true;
  }

  /**
   * Asks whether to search or list everything, then loops until at least one match exists.
   * Choosing List all in the no-match prompt sets the mode to 1, so the next round takes the
   * unfiltered branch.
   */
  private List<ServerIntegration> chooseWizards(Console console) throws UserCanceledException {
    List<ServerIntegration> matches;
    int chooseViaSearch = console.askOption("How do you want to find your integration wizard?", new String[]{"Search by keyword", "List all wizards"}, null, 0);

    do { 
      if (chooseViaSearch == 0) {
        String[] searchTerms = null;
        do {
          // Input is trimmed, split on single spaces and lowercased, and blank input asks again;
          // "Tomcat 5" becomes tomcat and 5. Two spaces in a row yield an empty term, which every
          // name contains, so that term does not narrow the result.
          String searchTermsString = console.askString("Please enter a number of keywords separated by spaces (for example: Tomcat 5)", null).trim();
          if (searchTermsString.length() > 0) {
            searchTerms = searchTermsString.split(" ");
            for (int i = 0; i < searchTerms.length; i++) {
              searchTerms[i] = searchTerms[i].toLowerCase();
            }
          }
        } while (searchTerms == null);
        matches = findWizards(searchTerms);
        if (matches.size() == 0) chooseViaSearch = console.askOption("No matching integration wizards were found.", new String[]{"Search again", "List all wizards"}, null, 0);
      }
      else {
        // A null term array matches every wizard.
        matches = findWizards((String[])null);
      }
    } while (matches.size() == 0);

    return matches;
  }

  /**
   * Names come out in the same order as matches, so the index returned by askOption maps straight
   * back into matches.
   */
  private String[] getWizardNames(List<ServerIntegration> matches) {
    String[] result = new String[matches.size()];
    int i = 0;
    for (ServerIntegration wizard : matches) result[i++] = wizard.getName();
    return result;
  }

  /**
   * Keeps the order of wizards; the name is lowercased here, so matching ignores case as long as
   * the terms are lowercase, as chooseWizards makes them.
   */
  private List<ServerIntegration> findWizards(String[] searchTerms) {
    List<ServerIntegration> result = new ArrayList<ServerIntegration>();
    for (ServerIntegration wizard : wizards) {
      if (matchesAll(wizard.getName().toLowerCase(), searchTerms)) result.add(wizard);
    }
    return result;
  }

  /**
   * Every term must occur somewhere in the name as a substring, so tomcat and 5 both match "tomcat
   * 5.5"; a null or empty term array accepts any name.
   */
  private boolean matchesAll(String name, String[] searchTerms) {
    if (searchTerms == null) return true;
    for (String searchTerm : searchTerms) {
      if (!name.contains(searchTerm)) return false;
    }
    return true;
  }
}
