/*
 * Base for application frames that computes initial bounds and remembers normal-state bounds. When
 * a persistence key is given, it saves those bounds through WindowBoundsStore, and it tracks the
 * most recently activated frame. Without a key, new frames are cascaded from one static
 * CascadeState. With a key and the store enabled, placement is left to the store. Listeners
 * installed in the constructor keep normalBounds, extendedState and the saved bounds current, and
 * on activation raise the frame's top dialog. Subclasses supply default sizes, where a negative
 * value is a minimum.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.expansion.ExpansionPopup;
import com.install4j.api.Util;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Abstract GUI frame
 * <p>
 * Handles persisting and recalling the screen bounds under the key returned by
 * getPersistenceKey(). By default the key is null and newly created frames are cascaded.
 */
public abstract class BaseFrame extends JFrame implements DialogContract, WindowProvider
{
	//-----------------------------constants--------------------------
	private static final int CASCADE_OFFSET = 22;
	/**
	 * CASCADE_OFFSET moves each cascaded window right and is also the start position and column
	 * spacing; CASCADE_STEP moves it down.
	 */
	private static final int CASCADE_STEP = 22;

	/**
	 * One cascade position shared by every frame of every subclass, unless getCascadeState is
	 * overridden.
	 */
	private static CascadeState cascadeState = new CascadeState();
	/**
	 * Weak, so tracking the last activated frame does not by itself keep that frame reachable.
	 */
	private static WeakReference<BaseFrame> lastActiveFrame;
	
	public static GraphicsConfiguration getDefaultGraphicsConfiguration()
	{
		// Tries the current screen device first, then the last activated frame if it is visible,
		// then any active frame; returns null if none applies.
		GraphicsDevice device = ScreenBounds.getCurrentScreenDevice();
		if (device != null)
		{
			return device.getDefaultConfiguration();
		}
		
		if (lastActiveFrame != null)
		{
			BaseFrame frame = getLastActiveFrame();
			if (frame != null && frame.isVisible())
			{
				return frame.getGraphicsConfiguration();
			}
		}
		
		for (Frame frame : Frame.getFrames())
		{
			if (frame.isActive())
			{
				return frame.getGraphicsConfiguration();
			}
		}
		return null;
	}
	
	public static BaseFrame getLastActiveFrame()
	{
		return lastActiveFrame != null ? lastActiveFrame.get() : null;
	}
	
	//--------------------------instance data-------------------------
	private boolean activationSuppressed = false;
	/**
	 * Bounds last seen in NORMAL state, updated on each move or resize in that state.
	 */
	private Rectangle normalBounds;
	/**
	 * Applied once when the frame next returns to NORMAL state, then cleared.
	 */
	private Rectangle restoreBounds;
	/**
	 * Set by computeBounds when the persistence store, not this class, will position the frame.
	 */
	private boolean positionDeferred;
	private boolean boundsLocked;
	/**
	 * State from the latest window state event, exposed by getLastWindowState.
	 */
	private int extendedState = JFrame.NORMAL;
	
	//---------------------------constructors--------------------------
	public BaseFrame()
	{
		initListeners();
	}

	//------------------------------methods----------------------------
	public int getLastWindowState()
	{
		return extendedState;
	}

	@Override
	public void setVisible(boolean visible)
	{		
		// The store is told about the change before the frame is actually shown or hidden.
		WindowBoundsStore.handleVisibilityChange(this, visible, getPersistenceKey(), getPersistenceMode());

		super.setVisible(visible);
	}
	
	@Override
	public void setTitle(String title)
	{
		super.setTitle(title);
	}

	public Rectangle getNormalBounds()
	{
		return normalBounds;
	}
	
	public void setNormalBounds(Rectangle bounds)
	{
		// Also stored as restoreBounds, so the next return to NORMAL state applies these bounds.
		restoreBounds = bounds;
		normalBounds = bounds;
	}
	
	public boolean isBoundsLocked()
	{
		return boundsLocked;
	}
	
	public boolean isPositionDeferred()
	{
		return positionDeferred;
	}
	
	public void setBoundsLocked(boolean locked)
	{
		boundsLocked = locked;
	}
	
	/**
	 * Return the key to use when persisting/recalling the window position. By default, this is
	 * null.
	 */
	protected String getPersistenceKey()
	{
		return null;
	}

