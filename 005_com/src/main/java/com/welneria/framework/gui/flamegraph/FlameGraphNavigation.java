/*
 * Shows a flame graph as a polar view next to a context panel that holds an icon, the styled text
 * of the hovered or focused node, a header and a list of child nodes. Navigation through
 * computeEntries or select first starts a MorphAnimation. Focus updates that arrive while the
 * morph runs are parked in the animation and applied when it ends, which switches it to EXPAND.
 * Asynchronous loads run loadTarget on a SwingWorker and hand the result to updateFocus. Each
 * applied focus installs its own shape cache in the view and rebuilds the context panel through
 * updateContext.
 */
package com.welneria.framework.gui.flamegraph;

import com.welneria.framework.gui.ColorSwatchIcon;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.RolloverList;
import com.welneria.framework.gui.SortIcons;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.quicksearch.SearchContext;
import com.formdev.flatlaf.util.Animator;
import com.formdev.flatlaf.util.CubicBezierEasing;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Abstract base for a navigable flame graph with a context panel that
 * describes the current node and lists its child nodes.
 */
public abstract class FlameGraphNavigation<F extends FlameGraphNode> extends FlameComponentBase<F> {

	public static final String NAVIGATION_NAME = "flameGraphNavigation";
	public static final String CONTEXT_NAME = "flameGraphContext";
	private static final EmptyBorder PANEL_BORDER = new EmptyBorder(5, 5, 5, 5);
	/**
	 * Duration of each morph or expand run of MorphAnimation, in milliseconds.
	 */
	private static final int ANIMATION_MS = 350;
	/**
	 * Period of one full cosine cycle in getPulse, in milliseconds.
	 */
	private static final int CYCLE_MS = 900;
	private static final Icon LOCATION_ICON = CommonIcons.svgIcon("location.svg", 20);
	private static final Icon POINTER_ICON = CommonIcons.svgIcon("mouse_pointer.svg", 20);

	public static final String ROOT_NAME = "rootDescription";
	/**
	 * Non-null while a morph or expand runs; isAnimating reports it, and MorphAnimation.end sets
	 * it back to null once the run is finished.
	 */
	private MorphAnimation animation;

	private JPanel panel;
	private FlameGraphTextPane<F> description;
	private NavigationList2 navigationList;
	private SimpleScrollPane scrollPane;
	/**
	 * Set by an asynchronous computeEntries and cleared in the worker's done callback.
	 */
	private boolean loading;
	/**
	 * Last result of isInsideCenter, kept so that the view is refreshed only when the pointer
	 * crosses the centre boundary.
	 */
	private boolean overNavigation;
	private JLabel summaryLabel;
	private JLabel iconLabel;

	/**
	 * Result of loadTarget: the entries to show and the node to focus, passed to updateFocus when
	 * the worker completes.
	 */
	public static class NavigationTarget<F extends FlameGraphNode> {
		public final List<FlameGraphEntry<F>> nodes;
		public final F focus;

		public NavigationTarget(List<FlameGraphEntry<F>> nodes, F focus) {
			this.nodes = nodes;
			this.focus = focus;
		}
	}

	/**
	 * MORPH is the first run after navigation starts. MORPH_WAIT follows when that run ended with
	 * no result yet. EXPAND follows once a parked result has been applied.
	 */
	public enum AnimationState {
		MORPH, MORPH_WAIT, EXPAND;

		public boolean isMorphing() {
			return this == MORPH || this == MORPH_WAIT;
		}
	}

	/**
	 * Clears the cached cells on the event thread so the view rebuilds them, then lays out and
	 * repaints the panel.
	 */
	public void refreshShapes() {
		EventQueue.invokeLater(() -> {
			getView().getShapeCache().clear();
			panel.revalidate();
			panel.repaint();
		});
	}

	/**
	 * Renders each row as the text from getNodeText with a swatch coloured by findColor, using the
	 * rules from getRules.
	 */
	private class NodeCellRenderer extends StyledListCellRenderer {
		private final ColorSwatchIcon dotIcon = new ColorSwatchIcon(Color.BLACK);

		public NodeCellRenderer() {
			// Makes the swatch as wide as it is tall, so it is square.
			dotIcon.setWidth(dotIcon.getIconHeight());
			setIconTextGap(8);
			setIcon(dotIcon);
		}

