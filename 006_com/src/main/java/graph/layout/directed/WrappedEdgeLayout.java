/*
 * Wraps a DirectedLayouter behind the BaseLayouter interface. The constructor takes the engine's
 * edge-label setting, layout config and label spacing, and it sets a minimum length of 1.0.
 * Compactness, spacing, readiness and canLayout are passed straight to the engine. prepareLayout
 * hands the engine this layout's node size and current config before delegating. applyLayout first
 * copies the engine's spacing into the config's spacing and label spacing. Label handling matches
 * DirectedEdgeLayout but registers an EdgeLabelTranslator.
 */
package graph.layout.directed;

import graph.layout.LabelTranslator;
import app.layout.LayoutGraph;
import graph.layout.LabelLayoutTranslator;
import graph.layout.BaseLayouter;
import graph.layout.SpacingSettings;
import graph.layout.directed.engine.DirectedLayouter;

public class WrappedEdgeLayout extends BaseLayouter {
   public static final Object EDGE_DATA_KEY;
   /**
    * The engine that receives every forwarded setting and does the actual preparation.
    */
   private DirectedLayouter layouter;
   /**
    * Stored as given; setMinimumLength maps it onto two engine label flags.
    */
   private double minimumLength;
   private boolean labelsEnabled = false;
   private boolean labelsRequired = false;
   private LabelLayoutTranslator labelTranslator;
   private NodeSize nodeSize;

   public WrappedEdgeLayout() {
      this.layouter = new DirectedLayouter();
      this.labelTranslator = new EdgeLabelTranslator();
      this.setNodeLabelsEnabled(false);
      this.setEdgeLabelsEnabled(this.layouter.isEdgeLabelsEnabled());
      this.setLayoutConfig(this.layouter.getLayoutConfig());
      this.setLabelSpacing(this.layouter.getLabelSpacing());
      // Called last, so the engine starts with labels both enabled and required, since 1.0 clears
      // both thresholds.
      this.setMinimumLength(1.0D);
   }

   public boolean isLayoutReady() {
      return this.layouter.isLayoutReady();
   }

   public void setCompact(boolean compact) {
      this.layouter.setCompact(compact);
   }

   protected NodeSize createNodeSize() {
      return new NodeSize();
   }

   public NodeSize getNodeSize() {
      if (this.nodeSize == null) {
         this.nodeSize = this.createNodeSize();
      }

      return this.nodeSize;
   }

   /**
    * Rejecting null keeps a set size from being silently replaced by a fresh one in getNodeSize.
    */
   public void setNodeSize(NodeSize size) {
      if (size == null) {
         throw new NullPointerException();
      } else {
         this.nodeSize = size;
      }
   }

   public void setLabelsRequired(boolean required) {
      this.labelsRequired = required;
      // Re-running setLabelsEnabled with the current flag refreshes registration under the new
      // requirement.
      this.setLabelsEnabled(this.labelsEnabled);
   }

   /**
    * Answers from the registered LabelTranslator's edge-label flag; a missing LabelTranslator
    * throws only when labels are required.
    */
   public boolean isLabelPlacementActive() {
      LabelLayoutTranslator translator = this.getLabelTranslator();
      if (translator instanceof LabelTranslator) {
         return ((LabelTranslator)translator).hasEdgeLabels();
      } else if (this.labelsRequired) {
         throw new IllegalStateException("No LabelLayoutTranslator registered");
      } else {
         return false;
      }
   }

   public void setLabelsEnabled(boolean enabled) {
      this.labelsEnabled = enabled;
      // Either flag registers the EdgeLabelTranslator and passes labelsEnabled for both edge and
      // node labels; with neither flag set, label placement is switched off.
      if (this.labelsEnabled || this.labelsRequired) {
         this.registerLabelTranslator(this.labelTranslator);
         LabelLayoutTranslator translator = this.getLabelTranslator();
         if (translator instanceof LabelTranslator) {
            ((LabelTranslator)translator).setEdgeLabels(this.labelsEnabled);
            ((LabelTranslator)translator).setNodeLabels(this.labelsEnabled);
            ((LabelTranslator)translator).setLabelsRequired(this.labelsRequired);
         }

         this.setLabelPlacement(true);
         if (NodeSize.passCount == 0) {
            return;
         }
      }

      this.setLabelPlacement(false);
   }

   /**
    * True only when node labels are on and the labels are valid; a missing LabelTranslator throws
    * while labels are enabled.
    */
   public boolean isLabelLayoutValid() {
      LabelLayoutTranslator translator = this.getLabelTranslator();
      if (translator instanceof LabelTranslator) {
         return ((LabelTranslator)translator).hasNodeLabels() && ((LabelTranslator)translator).isLabelValid();
      } else if (this.labelsEnabled) {
         throw new IllegalStateException("No LabelLayoutTranslator registered");
      } else {
         return false;
      }
   }

   public void setMinimumLength(double length) {
      // Example: 0.3 leaves engine labels disabled but required, 0.1 clears both, and 0.5 or more
      // sets both.
      this.layouter.setLabelsEnabled(!(length < 0.5D));
      this.layouter.setLabelsRequired(!(length < 0.2D));
      this.minimumLength = length;
   }

   public double getMinimumLength() {
      return this.minimumLength;
   }

   public void setLayoutSpacing(int spacing) {
      this.layouter.setLayoutSpacing(spacing);
   }

   public void setLayoutConfig(LabelLayoutTranslator config) {
      super.setLayoutConfig(config);
   }

   public int getSpacing() {
      return this.layouter.getSpacing();
   }

   protected boolean canLayout(LayoutGraph graph) {
      return this.layouter.canLayout(graph);
   }

   protected void prepareLayout(LayoutGraph graph) {
      // The size and config must reach the engine before it prepares, and getNodeSize creates a
      // default on first use.
      this.layouter.setNodeSize(this.getNodeSize());
      this.layouter.setLayoutConfig(this.getLayoutConfig());
      this.layouter.prepareLayout(graph);
   }

   public void applyLayout(LayoutGraph graph) {
      // Unlike DirectedEdgeLayout, a config that is not a SpacingSettings is skipped rather than
      // cast.
      if (this.getLayoutConfig() instanceof SpacingSettings) {
         SpacingSettings settings = (SpacingSettings)this.getLayoutConfig();
         // The engine's spacing value is used for both the spacing and the label spacing.
         settings.setSpacing(this.getSpacing());
         settings.setLabelSpacing(this.getSpacing());
      }

      super.applyLayout(graph);
   }

   static {
      // Shares the size key with DirectedEdgeLayout through DirectedKeys.
      EDGE_DATA_KEY = DirectedKeys.EDGE_DATA_KEY;
   }
}