	/**
	 * Return the placement mode used when persisting/recalling the window bounds.
	 */
	protected WindowBoundsStore.PlacementMode getPersistenceMode()
	{
		return WindowBoundsStore.PlacementMode.ABSOLUTE;
	}
	
	@Override
	public void dispose()
	{
		ExpansionPopup.disposeHostWindowsOf(this);
		super.dispose();
	}
	
	public Rectangle computeBounds (boolean relativeToParent)
	{
		Rectangle relativeRect = ScreenBounds.getUsableBounds(getDefaultGraphicsConfiguration());
		
		// Each default is clipped to the usable area, and a negative default means at least its
		// magnitude or the preferred size if larger. For example, default width -500 on a
		// 1920-wide area gives min(1920, -500) = -500, then max(500, preferred width).
		int width = Math.min(relativeRect.width, getDefaultWidth());
		int height = Math.min(relativeRect.height, getDefaultHeight());
		
		Dimension prefSize = getPreferredSize();
		width = width < 0 ? Math.max(-width, prefSize.width) : width;
		height = height < 0 ? Math.max(-height, prefSize.height) : height;
		Rectangle bounds = new Rectangle (relativeRect.x,
										 relativeRect.y,
										 width,
										 height);
		
		// Center on the screen, or offset the window
		//  from previous ones
		if (!relativeToParent && WindowBoundsStore.isEnabled() && getPersistenceKey() != null)
		{
			// The location is not computed here; isPositionDeferred lets callers see that the
			// store will place the frame.
			positionDeferred = true;
		}
		else if (relativeToParent)
		{
			// Centered in the usable area, e.g. width 600 in a 1920-wide area starting at x 0
			// gives x = 660.
			bounds.x = relativeRect.x + ((relativeRect.width - width) / 2);
			bounds.y = relativeRect.y + ((relativeRect.height - height) / 2);
		}
		else
		{
			applyCascadeLocation(bounds);
		}
		
		ScreenBounds.fitToScreen(bounds);
		
		// After fitting to the screen, a dimension under 10 pixels is reset to its default using
		// the same negative-means-minimum rule.
		if (bounds.width < 10)
		{
			bounds.width = getDefaultWidth();
			bounds.width = bounds.width < 0 ? Math.max(-bounds.width, prefSize.width) : bounds.width;				
		}
		if (bounds.height < 10)
		{
			bounds.height = getDefaultHeight();			
			bounds.height = bounds.height < 0 ? Math.max(-bounds.height, prefSize.height) : bounds.height;
		}
		
		// When the system property zendeno.screencast is true, the frame is moved 3 pixels down.
		if (Boolean.getBoolean("zendeno.screencast"))
			bounds.y += 3;

		return bounds;
	}
	
	protected final void enableFullScreen()
	{
		try
		{
            // Called by reflection and only on macOS; any throwable, including a missing class, is
            // swallowed and the frame stays without full-screen support.
            if (Util.isMacOS())
            {
                Class<?> clz = Class.forName("com.apple.eawt.FullScreenUtilities");
                Method method = clz.getMethod("setWindowCanFullScreen", new Class<?>[]{Window.class, boolean.class});
                method.invoke(clz, this, true);
            }            
		}
		catch (Throwable ignored)
		{
		}
	}

	//---------------------------inner classes-------------------------
	public static class StandardFrame extends BaseFrame
	{
		public StandardFrame()
		{
			// Runs after BaseFrame's constructor has installed its listeners, and sizes the frame
			// from the 600 by 400 defaults below.
			Rectangle bounds = computeBounds(false);
			setBounds(bounds);
		}
		
		@Override
		protected int getDefaultWidth()
		{
			return 600;
		}
		
		@Override
		protected int getDefaultHeight()
		{
			return 400;
		}
	}
	
	public static class FrameWrapper extends StandardFrame
	{
		private Frame frame;
		
		public FrameWrapper(Frame frame)
		{
			this.frame = frame;
		}
		
		/**
		 * Reports the wrapped frame rather than this wrapper as the window.
		 */
		@Override
		public Window getWindow()
		{
			return frame;
		}
	}	
	
