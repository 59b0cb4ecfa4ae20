/*
 * Base for application frames that open either centered on the screen or stepped away from earlier
 * frames, follow look-and-feel changes, and keep an open top dialog in front. computeBounds reads
 * and advances a CascadeState that every instance shares by default, so each uncentered call moves
 * the next frame 22 pixels right and down and starts a new column when the frame would run past
 * the bottom. The constructor registers the frame as a UIManager listener and adds a window
 * listener; dispose removes the UIManager listener. On activation a frame raises the top dialog
 * and that dialog's parent frame, using a one-shot flag so the raised frame ignores the activation
 * this causes.
 */
package com.app.ui;

import com.app.core.JavaFeatures;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * An abstract base class for frames that are placed in a cascade. Each frame that is not centered is
 * positioned successively further down and to the right of the previous one.
 */
public abstract class CascadeFrame extends JFrame implements PropertyChangeListener
{
    /**
     * Pixel step between cascaded frames; it is also the reset offset and the per-column shift
     * when a new column starts.
     */
    private static final int CASCADE_STEP_X = 22;
    private static final int CASCADE_STEP_Y = 22;
    /**
     * Static, so frames of every subclass advance one common cascade unless getCascadeState is
     * overridden.
     */
    private static CascadeState cascadeState = new CascadeState();

    /**
     * One-shot flag set by another frame before it raises this one, so the activation that follows
     * does not re-run the dialog-raising logic.
     */
    private boolean suppressActivation = false;

    /**
     * Returning -1 makes computeBounds keep the frame's current width instead of a default.
     */
    protected abstract int getDefaultWidth();

    protected abstract int getDefaultHeight();

    public CascadeFrame()
    {
        initialize();
    }

    /**
     * Called by UIManager for every property change; only a look-and-feel switch restyles the
     * whole component tree before the subclass hook runs.
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        if (event.getPropertyName().equals("lookAndFeel"))
        {
            SwingUtilities.updateComponentTreeUI(this);
            onLookAndFeelChanged();
        }
    }

    /**
     * Unregisters from UIManager first, otherwise the static listener list would keep this
     * disposed frame reachable and keep restyling it.
     */
    public void dispose()
    {
        UIManager.removePropertyChangeListener(this);
        super.dispose();
    }

