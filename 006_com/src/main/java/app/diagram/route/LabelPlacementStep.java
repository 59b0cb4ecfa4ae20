/*
 * Wraps one node label as a RouteOperation with priority 0. apply sets result to one fixed
 * NodeLabel at the model's box for the current or default parameter when isDone is true and a
 * model exists, or else to the model's candidate list. run resets the label to the model's default
 * parameter.
 */
package app.diagram.route;

import app.layout.Diagram;
import app.layout.LabelModel;
import app.layout.NodeLabel;
import app.layout.NodeLabel2;
import app.linked.ChainList;
import app.linked.Node3;
import app.geom.Outline;
import app.geom.Size;
import graph.transform.Console2;

class LabelPlacementStep extends RouteOperation {
	NodeLabel2 label;
	
	public LabelPlacementStep(int orderNum,NodeLabel2 label) {
		super(orderNum);
		priority = 0;
		this.label = label;
	}
	
	public void apply(Diagram graph) {
		
		// When Nodes.halt is false, each isDone branch returns early; when it is set, control
		// falls through and result is replaced with the model's candidates.
		boolean break_here = Nodes.halt;
		
		LabelModel model = label.getModel();
		Object param = label.getParameter();
		Node3 node = graph.nodeOf(label);
		
		if(isDone()) {
			if (model != null) {
				if (param == null)
					param = model.defaultParameter();
				Size labelSize = label.getInfo().getSize();
				Outline lb = model.getLabelBox(
						labelSize,
					graph.nodeLayout(node),
					param);
				// create an unmodifyable label
				result = new ChainList();
				result.add(new NodeLabel(lb, param, label, false));
				
				if(!break_here)
					return;
			}
			Console2.warn("Label Model null !");
			if(!break_here)
				return;
		}
		result = model.getCandidates(
			label,
			graph.nodeLayout(node));
		
	}
		
	
	public void run() {
		label.setParameter(label.getModel().defaultParameter());
	}
	
	public String toString() {
		return label.toString();
	}
	
}
