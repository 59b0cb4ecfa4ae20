/*
 * A JIDE balloon tip that wraps any component in an arrow-shaped outline, points it at a target
 * component and can fade itself away. The static create methods build an HTML label tip for a
 * component only while that component's window has keyboard focus, show it and start a fade. Once
 * fadeOutAfter installs a FadeAnimator, the onFrame callback repaints, paint draws through an
 * off-screen buffer at the animator's alpha, and onFinished hides the tip. A popup listener stops
 * the fade when the popup closes and reports cancellation to the hide listener. The popup subclass
 * shifts itself left to stay inside the root pane and moves the arrow by the same amount.
 */
package com.welneria.framework.gui.tooltip;

import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.FadeAnimator;
import com.welneria.framework.gui.HiDpiImage;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingUtils;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.tooltip.BalloonTip;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A balloon tool tip, uses jide balloon tip to mimic regular tool tips, but
 * allows use of components.
 */
public class BalloonTooltip extends BalloonTip implements FadeAnimator.FadeListener {
    
	public interface PopupHiddenListener {
		void popupHidden();
	}
    
    private static final Color TRANSPARENT = new Color(0, 0 ,0, 0);
    
    public static BalloonTooltip create(String body, JComponent component) {
        return create(body, component, 16, 0);
    }
    
    public static BalloonTooltip create(String body, JComponent component, int x, int y) {
        return create(body, component, x, y, 2000);
    }
    
    public static BalloonTooltip create(String body, JComponent component, int x, int y, int fadeTimeInMsec) {
        // Only show the tooltip if the component's window is focused
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        // Returns null rather than a tip when another window has focus, so callers of create must
        // check the result.
        if (window != SwingUtilities.getWindowAncestor(component)) {
            return null;
        }
        
        HtmlLabel label = new HtmlLabel(body);
        // Pointer position 0 with offset 25 puts the arrow 25 pixels from the start of its side
        // (length times 0, plus 25), whatever the balloon's width.
        BalloonTooltip tooltip = new BalloonTooltip(label, 0, 25);
        
        tooltip.showAt(component, x, y); 
        
        // A zero or negative fade time leaves the tip showing until something else hides it.
        if (fadeTimeInMsec > 0) {
            tooltip.fadeOutAfter(fadeTimeInMsec);
        }
        return tooltip;
    }

    private HiDpiImage buffer;
    private FadeAnimator fade;
    private PopupHiddenListener hideListener;
    
    public BalloonTooltip(Component content) {
        this(content, 0.5, 0);
    }
    
    /**
     * The pointer position is a fraction of the pointer side and the offset is added in pixels.
     * configureShape runs before the shape is installed, so subclass changes take effect on the
     * first show.
     */
    public BalloonTooltip(Component content, double pointerPos, int pointerOffset) {
        super(content);
        
        ArrowBalloonShape shape = new ArrowBalloonShape();
        shape.setPointerPosition(pointerPos);
        shape.setPointerOffset(pointerOffset);
        configureShape(shape);
        
        ComponentHelper.configure(this, balloonTip -> {
        	balloonTip.setBalloonShape(shape);
        });

        // No shadow and the control background, so the balloon looks like a plain tool tip.
        setShadowStyle(null);
        setBackground(SwingUtils.getControlBackgroundColor());
        
    }

    public void setHideListener(PopupHiddenListener listener) {
    	hideListener = listener;
    }
    
    /**
     * Shows the tip, pointing at the specified label
     */
    public void showAt(JComponent label) {
        showAt(label, 0, 0);
    }
    
    /**
     * Shows the tip pointing at the specified label
     */
    public void showAt(JComponent label, int offsetX, int offsetY) {
        // A null label shows nothing. The arrow's x is the left inset, plus half the icon width
        // for a JLabel with an icon or half the component width for a JLabel without one; other
        // components get only the inset. Example: a JLabel with left inset 2 and a 16-pixel icon
        // gives x = 2 + 8 = 10. y starts at 0.
        if (label != null ) {
            int x = 0;
            int y = 0;
            Insets insets = label.getInsets();
            if (insets != null) {
                x += insets.left;
            }
            if (label instanceof JLabel) {
                Icon icon = ((JLabel) label).getIcon();
                if (icon != null) {
                    x += icon.getIconWidth() / 2;
                } else {
                    x += label.getWidth()/2;
                }
            }
            show(label, x + offsetX, y + offsetY);
        }
    }
    
