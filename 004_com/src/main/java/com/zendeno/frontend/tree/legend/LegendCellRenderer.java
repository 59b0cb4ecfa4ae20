/*
 * Renders call tree cells and supplies their legend. Payload container and payload nodes get their
 * own icons and styled text, while all other values keep what the inherited renderer produced. As
 * a LegendContributor it adds the node icon entries that CallTreeView.fillLegend places in its
 * node icon section, choosing them through the abstract aggregation level, payload and bridge node
 * hooks. addNodeIcons and addTextIfMatches read the icon and text left from the last render, so
 * each must follow a render of the same node.
 */
package com.zendeno.frontend.tree.legend;



import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.components.ActionMenuItem;
import com.welneria.framework.util.ArgumentSplitter;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.backend.ProbeType;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.display.base.calltree.legend.LegendContributor;
import com.zendeno.frontend.display.base.calltree.legend.LegendObjectProvider;
import com.zendeno.frontend.display.base.calltree.legend.ModelList;
import com.zendeno.frontend.display.base.calltree.legend.TreeHelper;
import com.zendeno.frontend.display.base.nodes.PayloadContainerNode;

import java.awt.Component;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class LegendCellRenderer extends ActionMenuItem implements LegendContributor {
	/**
	 * Sort order given to the entries added by addAggregationLegend; the other entries are added
	 * without one.
	 */
	protected static final int sortOrder = -10;

	/**
	 * These icons are shared by rendering and the probe legend, so the legend shows the same
	 * images as the tree.
	 */
	public static final ImageIcon annotationContainerIcon = FrontendUtil.loadImage("annotation_container_16.png");
	public static final ImageIcon annotationIcon = FrontendUtil.loadImage("annotation_16.png");

	/**
	 * Limit passed to the truncation in truncatedDescription.
	 */
	private static final int maxTextLength = 200;

	protected abstract AggregationLevel getAggregationLevel();
	protected abstract boolean showsPayloads();
	protected abstract boolean showsBridgeNodes();

	@Override
	public Component getTreeCellRendererComponent(
			JTree tree,
			Object value,
			boolean sel,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus)
	{
		// The inherited renderer sets the icon and text first, and the branches below replace them
		// only for payload nodes. This same component is returned for every cell, so it holds the
		// state of the last cell rendered.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

		// handle special cases
		if (value instanceof PayloadContainerNode) {
			// Container nodes get the container icon and styled text built from their string form.
			PayloadContainerNode c = (PayloadContainerNode)value;
			setIcon(annotationContainerIcon);
			StyledLabelUtil.applyStyledText(this, c.toString(), c);
		}
		else if (value instanceof PayloadNode) {
			PayloadNode p = (PayloadNode)value;
			// iconFor lets subclasses pick an icon for each payload; the text is the flattened,
			// truncated description.
			setIcon(iconFor(p));
			StyledLabelBuilder.setStyledText(this, truncatedDescription(p));
		}

		return this;
	}

	private String truncatedDescription(PayloadNode payload) {
		// Newlines become spaces so a multi-line payload stays on one row; the result is then
		// truncated with maxTextLength as the limit.
		String str = payload.toString().replace('\n', ' ');
		return ArgumentSplitter.truncate(str, maxTextLength);
	}

	protected Icon iconFor(PayloadNode payload) {
		return annotationIcon;
	}

	@Override
	public void populate(ModelList model) {
		// The JEE_SPRING level gets no aggregation entries; every level gets the fixed entries
		// from addLegendEntries, and probe payload entries follow only when showsPayloads is true.
		AggregationLevel aggrLevel = getAggregationLevel();
		if (aggrLevel != AggregationLevel.JEE_SPRING) {
			addAggregationLegend(model, aggrLevel);
		}
		addLegendEntries(model, aggrLevel);

		if (showsPayloads()) {
			addProbeLegend(model);
		}
	}

	/**
	 * Adds seven fixed entries in this order: splitting, script splitting, servlet, JSP, EJB, RMI
	 * and web service.
	 */
	private void addLegendEntries(ModelList model, final AggregationLevel aggregationLevel) {
		// The HTTP server and RMI probe types fill placeholders {0} and {1} of the splitting text.
		model.add(TreeHelper.createEntry(new NodeIcon(CallTreeIcons.splittingIcon),
				              FrontendMessages.getString("legend.call.tree.splitting"),
				              FrontendMessages.buildHtml("legend.call.tree.splitting",
				            		  "Both the <b>{0}</b> probe as well as the <b>{1}</b> " +
				            		  "probe split the call tree, so you can analyze different types of request separately. The probes just " +
				            		  "have to be enabled, recording data is not required.<p>For URL splitting, you can <b>configure the " +
				            		  "retained parts</b> of the actual URL in the \"JEE &amp; Probes\" section of the session configuration " +
				            		  "dialog. For RMI splitting, you can choose whether to split by port or just by IP.</p>")
				              .format(ProbeType.HTTP_SERVER, ProbeType.RMI)));

		model.add(TreeHelper.createEntry(new NodeIcon(CallTreeIcons.scriptSplittingIcon),
				FrontendMessages.getString("legend.call.tree.script.splitting"),
				FrontendMessages.getString("legend.call.tree.script.splitting",
						"Methods can be split in the call tree for all <b>return values of a custom script</b>. The object and the method " +
						"parameters are passed to the script, and the returned string is inserted as a <b>splitting node above the method invocation</b>. " +
						"For example, you could split method invocations by the string value of an argument. In that way, you would be able to " +
						"analyze the call tree separately for each argument value.<p>The \"Split method with a script\" action " +
						"in the context menu is the easiest way to set up a split method.</p>")));

		// Shared ending for the servlet, JSP, EJB, RMI and web service texts. After a double line
		// break it says that only JEE components are shown for JEE_SPRING, or points to the
		// JEE-only aggregation level for any other level.
		String appendage = SwingUtils.doubleLineBreak() +
				(aggregationLevel == AggregationLevel.JEE_SPRING
			  		? FrontendMessages.getString("legend.aggregation.level.jee", "In the selected aggregation level, only JEE components are " +
			  				                                                           "shown in the call tree.")
			      : FrontendMessages.getString("legend.aggregation.level", "JEE component detection can be disabled in the " +
			                               		                       "profiling settings. A separate aggregation level is available where you only see " +
			                               		                       "JEE components in the tree."));

		model.add(TreeHelper.createEntry(new NodeIcon(CallTreeIcons.servletIcon),
				              FrontendMessages.getString("legend.servlet.invocation"),
				              FrontendMessages.getString("legend.servlet.invocation", "Servlet invocations are intercepted and marked " +
							              "specially in the call tree even if the servlet class is not profiled.") + appendage));

		model.add(TreeHelper.createEntry(new NodeIcon(CallTreeIcons.jspIcon),
				              FrontendMessages.getString("legend.jsp.invocation"),
				              FrontendMessages.getString("legend.jsp.invocation", "JSP invocations are intercepted and marked specially in " +
						              "the call tree. The path of the JSP is displayed by the node with the implementation class in brackets.") + appendage));

		model.add(TreeHelper.createEntry(new NodeIcon(CallTreeIcons.ejbIcon),
				              FrontendMessages.getString("legend.ejb.invocation"),
				              FrontendMessages.getString("legend.ejb.invocation", "EJB invocations are intercepted and marked specially in " +
						              "the call tree even if the EJB class is not profiled. The original class name is shown by the node " +
						              "with the proxy class name in brackets.") + appendage));

		model.add(TreeHelper.createEntry(new NodeIcon(CallTreeIcons.rmiIcon),
				              FrontendMessages.getString("legend.rmi.invocation"),
				              FrontendMessages.getString("legend.rmi.invocation", "Both incoming and outgoing RMI invocations are intercepted " +
				            		  	  "and marked specially in the call tree even if the corresponding classes are not profiled. " +
						              "For <b>outgoing calls</b>, the remote interface name is shown by the node with the proxy class name in brackets. " +
				            		  "<b>Incoming calls</b> also split the call tree.") + appendage));

		model.add(TreeHelper.createEntry(new NodeIcon(CallTreeIcons.webServiceIcon),
		                      FrontendMessages.getString("legend.web.service.invocation"),
				              FrontendMessages.getString("legend.web.service.invocation", "<b>Outgoing</b> web service calls of supported implementations are " +
				            		  "intercepted and marked specially in the call tree even if the corresponding classes are not profiled. " +
							              "The endpoint implementation class name is shown by the node with the proxy class name in brackets. " +
				            		  "<b>Incoming calls</b> are handled by URL splitting and not by this node type.") + appendage));
	}

	/**
	 * The choice patterns use aggregationLevel.index(): 0 is method, 1 is class, 2 is package,
	 * 3 is component. For example, index 1 renders "The class is not profiled".
	 */
	protected void addAggregationLegend(final ModelList model, final AggregationLevel aggregationLevel) {
		// The icon, title and text of each entry all depend on the aggregation level, so the
		// titles also take its index as an argument.
		model.add(TreeHelper.createEntry(new NodeIcon(aggregationLevel, NodeIcon.Type.DEFAULT),
				                  FrontendMessages.getString("legend.profiled.0.node", aggregationLevel.index()),
				                  FrontendMessages.getString("legend.profiled.node", "The basic call-stack related building block for the tree. " +
									     "Different granularities are available by changing the <b>aggregation level</b>. Call stacks are " +
									     "merged, so each node can be called many times as shown by the invocation count." +
									     "<p>The node is profiled, i.e. ZendeNo is <b>tracking entry and exit</b> for all calls.</p>"))
		           .withSortOrder(sortOrder));

		model.add(TreeHelper.createEntry(new NodeIcon(aggregationLevel, NodeIcon.Type.UNPROFILED),
				                  FrontendMessages.getString("legend.unprofiled.0.node", aggregationLevel.index()),
				                  FrontendMessages.buildHtml("legend.unprofiled.node", "The {0,choice,0#method|1#class|2#package|3#component} is not " +
				            		  "profiled. ZendeNo measures calls into unprofiled classes and thread entry points, but only the first " +
				            		  "level is resolved.<p>The internal call structure is not visible until another profiled " +
				            		  "{0,choice,0#method|1#class|2#package|3#component} is reached.</p>")
				           .format(aggregationLevel.index())).withSortOrder(sortOrder));

		// The bridge node entry is added only when showsBridgeNodes is true.
		if (showsBridgeNodes()) {
			model.add(TreeHelper.createEntry(new NodeIcon(aggregationLevel, NodeIcon.Type.BRIDGE),
					                  FrontendMessages.getString("legend.0.bridge.node", aggregationLevel.index()),
					                  FrontendMessages.buildHtml("legend.bridge.node", "{0,choice,0#A method|1#A class|2#A package|3#A component} node " +
							         "where <b>no allocations were recorded</b>, but that has to be inserted in order to complete the " +
							         "profiled call stack to {0,choice,0#a method|1#a class|2#a package|3#a component} where allocations " +
							         "<b>were</b> recorded.<p>If \"Cumulate allocations\" has been enabled in the view settings, " +
							         "these bridge nodes will show the sum of all allocations in descendant nodes.</p>")
							  .format(aggregationLevel.index()))
					.withSortOrder(sortOrder));
		}
	}

	/**
	 * The container entry comes before the payload entry; both texts come from overridable
	 * methods, so subclasses can reword them.
	 */
	private void addProbeLegend(ModelList model) {
		model.add(TreeHelper.createEntry(annotationContainerIcon, FrontendMessages.getString("legend.probe.payload.container"),
				                    probeContainerText()));

		model.add(TreeHelper.createEntry(annotationIcon, FrontendMessages.getString("legend.probe.payload"),
				                    probePayloadText()));
	}

	protected String probeContainerText() {
		// {0} and {1} take the payload group names of the JDBC and socket probes, and {2} and {3}
		// take the probe types themselves.
		return FrontendMessages.buildHtml("legend.probe.payload.container",
				"Payloads of probes are <b>grouped together</b> by their type." +
				"<p>For example, there will be one node named \"{0}\" and another named \"{1}\" if both " +
				"{2,comment:probe name} and {3,comment:probe name} probes are recording data.</p><p>Nodes of this type are <b>only</b> added in " +
				"places <b>where payloads were recorded</b>. Due to filters,the actual origin may be different from the parent node.</p>")
			.format(ProbeType.JDBC.getPayloadGroupName(), ProbeType.SOCKET.getPayloadGroupName(), ProbeType.JDBC, ProbeType.SOCKET);
	}

	protected String probePayloadText() {
		// {0} takes the JDBC probe type and {1} the container icon as HTML, so the text shows the
		// icon inline.
		return FrontendMessages.buildHtml("legend.probe.payload",
				"A probe payload represents <b>high-level data</b> captured by a probe." +
				"<p>For example, the {0,comment:probe name} probe records the SQL statements of JDBC operations. "
						+ "Payload nodes are always contained in {1,comment:icon}<b>payload container nodes</b>, so that all " +
				"payloads of the same type are grouped together.</p>" +
				"<p>Payload numbers are <b>capped</b> on a per-call stack per-thread basis, and older payloads are " +
				"consolidated into a \"Previous\" payload node when the cap is exceeded. The cap can be configured in the profiling settings.</p>")
			.format(ProbeType.JDBC, SwingLafUtils.iconHtml(annotationContainerIcon));
	}

	@Override
	public void addNodeIcons(DefaultMutableTreeNode node, Set<Object> objects) {
		// we assume that the renderer was already called on the node
		Icon icon = getIcon();
		// Reads the icon from the last render, so the node must have been rendered just before
		// this call. An icon that is itself a LegendObjectProvider adds its own objects instead of
		// being added whole.
		if (icon instanceof LegendObjectProvider) {
			((LegendObjectProvider)icon).addNodeIcons(node, objects);
		}
		else{
			objects.add(icon);
		}
	}

	/**
	 * Adds the marker itself, not the text, when the last rendered text contains it. Like
	 * addNodeIcons it relies on a prior render of the node, and getText must not return null.
	 */
	protected void addTextIfMatches(String marker, Set<Object> objects) {
		String viewName = this.getText();
		if (viewName.contains(marker)) {
			objects.add(marker);
		}
	}
}
