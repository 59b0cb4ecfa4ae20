/*
 * Groups nodes that have several parents so that a tree layout can handle them. buildSubtrees
 * looks at each node with more than one incoming edge. It keys all of that node's predecessors
 * under its first parent in subtreeMap, and it hides every predecessor except that first parent
 * through the EdgeCollector. If the first parent has no parent of its own, a dummy node is added
 * as a common parent. wrapPlacer wraps a placer in WrappingPlacer, whose SubtreePlacer does the
 * group work. Its preProcess briefly shows a group, places it around its parent, and caches the
 * group's shape and root shift in cachedPoints and offsets. Its applyOffsets later shows all
 * nodes, moves the members to absolute positions and rebuilds their bends and labels.
 * computeBounds measures a group, and cleanUp reverses the grouping after the layout.
 */
package app.codec;

import app.algo.GraphChecks;
import app.base.Config;
import app.base.Edge;
import app.base.EdgeCursor;
import app.base.EdgeList;
import app.base.EdgeMarks;
import app.base.Node2;
import app.base.NodeCursor;
import app.base.NodeMarks;
import app.base.NodePredicate;
import app.base.NodeStack;
import app.base.PointList;
import app.geom.Point2;
import app.geom.Rect2;
import app.layout.DecodeContext;
import app.layout.EdgeLabel;
import app.layout.FrameFlags;
import app.layout.LabelKeys;
import app.layout.LayoutKeys;
import app.layout.NodeLayout;
import app.layout.NodeMargins;
import app.layout.Sizing;
import app.layout.data.Messages2;
import app.util.EdgeCollector;
import app.util.FlagArrayFactory;
import app.util.ListSorter;
import app.util.ObjectMapper;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One instance serves one layout run. The constructor groups the graph at once, and cleanUp must
 * run afterwards to show hidden nodes again, remove the dummy node and restore the node-id
 * provider.
 */
class SubtreeLayouter {
	/**
	 * Maps the first parent of a multi-parent node to a NodeStack of all that node's predecessors,
	 * the first parent included. Each root is stored at most once.
	 */
	private final Map subtreeMap;
	/**
	 * Every predecessor of a multi-parent node, group roots included. isInSubtree reads it, and
	 * every group root is therefore in it.
	 */
	private final Set subtreeNodes;
	/**
	 * Does all hiding and unhiding, so hiddenNodes and unhideAll reflect only what this class hid.
	 */
	private final EdgeCollector context;
	/**
	 * Marks with TRUE each node met while buildSubtrees walked graph.nodes(). resolveAnchor treats
	 * any node without this mark as one added later.
	 */
	private final Map visited;
	/**
	 * Shape state of each group root, computed in SubtreePlacer.preProcess.
	 * WrappingPlacer.layoutSubtree returns it in preference to the placer's own shape provider.
	 */
	private final HashMap cachedPoints;
	/**
	 * Shift applied to each group root when its group is placed. getOffset returns ORIGIN for
	 * roots without an entry.
	 */
	private final Map offsets;
	/**
	 * Node-id provider that buildSubtrees replaced with an overlay; cleanUp puts it back.
	 */
	private NodePredicate savedMapper;
	/**
	 * Common parent created when a group root has no incoming edge; null when no such node exists.
	 */
	private Node2 dummyNode;

	/**
	 * buildSubtrees runs last, so every map and the EdgeCollector exist before it writes into
	 * them.
	 */
	public SubtreeLayouter(DecodeContext graph) {
		this.subtreeMap = new HashMap();
		this.subtreeNodes = new HashSet();
		this.cachedPoints = new HashMap();
		this.visited = new HashMap();
		this.context = new EdgeCollector(graph);
		this.dummyNode = null;
		this.offsets = new HashMap();
		this.buildSubtrees(graph);
	}

	NodeCursor getNodeCursor() {
		// Nodes this instance currently hides.
		return this.context.hiddenNodes();
	}

	EdgeCursor getEdgeCursor() {
		// Edges hidden together with the hidden nodes.
		return this.context.hiddenEdges();
	}

	/**
	 * Reads the NodeInfo stored under Block.NODE_INFO_KEY. A fresh default NodeInfo is returned
	 * when the node has no graph, the graph has no such provider or the provider has no value for
	 * the node.
	 */
	static NodeInfo getNodeInfo(Node2 node) {
		NodePredicate nodeMapper = node.graph() == null ? null : node.graph().getDataProvider(Block.NODE_INFO_KEY);
		return !(nodeMapper != null && nodeMapper.get(node) != null) ? new NodeInfo() : (NodeInfo)nodeMapper.get(node);
	}

	// Nodes with several parents are grouped with the other parents, which form a subtree below the first parent.
	public void buildSubtrees(DecodeContext graph) {
		boolean skip = NodePlacer.skip;
		// Nodes already handled. A node put here as a predecessor, or as a child of a first
		// parent, never starts a group of its own later.
		Set set = new HashSet();
		// Predecessors to hide. Hiding waits until the scan is over, so node.predecessors() still
		// returns the full set for the dummy edges and for the stack built below.
		NodeStack rootStack = new NodeStack();
		NodeCursor cursor = graph.nodes();

		while(cursor.ok()) {
			Node2 node = cursor.node();
			if (skip) {
				return;
			}

			// Only unhandled nodes with at least two parents start a group. For example, X with
			// parents P and Q forms the group {P, Q} keyed by P, and Q is hidden.
			if (set.add(node) && node.inDegree() > 1) {
				// The source of the first incoming edge becomes the group root and stays visible.
				Node2 root = node.firstInEdge().source();
				NodeCursor preds = node.predecessors();
				Node2 next;

				while(true) {
					if (preds.ok()) {
						Node2 pred = preds.node();
						next = pred;
						if (skip) {
							break;
						}

						// The root is left out of rootStack, so it is the only predecessor that
						// stays visible.
						if (next != root) {
							set.add(pred);
							rootStack.add(pred);
						}

						// All predecessors, root included, count as subtree nodes.
						this.subtreeNodes.add(pred);
						preds.next();
						if (!skip) {
							continue;
						}
					}

					// After the predecessor scan, next always refers to the root.
					next = root;
					break;
				}

				// All of the root's children are marked as handled. If P also has a child Y with
				// parents P and R, Y does not start a second group under P.
				NodeCursor succs = next.successors();

				while(true) {
					if (succs.ok()) {
						set.add(succs.node());
						succs.next();
						if (skip) {
							break;
						}

						if (!skip) {
							continue;
						}
					}

					// The dummy node is added only when the group root has no parent of its own.
					if (root.inDegree() == 0) {
						// A dummy parent keeps the grouped predecessors connected.
						this.dummyNode = graph.createNode();
						NodeCursor outs = node.predecessors();

						while(true) {
							if (outs.ok()) {
								Node2 pred = outs.node();
								// The dummy node gets one edge to every predecessor of the grouped
								// node, root included, so the root then has an in-degree of 1.
								graph.createEdge(this.dummyNode, pred);
								outs.next();
								if (skip) {
									break;
								}

								if (!skip) {
									continue;
								}
							}

							// Marks the dummy node so the outer scan does not treat it as a
							// multi-parent node.
							set.add(this.dummyNode);
							break;
						}

						// The overlay returns the dummy node itself as its id, because the
						// original provider knows nothing about it. The original provider is kept
						// for cleanUp.
						if (graph.getDataProvider(Messages2.NODE_ID_KEY) != null) {
							this.savedMapper = graph.getDataProvider(Messages2.NODE_ID_KEY);
							graph.addDataProvider(Messages2.NODE_ID_KEY, new ObjectMapper() {
								public Object get(Object key) {
									return key == SubtreeLayouter.this.dummyNode ? key : SubtreeLayouter.this.savedMapper.get(key);
								}
							});
						}
					}

					break;
				}

				// A new stack is built from the cursor here, while none of the predecessors is
				// hidden yet.
				this.subtreeMap.put(root, new NodeStack(node.predecessors()));
			}

			// Records the node as part of the graph as it was before grouping.
			this.visited.put(node, Boolean.TRUE);
			cursor.next();
			if (skip) {
				break;
			}
		}

		// One call hides every collected predecessor except the group roots.
		this.context.hideNodes(rootStack);
	}

	/**
	 * Hides duplicate nodes on a fresh EdgeCollector, runs GraphChecks.validate on the reduced
	 * graph, then shows everything again. The graph ends as it started, and the check's result is
	 * returned.
	 */
	public static boolean applyLayout(DecodeContext graph) {
		EdgeCollector context = new EdgeCollector(graph);
		groupSubtrees(graph, context, null);
		boolean consistent = GraphChecks.validate(graph);
		context.unhideAll();
		return consistent;
	}

	// Hides all but the first of the nodes that share the same predecessors, successors and group id.
	static void groupSubtrees(DecodeContext graph, EdgeCollector context, NodeMarks newRoots) {
		boolean skip = NodePlacer.skip;
		// Maps each PathKey to the stack of nodes sharing it.
		HashMap subtreeMap = new HashMap();
		// Keeps keys in the order they were first seen, so the grouping below does not depend on
		// HashMap iteration order.
		ArrayList pathKeys = new ArrayList();
		NodePredicate specialAnnotation = graph.getDataProvider(Messages2.GROUP_ID_KEY);
		NodeCursor cursor = graph.nodes();
		int degree;

		while(true) {
			if (cursor.ok()) {
				Node2 root = cursor.node();
				degree = root.degree();
				if (skip) {
					break;
				}

				// Isolated nodes (degree 0) are never grouped.
				if (degree > 0) {
					// Without a group-id provider the key is null, and nodes then match on their
					// neighbours alone.
					Object key = specialAnnotation == null ? null : specialAnnotation.get(root);
					// Two nodes share a key when their sets of predecessors and successors and
					// their group ids are equal. For example, A, B and C, each with the single
					// predecessor P and no successors, land in one stack.
					PathKey pathKey = new PathKey(root.predecessors(), root.successors(), key);
					NodeStack stack = (NodeStack)subtreeMap.get(pathKey);
					if (stack == null) {
						stack = new NodeStack();
						pathKeys.add(pathKey);
						subtreeMap.put(pathKey, stack);
					}

					stack.add(root);
				}

				cursor.next();
				if (!skip) {
					continue;
				}
			}

			// degree is reset to 0 here and then serves as the start index of the second pass.
			degree = 0;
			break;
		}

		int index = degree;

		while(index < pathKeys.size()) {
			Object entry = subtreeMap.get((PathKey)pathKeys.get(index));

			grouping:
			while(true) {
				NodeStack stack = (NodeStack)entry;
				// Stacks with a single node have nothing to merge.
				if (stack.size() <= 1) {
					break;
				}

				NodeCursor subtreeNodes = stack.nodes();
				// The first node in graph.nodes() order represents the stack.
				Node2 root = subtreeNodes.node();
				if (newRoots != null) {
					// The representative maps to itself and every other member maps to it. In the
					// example, A maps to A, and B and C map to A.
					newRoots.set(root, root);
				}

				subtreeNodes.next();

				do {
					if (!subtreeNodes.ok()) {
						break;
					}

					Node2 subNode = subtreeNodes.node();
					entry = newRoots;
					if (skip) {
						continue grouping;
					}

					if (entry != null) {
						newRoots.set(subNode, root);
					}

					// Every member except the representative is hidden, and its edges are hidden
					// with it.
					context.hide(subNode);
					subtreeNodes.next();
				} while(!skip);

				break;
			}

			++index;
			if (skip) {
				return;
			}
		}
	}

