package com.welneria.layout.edge;

import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.CandidateList;
import com.welneria.obf.graph.layout.router.EdgeRouter;
import com.welneria.labeling.placement.PlacementContext;
import com.welneria.obf.graph.layout.IterativeLayouter;
import com.welneria.obf.graph.layout.LayoutAlgorithm;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.labeling.placement.CoreLayouter;
import com.welneria.obf.graph.layout.LabelLayoutTranslator;

public class EdgeLabelLayouter extends LayoutAlgorithm {
	/**
	 * A data provider key to provide edges with edge-specific settings.
	 */
	public static final Object EDGE_LABEL_KEY = SpacingAware.KEY;

	private boolean labelsEnabled; 
	
	
	private boolean labelsRequired;
	
	
	private EdgeSettings edgeSettings;
	
	
	private CoreLayouter labelTranslator;
	
	
	private com.welneria.obf.graph.layout.edge.labeling.LabelPlacementCore coreLayouter;
	
	
	private double spacing;
	
	/**
	 * Constructs a new instance.
	 */
	public EdgeLabelLayouter() {
		this.labelsEnabled = false;
		this.labelsRequired = false;
		// The core layouter is created first because the direction, layouter and routing defaults
		// below are read from it.
		this.coreLayouter = new com.welneria.obf.graph.layout.edge.labeling.LabelPlacementCore();
		this.labelTranslator = new EdgeLabelTranslator();
		setEnabled(false);
		setDirected(this.coreLayouter.isDirected());
		setLayouter(this.coreLayouter.getLayouter());
		setRouted(this.coreLayouter.isRouted());
		// A spacing of 1.0 means the core starts with both spread and compact placement enabled.
		setSpacing(1.0D);
	}
	
	/**
	 * Returns whether the core layouter reports its layout as ready.
	 * 
	 * @see #setLayoutReady(boolean)
	 */
	public boolean isLayoutReady() {
		return this.coreLayouter.isReady();
	}
	
	/**
	 * Notifies this layouter about whether the layout it may have previously
	 * produced can be re-used or not.
	 * 
	 * @see #isLayoutReady()
	 */
	public void setLayoutReady(boolean ready) {
		this.coreLayouter.setReady(ready);
	}
	
	
	/**
	 * Returns a new instance of <code>EdgeSettings</code> for the layout
	 * algorithm.
	 * <p>
	 * The default implementation does simply return a new instance that uses the
	 * default values.
	 * </p>
	 */
	protected EdgeSettings createEdgeSettings() {
		return new EdgeSettings();
	}
	
	/**
	 * Returns the edge layout settings of this layouter.
	 * 
	 * @see #setEdgeSettings(EdgeSettings)
	 */
	public EdgeSettings getEdgeSettings() {
		// Settings are created lazily, so a subclass override of the factory method takes effect
		// on first access.
		if (this.edgeSettings == null) {
			this.edgeSettings = createEdgeSettings();
		}
		return this.edgeSettings;
	}
	
	/**
	 * Sets the edge layout settings of this layouter.
	 * 
	 * @throws java.lang.NullPointerException
	 * if the specified edge settings is <code>null</code>.
	 * 
	 * @see #getEdgeSettings()
	 */
	public void setEdgeSettings(EdgeSettings settings) {
		if (settings == null)
			throw new NullPointerException();
		this.edgeSettings = settings;
	}
	
	/**
	 * Sets whether this algorithm must position the edge labels
	 * of the processed graphs.
	 * 
	 * @see #isLabelsPlaced() 
	 * @see #setLabelsEnabled(boolean)
	 */
	public void setLabelsRequired(boolean labelsRequired) {
		this.labelsRequired = labelsRequired;
		// Reapplies the current enabled flag so the installed translator picks up the new required
		// flag at once.
		setLabelsEnabled(this.labelsEnabled);
	}
	
	/**
	 * Returns whether this algorithm will place labels on labeled edges.
	 * 
	 * @see #setLabelsRequired(boolean)
	 */
	public boolean isLabelsPlaced() {
		CoreLayouter label = getLabelLayouter();
		// A non-translator label layouter can only answer false here; when labels are required,
		// that case is treated as a configuration error.
		if (label instanceof LabelLayoutTranslator) {
			return ((LabelLayoutTranslator)label).isPlaced();
		} else if (this.labelsRequired) {
			throw new IllegalStateException("No LabelLayoutTranslator registered");
		} else {
			return false;
		}
	}
	
