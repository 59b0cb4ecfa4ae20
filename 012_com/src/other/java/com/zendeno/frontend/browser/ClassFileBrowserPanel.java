/*
 * Hosts a bytecode BrowserComponent under a toolbar with backward and forward history buttons, and
 * acts as that component's BrowserServices callback. displayMethod takes the class file from the
 * shared context, resets the browser only when that ClassFile instance has changed, and then
 * selects the method in the tree. MethodSourcePanel also calls showMethodInTree directly to keep
 * the tree in step with its combo box. Opening other class files is not offered: canOpenClassFiles
 * returns false and openClassFile does nothing.
 */
package com.zendeno.frontend.browser;

import com.install4j.api.Util;
import com.zendeno.frontend.FrontendUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.gjt.jclasslib.browser.BrowserComponent;
import org.gjt.jclasslib.browser.BrowserServices;
import org.gjt.jclasslib.browser.config.window.BrowserPath;
import org.gjt.jclasslib.structures.ClassFile;

public class ClassFileBrowserPanel extends CardPanel
    implements BrowserServices {

  private Action backwardAction;
  private Action forwardAction;

  private JPanel panel;
  private BrowserComponent browserComponent;

  /**
   * Last ClassFile instance shown; displayMethod compares it by identity to decide whether the
   * browser needs a reset.
   */
  private ClassFile classFile;

  public ClassFileBrowserPanel(ClassViewer context) {
    super(context);
  }

  public void displayMethod(String name, String descriptor) {
    ClassFile currentClassFile = getContext().getClassFile();
    if (currentClassFile != null) {
      if (currentClassFile != classFile) {
        classFile = currentClassFile;
        browserComponent.reset();
      }
      showMethodInTree(name, descriptor);
      showContent();
    } else {
      showMessage();
    }
  }

  public void showMethodInTree(String name, String descriptor) {
    // A null name leaves the tree selection unchanged.
    if (name != null)
      browserComponent.getTreePane().showMethod(name, descriptor);
  }

  public ClassFile getClassFile() {
    // Reads the context on every call, so it can differ from the cached classFile until
    // displayMethod runs.
    return getContext().getClassFile();
  }

  public BrowserComponent getBrowserComponent() {
    return browserComponent;
  }

  public Action getActionBackward() {
    return backwardAction;
  }

  public Action getActionForward() {
    return forwardAction;
  }

  public void activate() {}

  public void openClassFile(String classFileName, BrowserPath path) {}

  public void showURL(String url) {
    try {
      Util.showUrl(new URL(url));
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
  }

  public boolean canOpenClassFiles() {
    return false;
  }

  /**
   * CardPanel runs this before initComponents, so both actions exist by the time createToolBar
   * adds them; both start disabled.
   */
  protected void createActions() {
    super.createActions();

    backwardAction = new NavigationAction("Backward", FrontendUtil.loadImage("browser_backward_16.png"));
    backwardAction.putValue(Action.SHORT_DESCRIPTION, "Move backward in the navigation history");
    backwardAction.setEnabled(false);

    forwardAction = new NavigationAction("Forward", FrontendUtil.loadImage("browser_forward_16.png"));
    forwardAction.putValue(Action.SHORT_DESCRIPTION, "Move forward in the navigation history");
    forwardAction.setEnabled(false);
  }

  protected void initComponents() {
    super.initComponents();
    panel = new JPanel(new BorderLayout());
    browserComponent = new BrowserComponent(this);
    panel.add(createToolBar(), BorderLayout.NORTH);
    panel.add(browserComponent, BorderLayout.CENTER);
  }

  protected JPanel getContentPanel() {
    return panel;
  }

  protected String getMissingMessage() {
    return "Class file could not be found in class path";
  }

  private JToolBar createToolBar() {
    JToolBar toolBar = new JToolBar();

    toolBar.add(backwardAction);
    toolBar.add(forwardAction);

    toolBar.setFloatable(false);
    return toolBar;
  }

  private class NavigationAction extends AbstractAction {

    public NavigationAction(String label) {
      super(label);
    }

    public NavigationAction(String label, Icon icon) {
      super(label, icon);

    }

    public void actionPerformed(ActionEvent e) {
      // One action class serves both buttons and tells them apart by comparing itself with the two
      // fields.
      if (this == backwardAction) {
        browserComponent.getHistory().historyBackward();
      } else if (this == forwardAction) {
        browserComponent.getHistory().historyForward();
      }
    }
  }

}
