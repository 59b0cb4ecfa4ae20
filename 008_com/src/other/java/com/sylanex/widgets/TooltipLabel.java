/*
 * An icon label whose tooltip is handled by a private ToolTipManager that shows at once and never
 * times out, rather than by the shared manager, which is the fallback if the private one cannot be
 * created.
 */
package com.sylanex.widgets;

import java.lang.reflect.Constructor;

import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

public class TooltipLabel extends JLabel {
    public static ToolTipManager getToolTipManager() {
        initToolTipManager(); return manager;
    }

    /**
     * Switching the manager off and on hides any tip being shown and leaves it enabled.
     */
    public static void resetToolTipManager() {
        initToolTipManager();
        manager.setEnabled(false);
        manager.setEnabled(true);
    }

    private static void initToolTipManager() {
        if (manager == null) {
            // Creates a separate ToolTipManager through its non-public constructor,
            // falling back to the shared instance if that fails.
            try {
                Constructor constructor = ToolTipManager.class.getDeclaredConstructor();
                constructor.setAccessible(true);
                manager = (ToolTipManager) constructor.newInstance();
                manager.setDismissDelay(Integer.MAX_VALUE);
                manager.setInitialDelay(0);
            } catch (Exception ignore) {
                manager = ToolTipManager.sharedInstance();
            }
        }
    }

    /**
     * Static, so all labels share one manager, created on first use.
     */
    private static ToolTipManager manager;

    public TooltipLabel(String text) {
        super(ButtonIcons.TOOLTIP_ICON);
        this.toolTipText = text;
        registerTooltip();
    }

    @Override
    public String getToolTipText() {
        // The stored text is returned directly, so setTipText takes effect on the next hover
        // without registering again.
        return toolTipText;
    }

    public void setTipText(String text) {
        this.toolTipText = text;
    }

    private String toolTipText;

    private void registerTooltip() {
        InputMap inputMap = getInputMap();
        getActionMap();
        boolean doRemove = false;
        KeyStroke[] keys = inputMap.keys();
        // An empty input map gets a temporary binding while the label is registered.
        if(keys == null || keys.length == 0) {
            inputMap.put(KeyStroke.getKeyStroke(92, 0), "backSlash");  // VK_BACK_SLASH = 92
            doRemove = true;
        }

        initToolTipManager();
        manager.registerComponent(this);
        // The temporary binding is removed again, so the label ends with the input map it started
        // with.
        if(doRemove)
            inputMap.remove(KeyStroke.getKeyStroke(92, 0));
    }
}
