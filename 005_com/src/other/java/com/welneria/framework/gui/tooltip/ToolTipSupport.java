/*
 * Attaches hover balloon tips to components: install adds one mouse listener per component, which
 * shows a BalloonTooltip on mouse enter and hides it on exit. Listeners live in a WeakHashMap
 * keyed by component, while each listener holds its component only through a weak reference, so
 * the map does not keep a component alive. The string variant wraps text in a JIDE styled label,
 * and a null text or provider uninstalls. showToolTip, hideToolTip and refreshToolTip look up the
 * listener and do nothing for components without one.
 */
package com.welneria.framework.gui.tooltip;

import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import javax.swing.JComponent;

public class ToolTipSupport {
    // Static cache of listeners, keyed weakly by component
    private static WeakHashMap<JComponent, HoverTipListener> listeners = new WeakHashMap<>();
    
    public static void install(JComponent comp, String text) {
        ToolTipProvider provider;
        if (text == null) {
            provider = null;
        } else {
            provider = () -> {
                // The provider is called on every show, so each tip gets a fresh label.
                return StyledLabelBuilder.createStyledLabel(text);
            };
        }
        install(comp, provider);
    }
    
    public static void install(JComponent comp, ToolTipProvider provider) {
        if (provider == null) {
            uninstall(comp);
        } else {
            // Installing again swaps the provider and rebuilds a visible tip instead of adding a
            // second mouse listener.
            HoverTipListener listener = listeners.get(comp);
            if (listener != null) {
                listener.setProvider(provider);
            } else {
                listener = new HoverTipListener(provider, comp);
                comp.addMouseListener(listener);
                listeners.put(comp, listener);
            }
        }
    }

    public static void showToolTip(JComponent comp) {
        HoverTipListener listener = listeners.get(comp);
        if (listener != null) {
            listener.showTip();
        }
    }

    public static void hideToolTip(JComponent comp) {
        HoverTipListener listener = listeners.get(comp);
        if (listener != null) {
            listener.hideTip();
        }
    }
    
    public static void refreshToolTip(JComponent comp) {
        HoverTipListener listener = listeners.get(comp);
        if (listener != null) {
            listener.refresh();
        }
    }

    public static void uninstall(JComponent comp) {
        // Removes the entry, detaches the listener and hides any tip still showing.
        HoverTipListener listener = listeners.remove(comp);
        if (listener != null) {
            comp.removeMouseListener(listener);
            listener.hideTip();
        }
    }
    
    private ToolTipSupport() {}
    
    private static class HoverTipListener extends MouseAdapter {
        private ToolTipProvider provider;
        private BalloonTooltip tip;
        private WeakReference<JComponent> compRef;
        
        public HoverTipListener(ToolTipProvider provider, JComponent comp) {
            this.provider = provider;
            // The listener is kept in the static map, so only hold a weak
            // reference to the comp
            this.compRef = new WeakReference<>(comp);
        }

        public void mouseEntered(MouseEvent event) {
            showTip();
        }

        public void mouseExited(MouseEvent event) {
            hideTip();
        }
    
        private void showTip() {
            // At most one tip per component at a time; a provider returning null shows nothing.
            if (this.tip == null) {
                JComponent tipComp = this.provider.createToolTip();
                if (tipComp != null) {
                    tip = new BalloonTooltip(tipComp);
                    // If the component has been collected, showAt receives null and shows nothing.
                    tip.showAt(compRef.get());
                    tip.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            JComponent comp = compRef.get();
                            if (comp != null) {
                                // Clicks on the tip are redispatched unchanged to the component,
                                // so it reacts as if clicked itself.
                                comp.dispatchEvent(e);
                            }
                        }
                    });
                    tip.setHideListener(() -> {
                        // A cancelled popup clears the field, so the next mouse enter builds a new
                        // tip.
                        tip = null;
                    });
                }
            }
        }
        
        private void hideTip() {
            if (tip != null) {
                tip.hide();
                tip = null;
            }
        }
        
        public void setProvider(ToolTipProvider provider) {
            this.provider = provider;
            refresh();
        }
        
        public void refresh() {
            // Rebuilds only a showing tip, from the current provider; a hidden tip stays hidden.
            if (tip != null) {
                hideTip();
                showTip();
            }
        }
    }
}
