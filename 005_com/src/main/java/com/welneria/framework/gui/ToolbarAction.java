package com.welneria.framework.gui;

import com.welneria.framework.listener.IconSize;
import com.welneria.framework.listener.ListUtil;
import com.welneria.framework.listener.WeakHashSet;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.swing.JideMenu;
import com.jidesoft.swing.JideSplitButton;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;

/**
 * I help wrap a single action so that it can be used in multiple toolbars,
 * multiple menu items.
 *
 */
public abstract class ToolbarAction extends AbstractAction{
	public final static Object buttonActionKey="buttonAction";

	/**
	 * Sets the tooltip from the short description and the accelerator key
	 * @param btn The button that tooltips are set in
	 * @param action The action whose data determine the tooltip
	 */
	public static void setTooltip(AbstractButton btn,Action action){
		String st=(String)action.getValue(Action.SHORT_DESCRIPTION);
		if(st!=null&&st.length()>0)
			btn.setToolTipText(st+acceleratorText(action));
		else
			btn.setToolTipText(null);
	}

	public static String acceleratorText(Action action){
		KeyStroke ks=(KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
		if(ks!=null)
			return KeyBindings.formatKeyStroke(ks);
		return "";
	}

	/**
	 * Marks the button to ignore visibility changes of its action and shows it.
	 */
	public static <B extends AbstractButton> B showButton(B btn){
		btn.putClientProperty(noVisibilityChangeKey,Boolean.TRUE);
		btn.setVisible(true);
		return btn;
	}

	private static int maxTextLines=1;

	/**
	 * Sets the maximum number of text lines that can be added to large buttons.
	 */
	public static void setMaxTextLines(int n){
		maxTextLines=n;
	}

	private static WeakHashSet<AbstractButton> buttonRegistry=new WeakHashSet<AbstractButton>();

	/**
	 * Updates all buttons in a particular group.
	 */
	public static void refreshGroup(String group){
		Set<JRootPane> roots=new HashSet<JRootPane>();
		for(AbstractButton btn:buttonRegistry){
			if(btn==null) continue;

			ToolbarAction action=findAction(btn);
			if(action!=null){
				//Remove old icon and update
				if(action.getValue(largeIconKey)==null)
					continue;

				if(!ListUtil.stringsEqual(
					(String)action.getValue(buttonGroupTagKey),group))
					continue;

				// Buttons from a SMALL tag keep the small icon key even when registered as large.
				boolean large=action.getIconSize()!=IconSize.SMALL;

				// Unbinding first drops the old listener, so a rebind never leaves two listeners
				// on one button.
				action.unbind(btn);
				action.bind(btn,large);

				applySize(large,btn);

				btn.invalidate();

				JRootPane rp=(JRootPane)SwingUtilities.getAncestorOfClass(JRootPane.class,btn);
				if(rp!=null)
					roots.add(rp);
			}
		}
		// Each root pane is validated once after all buttons change, not once per button.
		for(JRootPane rp:roots)
			rp.validate();
	}

	private static Map<String,IconSize> sizeByTag=new HashMap<String,IconSize>();
	static{
		// Actions without a group tag default to large icons; getIconSize returns null for any
		// other tag never set here.
		sizeByTag.put(null,IconSize.LARGE);
	}

	/**
	 * Decide which group icons update to based on tag.
	 * @param tag The tag to match.
	 * @param iconSize The size of icon to use
	 */
	public static void setTagSize(String tag,IconSize iconSize){
		sizeByTag.put(tag,iconSize);
	}

	public static void applyStandardSize(AbstractButton b){
		applySize(false,b);
	}

	public static void applySize(boolean large,AbstractButton b){
		// The text is cleared first, so the text test below only sees an empty text and only a
		// LabeledIcon leads to the preferred-size branch.
		b.setText(null);

		if(b.getIcon() instanceof LabeledIcon||
			(b.getText()!=null&&b.getText().length()>0)){
			//Text buttons use their preferred size
			b.setMaximumSize(null);
			b.setMinimumSize(null);
			b.setPreferredSize(null);
		}else{
			//Icon-only buttons get a fixed size
			Dimension d=(large)
				?ThemeColors.largeButtonSize:
				((b instanceof JideSplitButton)?
					ThemeColors.toolButtonSize:ThemeColors.smallButtonSize);

			b.setMaximumSize(d);
			b.setMinimumSize(d);
			b.setPreferredSize(d);
		}
	}

	/**
	 * Toggle buttons share a model that holds the action as a listener instead of the button, so
	 * the client property is the fallback.
	 */
	private static ToolbarAction findAction(AbstractButton btn){
		for(ActionListener ac:btn.getActionListeners())
			if(ac instanceof ToolbarAction) return (ToolbarAction)ac;
		//Otherwise check for client prop
		return (ToolbarAction)btn.getClientProperty(buttonActionKey);
	}

	public static final String largeIconKey="largeIcon",
		selectedKey="selected";

	public final static String toolbarTextKey="toolbarText",
		componentNameKey="componentName",
		buttonGroupTagKey="buttonGroupTag",
		buttonVisibleKey="buttonVisible",
		toggleButtonModelKey="toggleButtonModel";

	private static final String noTextKey="noText";

	private static final int textIconWidth=36;

	private static final String enabledKey="enabled";

	private Map<AbstractButton,PropertyChangeListener> bindings=
		new HashMap<AbstractButton,PropertyChangeListener>();

	/**
	 * Turns the specified value into a list of lines
	 */
	protected Object parseTags(String str){
		// A '#' splits the text into lines, so "Run#Tests" gives {"Run","Tests"}; text without '#'
		// stays one string.
		if(str.contains("#")) return str.split("#");
		return str;
	}

	/**
	 * Removes duplicated ampersands from mnemomic-grabbed text.
	 */
	public static String unescapeMnemonics(String str){
		return str.replace("&&","&");
	}

	/**
	 * Sets the toolbar text, split into lines at '#'.
	 */
	protected void setToolbarText(String text){
		putValue(toolbarTextKey,parseTags(text));
	}

	/**
	 * Same as {@link #setActionName(String)}.
	 */
	protected void setLabel(String label){
		setActionName(label);
	}

	/**
	 * Same as {@link #setActionName(String)}.
	 */
	protected void setName(String name){
		setActionName(name);
	}

	/**
	 * Same as {@link #setActionName(String)}.
	 */
	protected void setName4(String name){
		setActionName(name);
	}

	protected void setActionName(String name){
		if(name==null)
			putValue(Action.NAME,null);
		else{
			int i=name.indexOf('&');
			putValue(Action.NAME,stripMnemonic(name,i));
			if(i>-1)
				putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY,i);
		}
	}

