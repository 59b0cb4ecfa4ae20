package app.layout2;

import app.geom.Interval;
import app.geom.Point2;
import app.layout.BooleanData;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

/**
 * Places the children of a parent node beside the parent, optionally mirrored.
 */
public class ParentLayouter extends BaseRenderer
{
	//the children alignment
	private Alignment alignment;

	//stores whether the layout is mirrored
	private boolean mirrored;



	/**
	 * Defaults to the identity matrix and left alignment; a new layouter is not mirrored.
	 */
	public ParentLayouter()
	{
		this(Matrix.identity);
	}

	public ParentLayouter(final Matrix matrix)
	{
		this(matrix, Alignment.leftAlignment);
	}

	public ParentLayouter(final Matrix matrix, final Alignment alignment)
	{
		super(matrix);
		this.alignment = alignment;
	}



	/**
	 * Returns the alignment strategy for the children
	 * of the parent node being laid out.
	 */
	public Alignment getAlignment()
	{
		return alignment;
	}

	/**
	 * Sets the alignment strategy for the children
	 * of the parent node being laid out.
	 */
	public void setAlignment(final Alignment alignment)
	{
		this.alignment = alignment;
	}


	/**
	 * Always side 0 in this class.
	 */
	protected byte getPlacementSide(final Node3 node)
	{
		return 0;
	}

	/**
	 * Gets whether the layout is mirrored.
	 */
	public boolean isMirrored()
	{
		return mirrored;
	}

	/**
	 * Sets whether the layout is mirrored.
	 */
	public void setMirrored(final boolean mirrored)
	{
		this.mirrored = mirrored;
	}

	/**
	 * A leaf returns its own glyph unshifted, with only its ports assigned.
	 */
	protected Glyph layoutSubtree(final Node3 node, final byte side)
	{
		//glyph of parent node
		final Glyph parentGlyph = createNodeGlyph(node);

		//number of children
		final int childCount = node.outDegree();

		if (childCount == 0)
		{
			assignPorts(node, side, parentGlyph);
			return parentGlyph;
		}

		//shift the parent glyph, by an additional spacing if mirrored
		if (mirrored)
		{
			// The parent ends left of x = 0 here. Width 30 and spacing 10 give x = -40 when
			// mirrored, or -30 otherwise.
			parentGlyph.setX(-parentGlyph.getWidth() - spacing);
		}
		else
		{
			parentGlyph.setX(-parentGlyph.getWidth());
		}

		//unbounded intervals collecting the clip and placement of the children
		final Interval clipY = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, 0);

		final Interval placeY = new Interval(-Double.MAX_VALUE, Double.MAX_VALUE, 0);

		Glyph first = null;
		Glyph last = null;
		//place all children subtrees
		for (final EdgeCursor cursor = node.outEdges(); cursor.ok(); cursor.next())
		{

			final Node3 child = cursor.edge().target();
			final Glyph childGlyph = getSubtreeGlyph(child);

			//remember the first and the last child glyph
			if (first == null)
			{
				first = childGlyph;
			}
			// After the loop, last is the final child in out-edge order, used for the upper bound.
			last = childGlyph;

			childGlyph.alignTo(placeY, spacing);
			childGlyph.clipTo(clipY, spacing);
			childGlyph.mergeInto(clipY);
			childGlyph.updateBounds();
			childGlyph.normalize();
		}

		//align children to parent
		alignment.alignChildren(parentGlyph, matrix, spacing);

		parentGlyph.normalize();

		//determine new joint anchor point and clip path
		final ClipPath clip;

		if (mirrored)
		{
			// Not mirrored, the anchor is raised by half the parent height: position 50 and height
			// 20 give y = 40.
			clip = new ClipPath(new Point2(0, placeY.getPosition()));
		}
		else
		{
			clip = new ClipPath(new Point2(0, placeY.getPosition() - parentGlyph.getHeight() / 2.0));
		}