	Point2 getOffset(Node2 node) {
		// A group root that has not been placed yet, or any other node, gets the zero shift.
		return this.offsets.containsKey(node) ? (Point2)this.offsets.get(node) : Point2.ORIGIN;
	}

	/**
	 * Returns the box covered by the group keyed by root, widened by margins and, if asked, by
	 * labels. root must be a key of subtreeMap, because its stack is read without a null check.
	 * Group members other than root hold positions relative to root, as left by
	 * SubtreePlacer.preProcess. Only the root's position comes from computeOffset plus getOffset.
	 */
	public Rect2 computeBounds(DecodeContext graph, Node2 root, Node2 sourceAnchor, Block.State placement, boolean dryRun, boolean useExistingOffsets, Set expandedSubtrees, NodePredicate absoluteSources) {
		boolean skip = NodePlacer.skip;
		NodePredicate nodeLabels = graph.getDataProvider(LabelKeys.NODE_LABEL_KEY);
		NodePredicate edgeLabels = graph.getDataProvider(LabelKeys.EDGE_LABEL_KEY);
		NodeStack stack = (NodeStack)this.subtreeMap.get(root);
		// The extremes start inverted, so the first node measured sets all four.
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		NodeCursor cursor = stack.nodes();

		while(true) {
			if (cursor.ok()) {
				Node2 node = cursor.node();
				if (skip) {
					break;
				}

				double nodeOffsetX;
				double nodeOffsetY;
				nodeOffsetDone: {
					// For the root, its own graph coordinates are not added. Only its anchor
					// offset and group shift are used.
					if (node == root) {
						Point2 anchorOffset = this.computeOffset(graph, sourceAnchor, placement, absoluteSources, node);
						Point2 nodeOffset = this.getOffset(node);
						nodeOffsetX = anchorOffset.getX() + nodeOffset.getX();
						nodeOffsetY = anchorOffset.getY() + nodeOffset.getY();
						if (!skip) {
							break nodeOffsetDone;
						}
					}

					Point2 anchorOffset = this.computeOffset(graph, sourceAnchor, placement, absoluteSources, root);
					Point2 nodeOffset = this.getOffset(root);
					// Members are stored relative to the root, so the root's offsets are added to
					// their coordinates.
					nodeOffsetX = graph.getX(node) + anchorOffset.getX() + nodeOffset.getX();
					nodeOffsetY = graph.getY(node) + anchorOffset.getY() + nodeOffset.getY();
				}

				double width = graph.getWidth(node);
				double height = graph.getHeight(node);
				// Margins widen the box on each side. For example, a node at x 10 with width 30
				// and left and right margins of 2 spans from 8 to 42.
				NodeMargins margins = NodeMargins.of(graph, node);
				minX = Math.min(minX, nodeOffsetX - margins.left);
				maxX = Math.max(maxX, nodeOffsetX + width + margins.right);
				minY = Math.min(minY, nodeOffsetY - margins.top);
				maxY = Math.max(maxY, nodeOffsetY + height + margins.bottom);
				nodeLabelsDone: {
					// Node labels count only on a dry run. Their boxes are relative to the node
					// centre. For example, a node at (10, 20) of size 30×10 has its centre at (25,
					// 25), so a label box at x −5 with width 40 spans from 20 to 60.
					if (dryRun && nodeLabels != null) {
						EdgeLabel[] currentNodeLabels = (EdgeLabel[])nodeLabels.get(node);
						if (currentNodeLabels != null) {
							int i = 0;

							do {
								if (i >= currentNodeLabels.length) {
									break;
								}

								Rect2 labelBounds = currentNodeLabels[i].getBox().getBounds();
								double centerX = nodeOffsetX + width * 0.5;
								double centerY = nodeOffsetY + height * 0.5;
								minX = Math.min(minX, labelBounds.getX() + centerX);
								maxX = Math.max(maxX, labelBounds.getX() + centerX + labelBounds.getWidth());
								minY = Math.min(minY, labelBounds.getY() + centerY);
								maxY = Math.max(maxY, labelBounds.getY() + centerY + labelBounds.getHeight());
								++i;
								if (skip) {
									break nodeLabelsDone;
								}
							} while(!skip);
						}
					}

					cursor.next();
				}

				if (!skip) {
					continue;
				}
			}

			// Edge labels of expanded subtrees are measured with the subtree members shown temporarily.
			if (useExistingOffsets && edgeLabels != null) {
				// The group's members are shown so that the edges and their labels can be read.
				this.context.unhideNodes(stack, true);
				NodeStack subtreeNodes = new NodeStack();
				Set sourceNodes = new HashSet();
				EdgeList edges = new EdgeList();
				Map labelToSource = new HashMap();
				EdgeCursor ec = root.outEdges();

				while(true) {
					Edge edge = null;
					boolean hasNext = false;
					Object currentLabels = null;
					int caseIndex;
					collected: {
						if (ec.ok()) {
							edge = ec.edge();
							// Only out-edges whose target is among expandedSubtrees are measured.
							hasNext = expandedSubtrees.contains(edge.target());
							if (skip) {
								caseIndex = 1;
							} else {
								advance: {
									EdgeCursor stepCursor;
									nextFound: {
										edgesAdded: {
											if (hasNext) {
												// A target that is itself a grouped node brings its
												// whole group along. Its members are shown and
												// mapped back to the target in labelToSource.
												if (this.isInSubtree(edge.target())) {
													Node2 subtreeRoot = edge.target();
													sourceNodes.add(subtreeRoot);
													NodeCursor subNodes = ((NodeStack)this.subtreeMap.get(subtreeRoot)).nodes();

													while(subNodes.ok()) {
														Node2 subNode = subNodes.node();
														subtreeNodes.add(subNode);
														currentLabels = subNode;
														if (skip) {
															caseIndex = 2;
															break collected;
														}

														// The target is left as it is, and only its hidden
														// members are shown.
														if (currentLabels != subtreeRoot) {
															this.context.unhide(subNode, true);
															labelToSource.put(subNode, subtreeRoot);
														}

														subNodes.next();
														if (skip) {
															break;
														}
													}

													// The in-edges of every member collected so far are
													// gathered into edges.
													NodeCursor collectCursor = subtreeNodes.nodes();
													inEdgesDone: {
														while(collectCursor.ok()) {
															stepCursor = collectCursor.node().inEdges();
															if (skip) {
																break nextFound;
															}

															EdgeCursor inEdges = stepCursor;

															while(true) {
																if (inEdges.ok()) {
																	edges.add(inEdges.edge());
																	inEdges.next();
																	if (skip) {
																		break;
																	}

																	if (!skip) {
																		continue;
																	}
																}

																collectCursor.next();
																break;
															}

															if (skip) {
																break inEdgesDone;
															}
														}

														break edgesAdded;
													}
												}

												// For a target outside any group, only the target's
												// own in-edges are gathered.
												EdgeCursor inEdges = edge.target().inEdges();

												do {
													if (!inEdges.ok()) {
														break;
													}

													edges.add(inEdges.edge());
													inEdges.next();
													if (skip) {
														break advance;
													}
												} while(!skip);
											}
										}

										stepCursor = ec;
									}

									stepCursor.next();
								}

								if (!skip) {
									continue;
								}

								// Once the out-edges are exhausted, ec is reused as a cursor over
								// the gathered edges.
								ec = edges.edges();
								caseIndex = 0;
							}
						} else {
							ec = edges.edges();
							caseIndex = 0;
						}
					}

					NodeCursor hideCursor;
					boolean found = false;
					int hideState;

					scan:
					while(true) {
						labelsDone: {
							// Works as a small state machine. State 0 tests the cursor, state 1
							// reads the edge and its labels, and state 2 measures those labels
							// before returning to state 0.
							switch (caseIndex) {
							case 0:
								hasNext = ec.ok();
								caseIndex = 1;
								continue;
							case 1:
								if (hasNext) {
									edge = ec.edge();
									currentLabels = edgeLabels.get(edge);
									caseIndex = 2;
									continue;
								}
								break;
							default: {
								EdgeLabel[] labels = (EdgeLabel[])currentLabels;
								if (!skip) {
									if (labels != null) {
										int i = 0;

										do {
											if (i >= labels.length) {
												break;
											}

											Rect2 labelBounds = labels[i].getBox().getBounds();
											Node2 target = edge.target();
											// Label boxes are taken relative to the target's
											// anchor offset. The lines below add the right group
											// shift.
											Point2 targetOffset = this.computeOffset(graph, sourceAnchor, placement, absoluteSources, target);
											hasNext = sourceNodes.contains(target);
											if (skip) {
												caseIndex = 1;
												continue scan;
											}

											double offsetX;
											double offsetY;
											offsetDone: {
												// A target that roots an expanded group adds its own
												// group shift.
												if (hasNext) {
													Point2 nodeOffset = this.getOffset(target);
													offsetX = targetOffset.getX() + nodeOffset.getX();
													offsetY = targetOffset.getY() + nodeOffset.getY();
													if (!skip) {
														break offsetDone;
													}
												}

												// A member of an expanded group uses the anchor
												// offset and shift of the group root recorded in
												// labelToSource.
												if (this.isInSubtree(target)) {
													Node2 source = (Node2)labelToSource.get(target);
													Point2 sourceOffset = this.computeOffset(graph, sourceAnchor, placement, absoluteSources, source);
													Point2 nodeOffset = this.getOffset(source);
													offsetX = targetOffset.getX() + sourceOffset.getX() + nodeOffset.getX();
													offsetY = targetOffset.getY() + sourceOffset.getY() + nodeOffset.getY();
													if (skip) {
														offsetX = targetOffset.getX();
														offsetY = targetOffset.getY();
													}
												} else {
													offsetX = targetOffset.getX();
													offsetY = targetOffset.getY();
												}
											}

											// Extends the extremes by the label box at the chosen
											// offset.
											minX = Math.min(minX, labelBounds.getX() + offsetX);
											maxX = Math.max(maxX, labelBounds.getX() + offsetX + labelBounds.getWidth());
											minY = Math.min(minY, labelBounds.getY() + offsetY);
											maxY = Math.max(maxY, labelBounds.getY() + offsetY + labelBounds.getHeight());
											++i;
										} while(!skip);
									}

									ec.next();
									if (skip) {
										break;
									}

									caseIndex = 0;
									continue;
								}

								break labelsDone;
							}
							}

							// Members of expanded groups are hidden again. The group roots in
							// sourceNodes stay visible.
							if (!subtreeNodes.isEmpty()) {
								hideCursor = subtreeNodes.nodes();

								do {
									if (!hideCursor.ok()) {
										break;
									}

									Node2 subNode = hideCursor.node();
									found = sourceNodes.contains(subNode);
									if (skip) {
										hideState = 1;
										break scan;
									}

									if (!found) {
										this.context.hide(subNode);
									}

									hideCursor.next();
								} while(!skip);
							}
						}

						// Then every member of the measured group except root is hidden again.
						// This restores the state that existed before the edge-label pass.
						hideCursor = stack.nodes();
						hideState = 0;
						break;
					}

					while(true) {
						// hideState 1 hides the current member and advances. hideState 0 tests
						// whether the cursor still has a member.
						if (hideState != 0) {
							if (!found) {
								break;
							}

							Node2 member = hideCursor.node();
							if (member != root) {
								this.context.hide(member);
							}

							hideCursor.next();
							if (skip) {
								break;
							}

							hideState = 0;
						} else {
							found = hideCursor.ok();
							hideState = 1;
						}
					}

					break;
				}
			}

			break;
		}

		// Width and height come from the extremes. For example, x values from 8 to 60 give a width
		// of 52.
		return new Rect2(minX, minY, maxX - minX, maxY - minY);
	}

