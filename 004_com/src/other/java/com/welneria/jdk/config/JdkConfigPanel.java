/*
 * The JDK choice panel with two options: a configured JDK, which is the default and enables the
 * drop down, and the runtime JRE. Its info text names the project and goes either into a label
 * above the choices or into the hint border's title, as infoInTitle selects.
 */
package com.welneria.jdk.config;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.jdk.model.Jdk;
import com.welneria.bundle.jdk.model.JdkManager;
import com.welneria.bundle.jdk.model.JdkSelection;
import com.welneria.bundle.jdk.model.JdkType;
import com.welneria.framework.gui.InfoLabel;
import com.welneria.framework.util.ModificationListener;

import java.awt.Window;

/**
 * A panel that supports the configuration of JDKs, with an option for using the
 * runtime JRE instead.
 */
public class JdkConfigPanel<C extends Jdk> extends AbstractJdkPanel<C,JdkType> {

//	----------------------------------------------------------------------------------------
	
  private String projectName;

  private boolean infoInTitle;

//	----------------------------------------------------------------------------------------

  public JdkConfigPanel(Window owner, JdkManager<C> jdkSource, JdkSelection<JdkType> selectionSource, 
      ModificationListener modifiedListener, String projectName, String infoKey, String settingKey, boolean infoInTitle) {
    // buildUi runs only after the fields are set because getLayoutRows, addComponents and
    // getTitleText read projectName and infoInTitle. infoKey fills the base's settingName and so
    // becomes the dialog's description.
    super(owner, jdkSource, selectionSource, modifiedListener, infoKey, settingKey, false);
    this.projectName = projectName;
    this.infoInTitle = infoInTitle;
    buildUi();
  }

//  ----------------------------------------------------------------------------------------

  @Override
  protected Class<JdkType> getEnumType() {
    return JdkType.class;
  }

  @Override
  protected String getLayoutRows() {
    // After the base appends its own row, the rows are "[]para[nogrid][]" with the info label
    // (label, runtime JRE choice, then JDK choice with the drop down) and "[nogrid][]" without it.
    return (infoInTitle ? "" : "[]para") + "[nogrid]";
  }

  @Override
  protected void addComponents() {
    if(!infoInTitle) {
      add(new InfoLabel(getInfoText()), "spanx, growx");
    }
    // Spans the whole row, so the runtime JRE option sits alone above the JDK row.
    getChoiceModel().addChoice(this, JdkType.RUNTIME_JRE, "spanx|");
  }
  
//  ----------------------------------------------------------------------------------------

  @Override
  protected String getTitleText() {
    return infoInTitle ? getInfoText() : null;
  }

  /**
   * The choice that enables the drop down; getDefaultChoice delegates here.
   */
  protected JdkType getJdkChoice() {
    return JdkType.JDK;
  }

  private String getInfoText() {
    return EditorMessages.getString("jdk.config.info.label") + " " + projectName;
  }

  @Override
  protected JdkType getDefaultChoice() {
    return getJdkChoice();
  }
    
}
