/*
 * Builds a tree of trace nodes, each holding an object id and a line number, which is merged in
 * from a stream and written back out. readChildren walks the nested records: each child record
 * merges into an existing child with the same id and line, or becomes a new one. Each node's
 * trailing extra line numbers go into the caller's shared map, pointing at that node. write
 * reverses this: it attaches the map's entries to their nodes as extraLines, writes the tree
 * depth-first, then runs a clearing visitor.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.core.util.collections.ids.IdSet;
import com.zendeno.core.collections.api.maps.IntMapIterator;
import com.zendeno.core.collections.api.maps.IntObjectHashMap;
import com.zendeno.core.util.Visitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TraceNode {
	private TraceNode parent;

	private List children = new ArrayList();
	private Long objectId;
	private int lineNumber;
	/**
	 * Transient, and set only while write runs; read puts extra lines into the caller's map
	 * instead.
	 */
	transient IdSet extraLines;

	public TraceNode() {
	}

	private TraceNode(TraceNode parent, Long objectId, int lineNumber) {
		this.parent = parent;
		this.objectId = objectId;
		this.lineNumber = lineNumber;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public Long getObjectId() {
		return objectId;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public TraceNode getParent() {
		return parent;
	}

	public List getChildren() {
		return children;
	}

	/**
	 * A false leading flag means an empty tree, and nothing more is read. Records merge into
	 * existing children, so reading twice into one node accumulates.
	 */
	public void read(DataReader reader, int version, IntObjectHashMap extra, Long2LongMap dc) throws IOException {
		boolean flag = reader.readBoolean();
		if (flag) {
			// the root's own id and line number are read but not kept
			reader.readId();
			reader.readShort();
			readChildren(reader, version, extra, dc);
		}
	}

	private void readChildren(DataReader reader, int version, IntObjectHashMap extra, Long2LongMap dc) throws IOException {
		while (reader.readBoolean()) {
			long uniqueId = reader.readId();

			// When a translation map is given, each id is replaced by its mapped value before
			// matching, and an unmapped id becomes the map's default return value.
			if (dc != null) {
				uniqueId = dc.get(uniqueId);

			}

			short lineNumber = reader.readShort();
			// Negative lines are clamped to 0 before matching, so they merge with a line-0 child.
			if (lineNumber < 0) {
				lineNumber = 0;
			}
			// The child's own subtree records come next in the stream, so they are read into that
			// child.
			TraceNode child = findOrAddChild(uniqueId, lineNumber);
			child.readChildren(reader, version, extra, dc);
		}
		int size = reader.readInt();
		for (int i = 0; i < size; i++) {
			int extraLineNumber = reader.readInt();
			// Maps each extra line number to the node whose record listed it.
			extra.put(extraLineNumber, this);
		}
	}

	/**
	 * extra maps line numbers to nodes, the same shape read fills. The lines are attached to their
	 * nodes before writing, and the clearing visitor runs only after writeNode returns normally.
	 */
	public void write(DataWriter writer, IntObjectHashMap extra) throws IOException {
		if (extra != null) {
			IntMapIterator it = extra.iterator();
			while (it.hasNext()) {
				it.next();
				com.zendeno.core.model.TraceNode key = (com.zendeno.core.model.TraceNode) it.value();
				int lineNumber = it.key();
				key.addExtraLine(lineNumber);
			}
		}
		writeNode(writer);
		// The visitor's post-visit step sets extraLines back to null.
		accept(new ExtraClearingVisitor(this));
	}

	/**
	 * Record layout: true, the id (0 when null), the line as a short, each child's record, false,
	 * then the extra-line count and each line as an int. readChildren parses exactly this after
	 * the leading flag.
	 */
	private void writeNode(DataWriter writer) throws IOException {
		writer.writeBoolean(true);
		writer.writeId(objectId == null ? 0 : objectId.longValue());
		writer.writeShort(lineNumber);
		for (Iterator it = children.iterator(); it.hasNext();) {
			TraceNode child = (TraceNode) it.next();
			child.writeNode(writer);
		}
		writer.writeBoolean(false);
		if (extraLines == null) {
			writer.writeInt(0);
		} else {
			writer.writeInt(extraLines.size());
			for (int i = 0; i < extraLines.size(); i++) {
				writer.writeInt(extraLines.get(i));
			}
		}
	}

	private void addExtraLine(int extra) {
		if (extraLines == null) {
			extraLines = new IdSet();
		}
		extraLines.add(extra);
	}

	/**
	 * Depth-first. preVisit decides whether the children and postVisit run, and isDone is checked
	 * only when entering each node.
	 */
	public void accept(Visitor visitor) {
		if (visitor.isDone()) {
			return;
		}
		if (visitor.preVisit(this)) {
			Iterator it = children.iterator();
			while (it.hasNext()) {
				TraceNode child = (TraceNode) it.next();
				child.accept(visitor);
			}
			visitor.postVisit(this);
		}
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		accept(new TreePrinter(this, buf));
		return buf.toString();
	}

	/**
	 * Linear search by id and line. Each child's objectId must be non-null, which holds for
	 * children created here with this node as parent.
	 */
	private TraceNode findOrAddChild(long uniqueId, int lineNumber) {
		for (Iterator it = children.iterator(); it.hasNext();) {
			TraceNode child = (TraceNode) it.next();
			if ((child.getObjectId().longValue() == uniqueId) && (child.getLineNumber() == lineNumber)) {
				return child;
			}
		}
		TraceNode newChild = new TraceNode(this, Long.valueOf(uniqueId), lineNumber);
		children.add(newChild);
		return newChild;
	}
}
