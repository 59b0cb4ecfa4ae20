/*
 * Adapts the base class chooser to picking a main class. chooseMainClass runs the base dialog with
 * its own reusable ClassSearch and main-class titles. checkHasClasses shows an alert and returns
 * false when the result list is empty.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.classes.ClassChooserBase;
import com.welneria.framework.classes.ClassInfo;
import com.welneria.framework.classes.ClassSearch;
import com.welneria.framework.classes.ClassSelection;
import com.welneria.framework.gui.StackedDialog;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;

public class MainClassChooser extends ClassChooserBase {
  /**
   * One search instance per chooser, reused by every call to chooseMainClass.
   */
  private ClassSearch mainClassSearch = new ClassSearch();

  public MainClassChooser(StackedDialog parent) {
    super(parent);
  }

  public ClassSelection chooseMainClass(ClassInfo classInfo) {
    return chooseClass(classInfo, mainClassSearch,
                      FrontendMessages.getMessage("select.main.class.title"),
                      FrontendMessages.getMessage("classes.with.main.method.label"), true);
  }

  @Override
  protected boolean checkHasClasses() {
    // An empty list shows an alert and returns false; any non-empty list returns true.
    if (getListModel().getSize() == 0) {
      DialogUtil.showMessage(getParentWindow(),
          FrontendMessages.getMessage("no.public.main.class.alert"), null, 2);
      return false;
    }

    return true;
  }
}
