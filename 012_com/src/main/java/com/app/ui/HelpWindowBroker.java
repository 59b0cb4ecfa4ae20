package com.app.ui;

import com.app.core.PlatformInfo;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.HashMap;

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
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

/**
 * Subclass of a JavaHelp broker that customizes the help viewer.
 * <ul>
 * <li>Installs custom UI classes for the table of contents and the content viewer
 * unless the custom UI is disabled.
 * <li>Sets the help window icon.
 * <li>Routes http and mailto links to the actions in the <code>HashMap actionMap</code>
 * passed to its constructor.
 * <li>Sets the default size of the help window.
 * </ul>
 */
public class HelpWindowBroker extends DefaultHelpBroker
{
  /**
   * Null when the broker was built from a help set; only read by ensureHelpSet, which the help set
   * constructor makes a no-op.
   */
  private HelpWindowProvider presentationProvider;
  private ImageIcon frameIcon;
  private Dimension defaultSize;
  /**
   * Static, so disabling the custom UI affects every broker that configures its presentation
   * afterwards.
   */
  private static boolean customUiDisabled = false;

  /**
   * Loaded once when the class initializes; an image missing from the images directory fails here,
   * not at render time.
   */
  private static final Icon LEAF_ICON = loadIcon("help_leaf.gif");
  private static final Icon OPEN_ICON = loadIcon("help_open.gif");
  private static final Icon CLOSED_ICON = loadIcon("help_closed.gif");
  /**
   * Static because the TOC UI class is created by the look and feel with no reference to a broker;
   * the last configured broker wins.
   */
  private static int navigatorWidth;
  /**
   * Shared the same way as navigatorWidth; the link handler reads it, so it must not be null once
   * a content viewer is in use.
   */
  private static HashMap actionMap;

  // Used for custom actions in help content.
  public static final String MAILTO_KEY = "mailto";
  public static final String EXTERNAL_KEY = "external";
  private static final String IMAGE_DIR = "images/";

  private static Icon loadIcon(String image)
  {
    return new ImageIcon(
      HelpWindowBroker.class.getResource(IMAGE_DIR + image));
  }

  /**
   * Creates a broker that loads a help set using the {@link HelpWindowProvider} passed
   * to it.  The help set is not loaded until a help set or ID is requested.
   *
   * @param source a source for the help set that will be loaded lazily using the
   *   <code>getHelpSet2()</code> method of the object.
   * @param icon the frame icon for the help browser window
   * @param defaultSize the default size (in pixels) of the help viewer
   * @param navigatorWidth the default width of the navigation panel of the
   *   help viewer
   * @param actionMap a map of Swing actions for the http and mailto links
   *   in the help set
   */
  public HelpWindowBroker(
    HelpWindowProvider source,
    ImageIcon icon,
    Dimension defaultSize,
    int navigatorWidth,
    HashMap actionMap)
  {
    // The help set stays null here, so configure skips configurePresentation and loading waits for
    // the first getHelpSet or setCurrentID.
    presentationProvider = source;
    configure(icon, defaultSize, navigatorWidth, actionMap);
  }

  /**
   * Creates a broker for the specified help set.  The help set is used with the broker
   * immediately.
   *
   * @param helpSet the help set used with the broker
   * @param icon the frame icon for the help browser window
   * @param defaultSize the default size (in pixels) of the help viewer
   * @param navigatorWidth the default width of the navigation panel of the
   *   help viewer
   * @param actionMap a map of Swing actions for the http and mailto links
   *   in the help set
   */
  public HelpWindowBroker(
    HelpSet helpSet,
    ImageIcon icon,
    Dimension defaultSize,
    int navigatorWidth,
    HashMap actionMap)
  {
    // The help set exists at once, so configure also configures the presentation right away.
    super(helpSet);
    configure(icon, defaultSize, navigatorWidth, actionMap);
  }

  /**
   * Hides a visible help frame while a dialog is open, then sets the
   * activation object.
   */
  public void setActivationObject(Object obj)
  {
    // Hides a visible help frame before the activation object changes, so a frame left over from
    // an earlier dialog is not left showing.
    hideHelpWindow();
    super.setActivationObject(obj);
  }

  public void configurePresentation()
  {
    UIDefaults bindings = UIManager.getDefaults();
    // The bindings only take effect for viewer components created after this point, so they must
    // be in place before initPresentation.
    if (!PlatformInfo.isCustomUiSupported() && !customUiDisabled)
    {
      // Swing resolves these keys to the class names below and calls their static createUI
      // methods.
      bindings.put("HelpTOCNavigatorUI", TocNavigatorUI.class.getName());
      bindings.put("HelpContentViewerUI", LinkAwareContentViewerUI.class.getName());
    }

    // This always invoked after the help set is configured.
    initPresentation();
    // defaultSize is set by configure just before this runs, so the stored size applies here.
    setSize(defaultSize);
  }

  /**
   * Call this whenever the frame icon has changed.
   */
  public void setFrameIcon(ImageIcon icon)
  {
    this.frameIcon = icon;
  }

  public HelpSet getHelpSet()
  {
    // Triggers the lazy load, so a broker built from a provider never returns a null help set
    // through this method.
    ensureHelpSet();
    return super.getHelpSet();
  }

  public void setCurrentID(String id) throws BadIDException
  {
    // Hide first, then load, so a stale frame is not shown with the new ID.
    hideHelpWindow();
    ensureHelpSet();

    super.setCurrentID(id);
  }