    /**
     * Empty hook for subclasses to change the arrow shape before it is installed.
     */
    protected void configureShape(ArrowBalloonShape shape) {
    }
    
    /**
     * Customize the popup, stopping the fade when it hides and notifying the
     * hide listener when it is canceled
     */
    @Override
    protected void customizePopup(JidePopup popup) {
        popup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Stops the animator when the popup closes, so no further frames repaint or hide a
                // tip that is already gone.
                if (fade != null) {
                    fade.stop();
                }
            }

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            	// Only cancellation reaches the hide listener; a popup that merely becomes
            	// invisible does not call it.
            	if (hideListener != null) {
            		hideListener.popupHidden();
            	}
            }
        });
        popup.setReturnFocusToOwner(false);
        super.customizePopup(popup);
    }
    
    protected JidePopup createPopup() {
        return new JidePopup() {
            public boolean isClickOnPopup(MouseEvent event) {
                // A click counts as on the popup when it falls inside the content's parent, after
                // converting the point from the event source into that parent's coordinates.
                return BalloonTooltip.this.getContent().getParent().contains(SwingUtilities.convertPoint((Component) event.getSource(), event.getPoint(), BalloonTooltip.this.getContent().getParent()));
            }
            
            @Override
            protected void showPopupImmediately() {
                // Shift the popup left so it stays within the root pane
                Point pos = _panel.getLocation();
                JRootPane root = SwingUtilities.getRootPane(getOwner());
                Point posOnRoot = SwingUtilities.convertPoint(_panel.getParent(), _panel.getLocation(), root);
                // Overflow past the root pane's right edge. Example: panel at x 700 on the root,
                // preferred width 150, root width 800 gives diff 50; the panel moves 50 left (not
                // below 0) and the pointer offset grows by 50, so the arrow still points at the
                // same spot.
                int diff = Math.max(0, posOnRoot.x + this.getPreferredSize().width - root.getWidth());
                if (diff > 0) {
                    ArrowBalloonShape shape = (ArrowBalloonShape) BalloonTooltip.this.getBalloonShape();
                    shape.setPointerOffset(shape.getPointerOffset() + diff);
                }                
                pos.x = Math.max(0, pos.x - diff);
                _panel.setLocation(pos);

                super.showPopupImmediately();
            }
        };
    }
    
    @Override
    public void paint(Graphics graphics) {
        // While fading, the tip is painted into the buffer and drawn with the animator's alpha;
        // fully opaque tips paint directly.
        if ((fade != null) && (fade.getAlpha() < 1)) {
            paintToBuffer(graphics);
            // Paint the buffer with opacity
            Graphics2D g = (Graphics2D) graphics.create();
            g.setComposite(AlphaComposite.SrcOver.derive(fade.getAlpha()));
            buffer.paintScaled(g);
        } else {
            super.paint(graphics);
        }
    }

    private void paintToBuffer(Graphics graphics) {
        ensureBuffer((Graphics2D) graphics);
        Graphics2D g = buffer.createGraphics();

        g.setClip(g.getClip());
        g.setColor(TRANSPARENT);
        g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        super.paint(g);
        g.dispose();
    }

    private void ensureBuffer(Graphics2D graphics) {
        // Recreate buffer if needed
        if ((buffer == null) || (buffer.getWidth() != this.getWidth()) 
                || (buffer.getHeight() != this.getHeight())) {
            // Recreated only when the tip's size changes; otherwise the same buffer is reused on
            // every frame.
            buffer = new HiDpiImage(graphics, this.getWidth(), this.getHeight(), false);
        }
    }
    
    /* Fade Support */
    
    public void fadeOutLater() {
        fadeOutAfter(2000);
    }
    
    /**
     * Fades the tooltip away after a fixed delay
     * @param delayInMsec the delay in msec before fading begins
     */
    public void fadeOutAfter(int delayInMsec) {
        // Replaces the field, so the last animator set is the one paint reads alpha from and the
        // popup listener stops.
        fade = new FadeAnimator(this, delayInMsec);
    }

    @Override
    public void onFrame(float opacity) {
        // The opacity argument is not used; paint reads the alpha from the animator itself.
        repaint();
    }

    @Override
    public void onFinished() {
        hide();
    }
}