	private Point2 computeOffset(DecodeContext graph, Node2 sourceAnchor, Block.State placement, NodePredicate absoluteSources, Node2 node) {
		// Passes this instance on, so the helper can read group data.
		return OffsetHelper.offsetOf(node, sourceAnchor, graph, placement, absoluteSources, this);
	}

	/**
	 * Picks the side for the wrapper from the wrapped placer. A NodePlacer keeps its own
	 * modification. A Rotation maps 1 to WEST, 2 to SOUTH_INNER, 3 to EAST and anything else to
	 * NORTH. An Oriented placer gives EAST when not vertical and NORTH when vertical. Any other
	 * placer gives NORTH.
	 */
	public Decoder wrapPlacer(Decoder placer) {
		boolean skip = NodePlacer.skip;
		NodePlacer.Side side;
		resolved: {
			if (placer instanceof NodePlacer) {
				side = ((NodePlacer)placer).getModification();
				if (!skip) {
					break resolved;
				}
			}

			if (placer instanceof Rotation) {
				eastCase: {
					westCase: {
						switch (((Rotation)placer).getRotation()) {
						case 1:
							break westCase;
						case 2:
							break;
						case 3:
							break eastCase;
						default:
							side = NodePlacer.Side.NORTH;
							if (skip) {
								break;
							}

							break resolved;
						}

						side = NodePlacer.Side.SOUTH_INNER;
						if (!skip) {
							break resolved;
						}
					}

					side = NodePlacer.Side.WEST;
					if (!skip) {
						break resolved;
					}
				}

				side = NodePlacer.Side.EAST;
				if (!skip) {
					break resolved;
				}
			}

			if (placer instanceof Oriented) {
				if (!((Oriented)placer).isVertical()) {
					side = NodePlacer.Side.EAST;
					if (!skip) {
						break resolved;
					}
				}

				side = NodePlacer.Side.NORTH;
				if (skip) {
					side = NodePlacer.Side.NORTH;
				}
			} else {
				side = NodePlacer.Side.NORTH;
			}
		}

		return new WrappingPlacer(placer, side);
	}

	/**
	 * Undoes buildSubtrees. All hidden nodes are shown before the dummy node is removed and the
	 * grouping maps are cleared, so the graph is whole again when this returns.
	 */
	public void cleanUp(DecodeContext graph) {
		this.context.unhideAll();
		if (this.dummyNode != null) {
			graph.removeNode(this.dummyNode);
			this.dummyNode = null;
		}

		this.subtreeMap.clear();
		this.subtreeNodes.clear();
		this.cachedPoints.clear();
		this.visited.clear();
		// The original node-id provider replaces the overlay only if one was saved.
		if (this.savedMapper != null) {
			graph.addDataProvider(Messages2.NODE_ID_KEY, this.savedMapper);
		}

	}

	/**
	 * Lays out the labels of a node whose parent anchors a group. The node's parent group is shown
	 * for the run of SubtreeLayout, then hidden again. Nothing happens for a node without a
	 * parent, for a node that is itself grouped or for a node whose parent anchor is not grouped.
	 */
	void layoutWithSubtree(Block.State destinations, byte edgeLabelHandling, double barycenterRadius, Sizing nodeSizing, NodePredicate barycenterCalculator, EdgeMarks barycenterOwner) {
		boolean skip = NodePlacer.skip;
		Node2 barycenterNode = destinations.getRoot();
		// The anchor of the first parent is looked up only when there is an incoming edge.
		// Otherwise it is null.
		Node2 barycenter = barycenterNode.inDegree() > 0 ? this.resolveAnchor(barycenterNode.firstInEdge().source(), false) : null;
		if (barycenterNode.inDegree() > 0 && this.isInSubtree(barycenter) && !this.isInSubtree(barycenterNode)) {
			NodeStack subtreeNodes = (NodeStack)this.subtreeMap.get(barycenter);
			this.context.unhideNodes(subtreeNodes, true);
			(new SubtreeLayout(barycenterNode, (DecodeContext)barycenterNode.graph())).layout(destinations, edgeLabelHandling, barycenterRadius, nodeSizing, true, barycenterCalculator, barycenterOwner);
			NodeCursor nodeCursor = subtreeNodes.nodes();

			do {
				if (!nodeCursor.ok()) {
					return;
				}

				Node2 subtreeNode = nodeCursor.node();
				// Every member except the parent anchor is hidden again, so the same nodes are
				// visible as before.
				if (subtreeNode != barycenter) {
					this.context.hide(subtreeNode);
				}

				nodeCursor.next();
			} while(!skip);
		}
	}

	public boolean isInSubtree(Node2 node) {
		// True for every predecessor of a multi-parent node, group roots included.
		return this.subtreeNodes.contains(node);
	}

	/**
	 * Picks the incoming edge that links a node to its group. With no in-edges the result is null,
	 * and with one in-edge it is that edge. With more, it is the first in-edge whose source is a
	 * group root, or the first in-edge when none is.
	 */
	Edge findEdge(Node2 node) {
		boolean skip = NodePlacer.skip;
		if (node.inDegree() < 1) {
			return null;
		} else if (node.inDegree() < 2) {
			return node.firstInEdge();
		} else {
			EdgeCursor ec = node.inEdges();

			Edge edge;
			while(ec.ok()) {
				edge = ec.edge();
				if (skip) {
					return edge;
				}

				if (this.subtreeMap.containsKey(edge.source())) {
					return edge;
				}

				ec.next();
				if (skip) {
					break;
				}
			}

			edge = node.firstInEdge();
			return edge;
		}
	}

	public boolean hasSubtreeParent(Node2 drawnBackEdgeTop) {
		// True when the anchor of the node's first parent is a grouped node. A node without
		// in-edges gives false.
		return drawnBackEdgeTop.inDegree() > 0 && this.subtreeNodes.contains(this.resolveAnchor(drawnBackEdgeTop.firstInEdge().source(), false));
	}

	// Maps a node that was not part of the original graph to the real node next to it.
	private Node2 resolveAnchor(Node2 realAnchorNode, boolean subTreeNode) {
		Node2 anchorNode = realAnchorNode;
		// Nodes that existed during buildSubtrees are returned unchanged.
		if (!Boolean.TRUE.equals(this.visited.get(realAnchorNode))) {
			if (subTreeNode) {
				// With subTreeNode set, a node with incoming edges resolves to the target of its
				// first out-edge. Otherwise the node itself is returned.
				anchorNode = realAnchorNode.inDegree() > 0 ? realAnchorNode.firstOutEdge().target() : realAnchorNode;
				if (!NodePlacer.skip) {
					return anchorNode;
				}
			}

			// Otherwise a node with out-edges resolves to the source of its first in-edge, and a
			// node without out-edges resolves to itself.
			anchorNode = realAnchorNode.outDegree() > 0 ? realAnchorNode.firstInEdge().source() : realAnchorNode;
		}

		return anchorNode;
	}

	/**
	 * True when the node's first parent is grouped, or when any of its successors is grouped.
	 */
	public boolean hasSubtreeChild(Node2 node) {
		boolean skip = NodePlacer.skip;
		if (node.inDegree() > 0 && this.isInSubtree(node.firstInEdge().source())) {
			return true;
		} else {
			NodeCursor outs = node.successors();

			boolean isInSubtree;
			while(outs.ok()) {
				isInSubtree = this.isInSubtree(outs.node());
				if (skip) {
					return isInSubtree;
				}

				if (isInSubtree) {
					return true;
				}

				outs.next();
				if (skip) {
					break;
				}
			}

			isInSubtree = false;
			return isInSubtree;
		}
	}

