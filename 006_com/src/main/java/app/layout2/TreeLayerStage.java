/*
 * Extends the grouping stage so that, when the owning layouter has label support, each created
 * layer is shifted by SubtreeShifter using a stage spacing of 2.
 */
package app.layout2;

class TreeLayerStage extends GroupingFeature {

	private final TreeLayouter owner;
	private double stageSpacing;

	TreeLayerStage(TreeLayouter owner) {
		this.owner = owner;
		this.stageSpacing = 2;
	}

	protected StageLayer createLayer(app.linked.Node3 node) {
		StageLayer sl = super.createLayer(node);

		if (TreeLayouter.isLabelSupportOf(owner)) 
			new SubtreeShifter(node, graph).
							shift(sl, (byte) 0, stageSpacing);
		
		return sl;
	}

	protected StageLayer createLayerWithoutLabels(app.linked.Node3 node) {
		if (TreeLayouter.isLabelSupportOf(owner)) {
			// Group labels are turned off only for this call and switched back on afterwards, so
			// later layers still get them.
			super.setGroupLabelsEnabled(false);
			StageLayer result = super.createLayerWithoutLabels(node);
			super.setGroupLabelsEnabled(true);
			return result;
		}	

		return super.createLayerWithoutLabels(node);
	}
}
