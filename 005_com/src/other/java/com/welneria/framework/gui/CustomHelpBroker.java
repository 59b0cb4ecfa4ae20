/*
 * A JavaHelp broker that can build its help set lazily from a provider, installs its own navigator
 * and content viewer UIs and icons unless a runtime flag asks for the standard UI, and styles the
 * help window before showing it. Both constructors end in configure, which calls applyUIDefaults
 * only once a help set exists. With the provider constructor that call is deferred to
 * ensureHelpSet, on the first getHelpSet or setCurrentID. treeWidth and displayOptions are static,
 * so all instances share the values of the most recently built broker.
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
import javax.help.Map;
import javax.help.NavigatorView;
import javax.help.JHelpTOCNavigator;
import javax.help.plaf.basic.BasicTOCNavigatorUI;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

import com.welneria.framework.util.RuntimeFlags;

public class CustomHelpBroker extends DefaultHelpBroker
{
	public static final String EXTERNAL_PROTOCOL = "external";
	public static final String MAILTO_PROTOCOL = "mailto";
	public static final String JAVADOC_PROTOCOL = "javadoc";

	static final Icon LEAF_ICON = IconLoader.getIcon("help_leaf_16.png");
	static final Icon OPEN_ICON = IconLoader.getIcon("help_open_16.png");
	static final Icon CLOSED_ICON = IconLoader.getIcon("help_closed_16.png");
	/**
	 * Static because MyTOCNavigatorUI is a static nested class built through UIManager with no
	 * broker reference; each new broker overwrites it.
	 */
	static int treeWidth;
	static HashMap displayOptions;

	private HelpSetProvider helpSetProvider;
	private List windowComponents;
	private Dimension helpWindowSize;

	/**
	 * No help set reaches super here, so configure skips applyUIDefaults until ensureHelpSet loads
	 * one from the provider.
	 */
	public CustomHelpBroker(HelpSetProvider helpSetProvider, List windowComponents,
			Dimension helpWindowSize, int treeWidth, HashMap displayOptions)
	{
		this.helpSetProvider = helpSetProvider;
		configure(windowComponents, helpWindowSize, treeWidth, displayOptions);
	}

	public CustomHelpBroker(HelpSet helpSet, List windowComponents,
			Dimension helpWindowSize, int treeWidth, HashMap displayOptions)
	{
		super(helpSet);
		configure(windowComponents, helpWindowSize, treeWidth, displayOptions);
	}

	public void setActivationObject(Object obj)
	{
		hideHelpWindow();
		super.setActivationObject(obj);
	}

	/**
	 * Applies the help window UI defaults, then initializes the presentation
	 * and sets the help window size.
	 */
	public void applyUIDefaults()
	{
		UIDefaults d = UIManager.getDefaults();
		// With the flag set, only the presentation setup and window size below are applied,
		// leaving JavaHelp's stock UI classes and icons.
		if (!RuntimeFlags.useStandardHelpUI())
		{
			// Plug in our own navigator and content viewer UIs.
			d.put("HelpTOCNavigatorUI", MyTOCNavigatorUI.class.getName());
			d.put("HelpContentViewerUI", MyContentViewerUI.class.getName());
	
			// Toolbar button icons.
			d.put("BackAction.icon", loadIcon("help_back_26.png"));
			d.put("ForwardAction.icon", loadIcon("help_forward_26.png"));
			d.put("PrintAction.icon", loadIcon("help_print_26.png"));
			d.put("PrintSetupAction.icon", loadIcon("help_print_setup_26.png"));
			// Navigator tab icons.
			d.put("TOCNav.icon", loadIcon("help_toc_16.png"));
			d.put("SearchNav.icon", loadIcon("help_search_16.png"));
		}
	
		// Runs after the puts so the UI class names and icons are already in UIDefaults when the
		// presentation builds its components.
		initPresentation();
		setSize(helpWindowSize);
	}

	private Object loadIcon(String name)
	{
		return new LazyIcon(this, name);
	}

	public void setWindowComponents(List windowComponents)
	{
		this.windowComponents = windowComponents;

	}

	public HelpSet getHelpSet()
	{
		ensureHelpSet();
		return super.getHelpSet();
	}

	public void setCurrentID(String id) throws BadIDException
	{
		hideHelpWindow();
		// Loading the help set first matters for the provider constructor, where super would
		// otherwise resolve the id against a null help set.
		ensureHelpSet();
		super.setCurrentID(id);
	}

	private void hideHelpWindow()
	{
		WindowPresentation pres = getWindowPresentation();
		ActiveWindowRegistry reg = ActiveWindowRegistry.getInstance();
		Window w = pres.getHelpWindow();
		// Only a visible Frame is hidden, and only when a registry instance exists; other window
		// types are left as they are.
		if (reg != null && w instanceof Frame && w.isVisible())
		{
			w.setVisible(false);
		}
	}

	public void setDisplayed(boolean displayed)
	{
		ActiveWindowRegistry reg = ActiveWindowRegistry.getInstance();

		WindowPresentation pres = getWindowPresentation();

		if (reg != null)
		{
			pres.setActivationWindow(reg);
		}
		else
		{
			// Without a registry the presentation gets no activation window.
			pres.setActivationWindow(null);
		}

		//This makes sure the help window is created.
		initPresentation();

		Window helpWindow = pres.getHelpWindow();

		if (helpWindow instanceof JFrame)
		{
			JFrame frame = (JFrame) helpWindow;
			HelpWindowStyler.applyStyle(windowComponents, frame);
		}

		// Assumes initPresentation above has produced a help window; a null window would fail
		// here.
		helpWindow.setBackground(UIManager.getColor("control"));

		super.setDisplayed(displayed);
	}

	private void ensureHelpSet()
	{
		// Calls super.getHelpSet rather than the overridden getHelpSet, which itself calls
		// ensureHelpSet and would recurse.
		if (super.getHelpSet() == null)
		{
			setHelpSet(helpSetProvider.createHelpSet());

			//UI defaults are applied after the help set is set.
			applyUIDefaults();
		}
	}

	private void configure(List windowComponents,
			Dimension helpWindowSize, int treeWidth, HashMap displayOptions)
	{
		this.windowComponents = windowComponents;
		this.helpWindowSize = helpWindowSize;
		this.treeWidth = treeWidth;
		this.displayOptions = displayOptions;

		if (super.getHelpSet() != null)
		{
			applyUIDefaults();
		}
	}

	public static class MyTOCNavigatorUI extends BasicTOCNavigatorUI
	{
		public static ComponentUI createUI(JComponent x)
		{
			return new MyTOCNavigatorUI((JHelpTOCNavigator) x);
		}

		private MyTOCNavigatorUI(JHelpTOCNavigator nav)
		{
			super(nav);
		}

		public java.awt.Dimension getPreferredSize(JComponent c)
		{
			// Width comes from the shared static treeWidth; the height of 100 is fixed.
			return new java.awt.Dimension(treeWidth, 100);
		}

		protected void setCellRenderer(NavigatorView view, JTree tree)
		{
			// The renderer receives the help set's combined map rather than a single map.
			Map map = view.getHelpSet().getCombinedMap();
			tree.setCellRenderer(new TOCCellRenderer(map));
		}
	}
}