	/**
	 * A single '&' is removed and marks the mnemonic; "&&" stands for a literal '&'. For example
	 * "Save &As" gives "Save As" at index 5, while "A&&B" with index 1 gives "A&B". A trailing '&'
	 * is also removed.
	 */
	private String stripMnemonic(String orig,int iMnem){
		return (iMnem>-1&&(
			iMnem==orig.length()-1||orig.charAt(iMnem+1)!='&'
		))?unescapeMnemonics(orig.substring(0,iMnem)+orig.substring(iMnem+1)):
			unescapeMnemonics(orig);
	}

	public JideSplitButton createSplitButton(boolean large,final JideMenu.PopupMenuCustomizer pop){
		final JideSplitButton btn=new JideSplitButton();
		// The menu tree is refreshed before each customization so it follows the current look and
		// feel.
		btn.setPopupMenuCustomizer(menu -> {
			SwingUtilities.updateComponentTreeUI(menu);
			pop.customize(menu);
		});

		configure(btn,large,false);
		btn.addActionListener(e -> {
			if(btn.isPopupMenuVisible()){
				//Re-show an already visible popup menu
				EventQueue.invokeLater(() -> {
					btn.setPopupMenuVisible(false);
					btn.setPopupMenuVisible(true);
				});
			}
		});

		return btn;
	}

	public JButton createButton(boolean large){
		return createButton(large,false);
	}

	public JButton createButton(boolean large,boolean noText){
		JButton btn=new JButton();

		configure(btn,large,noText);

		return btn;
	}

	public JToggleButton createToggleButton(boolean large){
		return createToggleButton(large,false);
	}

	public JToggleButton createToggleButton(boolean large,boolean noText){
		JToggleButton btn=newToggleButton();

		configure(btn,large,noText);

		return btn;
	}

