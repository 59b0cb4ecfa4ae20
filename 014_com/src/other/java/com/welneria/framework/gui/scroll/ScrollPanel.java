package com.welneria.framework.gui.scroll;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * A scroll pane that places a buffered canvas in the center of a 3x3
 * MigLayout grid, with an optional left and top header, up to four corner
 * components, and a vertical and a horizontal scroll bar.
 * <p>
 * The scroll bars are placed in the center cells of the right and bottom
 * edges, not in the corner cells.
 */
@SuppressWarnings("serial")
public class ScrollPanel extends JComponent implements SwingConstants
{
	/** Convenience names for scrollbars, makes name addressing programmatically
	 * easier. */
	public static final String VERTICAL_SCROLLBAR_NAME = "verticalScrollbar";
	public static final String HORIZONTAL_SCROLLBAR_NAME = "horizontalScrollbar";

	/** The widest snapshot that createSnapshot will render. */
	private final static int MAX_IMAGE_SIZE = 10000;

	/** The scrollable content being handled. */
	private ScrollModel scrollModel;

	private Canvas canvas;

	private LeftHeader leftHeader;

	private TopHeader topHeader;

	private boolean horizontalPinEnd;

	private boolean verticalPinEnd;

	private JComponent topLeft;

	private JComponent topRight;

	private JComponent bottomLeft;

	private JComponent bottomRight;

	private JScrollBar verticalBar;

	private JScrollBar horizontalBar;

	private ScrollChangeListener changeListener;

	private boolean suppressChange;

	/**
	 * Creates the panel with optional headers and corner components.  The
	 * corner components are shown or hidden together with the scroll bars.
	 *
	 * @param scrollModel scrollable content being displayed
	 * @param leftTooltips content of the left header (null if none)
	 * @param topTooltips content of the top header (null if none)
	 * @param topLeft top left corner component (null if none)
	 * @param topRight top right corner component (null if none)
	 * @param bottomLeft bottom left corner component (null if none)
	 * @param bottomRight bottom right corner component (null if none)
	 * @param horizontalPinEnd if true, the horizontal bar stays at the end when the size changes
	 * @param verticalPinEnd if true, the vertical bar stays at the end when the size changes
	 */
	public ScrollPanel(ScrollModel scrollModel, TooltipProvider leftTooltips, TooltipProvider topTooltips, JComponent topLeft, JComponent topRight, JComponent bottomLeft,
			JComponent bottomRight, boolean horizontalPinEnd, boolean verticalPinEnd)
	{
		this.scrollModel = scrollModel;
		canvas = new Canvas(scrollModel, this);
		registerTooltip(scrollModel, canvas);
		if (leftTooltips != null)
		{
			leftHeader = new LeftHeader(leftTooltips, this);
			registerTooltip(leftTooltips, leftHeader);
		}
		if (topTooltips != null)
		{
			topHeader = new TopHeader(topTooltips, this);
			registerTooltip(topTooltips, topHeader);
		}
		this.topLeft = topLeft;
		this.topRight = topRight;
		this.bottomLeft = bottomLeft;
		this.bottomRight = bottomRight;
		this.horizontalPinEnd = horizontalPinEnd;
		this.verticalPinEnd = verticalPinEnd;

		initScrollBars();
		layoutComponents();
		attachListeners();
	}

	/**
	 * Listener sets are used from the event thread and are not synchronized.
	 */
	private Set<ScrollListener> scrollListeners = new HashSet<ScrollListener>();

	private Set<ScaleListener> scaleListeners = new HashSet<ScaleListener>();

	public void addScrollListener(ScrollListener l)
	{
		scrollListeners.add(l);
	}

	public void removeScrollListener(ScrollListener l)
	{
		scrollListeners.remove(l);
	}

	public void addScaleListener(ScaleListener l)
	{
		scaleListeners.add(l);
	}

	public void removeScaleListener(ScaleListener l)
	{
		scaleListeners.remove(l);
	}

	public void refresh()
	{
		updateScrollBars();
		canvas.refresh();
		if (leftHeader != null)
		{
			leftHeader.refresh();
		}
		if (topHeader != null)
		{
			topHeader.refresh();
		}
	}