	/**
	 * Puts bounds at the cascade position, then advances that position one offset right and one
	 * step down. The position is first clamped into the usable area of the screen holding the
	 * bounds. Past the bottom, a new column starts at the top, 22 pixels further right per column
	 * index, and returns to the left edge if half the window would end up off screen.
	 */
	public void applyCascadeLocation(Rectangle bounds)
	{
		CascadeState cascadeState = getCascadeState();

		Rectangle winBounds = ScreenBounds.getUsableBounds(ScreenBounds.getConfiguration(bounds));
		if (cascadeState.x < winBounds.x)
		{
			cascadeState.x = winBounds.x;
		}
		
		if (cascadeState.y < winBounds.y)
		{
			cascadeState.y = winBounds.y;
		}
		
		if (!winBounds.contains(cascadeState.x, cascadeState.y))
		{
			cascadeState.x = winBounds.x;
			cascadeState.y = winBounds.y;
		}
		
		// Example: area at y 0 and 1000 high, window 400 high, cascade y 620. Since 620 + 400 >
		// 1000, the index goes 0 to 1, y becomes 0 and x becomes 44; the frame goes to (44,0) and
		// the next position is (66,22).
		if (cascadeState.y + bounds.height > winBounds.y + winBounds.height)
		{
			// Too big, so put in into a new 'column'
			cascadeState.index++;
			cascadeState.y = winBounds.y;
			cascadeState.x = (CASCADE_OFFSET * (cascadeState.index + 1));
			
			// Don't go too far
			if (cascadeState.x + (bounds.width / 2) > winBounds.x + winBounds.width)
			{
				cascadeState.x = winBounds.x;
				cascadeState.index = 0;
			}
		}
		
		bounds.x = cascadeState.x;
		bounds.y = cascadeState.y;

		cascadeState.x += CASCADE_OFFSET; 
		cascadeState.y += CASCADE_STEP;		
	}
	
	/**
	 * Next cascade position plus the current column index. reset returns to (22,22) in column 0,
	 * and index is changed only by applyCascadeLocation and reset.
	 */
	public static class CascadeState
	{
		private int x;
		private int y;
		private int index;
		
		public CascadeState()
		{
			reset();
		}

		public int getX()
		{
			return x;
		}
		public void setX(int x)
		{
			this.x = x;
		}

		public int getY()
		{
			return y;
		}
		public void setY(int y)
		{
			this.y = y;
		}
		
		public void reset()
		{
			this.x = CASCADE_OFFSET;
			this.y = CASCADE_OFFSET;
			this.index = 0;
		}
	}
	
	/**
	 * Instance hook returning the shared state; a subclass can override it to cascade on its own.
	 */
	public CascadeState getCascadeState()
	{
		return cascadeState;
	}

	public static CascadeState getSharedCascadeState()
	{
		return cascadeState;
	}

	/**
	 * A negative value is a minimum that the preferred size can exceed; see computeBounds.
	 */
	protected abstract int getDefaultWidth();
	protected abstract int getDefaultHeight();	
	
	/**
	 * Read from the constructor through initListeners, so an override cannot rely on subclass
	 * fields, which are not yet initialized at that point.
	 */
	protected boolean shouldExcludeFromModal()
	{
		return false;
	}
			
	@Override
	public Window getWindow()
	{
		return this;
	}

	public Class<?> getWindowClass()
	{
		return getClass();
	}

	public Object getSelf()
	{
		return this;
	}
	
	protected void setContentPanel (JPanel newContent)
	{
		Container contentPane = getContentPane();
		contentPane.setFocusable(false);
		contentPane.setLayout(new BorderLayout());
		contentPane.add(newContent, BorderLayout.CENTER);
	}	

	@Override
	public void handleMousePressed(MouseEvent e)
	{
	}
	
	@Override
	public void handleMouseReleased(MouseEvent e)
	{
	}