	private JToggleButton newToggleButton(){
		JToggleButton btn=new JToggleButton();
		btn.putClientProperty(buttonActionKey,this);
		// All toggle buttons of this action share one model, so their selection stays in step; the
		// action listens on the model once instead of on each button.
		ButtonModel bm=(ButtonModel)getValue(toggleButtonModelKey);
		if(bm==null){
			bm=new JToggleButton.ToggleButtonModel();
			bm.addActionListener(this);
			putValue(toggleButtonModelKey,bm);
		}
		btn.setModel(bm);

		return btn;
	}

	/**
	 * Binds this action's properties to the specified button
	 */
	public void bind(AbstractButton btn,boolean large){
		// Only large buttons join the registry, so refreshGroup never touches small ones.
		track(new IconBinding(btn,large),btn);

		if(large)
			buttonRegistry.add(btn);
	}

	private void track(PropertyChangeListener bind,AbstractButton btn){
		// Each button holds at most one binding; binding again without unbind replaces the map
		// entry, but the earlier listener stays attached to the action.
		bindings.put(btn,bind);
		addPropertyChangeListener(bind);
	}

	public void unbind(AbstractButton btn){
		PropertyChangeListener it=bindings.remove(btn);
		if(it!=null) removePropertyChangeListener(it);
	}

	private class PlainButtonBinding extends ButtonBinding{
		public PlainButtonBinding(AbstractButton button){
			super(button);

			updateState();
		}
	}

	private abstract class ButtonBinding implements PropertyChangeListener{
		protected AbstractButton button;

		public ButtonBinding(AbstractButton button){
			this.button=button;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt){
			String prop=evt.getPropertyName();

			if(prop.equals(enabledKey)||prop.equals(buttonVisibleKey))
				updateState();
		}

		protected void updateState(){
			button.setEnabled(isEnabled());

			// Buttons marked by showButton keep their own visibility.
			if(!Objects.equals(button.getClientProperty(noVisibilityChangeKey),Boolean.TRUE))
				button.setVisible(isButtonVisible());
		}
	}

	private class IconBinding extends ButtonBinding{
		private String iconKey;

		/**
		 * Track the specified action to this button.
		 * @param button The button to update
		 * @param large Whether the button is a large button
		 */
		private IconBinding(AbstractButton button,boolean large){
			super(button);

			// Large buttons fall back to the small icon when their group tag maps to SMALL.
			if(large&&getIconSize()!=IconSize.SMALL)
				iconKey=largeIconKey;
			else
				iconKey=SMALL_ICON;

			//Copy properties across
			Icon ic=(Icon)getValue(iconKey);
			button.setIcon(ic);

			// An AdaptiveIcon also serves as its own disabled icon; other icons get the default
			// disabled look.
			if(ic instanceof AdaptiveIcon)
				button.setDisabledIcon(ic);
			else
				button.setDisabledIcon(null);

			applyTextIcon(large,getValue(toolbarTextKey),button);

			updateState();
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt){
			String prop=evt.getPropertyName();

			if(prop.equals(iconKey)){
				Icon ic=(Icon)getValue(iconKey);
				//If a label icon, don't clobber it
				if(button.getIcon()instanceof LabeledIcon){
					((LabeledIcon)button.getIcon()).setIcon(ic);
					button.repaint();
				}else
					button.setIcon(ic);
			}else if(prop.equals(toolbarTextKey)){
				Object text=getValue(toolbarTextKey);

				// Text changes reach the label only for LARGE_WITH_TEXT buttons that already carry
				// a LabeledIcon.
				if(text!=null&&(getIconSize()==IconSize.LARGE_WITH_TEXT)&&button.getIcon() instanceof LabeledIcon)
					((LabeledIcon)button.getIcon()).setLines(splitLines(text));
				button.invalidate();
				Container c=button.getParent();
				if(c!=null) c.validate();
			}else if(prop.equals(selectedKey))
				button.setSelected((Boolean)evt.getNewValue());

			// Icon, name, accelerator and description changes refresh the tooltip.
			if(prop.equals(iconKey)||prop.equals(Action.NAME)||
				prop.equals(Action.ACCELERATOR_KEY)||
				prop.equals(Action.SHORT_DESCRIPTION))
				updateState();

			// The base class still handles the enabled and visibility events.
			super.propertyChange(evt);
		}

