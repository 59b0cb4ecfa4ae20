package com.zendeno.core.heap;

import com.zendeno.api.platform.connection.Connection;
import com.zendeno.api.platform.descriptors.Descriptor;
import com.zendeno.api.platform.structures.Payload;
import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.collections.api.sets.IntHashSet;
import com.zendeno.core.util.NodeVisitor;
import com.zendeno.core.util.TreeVisitor;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.model.MethodRef;
import com.zendeno.core.comm.connection.ServerConnection;
import com.zendeno.core.comm.internal.AgentCommunication;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import net.sf.retrotranslator.runtime.java.lang._Long;

/**
 * <p>Tree representation of profiling data retrieved from an agent.</p>
 */
public class ReferenceList implements Tree
{
	/**
	 * Shared placeholder data with no owning tree; its id is null, so isEmpty on it is true only
	 * while time and count stay zero.
	 */
	public static final NodeData NULL_DATA = new NodeData(null);
	/**
	 * Sentinel child added when the stream carries marker byte 2; hasEndMarker compares by
	 * identity, so this exact instance must be used.
	 */
	public static final ReferenceList EMPTY_NODE = new ReferenceList(NULL_DATA);

	public static final long VERSION = 1l;

	/**
	 * The data of node.
	 */
	private NodeData data;

	/**
	 * The children of this node.
	 */
	private ChildList children;

	/**
	 * Creates a new empty node.
	 */
	public ReferenceList()
	{
		// Every node owns its own child list, so clearChildren and addChild never affect other
		// nodes.
		children = new ChildList();
	}

	/**
	 * Creates a single node.
	 *
	 * @param data data of the new node.
	 */
	public ReferenceList(NodeData data)
	{
		this();

		this.data = data;
	}

	/**
	 * Adds a child to set of children.
	 *
	 * @param n node to add.
	 */
	public void addChild(ReferenceList n)
	{
		children.add(n);
	}

	/**
	 * Clears all children.
	 */
	public void clearChildren()
	{
		children = new ChildList();
	}

	/**
	 * Checks whether the first child is the end marker.
	 *
	 * @return true if end marker exists.
	 */
	public boolean hasEndMarker()
	{
		// Only index 0 is checked, so an end marker added after other children is not detected.
		return children.getSize() > 0 && children.nodes[0] == EMPTY_NODE;
	}

	/**
	 * Reads a node.
	 *
	 * @param in input to read from.
	 */
	public void read(CommandReader in, AgentCommunication thread) 
		throws java.io.IOException
	{
		// Children come before the node's own data on the stream; write keeps the same order, and
		// swapping either side desynchronises the format.
		children.read(in, thread);

		// Built through newData so subclasses can supply their own data type; the new data is
		// owned by this node.
		data = newData();
		data.read(in, thread);
	}

	/**
	 * Returns a new data object.
	 *
	 * @return data object.
	 */
	protected NodeData newData()
	{
		// Overridable factory used by read; the created data points back to this node.
		return new NodeData(this);
	}

	/**
	 * Returns a new tree node.
	 *
	 * @return new node object.
	 */
	protected ReferenceList newNode()
	{
		// Overridable factory used by ChildList.read for each child marked with byte 1, so
		// subclasses get children of their own type.
		return new ReferenceList();
	}

	/**
	 * Writes tree to a stream.
	 *
	 * @param out stream to write to.
	 */
	public void write(CommandWriter out)
		throws java.io.IOException
	{
		// The written data holds only id and line number, while read also expects time and count,
		// so write output cannot be fed back to read.
		children.write(out);
		data.write(out);
	}

	/**
	 * Returns the count of all children.
	 *
	 * @return count of children.
	 */
	public int getChildCount()
	{
		return children.getSize();
	}

	/**
	 * Gets the data of the node.
	 *
	 * @return node data.
	 */
	public NodeData getData()
	{
		return data;
	}

	/**
	 * Sets the data of the node.
	 *
	 * @param data node data to assign.
	 */
	public void setData(NodeData data)
	{
		this.data = data;
	}

