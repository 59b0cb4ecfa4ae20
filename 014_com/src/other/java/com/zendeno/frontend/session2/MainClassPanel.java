/*
 * Uses the class search dialog to let the user pick a class with a main method from a class
 * repository, filtering candidates with a MainClassFilter. When the search finds no matching
 * class, a warning is shown instead of the result dialog.
 */
package com.zendeno.frontend.session2;

import com.welneria.framework.classsource.ClassEntry;
import com.welneria.framework.classsource.ClassRepository;
import com.welneria.framework.classsource.ClassSearchDialog;
import com.welneria.framework.classsource.MainClassFilter;
import com.welneria.framework.gui.StackedDialog;
import com.zendeno.frontend.IconLoader;

import javax.swing.JOptionPane;

public class MainClassPanel extends ClassSearchDialog {
  private MainClassFilter mainClassModel=new MainClassFilter();

  public MainClassPanel(StackedDialog parent) {
    super(parent);
  }

  public ClassEntry chooseMainClass(ClassRepository classRepository) {
    return search(classRepository, mainClassModel, "Select Main Class", "Classes with a Main Method:", true);
  }

  @Override
  protected boolean shouldShowAfterSearch() {
    // Returning false keeps the dialog hidden for an empty result, after the warning tells the
    // user why.
    if (getResultModel().getSize()==0){
      IconLoader.showMessage(getParentWindow(),"No public main class could be found in your classpath.",null,JOptionPane.WARNING_MESSAGE);
      return false;
    }

    return true;
  }
}