		@Override
		protected void customizeStyledLabel(JList list, Object value, int row, boolean selected, boolean focused) {
			// The renderer is reused for every row, so the background and the style ranges left by
			// the previous row are reset before new text is set.
			setBackground(SwingUtils.getControlBackgroundColor());
			clearStyleRanges();
			if (value instanceof FlameGraphNode) {
				FlameGraphNode node = (FlameGraphNode) value;
				setText(getNodeText(asNode(node)));
				dotIcon.setColor(node.findColor(getRules()));
			} else {
				setText("");
			}
		}

		@SuppressWarnings({ "unchecked" })
		private F asNode(FlameGraphNode node) {
			return (F) node;
		}
	}

	/**
	 * Lists the child nodes. Picking a row clears the selection at once and navigates through
	 * selectHit, so the list keeps no selection.
	 */
	private class NavigationList2 extends RolloverList {

		public NavigationList2() {
			setBackground(SwingUtils.getControlBackgroundColor());
			setWideSelection(false);
			setRowRenderer(createCellRenderer());
			addListSelectionListener(e -> {
				int index = getSelectedIndex();
				// clearSelection fires this listener again with index -1; the check stops it from
				// navigating a second time.
				if (index > -1) {
					clearSelection();
					selectHit(new Hit<>(getModel().getElementAt(index), 0));
				}
			});
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					handleMouse(e);
				};

				@Override
				public void mouseReleased(MouseEvent e) {
					handleMouse(e);
				};

