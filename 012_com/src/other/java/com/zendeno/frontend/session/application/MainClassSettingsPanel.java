/*
 * Searches the class path supplied by a ClassPathSource for classes with a main method and lets
 * the user pick one through the inherited found-classes dialog. One ClassSearcher is kept for the
 * dialog's lifetime.
 */
package com.zendeno.frontend.session.application;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.BaseDialog;
import com.app.base.chooser.ClassChoice;
import com.app.base.chooser.ClassPathSource;
import com.app.base.chooser.ClassSearcher;
import com.selmevel.ui.chooser.FoundClassesDialog;

public class MainClassSettingsPanel extends FoundClassesDialog
{
   private static final String LOCAL_SESSION_KEY = "zendeno.sessions.application.local";
   private ClassSearcher classSearcher = new ClassSearcher();

   public MainClassSettingsPanel(BaseDialog owner) {
      super(owner);
   }

   protected String getHelpKey() {
      return LOCAL_SESSION_KEY;
   }

   public ClassChoice selectMainClass(ClassPathSource classPathProvider) {
      return search(classPathProvider, classSearcher, "Select Main Class", "Classes with a Main Method:", true);
   }

   /**
    * An empty result shows a message to the parent window instead, and returning false keeps the
    * result list from being shown.
    */
   protected boolean shouldShowResult() {
      if(getListModel().getSize() == 0)
      {
         FrontendUtil.showMessage(getParentWindow(), "No public main class could be found in your classpath.", 2);
         return false;
      }
      return true;
   }
}
