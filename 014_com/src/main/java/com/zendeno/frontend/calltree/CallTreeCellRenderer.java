/*
 * Renders call-tree rows and supplies the legend entries that explain the node icons.
 * getTreeCellRendererComponent sets up this one label component for each row. CallTreeNode rows
 * get the payload-container icon, TimedNode rows get the icon chosen by getNodeIcon, and both get
 * styled text from the node's toString. onSectionSelected fills a legend section from three
 * helpers, and their output depends on the subclass's aggregation level and on its showPayloads
 * and showBridgeNodes answers. highlightNodes and collectTextMatch read the icon and text left by
 * the most recent render call, so they reflect whichever node was rendered last.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.quicksearch.BaseTreeRenderer;
import com.welneria.framework.util.StringUtils;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.TreeLegendListener;
import com.zendeno.frontend.treelegend.TreeNodeHighlighter;
import com.zendeno.frontend.views.base.nodes.CallTreeNode;
import com.zendeno.settings.ProbeType;

import java.awt.Component;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class CallTreeCellRenderer extends BaseTreeRenderer implements TreeLegendListener {
	/**
	 * Order value passed to withOrder for the profiled, unprofiled and bridge node entries; the
	 * split and payload entries are added without an order value.
	 */
	protected static final int INDENT = -10;
	
	/**
	 * Used both for CallTreeNode rows and for the legend's payload-container entry, including the
	 * HTML in getPayloadDescription, so the legend shows the same image as the tree.
	 */
	public static final ImageIcon annotationContainerIcon = IconLoader.loadIcon("annotation_container_16.png");
	/**
	 * Default TimedNode icon returned by getNodeIcon, and also the icon of the legend's payload
	 * entry.
	 */
	public static final ImageIcon annotationIcon = IconLoader.loadIcon("annotation_16.png");
	
	protected abstract AggregationLevel getAggregationLevel();
	
	protected abstract boolean showPayloads();
	
	protected abstract boolean showBridgeNodes();
	
	@Override
	public Component getTreeCellRendererComponent(JTree tree, 
			Object o, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// The superclass call comes first so that the icon and styled text set below overwrite
		// what it put on the label. The component is reused for every row, so a row that is
		// neither node type keeps whatever the superclass left on it.
		super.getTreeCellRendererComponent(tree, o, selected, expanded, leaf, row, hasFocus);
		if (o instanceof CallTreeNode) {
			CallTreeNode node = (CallTreeNode) o;
			setIcon(annotationContainerIcon);
			StyledLabelUtil.setStyledText(this, node.toString(), node);
		} else if (o instanceof TimedNode) {
			TimedNode n = (TimedNode) o;
			setIcon(getNodeIcon(n));
			StyledLabelBuilder.setStyledText(this, n.toString());
		}
		// The same component is returned and set up again for each row, which is why
		// highlightNodes and collectTextMatch can only see the last rendered node.
		return this;
	}
	
	/**
	 * Hook for subclasses; the base implementation gives every TimedNode the payload icon.
	 */
	protected Icon getNodeIcon(TimedNode n) {
		return annotationIcon;
	}

	@Override
	public void onSectionSelected(LegendSection section) {
		// At the JEE_SPRING level the profiled, unprofiled and bridge entries are skipped. Split
		// entries are added at every level, and payload entries only when the subclass reports
		// showPayloads.
		AggregationLevel l = getAggregationLevel();
		if (l != AggregationLevel.JEE_SPRING)
			addProfilingAnnotations(section, l);
		addSplitAnnotations(section, l);
		if (showPayloads())
			addPayloadAnnotations(section);
	}
	
	private void addSplitAnnotations(LegendSection set, AggregationLevel l) {
		// The first two entries, for probe splitting and script splitting, read the same at every
		// aggregation level.
		set.addEntry(LegendEntry.ofIcon(new IconNode(NodeIcons.annotationClassIcon), "Call tree splitting due to external invocations",
				"Both the <b>" + ProbeType.SERVLET + "</b> probe as well as the <b>" + ProbeType.RMI + "</b> probe split the call " +
				"tree, so you can analyze different types of request separately. The probes just have to be enabled, " +
				"recording data is not required.<p>For URL splitting, you can <b>configure the retained parts</b> of the " +
				"actual URL in the \"JEE &amp; Probes\" section of the session configuration dialog. For RMI splitting, you can " +
				"choose whether to split by port or just by IP."));
		
		set.addEntry(LegendEntry.ofIcon(new IconNode(NodeIcons.splitIcon), "Call tree method splitting with a script",
        "Methods can be split in the call tree for all <b>return values of a custom script</b>. " +
        "The object and the method parameters are passed to the script, and the returned string is inserted as a " +
        "<b>splitting node above the method invocation</b>. For example, you could split method invocations by the string value of an argument. " +
        "In that way, you would be able to analyze the call tree separately for each argument value.<p>" +
        "The \"Split method with a script\" action in the context menu is the easiest way to set up a split method."));
		
		// The suffix is appended to the five JEE entries below. For example, at JEE_SPRING the
		// servlet entry ends with the sentence saying only JEE components are shown, while at any
		// other level it ends by pointing to the detection setting and the separate aggregation
		// level.
		String suffix = l == AggregationLevel.JEE_SPRING ?
				"<p>In the selected aggregation level, only JEE components are shown in the call tree." : 
				"<p>JEE component detection can be disabled in the profiling settings. A separate aggregation level is " +
				"available where you only see JEE components in the tree.";
		
		set.addEntry(LegendEntry.ofIcon(new IconNode(NodeIcons.servletIcon), "Servlet invocation", 
				"Servlet invocations are intercepted and marked specially in the call tree even if the servlet class is not profiled." + suffix));
		
		set.addEntry(LegendEntry.ofIcon(new IconNode(NodeIcons.jspIcon), "JSP invocation", 
				"JSP invocations are intercepted and marked specially in the call tree. The path of the JSP is displayed by the " +
				"node with the implementation class in brackets." + suffix));				

		set.addEntry(LegendEntry.ofIcon(new IconNode(NodeIcons.ejbIcon), "EJB invocation", 
				"EJB invocations are intercepted and marked specially in the call tree even if the EJB class is not profiled. " +
				"The original class name is shown by the node with the proxy class name in brackets." + suffix));				

		set.addEntry(LegendEntry.ofIcon(new IconNode(NodeIcons.rmiIcon), "RMI invocation", 
				"Both incoming and outgoing RMI invocations are intercepted and marked specially in the call tree even if the " +
				"corresponding classes are not profiled. For <b>outgoing calls</b>, the remote interface name is shown by the " +
				"node with the proxy class name in brackets. <b>Incoming calls</b> also split the call tree." + suffix));				

		set.addEntry(LegendEntry.ofIcon(new IconNode(NodeIcons.webServiceIcon), "Web service invocation", 
				"<b>Outgoing</b> web service calls of supported implementations are intercepted and marked specially in the " +
				"call tree even if the corresponding classes are not profiled. The endpoint implementation class name is shown " +
				"by the node with the proxy class name in brackets. <b>Incoming calls</b> are handled by URL splitting and not " +
				"by this node type." + suffix));				
	}
	
	private void addProfilingAnnotations(LegendSection set, AggregationLevel l) {
		// Entry labels are built from l.getKey(), so the text names the current level's unit.
		// IconNode receives the same level with a different boolean combination for each of the
		// three entries.
		set.addEntry(LegendEntry.ofIcon(new IconNode(l, false, false, false), "Profiled " + l.getKey() + " node", 
				"The basic call-stack related building block for the tree. Different granularities are available by changing " +
				"the <b>aggregation level</b>. Call stacks are merged, so each node can be called many times as shown by " +
				"the invocation count.<p>" +
				"The node is profiled, i.e. ZendeNo is <b>tracking entry and exit</b> for all calls.")
				.withOrder(INDENT));
		
		set.addEntry(LegendEntry.ofIcon(new IconNode(l, false, true, false), "Unprofiled " + l.getKey() + " node", 
				"The " + l.getKey() + " is not profiled. ZendeNo measures calls into unprofiled classes " +
				"and thread entry points, but only the first level is resolved.<p>" +
				"The internal call structure is not visible until another profiled " + l.getKey() + " is reached.")
				.withOrder(INDENT));
		
		// Added only for subclasses returning true from showBridgeNodes. The label capitalizes the
		// level key, and the description capitalizes it after prefixing an indefinite article.
		if (showBridgeNodes())
			set.addEntry(LegendEntry.ofIcon(new IconNode(l, true, false, false), 
		        com.welneria.framework.platform.StringUtils.capitalize(l.getKey()) + " bridge node", 
		        com.welneria.framework.platform.StringUtils.capitalize(StringUtils.withIndefiniteArticle(l.getKey())) + " " +
		        "node where <b>no allocations were recorded</b>, but that has to be inserted in order to complete " +
		        "the profiled call stack to " + StringUtils.withIndefiniteArticle(l.getKey()) + " " +
		        "where allocations <b>were</b> recorded.<p>" +
		        "If \"Cumulate allocations\" has been enabled in the view settings, these " +
		        "bridge nodes will show the sum of all allocations in descendant nodes.")
		        .withOrder(INDENT));
	}
	
	private void addPayloadAnnotations(LegendSection set) {
		// Both descriptions come from overridable methods, so subclasses can change the text while
		// the icons stay fixed.
		set.addEntry(LegendEntry.ofIcon(annotationContainerIcon, "Probe payload container", getPayloadContainerDescription()));
		set.addEntry(LegendEntry.ofIcon(annotationIcon, "Probe payload", getPayloadDescription()));
	}
	
	protected String getPayloadContainerDescription() {
		// Uses the JDBC and SOCKET operation names as example container nodes; the text is
		// assembled from ProbeType values on each call.
		return "Payloads of probes are <b>grouped together</b> by their type.<p>" +
				"For example, there will be one node named \"" + ProbeType.JDBC.getOperationName() + "\" " +
				"and another named \"" + ProbeType.SOCKET.getOperationName() + "\" " +							
				"if both " + ProbeType.JDBC + " and " + ProbeType.SOCKET + " probes are recording data." +
				"<p>Nodes of this type are <b>only</b> added in places <b>where payloads were recorded</b>. " +
				"Due to filters," +
				"the actual origin may be different from the parent node.";
	}
	
	protected String getPayloadDescription() {
		// The container icon is embedded as HTML, so the description shows the same image that
		// container rows use.
		return "A probe payload represents <b>high-level data</b> captured by a probe." +
				"<p>For example, the " + ProbeType.JDBC + " probe records the SQL statements of JDBC operations. " +
				"Payload nodes are always contained in " +
				SwingLafUtils.iconHtml(annotationContainerIcon) + "<b>payload container nodes</b>, " +
				"so that all payloads of the same type are grouped together." +
				"<p>Payload numbers are <b>capped</b> on a per-call stack per-thread basis, and older " +
				"payloads are consolidated into a \"Previous\" payload node when the cap is exceeded. The cap can be " +
				"configured in the profiling settings.";
	}


	@Override
	public void highlightNodes(DefaultMutableTreeNode node, Set<Object> matches) {
		// getIcon returns the icon from the last render, so callers must render the node first, as
		// CallTreeViewBase.getSelectionObjects does. An icon that is itself a TreeNodeHighlighter
		// is delegated to; any other icon, null included, is added to matches directly.
		Icon icon = getIcon();
		if (icon instanceof TreeNodeHighlighter)
			((TreeNodeHighlighter) icon).highlightNodes(node, matches);
		else
			matches.add(icon);
	}
	
	/**
	 * Adds the search string itself, not the label text, when the last rendered text contains it,
	 * so the set gets at most one entry per distinct search string. Matching is case-sensitive
	 * because String.contains is.
	 */
	protected void collectTextMatch(String search, Set<Object> set) {
		String text = getText();
		if (text.contains(search))
			set.add(search);		
	}
}