		//assign joint points and clip paths
		for (final EdgeCursor ec = node.outEdges(); ec.ok(); ec.next())
		{
			final Edge edge = ec.edge();
			// Every out-edge shares the same ClipPath instance, and each starts on side 1 and ends
			// on side 0.
			final Joint joint = createJoint(edge, getSubtreeGlyph(edge.target()));

			joint.setClipPath(clip);
			joint.setStartSide(1);
			joint.setEndSide(0);
			joint.update();
		}


		// The joints above are built before the matrix is applied.
		parentGlyph.transform(matrix);

		//adjust bounds
		if (first != null)
		{
			// Widens the bounds to reach the first and last child anchors. Both are set whenever
			// the node has children.
			parentGlyph.setBounds(new Interval(Math.min(parentGlyph.getLower(), first.getAnchor()),
					Math.max(parentGlyph.getUpper(), last.getAnchor()), first.getOffset()));
		}

		//assign node ports
		assignPorts(node, side, parentGlyph);

		//return parent glyph
		return parentGlyph;
	}


	//assign port candidates to nodes according to desired placement
	private void assignPorts(final Node3 node, final byte side, final Glyph nodeGlyph)
	{
		//check if node has an edge attached
		if (node.firstInEdge() == null)
		{
			return;
		}

		final BooleanData pd = getPlacementSideData(node);
		final StrokeBuilder builder = createStrokeBuilder(node, nodeGlyph);

		// Sides 0 to 3 constrain north, east, south and west. Any other side adds nothing, but the
		// bounds are still updated.
		switch (side)
		{
			case 0:
			{
				// Only modes 2, 4 and 8 add candidates on side 0, so other modes leave only the
				// north constraint.
				switch (pd.getMode())
				{
					case 2:
					{
						builder.addWestCandidate(0, true);
						builder.addSouthCandidate(0, true);
						break;
					}
					case 4:
					{
						builder.addNorthCandidate(0, true);
						break;
					}
					case 8:
					{
						builder.addSouthCandidate(0, true);
						break;
					}
					default:
					{
						break;
					}
				}

				builder.setNorthConstraint(1);
				break;
			}

			case 1:
			{
				switch (pd.getMode())
				{
					case 2:
					{
						builder.addWestCandidate(0, true);
						builder.addSouthCandidate(0, true);
						builder.addEastCandidate(1, true);
						break;
					}
					case 4:
					{
						builder.addNorthCandidate(0, true);
						builder.addEastCandidate(1, true);
						break;
					}
					case 8:
					{
						builder.addSouthCandidate(0, true);
						builder.addEastCandidate(1, true);
						break;
					}
					default:
					{
						builder.addEastCandidate(1, true);
						break;
					}
				}

				builder.setEastConstraint(1);
				break;
			}

			case 2:
			{
				switch (pd.getMode())
				{
					// Mode 1 adds candidates only on sides 2 and 3.
					case 1:
					{
						builder.addEastCandidate(0, true);
						builder.addSouthCandidate(1, true);
						break;
					}
					case 2:
					{
						builder.addWestCandidate(0, true);
						builder.addSouthCandidate(1, true);
						break;
					}
					case 4:
					{
						builder.addNorthCandidate(0, true);
						builder.addEastCandidate(0, true);
						builder.addSouthCandidate(1, true);
						break;
					}
					default:
					{
						builder.addSouthCandidate(1, true);
						break;
					}
				}

				builder.setSouthConstraint(1);
				break;
			}

			case 3:
			{
				switch (pd.getMode())
				{
					case 1:
					{
						builder.addEastCandidate(0, true);
						break;
					}
					case 2:
					{
						builder.addWestCandidate(0, true);
						break;
					}
					case 4:
					{
						builder.addNorthCandidate(0, true);
						builder.addEastCandidate(1, true);
						break;
					}
					default:
					{
						break;
					}
				}

				builder.setWestConstraint(1);
				break;
			}

			default:
			{
				break;
			}
		}

		nodeGlyph.updateBounds();
	}
}