	public int getHorizontalValue()
	{
		return horizontalBar.getValue();
	}

	public int getVerticalValue()
	{
		return verticalBar.getValue();
	}

	/** Returns the vertical scroll bar. */
	public JScrollBar getVerticalBar()
	{
		return verticalBar;
	}

	/** Returns the horizontal scroll bar. */
	public JScrollBar getHorizontalBar()
	{
		return horizontalBar;
	}

	/**
	 * Scrolls the bar by a number of unit increments.
	 * 
	 * @param dx direction, negative to decrease the value
	 */
	public void scrollByUnits(JScrollBar bar, int dx, int units)
	{
		int unitIncrement = bar.getUnitIncrement(dx);
		// Example: dx = -1, units = 3, unit increment 16 gives a delta of -48; setValue clamps the
		// result to the model range.
		int delta = dx * units * unitIncrement;
		int desiredValue = bar.getValue() + delta;
		bar.setValue(desiredValue);
	}

	/** Scrolls the bar by one block increment in the given direction. */
	public void scrollByBlocks(JScrollBar bar, int dx)
	{
		int blockIncrement = bar.getBlockIncrement(dx);
		int delta = dx * blockIncrement;
		int desiredValue = bar.getValue() + delta;
		bar.setValue(desiredValue);
	}

	/**
	 * Fixed minimum size of 100 x 100.
	 */
	@Override
	public Dimension getMinimumSize()
	{
		return new Dimension(100, 100);
	}

	/** Scale notifier. */
	void notifyScale(double newScale)
	{
		// Listeners are called in HashSet order, which is unspecified, and a listener added twice
		// is called once.
		if (scaleListeners.size() == 0)
		{
			return;
		}
		for (ScaleListener l : scaleListeners)
		{
			l.scaleChanged(this, newScale);
		}
	}

