/*
 * JavaHelp broker that can load its help set lazily from a HelpSetProvider. It installs custom TOC
 * and content-viewer UIs and icons through UIManager defaults, and ties the help window to the
 * topmost modal AppDialog. The TOC width and the link action map are static, so each new broker
 * replaces the values that all of these UIs read. configureUi runs at construction when a help set
 * is already present, otherwise on the first getHelpSet or setCurrentID that finds none. Before
 * the topic or activation object changes, a frame help window is hidden while a modal dialog is
 * open.
 */
package com.welneria.framework.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.util.HashMap;
import java.util.List;

import javax.help.BadIDException;
import javax.help.DefaultHelpBroker;
import javax.help.HelpSet;
import javax.help.WindowPresentation;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import com.welneria.framework.platform.SystemUtil;

public class CustomHelpBroker extends DefaultHelpBroker
{
    public static final String EXTERNAL = "external";
    public static final String MAILTO = "mailto";
    public static final String JAVADOC = "javadoc";
    
    static final Icon helpLeafIcon = IconLoader.getIcon("help_leaf_16.png");
    static final Icon helpOpenIcon = IconLoader.getIcon("help_open_16.png");
    static final Icon helpClosedIcon = IconLoader.getIcon("help_closed_16.png");
    static int tocWidth;
    static HashMap actionMap;
    
    private HelpSetProvider helpSetProvider;
    private List navigatorViews;
    private Dimension viewSize;
    
    /**
     * With a provider, no help set is loaded here; ensureHelpSet fetches it on first demand. The
     * provider must therefore be non-null unless the help set is set some other way.
     */
    public CustomHelpBroker(HelpSetProvider provider, List navigatorViews, Dimension viewSize, int tocWidth, HashMap actionMap)
    {
        this.helpSetProvider = provider;
        configure(navigatorViews, viewSize, tocWidth, actionMap);
    }
    
    public CustomHelpBroker(HelpSet helpSet, List navigatorViews, Dimension viewSize, int tocWidth, HashMap actionMap)
    {
        super(helpSet);
        configure(navigatorViews, viewSize, tocWidth, actionMap);
    }

    public void setActivationObject(Object activationObject)
    {
        hideHelpWindow();
        super.setActivationObject(activationObject);
    }

    public void configureUi()
    {
        UIDefaults defaults = UIManager.getDefaults();
        
        // On Solaris the stock JavaHelp UIs and icons stay in place, but the presentation and size
        // are still set up.
        if(!SystemUtil.isSolaris())
        {
            defaults.put("HelpTOCNavigatorUI", CustomHelpBroker$MyTOCNavigatorUI.class.getName());
            defaults.put("HelpContentViewerUI", CustomHelpBroker$MyContentViewerUI.class.getName());
            defaults.put("BackAction.icon", loadIcon("help_back_26.png"));
            defaults.put("ForwardAction.icon", loadIcon("help_forward_26.png"));
            defaults.put("PrintAction.icon", loadIcon("help_print_26.png"));
            defaults.put("PrintSetupAction.icon", loadIcon("help_print_setup_26.png"));
            defaults.put("TOCNav.icon", loadIcon("help_toc_16.png"));
            defaults.put("SearchNav.icon", loadIcon("help_search_16.png"));
        }
    
        initPresentation();
        setSize(viewSize);
    }
    
    private Object loadIcon(String icon)
    {
        return new LazyIcon(this, icon);
    }
    
    public void setNavigatorViews(List navigatorViews)
    {
        this.navigatorViews = navigatorViews;
    }
    
    public HelpSet getHelpSet()
    {
        ensureHelpSet();
        return super.getHelpSet();
    }
    
    public void setCurrentID(String id) throws BadIDException
    {
        hideHelpWindow();
        ensureHelpSet();
        super.setCurrentID(id);
    }

    private void hideHelpWindow()
    {
        WindowPresentation pres = getWindowPresentation();
        AppDialog activationWindow = AppDialog.getTopModal();
        Window helpWin = pres.getHelpWindow();
        
        // Only a help window that is a Frame is hidden, and only while some modal dialog is
        // showing; otherwise the window is left alone.
        if(activationWindow != null && helpWin instanceof Frame)
        {
            if(helpWin.isVisible())
            {
                helpWin.setVisible(false);
            }
        }
    }

    public void setDisplayed(boolean b)
    {
        AppDialog activationWindow = AppDialog.getTopModal();
        WindowPresentation pres = getWindowPresentation();
        
        // The current top modal dialog, or null when there is none, is passed as the activation
        // window on every call. This replaces any dialog set by an earlier call.
        if(activationWindow != null)
        {
            pres.setActivationWindow(activationWindow);
        }
        else
        {
            pres.setActivationWindow(null);
        }
        
        initPresentation();
        Window win = pres.getHelpWindow();
        if(win instanceof JFrame)
        {
            SwingUtils.setIconImagesCompat(navigatorViews, (JFrame)win);
        }
        
        win.setBackground(UIManager.getColor("control"));
        
        super.setDisplayed(b);
    }

    private void ensureHelpSet()
    {
        if(super.getHelpSet() == null)
        {
            //the help set is loaded lazily on first use
            HelpSet loadedSet = helpSetProvider.loadHelpSet();
            // The help set is installed before configureUi so that initPresentation works on the
            // loaded set. Later calls find it non-null and skip this block.
            setHelpSet(loadedSet);
            configureUi();
        }
    }

    private void configure(List navigatorViews, Dimension viewSize, int tocWidth, HashMap actionMap)
    {
        this.navigatorViews = navigatorViews;
        this.viewSize = viewSize;
        // These are static assignments: the most recently constructed broker's width and action
        // map apply to every TOC navigator and content viewer that reads them.
        CustomHelpBroker.tocWidth = tocWidth;
        CustomHelpBroker.actionMap = actionMap;
        
        if(super.getHelpSet() != null)
        {
            configureUi();
        }
    }
}