				@Override
				public void mouseClicked(MouseEvent e) {
					handleMouse(e);
				};
			});
		}

		/**
		 * Press, release and click all go through dispatchMouse, with findRowAt as the locator.
		 */
		private void handleMouse(MouseEvent evt) {
			dispatchMouse(evt, this::findRowAt);
		}

		/**
		 * Returns a depth-0 Hit for the row under the point and locks rollover on that row, or
		 * null when the point lies in no cell.
		 */
		private Hit<F> findRowAt(Point screen) {
			int index = indexAt(screen);
			if (index > -1) {
				setNavigationRolloverRow(index);
				setLockedRow(index);
				F node = getModel().getElementAt(index);
				return new Hit<>(node, 0);
			}
			return null;
		}

		/**
		 * locationToIndex returns the nearest row even for a point below the last row, so the cell
		 * bounds are checked as well.
		 */
		private int indexAt(Point screen) {
			int i = locationToIndex(screen);
			if (i > -1) {
				Rectangle cell = getCellBounds(i, i);
				if (cell.contains(screen)) {
					return i;
				}
			}
			return -1;
		}

		@Override
		protected void adjustRowBounds(Rectangle bounds) {
			bounds.x++;
			bounds.width += 4;
		}

		@Override
		protected void onLockedRowChanged(int row) {
			Hit<F> hit = row < 0 ? null : new Hit<>(getModel().getElementAt(row), 0);
			setHover(hit);
		}

		/**
		 * The cast holds because updateContext installs a DefaultListModel of F.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public ListModel<F> getModel() {
			return super.getModel();
		}
	}

	public FlameGraphNavigation() {
		super();
	}

	public FlameGraphNavigation(boolean animated) {
		super(animated);
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		iconLabel = new JLabel(LOCATION_ICON);
		description = new FlameGraphTextPane<>();
		description.setEditable(false);
		description.setFocusable(false);
		description.setBackground(SwingUtils.getControlBackgroundColor());
		description.setName(ROOT_NAME);
		summaryLabel = new JLabel();
		summaryLabel.setVisible(false);
		navigationList = new NavigationList2();
		navigationList.setName(NAVIGATION_NAME);
		scrollPane = new SortIcons(navigationList, 20, 31);
		scrollPane.setBorder(PANEL_BORDER);
		panel = buildPanel();
	}

	@Override
	public List<ColorizationRule> getRules() {
		// No colorization rules, so NodeCellRenderer passes an empty list to findColor.
		return Collections.emptyList();
	}

	@Override
	public void createToolbar() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected int getLevelCount() {
		return 1;
	}

	@Override
	protected void onClick(Point screen) {
		super.onClick(screen);
		if (getView().isInsideCenter(screen) && getToggleButton().isEnabled()) {
			showNavigation();
		}
	}

	@Override
	protected void reset() {
		super.reset();
		navigationList.clearRollover();
	}

	protected ListCellRenderer<F> createCellRenderer() {
		return new NodeCellRenderer();
	}

	protected JPanel buildPanel() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]"));
		panel.setOpaque(false);
		panel.add(getView().getComponent(), "pushy, growy");
		panel.add(buildContextPanel(), "grow, w 100, h 100");
		return panel;
	}

	private JPanel buildContextPanel() {
		JPanel panel = new JPanel(new MigLayout("insets 10 0 0 0, wrap", "[grow]"));
		panel.setName(CONTEXT_NAME);
		panel.setOpaque(false);
		panel.add(iconLabel, "split 2, gapright 0, aligny top");
		panel.add(description, "growx");
		panel.add(summaryLabel, "newline para");
		panel.add(scrollPane, "grow, pushy");
		return panel;
	}

	@Override
	protected FlameView<F> createView() {
		return new PolarFlameGraph<>(this);
	}

	public PolarFlameGraph<F> getView() {
		return (PolarFlameGraph<F>) super.getFlameView();
	}

	public MorphAnimation getAnimation() {
		return animation;
	}

	@Override
	protected boolean isHoverEnabled() {
		return false;
	}

	@Override
	protected List<FlameGraphEntry<F>> computeEntries(final Hit<F> hit) {
		boolean async = isAsync();
		if (async) {
			loading = true;
		}
		startAnimation(hit.node, false);
		if (async) {
			new SwingWorker<NavigationTarget<F>, Void>() {
				protected NavigationTarget<F> load() {
					return loadTarget(hit);
				};

				@Override
				protected NavigationTarget<F> doInBackground() throws Exception {
					return load();
				}

				@Override
				protected void done() {
					try {
						NavigationTarget<F> target = get();
						loading = false;
						if (target != null) {
							updateFocus(target.focus, target.nodes, hit.node);
						}
					} catch (ExecutionException | InterruptedException e) {
						e.printStackTrace();
					}
				};
			}.execute();
			return null;
		} else {
			return super.computeEntries(hit);
		}
	}

	@Override
	protected boolean isLoading() {
		return loading;
	}

	@Override
	protected void select(F node) {
		if (node != null) {
			startAnimation(node, true);
		} else {
			super.select(null);
		}
	}

	protected NavigationTarget<F> loadTarget(Hit<F> hit) {
		return null;
	}

	@Override
	protected boolean isAnimating() {
		return animation != null;
	}

	@Override
	protected void handleHit(F node, Point screen, SearchContext search) {
		if (search != null) {
			super.handleHit(node, screen, search);
		} else {
			updateContext();
		}
	}

	@Override
	public void clearFocus() {
		super.clearFocus();
		updateContext();
	}

	/**
	 * reset and clearFocus run on every call. If an animation is already running it is kept, with
	 * its node and direction.
	 */
	private void startAnimation(F node, boolean reverse) {
		reset();
		clearFocus();
		if (animation == null) {
			animation = new MorphAnimation(node, reverse);
		}
	}

	@Override
	protected void updateFocus(F node, List<FlameGraphEntry<F>> nodes, F root) {
		MorphAnimation a = getAnimation();
		if (a != null && a.getState().isMorphing()) {
			a.pendingNode = node;
			a.pendingNodes = nodes;
			if (a.getState() == AnimationState.MORPH_WAIT) {
				a.stop();
			}
		} else {
			super.updateFocus(node, nodes, root);
		}
	}

	@Override
	protected FocusState<F> createFocusState(F node, List<FlameGraphEntry<F>> nodes, F root) {
		return new RenderContext<F>(node, nodes, root, getView().getShapeCache());
	}

	private static class RenderContext<F extends FlameGraphNode> extends FocusState<F> {

		public final Map<F, PolarFlameGraph.Cell> nodeStates;

		public RenderContext(F node, List<FlameGraphEntry<F>> entries, F root,
				Map<F, PolarFlameGraph.Cell> nodeStates) {
			super(node, entries, root);
			this.nodeStates = nodeStates;
		}
	}

	@Override
	public JComponent getComponent() {
		return panel;
	}

	@Override
	protected void onEntriesChanged(List<FlameGraphEntry<F>> entries) {
		super.onEntriesChanged(entries);
		updateContext();
	}

	@Override
	protected void onPointerMoved(Point screen) {
		super.onPointerMoved(screen);
		boolean over = getView().isInsideCenter(screen);
		if (over != overNavigation) {
			overNavigation = over;
			getView().refresh();
		}
	}

	public boolean isOverNavigation() {
		return overNavigation;
	}

	@Override
	protected void applyFocus(FocusState<F> s, boolean visible) {
		getView().setShapeCache(((RenderContext<F>) s).nodeStates);
		super.applyFocus(s, visible);
		updateContext();
	}

	/**
	 * A selected hit shows the pointer icon, its text and the child header. Otherwise the location
	 * icon and root header are shown, with the focused node's text, empty text for a null node, or
	 * getDefaultDescription when there is no focus. A fresh list model is built from getNodes on
	 * each call, and the header is hidden when the list is empty.
	 */
	private void updateContext() {
		Hit<F> hit = getSelectedHit();
		Icon icon;
		String header;
		if (hit != null) {
			icon = POINTER_ICON;
			header = getHeaderText(hit.node);
			description.render(hit.node, null);
		} else {
			icon = LOCATION_ICON;
			header = getHeaderText(null);
			FocusState<F> f = getFocusState();
			if (f != null) {
				F node = f.node;
				if (node != null) {
					description.render(node, null);
				} else {
					description.showText("");
				}
			} else {
				description.showText(getDefaultDescription());
			}
		}
		iconLabel.setIcon(icon);
		List<F> items = getListItems();
		DefaultListModel<F> model = new DefaultListModel<>();
		model.addAll(items);
		navigationList.replaceModel(model);
		summaryLabel.setText(header);
		summaryLabel.setVisible(!model.isEmpty());
	}

	public String getDefaultDescription() {
		return "";
	}

	/**
	 * A null node yields the root label; any other node yields the child label.
	 */
	protected String getHeaderText(F hover) {
		return hover == null ? Messages2.getString("root.nodes.label") : Messages2.getString("child.nodes.label");
	}

	protected String getNodeText(F node) {
		return node.getLabel();
	}

	private List<F> getListItems() {
		return getNodes(getSelectedHit());
	}

	/**
	 * A forward run that ends with a parked result switches to EXPAND, applies the focus and runs
	 * again. One that ends without a result switches to MORPH_WAIT, records the pulse start time
	 * and keeps restarting until updateFocus stops it. A reversed or EXPAND run clears the field
	 * when it ends.
	 */
	public class MorphAnimation extends Animator implements Animator.TimingTarget {
		private final F node;
		private boolean reversed;
		private F pendingNode;
		private List<FlameGraphEntry<F>> pendingNodes;
		private float progress;
		private AnimationState state = AnimationState.MORPH;
		private long startTime;

		public MorphAnimation(F node, boolean reversed) {
			super(ANIMATION_MS);
			this.node = node;
			this.reversed = reversed;
			addTarget(this);
			setResolution(20);
			setInterpolator(CubicBezierEasing.EASE_OUT);
			start();
		}

		public AnimationState getState() {
			return state;
		}

		/**
		 * MORPH_WAIT stays at 1; a reversed run counts down from 1 to 0.
		 */
		public float getDisplayProgress() {
			if (state == AnimationState.MORPH_WAIT) return 1f;
			if (reversed) return 1f - progress;
			return progress;
		}

		/**
		 * Computes 0.5*(1-cos(2π·t/900)) for t ms since startTime: 0 at t=0, 1 at t=450, and 0
		 * again at t=900.
		 */
		public float getPulse() {
			float period = CYCLE_MS;
			return 0.5f * (1f - ((float) Math.cos((2f * Math.PI) * ((System.currentTimeMillis() - startTime) / period))));
		}

		@Override
		public void timingEvent(float fraction) {
			// The fraction is already eased by the EASE_OUT interpolator.
			progress = fraction;
			repaintView();
		}

		@Override
		public void end() {
			if (!reversed && state.isMorphing()) {
				if (pendingNode != null && pendingNodes != null) {
					progress = 0f;
					state = AnimationState.EXPAND;
					updateFocus(pendingNode, pendingNodes, node);
				} else if (state != AnimationState.MORPH_WAIT) {
					state = AnimationState.MORPH_WAIT;
					startTime = System.currentTimeMillis();
				}
				// The restart is posted to the event queue rather than called inside the end
				// callback.
				EventQueue.invokeLater(this::start);
			} else {
				animation = null;
			}
		}

		public F getNode() {
			return node;
		}
	}

	@Override
	public FlameView getFlameView() {
		return getView();
	}
}