	/**
	 * Placer that passes most work to the wrapped placer and adds group handling around it, on the
	 * side chosen by wrapPlacer.
	 */
	class WrappingPlacer extends NodePlacer {
		private final Decoder wrapped;

		public WrappingPlacer(Decoder placerToWrap, NodePlacer.Side customSide) {
			super(customSide);
			this.wrapped = placerToWrap;
		}

		public void determineChildConnectors(Node2 node, Config edgeLabelPlacer) {
			this.wrapped.determineChildConnectors(node, edgeLabelPlacer);
		}

		protected byte getChildConnector(Node2 selfLoop) {
			// The wrapped placer decides child connectors, so this method is never used.
			throw new UnsupportedOperationException("This method should not be reached since the wrapped NodePlacer determines the child connector.");
		}

		/**
		 * The wrapped placer receives a shape provider that returns the cached group shape for
		 * group roots placed in preProcess. Every other node falls back to the given provider.
		 */
		public Block.State layoutSubtree(final NodePredicate layouters, NodePredicate layoutSubtree, DecodeContext graph, Node2 node, byte insetsTop) {
			ObjectMapper map = new ObjectMapper() {
				public Object get(Object key) {
					return SubtreeLayouter.this.cachedPoints.containsKey(key) ? SubtreeLayouter.this.cachedPoints.get(key) : layouters.get((Node2)key);
				}
			};
			return this.wrapped.layoutSubtree(map, layoutSubtree, graph, node, insetsTop);
		}

		protected SubtreeBox createSubtreeShape(Node2 node, byte insetsTop) {
			// The wrapped placer builds subtree shapes, so this method is never used.
			throw new UnsupportedOperationException("This method should not be reached since the wrapped NodePlacer places the subtree.");
		}

		public DecodeResult createSubtreeLayout(Block layoutContext, DecodeContext graph, Node2 root) {
			// The wrapped placer's result is wrapped, so the group steps run around its own
			// preProcess and applyOffsets.
			return new SubtreePlacer(this.wrapped.createSubtreeLayout(layoutContext, graph, root), layoutContext, graph, root, this.modification);
		}

		/**
		 * Places one group around the root passed in. preProcess must run before applyOffsets.
		 * preProcess leaves members at positions relative to the root and fills anchor, spacing,
		 * lastOffset and firstOffset. applyOffsets turns those into final positions, bends and
		 * labels.
		 */
		private class SubtreePlacer implements DecodeResult {
			private static final int STEP_START = 0;
			private static final int STEP_END = 2;
			private static final int STEP_MIDDLE = 1;
			private static final int STEP_DONE = 3;
			private final DecodeContext graph;
			private final Node2 root;
			private final DecodeResult wrappedPlacer;
			private final Block layoutContext;
			private final NodePlacer.Side side;
			/**
			 * NodeInfo of the root; supplies margin and style for the group brackets and bends.
			 */
			private final NodeInfo info;
			/**
			 * Original source-port provider. preProcess may overlay it, and applyOffsets
			 * reinstalls it.
			 */
			private final NodePredicate sourcePorts;
			/**
			 * Original target-port provider, handled like sourcePorts.
			 */
			private final NodePredicate targetPorts;
			/**
			 * Shift of the root found while centring the group box, turned back into graph
			 * orientation.
			 */
			private Point2 anchor;
			/**
			 * Half the group box size. It is the distance from the root centre to the in and out
			 * connection points.
			 */
			private double spacing;
			/**
			 * Relative target point of the root's first in-edge, in the rotated frame, captured in
			 * placeChildren.
			 */
			private Point2 lastOffset;
			/**
			 * Relative source point of the root's first out-edge, in the rotated frame, captured
			 * in placeChildren.
			 */
			private Point2 firstOffset;
			/**
			 * Edge output that receives the values kept in positions when applyOffsets runs.
			 */
			private Config edgeOutput;
			/**
			 * Old destination values displaced by placeSubtree. applyOffsets copies any values
			 * found for edges to edgeOutput.
			 */
			private EdgeMarks positions;
			/**
			 * Relative source point of the edge into an inserted node, taken in collectEdgePoints.
			 * adjustPorts applies it to the in-edges.
			 */
			private Point2 bendPoint;

			public SubtreePlacer(DecodeResult subtreeLayout, Block placementContext, DecodeContext graphContext, Node2 rootNode, NodePlacer.Side parentSide) {
				this.graph = graphContext;
				this.root = rootNode;
				this.wrappedPlacer = subtreeLayout;
				this.layoutContext = placementContext;
				this.side = parentSide;
				this.info = SubtreeLayouter.getNodeInfo(rootNode);
				this.targetPorts = graphContext.getDataProvider(LayoutKeys.TARGET_PORT_KEY);
				this.sourcePorts = graphContext.getDataProvider(LayoutKeys.SOURCE_PORT_KEY);
			}

