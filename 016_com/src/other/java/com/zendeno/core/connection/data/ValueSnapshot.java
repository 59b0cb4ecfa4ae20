/*
 * Reads value data from the agent, then one options-modified number. Unless sanitizing is disabled
 * or there is no root, that number is stamped onto each dynamic node the visitor reaches, as
 * TreeSnapshot does for trees.
 */
package com.zendeno.core.connection.data;

import com.zendeno.agent.comm.AgentDataInput;
import com.zendeno.core.connection.command.LibraryConnection;
import com.zendeno.core.dump.DynamicNode;
import com.zendeno.core.dump.Node;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;

public class ValueSnapshot extends ValueData {

	public ValueSnapshot(LibraryConnection connection) {
		super(connection);
	}

	@Override
	public void read(AgentDataInput dataInput, int appVersion) 
			throws IOException {
		super.read(dataInput, appVersion);
		
		// Always read, even when it is not applied, because it follows the base data in the
		// stream.
		final int optionsModifiedNumber = dataInput.readInt();
		if (!LibraryConnection.SANITIZE_DISABLED && getRootNode() != null) {
			getRootNode().accept(new TreeVisitor() {
				
				public boolean visitNode(Node node) {
					if (node instanceof DynamicNode) {
						DynamicNode typedNode = (DynamicNode) node;
						typedNode.setOptionsModifiedNumber(optionsModifiedNumber);
					}
					
					return true;
				}

				@Override
				public boolean preVisit(Object o) {
					return visitNode((Node) o);
				}
			});
		}
	}
}
