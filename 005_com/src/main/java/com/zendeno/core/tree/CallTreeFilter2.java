/*
 * Builds a filtered copy of a call tree. attach walks the source tree depth first with a visitor
 * that decides, node by node, whether to copy the node under the current output node or to fold
 * its data into that node. Each decision combines per-method filter actions with the source
 * parent's state. The actions come from the filter rules, the class and method view filters and
 * the class trace mode, and are cached by method id. A stack of snapshots, pushed in preVisit and
 * popped in postVisit, returns the output position to the parent when leaving a copied node. With
 * expandLeaves, nodes with own time are kept, the tree is mapped through NodeMapper before and
 * after filtering, and the mode handler learns which output node each source node ended in.
 */
package com.zendeno.core.tree;

import com.zendeno.agent.util.MatchOptions;
import com.zendeno.agent.util.MatchOptions.Options;
import com.zendeno.agent.util.collections.SampleList;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FilterAction;
import com.zendeno.core.model.FilterAction.FilterRule;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.util.collections.primitive.Cache;
import com.zendeno.core.util.collections.primitive.NodeMap;

public class CallTreeFilter2 extends TreeVisitor {
   private static final String JSP_SERVICE_METHOD = "_jspService";
   /**
    * JVM descriptors for a method taking an HttpServletRequest and an HttpServletResponse and
    * returning void, in the javax and jakarta namespaces.
    */
   private static final String JSP_SERVICE_DESC_JAVAX = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
   private static final String JSP_SERVICE_DESC_JAKARTA = "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V";
   private static final int MINIMUM_SHOWN_TYPE = 50;
   /**
    * Output node under which the next copied source node is added; it starts at rootNode, moves
    * down when a node is copied and moves back in restoreNode.
    */
   private CallTreeNode2 currentNode;
   private final CallTreeNode2 rootNode;
   private final boolean collapseEnabled;
   private final FilterLevel filterSettings;
   private final Iterable<? extends FilterRule> filterRules;
   private final ViewFilter classFilter;
   private final ViewFilter methodFilter;
   private final SnapshotView classLookup;
   private final NodeMapper modeHandler;
   /**
    * One Snapshot per source node on the current path, so during visitNode the top holds the
    * parent's entry.
    */
   private SampleList<Snapshot> stateStack = new SampleList<Snapshot>();
   /**
    * Filter results per method id, so the rule and view-filter matching runs once per method in
    * each attach call.
    */
   private Cache<NodeState> stateCache = new NodeMap<NodeState>();
   private final boolean recordSamples;
   private final boolean expandLeaves;
   /**
    * The first node visited is the source root, which is represented by rootNode itself rather
    * than copied.
    */
   private boolean firstVisit = true;

   /**
    * The output root reuses the input root's method id and line number, and the visitor adds
    * everything below it; without expandLeaves the source is visited unmapped and modeHandler goes
    * straight to the visitor.
    */
   public static CallTreeNode2 attach(CallTreeNode2 ptr, SnapshotView classLookup, boolean collapseEnabled, FilterLevel filterSettings, Iterable<? extends FilterRule> factory, ViewFilter classFilter, ViewFilter viewFilter, NodeMapper modeHandler, boolean recordSamples, boolean expandLeaves) {
      NodeMapper firstMapper = NodeMapper.IDENTITY;
      NodeMapper secondMapper = modeHandler;
      NodeMapper thirdMapper = NodeMapper.IDENTITY;
      // With a non-identity modeHandler all three stages use parent-map mappers; with the identity
      // handler the pre-mapping uses IDENTITY.
      if (expandLeaves) {
         if (modeHandler != NodeMapper.IDENTITY) {
            firstMapper = NodeMapper.forParentMap();
            thirdMapper = NodeMapper.forParentMap();
            secondMapper = NodeMapper.forParentMap();
         }

         ptr = TreeUtils.mapTree(ptr, firstMapper, false);
      }

      CallTreeNode2 n = ptr.createNode(ptr.getMethodId(), ptr.getLineNumber());
      CallTreeFilter2 visitor = new CallTreeFilter2(classLookup, collapseEnabled, filterSettings, factory, n, classFilter, viewFilter, secondMapper, recordSamples, expandLeaves);
      ptr.accept(visitor);
      if (expandLeaves) {
         // After filtering, the result is mapped again; for a non-identity handler each output
         // node then reports its children under the chained mappers to modeHandler, and this
         // happens in postVisit, so a subtree is reported before its parent.
         n = TreeUtils.mapTree(n, thirdMapper, true);
         if (modeHandler != NodeMapper.IDENTITY) {
            NodeMapper chain = NodeMapper.chain(thirdMapper, secondMapper, firstMapper);
            n.accept(new TreeVisitor() {
               public void propagateMode(CallTreeNode2 node) {
                  for (CallTreeNode2 child : chain.childrenOf(node)) {
                     modeHandler.recordChild(child, node);
                  }

               }

               @Override
               public void postVisit(Object o) {
                  this.propagateMode((CallTreeNode2)o);
               }
            });
         }
      }

      return n;
   }

