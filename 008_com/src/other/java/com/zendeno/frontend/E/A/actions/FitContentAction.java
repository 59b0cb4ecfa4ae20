package com.zendeno.frontend.E.A.actions;

import com.zendeno.frontend.GuiHelper;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * The FitContentAction lets the frontend of this action fit its content.
 */
public class FitContentAction extends FrontendAction {

  private static final Icon ZOOM_LARGE_ICON = GuiHelper.loadIcon("zoom_fit_24.png");
  private static final Icon ZOOM_SMALL_ICON = GuiHelper.loadIcon("zoom_fit_16.png");

  /**
   * Instantiates a new instance of the FitContentAction with the given frontend.
   *
   * @param frontend The frontend
   */
  public FitContentAction (Frontend frontend) {
    super (frontend);
    initProperties();
  }


  /**
   * Instantiates a new instance of the FitContentAction with no assigned frontend.
   */
  public FitContentAction () {
    // Without a frontend, actionPerformed needs one set afterwards, as it calls
    // frontend.fitContent().
    initProperties();
  }


  private void initProperties () {
    putValue(Action.NAME, "Fit Content");
    putValue(Action.SHORT_DESCRIPTION, "Fit Content");
    putValue(Action.SMALL_ICON, ZOOM_SMALL_ICON);
    // The large icon sits under the plain key "largeIcon", not a standard Action key.
    putValue("largeIcon", ZOOM_LARGE_ICON);
  }


  /**
   * Invokes the fitContent method of the frontend.
   *
   * @param e The action event
   * @see Frontend#fitContent()
   */
  @Override
  public void actionPerformed (ActionEvent e) {
    frontend.fitContent();
  }
}