			/**
			 * Lays out the group, if the root has one, before the wrapped placer runs. Port
			 * constraints are relaxed first, then the children are placed. The group is then
			 * arranged under its parent with a temporary placer and measured into a SubtreeBox.
			 * Finally the box shape and root shift are cached for the wrapped placer.
			 */
			public void preProcess(Config destinations, Config edgeTargetOutput, Config edgeSourceOutput) {
				boolean skip = NodePlacer.skip;
				this.edgeOutput = edgeTargetOutput;
				this.positions = FlagArrayFactory.createEdgeMap();
				placed: {
					Node2 parentNode;
					placeShared: {
						// Port rewriting happens only for group roots and only when a port
						// provider exists.
						if (SubtreeLayouter.this.subtreeMap.containsKey(this.root) && (this.sourcePorts != null || this.targetPorts != null)) {
							final HashMap sourcePortMap = new HashMap();
							final HashMap targetPortMap = new HashMap();
							NodeStack subtreeNodeStack = (NodeStack)SubtreeLayouter.this.subtreeMap.get(this.root);
							SubtreeLayouter.this.context.unhideNodes(subtreeNodeStack, true);
							// Port constraints of the subtree edges are replaced by copies with side 0.
							portsDone: {
								NodeCursor nodeCursor;
								EdgeCursor edges = null;
								EdgeCursor edgeCursor = null;
								Edge edge = null;
								FrameFlags port = null;
								FrameFlags currentPort = null;
								int state;
								sourcePortsDone: {
									if (this.sourcePorts != null) {
										nodeCursor = subtreeNodeStack.nodes();

										while(nodeCursor.ok()) {
											edges = nodeCursor.node().outEdges();
											if (skip) {
												state = 1;
												break sourcePortsDone;
											}

											edgeCursor = edges;

											while(edgeCursor.ok()) {
												edge = edgeCursor.edge();
												port = (FrameFlags)this.sourcePorts.get(edge);
												currentPort = port;
												if (skip) {
													state = 2;
													break sourcePortsDone;
												}

												if (currentPort != null) {
													// Each port constraint on a member's out-edge is
													// replaced by a copy with side 0 that keeps the
													// strong flag.
													sourcePortMap.put(edge, FrameFlags.create((byte)0, port.isStrong()));
												}

												edgeCursor.next();
												if (skip) {
													break;
												}
											}

											nodeCursor.next();
											if (skip) {
												break;
											}
										}

										// The overlay returns the copy for rewritten edges and the
										// original constraint for all others.
										this.graph.addDataProvider(LayoutKeys.SOURCE_PORT_KEY, new ObjectMapper() {
											public Object get(Object key) {
												return sourcePortMap.containsKey(key) ? sourcePortMap.get(key) : SubtreePlacer.this.sourcePorts.get(key);
											}
										});
									}

									if (this.targetPorts == null) {
										break portsDone;
									}

									nodeCursor = subtreeNodeStack.nodes();
									state = 0;
								}

								targetScan:
								while(true) {
									advance: {
										nextNode: {
											// State 0 moves to the next member's in-edges, state 1
											// starts their cursor, and state 2 stores the
											// rewritten target port of the current edge.
											switch (state) {
											case 0:
												if (nodeCursor.ok()) {
													parentNode = nodeCursor.node();
													if (!skip) {
														edges = parentNode.inEdges();
														state = 1;
														continue;
													}

													break placeShared;
												}

												break targetScan;
											case 1:
												edgeCursor = edges;
												break;
											default:
												if (currentPort != null) {
													targetPortMap.put(edge, FrameFlags.create((byte)0, port.isStrong()));
												}

												edgeCursor.next();
												if (skip) {
													break nextNode;
												}
												break;
											}

											if (edgeCursor.ok()) {
												edge = edgeCursor.edge();
												port = (FrameFlags)this.targetPorts.get(edge);
												if (!skip) {
													currentPort = port;
													state = 2;
													continue;
												}

												break advance;
											}
										}

										nodeCursor.next();
									}

									if (skip) {
										break;
									}

									state = 0;
								}

								this.graph.addDataProvider(LayoutKeys.TARGET_PORT_KEY, new ObjectMapper() {
									public Object get(Object key) {
										return targetPortMap.containsKey(key) ? targetPortMap.get(key) : SubtreePlacer.this.targetPorts.get(key);
									}
								});
							}

							// The group is hidden again with only the root visible, so
							// placeChildren sees a plain tree.
							SubtreeLayouter.this.context.hideNodes(subtreeNodeStack);
							SubtreeLayouter.this.context.unhide(this.root, true);
						}

						this.placeChildren(edgeTargetOutput, this.root);
						if (!SubtreeLayouter.this.subtreeMap.containsKey(this.root)) {
							break placed;
						}

						// The group is placed around the root's first parent.
						parentNode = this.root.firstInEdge().source();
					}

					Node2 parent = parentNode;
					// The shapes passed to the temporary placer get a long line below each node's
					// out-edge. See createShapeProvider.
					ObjectMapper shapes = this.createShapeProvider(parent, true);
					NodeStack siblings = new NodeStack();
					NodeCursor successors = parent.successors();

					siblingsDone:
					while(true) {
						Object entry;
						if (successors.ok()) {
							Node2 successor = successors.node();
							entry = successor;
							if (!skip) {
								// The parent's other children are hidden while the group is
								// placed, so only the group takes part in the placement.
								if (entry != this.root) {
									siblings.add(successor);
								}

								successors.next();
								if (!skip) {
									continue;
								}

								SubtreeLayouter.this.context.hideNodes(siblings);
								entry = SubtreeLayouter.this.subtreeMap.get(this.root);
							}
						} else {
							SubtreeLayouter.this.context.hideNodes(siblings);
							entry = SubtreeLayouter.this.subtreeMap.get(this.root);
						}

						NodeStack subtreeNodeStack = (NodeStack)entry;
						SubtreeLayouter.this.context.unhideNodes(subtreeNodeStack, true);
						Node2 parentRoot = SubtreeLayouter.this.resolveAnchor(parent, false);
						NodeStack parentStack = (NodeStack)SubtreeLayouter.this.subtreeMap.get(parentRoot);
						// The parent's own group is shown as well when labels are on and the
						// parent's anchor roots a non-empty group.
						int parentShown = parentStack != null && !parentStack.isEmpty() && this.layoutContext.isLabelingEnabled() && SubtreeLayouter.this.isInSubtree(parentRoot) ? 1 : 0;
						if (parentShown != 0) {
							SubtreeLayouter.this.context.unhideNodes(parentStack, true);
						}

						EdgeCursor rootOut = this.root.outEdges();

						while(rootOut.ok()) {
							// Out-edges of the root start from the origin, so earlier port choices
							// do not affect the placement.
							this.setLocation(rootOut.edge(), Point2.ORIGIN);
							rootOut.next();
							if (skip) {
								break siblingsDone;
							}

							if (skip) {
								break;
							}
						}

						Comparator comparator = this.layoutContext.getComparator(parent);
						if (comparator != null) {
							parent.sortOutEdges(comparator);
						}

						Decoder placer = this.createNodePlacer(this.side, parent);
						// The parent's centre is saved, so the temporary placement cannot move the
						// parent.
						Point2 center = this.graph.getCenter(parent);
						EdgeList tempEdges = new EdgeList();
						// Temporary edges connect the parent with every subtree member while placing.
						placementDone: {
							// The temporary edges are added only when the parent was added by
							// buildSubtrees, such as the dummy node. That parent otherwise has no
							// edge to each member.
							if (!Boolean.TRUE.equals(SubtreeLayouter.this.visited.get(parent))) {
								NodeCursor members = subtreeNodeStack.nodes();

								do {
									if (!members.ok()) {
										break;
									}

									Node2 member = members.node();
									if (skip) {
										break placementDone;
									}

									if (member != this.root) {
										tempEdges.add(this.graph.createEdge(parent, member));
									}

									members.next();
								} while(!skip);
							}

							placer.layoutSubtree(shapes, shapes, this.graph, parent, (byte)0);
						}

						restoreDone: {
							if (!tempEdges.isEmpty()) {
								EdgeCursor temp = tempEdges.edges();

								do {
									if (!temp.ok()) {
										break;
									}

									Edge edge = temp.edge();
									// Temporary edges are removed right after placement, so only
									// the placed positions remain.
									this.graph.removeEdge(edge);
									temp.next();
									if (skip) {
										break restoreDone;
									}
								} while(!skip);
							}

							this.graph.setCenter(parent, center);
						}

						NodePredicate shapeProvider = this.createShapeProvider(parent, false);
						// The box starts from the root's shape. Each member's shape is merged in
						// below.
						SubtreeBox box = new SubtreeBox(this.side, (Block.State)shapeProvider.get(this.root));
						double inMinX = Double.MAX_VALUE;
						double inMaxX = -Double.MAX_VALUE;
						double outMinX = Double.MAX_VALUE;
						double outMaxX = -Double.MAX_VALUE;
						NodeCursor members = subtreeNodeStack.nodes();

						while(true) {
							if (members.ok()) {
								Node2 member = members.node();
								SubtreeBox memberBox = new SubtreeBox(this.side, (Block.State)shapeProvider.get(member));
								box.mergeWith(memberBox);
								Rectangle2D memberBounds = memberBox.getBounds();
								box.getBorder().extend(memberBounds.getMinX(), memberBounds.getMaxX(), memberBounds.getMinY(), memberBounds.getMaxY());
								// Collects the x range of the members' incoming connection points
								// in the rotated frame. It becomes the span of the top bracket.
								double inX = this.getTargetPoint(member.firstInEdge()).getX();
								inMinX = Math.min(inMinX, inX);
								inMaxX = Math.max(inMaxX, inX);
								if (skip) {
									break;
								}

								EdgeCursor memberOut = member.outEdges();

								while(true) {
									if (memberOut.ok()) {
										// The x range of the members' outgoing connection points
										// becomes the span of the bottom bracket.
										double outX = this.getSourcePoint(memberOut.edge()).getX();
										outMinX = Math.min(outMinX, outX);
										outMaxX = Math.max(outMaxX, outX);
										memberOut.next();
										if (skip) {
											break;
										}

										if (!skip) {
											continue;
										}
									}

									if (member != this.root) {
										// Members other than the root are stored relative to the
										// root from here until applyOffsets.
										this.graph.setLocation(member, this.graph.getX(member) - this.graph.getX(this.root), this.graph.getY(member) - this.graph.getY(this.root));
									}

									members.next();
									break;
								}

								if (!skip) {
									continue;
								}
							}

							// Brackets are drawn over the in-range and under the out-range.
							this.drawBounds(box, inMinX, inMaxX, outMinX, outMaxX);
							break;
						}

						Rectangle2D bounds = box.getBounds();
						// Shifts the box so its anchor sits over the bounds' centre. For example,
						// bounds with centre x 50 and an anchor at x 40 give a shiftX of 10.
						double shiftX = bounds.getCenterX() - box.getAnchor().getX();
						double shiftY = bounds.getCenterY() - box.getMidY();
						box.getBorderLine(0).shiftAlong(shiftX);
						box.getBorderLine(2).shiftAlong(shiftX);
						box.getBorderLine(1).shiftAcross(shiftX);
						box.getBorderLine(3).shiftAcross(shiftX);
						box.getBorderLine(0).shiftAcross(shiftY);
						box.getBorderLine(2).shiftAcross(shiftY);
						box.getBorderLine(1).shiftAlong(shiftY);
						box.getBorderLine(3).shiftAlong(shiftY);
						box.getAnchor().translate(shiftX, shiftY);
						box.getBorder().translate(shiftX, shiftY);
						box.setOrigin(box.getAnchor().getX(), box.getMinY());
						box.close();
						box.update();
						// The shape is cached before the anchor bounds are added to the border, so
						// layoutSubtree receives the shape without them.
						SubtreeLayouter.this.cachedPoints.put(this.root, box.createState());
						Block.State.Anchor anchorBounds = box.getAnchor();
						box.getBorder().include(anchorBounds.getMinX(), anchorBounds.getMaxX(), anchorBounds.getMinY(), anchorBounds.getMaxY());
						// The shift is rotated back to graph orientation and kept for applyOffsets
						// and getOffset.
						this.anchor = NodePlacer.translatePoint(this.side.inverse(), new Point2(shiftX, shiftY));
						SubtreeLayouter.this.offsets.put(this.root, this.anchor);
						this.spacing = box.getSize() * 0.5;
						// The group is hidden again, the root and the parent's group root are
						// shown again, and finally the siblings are shown.
						SubtreeLayouter.this.context.hideNodes(subtreeNodeStack);
						SubtreeLayouter.this.context.unhide(this.root, true);
						if (parentShown != 0) {
							SubtreeLayouter.this.context.hideNodes(parentStack);
							SubtreeLayouter.this.context.unhide(parentRoot, true);
						}

						SubtreeLayouter.this.context.unhideNodes(siblings, true);
						break;
					}
				}

				if (this.wrappedPlacer != null) {
					this.wrappedPlacer.preProcess(destinations, edgeTargetOutput, edgeSourceOutput);
				}
			}

			private ObjectMapper createShapeProvider(final Node2 root, final boolean sampleResult) {
				return new ObjectMapper() {
					public Object get(Object key) {
						Node2 arbitrary = (Node2)key;
						Block.State placement = SubtreePlacer.this.layoutContext.getShape(arbitrary);
						if (SubtreePlacer.this.layoutContext.isLabelingEnabled() && arbitrary != root) {
							new SubtreeLayout(arbitrary, SubtreePlacer.this.graph).layout(placement, (byte)SubtreePlacer.this.getSideIndex(SubtreePlacer.this.side), 2.0, SubtreePlacer.this.layoutContext.getLabelPlacer(), false, SubtreePlacer.this.layoutContext.getNodeData(), SubtreePlacer.this.layoutContext.getEdgeData());
						}

						if (sampleResult) {
							Point2 bend = SubtreePlacer.this.graph.getSourcePointAbs(arbitrary.firstOutEdge());
							placement.addLine(bend.getX(), placement.getMaxY(), bend.getX(), placement.getMaxY() + 1000.0);
						}

						return placement;
					}
				};
			}

			/**
			 * Sorts the out-edges of the node and its neighbours, then applies the chosen action
			 * to each. For a grouped node, the relative end points of its first in-edge and first
			 * out-edge are remembered in the rotated frame.
			 */
			private void placeChildren(Config destinations, Node2 node) {
				boolean skip = NodePlacer.skip;
				this.sortEdges(node);
				this.placeSubtree(destinations, node).apply(this.graph, node);
				NodeCursor nodes = node.neighbors();

				while(nodes.ok()) {
					Node2 nd = nodes.node();
					this.sortEdges(nd);
					this.placeSubtree(destinations, nd).apply(this.graph, nd);
					nodes.next();
					if (skip) {
						return;
					}

					if (skip) {
						break;
					}
				}

				if (SubtreeLayouter.this.isInSubtree(node)) {
					this.lastOffset = this.getCoordY(node.firstInEdge());
					this.firstOffset = this.getCoordX(node.firstOutEdge());
				}

			}

