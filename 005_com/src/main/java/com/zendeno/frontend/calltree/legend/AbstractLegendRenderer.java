/*
 * Tree cell renderer for call trees that also fills the node icons section of the legend.
 * Rendering sets the container icon for CallTreeNode values, and the getNodeIcon icon with
 * flattened, shortened text for CostItem values; other values keep what the search renderer set.
 * addLegendEntries picks which entry groups to add from the abstract hooks for aggregation level,
 * payload recording and bridge nodes. collectSelection reads the icon left by the latest
 * rendering, so a caller must render a node before collecting its selection.
 */
package com.zendeno.frontend.calltree.legend;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.quicksearch.SearchTreeCellRenderer;
import com.welneria.framework.listener.ListUtil;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.menu.display.calltree.CallTreeNode;
import com.zendeno.frontend.tree.legend.LegendAwareRenderer;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.tree.legend.SelectableIcon;
import com.zendeno.settings.Probe2;

import java.awt.Component;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractLegendRenderer extends SearchTreeCellRenderer implements LegendAwareRenderer{

    /**
     * The container icon marks CallTreeNode cells and the payload container legend entry; the
     * other icon is the default for CostItem cells and marks the payload entry.
     */
    public static final Icon ANNOTATION_CONTAINER_ICON = DialogUtil.loadIcon("annotation_container_16.png");		// NOI18N
    public static final Icon ANNOTATION_ICON = DialogUtil.loadIcon("annotation_16.png");							// NOI18N
	
	/**
	 * Priority set on every entry added by addProfiledLegend, so those entries share one value.
	 */
	protected static final int SORT_ORDER = -10;
    /**
     * Character limit applied by truncatedText.
     */
    private static final int MAX_TEXT_LENGTH = 500;
	
	/**
	 * Decides whether addLegendEntries adds the profiled entries and which note the component
	 * entries carry.
	 */
	protected abstract AggregationLevel getAggregationLevel();

	/**
	 * When true, addLegendEntries appends the payload container and payload entries.
	 */
	protected abstract boolean isPayloadRecording();

	/**
	 * When true, addProfiledLegend also adds the bridge node entry.
	 */
	protected abstract boolean isBridgeNodeEnabled();

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object obj, boolean isSelected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// The super call sets up the search renderer's base state first. The branches below then
		// replace icon and text for the two node types, and any other value keeps what super set.
		super.getTreeCellRendererComponent(tree, obj, isSelected, expanded, leaf, row, hasFocus);
		if (obj instanceof CallTreeNode) {
			CallTreeNode gridNode = (CallTreeNode)obj;
			setIcon(ANNOTATION_CONTAINER_ICON);
			StyledLabelUtil.applyStyledText(this, gridNode.toString(), gridNode);
		}
		else if (obj instanceof CostItem) {
			CostItem costItem = (CostItem)obj;
			setIcon(getNodeIcon(costItem));
			// CallTreeNode text goes through StyledLabelUtil together with the node, while
			// CostItem text is shortened first and set through StyledLabelBuilder.
			StyledLabelBuilder.setStyledText(this, truncatedText(costItem));
		}
		return this;
	}

    /**
     * Ensure that no enormously long text is handed to StyledLabel.
     */
    private String truncatedText(CostItem payloadTreeNode) {
    	// Newlines become spaces before the limit is applied, so text "a\nb" renders as "a b" on
    	// one line.
    	String text = payloadTreeNode.toString().replace('\n', ' ');
        return ListUtil.truncate(text, MAX_TEXT_LENGTH);
	}

	/**
	 * Default icon for every CostItem; subclasses override this to choose an icon per node.
	 */
	protected Icon getNodeIcon(CostItem payloadTreeNode) {
		return ANNOTATION_ICON;
	}

	@Override
	public void addLegendEntries(LegendSection builder) {
		// JEE_SPRING drops the profiled, unprofiled and bridge entries. The call tree entries are
		// always added, and the payload entries only while payload recording is on.
		AggregationLevel aggregationLevel = getAggregationLevel();
		if (aggregationLevel != AggregationLevel.JEE_SPRING) {
			addProfiledLegend(builder, aggregationLevel);
		}
		addCallTreeLegend(builder, aggregationLevel);
		if (isPayloadRecording()) {
			addPayloadLegend(builder);
		}
	}

	private void addCallTreeLegend(LegendSection builder, AggregationLevel aggregationLevel) {
		// Nine entries are added in fixed order. Each pairs a TypedIconNode icon with a
		// message-key title and a help text from getText or buildHtml, with the English text
		// passed alongside its key.
		builder.addEntry(LegendEntry.ofIcon(new TypedIconNode(NodeIcons.javascriptIcon), FrontendMessages.getMessage("legend.call.tree.javascript"), //$NON-NLS-1$
				FrontendMessages.getText("legend.call.tree.javascript", //$NON-NLS-1$
						"When an <b>XHR call</b> is made in the browser, the <b>ZendeNo Chrome extension</b> records the stack trace and transmits it to the ZendeNo GUI. The call tree is split for each distinct JavaScript call stack, so you can analyze the corresponding call tree in the backend separately." //$NON-NLS-1$
						+ "<p>The last JavaScript call frame is shown in the node, by clicking on the \"Show more\" hyperlink, you can see the entire JavaScript call stack.</p>"))); //$NON-NLS-1$
		// buildHtml returns a formatter whose {0} and {1} are filled with the HTTP server and RMI
		// probes.
		builder.addEntry(LegendEntry.ofIcon(new TypedIconNode(NodeIcons.annotationClassIcon), FrontendMessages.getMessage("legend.call.tree.splitting"), //$NON-NLS-1$
				FrontendMessages.buildHtml("legend.call.tree.splitting", //$NON-NLS-1$
						"Both the <b>{0}</b> probe as well as the <b>{1}</b> probe split the call tree, so you can analyze different types of request separately." //$NON-NLS-1$
						+ " The probes just have to be enabled, recording data is not required." //$NON-NLS-1$
						+ "<p>For URL splitting, you can <b>configure the retained parts</b> of the actual URL in the \"JEE &amp; Probes\" section of the session configuration dialog." //$NON-NLS-1$
						+ " For RMI splitting, you can choose whether to split by port or just by IP.</p>" //$NON-NLS-1$
					).format(Probe2.HTTP_SERVER, Probe2.RMI)));
		builder.addEntry(LegendEntry.ofIcon(new TypedIconNode(NodeIcons.splitIcon), FrontendMessages.getMessage("legend.call.tree.script.splitting"), //$NON-NLS-1$
				FrontendMessages.getText("legend.call.tree.script.splitting", //$NON-NLS-1$
						"Methods can be split in the call tree for all <b>return values of a custom script</b>. The object and the method parameters are passed to the script, and the returned string is inserted as a <b>splitting node above the method invocation</b>." //$NON-NLS-1$
						+ " For example, you could split method invocations by the string value of an argument." //$NON-NLS-1$
						+ " In that way, you would be able to analyze the call tree separately for each argument value." //$NON-NLS-1$
						+ "<p>The \"Split method with a script\" action in the context menu is the easiest way to set up a split method.</p>" //$NON-NLS-1$
					)));
		// One note is computed here and appended to the six component entries that follow
		// (servlet, JSP, EJB, Spring, RMI, web service). It starts with a double line break, and
		// its text depends on whether the level is JEE_SPRING.
		String note = SwingUtils.doubleLineBreak() + (aggregationLevel == AggregationLevel.JEE_SPRING ? FrontendMessages.getText("legend.aggregation.level.jee", //$NON-NLS-1$
				"In the selected aggregation level, only JEE and Spring components are shown in the call tree.") //$NON-NLS-1$
				: FrontendMessages.getText("legend.aggregation.level", //$NON-NLS-1$
				"JEE and Spring component detection can be disabled in the profiling settings." //$NON-NLS-1$
				+ " A separate aggregation level is available where you only see JEE and Spring components in the tree.")); //$NON-NLS-1$
		builder.addEntry(LegendEntry.ofIcon(new TypedIconNode(NodeIcons.servletIcon), FrontendMessages.getMessage("legend.servlet.invocation"), //$NON-NLS-1$
				FrontendMessages.getText("legend.servlet.invocation", //$NON-NLS-1$
						"Servlet invocations are intercepted and marked specially in the call tree even if the servlet class is not profiled.") //$NON-NLS-1$
				+ note));
		builder.addEntry(LegendEntry.ofIcon(new TypedIconNode(NodeIcons.jspIcon), FrontendMessages.getMessage("legend.jsp.invocation"), //$NON-NLS-1$
				FrontendMessages.getText("legend.jsp.invocation", //$NON-NLS-1$
						"JSP invocations are intercepted and marked specially in the call tree." //$NON-NLS-1$
						+ " The path of the JSP is displayed by the node with the implementation class in brackets.") //$NON-NLS-1$
				+ note));
		builder.addEntry(LegendEntry.ofIcon(new TypedIconNode(NodeIcons.ejbIcon), FrontendMessages.getMessage("legend.ejb.invocation"), //$NON-NLS-1$
				FrontendMessages.getText("legend.ejb.invocation", //$NON-NLS-1$
						"EJB invocations are intercepted and marked specially in the call tree even if the EJB class is not profiled." //$NON-NLS-1$
						+ " The original class name is shown by the node with the proxy class name in brackets.") //$NON-NLS-1$
				+ note));
		builder.addEntry(LegendEntry.ofIcon(new TypedIconNode(NodeIcons.springIcon), FrontendMessages.getMessage("legend.spring.bean"), //$NON-NLS-1$
				FrontendMessages.getText("legend.spring.bean", //$NON-NLS-1$
						"Any class that is annotated by <tt>org.springframework.stereotype.Component</tt>"
						+ " or other derived annotations such as <tt>Controller</tt> or <tt>Service</tt> is considered as a Spring bean." //$NON-NLS-1$
						+ " In the JEE/Spring aggregation level,"
						+ "all calls into these classes are shown.") //$NON-NLS-1$
						+ note));
		builder.addEntry(LegendEntry.ofIcon(new TypedIconNode(NodeIcons.rmiIcon), FrontendMessages.getMessage("legend.rmi.invocation"), //$NON-NLS-1$
				FrontendMessages.getText("legend.rmi.invocation", //$NON-NLS-1$
						"Both incoming and outgoing RMI invocations are intercepted and marked specially in the call tree even if the corresponding classes are not profiled." //$NON-NLS-1$
						+ " For <b>outgoing calls</b>, the remote interface name is shown by the node with the proxy class name in brackets." //$NON-NLS-1$
						+ " <b>Incoming calls</b> also split the call tree.") //$NON-NLS-1$
						+ note));
		builder.addEntry(LegendEntry.ofIcon(new TypedIconNode(NodeIcons.webServiceIcon), FrontendMessages.getMessage("legend.web.service.invocation"), //$NON-NLS-1$
				FrontendMessages.getText("legend.web.service.invocation", //$NON-NLS-1$
						"<b>Outgoing</b> web service calls of supported implementations are intercepted and marked specially in the call tree" //$NON-NLS-1$
						+ " even if the corresponding classes are not profiled." //$NON-NLS-1$
						+ " The endpoint implementation class name is shown by the node with the proxy class name in brackets." //$NON-NLS-1$
						+ " <b>Incoming calls</b> are handled by URL splitting and not by this node type.") //$NON-NLS-1$
				+ note));
	}

	protected void addProfiledLegend(LegendSection builder, AggregationLevel aggregationLevel) {
		// The title receives the level index as its argument; the help text takes no arguments.
		builder.addEntry(LegendEntry.ofIcon(new TypedIconNode(aggregationLevel, TypedIconNode.NodeType.DEFAULT),
				FrontendMessages.getMessage("legend.profiled.0.node", aggregationLevel.getLevelIndex()), //$NON-NLS-1$
				FrontendMessages.getText("legend.profiled.node", //$NON-NLS-1$
						"The basic call-stack related building block for the tree." //$NON-NLS-1$
						+ " Different granularities are available by changing the <b>aggregation level</b>." //$NON-NLS-1$
						+ " Call stacks are merged, so each node can be called many times as shown by the invocation count." //$NON-NLS-1$
						+ "<p>The node is profiled, i.e. ZendeNo is <b>tracking entry and exit</b> for all calls.</p>") //$NON-NLS-1$
			).setPriority(SORT_ORDER));

		// The choice pattern maps the level index to a word: 0 method, 1 class, 2 package, 3
		// component. Index 2 therefore reads "The package is not profiled."
		builder.addEntry(LegendEntry.ofIcon(new TypedIconNode(aggregationLevel, TypedIconNode.NodeType.UNPROFILED),
				FrontendMessages.getMessage("legend.unprofiled.0.node", aggregationLevel.getLevelIndex()), //$NON-NLS-1$
				FrontendMessages.getText("legend.unprofiled.node", //$NON-NLS-1$
						"The {0,choice,0#method|1#class|2#package|3#component} is not profiled." //$NON-NLS-1$
						+ " ZendeNo measures calls into unprofiled classes and thread entry points, but only the first level is resolved." //$NON-NLS-1$
						+ "<p>The internal call structure is not visible until another profiled {0,choice,0#method|1#class|2#package|3#component} is reached.</p>") //$NON-NLS-1$
				.format(aggregationLevel.getLevelIndex())
			).setPriority(SORT_ORDER));

		// Added only when the bridge hook allows. Its text uses the same index-to-word mapping in
		// a capitalised form and a lower-case form.
		if (isBridgeNodeEnabled()) {
			builder.addEntry(LegendEntry.ofIcon(new TypedIconNode(aggregationLevel, TypedIconNode.NodeType.BRIDGE),
					FrontendMessages.getMessage("legend.0.bridge.node", aggregationLevel.getLevelIndex()), //$NON-NLS-1$
					FrontendMessages.getText("legend.bridge.node", //$NON-NLS-1$
						"{0,choice,0#A method|1#A class|2#A package|3#A component} node where <b>no allocations were recorded</b>," //$NON-NLS-1$
						+ " but that has to be inserted in order to complete the profiled call stack to" //$NON-NLS-1$
						+ " {0,choice,0#a method|1#a class|2#a package|3#a component}" //$NON-NLS-1$
						+ " where allocations <b>were</b> recorded." //$NON-NLS-1$
						+ "<p>If \"Cumulate allocations\" has been enabled in the view settings," //$NON-NLS-1$
						+ " these bridge nodes will show the sum of all allocations in descendant nodes.</p>") //$NON-NLS-1$
					.format(aggregationLevel.getLevelIndex())
				).setPriority(SORT_ORDER));
		}
	}

	private void addPayloadLegend(LegendSection builder) {
		// Both entries use the plain icon constants instead of TypedIconNode, and take their help
		// text from the overridable getters below.
		builder.addEntry(LegendEntry.ofIcon(ANNOTATION_CONTAINER_ICON, FrontendMessages.getMessage("legend.probe.payload.container"), getPayloadContainerText()));
		builder.addEntry(LegendEntry.ofIcon(ANNOTATION_ICON, FrontendMessages.getMessage("legend.probe.payload"), getPayloadText()));
	}

	protected String getPayloadContainerText() {
		// {0} and {1} are the JDBC and socket result keys, used as example node names; {2} and {3}
		// are the two probes themselves.
		return FrontendMessages.buildHtml("legend.probe.payload.container", //$NON-NLS-1$
				"Payloads of probes are <b>grouped together</b> by their type." //$NON-NLS-1$
				+ "<p>For example, there will be one node named \"{0}\" and another named \"{1}\" if both" //$NON-NLS-1$
				+ " {2,comment:probe name} and {3,comment:probe name} probes are recording data.</p>" //$NON-NLS-1$
				+ "<p>Nodes of this type are <b>only</b> added in places <b>where payloads were recorded</b>." //$NON-NLS-1$
				+ " Due to filters," //$NON-NLS-1$
				+ "the actual origin may be different from the parent node.</p>" //$NON-NLS-1$
				).format(Probe2.JDBC.getResultKey(), Probe2.SOCKET.getResultKey(), Probe2.JDBC, Probe2.SOCKET);
	}

	protected String getPayloadText() {
		// {0} is the JDBC probe, and {1} is the container icon as inline HTML, so the text shows
		// the same icon as the container entry.
		return FrontendMessages.buildHtml("legend.probe.payload", //$NON-NLS-1$
				"A probe payload represents <b>high-level data</b> captured by a probe." //$NON-NLS-1$
				+ "<p>For example, the {0,comment:probe name} probe records the SQL statements of JDBC operations." //$NON-NLS-1$
				+ " Payload nodes are always contained in {1,comment:icon}<b>payload container nodes</b>," //$NON-NLS-1$
				+ " so that all payloads of the same type are grouped together.</p>" //$NON-NLS-1$
				+ "<p>Payload numbers are <b>capped</b> on a per-call stack per-thread basis," //$NON-NLS-1$
				+ " and older payloads are consolidated into a \"Previous\" payload node when the cap is exceeded." //$NON-NLS-1$
				+ " The cap can be configured in the profiling settings.</p>" //$NON-NLS-1$
				).format(Probe2.JDBC, SwingLafUtils.iconHtml(ANNOTATION_CONTAINER_ICON));
	}

	@Override
	public void collectSelection(DefaultMutableTreeNode node, Set<Object> results) {
		// Uses the icon from the latest getTreeCellRendererComponent call, which
		// AbstractCallTreeView.getSelectedLegendItems makes just before calling this. A
		// SelectableIcon adds its own items; any other icon is added as it is.
		Icon icon = getIcon();
		if (icon instanceof SelectableIcon) {
			((SelectableIcon) icon).collectSelection(node, results);
		}
		else {
			results.add(icon);
		}
	}

	protected void collectMatchingText(String text, Set<Object> results) {
		// When the current label text contains the given text, that given text is added, not the
		// label.
		if (getText().contains(text)) {
			results.add(text);
		}
	}

}
