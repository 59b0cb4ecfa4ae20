/*
 * JavaHelp broker that can create its help set lazily from a provider. Once a help set exists, it
 * installs its own table-of-contents and content viewer UIs, plus toolbar and navigator icons,
 * into the UI defaults. The help window is tied to the top stacked dialog when one is open, and a
 * visible help frame is hidden before switching topics. The TOC width and link action map are
 * static, so the most recently constructed broker sets them for every instance. The nested UI
 * classes read them when sizing the TOC and handling links.
 */
package com.welneria.framework.gui;

import com.install4j.api.Util;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.help.BadIDException;
import javax.help.DefaultHelpBroker;
import javax.help.HelpSet;
import javax.help.JHelpContentViewer;
import javax.help.JHelpTOCNavigator;
import javax.help.Map;
import javax.help.NavigatorView;
import javax.help.WindowPresentation;
import javax.help.plaf.basic.BasicContentViewerUI;
import javax.help.plaf.basic.BasicTOCCellRenderer;
import javax.help.plaf.basic.BasicTOCNavigatorUI;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.tree.TreeCellRenderer;

public class CustomHelpBroker extends DefaultHelpBroker {

  public static final String EXTERNAL = "external";
  public static final String MAILTO = "mailto";
  public static final String JAVADOC = "javadoc";
  
  private static final Icon LEAF_ICON = IconLoader.getIcon("help_leaf_16.png");
  private static final Icon OPEN_ICON = IconLoader.FOLDER_OPEN_ICON;
  private static final Icon CLOSED_ICON = IconLoader.FOLDER_CLOSED_ICON;

  private static int tocWidth;
  private static HashMap actions;

  private HelpSetProvider helpSetProvider;
  private List<Image> windowIcons;
  private java.awt.Dimension size;

  public CustomHelpBroker(HelpSetProvider helpSetProvider, List<Image> windowIcons, java.awt.Dimension size, int tocWidth, HashMap actions) {
    super();
    this.helpSetProvider = helpSetProvider;
    configure(windowIcons, size, tocWidth, actions);
  }

  /**
   * No provider is kept here, so a null help set leads to a NullPointerException when the help set
   * is first needed.
   */
  public CustomHelpBroker(HelpSet helpSet, List<Image> windowIcons, java.awt.Dimension size, int tocWidth, HashMap actions) {
    super(helpSet);
    configure(windowIcons, size, tocWidth, actions);
  }
  
  @Override
  public void setActivationObject(Object obj) {
    hideHelpWindowIfDialogOpen();

    super.setActivationObject(obj);
  }

  public void applyUiDefaults() {
    UIDefaults defaults = UIManager.getDefaults();
    // On Solaris the default JavaHelp UIs and icons stay in place, but the presentation is still
    // initialised and sized.
    if (! Util.isSolaris()) {    
      defaults.put ("HelpTOCNavigatorUI", CustomHelpBroker.MyTOCNavigatorUI.class.getName());
      defaults.put ("HelpContentViewerUI", CustomHelpBroker.MyContentViewerUI.class.getName());
      defaults.put("BackAction.icon", loadIcon("help_back_26.png"));
      defaults.put("ForwardAction.icon", loadIcon("help_forward_26.png"));
      defaults.put("PrintAction.icon", loadIcon("help_print_26.png"));
      defaults.put("PrintSetupAction.icon", loadIcon("help_print_setup_26.png"));    
      defaults.put("TOCNav.icon", loadIcon("help_toc_16.png"));
      defaults.put("SearchNav.icon", loadIcon("search_16.png"));
    } 
    initPresentation();
    setSize(size);
  }

  private Object loadIcon(final String name) {
    // Wrapping in a LazyValue defers loading each icon until the UI defaults are first asked for
    // it.
    return (UIDefaults.LazyValue)table -> IconLoader.getIcon(name);
  }

  public void setWindowIcons(List<Image> windowIcons) {
    this.windowIcons = windowIcons;
  }

  @Override
  public HelpSet getHelpSet() {
    ensureHelpSet();
    return super.getHelpSet();
  }

  @Override
  public void setCurrentID(String id) throws BadIDException {
    hideHelpWindowIfDialogOpen();
    ensureHelpSet();
    super.setCurrentID(id);
  }

  private void hideHelpWindowIfDialogOpen() {
    WindowPresentation wp = getWindowPresentation(); 
    StackedDialog topDialog = StackedDialog.getTopDialog();
    Window w = wp.getHelpWindow();
    // Only a visible help window that is a Frame is hidden, and only while a stacked dialog is
    // open; a help window that is a dialog is left alone.
    if (topDialog != null && w instanceof Frame && w.isVisible()) {
      w.setVisible(false);
    }
  }