	/** Creates and attaches the scrollbars to this instance. */
	private void initScrollBars()
	{
		verticalBar = new JScrollBar(JScrollBar.VERTICAL);
		verticalBar.setName(VERTICAL_SCROLLBAR_NAME);
		horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);
		horizontalBar.setName(HORIZONTAL_SCROLLBAR_NAME);
		resetScrollBars();
	}

	/** Updates the scroll bar ranges and increments from the model and the canvas size. */
	private void updateScrollBars()
	{
		Dimension scrollSize = scrollModel.getScrollSize();

		final int scrollHeight = scrollSize.height;
		final int scrollWidth = scrollSize.width;
		final int canvasHeight = canvas.getHeight();
		final int canvasWidth = canvas.getWidth();

		// Skips the update until the canvas has a real size; a zero canvas size occurs before the
		// first layout.
		if (scrollHeight < 0 || scrollWidth < 0 || canvasHeight <= 0 || canvasWidth <= 0)
		{
			return;
		}

		// A disabled axis keeps the hidden, zeroed state set by resetScrollBars.
		if (!scrollModel.isVerticalScrollDisabled())
		{
			updateBar(verticalBar, scrollHeight, canvasHeight, verticalPinEnd);
		}
		if (!scrollModel.isHorizontalScrollDisabled())
		{
			updateBar(horizontalBar, scrollWidth, canvasWidth, horizontalPinEnd);
		}

		verticalBar.setUnitIncrement(scrollModel.getUnitIncrement(JScrollBar.VERTICAL));
		verticalBar.setBlockIncrement(scrollModel.getBlockIncrement(JScrollBar.VERTICAL));
		horizontalBar.setUnitIncrement(scrollModel.getUnitIncrement(JScrollBar.HORIZONTAL));
		horizontalBar.setBlockIncrement(scrollModel.getBlockIncrement(JScrollBar.HORIZONTAL));
	}

	/** Scroll notifier. */
	private void notifyScrolled()
	{
		if (scrollListeners.size() == 0)
		{
			return;
		}
		for (ScrollListener l : scrollListeners)
		{
			l.scrolled(this);
		}
	}

	/**
	 * Specifically handle conversions of the new scroll size to a vertical
	 * or horizontal scroll bar.
	 */
	private void updateBar(JScrollBar bar, int scrollLength, int canvasLength, boolean pinEnd)
	{
		// Pinned means the view was already at the end before this update; the -1 tolerates a
		// value one short of the maximum.
		final boolean pinned = pinEnd && bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum() - 1;
		// The bar is shown only when the content is strictly longer than the canvas; equal lengths
		// hide it.
		final boolean visible = canvasLength < scrollLength;
		setBarVisible(bar, visible);
		// When hidden, the value is forced to 0; when pinned, it jumps so the visible window ends
		// exactly at scrollLength, e.g. 1000 - 300 = 700.
		final int scrollValue = !visible ? 0 : pinned ? scrollLength - canvasLength : bar.getValue();
		final int extent = canvasLength;
		final int min = 0;
		final int max = scrollLength;
		final boolean adjusting = false;
		// All four range properties are set in one call so the model fires a single change event
		// instead of one per property.
		bar.getModel().setRangeProperties(scrollValue, extent, min, max, adjusting);
	}

	/**
	 * A scrollbar visibility manager.
	 */
	private void setBarVisible(JScrollBar bar, boolean visible)
	{
		// Corner visibility changes only when the bar visibility actually flips.
		if (bar.isVisible() == visible)
		{
			return;
		}
		bar.setVisible(visible);
		if (bar == horizontalBar)
		{
			setComponentVisible(bottomLeft, visible);
			// The bottom right corner sits between both bars, so it is shown only while both bars
			// are visible.
			setComponentVisible(bottomRight, visible && verticalBar.isVisible());
		}
		else if (bar == verticalBar)
		{
			setComponentVisible(topRight, visible);
			setComponentVisible(bottomRight, visible && horizontalBar.isVisible());
		}
	}

	/**
	 * Sets the visibility of a corner component, if there is one.
	 */
	private void setComponentVisible(JComponent component, boolean visible)
	{
		if (component == null)
		{
			return;
		}
		component.setVisible(visible);
	}

	/**
	 * Lays out the corners, headers, scroll bars and canvas in the grid.
	 */
	private void layoutComponents()
	{
		// With hidemode 2, hidden bars and corners take no space, so the canvas grows into their
		// cells.
		String layoutConstraints = "insets 0, gap 0, hidemode 2";
		String colConstraints = "[shrink 0, fill][grow, fill][shrink 0, fill]";
		String rowConstraints = "[shrink 0, fill][grow, fill][shrink 0, fill]";
		setLayout(new MigLayout(layoutConstraints, colConstraints, rowConstraints));

		if (topLeft != null)
			addCell(topLeft, HorizontalPosition.LEFT, VerticalPosition.TOP);
		if (topRight != null)
			addCell(topRight, HorizontalPosition.RIGHT, VerticalPosition.TOP);
		if (bottomLeft != null)
			addCell(bottomLeft, HorizontalPosition.LEFT, VerticalPosition.BOTTOM);
		if (bottomRight != null)
			addCell(bottomRight, HorizontalPosition.RIGHT, VerticalPosition.BOTTOM);

		if (leftHeader != null)
			placeCell(leftHeader, HorizontalPosition.LEFT, VerticalPosition.CENTER);
		if (topHeader != null)
			placeCell(topHeader, HorizontalPosition.CENTER, VerticalPosition.TOP);

		// The scroll bars go into the center cells of the right and bottom edges.
		placeCell(verticalBar, HorizontalPosition.RIGHT, VerticalPosition.CENTER);
		placeCell(horizontalBar, HorizontalPosition.CENTER, VerticalPosition.BOTTOM);

		// The canvas is added last.
		addCanvas(canvas);
	}

	/** Does some dangling attachment of listeners at the end of the constructor. */
	private void attachListeners()
	{
		// Bar ranges depend on the canvas size, so they are recomputed whenever the canvas is
		// resized or shown.
		canvas.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				updateScrollBars();
			}

			@Override
			public void componentShown(ComponentEvent e)
			{
				updateScrollBars();
			}
		});

		// Gives the canvas focus on clicks.
		canvas.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				canvas.requestFocus();
			}
		});

		changeListener = new ScrollChangeListener();
		horizontalBar.getModel().addChangeListener(changeListener);
		verticalBar.getModel().addChangeListener(changeListener);

		ScrollPanelSupport.install(this);

		// Reuses the platform ScrollPane key bindings; the action names in createActionMap must
		// match that input map's names.
		setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, (InputMap) UIManager.get("ScrollPane.ancestorInputMap"));
		setActionMap(createActionMap());
	}

	/**
	 * Convenience method to add components without specifying extended constraints.
	 */
	private void addCell(JComponent content, HorizontalPosition horizontal, VerticalPosition vertical)
	{
		if (content == null)
			return;
		add(content, cellConstraint(horizontal, vertical));
	}

	/**
	 * The prefix used to add a component to a cell of the Mig grid.  
	 * 
	 * @param horizontal column index of the cell
	 * @param vertical row index of the cell
	 * @return the constraint string passed to add to place a component in the grid
	 */
	private String cellConstraint(HorizontalPosition horizontal, VerticalPosition vertical)
	{
		// The enum ordinals are the MigLayout column and row indices, so the constant order LEFT,
		// CENTER, RIGHT and TOP, CENTER, BOTTOM must match the 3x3 grid.
		return "cell " + horizontal.ordinal() + " " + vertical.ordinal();
	}

	/**
	 * Convenience method to place components in cells without specifying extended constraints.
	 */
	private void placeCell(JComponent content, HorizontalPosition horizontal, VerticalPosition vertical)
	{
		if (content == null)
			return;
		add(content, cellConstraint(horizontal, vertical));
	}

	/** Adds the canvas to the center cell with a minimum size. */
	private void addCanvas(Bounds vp)
	{
		// The minimum keeps the canvas from collapsing to zero, which would make updateScrollBars
		// skip every update.
		add(vp, cellConstraint(HorizontalPosition.CENTER, VerticalPosition.CENTER) + ", wmin 20, hmin 20");
	}

	private void repaintAll()
	{
		canvas.repaint();
		if (leftHeader != null)
		{
			leftHeader.repaint();
		}
		if (topHeader != null)
		{
			topHeader.repaint();
		}
	}

	public Point getScrollOffset()
	{
		Point p = new Point(horizontalBar.getValue(), verticalBar.getValue());
		return p;
	}

	public Canvas getCanvas()
	{
		return canvas;
	}

	public LeftHeader getLeftHeader()
	{
		return leftHeader;
	}

	public TopHeader getTopHeader()
	{
		return topHeader;
	}

	/**
	 * Hides and zeroes each scroll bar whose scrolling the model disables,
	 * then updates the scroll bars.
	 */
	public void resetScrollBars()
	{
		if (scrollModel.isVerticalScrollDisabled())
		{
			setBarVisible(verticalBar, false);
			verticalBar.setValue(0);
		}
		if (scrollModel.isHorizontalScrollDisabled())
		{
			setBarVisible(horizontalBar, false);
			horizontalBar.setValue(0);
		}
		updateScrollBars();
	}

	/**
	 * Scrolls to the end along each pinned axis whose scroll bar is visible.
	 */
	public void scrollToEndIfPinned()
	{
		if (verticalPinEnd && verticalBar.isVisible())
		{
			// The model clamps this to maximum minus extent, so the view ends at the content end.
			verticalBar.setValue(verticalBar.getMaximum());
		}
		if (horizontalPinEnd && horizontalBar.isVisible())
		{
			horizontalBar.setValue(horizontalBar.getMaximum());
		}
	}

	/**
	 * Skips repainting and listener notification on the next scroll change.
	 */
	public void suppressNextChange()
	{
		suppressChange = true;
	}

	/**
	 * Resets the horizontal offset to the left and updates the offsets of the views.
	 */
	public void resetHorizontal()
	{
		horizontalBar.setValue(0);
		updateAllOffsets();
	}

	/**
	 * Resets the vertical offset to the top and updates the offsets of the views.
	 */
	public void resetVertical()
	{
		verticalBar.setValue(0);
		updateAllOffsets();
	}

	/**
	 * Propagates the offset to the canvas and the header components.
	 */
	private void updateAllOffsets()
	{
		canvas.updateOffset();
		if (leftHeader != null)
		{
			leftHeader.updateOffset();
		}
		if (topHeader != null)
		{
			topHeader.updateOffset();
		}
	}

	/**
	 * Uses the action names of the ScrollPane ancestor input map.
	 */
	private ActionMap createActionMap()
	{
		ActionMap map = new ActionMap();
		map.put("scrollUp", new ScrollAction(KeyEvent.VK_UP, true));
		map.put("scrollDown", new ScrollAction(KeyEvent.VK_DOWN, true));
		map.put("unitScrollUp", new ScrollAction(KeyEvent.VK_UP, false));
		map.put("unitScrollDown", new ScrollAction(KeyEvent.VK_DOWN, false));
		map.put("scrollLeft", new ScrollAction(KeyEvent.VK_LEFT, true));
		map.put("scrollRight", new ScrollAction(KeyEvent.VK_RIGHT, true));
		map.put("unitScrollRight", new ScrollAction(KeyEvent.VK_RIGHT, false));
		map.put("unitScrollLeft", new ScrollAction(KeyEvent.VK_LEFT, false));
		map.put("scrollHome", new ScrollAction(KeyEvent.VK_HOME, false));
		map.put("scrollEnd", new ScrollAction(KeyEvent.VK_END, false));
		return map;
	}

	/**
	 * Creates and returns an image containing the entire content, or null
	 * if its width exceeds MAX_IMAGE_SIZE.
	 */
	public BufferedImage createSnapshot()
	{

		// Calculate the sizes of certain stuff.
		Dimension contentSize = ((ScrollModel) canvas.getContent()).getScrollSize();
		// These locals hold pixel sizes and shadow the fields of the same name; the fields are
		// reached through this.
		int topHeader = this.topHeader == null ? 0 : this.topHeader.getSize().height;
		int leftHeader = this.leftHeader == null ? 0 : this.leftHeader.getSize().width;
		int verticalBar = this.verticalBar.isVisible() ? this.verticalBar.getWidth() : 0;
		int horizontalBar = this.horizontalBar.isVisible() ? this.horizontalBar.getHeight() : 0;

		// The image is at least the visible area without the bars, and grows to the full content
		// plus headers.
		int totalWidth = Math.max(getWidth() - verticalBar, contentSize.width + leftHeader);
		int totalHeight = Math.max(getHeight() - horizontalBar, contentSize.height + topHeader);
		int canvasWidth = totalWidth - leftHeader;
		int canvasHeight = totalHeight - topHeader;

		// Only the width is limited; a tall content still produces an image.
		if (totalWidth > MAX_IMAGE_SIZE)
			return null;

		// Inject some values into the canvas and header objects.
		Dimension override = new Dimension(canvasWidth, canvasHeight);
		// The override makes the canvas and headers report the full content size while painting;
		// it is cleared afterwards.
		applySizeOverride(override);
		if (GraphicsEnvironment.isHeadless())
		{
			if (topLeft != null)
			{
				topLeft.validate();
			}
			this.invalidate();
			this.validate();
		}

		// Create the image and fill its graphics.
		BufferedImage image = new BufferedImage(totalWidth, totalHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D offgc = (Graphics2D) image.getGraphics();
		Graphics g = getGraphics();
		if (g != null)
		{
			offgc.setColor(g.getColor());
			offgc.setFont(g.getFont());
		}
		else
		{
			offgc.setColor(getForeground());
			offgc.setFont(getFont());
		}

		if (topLeft != null)
		{
			AffineTransform save = offgc.getTransform();
			offgc.setClip(0, 0, topLeft.getWidth(), topLeft.getHeight());
			topLeft.paint(offgc);
			offgc.setTransform(save);
		}

		if (this.topHeader != null)
		{
			AffineTransform save = offgc.getTransform();
			// The top header is drawn right of the left header, and the left header below the top
			// header.
			offgc.translate(leftHeader, 0);
			offgc.setClip(0, 0, this.topHeader.getWidth(), this.topHeader.getHeight());
			this.topHeader.paintContent(offgc);
			offgc.setTransform(save);
		}

		if (this.leftHeader != null)
		{
			AffineTransform save = offgc.getTransform();
			offgc.translate(0, topHeader);
			offgc.setClip(0, 0, this.leftHeader.getWidth(), this.leftHeader.getHeight());
			this.leftHeader.paintContent(offgc);
			offgc.setTransform(save);
		}

		offgc.translate(leftHeader, topHeader);
		offgc.setClip(0, 0, canvasWidth, canvasHeight);
		canvas.paintContent(offgc);
		offgc.dispose();

		// Restore the sizes.
		applySizeOverride(null);

		return image;
	}

	private void applySizeOverride(Dimension override)
	{
		canvas.setSizeOverride(override);
		if (topHeader != null)
		{
			// A zero dimension leaves the real size in place, because Bounds ignores non-positive
			// override values.
			topHeader.setSizeOverride(override != null ? new Dimension(override.width, 0) : null);
		}
		if (leftHeader != null)
		{
			leftHeader.setSizeOverride(override != null ? new Dimension(0, override.height) : null);
		}
	}

	/**
	 * Registers the tooltip provider in the manager for use.
	 */
	private void registerTooltip(Content content, Bounds view)
	{
		if (content instanceof Painter)
		{
			ToolTipManager manager = ToolTipManager.sharedInstance();
			view.setPainter((Painter) content);
			manager.registerComponent(view);
		}
	}

	/** ScrollAction - handle actions for ScrollPanel keystrokes. */
	private class ScrollAction extends AbstractAction
	{
		private int keyCode;

		private boolean block;

		/**
		 * @param keyCode the keycode to scroll based on
		 * @param block scroll in increments of block changes
		 */
		public ScrollAction(int keyCode, boolean block)
		{
			this.keyCode = keyCode;
			this.block = block;
		}

		/** Iff scroll bar is visible, scroll in the proper direction. */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			switch (keyCode)
			{
				case KeyEvent.VK_UP:
					scrollByDelta(verticalBar, -1, block);
					break;
				case KeyEvent.VK_DOWN:
					scrollByDelta(verticalBar, 1, block);
					break;
				case KeyEvent.VK_LEFT:
					scrollByDelta(horizontalBar, -1, block);
					break;
				case KeyEvent.VK_RIGHT:
					scrollByDelta(horizontalBar, 1, block);
					break;
				case KeyEvent.VK_HOME:
					setBarValue(verticalBar, 0);
					setBarValue(horizontalBar, 0);
					break;
				case KeyEvent.VK_END:
					setBarValue(verticalBar, verticalBar.getMaximum());
					setBarValue(horizontalBar, horizontalBar.getMaximum());
					break;
			}
		}

		private void scrollByDelta(JScrollBar bar, int dir, boolean block)
		{
			// Keys do nothing on an axis whose bar is hidden, so a hidden bar stays at its value.
			if (!bar.isVisible())
			{
				return;
			}
			if (block)
			{
				scrollByBlocks(bar, dir);
			}
			else
			{
				scrollByUnits(bar, dir, 1);
			}
		}

		private void setBarValue(JScrollBar bar, int value)
		{
			if (!bar.isVisible())
			{
				return;
			}
			bar.setValue(value);
		}
	}

	/** Enumerated type for which of three in a row. */
	private enum HorizontalPosition
	{
		LEFT, CENTER, RIGHT
	}

	/** Enumerated type for which of three in a column. */
	private enum VerticalPosition
	{
		TOP, CENTER, BOTTOM
	}

	/** Listens for scroll changes and repaints the canvas and headers. */
	private class ScrollChangeListener implements ChangeListener
	{
		/** Repaints the components on a scroll offset change. */
		@Override
		public void stateChanged(ChangeEvent event)
		{
			// The flag covers exactly one change event and is cleared whether or not it was set.
			if (!suppressChange)
			{
				repaintAll();
				notifyScrolled();
			}
			suppressChange = false;
		}
	}
}