	/**
	 * Gets a child of this node.
	 *
	 * @param i index of child to retrieve.
	 *
	 * @return child node.
	 */
	public ReferenceList getChild(int i)
	{
		return children.get(i);
	}

	/**
	 * Returns an iterator of subnodes.
	 *
	 * @return iterator to iterate over child nodes.
	 */
	public Iterator<ReferenceList> childIterator()
	{
		return children.nodeIterator();
	}


	/**
	 * Shared stateless iterator for nodes without payloads; next returns null instead of throwing
	 * when exhausted.
	 */
	static protected final Iterator<Payload> EMPTY_ITERATOR = new Iterator<Payload>()
	{
		public boolean hasNext() 					{ return false; }
		public Payload next()						{ return null; }
		public void   remove()						{ }
	};

	public Iterator<Payload> getPayloadIterator()
	{
		return EMPTY_ITERATOR;
	}

	public int getPayloadCount()
	{
		return 0;
	}


	/**
	 * Visits this tree node and all subtrees according to the visitor pattern.
	 */
	public void visit(NodeVisitor<NodeData> visitor)
	{
		// Checked before each node, so a visitor that finishes stops the rest of the walk.
		if(visitor.isDone())
			return;

		// A false return from preVisit skips the children and also skips postVisit for this node.
		if(visitor.preVisit(getData()))
		{
			for(Iterator<ReferenceList> i = childIterator(); i.hasNext();)
				((ReferenceList) i.next()).visit(visitor);

			visitor.postVisit(getData());
		}
	}

	public String toString()
	{
		final StringBuffer buffer = new StringBuffer();

		visit(new TreeVisitor()
		{
			private int depth = 0;

			// Each level is indented three spaces more than its parent; for example the root
			// prints at 0 and a grandchild at 6.
			public boolean printNode(NodeData data)
			{
				for(int i = 0; i < depth; i++)
					buffer.append(" ");

				buffer.append(data);
				buffer.append("\n");

				depth += 3;
				return true;
			}

			public void leaveNode(NodeData data)
			{
				// Undoes the indent added in printNode; it runs only when preVisit returned true,
				// so the two calls stay paired.
				depth -= 3;
			}

			public void postVisit(Object o)
			{
				leaveNode((NodeData) o);
			}

			public boolean preVisit(Object o)
			{
				return printNode((NodeData) o);
			}
		});

		return buffer.toString();
	}

	/**
	 * Checks whether this node has no children and no data.
	 *
	 * @return true if the node is empty.
	 */
	public boolean isEmpty()
	{
		// A node counts as empty with no children and either no data or data whose id, time and
		// count are all zero.
		return getChildCount() == 0 && (data == null || data.isEmpty());
	}

	public Descriptor getDescriptor(Connection connection)
	{
		// Requires a ServerConnection; any other Connection raises ClassCastException, and null
		// data raises NullPointerException.
		return ((ServerConnection) connection).getDescriptorById(data.getId());
	}

	public short getLineNumber()
	{
		return data.getLineNumber();
	}

	public long getValue()
	{
		return data.getTime();
	}

	public int getCount()
	{
		return data.getCount();
	}

	public Iterator<Tree> children()
	{
		return children.treeIterator();
	}

	public Iterator<Tree> iterator()
	{
		return children();
	}

	/**
	 * Orders by descending value.
	 */
	public int compareValue(ProfilingValue value)
	{
		long otherValue = value.getValue();

		// Reversed ordering, so larger values sort first; for example 5 against 3 gives -1.
		return (getValue() < otherValue) ? 1 : ((getValue() > otherValue) ? -1 : 0);
	}

	public int compareTo(Object o)
	{
		return compareValue((ProfilingValue) o);
	}

	/**
	 * Internal list of children.
	 */
	private class ChildList
	{
		/**
		 * List data.
		 */
		private ReferenceList[] nodes = new ReferenceList[10];
		private int size = 0;

		int getSize()
		{
			return size;
		}