		@Override
		protected void updateState(){
			super.updateState();

			setTooltip(button,ToolbarAction.this);
		}
	}

	protected boolean isEnabledRequired(){
		return false;
	}

	protected Boolean toBoolean(boolean b){
		return b;
	}

	public static final String noVisibilityChangeKey="noVisibilityChange";

	private void applyTextIcon(boolean large,Object oText,AbstractButton btn){
		// A button already wrapped, or marked noText, is left as is, so the label is never wrapped
		// twice.
		if(btn.getIcon() instanceof LabeledIcon||
			Boolean.TRUE.equals(btn.getClientProperty(noTextKey)))
			return;

		if(large&&getIconSize()==IconSize.LARGE_WITH_TEXT&&oText!=null){
			LabeledIcon li=new LabeledIcon(btn.getIcon(),splitLines(oText));
			li.setMinWidth(textIconWidth);
			li.setGap(toggleHeightDiff);
			btn.setIcon(li);
			btn.setDisabledIcon(li.createDisabledIcon());
		}
	}

	/**
	 * The label gap makes up the extra height of a toggle button over a plain one at a 24-pixel
	 * icon, never below 0.
	 */
	private static final int toggleHeightDiff=Math.max(0,
		new JToggleButton(new SizedIcon(24,24)).getPreferredSize().height-
		new JButton(new SizedIcon(24,24)).getPreferredSize().height);

	private String[] splitLines(Object oText){
		// The array is always maxTextLines long; unused lines stay null and extra source lines are
		// dropped.
		String[] lines=new String[maxTextLines];

		if(oText instanceof String)
			lines[0]=(String)oText;
		else if(oText instanceof String[]){
			String[] orig=(String[])oText;
			//Just copy as much text as will fit
			for(int i=0;i<maxTextLines&&i<orig.length;i++)
				lines[i]=orig[i];
		}

		return lines;
	}

	private IconSize getIconSize(){
		String set=(String)getValue(buttonGroupTagKey);
		return sizeByTag.get(set);
	}

	/**
	 * Sets the selection state of the shared toggle model.
	 */
	public void setSelected(boolean selected){
		ButtonModel bm=(ButtonModel)getValue(toggleButtonModelKey);
		// With no shared model yet, a throwaway toggle button creates and stores one.
		if(bm==null)
			bm=createToggleButton(false).getModel();
		bm.setSelected(selected);
	}

	/**
	 * Set the visibility of a created button
	 */
	public void setButtonVisible(boolean visible){
		putValue(buttonVisibleKey,visible);
	}

	public boolean isButtonVisible(){
		Object vis=getValue(buttonVisibleKey);
		//Visible unless explicitly hidden
		return (vis==null||Boolean.TRUE.equals(vis))&&
			//If no enabled key required, always show, but may be disabled
			(!isEnabledRequired()||isEnabled());
	}

	public boolean isSelected(){
		ButtonModel bm=(ButtonModel)getValue(toggleButtonModelKey);
		if(bm==null)
			return false;
		return bm.isSelected();
	}

	public JButton createPlainButton(){
		JButton btn=new JButton(this);

		setComponentName(btn);

		return btn;
	}

	public JButton createDefaultButton(){
		return createPlainButton();
	}

	public HyperlinkButton createHyperlink(){
		HyperlinkButton btn=new HyperlinkButton(this);

		setComponentName(btn);

		return btn;
	}

	public JButton createBoundButton(){
		JButton btn=new JButton(this);
		setComponentName(btn);

		PlainButtonBinding bind=new PlainButtonBinding(btn);
		track(bind,btn);

		return btn;
	}

	public JToggleButton createBoundToggleButton(){
		JToggleButton btn=newToggleButton();

		PlainButtonBinding bind=new PlainButtonBinding(btn);
		track(bind,btn);

		return btn;
	}

	private class MenuItemVisibilityListener implements PropertyChangeListener{
		private JMenuItem menuItem;