   private CallTreeFilter2(SnapshotView classLookup, boolean collapseEnabled, FilterLevel filterSettings, Iterable<? extends FilterRule> factory, CallTreeNode2 n, ViewFilter classFilter, ViewFilter viewFilter, NodeMapper modeHandler, boolean recordSamples, boolean expandLeaves) {
      this.collapseEnabled = collapseEnabled;
      this.filterSettings = filterSettings;
      this.filterRules = factory;
      this.currentNode = n;
      this.rootNode = n;
      this.classFilter = classFilter;
      this.methodFilter = viewFilter;
      this.classLookup = classLookup;
      this.modeHandler = modeHandler;
      this.recordSamples = recordSamples;
      this.expandLeaves = expandLeaves;
   }

   public boolean visitNode(CallTreeNode2 node) {
      Snapshot snapshot;
      if (this.firstVisit) {
         this.firstVisit = false;
         // The root gets a null frame and all-PROFILED actions, and its snapshot has a null node,
         // so popping it never moves currentNode; the root is not passed to modeHandler.
         snapshot = new Snapshot(new NodeState(null, FilterAction.PROFILED, FilterAction.PROFILED, FilterAction.PROFILED), null);
      } else {
         // This is the state of the source parent, whether or not that parent was copied.
         NodeState parentState = this.stateStack.isEmpty() ?  null : this.stateStack.peek().state;
         NodeState state = this.stateFor(node.getMethodId());
         // forceShow lets a COMPACT node be copied. It stays true under the root or an unknown
         // method and is false when the parent's action is not PROFILED. Under a payload-class
         // parent it needs that parent's method name to start with "R1:" or "C1:", and under other
         // known classes it needs a non-payload trace mode.
         boolean forceShow = true;
         if (parentState != null && parentState.frame != null) {
            MethodDescriptor2 m = parentState.frame;
            if (parentState.action != FilterAction.PROFILED) {
               forceShow = false;
            } else if (m.getClassInfo() != null) {
               if (m.getClassInfo().getTraceMode() == NodeKind.PAYLOAD_CLASS) {
                  forceShow = m.getMethodName() != null && (m.getMethodName().startsWith("R1:") || m.getMethodName().startsWith("C1:"));
               } else {
                  forceShow = !isPayloadType(m.getClassInfo().getTraceMode());
               }
            }
         }

         // The line info picks the detailed or plain action for this method.
         FilterAction action = state.actionFor(node.getLineNumber());
         boolean show = action == FilterAction.PROFILED || action == FilterAction.COMPACT && forceShow;
         if (show) {
            // A node whose parent has no frame, such as a child of the root, is kept when COMPACT
            // only if some descendant would be profiled.
            show = parentState != null && parentState.frame != null || action == FilterAction.PROFILED || this.hasProfiledDescendant(node, false);
         }

         if (!show && this.expandLeaves && isTerminal(node)) {
            show = true;
         }

         if (show) {
            snapshot = new Snapshot(state, this.currentNode);
            this.currentNode = this.currentNode.addChild(node, false, CallTreeNode2.FACTORY);
         } else {
            // Hidden nodes directly under the output root are dropped without merging; elsewhere
            // their data joins the current output node, and with recordSamples their value and
            // call count are added too.
            if (this.currentNode != this.rootNode) {
               this.currentNode.mergeFrom(node);
               if (this.recordSamples) {
                  this.currentNode.addValues(node.getValue(), node.getCallCount());
               }
            }

            // A null node makes restoreNode leave currentNode alone, so this hidden node's
            // children are judged under the same output node.
            snapshot = new Snapshot(state, null);
         }

         // Reports where this source node ended up: its own copy, or the node it was folded into.
         this.modeHandler.recordChild(node, this.currentNode);
      }

      this.stateStack.push(snapshot);
      return true;
   }