		void ensureCapacity(int n)
		{
			int oldCapacity = nodes.length;

			if (n > oldCapacity)
			{
				ReferenceList[] oldNodes = nodes;

				// Grows by about 1.5 times plus one, for example 10 to 16, and jumps straight to n
				// if that is still too small.
				int newCapacity = (oldCapacity * 3)/2 + 1;

				if (newCapacity < n)
					newCapacity = n;

				nodes = new ReferenceList[newCapacity];
				// Only the used slots are copied; slots beyond size stay null.
				System.arraycopy(oldNodes, 0, nodes, 0, size);
			}
		}

		/**
		 * Adds a child.
		 *
		 * @param n node to add.
		 */
		void add(ReferenceList n)
		{
			ensureCapacity(size + 1);

			nodes[size++] = n;
		}

		/**
		 * Returns a child at a specific index.
		 *
		 * @param i index to retrieve child.
		 *
		 * @return child node at index position.
		 */
		ReferenceList get(int i)
		{
			// Only the upper bound is checked; a negative index fails with the array's own
			// exception.
			if(i >= size)
				throw new IndexOutOfBoundsException("size: " + size + ", used: " + i);

			return nodes[i];
		}

		/**
		 * Returns an iterator that iterates through all nodes.
		 *
		 * @return iterator to iterate over nodes.
		 */
		Iterator<ReferenceList> nodeIterator()
		{
			return new Iterator<ReferenceList>()
			{
				private int index = 0;

				public boolean hasNext()
				{
					// Reads the live size, so children added during iteration are also visited.
					return index != size;
				}

				public ReferenceList nextNode()
				{
					try
					{
						return nodes[index++];
					}
					catch(IndexOutOfBoundsException e)
					{
						// Unreachable in practice because hasNext bounds index by size; guards
						// callers that skip hasNext and run past the array.
						throw new NoSuchElementException();
					}
				}

				public void remove()
				{
					throw new UnsupportedOperationException();
				}

				public ReferenceList next()
				{
					return nextNode();
				}
			};
		}

		/**
		 * Returns an iterator that iterates through all subtrees.
		 *
		 * @return iterator to iterate over subtrees.
		 */
		Iterator<Tree> treeIterator()
		{
			return new Iterator<Tree>()
			{
				private int index = 0;

				public boolean hasNext()
				{
					return index != size;
				}

				public ReferenceList nextNode()
				{
					try
					{
						return nodes[index++];
					}
					catch(IndexOutOfBoundsException e)
					{
						throw new NoSuchElementException();
					}
				}

				public void remove()
				{
					throw new UnsupportedOperationException();
				}

				public Tree next()
				{
					return nextNode();
				}
			};
		}

		/**
		 * Writes subtree to a stream.
		 *
		 * @param out stream to write to.
		 */
		public void write(CommandWriter out)
			throws java.io.IOException
		{
			// Byte 1 opens the list and byte 0 ends it; each child is written without its own
			// marker byte, unlike the per-child markers read expects.
			out.writeByte((byte) 1);

			for(int i = 0; i < size; i++)
				nodes[i].write(out);

			out.writeByte((byte) 0);
		}

		/**
		 * Reads subtree from a stream.
		 *
		 * @param in stream to read from.
		 */
		public void read(CommandReader in, AgentCommunication thread)
			throws java.io.IOException
		{
			// Loops until a byte of zero or less; 1 reads a full child subtree, 2 adds the shared
			// end marker, and any other positive byte is skipped without consuming data.
			for(int c = in.readByte();  c > 0; c = in.readByte())
			{
				switch(c)
				{
					case 1:
						ReferenceList n = newNode();
						n.read(in, thread);
						add(n);
						break;

					case 2:
						add(EMPTY_NODE);
						break;

					default:
						break;
				}
			}
		}

	};

	/**
	 * Internal data within a single node.
	 */
	public static class NodeData implements Comparable, Cloneable
	{
		/**
		 * Tree node that owns this data.
		 */
		private com.zendeno.core.heap.ReferenceList tree;

		/**
		 * Data of node.
		 */
		private Long nodeId;
		private short lineNumber;
		private long time;
		private int count;