			private void sortEdges(Node2 node) {
				// Nodes without out-edges have nothing to sort.
				if (node.outDegree() > 0) {
					Comparator comparator = this.layoutContext.getComparator(node);
					if (comparator != null) {
						node.sortOutEdges(comparator);
					}

				}
			}

			/**
			 * Wraps the action chosen for the node, from destinations or else the default, in one
			 * that also aligns the ports of neighbouring groups. Every member then shares a single
			 * connection point.
			 */
			private NodeAction placeSubtree(final Config destinations, Node2 node) {
				NodeAction action;
				if (destinations != null && destinations.get(node) != null) {
					action = (NodeAction)destinations.get(node);
					if (NodePlacer.skip) {
						action = this.layoutContext.getDefaultAction();
					}
				} else {
					action = this.layoutContext.getDefaultAction();
				}

				if (SubtreeLayouter.this.isInSubtree(node)) {
					final NodeAction innerAction = action;
					return new NodeAction() {
						public void apply(DecodeContext graph, Node2 node) {
							boolean skip = NodePlacer.skip;
							// A grouped node always gets AlignedAction(0) unless its action
							// already aligns with value 1. The replaced destination value is kept
							// in positions.
							if (!(innerAction instanceof AlignedAction) || ((AlignedAction)innerAction).getAlignment() != 1) {
								(new AlignedAction((byte)0)).apply(graph, node);
								if (destinations != null) {
									SubtreePlacer.this.positions.set(node, destinations.get(node));
									destinations.set(node, new AlignedAction((byte)0));
									if (skip) {
										innerAction.apply(graph, node);
									}
								}
							} else {
								innerAction.apply(graph, node);
							}

							// The node's group is shown, and so are the groups of its parent's
							// anchor and of its children's anchors.
							NodeStack subtreeNodeStack = (NodeStack)SubtreeLayouter.this.subtreeMap.get(node);
							SubtreeLayouter.this.context.unhideNodes(subtreeNodeStack, true);
							NodeStack sourceNodeStack = new NodeStack();
							Node2 sourcePredecessor = SubtreeLayouter.this.resolveAnchor(node.firstInEdge().source(), false);
							if (SubtreeLayouter.this.subtreeMap.containsKey(sourcePredecessor)) {
								sourceNodeStack.addAll((NodeStack)SubtreeLayouter.this.subtreeMap.get(sourcePredecessor));
								SubtreeLayouter.this.context.unhideNodes(sourceNodeStack, true);
							}

							NodeStack targetNodeStack = new NodeStack();
							NodeStack undoTargetNodeStack = new NodeStack();
							EdgeCursor sourceEdgeCursor = node.outEdges();

							boolean targetPredecessorInSubtree;
							while(true) {
								if (sourceEdgeCursor.ok()) {
									Edge targetEdge = sourceEdgeCursor.edge();
									Node2 targetPredecessor = SubtreeLayouter.this.resolveAnchor(targetEdge.target(), true);
									undoTargetNodeStack.add(targetPredecessor);
									targetPredecessorInSubtree = SubtreeLayouter.this.subtreeMap.containsKey(targetPredecessor);
									if (skip) {
										break;
									}

									if (targetPredecessorInSubtree) {
										targetNodeStack.addAll((NodeStack)SubtreeLayouter.this.subtreeMap.get(targetPredecessor));
									}

									sourceEdgeCursor.next();
									if (!skip) {
										continue;
									}
								}

								// From here the flag is true when no child anchor has a group.
								targetPredecessorInSubtree = targetNodeStack.isEmpty();
								break;
							}

							if (!targetPredecessorInSubtree) {
								SubtreeLayouter.this.context.unhideNodes(targetNodeStack, true);
							}

							NodeCursor nodeCursor = subtreeNodeStack.nodes();

							while(true) {
								if (nodeCursor.ok()) {
									Node2 member = nodeCursor.node();
									innerAction.apply(graph, member);
									// All in-edges of a member take the target point of its first
									// in-edge, and all out-edges take the source point of its
									// first out-edge.
									Point2 coords = graph.getTargetPointRel(member.firstInEdge());
									Point2 targetCoords = graph.getSourcePointRel(member.firstOutEdge());
									if (skip) {
										break;
									}

									EdgeCursor memberEdges = member.inEdges();

									while(true) {
										if (memberEdges.ok()) {
											graph.setTargetPointRel(memberEdges.edge(), coords);
											memberEdges.next();
											if (skip) {
												break;
											}

											if (!skip) {
												continue;
											}
										}

										memberEdges = member.outEdges();
										break;
									}

									while(true) {
										if (memberEdges.ok()) {
											graph.setSourcePointRel(memberEdges.edge(), targetCoords);
											memberEdges.next();
											if (skip) {
												break;
											}

											if (!skip) {
												continue;
											}
										}

										nodeCursor.next();
										break;
									}

									if (!skip) {
										continue;
									}
								}

								// Hiding runs in reverse order: the parent group, then the child
								// groups, then the node's own group. Each time the anchor node is
								// shown again.
								if (!sourceNodeStack.isEmpty()) {
									SubtreeLayouter.this.context.hideNodes(sourceNodeStack);
									SubtreeLayouter.this.context.unhide(sourcePredecessor, true);
								}
								break;
							}

							if (!targetNodeStack.isEmpty()) {
								SubtreeLayouter.this.context.hideNodes(targetNodeStack);
								SubtreeLayouter.this.context.unhideNodes(undoTargetNodeStack, true);
							}

							SubtreeLayouter.this.context.hideNodes(subtreeNodeStack);
							SubtreeLayouter.this.context.unhide(node, true);
						}
					};
				}

				// For a node outside any group, the action runs first, then ports of neighbouring
				// groups are aligned.
				final NodeAction plainAction = action;
				return new NodeAction() {
					public void apply(DecodeContext graph, Node2 node) {
						boolean skip = NodePlacer.skip;
						plainAction.apply(graph, node);
						if (node.inDegree() > 0) {
							Node2 pre = SubtreeLayouter.this.resolveAnchor(node.firstInEdge().source(), false);
							if (SubtreeLayouter.this.subtreeMap.containsKey(pre)) {
								NodeStack incomingPreStack = (NodeStack)SubtreeLayouter.this.subtreeMap.get(pre);
								SubtreeLayouter.this.context.unhideNodes(incomingPreStack, true);
								// When the parent's anchor has a group, every in-edge of the node
								// ends at the target point of its first in-edge.
								Point2 target = graph.getTargetPointRel(node.firstInEdge());
								EdgeCursor cursor = node.inEdges();

								while(true) {
									if (cursor.ok()) {
										graph.setTargetPointRel(cursor.edge(), target);
										cursor.next();
										if (skip) {
											break;
										}

										if (!skip) {
											continue;
										}
									}

									SubtreeLayouter.this.context.hideNodes(incomingPreStack);
									break;
								}

								SubtreeLayouter.this.context.unhide(pre, true);
							}
						}

						// The out-edges are copied into a list first, because the loop below hides
						// and shows nodes attached to these edges.
						EdgeCursor edges = (new EdgeList(node.outEdges())).edges();

						while(edges.ok()) {
							Edge edge = edges.edge();
							Node2 post = SubtreeLayouter.this.resolveAnchor(edge.target(), true);

							postLoop:
							while(true) {
								Node2 current = post;
								if (!SubtreeLayouter.this.subtreeMap.containsKey(current)) {
									break;
								}

								NodeStack outgoingPostStack = (NodeStack)SubtreeLayouter.this.subtreeMap.get(current);
								SubtreeLayouter.this.context.unhideNodes(outgoingPostStack, true);
								Point2 sourcePoint = graph.getSourcePointRel(edge);
								NodeCursor subNodes = outgoingPostStack.nodes();

								while(subNodes.ok()) {
									Node2 nd = subNodes.node();
									post = nd;
									if (skip) {
										continue postLoop;
									}

									// The first in-edge of each member other than the group root
									// starts at the same source point as the edge being processed.
									if (post != current) {
										graph.setSourcePointRel(nd.firstInEdge(), sourcePoint);
									}

									subNodes.next();
									if (skip) {
										break;
									}
								}

								SubtreeLayouter.this.context.hideNodes(outgoingPostStack);
								SubtreeLayouter.this.context.unhide(current, true);
								break;
							}

							edges.next();
							if (skip) {
								return;
							}
						}
					}
				};
			}

			/**
			 * Draws brackets into the box. The top bracket runs from startX to endX and the bottom
			 * one from startY to endY, each leaving the box's middle height. Style 0 peaks at medX
			 * one more margin out. For example, minY 0 and margin 5 put the top line at −5 and its
			 * peak at −10. Any other style draws a straight line.
			 */
			private void drawBounds(SubtreeBox destinations, double startX, double endX, double startY, double endY) {
				boolean skip = NodePlacer.skip;
				double margin = this.info.getMargin();
				double minY = destinations.getMinY() - margin;
				double maxY = destinations.getMaxY() + margin;
				double medX = destinations.getMidX();
				double medY = destinations.getMidY();
				destinations.addLine(startX, medY, startX, minY);
				if (this.info.getStyle() == 0) {
					destinations.addLine(startX, minY, medX, minY - margin);
					destinations.addLine(medX, minY - margin, endX, minY);
					if (skip) {
						destinations.addLine(startX, minY, endX, minY);
					}
				} else {
					destinations.addLine(startX, minY, endX, minY);
				}

				destinations.addLine(endX, minY, endX, medY);
				destinations.addLine(startY, medY, startY, maxY);
				if (this.info.getStyle() == 0) {
					destinations.addLine(startY, maxY, medX, maxY + margin);
					destinations.addLine(medX, maxY + margin, endY, maxY);
					if (skip) {
						destinations.addLine(startY, maxY, endY, maxY);
					}
				} else {
					destinations.addLine(startY, maxY, endY, maxY);
				}

				destinations.addLine(endY, maxY, endY, medY);
				destinations.update();
			}

			private Point2 getSourcePoint(Edge edge) {
				// Source point in absolute coordinates, turned into the frame of this placer's
				// side.
				return NodePlacer.translatePoint(WrappingPlacer.this.getModification(), this.graph.getSourcePointAbs(edge));
			}