   private static boolean isTerminal(CallTreeNode2 node) {
      // Example: a node with 10 calls whose children total 7 calls has calls of its own, so it
      // counts as terminal even with children.
      return node.getChildCount() == 0 || node.getCallCount() > node.getChildCallCount() || node.getValue() > node.getChildValue();
   }

   /**
    * Depth-first search that returns at the first child with a known method that is profiled
    * itself or lies below a profiled node on this path. Example: child A is COMPACT and grandchild
    * B is PROFILED, so B yields true.
    */
   private boolean hasProfiledDescendant(CallTreeNode2 node, boolean parentIsProfiled) {
      if (node != null) {
         for(int i = 0; i < node.getChildCount(); ++i) {
            CallTreeNode2 child = node.getChildAt(i);
            NodeState childState = this.stateFor(child.getMethodId());
            boolean isProfiled = parentIsProfiled || childState.actionFor(child.getLineNumber()) == FilterAction.PROFILED;
            if (childState.frame != null && isProfiled || this.hasProfiledDescendant(child, isProfiled)) {
               return true;
            }
         }
      }

      return false;
   }

   private NodeState stateFor(long key) {
      NodeState state = this.stateCache.get(key);
      if (state == null) {
         MethodDescriptor2 m = this.classLookup.getMethod(key);
         if (m != null) {
            // The plain action passes explicit false. The detailed action passes explicit true, so
            // with collapseEnabled any non-IGNORED classification becomes PROFILED before the view
            // filters. The third action passes true as the third argument, which classifyFrame
            // reads as forChildren and the view filter as the compactor flag.
            state = new NodeState(m, this.resolveFilter(m, false, false, true, this.collapseEnabled, false), this.resolveFilter(m, false, false, true, this.collapseEnabled, true), this.resolveFilter(m, false, true, true, this.collapseEnabled, false));
         } else {
            // Unknown method ids are treated as fully profiled but keep a null frame, which
            // hasProfiledDescendant never counts.
            state = new NodeState(null, FilterAction.PROFILED, FilterAction.PROFILED, FilterAction.PROFILED);
         }

         this.stateCache.put(key, state);
      }

      return state;
   }

   public void restoreNode(CallTreeNode2 node) {
      // Pops the snapshot pushed for this node; only copied nodes stored an output node to return
      // to.
      Snapshot state = this.stateStack.pop();
      if (state.node != null) {
         this.currentNode = state.node;
      }

   }

   /**
    * An IGNORED classification is returned as is. Otherwise any non-PROFILED view-filter result
    * overrides it. Example: COMPACT with a PROFILED view result stays COMPACT; COMPACT with
    * PROFILED_VIEW_FILTER_EXPLICIT becomes PROFILED.
    */
   private FilterAction resolveFilter(MethodDescriptor2 m, boolean forChildren, boolean forCompactor, boolean onlyExactlyOne, boolean collapse, boolean explicit) {
      FilterAction result = this.classifyFrame(m, forChildren, forCompactor, onlyExactlyOne, collapse);
      if (result != FilterAction.IGNORED) {
         if (explicit && collapse) {
            result = FilterAction.PROFILED;
         }

         FilterAction viewFilterAction = this.resolveClassFilter(m, forCompactor);
         if (viewFilterAction != FilterAction.PROFILED) {
            if (viewFilterAction == FilterAction.PROFILED_VIEW_FILTER_EXPLICIT) {
               return FilterAction.PROFILED;
            } else {
               return viewFilterAction;
            }
         } else {
            return result;
         }
      } else {
         return result;
      }
   }

