/*
 * Builds a tree of command payloads from a flag-byte stream and walks it with visitors. read
 * recurses depth first and gives every child the same template and this node as its parent. A
 * node's content is a clone of the template that then reads itself. accept drives pre- and
 * post-visits, and findOrAddChild grows the tree without a stream.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.util.DumpVisitor;
import com.zendeno.core.util.NodeVisitor;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A tree of command contents, read recursively from a command stream.
 *
 */
public class CallTree implements CommandArgs {
	private CommandArgs content;
	private CallTree parent;
	private List<CallTree> children = new LinkedList<CallTree>();
	/**
	 * Prototype shared by every node of one tree; each content read from the stream is a fresh
	 * clone of it.
	 */
	private ExtraCarrier template;

	public CallTree(ExtraCarrier template) {
		this.template = template;
	}

	public CallTree(ExtraCarrier template, CallTree parent) {
		this(template);
		this.parent = parent;
	}

	public void addChild(CallTree child) {
		children.add(child);
	}

	/**
	 * Per node the stream holds zero or more 1 bytes, each followed by a whole child subtree; the
	 * first other byte ends the list and is consumed; one more byte of 1 means content follows.
	 * Example: bytes 1,0,0,0,0 give one empty child and no content here.
	 */
	public void read(CommandReader in) throws IOException {
		while (in.readByte() == 1) {
			CallTree child = new CallTree(template, this);
			child.read(in);
			addChild(child);
		}
		if (in.readByte() == 1) {
			try {
				content = (CommandArgs)template.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
			content.read(in);
		}
	}

	public void write(CommandWriter out) throws IOException {
		throw new UnsupportedOperationException();
	}

	public CommandArgs getContent() {
		return content;
	}

	public CallTree getParent() {
		return parent;
	}

	public Iterator<CallTree> getChildren() {
		return children.iterator();
	}

	public int childCount() {
		return children.size();
	}

	/**
	 * A done visitor halts at the next node entered; a false preVisit skips this node's children
	 * and its postVisit.
	 */
	public void accept(NodeVisitor<CommandArgs> visitor) {
		if (visitor.isDone()) {
			return;
		}
		if (visitor.preVisit(content)) {
			for (Iterator<CallTree> iterator = getChildren(); iterator.hasNext();) {
				iterator.next().accept(visitor);
			}
			visitor.postVisit(content);
		}
	}

	public String toString() {
		DumpVisitor dumpVisitor = new DumpVisitor();
		accept(dumpVisitor);
		return dumpVisitor.getText();
	}

	/**
	 * Finds the child node for the given content or creates a new one.
	 *
	 * @param content the content to look for
	 * @return a {@link CallTree}
	 */
	public CallTree findOrAddChild(CommandArgs content) {
		// Linear scan by equals; a new child keeps the given content object itself, not a template
		// clone.
		for (CallTree child : children) {
			if (child.getContent().equals(content)) {
				return child;
			}
		}
		CallTree newChild = new CallTree(template, this);
		addChild(newChild);
		newChild.content = content;
		return newChild;
	}
}
