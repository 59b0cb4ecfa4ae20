/*
 * Final page of the JVM search wizard. The found JREs are shown in a separate JvmSearchController
 * so they can be checked and renamed, and mergeFoundJvms folds them into the source controller
 * passed to the constructor. init must create that results list before setSearchResults is called
 * or the panel is built, and it leaves only the finish button enabled. Merging matches entries by
 * key: a matched entry takes the found data but keeps its existing name, an unmatched one is
 * appended, and the result is written back with setJres.
 */
package com.zendeno.frontend.panels.config.jvms.wizard;

import com.welneria.framework.gui.MessageLabel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.config.jvms.JvmSearchController;
import com.zendeno.frontend.panels.config.jvms.JvmSearchHost;
import com.zendeno.settings3.Jre;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JvmResultsPage extends WizardPage {
  private static final String CLASS_NAME = JvmResultsPage.class.getName();

  /**
   * Results list shown on this page; it is created in init and is a different controller from
   * jvmSource.
   */
  private JvmSearchController jvmList;
  private List<Jre> foundJvms;
  private String searchText;
  private JvmSearchController jvmSource;

  public JvmResultsPage(JvmSearchHost frame, JvmSearchController jvmList) {
    super(frame, CLASS_NAME);
    this.jvmSource = jvmList;
    foundJvms = new ArrayList<>();

    buildPage();
  }

  public void setSearchResults(List<Jre> foundJvms, String searchText) {
    this.foundJvms = foundJvms;
    this.searchText = searchText;
    jvmList.setJres(this.foundJvms);
  }

  public void mergeFoundJvms() {
    List<Jre> sourceJvms = jvmSource.getJres();
    List<Jre> jvms = jvmList.getJres();
    
    for (Jre jre : jvms) {
      mergeJvm(jre, sourceJvms);
    }
    
    // A null search text also passes this test; findJvmByName then matches nothing, because
    // equals(null) is false.
    if (!"".equals(searchText)) {
      // The merged source list is searched first. Only if no entry there has the searched display
      // name is the found list searched, and that name is then mapped by key to the source entry's
      // name.
      Jre newJvm = findJvmByName(searchText, sourceJvms);
      if (newJvm != null) {
        // Select the searched JVM under the name it has after merging
        String name = resolveName(newJvm, sourceJvms);
        jvmSource.selectJre(name);
      }
      else {
        newJvm = findJvmByName(searchText, jvms);
        if (newJvm != null) {
          String name = resolveName(newJvm, sourceJvms);
          jvmSource.selectJre(name);
        }
      }
    }
    jvmSource.setJres(sourceJvms);
  }

  /**
   * Returns the name of the entry in the given collection that has the same key as the given JRE,
   * or the JRE's own name if there is no such entry.
   */
  private String resolveName(Jre jre, Collection<Jre> existingJvms) {
    String resolvedName = findNameByKey(jre.getKey(), existingJvms);
    return resolvedName != null ? resolvedName : jre.getDisplayName();
  }

  private String findNameByKey(String key, Collection<Jre> jres) {
    for (Jre candidate : jres) {
      if (candidate.getKey().equals(key)) {
        return candidate.getDisplayName();
      }
    }
    return null;
  }

  private Jre findJvmByName(String name, List<Jre> jvms) {
    for (Jre jre : jvms) {
      if (jre.getDisplayName().equals(name)) {
        return jre;
      }
    }
    return null;
  }

  /**
   * Example: an existing entry named "JDK 17" with key K and a found entry with key K named
   * "jdk-17.0.2" leave one entry that has the found data but is still named "JDK 17". With no key
   * match, the found JRE is appended unchanged.
   */
  private void mergeJvm(Jre jre, List<Jre> existingJvms) {
    for (Jre existingJre : existingJvms) {
      if (existingJre.getKey().equals(jre.getKey())) {
        String oldName = existingJre.getName();
        existingJre.copyFrom(jre);
        existingJre.setName(oldName);
        return;
      }
    }
    existingJvms.add(jre);
  }

  @Override
  protected String getTitle() {
    return FrontendMessages.getMessage("check.found.jvms.label");
  }

  @Override
  protected void init() {
    super.init();
    jvmList = new JvmSearchController(getOwnerWindow(), false, false);
    backButton.setVisible(false);
    nextButton.setEnabled(false);
    // This is the last page, so finish is the only way forward and back is hidden.
    finishButton.setEnabled(true);
  }

  @Override
  protected JPanel createPanel() {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[grow]"));
    panel.add(new MessageLabel(FrontendMessages.getText(
        "jvm.search.result",
        "Please check the found JVMs which are displayed below and name them appropriately. " +
        "On finishing the dialog they will be merged into the existing list of JVMs.")), "growx");
    panel.add(jvmList, "grow");
    return panel;
  }
}