   /**
    * The method filter is consulted only when the class filter did not ignore the frame, and a
    * non-PROFILED method result takes precedence over the class result.
    */
   private FilterAction resolveClassFilter(MethodDescriptor2 m, boolean isCompactor) {
      FilterAction classAction = this.applyFilter(m, isCompactor, this.classFilter);
      if (classAction != FilterAction.IGNORED) {
         FilterAction methodAction = this.applyFilter(m, isCompactor, this.methodFilter);
         if (methodAction != FilterAction.PROFILED) {
            return methodAction;
         }
      }

      return classAction;
   }

   /**
    * A missing filter, method or class info, or a native-library class, gives PROFILED; matching
    * uses the outer class.
    */
   private FilterAction applyFilter(MethodDescriptor2 m, boolean isCompactor, ViewFilter filter) {
      if (filter != null && m != null) {
         ClassInfo c = m.getClassInfo();
         if (c != null && !c.isNativeLibrary()) {
            c = c.getOuterClass();
            String className = null;
            // Trace modes ordered below 50 match by class name, and cumulation classes by the
            // class found for the class id or else the method name. Any other mode has no name and
            // yields COMPACT for compactor lookups, PROFILED otherwise.
            if (c.getTraceMode().getOrder() < 50) {
               className = c.getClassName();
            } else if (c.getTraceMode() == NodeKind.CUMULATION_CLASS) {
               ClassInfo cumulationClass = this.classLookup.findClassInfo(m.getClassId());
               if (cumulationClass != null) {
                  className = cumulationClass.getOuterClass().getClassName();
               } else {
                  className = m.getMethodName();
               }
            }

            if (className != null) {
               // The view filter matches at FilterLevel.NONE, with wildcards as the filter allows.
               return FilterAction.match(filter.getDefinitions(), className, FilterLevel.NONE, new Options(filter.isWildcardEnabled(), false), true);
            }

            return isCompactor ? FilterAction.COMPACT : FilterAction.PROFILED;
         }
      }

      return FilterAction.PROFILED;
   }

   private FilterAction classifyFrame(MethodDescriptor2 m, boolean forParent, boolean forChildren, boolean forSingleFrame, boolean collapseJava) {
      // A method or class that is unknown gives COMPACT, and native, cumulation, synthetic and
      // truncated-trace classes give PROFILED.
      if (m != null && m.getClassInfo() != null) {
         ClassInfo c = m.getClassInfo();
         if (!c.isNativeLibrary() && c.getTraceMode() != NodeKind.CUMULATION_CLASS && c.getTraceMode() != NodeKind.SYNTHETIC_NODE && c.getTraceMode() != NodeKind.TRUNCATED_TRACES) {
            // In forChildren mode, proxies, JSP classes when collapsing, and payload types other
            // than recorded payloads are compacted.
            if (forChildren && (isProxyClass(c.getClassName()) || collapseJava && c.getTraceMode() == NodeKind.JSP || !isRecordedPayload(m) && isPayloadType(c.getTraceMode()))) {
               return FilterAction.COMPACT;
            } else if (forSingleFrame && isProxyClass(c.getClassName()) && (!c.hasFullName() || m.getMethodName() == null || m.getMethodName().startsWith("<"))) {
               return FilterAction.COMPACT;
            } else {
               FilterAction action = null;
               boolean isCompactable = false;
               String frameName = m.getMethodName();
               if (c.getTraceMode() == NodeKind.CUMULATION_CLASS) {
                  action = this.classifyName(frameName, true);
                  if (action == FilterAction.PROFILED) {
                     FilterAction secondAction = this.classifyName(frameName, false);
                     isCompactable = secondAction != FilterAction.PROFILED;
                  }
               } else if (!isPayloadType(c.getTraceMode()) && c.getTraceMode() != NodeKind.SPLIT_UNFILTERED_CLASS) {
                  // The servlet entry method of a JSP class is always profiled, whatever the rules
                  // say.
                  if ("_jspService".equals(frameName) && ("(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V".equals(m.getMethodSignature()) || "(Ljakarta/servlet/http/HttpServletRequest;Ljakarta/servlet/http/HttpServletResponse;)V".equals(m.getMethodSignature()))) {
                     action = FilterAction.PROFILED;
                  } else {
                     action = this.classifyName(c.getClassName(), true);
                     if (action == FilterAction.PROFILED) {
                        // The first call may return PROFILED only because the name is path-like or
                        // a proxy; this second call applies the rules alone, and a different
                        // result marks the frame compactable.
                        FilterAction secondAction = this.classifyName(c.getClassName(), false);
                        isCompactable = secondAction != FilterAction.PROFILED;
                     }
                  }
               } else {
                  action = FilterAction.PROFILED;
               }

               // A compactable frame is compacted unless forParent is set, the method is pinned or
               // the class has a full name.
               if (!forParent && action == FilterAction.PROFILED && isCompactable && !m.isPinned() && !c.hasFullName()) {
                  return FilterAction.COMPACT;
               } else {
                  return action;
               }
            }
         } else {
            return FilterAction.PROFILED;
         }
      } else {
         return FilterAction.COMPACT;
      }
   }

