/*
 * Popup menu item for picking one of three liveness modes, LIVE, GCED and ALL, shown as radio
 * items in a single button group with LIVE selected at first. Picking an item runs its inner
 * action, which stores the mode and fires a viewMode property change to the listener given to the
 * constructor. selectMode sets the mode and the matching item from code, and the menu's enabled
 * state follows another action's enabled property.
 */
package com.zendeno.frontend.actions4;

import com.welneria.framework.gui.PopupMenuItem;
import com.welneria.framework.gui.SimpleAction;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.core.config.heap.LivenessType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

@SuppressWarnings({"ConstantConditions"})
public class LivenessModeMenu extends PopupMenuItem
{
    // Property name of the change fired when the user picks a mode; the old and new values are
    // LivenessType constants.
    public static final String viewModeProperty="viewMode";

    private static final String enabledProperty="enabled";

    private static final Icon liveIcon=FrontendUtil.loadImage("gcmode_live_16.png");
    private static final Icon liveLargeIcon=FrontendUtil.loadImage("gcmode_live_24.png");
    private static final Icon gcedIcon=FrontendUtil.loadImage("gcmode_gced_16.png");
    private static final Icon gcedLargeIcon=FrontendUtil.loadImage("gcmode_gced_24.png");
    private static final Icon allIcon=FrontendUtil.loadImage("gcmode_all_16.png");
    private static final Icon allLargeIcon=FrontendUtil.loadImage("gcmode_all_24.png");

    // Current mode, starting at LIVE to match the item that buildMenu selects first.
    private LivenessType mode=LivenessType.LIVE;

    // Its field initializer runs before the constructor body, so buildMenu sees true and creates
    // modeGroup.
    private boolean useRadioButtons=true;
    private ButtonGroup modeGroup;

    public LivenessModeMenu(SimpleAction modeAction,PropertyChangeListener listener)
    {
        super("");

        buildMenu();

        addPropertyChangeListener(listener);
        // Only later enabled changes of modeAction are mirrored; its current state is not copied
        // here.
        bindEnabledTo(modeAction);
    }

    public String getSelectedText()
    {
        Enumeration<AbstractButton> elements=modeGroup.getElements();
        while (elements.hasMoreElements()) {
            JRadioButtonMenuItem item=(JRadioButtonMenuItem)elements.nextElement();
            if (item.isSelected())
                return item.getText();
        }
        return "";
    }

    public int selectMode(LivenessType mode)
    {
        // No viewMode event is fired here, and setSelected on the item does not run its action, so
        // listeners are not told of this change.
        this.mode=mode;
        int componentCount=getPopupMenu().getComponentCount();
        // Assumes every popup component is a menu item whose action is a LivenessModeAction, as
        // buildMenu adds them. Returns the item's position, e.g. 2 for ALL, or -1 when no item
        // matches.
        for (int i=0;i<componentCount;i++) {
            JMenuItem item=(JMenuItem)getPopupMenu().getComponent(i);
            LivenessModeAction action=(LivenessModeAction)item.getAction();
            if (action.mode==mode)
            {
                item.setSelected(true);
                return i;
            }
        }
        return -1;
    }

    public void bindEnabledTo(SimpleAction component)
    {
        if (component==null) return;
        component.addPropertyChangeListener(e->{
            // Only the enabled property is mirrored, and its new value is unboxed, so it must be a
            // Boolean.
            if (e.getPropertyName().equals(enabledProperty))
                setEnabled((Boolean)e.getNewValue());
        });
    }

    private void buildMenu()
    {
        setText(FrontendMessages.getMessage("change.liveness.mode.action"));

        LivenessModeAction[] livenessModeActions={
            new LivenessModeAction(LivenessType.LIVE,liveIcon,liveLargeIcon,FrontendMessages.getMessage("live.objects.toolbar")),
            new LivenessModeAction(LivenessType.GCED,gcedIcon,gcedLargeIcon,FrontendMessages.getMessage("gced.objects.toolbar")),
            new LivenessModeAction(LivenessType.ALL,allIcon,allLargeIcon,FrontendMessages.getMessage("all.objects.toolbar"))};

        if (useRadioButtons)
            modeGroup=new ButtonGroup();
        for (int i=0;i<livenessModeActions.length;i++) {
            LivenessModeAction modeAction=livenessModeActions[i];
            if (useRadioButtons) {
                JRadioButtonMenuItem item=new JRadioButtonMenuItem(modeAction);
                // Each item's component name is its enum constant's name, e.g. LIVE.
                item.setName(modeAction.mode.name());
                add(item);
                modeGroup.add(item);
                if (i==0 && useRadioButtons)
                    item.setSelected(true);  // this is the default
            } else
                add(new JMenuItem(modeAction));

        }
    }

    private class LivenessModeAction extends ToolbarAction
    {
        private LivenessType mode;

        private LivenessModeAction(LivenessType mode,Icon icon,Icon largeIcon,String toolbarName)
        {
            putValue(NAME,ArgumentSplitter.toDisplayName(mode.getLabel()));
            putValue(SMALL_ICON,icon);
            putValue("largeIcon",largeIcon);
            setToolbarText(toolbarName);

            this.mode=mode;
        }

        @Override
        public void actionPerformed(ActionEvent actionEvent)
        {
            LivenessType previousMode=LivenessModeMenu.this.mode;
            LivenessModeMenu.this.mode=mode;
            // With standard property-change support, choosing the mode that is already active
            // fires nothing, because the old and new values are equal.
            LivenessModeMenu.this.firePropertyChange(viewModeProperty,previousMode,mode);
        }
    }
}