  @Override
  public void setDisplayed(boolean b) {
    StackedDialog topDialog = StackedDialog.getTopDialog();
    WindowPresentation wp = getWindowPresentation();
    // Without an open stacked dialog the activation window is reset to null, so an earlier dialog
    // is not kept as the owner.
    if (topDialog != null)
      wp.setActivationWindow(topDialog);
    else
      wp.setActivationWindow(null);
    initPresentation();
    Window w = wp.getHelpWindow();
    // Window icons can only be set when the presentation's window is a JFrame.
    if (w instanceof JFrame) {
      SwingLafUtils.setIconImages(windowIcons, (JFrame)w);
    }
    w.setBackground(UIManager.getColor("control"));
    super.setDisplayed(b);
  }

  private void ensureHelpSet() {
    if (super.getHelpSet() == null) {
      // On first use the provider builds the help set and the UI defaults are applied, since
      // configure skipped them while no help set existed.
      setHelpSet(helpSetProvider.createHelpSet());
      applyUiDefaults();
    }
  }

  private void configure(List<Image> windowIcons, Dimension size, int tocWidth, HashMap actions) {
    this.windowIcons = windowIcons;
    this.size = size;
    this.tocWidth = tocWidth;
    this.actions = actions;
    // When no help set exists yet, the defaults are applied later by ensureHelpSet.
    if (super.getHelpSet() != null) {
      applyUiDefaults();
    }
  }

  public interface HelpSetProvider {
    HelpSet createHelpSet();
  }

  public static class MyTOCNavigatorUI extends BasicTOCNavigatorUI {

    /**
     * UIManager finds this UI by the class name stored in applyUiDefaults and calls this static
     * factory to create it.
     */
    public static ComponentUI createUI(JComponent x) {
      return new MyTOCNavigatorUI((JHelpTOCNavigator)x);
    }

    private MyTOCNavigatorUI(JHelpTOCNavigator nav) {
      super(nav);
    }        

    @Override
    public Dimension getPreferredSize(JComponent c) {
      // Only the width is configurable; the preferred height is fixed at 100 and left to the
      // layout.
      return new Dimension(tocWidth, 100);
    }

    @Override
    protected void setCellRenderer(NavigatorView nav, JTree tree) {
      Map theMap = nav.getHelpSet().getCombinedMap();
      TreeCellRenderer cellRenderer = new TocCellRenderer(theMap);
      tree.setCellRenderer(cellRenderer);
    }
  }
  
  private static class TocCellRenderer extends BasicTOCCellRenderer {
    
    private TocCellRenderer(Map theMap) {
      super(theMap);
      setLeafIcon(LEAF_ICON);
      setOpenIcon(OPEN_ICON);
      setClosedIcon(CLOSED_ICON);
    }
  }        

  public static class MyContentViewerUI extends BasicContentViewerUI {

    private static final String JAVADOC_HOST = "$javadoc$";

    public static ComponentUI createUI(JComponent x) {
      return new MyContentViewerUI((JHelpContentViewer)x);
    }

    private MyContentViewerUI(JHelpContentViewer x) {
      super(x);
    }

    @Override
    protected void linkActivated(URL url) {
      String protocol = url.getProtocol().toLowerCase();
      String host = url.getHost();
      String path = url.getPath();
      // The javadoc test comes first because these links are also http and would otherwise go to
      // the external action; the action receives only the URL path.
      if (protocol.equals("http") && host.equals(JAVADOC_HOST) && actions.containsKey(JAVADOC)) {
        Action action = (Action)actions.get(JAVADOC);
        action.actionPerformed(new ActionEvent(this, 0, path));
      } else if ((protocol.equals("http") || protocol.equals("https")) && actions.containsKey(EXTERNAL)) {
        Action action = (Action)actions.get(EXTERNAL);
        // External links are handed over as the full URL string, and mailto links pass the URL's
        // path part. A link with no registered action for its kind falls through to the default
        // viewer.
        action.actionPerformed(new ActionEvent(this, 0, url.toExternalForm()));
      } else if (protocol.equals("mailto") && actions.containsKey(MAILTO)) {
        Action action = (Action)actions.get(MAILTO);
        action.actionPerformed(new ActionEvent(this, 0, url.getPath()));
      } else {
        super.linkActivated(url);
      }
    }
  }      
}