   private FilterAction classifyName(String name, boolean canBeCompact) {
      if (canBeCompact) {
         // names without dots that start with a slash are always shown
         boolean isPathName = name.indexOf(46) == -1 && name.indexOf(47) == 0;
         if (isPathName) {
            return FilterAction.PROFILED;
         }
         if (isProxyClass(name)) {
            return FilterAction.PROFILED;
         }
      }

      // Everything else is decided by the rules at the configured filter level.
      return FilterAction.match(this.filterRules, name, this.filterSettings, MatchOptions.DEFAULT, false);
   }

   private static boolean isProxyClass(String className) {
      return className.startsWith("$Proxy") || className.startsWith("com.sun.proxy.") || className.startsWith("jdk.proxy");
   }

   private static boolean isRecordedPayload(MethodDescriptor2 m) {
      String methodName = m.getMethodName();
      ClassInfo c = m.getClassInfo();
      // Example: a payload-class method named "C1:a1" qualifies, while "C1:a2" or "R1:a1" does
      // not.
      return c != null && c.getTraceMode() == NodeKind.PAYLOAD_CLASS && methodName != null && methodName.startsWith("C1:") && methodName.charAt(methodName.length() - 1) == '1';
   }

   private static boolean isPayloadType(NodeKind type) {
      return type == NodeKind.PAYLOAD_CLASS || type == NodeKind.SPLIT_FILTERED_CLASS || type == NodeKind.SPLIT_JAVA_SCRIPT;
   }

   /**
    * Every source node is popped here, including hidden ones, keeping the stack aligned with the
    * path.
    */
   @Override
   public void postVisit(Object o) {
      this.restoreNode((CallTreeNode2)o);
   }

   /**
    * visitNode always returns true, so every source node is visited, including those below hidden
    * nodes.
    */
   @Override
   public boolean preVisit(Object o) {
      return this.visitNode((CallTreeNode2)o);
   }

   /**
    * State of a source node, read by its children, plus the output node to return to, or null when
    * nothing needs restoring.
    */
   private static class Snapshot {
      private final NodeState state;
      CallTreeNode2 node;

      public Snapshot(NodeState state, CallTreeNode2 node) {
         this.state = state;
         this.node = node;
      }
   }

   /**
    * Filter results for one method: frame is null for unknown ids, plainAction and detailedAction
    * serve line-dependent choices, and action is the compactor-mode result read when deciding
    * forceShow.
    */
   private static class NodeState {
      MethodDescriptor2 frame;
      private FilterAction plainAction;
      private FilterAction detailedAction;
      FilterAction action;

      public NodeState(MethodDescriptor2 frame, FilterAction plainAction, FilterAction detailedAction, FilterAction action) {
         this.frame = frame;
         this.plainAction = plainAction;
         this.detailedAction = detailedAction;
         this.action = action;
      }

      public FilterAction actionFor(short lineInfo) {
         return CallTreeNode2.isDetailed(lineInfo) ? this.detailedAction : this.plainAction;
      }
   }
}