	/**
	 * Sets whether this algorithm must position and place the edge labels
	 * of the processed graphs.
	 * 
	 * @see #isLabelsPlaced() 
	 * @see #setLabelsRequired(boolean)
	 */
	public void setLabelsEnabled(boolean labelsEnabled) {
		this.labelsEnabled = labelsEnabled;
		// A label translator is installed when labels are either enabled or required; required
		// alone still installs it, but with placing and aligning switched off.
		if (this.labelsEnabled || this.labelsRequired) {
			setLabelLayouter(this.labelTranslator);
			CoreLayouter label = getLabelLayouter();
			if (label instanceof LabelLayoutTranslator) {
				((LabelLayoutTranslator)label).setPlaced(this.labelsEnabled);
				((LabelLayoutTranslator)label).setAligned(this.labelsEnabled);
				((LabelLayoutTranslator)label).setRequired(this.labelsRequired);
			}
			setLabelsApplied(true);
			// With the shared counter at zero the method stops here and labels stay applied;
			// otherwise it falls through and labels are switched back off.
			if (EdgeSettings.counting == 0) {
				return;
			}
		}
		setLabelsApplied(false);
	}
	
	/**
	 * Returns whether this algorithm will place and align labels on labeled elements.
	 * 
	 * @see #setLabelsEnabled(boolean)
	 */
	public boolean isLabelsAligned() {
		CoreLayouter label = getLabelLayouter();
		if (label instanceof LabelLayoutTranslator) {
			// Both aligned and ready must hold, so enabling labels alone does not make this return
			// true before the translator reports ready.
			return ((LabelLayoutTranslator)label).isAligned() && ((LabelLayoutTranslator)label).isReady();
		} else if (this.labelsEnabled) {
			throw new IllegalStateException("No LabelLayoutTranslator registered");
		} else {
			return false;
		}
	}
	
	
	/**
	 * Sets the spacing factor of this layouter.
	 * <p>
	 * A factor of at least <code>0.5</code> enables spread placement, a factor of at least
	 * <code>0.2</code> enables compact placement in the core layouter.
	 * </p>
	 */
	public void setSpacing(double spacing) {
		// Spread placement is on for any factor of 0.5 or more, compact placement for 0.2 or more;
		// 0.3 turns on compact only, 0.1 turns off both, and a NaN factor turns on both because
		// every comparison with NaN is false.
		this.coreLayouter.setSpread(!(spacing < 0.5D));
		this.coreLayouter.setCompact(!(spacing < 0.2D));
		this.spacing = spacing;
	}
	
	/**
	 * Returns the spacing factor of this layouter.
	 * 
	 * @see #setSpacing(double)
	 */
	public double getSpacing() {
		return this.spacing;
	}
	
	
	/**
	 * Sets the number of iterations to use.
	 */
	public void setIterations(int iterations) {
		this.coreLayouter.setIterations(iterations);
	}
	
	
	public void setLayouter(CoreLayouter layouter) {
		super.setLayouter(layouter);
	}
	
	
	/**
	 * Returns the number of iterations to use.
	 */
	public int getIterations() {
		return this.coreLayouter.getIterations();
	}
	
	
	protected boolean canLayoutCore(LayoutGraph graph) {
		return this.coreLayouter.canLayoutCore(graph);
	}
	
	
	protected void doLayoutCore(LayoutGraph graph) {
		// Settings and layouter are pushed to the core right before each run, so changes made
		// after construction take effect.
		this.coreLayouter.setEdgeSettings(getEdgeSettings());
		this.coreLayouter.setLayouter(getLayouter());
		this.coreLayouter.doLayoutCore(graph);
	}
	
	
	public void layout(LayoutGraph graph) {
		// Length and depth are both set to the iteration count and apply only when the current
		// layouter is iterative; other layouters run unchanged.
		if (getLayouter() instanceof IterativeLayouter) {
			IterativeLayouter layouter = (IterativeLayouter)getLayouter();
			layouter.setLength(getIterations());
			layouter.setDepth(getIterations());
		}
		super.layout(graph);
	}
	
	
	
	/**
	 * Routes the edges again around the placed labels of edges with ports.
	 */
	static class EdgeLabelTranslator extends LabelLayoutTranslator {

		public boolean canLayout(LayoutGraph graph) {
			return true;
		}

		/**
		 * The shared counter is read once before the base layout runs, so a change made during
		 * that layout does not affect this pass.
		 */
		public void layout(LayoutGraph graph) {
			int counting = EdgeSettings.counting;
			super.layout(graph);
			// Rerouting happens only when labels are aligned and a label target exists; otherwise
			// the result of the base layout stands unchanged.
			if (isAligned() && getLabelTarget() != null) {
				CandidateList labelOrder = new CandidateList();
				CandidateList edgeOrder = new CandidateList();
				for (EdgeCursor edges = graph.edges(); edges.ok(); edges.next()) {
					Edge edge = edges.edge();
					if (counting != 0) {
						return;
					}
					// Only edges with ports contribute their placement contexts; the edge order
					// list is passed to the router empty.
					if (edge.hasPorts()) {
						for (PlacementContext pc : graph.getContexts(edge)) {
							labelOrder.add(pc);
						}
					}
				}
				new EdgeRouter().route(graph, edgeOrder, labelOrder);		
			} else {
				return;
			}
		}		
		
	}
	
}