		public MenuItemVisibilityListener(JMenuItem mnuEntry){
			menuItem=mnuEntry;
			updateVisibility();
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt){
			String prop=evt.getPropertyName();
			if(prop.equals(enabledKey)||prop.equals(buttonVisibleKey))
				updateVisibility();
		}

		private void updateVisibility(){
			menuItem.setVisible(isButtonVisible());
		}
	}


	public JRadioButtonMenuItem createRadioMenuEntry(){
		JRadioButtonMenuItem mnuEntry=new JRadioButtonMenuItem(this);
		configureMenuItem(mnuEntry);

		return mnuEntry;
	}

	private void configureMenuItem(JMenuItem mnuEntry){
		setComponentName(mnuEntry);

		MenuItemVisibilityListener mvis=new MenuItemVisibilityListener(mnuEntry);
		track(mvis,mnuEntry);

		//Keep the colors of HTML text in sync with the armed state
		mnuEntry.addChangeListener(e -> {
			String txt=mnuEntry.getText();
			if(txt!=null&&txt.startsWith("<html>")){
				mnuEntry.setForeground(new LazyUiManagerColor(
					mnuEntry.isArmed()?"MenuItem.selectionForeground":
					"MenuItem.foreground"));
				BasicHTML.updateRenderer(mnuEntry,txt);
			}
		});
	}

	public JMenuItem createMenuEntry(){
		JMenuItem mnuEntry=new JMenuItem(this);

		configureMenuItem(mnuEntry);

		return mnuEntry;
	}

	public JRadioButtonMenuItem createRadioMenuItem(){
		JRadioButtonMenuItem mnuEntry=new JRadioButtonMenuItem(this);

		configureMenuItem(mnuEntry);

		return mnuEntry;
	}

	public IconCheckBoxMenuItem createMenuItem(){
		IconCheckBoxMenuItem mnuEntry=new IconCheckBoxMenuItem(
			(String)getValue(Action.NAME),(Icon)getValue(Action.SMALL_ICON));
		mnuEntry.setAccelerator((KeyStroke)getValue(Action.ACCELERATOR_KEY));

		//Always use model to allow tracking selection
		ButtonModel bm=(ButtonModel)getValue(toggleButtonModelKey);
		if(bm==null)
			bm=createToggleButton(false).getModel();
		mnuEntry.setModel(bm);

		return mnuEntry;
	}

	public void setComponentName(AbstractButton btn){
		Object val=getValue(componentNameKey);
		if(val!=null)
			btn.setName(val.toString());
		else
			btn.setName(getClass().getName());
	}

	/**
	 * I allow emulating an action press
	 */
	public void perform(){
		// The event has id 0 and no command, and the action itself is its source.
		actionPerformed(new ActionEvent(this,0,null));
	}

	/**
	 * Find the window context to associate with the event
	 */
	protected Window findWindow(ActionEvent evt){
		Object src=evt.getSource();
		//The source may be the window itself
		if(src instanceof Window)
			return (Window)src;

		if(src instanceof Component){
			Window par=SwingUtilities.getWindowAncestor((Component)src);

			// Only windows of the framework's own frame and dialog types are returned; others give
			// null.
			if(par instanceof BaseFrame||par instanceof BaseDialog)
				return par;
		}

		return null;
	}

	private void configure(AbstractButton btn,boolean large,boolean noText){
		setComponentName(btn);

		if(noText)
			btn.putClientProperty(noTextKey,Boolean.TRUE);

		bind(btn,large);

		// Toggle buttons already reach the action through their shared model, so adding it again
		// would fire it twice.
		if(!(btn.getModel() instanceof JToggleButton.ToggleButtonModel))
			btn.addActionListener(this);

		btn.addHierarchyListener(e -> {
			if((e.getChangeFlags()&HierarchyEvent.PARENT_CHANGED)!=0&&
				e.getChangedParent() instanceof JToolBar){
				//Buttons placed in a toolbar are not focusable
				btn.setFocusable(false);
			}
		});

		applySize(large&&getIconSize()!=IconSize.SMALL,btn);
	}

	public void clearListeners(){
		// This also removes listeners added by other code, not only button bindings.
		PropertyChangeListener[] pls=getPropertyChangeListeners();
		for(PropertyChangeListener pl:pls)
			removePropertyChangeListener(pl);
	}
}
