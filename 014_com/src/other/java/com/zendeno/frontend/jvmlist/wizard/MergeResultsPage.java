package com.zendeno.frontend.jvmlist.wizard;

import com.welneria.framework.gui.PlainTextArea;
import com.zendeno.export.JreInstall;
import com.zendeno.frontend.jvmlist.JvmListPanel;
import com.zendeno.frontend.jvmlist.JvmWizard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard page that displays the results of the JVM detection and allows the user to rename those
 * JVMs before merging them into the  list.
 */
public class MergeResultsPage extends JvmWizardPage {
  private static final String PAGE_ID = MergeResultsPage.class.getName();

  private JvmListPanel jvmListPanel;
  private List<JreInstall> foundJvms;
  private String searchName;
  private JvmListPanel targetPanel;

  /**
   * Constructor.
   * @param wizard underlying wizard
   */
  public MergeResultsPage(JvmWizard wizard, JvmListPanel targetPanel) {
    super(wizard, PAGE_ID);
    this.targetPanel = targetPanel;
    foundJvms = new ArrayList<JreInstall>();
    initPage();
  }

  /**
   * Set the results of the JVM detection.
   * @param foundJvms a list of {@link JreInstall} objects
   * @param searchName the name of the JVM to select
   */
  public void setResults(List<JreInstall> foundJvms, String searchName) {
    this.foundJvms = foundJvms;
    this.searchName = searchName;
    // The shown table is read back in mergeIntoList, so renames the user makes there carry into
    // the merge.
    jvmListPanel.loadJvms(this.foundJvms);
  }

  /**
   * Merge the JVMs into the central JVMs list.
   */
  public void mergeIntoList() {
    // The target list is changed in place and then reloaded, so entries that already exist keep
    // their row order.
    List<JreInstall> jres = targetPanel.getJvms();
    List<JreInstall> foundJres = jvmListPanel.getJvms();
    for (JreInstall jre : foundJres)
      mergeJvm(jre, jres);

    // An empty searchName skips choosing a current JRE; a null one would not be equal to "" and
    // goes on to the lookup.
    if (!"".equals(searchName)) {
      JreInstall jre = findJvmByName(searchName, jres);
      if (jre != null) {
        // searching for main JRE
        String newName = resolveName(jre, jres);
        // The current home is set to a name (a key), not to a path.
        targetPanel.setCurrentHome(newName);
        // The current name is replaced only when it no longer matches any entry in the merged
        // list.
        if (findJvmByName(targetPanel.getCurrentName(), jres) == null)
          targetPanel.setCurrentName(newName);
      }
      else {
        // searching for one of the JRE's in the table
        jre = findJvmByName(searchName, foundJres);
        if (jre != null) {
          String newName = resolveName(jre, jres);
          targetPanel.setCurrentHome(newName);
        }
      }
    }

    targetPanel.loadJvms(jres);
  }

  // Find a home path in a list of JVMs. If found return the JVM's possibly renamed name, otherwise
  // the preferred JVM's name.
  private String resolveName(JreInstall preferredJre, Collection<JreInstall> jres) {
    String newName = findNameByHome(preferredJre.getHome(), jres);
    // Falls back to the JVM's own key when no merged entry has the same home.
    return newName != null ? newName : preferredJre.getKey();
  }

  // Find a home path in a list of JVMs and return the JVM's name or null if not found.
  private String findNameByHome(String home, Collection<JreInstall> jres) {
    for (JreInstall jre : jres)
      if (jre.getHome().equals(home))
        return jre.getKey();
    return null;
  }

  // Find a JVM by name in a list of JVMs.
  private JreInstall findJvmByName(String name, List<JreInstall> jres) {
    for (JreInstall jre : jres)
      if (jre.getKey().equals(name))
        return jre;
    return null;
  }

  // merge new JVM definition  into the global JVM list
  private void mergeJvm(JreInstall jvmNew, List<JreInstall> jvmsEx) {

    // check if home path is already known
    String homeNew = jvmNew.getHome();
    for (JreInstall jvmEx : jvmsEx) {
      if (jvmEx.getHome().equals(homeNew)) {
        // update existing entry, keeping its name
        String key = jvmEx.getName();
        // Entries match by home path; a match takes the new data but keeps its existing name, so
        // user names survive.
        jvmEx.copyFrom(jvmNew);
        jvmEx.setName(key);
        return;
      }
    }

    // not found - add new entry
    jvmsEx.add(jvmNew);
  }

  @Override
  protected String getTitle() {
    return "Check found Java virtual machines";
  }

  // create elements
  @Override
  protected void createElements() {
    super.createElements();

    // JVM table
    jvmListPanel = new JvmListPanel(getParentWizard(), false, false);

    // hide back, disable next and enable finish
    backButton.setVisible(false);
    // This is the last page: back is hidden and finish triggers the merge.
    nextButton.setEnabled(false);
    finishButton.setEnabled(true);
  }

  // dialog layout
  @Override
  protected JPanel createLayoutPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[grow]"));

    // text area
    panel.add(new PlainTextArea("Please check the found JVMs which are displayed below and name " +
      "them appropriately. On finishing the dialog they will be merged into the existing list " +
      "of JVMs."), "growx");

    // JVM panel
    panel.add(jvmListPanel, "grow");

    return panel;
  }
}