    /**
     * Computes the bounds of this frame, either centered on the screen or at the next cascade position.
     *
     * @param centered a boolean specifying the desired window position
     * @return the boundary rectangle
     */
    public Rectangle computeBounds(boolean centered)
    {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        Insets screenInsets = toolkit.getScreenInsets(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
        // Works in the screen area left after taskbars and similar insets, so sizes and positions
        // stay inside the usable region.
        screenSize.width -= (screenInsets.left + screenInsets.right);
        screenSize.height -= (screenInsets.bottom + screenInsets.top);
        // Clamps the default size to the usable area; a -1 default stays -1 here because the
        // screen size is positive.
        int w = Math.min(screenSize.width, getDefaultWidth());
        int h = Math.min(screenSize.height, getDefaultHeight());
        if (w == -1) w = getWidth();
        if (h == -1) h = getHeight();
        CascadeState state = getCascadeState();
        int x;
        int y;
        if (centered)
        {
            // Centers in the usable area, for example 1280x984 with a 600x400 frame gives x = 340,
            // y = 292.
            x = (screenSize.width - w) / 2;
            y = (screenSize.height - h) / 2;
        }
        else
        {
            // Starts a new column when this frame would run off the bottom: index advances, y
            // returns to 0 and x becomes (index + 1) * 22, so the first wrap puts the frame at
            // (44, 0).
            if ((CascadeState.getOffsetY(state) + h) > screenSize.height)
            {
                CascadeState.nextIndex(state);
                CascadeState.setOffsetY(state, 0);
                CascadeState.setOffsetX(state, CascadeState.getIndex(state) * CASCADE_STEP_X + CASCADE_STEP_X);
                // If even half the frame would fall past the right edge, the cascade returns to
                // the left edge with index 0.
                if ((CascadeState.getOffsetX(state) + (w / 2)) > screenSize.width)
                {
                    CascadeState.setOffsetX(state, 0);
                    CascadeState.setIndex(state, 0);
                }
            }
            x = CascadeState.getOffsetX(state);
            y = CascadeState.getOffsetY(state);
            // Advances the shared offsets after taking the position, so consecutive frames land at
            // (22,22), (44,44), (66,66) and so on.
            CascadeState.addOffsetX(state, CASCADE_STEP_X);
            CascadeState.addOffsetY(state, CASCADE_STEP_Y);
        }
        return new Rectangle(x, y, w, h);
    }

    protected boolean isModalExcluded()
    {
        return false;
    }

    /**
     * Override to give a family of frames its own cascade instead of the shared static one.
     */
    public CascadeState getCascadeState()
    {
        return cascadeState;
    }

    /**
     * Default returns the frame passed in; FrameBackedCascadeFrame returns its wrapped frame
     * instead.
     */
    protected Frame getParentFrame(CascadeFrame frame)
    {
        return frame;
    }

    /**
     * Runs from the constructor, so an override of isModalExcluded executes before the subclass's
     * own fields are assigned.
     */
    private void initialize()
    {
        setBackground(UIManager.getColor("control"));
        UIManager.addPropertyChangeListener(this);
        addWindowListener(new WindowAdapter()
        {
            public void windowActivated(WindowEvent event)
            {
                onWindowActivated(CascadeFrame.this);
            }
        });
        if (JavaFeatures.supportsModalExclusion())
        {
            if (isModalExcluded())
            {
                try
                {
                    // Looks the modal-exclusion type and setter up by reflection and applies
                    // APPLICATION_EXCLUDE so application-modal dialogs do not block this frame;
                    // any failure is printed and the frame keeps default modality.
                    Class enumClass = Class.forName("java.awt.Dialog$ModalExclusionType");
                    Method method = getClass().getMethod("setModalExclusionType", enumClass);
                    Field field = enumClass.getField("APPLICATION_EXCLUDE");
                    method.invoke(this, field.get(null));
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Synchronized because the flag is read and cleared here but set by other frames through
     * suppressNextActivation.
     */
    private synchronized void activateExisting()
    {
        // Consumes the flag so only the single activation caused by another frame's toFront call
        // is skipped.
        if (suppressActivation)
        {
            suppressActivation = false;
            return;
        }
        BaseDialog activeDialog = BaseDialog.getTopDialog();
        if (activeDialog != null)
        {
            Window container = activeDialog.getExplicitParent();
            // The parent frame is raised only when it is a visible CascadeFrame other than this
            // one; it is flagged first so its own activation does not recurse back into this
            // logic.
            if (container != null && container.isVisible() && container instanceof CascadeFrame)
            {
                if (container != this)
                {
                    ((CascadeFrame) container).suppressNextActivation();
                    container.toFront();
                }
            }
            // The top dialog is raised last so it ends up above its parent frame.
            activeDialog.toFront();
        }
    }

    private void suppressNextActivation()
    {
        suppressActivation = true;
    }

    static void onWindowActivated(final CascadeFrame owner)
    {
        owner.activateExisting();
    }

    /**
     * Hook run after the component tree has been restyled for a new look and feel; empty by
     * default.
     */
    protected void onLookAndFeelChanged()
    {
    }

    /**
     * Holds the shared cascade position.
     */
    public static class CascadeState
    {
        private int offsetX;
        private int offsetY;
        private int index;

        public CascadeState()
        {
            reset();
        }

        /**
         * Initial state puts the first uncentered frame one step in from the top-left corner, at
         * (22, 22).
         */
        public void reset()
        {
            offsetX = CASCADE_STEP_X;
            offsetY = CASCADE_STEP_Y;
            index = 0;
        }

        /**
         * Returns the index before incrementing; computeBounds ignores the return value and
         * rereads the new index.
         */
        static int nextIndex(CascadeState ref)
        {
            return ref.index++;
        }

        static int setIndex(CascadeState ref, int i)
        {
            return ref.index = i;
        }

        static int getIndex(CascadeState ref)
        {
            return ref.index;
        }

        static int getOffsetX(CascadeState ref)
        {
            return ref.offsetX;
        }

        static int getOffsetY(CascadeState ref)
        {
            return ref.offsetY;
        }

        static int setOffsetX(CascadeState ref, int x)
        {
            return ref.offsetX = x;
        }

        static int setOffsetY(CascadeState ref, int y)
        {
            return ref.offsetY = y;
        }

        static int addOffsetX(CascadeState ref, int x)
        {
            return ref.offsetX += x;
        }

        static int addOffsetY(CascadeState ref, int y)
        {
            return ref.offsetY += y;
        }
    }

    /**
     * Default-sized frame whose getParentFrame reports an externally supplied frame rather than
     * itself.
     */
    public static class FrameBackedCascadeFrame extends DefaultCascadeFrame
    {
        private Frame frame;

        public FrameBackedCascadeFrame(Frame frame)
        {
            this.frame = frame;
        }

        /**
         * Ignores the argument and always returns the frame given to the constructor.
         */
        protected Frame getParentFrame(CascadeFrame frame)
        {
            return this.frame;
        }
    }

    /**
     * Cascade frame with a default size of 600 by 400.
     */
    public static class DefaultCascadeFrame extends CascadeFrame
    {
        protected int getDefaultWidth()
        {
            return 600;
        }

        protected int getDefaultHeight()
        {
            return 400;
        }
    }
}
