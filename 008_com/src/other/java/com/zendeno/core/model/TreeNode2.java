/*
 * Builds a tree of payload nodes from the stream and walks it with a visitor. Each payload read
 * from the stream is a clone of one shared prototype, and every child keeps a back link to its
 * parent. findOrAddChild lets callers grow the tree by payload equality, and toString renders it
 * through a TreeStringVisitor.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.ResponseVisitor;
import com.zendeno.core.util.TreeStringVisitor;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TreeNode2 implements ResponseVisitor {

	private ResponseVisitor payload;
	private TreeNode2 parent;
	private List<TreeNode2> children = new LinkedList<TreeNode2>();
	private NodePrototype prototype;

	public TreeNode2(NodePrototype prototype) {
		this.prototype = prototype;
	}

	public TreeNode2(NodePrototype prototype, TreeNode2 parent) {
		this(prototype);
		this.parent = parent;
	}

	public void addChild(TreeNode2 child) {
		children.add(child);
	}

	@Override
	public void readFrom(ProfilerDataInput sdi) throws IOException {
		// Each child is announced by a byte 1 and read recursively before the next marker, so
		// children keep stream order; any other byte ends the list, and one more byte then says
		// whether this node's own payload follows.
		while (sdi.readByte() == 1) {
			TreeNode2 child = new TreeNode2(prototype, this);
			child.readFrom(sdi);
			addChild(child);
		}
		if (sdi.readByte() == 1) {
			try {
				payload = (ResponseVisitor)prototype.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			payload.readFrom(sdi);
		}
	}

	@Override
	public void writeTo(CommMessage sdo) throws IOException {
		throw new UnsupportedOperationException();
	}

	public ResponseVisitor getPayload() {
		return payload;
	}

	public TreeNode2 getParent() {
		return parent;
	}

	public Iterator<TreeNode2> childIterator() {
		return children.iterator();
	}

	public int getChildCount() {
		return children.size();
	}

	public void visit(TreeVisitor<ResponseVisitor> visitor) {
		// Once the visitor reports done, no further node is entered; a false preVisit skips this
		// node's children and its postVisit.
		if (visitor.isDone()) return;
		if (visitor.preVisit(payload)) {
			for (Iterator<TreeNode2> i = this.childIterator(); i.hasNext();) {
				TreeNode2 child = i.next();
				child.visit(visitor);
			}
			visitor.postVisit(payload);
		}
	}

	@Override
	public String toString() {
		TreeStringVisitor stv = new TreeStringVisitor();
		this.visit(stv);
		return stv.getText();
	}

	public TreeNode2 findOrAddChild(ResponseVisitor val) {
		// Linear search by payload equals; when nothing matches, a new child holding the given
		// value is appended last.
		for (TreeNode2 child : children) {
			if (child.getPayload().equals(val)) {
				return child;
			}
		}
		TreeNode2 newChild = new TreeNode2(prototype, this);
		addChild(newChild);
		newChild.payload = val;
		return newChild;
	}
}