  private void hideHelpWindow()
  {
    WindowPresentation presentation = getWindowPresentation();
    BaseDialog topDialog = BaseDialog.getTopDialog();
    Window helpWindow = presentation.getHelpWindow();

    // Only frames are hidden, and only while a dialog is open; a help dialog window is left alone.
    if ((topDialog != null)
      && (helpWindow instanceof Frame)
      && helpWindow.isVisible())
    {
      helpWindow.setVisible(false);
    }
  }

  /**
   * Sets whether the Help window will be displayed or hidden.  The topmost dialog,
   * if any, becomes the activation window.
   */
  public void setDisplayed(boolean displayed)
  {
    BaseDialog modalDialog = BaseDialog.getTopDialog();

    WindowPresentation presentation = getWindowPresentation();
    // Clears the activation window when no dialog is open, so help does not stay tied to a dialog
    // that has closed.
    if (modalDialog != null)
    {
      presentation.setActivationWindow(modalDialog);
    }
    else
    {
      presentation.setActivationWindow(null);
    }

    // Creates the help window if needed before the icon and background are set; getHelpWindow is
    // dereferenced without a null check.
    initPresentation();
    Window helpWindow = presentation.getHelpWindow();
    if (helpWindow instanceof JFrame)
    {
      ((JFrame)helpWindow).setIconImage(frameIcon.getImage());
    }
    helpWindow.setBackground(UIManager.getColor("control"));
    super.setDisplayed(displayed);
  }

  private void ensureHelpSet()
  {
    // Loads at most once; if the provider returns null, the next call tries again.
    if (super.getHelpSet() == null)
    {
      setHelpSet(presentationProvider.getHelpSet2());
      configurePresentation();
    }
  }

  private void configure(
    ImageIcon icon,
    Dimension defaultSize,
    int navigatorWidth,
    HashMap actionMap)
  {
    this.frameIcon = icon;
    this.defaultSize = defaultSize;
    // Writes shared static state, so the most recently built broker sets the width and actions for
    // all of them.
    HelpWindowBroker.navigatorWidth = navigatorWidth;
    HelpWindowBroker.actionMap = actionMap;

    // Only the help set constructor has a set here; the provider constructor defers to
    // ensureHelpSet.
    if (super.getHelpSet() != null)
    {
      configurePresentation();
    }
  }

  static int getNavigatorWidth()
  {
    return navigatorWidth;
  }

  static Icon getLeafIcon()
  {
    return LEAF_ICON;
  }

  static Icon getOpenIcon()
  {
    return OPEN_ICON;
  }

  static Icon getClosedIcon()
  {
    return CLOSED_ICON;
  }

  static HashMap getActionMap()
  {
    return actionMap;
  }

  /**
   * Turns off the installation of the custom help viewer UI classes.
   */
  public static void setCustomUiDisabled(boolean disable)
  {
    customUiDisabled = disable;
  }

  /**
   * Content viewer that passes http and mailto links to the configured actions.
   */
  public static class LinkAwareContentViewerUI extends BasicContentViewerUI
  {
    public static ComponentUI createUI(JComponent c)
    {
      return new LinkAwareContentViewerUI((JHelpContentViewer)c);
    }

    private LinkAwareContentViewerUI(JHelpContentViewer c)
    {
      super(c);
    }

    protected void linkActivated(URL u)
    {
      // http links go to the external action only if the map holds it; https and other schemes
      // fall through to the default viewer.
      if (u.getProtocol().equalsIgnoreCase("http")
        && HelpWindowBroker.getActionMap().containsKey(EXTERNAL_KEY))
      {
        ((Action) HelpWindowBroker.getActionMap().get(EXTERNAL_KEY)).actionPerformed(
            new ActionEvent(this, 0, u.toExternalForm()));
      }
      else if (u.getProtocol().equalsIgnoreCase(MAILTO_KEY)
        && HelpWindowBroker.getActionMap().containsKey(MAILTO_KEY))
      {
        ((Action) HelpWindowBroker.getActionMap().get(MAILTO_KEY)).actionPerformed(
            new ActionEvent(this, 0, u.getPath()));
      }
      else
      {
        super.linkActivated(u);
      }
    }
  }

  /**
   * Provides a delayed helpSet for lazy initialization.
   */
  public interface HelpWindowProvider
  {
    /**
     * May be called more than once if it returns null; see ensureHelpSet.
     */
    public HelpSet getHelpSet2();
  }

  public static class TocNavigatorUI extends BasicTOCNavigatorUI
  {
    public static ComponentUI createUI(JComponent c)
    {
      return new TocNavigatorUI((JHelpTOCNavigator)c);
    }

    private TocNavigatorUI(JHelpTOCNavigator c)
    {
      super(c);
    }

    public Dimension getPreferredSize(JComponent c)
    {
      // Only the width is configured; the height of 100 is a nominal preferred value that the
      // layout stretches.
      return new Dimension(HelpWindowBroker.getNavigatorWidth(), 100);
    }

    protected void setCellRenderer(NavigatorView view, JTree tree)
    {
      // Uses the combined map, so TOC entries from merged help sets still resolve their ids.
      Map mergeMap = view.getHelpSet().getCombinedMap();
      tree.setCellRenderer(new TocCellRenderer(mergeMap));
    }
  }

  private static class TocCellRenderer extends BasicTOCCellRenderer
  {
    private TocCellRenderer(Map mergeMap)
    {
      super(mergeMap);
      setLeafIcon(HelpWindowBroker.getLeafIcon());
      setOpenIcon(HelpWindowBroker.getOpenIcon());
      setClosedIcon(HelpWindowBroker.getClosedIcon());
    }
  }
}
