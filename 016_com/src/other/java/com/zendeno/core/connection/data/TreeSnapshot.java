/*
 * Reads a tree-shaped snapshot from the agent on top of the base tree data. The fields read are a
 * version, an optional node path, a finished flag, the VM start time and an options-modified
 * number. Unless sanitizing is disabled, that number is stamped onto each dynamic node the visitor
 * reaches. The node path is then checked against the tree and dropped if any step cannot be
 * resolved. shiftVmStartTime later walks the same tree to subtract a time delta from every timed
 * entry.
 */
package com.zendeno.core.connection.data;

import com.zendeno.agent.comm.AgentDataInput;
import com.zendeno.core.connection.command.LibraryConnection;
import com.zendeno.core.dump.DynamicNode;
import com.zendeno.core.dump.Node;
import com.zendeno.core.dump.NodeOffset;
import com.zendeno.core.dump.TimedEntry;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TreeSnapshot extends TreeData {

	private long vmStartTime;
	private boolean finished;
	
	private int version;
	
	private List<NodeOffset> nodes;
	
	
	

	public TreeSnapshot(LibraryConnection connection) {
		super(connection);
	}

	public TreeSnapshot(LibraryConnection connection, Node parent) {
		super(connection, parent);
	}

	public DynamicNode getRoot() {
		return (DynamicNode) getRootNode();
	}
	
	public long getVmStartTime() {
		return vmStartTime;
	}
	
	public boolean isFinished() {
		return finished;
	}
	
	@Override
	public void read(AgentDataInput dataInput, int appVersion) 
			throws IOException {
		super.read(dataInput, appVersion);
		
		// These fields must be read in exactly this order after the base data, since each read
		// consumes the next bytes of the agent stream.
		version = dataInput.readInt();
		nodes = readNodes(dataInput, appVersion);
		
		finished = dataInput.readBoolean();
		vmStartTime = dataInput.readLong();
		
		final int optionsModifiedNumber = dataInput.readInt();
		if (!LibraryConnection.SANITIZE_DISABLED && getRoot() != null) {
			getRoot().accept(new TreeVisitor() {
				
				public boolean visitNode(Node node) {
					if (node instanceof DynamicNode) {
						DynamicNode treeNode = (DynamicNode) node;
						treeNode.setOptionsModifiedNumber(optionsModifiedNumber);
					}
					
					return true;
				}

				@Override
				public boolean preVisit(Object o) {
					return visitNode((Node) o);
				}
			});
		}
		
		// Node offsets that cannot be resolved in the tree are discarded.
		if (nodes != null) {
			Node stubPathNode = getRoot();
			int levelIndex = 0;
			// Follows one child per offset, starting at the root; a null at any step ends the
			// loop, and the whole path is then cleared rather than kept partially.
			while (levelIndex < nodes.size() && stubPathNode != null) {
				NodeOffset offset = nodes.get(levelIndex);
				stubPathNode = stubPathNode.getChild(offset);
				levelIndex++;
			}
			
			if (stubPathNode == null) {
				nodes = null;
			}
		}
	}

	public List<NodeOffset> getNodes() {
		return nodes;
	}

	public void shiftVmStartTime(final long delta) {
		// Every visited node is cast to DynamicNode without a check, unlike in read, so this needs
		// a non-null root and a tree made only of dynamic nodes.
		getRoot().accept(new TreeVisitor() {
			
			public boolean visitNode(Node node) {
				DynamicNode dynamicNode = (DynamicNode) node;
				
				for (TimedEntry node2 : dynamicNode.getEntries()) {
					node2.substractVmStartTime(delta);
				}

				return true;
			}

			@Override
			public boolean preVisit(Object o) {
				return visitNode((Node) o);
			}
		});
	}

	public static List<NodeOffset> readNodes(AgentDataInput dataInput, int appVersion) 
			throws IOException {
		// Returns null rather than an empty list when the count is zero or negative, so getNodes
		// and its callers must handle null.
		List<NodeOffset> nodes = null;
		int nodeCount = dataInput.readInt();
		if (nodeCount > 0) {
			nodes = new ArrayList<NodeOffset>(nodeCount);
			for (int i = 0; i < nodeCount; ++i) {
				NodeOffset offset = new NodeOffset();
				offset.readFrom(dataInput, appVersion);
				nodes.add(offset);
			}
			
		}
		return nodes;
	}

	@Override
	public boolean isTreeView() {
		return true;
	}

	public int getVersion() {
		return version;
	}
	
}
