/*
 * Base class for Swing actions that build toolbar buttons whose size follows a per-group size
 * mode, kept in a static map keyed by the BUTTON_GROUP_TAG_KEY value. createButton and
 * createToggleButton name the button, bind a ToolbarButtonSync property listener to it, add the
 * action as its action listener and fix its size. Buttons bound as large are also kept in a static
 * set. After a group's mode changes, refreshGroup walks that set, rebinds and resizes that group's
 * buttons, and revalidates their root panes. Toggle buttons of one action share one ButtonModel
 * stored under TOGGLE_BUTTON_MODEL_KEY, which setSelected and isSelected read.
 */
package com.welneria.framework.gui;

import com.welneria.framework.platform.SettingsHolder;
import com.welneria.framework.platform.StringUtils;
import com.welneria.framework.platform.SystemUtil;
import com.welneria.framework.platform.WeakHashSet;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public abstract class ToolbarAction
    extends AbstractAction
{
    public static final String LARGE_ICON_KEY = "largeIcon";
    public static final String SELECTED_KEY = "selected";
    public static final String TOOLBAR_TEXT_KEY = "toolbarText";
    public static final String COMPONENT_NAME_KEY = "componentName";
    public static final String BUTTON_GROUP_TAG_KEY = "buttonGroupTag";
    public static final String BUTTON_VISIBLE_KEY = "buttonVisible";
    public static final String TOGGLE_BUTTON_MODEL_KEY = "toggleButtonModel";

    /**
     * Fixed sizes applied by applySize to icon-only buttons when no override is set, 35x35 for
     * large and 26x26 for small.
     */
    public static Dimension largeButtonSize = new Dimension(35, 35);
    public static Dimension smallButtonSize = new Dimension(26, 26);

    private static final String NO_TEXT_KEY = "noText";// skip badging text on the icon

    private static final int BADGE_SIZE = 36;
    /**
     * Null means applySize uses largeButtonSize or smallButtonSize. Passing null to setLargeSize
     * or setSmallSize restores those defaults.
     */
    private static Dimension largeOverride;
    private static Dimension smallOverride;

    /**
     * Number of text lines toStringArray keeps. It must be at least 1 when toolbar text is a plain
     * String, since that text is written to slot 0.
     */
    private static int maxTextLines = 1;
    /**
     * Holds only buttons bound as large; refreshGroup iterates it and skips null entries.
     */
    private static WeakHashSet buttons = new WeakHashSet();
    /**
     * Size mode per group tag, read by getSizeMode. A tag that was never set maps to null, which
     * every size check here treats as not SMALL.
     */
    private static Map sizeByTag = new HashMap();

    /**
     * Maps each bound button to its ToolbarButtonSync so unbindButton can remove the matching
     * property listener.
     */
    private Map listeners = new HashMap();

    static
    {
        // The null key is the group of actions with no BUTTON_GROUP_TAG_KEY, which defaults to
        // LARGE.
        sizeByTag.put(null, SettingsHolder.LARGE);
        SizedIcon icon = new SizedIcon(24, 24);
        final JToggleButton smallButton = new JToggleButton(icon);
        final JButton largeButton = new JButton(icon);
        // Measured from real components showing the same 24x24 icon. The result is clamped at zero
        // when the toggle button is not taller.
        iconGap = Math.max(0, smallButton.getPreferredSize().height - largeButton.getPreferredSize().height);
    }

    public static void applyTooltip(AbstractButton button, Action action)
    {
        String toolTip = (String)action.getValue(SHORT_DESCRIPTION);
        // Example: description "Save" gives "Save" followed by getAcceleratorText's text for the
        // bound key. A null or empty description clears the tooltip even if an accelerator exists.
        if(toolTip != null && toolTip.length() > 0)
            button.setToolTipText(toolTip + getAcceleratorText(action));
        else
            button.setToolTipText(null);
    }

    public static String getAcceleratorText(Action action)
    {
        Object obj = action.getValue(ACCELERATOR_KEY);

        if(obj != null)
        {
        	return KeyBindings2.getAcceleratorText((KeyStroke)obj);
        }
        else
        {
            return "";
        }
    }


    public static void applySize(boolean large, AbstractButton button)
    {
        if(SystemUtil.isMacOs())
            button.putClientProperty("JButton.buttonType", "toolbar");

        // Buttons with a badged icon or visible text get their size constraints cleared so their
        // natural size applies. Only icon-only buttons are forced to a fixed size.
        if(button.getIcon() instanceof BadgedIcon || (button.getText() != null && button.getText().length() > 0))
        {
            // reset dimension to allow the badged icon or text normal dimension to apply
            button.setMaximumSize(null);
            button.setMinimumSize(null);
            button.setPreferredSize(null);
        }
        else
        {
            Dimension size;
            // Example: large with no override gives 35x35 as maximum, minimum and preferred size,
            // so layouts cannot stretch or shrink the button.
            if(large)
                size = largeOverride != null ? largeOverride : largeButtonSize;
            else
                size = smallOverride != null ? smallOverride : smallButtonSize;

            button.setMaximumSize(size);
            button.setMinimumSize(size);
            button.setPreferredSize(size);
        }
    }

    private static ToolbarAction findToolbarAction(AbstractButton button)
    {
        // configureButton adds the action as an action listener, which is how refreshGroup maps a
        // button back to its action. The first ToolbarAction listener found wins.
        ActionListener[] listeners = button.getActionListeners();
        for(int i = 0; i < listeners.length; i++)
        {
            ActionListener l = listeners[i];
            if(l instanceof ToolbarAction)
                return (ToolbarAction)l;
        }
        return null;
    }

    public static void setLargeSize(Dimension size)
    {
        largeOverride = size;
    }

    public static void setSmallSize(Dimension size)
    {
        smallOverride = size;
    }

    public static void setSizeForTag(String tag, SettingsHolder sizeType)
    {
        // Only stores the mode; existing buttons change only when refreshGroup is called for the
        // same tag.
        sizeByTag.put(tag, sizeType);
    }

    public static void setMaxTextLines(int maxTextLines)
    {
        // Affects only text converted after this call, through toStringArray, such as names of
        // buttons created later.
        ToolbarAction.maxTextLines = maxTextLines;
    }

    /**
     * Refresh the large toolbar icons to reflect the new SizeMode.
     * @param tag String tag to group buttons.
     */
    public static void refreshGroup(String tag)
    {
        Set allRoots = new HashSet();
        for(Iterator iterator = buttons.iterator(); iterator.hasNext();)
        {
            AbstractButton btn = (AbstractButton)iterator.next();
            if(btn == null)
                continue;

            ToolbarAction tba = findToolbarAction(btn);
            // Skips buttons with no owning action, actions with no large icon, and buttons of
            // other groups.
            if(tba == null || tba.getValue(LARGE_ICON_KEY) == null || !StringUtils.equalsNullSafe((String)tba.getValue(BUTTON_GROUP_TAG_KEY), tag))
                continue;

            // A null mode, from a tag never set, counts as large.
            boolean large = tba.getSizeMode() != SettingsHolder.SMALL;

            // Rebinding replaces the ToolbarButtonSync with one built for the new large flag.
            // bindToButton adds the button to the set again, which is already a member.
            tba.unbindButton(btn);  // remove old listener
            tba.bindToButton(btn, large);  // add new listener

            applySize(large, btn);

            btn.invalidate();

            // Roots are gathered in a set so each window validates once, after all of its buttons
            // were resized, rather than once per button.
            JRootPane root = (JRootPane)SwingUtilities.getAncestorOfClass(JRootPane.class, btn);
            if(root != null)
                allRoots.add(root);
        }

        for(Iterator iterator = allRoots.iterator(); iterator.hasNext();)
        {
            JRootPane root = (JRootPane)iterator.next();
            root.validate();
        }
    }

    /**
     * Extra height of a toggle button over a plain button showing the same icon.
     */
    private static final int iconGap;


    public JButton createButton(boolean large)
    {
        return createButton(large, false);
    }
    public JButton createButton(boolean large, boolean hideText)
    {
        JButton b = new JButton();

        // An explicit component name wins. Otherwise the toolbar text lines are joined with
        // spaces; for example {"Save", "All"} with maxTextLines 2 gives "Save All".
        Object componentName = getValue(COMPONENT_NAME_KEY); 
        if(componentName != null)
        {
            b.setName(componentName.toString());
        }
        else
        {
            Object text = getValue(TOOLBAR_TEXT_KEY);
            if(text != null)
            {
                String[] textLines = toStringArray(text);
                String compName = StringUtils.join(Arrays.asList(textLines), " ");
                b.setName(compName);
            }
        }

        configureButton(b, large, hideText);

        return b;

    }

    public JToggleButton createToggleButton(boolean large)
    {
        return createToggleButton(large, false);
    }
    public JToggleButton createToggleButton(boolean large, boolean hideText)
    {
        JToggleButton button = new JToggleButton();

        // first one created sets this common model
        ButtonModel model = (ButtonModel)getValue(ToolbarAction.TOGGLE_BUTTON_MODEL_KEY);
        // The shared model is kept in the action's values, so every later toggle button from this
        // action shows and changes the same selection.
        if(model == null)
            putValue(ToolbarAction.TOGGLE_BUTTON_MODEL_KEY, button.getModel());
        else
            button.setModel(model);

        configureButton(button, large, hideText);

        return button;
    }

    public void bindToButton(AbstractButton button, boolean large)
    {
        ToolbarButtonSync gui = new ToolbarButtonSync(this, button, large);
        // Binding the same button again replaces the stored listener in this map.
        listeners.put(button, gui);
        addPropertyChangeListener(gui);
        // Only large buttons are tracked, so refreshGroup never resizes buttons created as small.
        if(large)
            buttons.add(button);
    }

    public void unbindButton(AbstractButton button)
    {
        // Buttons that were never bound have no entry and are ignored.
        PropertyChangeListener guis = (PropertyChangeListener)listeners.get(button);
        if(guis != null)
            removePropertyChangeListener(guis);
    }

    protected boolean supportsSize()
    {
        return false;
    }

    /**
     * Convert boolean to Boolean.
     * @param val Primitive value as a boolean.
     * @return Value converted to Java object.
     */
    public Boolean toBoolean(boolean val)
    {
        return val ? Boolean.TRUE : Boolean.FALSE;
    }
    
    /**
     * Retrieve the window containing the source of the action, if that window
     * is an application frame or dialog; otherwise null.
     */
    protected Window getWindow(ActionEvent evt)
    {
        Window window = null;

        Object src = evt.getSource();
        if(src != null && src instanceof Component)
        {
             window = SwingUtilities.getWindowAncestor((Component)src);
             if(!(window instanceof AppFrame) && !(window instanceof AppDialog))
                 window = null;
        }

        return window;
    }


    private void configureButton(AbstractButton button, boolean large, boolean hideText)
    {
        if(hideText)
            button.putClientProperty(NO_TEXT_KEY, Boolean.TRUE);
        bindToButton(button, large);
        button.addActionListener(this);
        button.setFocusable(false);
        // A large request still gets the small size when this action's group mode is SMALL.
        applySize(large && getSizeMode() != SettingsHolder.SMALL, button);
    }


    private void applyIcon(boolean large, Object text, AbstractButton b)
    {
        // don't override badged icons or if no icons are used
        if(b.getIcon() instanceof BadgedIcon || Boolean.TRUE.equals(b.getClientProperty(NO_TEXT_KEY)))
            return;
        else if(large && getSizeMode() == SettingsHolder.LARGE_WITH_TEXT)
        {
            if(text != null)
            {
                Icon currentIcon = b.getIcon();
                BadgedIcon badge = new BadgedIcon(currentIcon, toStringArray(text));
                badge.setBadgeSize(BADGE_SIZE);

                if(b instanceof JButton)
                    badge.setIconGap(iconGap);

                b.setIcon(badge);
                b.setDisabledIcon(badge.getDisabledIcon());
            }
        }
    }


    private String[] toStringArray(Object text)
    {
        // The result always has maxTextLines entries. With maxTextLines 1, {"Save", "All"} becomes
        // {"Save"}, and a value that is neither String nor String[] leaves every slot null.
        String[] textLines = new String[maxTextLines];

        if(text instanceof String)
        {
            textLines[0] = (String)text;
        }
        else if(text instanceof String[])
        {
            String[] origLines = (String[])text;
            for(int i=0; i<maxTextLines && i<origLines.length; i++)
                textLines[i] = origLines[i];
        }

        return textLines;
    }


    private SettingsHolder getSizeMode()
    {
        String groupTag = (String)getValue(BUTTON_GROUP_TAG_KEY);
        // An action with no tag reads the null-key default set in the static block.
        return (SettingsHolder)sizeByTag.get(groupTag);
    }

    public void setSelected(boolean selected)
    {
        ButtonModel sharedModel = (ButtonModel)getValue(TOGGLE_BUTTON_MODEL_KEY);
        // Without any toggle button yet, there is no shared model to hold the state.
        if(sharedModel == null)
        {
            // create a place holder button in cases where no buttons created up to this point.
            sharedModel = createToggleButton(false).getModel();
        }
        sharedModel.setSelected(selected);
    }

    protected void handleToggle(ActionEvent e)
    {
        // Button sources are skipped because a toggle button already flips the shared model on its
        // own click. Other sources toggle it here.
        if(!(e.getSource() instanceof AbstractButton))
            setSelected(!isSelected());
    }

    public boolean isSelected()
    {
        ButtonModel sharedModel = (ButtonModel)getValue(TOGGLE_BUTTON_MODEL_KEY);
        if(sharedModel == null)
            return false;
        else
            return sharedModel.isSelected();
    }
    

}
