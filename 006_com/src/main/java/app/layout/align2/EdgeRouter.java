package app.layout.align2;

import app.geom.Point2;
import app.layout.BendInfo;
import app.layout.LayoutGraph;
import app.layout.LayoutKeys;
import app.layout.NodeBounds;
import app.linked.ChainList;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.NumberUtil;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/*
 *	Converts chains of Node3s in the EdgeForceModel
 *	to real bends in the graph's actual Edges
 */
class EdgeRouter
{

	private LayoutGraph graph;
	private boolean enabled;
	private TypedStore indexMap;
	private TypedStore realEdges;
	private TypedStore bendMap;
	private DataProvider portInfo;
	private boolean initialized = false;





	private static Comparator ascending = new Painter(false);
	private static Comparator descending = new Painter(true);


	public EdgeRouter(LayoutGraph graph,TypedStore indexMap,TypedStore realEdges, DataProvider portInfo)
	{
		this.graph = graph;
		this.indexMap = indexMap;
		this.realEdges = realEdges;
		this.portInfo = portInfo;
		this.initialized = true;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	public boolean getEnabled()
	{
		return enabled;
	}

	public ElementList[] routeEdges(ElementList[] rEdges)
	{
		if(!canRoute())
		{
			return rEdges;
		}

		//	prepare a provider to say whether or not a temp. Node3 should be treated as a port
		TypedStore isPortNode = EdgeForceModel.createPortMap((Graph)this.graph);


		/*	this maps Node3s to the appropriate indices */
		int[] forwardIndexProvider = new int[this.graph.nodeCount()];
		for(int k=0;k<rEdges.length;k++)
		{
			int i = 0;
			for(NodeCursor nc= rEdges[k].cursor();nc.ok();nc.next(),i++)
			{
				forwardIndexProvider[nc.node().index()] = i;
			}
		}
		IndexComparator backward = new IndexComparator(forwardIndexProvider,(byte)0);
		IndexComparator forward = new IndexComparator(forwardIndexProvider,(byte)1);
		// Sorts each node's Edges by the target or source position within its chain, so
		// firstOutEdge and firstInEdge follow the chain order that later walks depend on.
		this.graph.sortEdges(forward,backward);


		//	chain contains the ElementList for each Edge which MAY have been broken in the process
		//	and isPortList (from EdgeForceModel) is used to mark the temp. nodes as definitely NOT ports

		ChainList c = new ChainList();
		Object[] segments = new Object[rEdges.length];
		List isPortList = new ArrayList(rEdges.length*2);
		{

			for(int k=0;k<rEdges.length;k++)
			{
				//	look up whether to treat a node as a port or not - will be marked as NOT a permanent
				//	port as we go along (below)
				isPortList.add(segments[k] = EdgeForceModel.getPortState(rEdges[k],isPortNode));
			}


			for(int k=0;k<rEdges.length;k++)
			{
				ElementList oe = rEdges[k];
				//preset the indices for the chain and for its split-off part
				Integer firstIndex = new Integer(c.size());
				Integer secondIndex = new Integer(c.size()+1);


				//	the following section sets up the index map AND checks whether a bend is set on an Edge
				//	next to the chain
				boolean needBreak = !this.initialized;
				{
					c.add(oe);
					DataProvider bends = this.graph.getDataProvider(LayoutKeys.BEND_INFO);
					ListCell cell = oe.firstCell();
					for(;(cell!=null) && !needBreak;cell = cell.next())
					{
						Node3 portNode = (Node3)cell.getInfo();
						//	as the Node3 is in the sequence here for the first time, set it's index accordingly
						this.indexMap.setObject(portNode,firstIndex);
						if(this.realEdges.getObject(portNode)==null)
						{
							for(Edge realEdge = portNode.firstOutEdge();(realEdge!=null) && !needBreak;realEdge = realEdge.nextOutEdge())
							{
								Edge origEdge = (Edge)this.realEdges.getObject(realEdge.target());
								BendInfo[] bArray = (origEdge==null) ? (BendInfo[])bends.get(realEdge) : (BendInfo[])bends.get(origEdge);
								if((bArray!=null) && (bArray.length>0) && !hasAdjacentBend(realEdge,isPortList))
								{
									needBreak = true;
								}
							}
						}
					}

					// the remaining Node3s of the chain get the same index
					for(;(cell != null);cell = cell.next())
					{
						this.indexMap.setObject(cell.getInfo(),firstIndex);
					}

					//	these two indices tell us which array elements to use in isPortList to determine the port
					//	ness of the Node3 in question
				}
				// A chain is split only when a bend sits on an Edge beside it with no port along
				// the chain to carry it, and never for the last chain in rEdges.
				if(needBreak && (k<rEdges.length-1))
				{
					//	split the chain: every outgoing Edge of its Node3s gets a temporary middle Node3
					//	which is marked as NOT a port, and the middle Node3s form a new chain
					ElementList firstHalf = new ElementList();
					c.add(firstHalf);
					// The split-off chain's slot in isPortList is NOT_PORT, so later lookups treat
					// its middle Node3s as plain bend carriers.
					isPortList.add(c.size()-1,EdgeForceModel.NOT_PORT);

					for(NodeCursor ncnc = oe.cursor();ncnc.ok();ncnc.next())
					{
						Node3 v = ncnc.node();

							int count = v.outDegree();
							EdgeCursor ce = v.outEdges();
							//'count' moves us upwards towards nodes of higher index, for those we need a bend
							while(count>0)
							{
								Edge oldHalf = ce.edge();
								Node3 vto = oldHalf.target();
								Node3 mid = this.graph.createNode();
								isPortNode.setObject(mid,EdgeForceModel.NOT_PORT);
								this.graph.setSize(mid,1.0,1.0);


								Edge dest1 = this.graph.createEdge(v,mid);
								Edge dest2 = this.graph.createEdge(mid,vto);

								this.graph.getEdgeLayout(dest1)
										.setSourcePoint(this.graph.getEdgeLayout(oldHalf).getSourcePoint());
								this.graph.getEdgeLayout(dest2)
										.setTargetPoint(this.graph.getEdgeLayout(oldHalf).getTargetPoint());


								Object oe1 = realEdges.getObject(v);
								if(oe1==null)
								{
									oe1 = realEdges.getObject(vto);
								}
								if(oe1==null)
								{
									oe1 = oldHalf;
								}

								this.realEdges.setObject(mid,oe1);
								firstHalf.add(mid);
								this.indexMap.setObject(mid,secondIndex);
								// oldHalf is removed only after both halves take over its source
								// and target points; doing it earlier would lose those points.
								this.graph.removeEdge(oldHalf);

								ce.next();
								count--;
							}
					}
				}
			}
		}

		// Sized by the number of chains, since a pipeline holds at most one Node3 from each chain.
		Node3[] bends = new Node3[c.size()];
		this.bendMap = this.graph.createNodeMap();
		for(EdgeCursor edges = this.graph.edges();edges.ok(); edges.next())
		{
			Edge realEdge = edges.edge();
			Edge origEdge = (Edge)this.realEdges.getObject(realEdge.source());
			// Runs at most once with a non-null result, because origEdge is set inside and ends
			// the loop.
			while((origEdge==null) && (this.realEdges.getObject(realEdge.target())!=null))
			{
				origEdge = (Edge)this.realEdges.getObject(realEdge.target());
				BendInfo[] bArray = getRealBends(origEdge);
				if((bArray!=null)&&(bArray.length>0))
				{

					int indexOfBend = 0;
					// determine what's the index of the bend within the bendpoint 'pipeline' - this is done
					// by traversing the Node3s and looking for matches along the way
					for(Edge bendEdge = realEdge;this.realEdges.getObject(bendEdge.target())!=null;bendEdge = bendEdge.target().firstOutEdge())
					{
						Node3 vd = bendEdge.target();

						Object od = isPortList.get(this.indexMap.getInt(vd));
						if((od==EdgeForceModel.NOT_PORT)||(od==EdgeForceModel.SOFT_PORT)||(od==EdgeForceModel.PORT))
						{
							bends[indexOfBend++] = vd;
						}
					}

					for(int c2=0;c2<bArray.length;c2++)
					{
						//	assign the new bends to the form of 'bend pipelines' which are necessary for assignPositions()
						Node3 bend = null;
						// The low three flag bits choose the carrier Node3 from the collected
						// pipeline. Values 0 and 4 take the middle one: with 5 carriers
						// indexOfBend is 5 and bends[2] is used. Values 1 and 2 take the last or
						// the first, swapped when portInfo is true for the original Edge.
						switch(bArray[c2].getFlags()&7)
						{
							case 0:
							case 4:
								bend = bends[indexOfBend/2];
								break;
							case 1:
								bend = bends[this.portInfo.getBool(origEdge)? indexOfBend-1 : 0];
								break;
							case 2:
								bend = bends[this.portInfo.getBool(origEdge)? 0 : indexOfBend-1];
								break;
							default:
								bend = bends[0];
						}
						addBend(bend,
								bArray[c2]);
					}
				}
			}
		}

		assignPositions();

		return (ElementList[])c.toArray(new ElementList[c.size()]);
	}

	private void addBend(Node3 nd, BendInfo b)
	{
		ChainList clist = (ChainList)this.bendMap.getObject(nd);
		if(clist==null)
		{
			clist = new ChainList();
			this.bendMap.setObject(nd,clist);
		}
		clist.add(b);
	}

	double maxBendWidth(List bends)
	{
		{
			double max = 0.0f;
			for(int c = 0;c<bends.size();c++)
			{
				BendInfo b = (BendInfo)bends.get(c);
				max = Math.max(b.getWidth(),max);
			}
			return max;
		}
	}


	/**
	 * Gives each node that carries bends a size and places its bends relative to its top-left
	 * corner; layoutEdges later adds the node position.
	 */
	private void assignPositions()
	{
		List list = new ArrayList(5);
		List l2 = new ArrayList(5);
		List l3 = new ArrayList(5);
		NodeCursor nodes = this.graph.nodes();
		for(;nodes.ok();nodes.next())
		{
			Node3 v = nodes.node();
			ChainList clist = (ChainList)this.bendMap.getObject(v);
			if(clist!=null)
			{

				double maxRightWidth = 0.0;
				double maxMidWidth = 0.0;
				double maxLeftWidth = 0.0;

				BendInfo[] bends = (BendInfo[])clist.toArray(new BendInfo[clist.size()]);
				Edge realEdge = (Edge)this.realEdges.getObject(v);
				if(realEdge==null)
				{
					// Only Node3s mapped to an original Edge ever receive bends, so a missing
					// mapping is treated as broken state.
					throw new IllegalStateException("realEdge == null: Can't be!!!");
				}

				// find the max. size of node (caused by bends)
				for(int c=0;c<bends.length;c++)
				{
					BendInfo b = bends[c];
					// Bits 0x38 give the side: 16 goes right of the centre line, 32 left, anything
					// else is centred on it.
					switch(b.getFlags() & 0x38)
					{
						case 16:
							maxRightWidth = Math.max(b.getWidth(),maxRightWidth);
							break;
						case 32:
							maxLeftWidth = Math.max(b.getWidth(),maxLeftWidth);
							break;
						default:
							maxMidWidth = Math.max(b.getWidth(),maxMidWidth);
					}
				}

				// A centred bend needs half its width on each side, so either side grows to half
				// the widest centred bend. For example, a centred width of 30 with left 10 makes
				// the left side 15.
				if(maxMidWidth > maxLeftWidth*2)
				{
					maxLeftWidth = maxMidWidth/2;
				}
				if(maxMidWidth > maxRightWidth*2)
				{
					maxRightWidth = maxMidWidth/2;
				}
				// Pipelines are stacked in the order 1, 4, 0, 2 of the low flag bits; a bend whose
				// low bits are 3, 5, 6 or 7 gets no position here.
				byte[] pipeDirs = new byte[] { 1,4,0,2};
				// the vertical extent is carried on from one pipeline to the next
				double pipeDown = 0.0;


				for(int dirIndex = 0;dirIndex<pipeDirs.length;dirIndex++)
				{
					list.clear();
					l2.clear();
					l3.clear();

					for(int i=0;i<bends.length;i++)
					{
						BendInfo b = bends[i];

						if((b.getFlags()&7)==pipeDirs[dirIndex])
						{

							switch(b.getFlags()&0x38)
							{
								case 16:
									list.add(b);
									break;
								case 32:
									l2.add(b);
									break;
								default:
									l3.add(b);

							}
						}
					}
					double acidsDown = 0f;
					// Right and left bends stack independently from the same height, and centred
					// bends start below the taller of the two stacks.
					double frontDown = pipeDown;
					double backDown = pipeDown;
					if(!list.isEmpty())
					{
						for(int i=0;i<list.size();i++)
						{
							BendInfo b = (BendInfo)list.get(i);
							b.setLocation(maxLeftWidth,frontDown);
							frontDown += b.getHeight();
						}
					}
					if(!l2.isEmpty())
					{
						for(int i=0;i<l2.size();i++)
						{
							BendInfo b = (BendInfo)l2.get(i);
							b.setLocation(maxLeftWidth - b.getWidth(),backDown);
							backDown += b.getHeight();
						}
					}
					acidsDown = Math.max(frontDown,backDown);

					if(!l3.isEmpty())
					{
						for(int i=0;i<l3.size();i++)
						{
							BendInfo b = (BendInfo)l3.get(i);
							b.setLocation(maxLeftWidth - (b.getWidth()/2),acidsDown);
							acidsDown += b.getHeight();
						}
					}

					// that's where the individual layers of the four pipelines 'chain'
					pipeDown = acidsDown;
				}

				// Width covers both sides and height covers all four pipelines. The in and out
				// Edges meet the node on its centre line at the top and bottom.
				this.graph.setSize(v,maxRightWidth + maxLeftWidth,pipeDown);
				Point2 startSpot = new Point2(-((maxRightWidth + maxLeftWidth)/2) + maxLeftWidth,-(pipeDown/2));
				this.graph.setTargetPointRel(v.firstInEdge(),startSpot);

				Point2 endSpot = new Point2(-((maxRightWidth + maxLeftWidth)/2) + maxLeftWidth,(pipeDown/2));
				this.graph.setSourcePointRel(v.firstOutEdge(),endSpot);

				// When portInfo is true for the original Edge, the stack is flipped vertically: y
				// becomes pipeDown minus height minus y.
				if(this.portInfo.getBool(realEdge))
				{
					// mirror the bends vertically within the node
					for(int k=0;k<bends.length;k++)
					{
						BendInfo b = bends[k];
						b.setLocation(b.getX(),pipeDown-b.getHeight()-b.getY());
					}
				}
			}
		}
	}


	public BendInfo[] getRealBends(Edge v)
	{

		DataProvider bends = this.graph.getDataProvider(LayoutKeys.BEND_INFO);
		return (bends==null) ? null : (BendInfo[])bends.get(v);


	}

	private BendInfo[] getBends(Node3 v)
	{
		ChainList bends;
		bends = (ChainList)this.bendMap.getObject(v);

		return (bends==null)? null : (BendInfo[])bends.toArray(new BendInfo[bends.size()]);
	}



	private boolean canRoute()
	{
		if(!getEnabled())
		{
			return false;
		}
		DataProvider bends = this.graph.getDataProvider(LayoutKeys.BEND_INFO);
		if(bends==null)
		{
			return false;
		}
		return true;
	}


	public void layoutEdges(EdgeList rEdges)
	{
		if(!canRoute())
		{
			return;
		}


		NodeCursor nc = this.graph.nodes();

		for(;nc.ok();nc.next())
		{
			Node3 tempNode3 = nc.node();
			BendInfo[] bArray = getBends(tempNode3);
			if(bArray !=null)
			{
				Edge realEdge = (Edge)this.realEdges.getObject(tempNode3);
				if(realEdge ==null)
				{
					throw new IllegalStateException("realEdge == null: Can't be!!!");
				}
				NodeBounds nb = this.graph.getNodeBounds(tempNode3);
				double dx = nb.getX();
				double dy = nb.getY();

				nb.getWidth();
				nb.getHeight();

				// move the bends from node-relative to absolute coordinates
				for(int c=0;c<bArray.length;)
				{
						double bx = bArray[c].getX();
						double by = bArray[c].getY();
						bArray[c].setLocation(bx+dx,by+dy);

					c+=1;
				}

			}
		}

		spreadBends(rEdges);
		// Runs after spreadBends, so self-loop placement can overwrite bends that were placed
		// before.
		spreadAllBends();

		// Bend positions must already be absolute when the map is applied.
		this.graph.applyBendMap(this.bendMap);
	}

	public void spreadAllBends()
	{

		for(EdgeCursor ec = this.graph.edges();ec.ok();ec.next())
		{
			if(ec.edge().isSelfLoop())
			{
				Edge e = ec.edge();
				BendInfo[] bArray = getRealBends(e);
				if(bArray!=null)
				{
					// The sort puts the bends in the order both ends of the path expect.
					NumberUtil.sort(bArray,this.ascending);
				 	ChainList points = this.graph.getPathPoints(e);
					Point2[] pArray = (Point2[])points.toArray(new Point2[points.size()]);

					// place the bends along the first horizontal segment from either end
					Point2 current = pArray[0];
					int c;
					// Only the first horizontal segment seen from each end of the path is used; if
					// there is none, the bends keep their positions.
					gogo: for(c=1;c<pArray.length;c++)
					{
						Point2 target = pArray[c];
						if(current.getY()==target.getY())
						{
							placeBendsAlongSegment(current,target,bArray,true);
							break gogo;
						}
						current = target;
					}
					border: if(c>=pArray.length)
					{
					}
					Point2 current2 = pArray[pArray.length-1];
					gogo: for(int j = pArray.length-2;j>=0;j--)
					{
						Point2 target = pArray[j];
						if(current2.getY()==target.getY())
						{
							placeBendsAlongSegment(current2,target,bArray,false);
							break gogo;
						}
						current2 = target;
					}
				}
			}
		}
	}
	public void spreadBends(EdgeList rEdges)
	{
		for(EdgeCursor ec = rEdges.edges();ec.ok();ec.next())
		{
			Edge e = ec.edge();
			BendInfo[] bArray = getRealBends(e);
			if(bArray!=null)
			{
				NumberUtil.sort(bArray,this.ascending);
			 	ChainList points = this.graph.getPathPoints(e);
				Point2[] pArray = (Point2[])points.toArray(new Point2[points.size()]);

				Point2 current = pArray[0];
				int c;
				gogo: for(c=1;c<pArray.length;c++)
				{
					Point2 target = pArray[c];
					if(current.getY()==target.getY())
					{
						placeBendsAlongSegment(current,target,bArray,true);
						break gogo;
					}
					current = target;
				}
				border: if(c>=pArray.length)
				{
				}
				Point2 current2 = pArray[pArray.length-1];
				gogo: for(int j = pArray.length-2;j>=0;j--)
				{
					Point2 target = pArray[j];
					if(current2.getY()==target.getY())
					{
						placeBendsAlongSegment(current2,target,bArray,false);
						break gogo;
					}
					current2 = target;
				}
			}
		}
	}

	/**
	 * Places bends along a horizontal segment with a gap of 10 between them, centred on its y.
	 * dropDown placement starts at the front of bArray and stops at the first bend whose flags
	 * equal 2. Otherwise it starts at the back and takes only bends whose flags equal 2. When top
	 * lies right of bottom, placement runs leftwards.
	 */
	void placeBendsAlongSegment(Point2 top,Point2 bottom,BendInfo[] bArray,boolean dropDown)
	{
		boolean fwd = (top.getX()<bottom.getX());
		if(fwd)
		{
			if(dropDown)
			{
				double xpos = top.getX()+10;
				double ypos = top.getY();
				for(int k=0;k<bArray.length;k++)
				{
					BendInfo b = bArray[k];
					if(b.getFlags()==2)
					{
						break;
					}

					b.setLocation(xpos,ypos-(b.getHeight()/2.0));
					xpos += b.getWidth()+10;

				}
				return;
			}
			double xpos = top.getX()+10;
			double ypos = top.getY();

			for(int k=bArray.length-1;k>=0;k--)
			{

				BendInfo b = bArray[k];
				if(b.getFlags()==2)
				{
						b.getModel().refresh();

						b.setLocation(xpos,ypos-(b.getHeight()/2.0));
						xpos += b.getWidth()+10;
				}
				else
				{
					break;
				}
			}
			return;
		}
		else if(dropDown)
		{
			double xpos = top.getX()-10;
			double ypos = top.getY();
			for(int k=0;k<bArray.length;k++)
			{
				BendInfo b = bArray[k];
				if(b.getFlags()==2)
				{
					break;
				}

				b.setLocation(xpos-b.getWidth(),ypos-(b.getHeight()/2.0));
				xpos -= b.getWidth()+10;

			}
			return;
		}



		double xpos = top.getX()-10;
		double ypos = top.getY();
		for(int k=bArray.length-1;k>=0;k--)
		{

			BendInfo b = bArray[k];
			if(b.getFlags()!=2)
			{
				break;
			}

			b.setLocation(xpos-b.getWidth(),ypos-(b.getHeight()/2.0));
			xpos -= b.getWidth()+10;

		}

	}


	/**
	 * Returns true when some chain index before or after this Edge has PORT or SOFT_PORT state. It
	 * relies on indices along the chain going up by one per Node3, so i must stay inside
	 * isPortList.
	 */
	private boolean hasAdjacentBend(Edge e,List isPortList)
	{
		Edge forward = e;
		int i = this.indexMap.getInt(forward.source());
		Object isPort = null;
		Object comparisonPort = null;
		// walk backwards along the chain first, then forwards
		while((this.realEdges.getObject(forward.source())!=null))
		{
			isPort = isPortList.get(i);
			comparisonPort = EdgeForceModel.PORT;
			if((isPort==comparisonPort) || (isPortList.get(i) == EdgeForceModel.SOFT_PORT))
			{
				return true;
			}
			forward = forward.source().firstInEdge();
			i--;
		}
		forward = e;
		i = this.indexMap.getInt(forward.source())+1;
		while(this.realEdges.getObject(forward.target())!=null)
		{
			forward = forward.target().firstOutEdge();
			isPort = isPortList.get(i);
			comparisonPort = EdgeForceModel.PORT;
			if((isPort==comparisonPort) || (isPortList.get(i) == EdgeForceModel.SOFT_PORT))
			{
				return true;
			}
			i++;
		}
		return false;


	}



	/**
	 * After clear any routing call will fail on the null graph; enabled and initialized keep their
	 * values.
	 */
	public void clear()
	{
		this.portInfo = null;
		this.realEdges = null;
		this.bendMap = null;
		this.indexMap = null;
		this.graph = null;
	}
	public boolean getInitialized()
	{
		return this.initialized;
	}
	public void setInitialized(boolean initialized)
	{
		this.initialized = initialized;
	}

}