		public NodeData(ReferenceList tree)
		{
			this.tree = tree;
		}

		protected NodeData(ReferenceList tree, long time, int count)
		{
			this.tree = tree;
			this.time = time;
			this.count = count;
		}

		public ReferenceList getTree()
		{
			return tree;
		}

		public Long getId()
		{
			return nodeId;
		}

		public short getLineNumber()
		{
			return lineNumber;
		}

		public void setLineNumber(short lineNumber)
		{
			this.lineNumber = lineNumber;
		}

		public long getTime()
		{
			return time;
		}

		public void setTime(long time)
		{
			this.time = time;
		}

		public int getCount()
		{
			return count;
		}

		public void setCount(int count)
		{
			this.count = count;
		}

		public String toString()
		{
			String description = "id: " + getId() + ", " + lineNumber + ": " + getTime() + " us, " + getCount();

			return description;
		}


		public String describe(Map<Long,MethodRef> idMap)
		{
			MethodRef s = (MethodRef) idMap.get(getId());

			if(s == null)
				return toString();

			String description =
				s.getDeclaringClass().getDescription() + "." +  s + s.getMethodSignature() + " (" + lineNumber + "): " +
				getTime() + " us, " + getCount();

			return description;
		}

		public boolean sameMethod(ReferenceList.NodeData o)
		{
			return (getId().equals(o.getId()) &&
					getLineNumber() == o.getLineNumber());
		}

		public boolean matches(ObjectRef recId)
		{
			return (getId().equals(recId.getObjectId()) &&
					getLineNumber() == recId.getTypeCode());
		}

		public boolean equalsData(ReferenceList.NodeData n)
		{
			return (getId().equals(n.getId()) &&
					getLineNumber() == n.getLineNumber() &&
					getTime() == n.getTime() &&
					getCount() == n.getCount());
		}

		public int compareTime(ReferenceList.NodeData o)
		{
			long otherTime = o.getTime();

			return (getTime() < otherTime) ? 1 : ((getTime() > otherTime) ? -1 : 0);
		}

		/**
		 * Writes node data to a stream.
		 *
		 * @param out stream to write to.
		 */
		public void write(CommandWriter out)
			throws java.io.IOException
		{
			// A null id is written as 0, which read then restores as id 0 rather than null.
			out.writeId(nodeId == null ? 0l : nodeId.longValue());
			out.writeShort(lineNumber);
		}

		/**
		 * Reads node data from a stream.
		 *
		 * @param in stream to read from.
		 */
		public void read(CommandReader in, AgentCommunication thread)
			throws java.io.IOException
		{
			nodeId = _Long.valueOf(in.readId());
			lineNumber = in.readShort();
			time = in.readLong();
			count = in.readInt();

			// A negative count read from the stream is clamped to Integer.MAX_VALUE, so later code
			// never sees negative counts.
			if(count < 0)
				count = Integer.MAX_VALUE;
		}

		public boolean isEmpty()
		{
			// An id of null or 0 counts as no id, in line with write encoding null as 0.
			return ((getId() == null || getId().longValue() == 0) &&
				getTime() == 0 &&
				getCount() == 0);
		}


		public List getPayloads()
		{
			return null;
		}

		public IntHashSet getEntries()
		{
			return null;
		}

		/**
		 * Shallow clone whose tree is replaced by a fresh empty node, so the copy never points
		 * back into the source tree; returns null only if cloning fails.
		 */
		public NodeData copy()
		{
			NodeData data;
		
			try
			{
				data = (NodeData) clone();
			}
			catch(CloneNotSupportedException e)
			{
				e.printStackTrace();
				return null;
			}

			data.tree = new ReferenceList();

			return data;

		}

		/**
		 * Sums time and count; id and line number are left as they are, so callers should merge
		 * only matching nodes, for example those for which sameMethod is true.
		 */
		public void merge(NodeData n)
		{
			time += n.time;
			count += n.count;
		}

		public int compareTo(Object o)
		{
			// Descending by time, matching compareValue on the tree.
			return compareTime((ReferenceList.NodeData) o);
		}
	}

}