	private void initListeners()
	{
		ComponentHelper.registerUiUpdater(this, BaseFrame::applyDefaultBackground);
		ComponentHelper.registerWindow(this);
		addPropertyChangeListener(e ->
		{
			// Subclasses react to a change of the frame's graphics scale transform through
			// onGraphicsScaleChanged.
			if (e.getPropertyName().equals("graphicsContextScaleTransform"))
			{
				onGraphicsScaleChanged();
			}
		});


		addWindowListener (new WindowAdapter()
		{
			@Override
			public void windowActivated(WindowEvent e)
			{
				BaseFrame.this.onWindowActivated(e);
			}
			@Override
			public void windowDeactivated(WindowEvent e)
			{
				BaseFrame.this.onWindowDeactivated(e);
			}
		});

		addWindowStateListener (e ->
		{
			extendedState = e.getNewState();
			// The new state is recorded first; returning to NORMAL then applies restoreBounds once
			// before persisting.
			if (e.getNewState() == JFrame.NORMAL && restoreBounds != null)
			{
				setBounds(restoreBounds);
				restoreBounds = null;
			}
			updatePersistence();
		});

		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				// Only NORMAL-state bounds are recorded here, so a maximized or iconified size
				// does not replace normalBounds.
				if (getExtendedState() == JFrame.NORMAL)
				{
					normalBounds = getBounds();
				}
				updatePersistence();
			}

			@Override
			public void componentMoved(ComponentEvent e)
			{
				if (getExtendedState() == JFrame.NORMAL)
				{
					normalBounds = getBounds();
				}
				updatePersistence();
			}
		});
		
		if (shouldExcludeFromModal())
		{
			setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		}
	}

	private void applyDefaultBackground()
	{
		setBackground(SwingUtils.getUiColor("control"));
	}

	protected void onGraphicsScaleChanged()
	{
	}

	protected void onWindowActivated (WindowEvent e)
	{
		// Bring modal dialog to front if any
		bringOwnerToFront();
		updatePersistence();
		// Replaced on each activation, after any dialog has been brought forward.
		lastActiveFrame = new WeakReference<BaseFrame> (this);
	}
	
	protected void onWindowDeactivated (WindowEvent e)
	{
	}

	private void updatePersistence()
	{
		String key = getPersistenceKey();
		// Saves only visible frames with a key, so changes made while hidden, such as during
		// construction, are not stored.
		if (isVisible() && key != null)
		{
			WindowBoundsStore.saveBounds(this, key, getPersistenceMode(), true);
		}
	}
	
	private synchronized void bringOwnerToFront()
	{
		// An activation caused by another frame's bring-to-front pass is skipped once, so raising
		// the parent does not start a second pass.
		if (activationSuppressed)
		{
			activationSuppressed = false;
			return;
		}

		BaseDialog top = BaseDialog.findTopDialog(this);
		if (top != null)
		{
			Window explicitParent = top.getExplicitParent();
			// If the top dialog's explicit parent is another visible BaseFrame, that frame is
			// raised first so the dialog ends up above its own parent.
			if (explicitParent != null && explicitParent.isVisible() &&
				explicitParent instanceof BaseFrame && explicitParent != this)
			{
				((BaseFrame)explicitParent).suppressNextActivation();
				explicitParent.toFront();
			}
			
			top.toFront();
		}
	}
	
	private void suppressNextActivation()
	{
		activationSuppressed = true;
	}
		
	public static Window getActiveWindow()
	{
		// Prefers an active dialog, then the top dialog of the active BaseFrame, then the active
		// frame itself, which may be null.
		BaseDialog topDialog = BaseDialog.findActiveDialog();
		if (topDialog != null)
		{
			return topDialog;
		}
		
		Frame activeFrame = findActiveFrame();
		if (activeFrame instanceof BaseFrame)
		{
			BaseDialog dialog = BaseDialog.findTopDialog((BaseFrame)activeFrame);
			if (dialog != null)
			{
				return dialog;
			}
		}
		
		return activeFrame;
	}
	
	public static Frame findActiveFrame()
	{
		// Search order: the last activated BaseFrame if visible, any active visible frame, then
		// any visible frame; null if none is visible.
		BaseFrame lastTracked = getLastActiveFrame();
		if (lastTracked != null && lastTracked.isVisible())
		{
			return lastTracked;
		}

		Frame[] frames = Frame.getFrames();
		for (Frame frame : frames)
		{
			if (frame.isActive() && frame.isVisible())
			{
				return frame;
			}
		}
		
		for (Frame frame : frames)
		{
			if (frame.isVisible())
			{
				return frame;
			}
		}
		
		return null;
	}

}
