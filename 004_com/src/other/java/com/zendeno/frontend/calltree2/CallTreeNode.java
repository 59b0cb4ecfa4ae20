/*
 * Wraps one profiler call-tree record as a Swing tree node and derives everything the view shows
 * for it: label, icons, tooltip, percentage, self value, sort order and exported attributes.
 * Method and class descriptors are loaded lazily from the owning view's frame context by loadNode;
 * resolve() builds on that and also flags siblings that share the same frame. The record, the view
 * (taken from the model's host) and the model are shared by nearly every method. The label, the
 * cached text and the styled parts are caches that the reset methods clear or that appendLabel
 * replaces. Sorting compares by value or by invocation count, depending on the view's value mode.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.styled.StyledPart;
import com.welneria.framework.gui.styled.StyledPartsProvider;
import com.welneria.framework.gui.tree.ExpandableNode;
import com.welneria.framework.gui.util.Depth;
import com.welneria.framework.util.StringUtil;
import com.zendeno.backend.SessionConfig;
import com.zendeno.config.view.NodeSettings;
import com.zendeno.config.view.options.PercentageBase;
import com.zendeno.core.calltree.AsyncNode;
import com.zendeno.core.async.LabelNode;
import com.zendeno.core.events.CallTree;
import com.zendeno.core.events.CallTreeKey;
import com.zendeno.core.events.CallTreeRoot;
import com.zendeno.core.events.ClassDesc;
import com.zendeno.core.events.ClassKind;
import com.zendeno.core.events.LineKind;
import com.zendeno.core.events.MergedCallTree;
import com.zendeno.core.events.MethodDesc;
import com.zendeno.core.model.aggregation.AggregationLevel;
import com.zendeno.core.model.aggregation.CallSiteSettings;
import com.zendeno.core.model.mapping.MethodMappingProvider;
import com.zendeno.core.model.mapping.MethodResolver;
import com.zendeno.core.util.collection.list.CallSiteList;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ui.tree.CallSiteListPart;
import com.zendeno.frontend.ui.tree.CallSiteMarkerPart;
import com.zendeno.frontend.ui.tree.MethodLabelFormatter;
import com.zendeno.frontend.ui.tree.node.ProfilerTreeNode;
import com.zendeno.frontend.ui.tree.node.ResettableNode;
import com.zendeno.frontend.ui.tree.node.TreeIcons;
import com.zendeno.frontend.ui.tree.node.action.NodeTextProvider;
import com.zendeno.frontend.ui.tree.view.TreeViewMode;
import com.zendeno.frontend.view.cpu.frames.CallFrameNode;
import com.zendeno.frontend.view.sorted.record.UnrecordedCallTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class CallTreeNode extends ProfilerTreeNode 
	implements ExpandableNode, StyledPartsProvider,
		NodeTextProvider, ResettableNode, CallFrameNode, ThreadTreeItem, Comparable<Object>
	{
		/**
		 * One renderer instance is shared by all nodes and is used only by createIcon as the
		 * fallback icon source.
		 */
		private final static NodeIconRenderer renderer=new NodeIconRenderer();

		/**
		 * Read once at class initialization, so changing the property later has no effect on
		 * running nodes.
		 */
		private final static boolean legacySelfName=Boolean.getBoolean("zendeno.legacySelfName");


		public static final String withoutCpuRecordingNodeLabel=
			FrontendMessages.getMessage("without.cpu.recording.node.label");

		/**
		 * Used in place of a method label for nodes whose class kind is FILTERED_STACK.
		 */
		public static final String filteredCallStacksNodeLabel=
			FrontendMessages.getMessage("filtered.call.stacks.node.label");
		
		/**
		 * Null for the root node; most accessors return 0, false or null in that case.
		 */
		private CallTree record;
		/**
		 * Stays null when the node is built without a model, so every use of context depends on a
		 * model having been supplied.
		 */
		private CallTreeView context;
		private ThreadTreeModel model;
		
		protected String label;
		
		/** set once resolve() has succeeded */
		protected boolean resolved=false;
		
		/**
		 * Set by matchesFrame when a sibling has the same method name, class id and line number;
		 * it forces the total to appear in the label.
		 */
		protected boolean repeated;
		
		/**
		 * Filled lazily by loadNode; classInfo is only set when a method was found.
		 */
		protected MethodDesc method;
		protected ClassDesc classInfo;
		
		protected boolean expanded=false;
		private boolean visible=false;
		
		protected String cachedText;
		/**
		 * Replaced on every appendLabel run; the previous list is handed to the formatter as
		 * prevParts.
		 */
		private List<StyledPart> cachedParts;
		
		public CallTreeNode(CallTree record,ThreadTreeModel model) {
			this.record=record;
			this.model=model;
			if (model!=null) {
				this.context=model.getHost();
			}
			
			compute();
			
			// isNodeDataEnabled is false whenever the model is null, which is also the only case
			// where context stays null, so context.isValueMode() is never reached without a view.
			if (isNodeDataEnabled() && record!=null) {
				getNodeData().value=context.isValueMode() ? 
					record.getValue() : record.getCount();
			}
		}
		
		/**
		 * The settings used for this node's label and percentage. 
		 * This can be null. 
		 */
		public NodeSettings getSettings() {
			return context.createDataRequest();
		}
		
		@Override
		public Icon getOverlayIcon() {
			// The overlay icons are checked in priority order: call sites (only when the node has
			// an icon other than NONE), recursion, merged stacks, then a suspended async record.
			// The first match wins.
			CallSiteList recordStats=getRecordStats();
			if (recordStats!=null && !recordStats.isEmpty() && 
				(getIcon()!=TreeIcons.NONE))
			{
				return isSyntheticSuspended() ? 
					TreeIcons.CALL_SITES_SUSPENDED : TreeIcons.CALL_SITES;
			}
			
			if (hasRecursions()) {
				return TreeIcons.RECURSION;
			}

			if (hasMergedStacks()) {
				return TreeIcons.MERGED_STACKS;
			}
			
			if (isSuspendedRecord()) {
				return TreeIcons.SUSPENDED;
			}
			
			return null;
		}
		
		public boolean isVisible() {
			return visible;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}
		
		@Override
		public String getFilterText() {
			// getMethodDesc triggers loadNode, so nodes whose method can't be resolved filter as
			// empty text.
			return getMethodDesc()==null ? "" : 
				getCachedText();
		}
		
		@Override
		public void setParent(MutableTreeNode newParent) {
			super.setParent(newParent);
			if (isNodeDataEnabled()) {
				// super.setParent must run first so getPath sees the new parent. For example, the
				// path root, child, this has length 3, which gives depth 2.
				getNodeData().depth=
					new Depth(getPath().length-1);
			}
		}
		
		@Override
		public String getStyledText() {
			StringBuilder result=new StringBuilder();
			
			// Resolving first guarantees that method and classInfo are loaded before appendText
			// reads the fields.
			if (!resolve()) {
				return "<error>";
			}
			
			appendText(result,false);
			return result.toString();
		}
		
		@Override
		public List<StyledPart> getStyledParts() {
			// Null until a label has been built at least once through appendLabel.
			return cachedParts;
		}
		
		@Override
		public void updateLabel() {
			resetLabel();

			// Notifying the model makes the tree re-render the node with the reset label.
			model.nodeChanged(this);
		}

		/**
		 * Succeeds once and then short-circuits through the resolved flag. When no method is found
		 * it returns true without setting the flag, so the lookup is retried on every call. A
		 * missing record, a missing class or a missing parent returns false and leaves an
		 * explanatory label.
		 */
		public boolean resolve() {
			if (resolved) {
				return true;
			}
			
			if (record==null) {
				label="root note";
				return false;
			}
			
			loadNode();
			
			if (method==null) {
				return true;
			}
			
			// Special and virtual methods are accepted without the class and parent checks and
			// without sibling marking.
			if (method.isSpecial() || method.isVirtual()) {
			} else if (classInfo==null) {
				label="unknown class";
				return false;
			} else if (parent==null) {
				label="node without parent";
				return false;
			} else {
				// Only reached with method, classInfo and parent all non-null, which
				// markSiblingRepeats needs.
				markSiblingRepeats();
			}

			resolved=true;
			return true;
		}

		/**
		 * Returns the first child node whose record matches the given CallTree
		 */
		public CallTreeNode findChild(CallTree needle) {
			// Linear scan in child order; non-CallTreeNode children are ignored, and null means no
			// child matched.
			if (children==null) {
				return null;
			}
			
			CallTreeNode result=null;
			
			for (Object obj : children) {
				CallTreeNode each=asNode(obj);
				if (each==null) {
					continue;
				}
				
				if (each.getRecord().matches(needle)) {
					result=each;
					break;
				}
			}
			
			return result;
		}
		
		public List<CallTreeNode> findMatchingChildren(CallTreeKey childKey,boolean multi) {
			if (children==null) {
				return Collections.emptyList();
			}

			Iterator i=children.iterator();
			List found=new ArrayList();

			while (i.hasNext()) {
				CallTreeNode thisChild=asNode(i.next());
				if (thisChild==null) {
					continue;
				}

				short targetID=childKey.getLineNumber();
				if (multi && targetID<0 && 
					thisChild.getRecord().getMethodId()==childKey.getMethodId()) 
				{
					if (thisChild.getRecord().getLineNumber()==0) {
						found.add(0,thisChild);
					} else {
						found.add(thisChild);
					}
				} else if (thisChild.getRecord().matches(childKey)) {
					found.add(0,thisChild);
				}
			}

			return found;
		}
		
		/**
		 * Unlike getCachedText, this rebuilds the text on every call. Unlike getStyledText, it
		 * doesn't resolve first.
		 */
		public String getFullText() {
			StringBuilder result=new StringBuilder();
			appendText(result,false);
			return result.toString();
		}
		
		/**
		 * Returns null for foreign child types so that callers can skip them.
		 */
		private CallTreeNode asNode(Object obj) {
			return obj instanceof CallTreeNode 
				? (CallTreeNode)obj : null;
		}

		public boolean isExpanded() {
			return expanded;
		}

		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}

		@Override
		public CallTree getRecord() {
			return record;
		}

		@Override
		public List<CallTreeKey> getKeyPath() {
			return CallTreeView.getKeyPath(this);
		}

		@Override
		public ClassDesc getClassDesc() {
			// If loadNode finds nothing, the field stays null and the lookup is repeated on the
			// next call.
			if (classInfo==null) {
				loadNode();
			}
			
			return classInfo;
		}

		@Override
		public MethodDesc getMethodDesc() {
			if (method==null) {
				loadNode();
			}
			
			return method;
		}
		
		@Override
		protected MethodMappingProvider getMappingProvider() {
			return context.getFrameContext();
		}
		
		@Override
		public AggregationLevel getAggregationLevel() {
			return context.getAggregationLevel();
		}
		
		public boolean isRepeated() {
			return repeated;
		}
		
		public void setRecord(CallTree record) {
			this.record=record;
			resetLabel();
		}
		
		public long getValue2() {
			if (record==null) {
				return 0l;
			}
			return record.getValue();
		}
		
		public long getCount() {
			if (record==null) {
				return 0l;
			}
			return record.getInvocations();
		}
		
		/**
		 * Returns the value of this node minus the values of its child nodes
		 */
		public long getSelfValue() {
			// Summary records and the root report no self value. For example, a value of 100 with
			// children of 30 and 50 gives 20. Unrecorded synthetic children subtract only their
			// inline value.
			if (record==null || record.isSummary()) {
				return 0;
			}

			long value=getRecord().getValue();

			for (int i=0,n=getChildCount();i<n;i++) {
				TreeNode each=getChildAt(i);
				if (!(each instanceof CallTreeNode)) {
					continue;
				}
				
				CallTreeNode thisChild=(CallTreeNode)each;
				
				long valueToSubtract=thisChild.isUnrecordedSynthetic()
					? thisChild.getRecord().getInlineValue()
					: thisChild.getValue2();
				
				// A negative child value is reported but still subtracted.
				if (valueToSubtract<0) {
					System.err.println("child value is negative ("+valueToSubtract+")");
				}
				
				value-=valueToSubtract;
			}

			return value;
		}
		
		public boolean matchesFrame(String methodFrame,Long classFrame,short lineNumber) {
			// classFrame is unboxed below, so callers must pass a non-null id.
			loadNode();
			if (method==null || classInfo==null || getLineNumber()!=lineNumber || 
				classInfo.getId()!=classFrame.longValue() || 
				!method.getMethodName().equals(methodFrame)) {
				return false;
			}

			// Matching has a side effect: this node is marked repeated and its label is reset, but
			// only on the first match.
			if (!repeated) {
				this.repeated=true;
				
				resetLabel();
				
				// The notification is posted to run later on the event dispatch thread, after the
				// sibling resolution that called this has returned.
				if (resolved && supportsSorting()) {
					// notify the model later on the event dispatch thread
					SwingUtilities.invokeLater(()->model.nodeChanged(CallTreeNode.this));
				}
			}
			
			return true;
		}
		
		@Override
		public void resetLabels() {
			// Only nodes that actually had a label fire nodeChanged; the reset still recurses into
			// all resettable children.
			boolean changed=label!=null;
			label=null;
			
			for (int i=0,n=getChildCount();i<n;i++) {
				TreeNode each=getChildAt(i);
				if (each instanceof ResettableNode) {
				    ((ResettableNode)each).resetLabels();
				}
			}
			
			if (changed) {
				model.nodeChanged(CallTreeNode.this);
			}
		}
		
		/**
		 * Builds the text of this node once and caches it.
		 */
		public String getCachedText() {
			// Built without resolve(), so it uses whatever descriptors are loaded at the time of
			// the first call and then never changes.
			if (cachedText==null) {
				StringBuilder result=new StringBuilder();
				appendText(result,false);
				cachedText=result.toString();
			}
			return cachedText;
		}
		
		@Override
		public String toString() {
			// A null label is replaced by resetLabel's placeholder before it is returned.
			if (label==null) {
				resetLabel();
			}
			return label;
		}

		protected boolean isTopLevelFilteredNode() {
			// A node counts as filtered when its method id is 0 and it sits directly under the
			// root.
			return record!=null && record.getMethodId()==0l && 
				getParent()!=null && getParent().getParent()==null;
		}

		protected final void appendText(StringBuilder result,boolean ignoreRepeated) {
			// Uses the method field and the view's current aggregation level. appendLabel can also
			// be called with other values.
			appendLabel(result, ignoreRepeated, method, context.getAggregationLevel());
		}

		public void appendLabel(StringBuilder result,boolean ignoreRepeated,MethodDesc method,AggregationLevel aggregationLevel) {
			// The local copy has the same value as the field; it exists so the body reads
			// classInfo without qualification.
			ClassDesc classInfo=this.classInfo;
			
			// The label cases are checked in order: labeled items, label nodes, resolved methods
			// with special class kinds, ordinary methods, then a fallback to the root label.
			if (record instanceof LabeledItem) {
				LabeledItem item=(LabeledItem)record;
				result.append(item.getName());
			} else if (record instanceof LabelNode) {
				result.append(((LabelNode)record).getLabel());
			} else if (method!=null && classInfo!=null) {
				if (classInfo.getKind()==ClassKind.UNRECORDED) {
					if ("unrecorded".equals(method.getMethodName())) {
						// The argument is true for the root or a direct child of the root.
						result.append(getContext().getRootLabel(getParent()==null || getParent().getParent()==null));
					} else {
						result.append(method.getMethodName());
					}
				} else if (classInfo.getKind()==ClassKind.FILTERED_STACK) {
					result.append(filteredCallStacksNodeLabel);
				} else {
					boolean appendSelf;
					NodeSettings settings=getSettings();
					// For example, with showSelf off, a parent of the same class and
					// ignoreRepeated false, the self value is omitted. Having no settings always
					// shows it.
					appendSelf=
						settings==null ||
						settings.isShowSelf() ||
						!isSameMethodAsParent() ||
						ignoreRepeated;

					// The total appears when settings ask for it, when a sibling repeats this
					// frame, or for plain-text export (ignoreRepeated).
					boolean appendTotal=
						(settings!=null && settings.isShowTotal()) ||
						repeated ||
						ignoreRepeated;

					// Percentages are never shown in the plain-text export.
					boolean appendPercent=settings!=null && settings.isShowPercent() && !ignoreRepeated;
					
					short lineNumber=getLineNumber();
					
					boolean mergeable=isMergeable();
					
					List prevParts=cachedParts;

					cachedParts=MethodLabelFormatter.appendMethod(
						new MethodLabelFormatter.Options().
							aggregationLevel(aggregationLevel).showSelf(appendSelf).
							showTotal(appendTotal).showPercent(appendPercent).
							mergeable(mergeable).showLineNumber(true).
							snapshotMode(context.isSnapshotMode()).
							showClassName(true).
							hasRecording(((MainWindow)context.getWindow()).getRecordingState().hasRecording()),
						result,classInfo,method,lineNumber, context.getFrameContext(),
						prevParts);
					
					// Exceptional-run nodes are coded in the line number: -4 is the current run,
					// -5 is the merged runs, and -6 through -505 are individual runs, which
					// subclasses can extend through appendExtra.
					if (showsExceptionalRuns()) {
						if (lineNumber==-4) {
							result.append(" {[");
							result.append(FrontendMessages.getMessage("current.exceptional.run.node.label"));
							result.append("]:f:(128,128,128)}");
						} else if (lineNumber==-5) {
							result.append(" {[");
							result.append(FrontendMessages.getMessage("merged.exceptional.runs.node.label"));
							result.append("]:f:(128,128,128)}");
						} else if (lineNumber>=(-505) && lineNumber<=(-6)) {
							result.append(" {[");
							result.append(FrontendMessages.getMessage("exceptional.run.node.label"));
							appendExtra(result);
							result.append("]:f:(128,128,128)}");
						}
					}
					
					CallSiteList callSites=getRecordStats();
					
					if (callSites!=null && !callSites.isEmpty()) {
						// Remote call sites, or the global showDetails flag, give the full list of
						// descriptor ids, for example "#3, #7". Otherwise only a marker part is
						// added.
						if (isRemote() || CallSiteSettings.showDetails) {
							result.append(" - ");
							
							StyledPart part=new CallSiteListPart(callSites);
							cachedParts=MethodLabelFormatter.appendPart(result,part,cachedParts,true,
								mergeable,prevParts);
							
							result.append(" {[");

							result.append(FrontendMessages.getMessage("call.sites.node.label",callSites.size()));
							result.append(StyledLabelUtil.escape(": "));
							
							for (int i=0,n=callSites.size();i<n;i++) {
								if (i>0) {
									result.append(", ");
								}
								
								int descID=CallTreeRoot.getDescriptorId(callSites.get(i));
								result.append('#');
								result.append(descID);
							}

							result.append("]:f:(128,128,128)}");
						} else {
							result.append(" - ");
							
							cachedParts=MethodLabelFormatter.appendPart(result,new CallSiteMarkerPart(),cachedParts,
								true,mergeable,prevParts);
						}
					}
				}
			} else {
				// Records without resolvable descriptors are labeled like the root.
				result.append(getContext().getRootLabel(getParent()==null || getParent().getParent()==null));
			}
		}

		/**
		 * Default is false; the flag is passed to the formatter for every part appended.
		 */
		protected boolean isMergeable() {
			return false;
		}
		
		private CallSiteList getRecordStats() {
			return record!=null ? record.getCallSites() : null;
		}

		private boolean isRemote() {
			return record!=null && record.hasRemoteCallSites();
		}

		/**
		 * Hook for subclasses to add text inside an individual exceptional-run segment; it does
		 * nothing here.
		 */
		protected void appendExtra(
			StringBuilder result) 
		{
		}
		
		protected void resetLabel() {
			// Placeholder text; subclasses may build a real label here.
			this.label="unknown";
		}

		protected String getPercentText() {
			// For example, 12.5 becomes "12,5" when the UI separator is a comma.
			return String.valueOf(getPercent()).replace('.',UiConstants.decimalSeparator);
		}

		public float getPercent() {
			// The root, skipped nodes and unrecorded synthetic nodes always show 0.
			if (record==null || isSkipped() || isUnrecordedSynthetic()) {
				return 0;
			}
			
			CallTreeNode parentOrRoot;
			NodeSettings settings=getSettings();
			
			if (settings!=null && 
				settings.getPercentageBase()==PercentageBase.PARENT) 
			{
				// With a PARENT base the parent must be a CallTreeNode.
				parentOrRoot=(CallTreeNode)parent;
			} else {
				parentOrRoot=getRootForPercent();
			}
			
			long total=parentOrRoot.getTotalCount();
			
			long childTotal=getTotal();
			float result;
			
			// An empty base or a node equal to its base shows 100.
			if (total==0 || total==childTotal) {
				result=100;
			} else {
				// Rounded to one decimal and capped at 100. For example, 37 of 300 gives
				// 1000*37/300 = 123.3, which rounds to 123, giving 12.3.
				result=Math.min(100,1f*Math.round(1000f*childTotal/total)/10);
			}
			
			return result;
		}
		
		private CallTreeNode getRootForPercent() {
			// With suspended time kept separate, percentages are relative to the topmost ancestor
			// below the root rather than to the model root.
			if (getContext().isSuspendedTimeSeparate()) {
				return getTopAncestor();
			}
			return (CallTreeNode)getModel().getRoot();
		}

		protected CallTreeNode getTopAncestor() {
			// The climb stops at the top or at the first unrecorded synthetic node, so that node
			// becomes its own base.
			if (getParent()==null || isUnrecordedSynthetic()) {
				return this;
			}
			
			return ((CallTreeNode)getParent()).getTopAncestor();
		}
		
		protected long getTotal() {
			return getRecordValue(record);
		}
		
		protected ThreadTreeModel getModel() {
			return model;
		}
		
		public CallTreeView getContext() {
			return context;
		}
		
		protected boolean supportsSorting() {
			// Re-sorting notifications are only worthwhile when the tree state is unlocked and the
			// view isn't a tree map.
			CallTreeView host=model.getHost();
			
			return !host.getTreeState().isLocked() && 
				host.getViewMode()!=TreeViewMode.TREE_MAP;
		}
		
		protected boolean isSameMethodAsParent() {
			// Only class names are compared. Cumulation classes never count as the same, and the
			// parent must be a CallTreeNode.
			if (classInfo.getKind()==ClassKind.CUMULATION_CLASS) {
				return false;
			}
			
			ClassDesc parentClass=((CallTreeNode)parent).getClassDesc();
			
			if (parentClass==null) {
				return false;
			}
			
			return classInfo.getName().equals(parentClass.getName());
		}

		private void markSiblingRepeats() {
			int n=parent.getChildCount();
			String methodName=method.getMethodName();
			
			for (int i=0;i<n;i++) {
				TreeNode each=parent.getChildAt(i);
				if (!(each instanceof CallTreeNode)) {
					continue;
				}
				
				CallTreeNode thisChild=(CallTreeNode)each;
				if (thisChild==this) {
					continue;
				}
				
				// Each matching sibling is marked repeated by matchesFrame itself, and this node
				// is marked here.
				if (thisChild.matchesFrame(methodName,classInfo.getId(),getLineNumber())) {
					repeated=true;
				}
			}
		}
		
		long getTotalCount() {
			CallTree treeRecord=getRecord();
			
			// For the root, the model's total is used when positive; otherwise the non-skipped
			// children are summed. For example, children of 40 and 60 plus a filtered top-level
			// child of 10 give 100.
			if (treeRecord==null) {
				if (model.getTotalValue()>0) {
					return model.getTotalValue();
				}
				
				if (children==null) {
					return 0;
				}

				long sum=0;
				
				for (Object obj : children) {
					CallTreeNode child=asNode(obj);
					if (child==null || child.isSkipped()) {
						continue;
					}
					
					sum+=getRecordValue(child.getRecord());
				}
				
				return sum;
			}
			
			return getRecordValue(treeRecord);
		}
		
		protected boolean isSkipped() {
			return isTopLevelFilteredNode() || 
				isUnrecordedNode();
		}

		private long getRecordValue(CallTree treeRecord) {
			// Value or invocations, following the view mode; the record must be non-null.
			return context.isValueMode() ? 
				treeRecord.getValue() : 
				treeRecord.getInvocations();
		}

		protected void loadNode() {
			// Returns immediately once a method is loaded, so descriptors are looked up at most
			// once after a success.
			if (method!=null) {
				return;
			}
			
			FrameContext frameContext=context.getFrameContext();
			
			if (record!=null && frameContext!=null) {
				method=frameContext.getMethod(record.getMethodId());

				if (method!=null) {
					classInfo=method.getClassDesc();
				}
			}
		}
		
		@Override
		public int compareTo(Object obj) {
			// Foreign objects sort after nodes, and skipped nodes sort after unskipped ones.
			if (!(obj instanceof CallTreeNode)) {
				return 1;
			}
			
			boolean skipped=isSkipped();
			CallTreeNode other=(CallTreeNode)obj;
			boolean otherSkipped=other.isSkipped();
			
			if (skipped && !otherSkipped) {
				return 1;
			} else if (!skipped && otherSkipped) {
				return -1;
			}

			boolean useValue=context.isValueMode();
			
			// The arguments are reversed to give descending order. For example, this 50 against
			// other 80 gives compare(80, 50) = 1, so this sorts later. Long.compare only returns
			// -1, 0 or 1, so the int cast keeps the sign. Both records must be non-null.
			long difference=
				Long.compare(useValue ? other.record.getValue() : other.record.getInvocations(),
						useValue ? record.getValue() : record.getInvocations());
			
			if (difference!=0) {
				return (int)difference;
			}
			
			return compareNodes(other);
		}

		protected int compareNodes(CallTreeNode other) {
			loadNode();
			other.loadNode();

			// Ties are broken by class name, method name, then signature; missing descriptors
			// count as equal.
			if (classInfo==null || other.classInfo==null) {
				return 0;
			}
			
			int diff=classInfo.getName().compareTo(other.classInfo.getName());
			if (diff!=0) {
				return diff;
			}
			
			if (method==null || other.method==null) {
				return 0;
			}
			
			diff=method.getMethodName().compareTo(other.method.getMethodName());
			if (diff!=0) {
				return diff;
			}
			
			diff=method.getMethodSignature().compareTo(other.method.getMethodSignature());
			if (diff!=0) {
				return diff;
			}
			
			return 0;
		}
		
		@Override
		public short getLineNumber() {
			return record!=null 
				? record.getLineNumber() : 0;
		}
		
		@Override
		public SessionConfig getSessionConfig() {
			MainWindow mainWindow=(MainWindow)(context.getWindow());
			return mainWindow.getSessionConf();
		}
		
		@Override
		public MethodResolver getMethodResolver() {
			return context.getFrameContext();
		}
		
		@Override
		protected Icon createIcon() {
			// The icon sources are checked in order: an icon from a labeled item, moved stacks, an
			// insight icon from the view, then the shared renderer.
			if (record instanceof LabeledItem) {
				LabeledItem item=(LabeledItem)record;
				Icon result=item.getIcon();
				if (result!=null) {
					return result;
				}
			}

			if (hasMovedStacks()) {
				return TreeIcons.MOVED_STACKS;
			}
			
			Icon insightIcon=getContext().getInsightIcon(this);
			if (insightIcon!=null) {
				return insightIcon;
			}

			return renderer.getIcon(getClassDesc(),
				getMethodDesc(),getAggregationLevel(),showsExceptionalRuns(),
				isDeferredNode(),
				getLineNumber(),record,getMappingProvider());
		}

		public boolean hasMovedStacks() {
			return record instanceof MergedCallTree && 
				((MergedCallTree)record).getMovedValue()>0;
		}

		public boolean hasRecursions() {
			return record instanceof MergedCallTree && 
				((MergedCallTree)record).getRecursionCount()>0;
		}

		public boolean hasMergedStacks() {
			// A single stack isn't a merge, so more than one is required.
			return record instanceof MergedCallTree && 
				((MergedCallTree)record).getMergedStackCount()>1;
		}

		private boolean isSuspendedRecord() {
			return record instanceof AsyncNode && 
				((AsyncNode)record).isSuspended();
		}

		public boolean isSuspendedTime() {
			// Reads the field directly, so it is false until descriptors have been loaded.
			return classInfo!=null && 
			classInfo.getKind()==ClassKind.SYNTHETIC_NODE &&
			LineKind.forLineNumber(getLineNumber())==LineKind.SUSPENDED_TIME;
		}

		public boolean isAsyncExecution() {
			return classInfo!=null && 
				classInfo.getKind()==ClassKind.SYNTHETIC_NODE &&
				LineKind.forLineNumber(getLineNumber())==LineKind.ASYNC_EXECUTION;
		}
		
		@Override
		protected boolean isNodeDataEnabled() {
			return model!=null && model.isNodeDataEnabled();
		}
		
		@Override
		public boolean isExpandable() {
			return CallTree.isExpandable(getRecord());
		}

		@Override
		protected String getValueName() {
			return "value";
		}

		@Override
		public void collectAttributes(Map<String, String> storage) {
			super.collectAttributes(storage);
		
			CallTree treeRecord=getRecord();
			if (treeRecord!=null) {
				// Value, count, self, line and percent attributes are only written for unrecorded
				// nodes, filtered nodes (method id 0) or nodes with a known class.
				boolean appendNotAgent=treeRecord instanceof UnrecordedCallTree || 
					treeRecord.getMethodId()==0 || getClassDesc()!=null;

				if (appendNotAgent) {
					if (context.isValueMode()) {
						storage.put(getValueName(),String.valueOf(getValue2()));
					}

					storage.put("count",String.valueOf(treeRecord.getInvocations()));

					// The system property zendeno.legacySelfName switches the tag prefix from
					// "self" to "inherent".
					addSelfValue(storage,legacySelfName ? "inherent" : "self");

					short lineNumber=getLineNumber();
					storage.put("lineNumber",String.valueOf(lineNumber==0?-1:lineNumber));

					storage.put("percent",getPercentText());
				}

				if (treeRecord instanceof AsyncNode) {
					AsyncNode asyncNode=(AsyncNode)treeRecord;
					if (asyncNode.getInlineValue()>0 && context.isValueMode()) {
						storage.put(getValueName()+"Inline",String.valueOf(asyncNode.getInlineValue()));
					}

					if (asyncNode.getInlineCount()>0) {
						storage.put("countInline",String.valueOf(asyncNode.getInlineCount()));
					}

					if (asyncNode.isInlineMaxOnly()) {
						storage.put("inlineMaxOnly","true");
					}

					if (asyncNode.getSemanticCount()>0) {
						storage.put("countSemantic",String.valueOf(asyncNode.getSemanticCount()));
					}

					if (asyncNode.isSuspended()) {
						storage.put("suspend",String.valueOf(true));
					}
				}
				
				StringBuilder serializedCallSites=new StringBuilder();
				
				CallSiteList callSites=treeRecord.getCallSites();
				// Descriptor ids are joined with commas, for example "3,7".
				if (callSites!=null && callSites.size()>0) {
					for (int i=0;i<callSites.size();i++) {
						if (i>0) {
							serializedCallSites.append(",");
						}
						
						int descID=CallTreeRoot.getDescriptorId(callSites.get(i));
						serializedCallSites.append(descID);
					}
					storage.put("callSites",serializedCallSites.toString());
					
					if (treeRecord.hasRemoteCallSites()) {
						storage.put("remoteCallSites",String.valueOf(true));
					}
				}
				
				if (treeRecord instanceof LabeledItem) {
					((LabeledItem)treeRecord).collectAttributes(storage);
				}
				
				if (treeRecord instanceof UnrecordedCallTree) {
					storage.put("unrecorded",Boolean.TRUE.toString());
				} else if (treeRecord.getMethodId()==0) {
					storage.put("filtered",Boolean.TRUE.toString());
				}
			}

			// Checked outside the null guard because instanceof is false for a null record.
			if (getRecord() instanceof MergedCallTree) {
				MergedCallTree mergedRecord=(MergedCallTree)getRecord();

				int numRecursions=mergedRecord.getRecursionCount();
				if (numRecursions>0) {
					storage.put("recursions",String.valueOf(numRecursions));
				}
				
				int numMergedStacks=mergedRecord.getMergedStackCount();
				if (numMergedStacks>1) {
					storage.put("mergedStacks",String.valueOf(numMergedStacks));
				}
				
				if (mergedRecord.getMovedValue()>0) {
					storage.put("moved"+StringUtil.capitalize(getValueName()),
							String.valueOf(mergedRecord.getMovedValue()));
				}

				if (mergedRecord.getMovedCount()>0) {
					storage.put("movedCount",
							String.valueOf(mergedRecord.getMovedCount()));
				}
			}
		}

		protected void addSelfValue(Map<String, String> storage,String selfTagName) {
			// Snapshot mode omits the self value. The key is the prefix plus the capitalized value
			// name.
			if (!isSnapshotMode()) {
				storage.put(selfTagName+StringUtil.capitalize(getValueName()),String.valueOf(getSelfValue()));
			}
		}
		
		/**
		 * Top-level nodes are reported as hotspots in snapshot mode.
		 */
		@Override
		public String getType() {
			// Applies to nodes directly under the root. getParent() must be non-null here.
			if (getParent().getParent()==null && isSnapshotMode()) {
				return "hotspot";
			}
			
			return super.getType();
		}
		
		private boolean isSnapshotMode() {
			return model.getHost().isSnapshotMode();
		}

		public String getTooltip() {
			// The tooltip sources are checked in order: labeled description, deferred-operations
			// line, reached split cap, then truncated traces. Null means no tooltip.
			if (record instanceof LabeledItem) {
				return ((LabeledItem)record).getDescription();
			}
			if (record!=null && LineKind.DEFERRED_OPERATIONS.getLineNumber()==record.getLineNumber()) {
				return context.getDeferredOperationsTooltip();
			}

			if (classInfo!=null && classInfo.isSplitCapReached()) {
				String tooltip=FrontendMessages.getMessage("call.tree.split.cap.description");
				boolean hasRecording=((MainWindow)getContext().getWindow()).getRecordingState().hasRecording();
				
				// The reset hint is only included when no recording is active.
				return GuiUtils.wrapInDiv(400,tooltip+
						GuiUtils.doubleLineBreak()+
						(hasRecording ? "" : FrontendMessages.getMessage("reset.call.tree.split.cap",
								"As a convenience, you can <b>reset the splitting cap counters</b> with the hyperlink to the left in order to record more splits separately right away.")+
								GuiUtils.doubleLineBreak())+
						FrontendMessages.getMessage("increase.call.tree.split.cap.description"));
			}

			if (classInfo!=null && classInfo.getKind()==ClassKind.TRUNCATED_TRACES) {
				return GuiUtils.wrapInDiv(450,getContext().getTruncatedTracesTooltip());
			}

			
			return null;
		}

		public boolean isThreadRunHotspot() {
			// A node qualifies only when it is top level, not a cumulation class, a run()V method
			// from a known package, and its self value exceeds 2% of its own total. For example, a
			// total of 1000 needs a self value above 20.
			if (!isTopLevel()) {
				return false;
			}
			
			MethodDesc frame=getMethodDesc();
			ClassDesc clazz=getClassDesc();
			
			if (clazz==null || frame==null) {
				return false;
			}
			
			if (clazz.getKind()==ClassKind.CUMULATION_CLASS) {
				return false;
			}
			
			return frame.getMethodName().equals("run") && 
				frame.getMethodSignature().equals("()V") &&
				isFromKnownPackage() &&
				getSelfValue() > getTotalCount()*0.02;
		}

		private boolean isFromKnownPackage() {
			CallTreeView ctx=getContext();
			SessionConfig sessionConf=getSessionConfig();
			// A class counts as known if the session filters include it or the view doesn't treat
			// it as filtered.
			return sessionConf.getFilterSettings().isIncluded(
				classInfo.getName(),
				ctx.getFrameContext().getClassLoaderContext()) ||
				!ctx.isFilteredClass(classInfo.getName());
		}
		
		@Override
		public boolean isHighlighted() {
			return context.isHighlighted(this);
		}

		protected boolean appendAttributes(StringBuilder result) {
			// Merged records delegate to appendRecursionDetails, which returns true here;
			// subclasses can override both.
			if (getRecord() instanceof MergedCallTree) {
				MergedCallTree mergedRecord=(MergedCallTree)getRecord();

				return appendRecursionDetails(result,mergedRecord);
			}
			
			return true;
		}

		protected boolean appendRecursionDetails(StringBuilder result,MergedCallTree mergedRecord) {
			return true;
		}
		
		@Override
		public String getText(TreePath path) {
			// Split JavaScript nodes copy their function locations, one per line.
			if (isSplitJavaScript()) {
				String name=getMethodDesc().getMethodName();
				return ((MainWindow)getContext().getWindow()).getJavaScriptFunctions().getLocations(name).
					stream().map(Object::toString).collect(Collectors.joining("\n"));
			}

			StringBuilder result=new StringBuilder();
			// The ignoreRepeated flag gives self and total without the percentage, then the markup
			// is stripped.
			appendText(result,true);
			return StyledLabelUtil.toPlainText(result.toString());
		}

		private boolean isSplitJavaScript() {
			ClassDesc classInfo=getClassDesc();
			return classInfo!=null && 
				classInfo.getKind()==ClassKind.SPLIT_JAVA_SCRIPT;
		}

		@Override
		public AnimationType getAnimationType(TreePath path) {
			return isSplitJavaScript() ? 
				AnimationType.JAVA_SCRIPT_STACKTRACE : 
				AnimationType.PLAIN;
		}
		
		public boolean hasChildren() {
			// Resolving loads the method; a missing, special or virtual method never reports
			// children.
			resolve();
			
			if (method  ==null || 
				method.isSpecial() ||
				method.isVirtual()) 
			{
				return false;
			}
			
			return !isLeaf() && record.getChildCount()>0;
		}

		public boolean isLeafRecord() {
			// Merged records count as leaves only without moved value; any other non-null record
			// counts as a leaf.
			if (record instanceof MergedCallTree) {
				MergedCallTree treeRecord=(MergedCallTree)record;
				return treeRecord.getMovedValue()==0;
			}
			return record!=null;
		}

		protected boolean isUnrecordedSynthetic() {
			return context.isSuspendedTimeSeparate() && isSyntheticSuspended();
		}

		protected boolean isSyntheticSuspended() {
			ClassDesc classInfo=getClassDesc();
			if (classInfo==null) {
				return false;
			}
			
			return isSuspendTimeNode(classInfo,getLineNumber());
		}
		
		/**
		 * Only synthetic class kinds can be suspension nodes; the line number's kind decides.
		 */
		public static boolean isSuspendTimeNode(ClassDesc classInfo,short lineNumber) {
			if (classInfo.getKind()==ClassKind.SYNTHETIC_NODE) {
				LineKind kind=LineKind.forLineNumber(lineNumber);
				return kind.isSuspension();
			}
			
			return false;
		}

		public boolean isDeferredNode() {
			ClassDesc result=getEffectiveMethod();
			
			return result!=null && result.isDeferred();
		}

		private ClassDesc getEffectiveMethod() {
			// At METHOD aggregation the node's own class is used; otherwise the formatter's
			// effective class is used when it returns one.
			ClassDesc result=classInfo;
			if (getAggregationLevel()!=AggregationLevel.METHOD) {
				ClassDesc methodResult=MethodLabelFormatter.
					getEffectiveClass(method,getMethodResolver());
				if (methodResult!=null) {
					result=methodResult;
				}
			}
			return result;
		}
		
		public boolean isMergedPair() {
			ClassDesc classDesc=getClassDesc();
			// Both the node's class and its effective class must be merged pairs.
			return classDesc!=null && 
				classDesc.isMergedPair() && 
				getEffectiveMethod().isMergedPair();
		}

		public boolean isUnrecordedNode() {
			ClassDesc classDesc=getClassDesc();
			return classDesc!=null &&
				classDesc.getKind()==ClassKind.UNRECORDED;
		}
}