			private Point2 getTargetPoint(Edge edge) {
				// Target point in absolute coordinates, turned into the same frame.
				return NodePlacer.translatePoint(WrappingPlacer.this.getModification(), this.graph.getTargetPointAbs(edge));
			}

			private Point2 getCoordX(Edge edge) {
				return NodePlacer.translatePoint(WrappingPlacer.this.getModification(), this.graph.getSourcePointRel(edge));
			}

			private Point2 getCoordY(Edge edge) {
				return NodePlacer.translatePoint(WrappingPlacer.this.getModification(), this.graph.getTargetPointRel(edge));
			}

			private void setLocation(Edge edge, Point2 inverseOffset) {
				// Sets the relative source point after turning the point back from the side frame.
				// It reverses getCoordX.
				this.graph.setSourcePointRel(edge, NodePlacer.translatePoint(WrappingPlacer.this.getModification().inverse(), inverseOffset));
			}

			private void setExtent(Edge edge, Point2 inverseExtendDirection) {
				// Sets the relative target point the same way. It reverses getCoordY.
				this.graph.setTargetPointRel(edge, NodePlacer.translatePoint(WrappingPlacer.this.getModification().inverse(), inverseExtendDirection));
			}

			/**
			 * Builds a NodeRouter for the side, with the distance and spacing from the node's
			 * NodeInfo.
			 */
			public Decoder createNodePlacer(NodePlacer.Side side, Node2 node) {
				NodeRouter router = new NodeRouter(side, NodePlacer.Option.DEFAULT);
				NodeInfo nodeInfo = SubtreeLayouter.getNodeInfo(node);
				router.setDistance(nodeInfo.getDistance());
				router.setSpacing(nodeInfo.getSpacing());
				return router;
			}

			/**
			 * Moves the group to its final place after the wrapped placer has applied its offsets.
			 * All nodes are shown, the root is moved by anchor, members are made absolute, and
			 * bends and labels are rebuilt. Nodes hidden before are then hidden again. Last,
			 * displaced destination values are written to edgeOutput and the original port
			 * providers are reinstalled.
			 */
			public void applyOffsets() {
				boolean skip = NodePlacer.skip;
				if (this.wrappedPlacer != null) {
					this.wrappedPlacer.applyOffsets();
				}

				moved: {
					if (SubtreeLayouter.this.subtreeMap.containsKey(this.root)) {
						// The hidden set is saved, so exactly the same nodes can be hidden again
						// at the end.
						NodeStack offsetPosition = new NodeStack(SubtreeLayouter.this.context.hiddenNodes());
						SubtreeLayouter.this.context.unhideAll();
						double offsetX = this.graph.getCenterX(this.root);
						double offsetY = this.graph.getCenterY(this.root);
						Point2 inPoint;
						Point2 outPoint;
						pointsDone: {
							eastSide: {
								westSide: {
									// Connection points lie spacing away from the root centre. For
									// example, with spacing 20 and centre (100, 50), side index 0
									// gives in (100, 30) and out (100, 70). Index 2 swaps them,
									// index 1 puts in at x+20 and out at x−20, and index 3 does
									// the reverse.
									switch (this.getSideIndex(this.side)) {
									case 1:
										break westSide;
									case 2:
										break;
									case 3:
										break eastSide;
									default:
										inPoint = new Point2(offsetX, offsetY - this.spacing);
										outPoint = new Point2(offsetX, offsetY + this.spacing);
										if (skip) {
											break;
										}

										break pointsDone;
									}

									inPoint = new Point2(offsetX, offsetY + this.spacing);
									outPoint = new Point2(offsetX, offsetY - this.spacing);
									if (!skip) {
										break pointsDone;
									}
								}

								inPoint = new Point2(offsetX + this.spacing, offsetY);
								outPoint = new Point2(offsetX - this.spacing, offsetY);
								if (!skip) {
									break pointsDone;
								}
							}

							inPoint = new Point2(offsetX - this.spacing, offsetY);
							outPoint = new Point2(offsetX + this.spacing, offsetY);
						}

						// The connection points use the centre before the shift. Only the root and
						// its node labels move by anchor.
						this.graph.setLocation(this.root, this.graph.getX(this.root) + this.anchor.getX(), this.graph.getY(this.root) + this.anchor.getY());
						NodePredicate nodeLabels = this.graph.getDataProvider(LabelKeys.NODE_LABEL_KEY);
						if (nodeLabels != null && nodeLabels.get(this.root) != null) {
							EdgeLabel[] labels = (EdgeLabel[])nodeLabels.get(this.root);
							int i = 0;

							do {
								if (i >= labels.length) {
									break;
								}

								EdgeLabel label = labels[i];
								label.setLocation(label.getX() + this.anchor.getX(), label.getY() + this.anchor.getY());
								++i;
								if (skip) {
									break moved;
								}
							} while(!skip);
						}

						NodeMarks edgePoints = this.collectEdgePoints(inPoint, outPoint);
						NodeStack subtreeNodeStack = (NodeStack)SubtreeLayouter.this.subtreeMap.get(this.root);
						double rootX = this.graph.getX(this.root);
						double rootY = this.graph.getY(this.root);
						NodeCursor members = subtreeNodeStack.nodes();

						while(true) {
							if (members.ok()) {
								Node2 member = members.node();
								if (skip) {
									break;
								}

								if (member != this.root) {
									// Members become absolute by adding the root position, which
									// is taken after the root moved.
									this.graph.setLocation(member, this.graph.getX(member) + rootX, this.graph.getY(member) + rootY);
								}

								this.adjustPorts(edgePoints, member);
								members.next();
								if (!skip) {
									continue;
								}
							}

							this.shiftEdges(subtreeNodeStack);
							break;
						}

						SubtreeLayouter.this.context.hideNodes(offsetPosition);
					}
				}

				EdgeCursor edges = this.graph.edges();
				NodePredicate provider;

				while(true) {
					if (edges.ok()) {
						Edge edge = edges.edge();
						provider = this.positions;
						if (skip) {
							break;
						}

						// Only edges with a stored value are written, so the other entries of
						// edgeOutput are kept.
						if (((EdgeMarks)provider).get(edge) != null) {
							this.edgeOutput.set(edge, this.positions.get(edge));
						}

						edges.next();
						if (!skip) {
							continue;
						}
					}

					provider = this.sourcePorts;
					break;
				}

				// The overlays from preProcess are replaced by the original providers.
				if (provider != null) {
					this.graph.addDataProvider(LayoutKeys.SOURCE_PORT_KEY, this.sourcePorts);
				}

				if (this.targetPorts != null) {
					this.graph.addDataProvider(LayoutKeys.TARGET_PORT_KEY, this.targetPorts);
				}
			}

			/**
			 * Moves edge labels that were relative to a member into absolute place and lets the
			 * label placer settle them. The root's in-edge labels are handled too. Nothing happens
			 * when the graph has no edge-label provider.
			 */
			private void shiftEdges(NodeStack nodeStack) {
				boolean skip = NodePlacer.skip;
				NodePredicate edgeLabels = this.graph.getDataProvider(LabelKeys.EDGE_LABEL_KEY);
				if (edgeLabels != null) {
					NodeCursor outEdges = nodeStack.nodes();

					while(outEdges.ok()) {
						Node2 member = outEdges.node();
						if (skip) {
							return;
						}

						Node2 current = member;
						Node2 stop = this.root;

						// The root fails this test at once, so only members other than the root
						// are handled here.
						memberLoop:
						while(current != stop) {
							EdgeCursor ec = member.edges();

							edgeLoop:
							do {
								if (!ec.ok()) {
									break;
								}

								Edge edge = ec.edge();
								current = edge.source();
								stop = member;
								if (skip) {
									continue memberLoop;
								}

								// Labels are moved unless the edge leaves the member toward
								// another grouped node.
								if (current != stop || !SubtreeLayouter.this.isInSubtree(edge.target())) {
									NodeLayout edgeBox = this.graph.getLayout((Object)edge.target());
									EdgeLabel[] labels = (EdgeLabel[])edgeLabels.get(edge);
									if (labels != null) {
										int i = 0;

										do {
											if (i >= labels.length) {
												break;
											}

											EdgeLabel label = labels[i];
											label.setLocation(label.getX() + edgeBox.getX(), label.getY() + edgeBox.getY());
											this.layoutContext.getLabelPlacer().placeLabel(this.graph, label);
											++i;
											if (skip) {
												continue edgeLoop;
											}
										} while(!skip);
									}
								}

								ec.next();
							} while(!skip);

							break;
						}

						outEdges.next();
						if (skip) {
							break;
						}
					}

					double shiftX = this.anchor.getX();
					double shiftY = this.anchor.getY();
					EdgeCursor inEdges = this.root.inEdges();

					inEdgeLoop:
					do {
						if (!inEdges.ok()) {
							return;
						}

						Edge edge = inEdges.edge();
						EdgeLabel[] labels = (EdgeLabel[])edgeLabels.get(edge);
						shifted: {
							if (labels != null) {
								// Labels on the root's first in-edge only follow the anchor shift.
								if (this.root.firstInEdge() == edge) {
									int i = 0;

									do {
										if (i >= labels.length) {
											break shifted;
										}

										EdgeLabel label = labels[i];
										label.setLocation(label.getX() + shiftX, label.getY() + shiftY);
										++i;
										if (skip) {
											continue inEdgeLoop;
										}
									} while(!skip);
								}

								int i = 0;

								do {
									if (i >= labels.length) {
										break;
									}

									EdgeLabel label = labels[i];
									// Labels on the root's other in-edges are offset by the root's
									// position and placed again.
									label.setLocation(label.getX() + this.graph.getLayout((Object)this.root).getX(), label.getY() + this.graph.getLayout((Object)this.root).getY());
									this.layoutContext.getLabelPlacer().placeLabel(this.graph, label);
									++i;
									if (skip) {
										continue inEdgeLoop;
									}
								} while(!skip);
							}
						}

						inEdges.next();
					} while(!skip);

					return;
				}
			}

			/**
			 * Builds a bend list for each anchor next to the root. For sources, the list is the
			 * in-edge's bends ending at startPoint. For targets, it is the out-edge's bends
			 * starting at endPoint. adjustPorts later attaches these lists to every member.
			 */
			private NodeMarks collectEdgePoints(Point2 startPoint, Point2 endPoint) {
				boolean skip = NodePlacer.skip;
				NodeMarks edgePoints = FlagArrayFactory.createNodeMap();
				EdgeCursor incomingEdges = this.root.inEdges();

				Node2 source;
				while(true) {
					if (incomingEdges.ok()) {
						Edge incomingEdge = incomingEdges.edge();
						PointList edgePointList = new PointList();
						source = SubtreeLayouter.this.resolveAnchor(incomingEdge.source(), false);
						if (skip) {
							break;
						}

						// A source added by buildSubtrees, such as the dummy node, is bridged. The
						// bends of its own in-edge come first, then that edge's end point, and its
						// relative start point is kept in bendPoint.
						if (source != incomingEdge.source()) {
							Edge sharedEdge = incomingEdge.source().firstInEdge();
							this.bendPoint = this.graph.getSourcePointRel(sharedEdge);
							edgePointList.addAll(this.graph.getPoints(sharedEdge));
							edgePointList.add(this.graph.getTargetPointAbs(sharedEdge));
						}

						edgePointList.addAll(this.graph.getPoints(incomingEdge));
						edgePointList.add(startPoint);
						edgePoints.set(SubtreeLayouter.this.resolveAnchor(incomingEdge.source(), false), edgePointList);
						incomingEdges.next();
						if (!skip) {
							continue;
						}
					}

					source = this.root;
					break;
				}

				EdgeCursor outgoingEdges = source.outEdges();

				NodeMarks result;
				while(outgoingEdges.ok()) {
					Edge outgoingEdge = outgoingEdges.edge();
					PointList points = this.graph.getPoints(outgoingEdge);
					// The outgoing list starts at the out connection point.
					points.add(0, endPoint);
					Node2 target = SubtreeLayouter.this.resolveAnchor(outgoingEdge.target(), true);
					result = edgePoints;
					if (skip) {
						return result;
					}

					result.set(target, points);
					outgoingEdges.next();
					if (skip) {
						break;
					}
				}

				result = edgePoints;
				return result;
			}

			/**
			 * Gives every edge of a member the bends collected for the root's neighbours, plus one
			 * bend that reaches the member's own connection point. Style 1 adds a bend aligned
			 * with the first collected point. Style 0 adds the bend one margin further out; for
			 * example, north with first y 30 and margin 5 gives y 25. Other styles add none. Each
			 * anchor reached must have an entry in edgePoints.
			 */
			private void adjustPorts(NodeMarks edgePoints, Node2 node) {
				boolean skip = NodePlacer.skip;
				rootDone: {
					if (node == this.root) {
						// For the root, the ports shared in placeSubtree are replaced by the ones
						// saved in placeChildren.
						this.setExtent(this.root.firstInEdge(), this.lastOffset);
						EdgeCursor rootOut = this.root.outEdges();

						do {
							if (!rootOut.ok()) {
								break;
							}

							Edge nd = rootOut.edge();
							if (skip) {
								break rootDone;
							}

							this.setLocation(nd, this.firstOffset);
							rootOut.next();
						} while(!skip);
					}
				}

				byte style = this.info.getStyle();
				EdgeCursor cursor = node.outEdges();

				while(true) {
					if (cursor.ok()) {
						Edge point = cursor.edge();
						Point2 sourcePoint = this.graph.getSourcePointAbs(point);
						double sourcePointX = sourcePoint.getX();
						double sourcePointY = sourcePoint.getY();
						if (skip) {
							break;
						}

						Node2 target = SubtreeLayouter.this.resolveAnchor(point.target(), true);
						// The list is copied, so each edge gets its own bends.
						PointList pointList = new PointList(((PointList)edgePoints.get(target)).cursor());
						bendsDone: {
							if (!pointList.isEmpty()) {
								Point2 first = (Point2)pointList.first();
								// For north or south groups the bend keeps the member's x.
								// Otherwise it keeps the member's y.
								if (this.isHorizontal(this.side)) {
									if (style == 1) {
										pointList.add(0, new Point2(sourcePointX, first.getY()));
										if (!skip) {
											break bendsDone;
										}
									}

									if (style != 0) {
										break bendsDone;
									}

									if (this.getSideIndex(this.side) == 0) {
										pointList.add(0, new Point2(sourcePointX, first.getY() - this.info.getMargin()));
										if (!skip) {
											break bendsDone;
										}
									}

									pointList.add(0, new Point2(sourcePointX, first.getY() + this.info.getMargin()));
									if (!skip) {
										break bendsDone;
									}
								}

								if (style == 1) {
									pointList.add(0, new Point2(first.getX(), sourcePointY));
									if (!skip) {
										break bendsDone;
									}
								}

								if (style == 0) {
									if (this.getSideIndex(this.side) == 3) {
										pointList.add(0, new Point2(first.getX() - this.info.getMargin(), sourcePointY));
										if (!skip) {
											break bendsDone;
										}
									}

									pointList.add(0, new Point2(first.getX() + this.info.getMargin(), sourcePointY));
								}
							}
						}

						if (!pointList.isEmpty()) {
							this.graph.setPoints(point, pointList);
						}

						cursor.next();
						if (!skip) {
							continue;
						}
					}

					break;
				}

				// The bend added on each in-edge lines up with the target point of the member's
				// first in-edge.
				Point2 targetPoint = this.graph.getTargetPointAbs(node.firstInEdge());
				double targetPointX = targetPoint.getX();
				double targetPointY = targetPoint.getY();
				EdgeCursor inCursor = node.inEdges();

				while(inCursor.ok()) {
					Edge nd = inCursor.edge();
					// In-edges from a bridged dummy source all start at the saved relative point.
					if (this.bendPoint != null) {
						this.graph.setSourcePointRel(nd, this.bendPoint);
					}

					Node2 source = SubtreeLayouter.this.resolveAnchor(nd.source(), false);
					PointList point3 = new PointList(((PointList)edgePoints.get(source)).cursor());
					bendsDone: {
						if (!point3.isEmpty()) {
							Point2 last = (Point2)point3.last();
							if (this.isHorizontal(this.side)) {
								if (style == 1) {
									point3.add(new Point2(targetPointX, last.getY()));
									if (!skip) {
										break bendsDone;
									}
								}

								if (style != 0) {
									break bendsDone;
								}

								if (this.getSideIndex(this.side) == 0) {
									point3.add(new Point2(targetPointX, last.getY() + this.info.getMargin()));
									if (!skip) {
										break bendsDone;
									}
								}

								point3.add(new Point2(targetPointX, last.getY() - this.info.getMargin()));
								if (!skip) {
									break bendsDone;
								}
							}

							if (style == 1) {
								point3.add(new Point2(last.getX(), targetPointY));
								if (!skip) {
									break bendsDone;
								}
							}

							if (style == 0) {
								if (this.getSideIndex(this.side) == 3) {
									point3.add(new Point2(last.getX() + this.info.getMargin(), targetPointY));
									if (!skip) {
										break bendsDone;
									}
								}

								point3.add(new Point2(last.getX() - this.info.getMargin(), targetPointY));
							}
						}
					}

					if (!point3.isEmpty()) {
						this.graph.setPoints(nd, point3);
					}

					inCursor.next();
					if (skip) {
						break;
					}
				}

			}

			/**
			 * Gives 0 for north, 2 for south and 3 for east, each with its inner variant. Any
			 * other side gives 1.
			 */
			private int getSideIndex(NodePlacer.Side side) {
				return side.is(NodePlacer.Side.NORTH) || side.is(NodePlacer.Side.NORTH_INNER) ? 0 : (side.is(NodePlacer.Side.SOUTH) || side.is(NodePlacer.Side.SOUTH_INNER) ? 2 : (side.is(NodePlacer.Side.EAST) || side.is(NodePlacer.Side.EAST_INNER) ? 3 : 1));
			}

			/**
			 * True for north and south sides, where the group row runs along x.
			 */
			private boolean isHorizontal(NodePlacer.Side side) {
				return side.is(NodePlacer.Side.NORTH) || side.is(NodePlacer.Side.NORTH_INNER) || side.is(NodePlacer.Side.SOUTH) || side.is(NodePlacer.Side.SOUTH_INNER);
			}
		}
	}

	/**
	 * Key under which groupSubtrees treats nodes as interchangeable. It compares the predecessor
	 * and successor sets and an optional group id.
	 */
	static class PathKey {
		private NodeStack sources;
		private NodeStack targets;
		private Object key;

		PathKey(NodeCursor sourceNodeCursor, NodeCursor targetNodeCursor, Object key) {
			this.key = key;
			this.sources = new NodeStack(sourceNodeCursor);
			// Both stacks are sorted by node index, so the order the cursors return nodes in does
			// not change equals or hashCode.
			this.sources.sort(new Comparator() {
				public int compare(Object key1, Object key2) {
					return ((ListSorter)null).compare(((Node2)key1).index(), ((Node2)key2).index());
				}
			});
			this.targets = new NodeStack(targetNodeCursor);
			this.targets.sort(new Comparator() {
				public int compare(Object key1, Object key2) {
					return ((ListSorter)null).compare(((Node2)key1).index(), ((Node2)key2).index());
				}
			});
		}

		/**
		 * A null group id equals only another null id. The sorted sources and targets must then
		 * match as well.
		 */
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			} else if (o != null && this.getClass() == o.getClass()) {
				PathKey pathKey = (PathKey)o;
				if (this.key != null) {
					if (!this.key.equals(pathKey.key)) {
						return false;
					}
				} else if (pathKey.key != null) {
					return false;
				}

				if (!this.sources.equals(pathKey.sources)) {
					return false;
				} else if (!this.targets.equals(pathKey.targets)) {
					return false;
				} else {
					return true;
				}
			} else {
				return false;
			}
		}

		/**
		 * Combines the three parts with the factor 31. A null group id counts as 0, so keys that
		 * are equal by equals hash alike.
		 */
		public int hashCode() {
			int result = this.sources.hashCode();
			result = 31 * result + this.targets.hashCode();
			result = 31 * result + (this.key != null ? this.key.hashCode() : 0);
			return result;
		}
	}
}
