/*
 * Message carrying a call tree followed by a count-prefixed list of IdFlags records, with the root
 * read by the superclass exposed as a PayloadRecord. After reading, adjustStartTime can rebase
 * every payload's time by the VM start.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.model.IdFlags;
import com.zendeno.core.model.PayloadRecord;
import com.zendeno.core.model.ProfilePayload;
import com.zendeno.core.util.TreeVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CallTreeMessage extends TreeMessage {
	private List<IdFlags> nodes;

	public PayloadRecord getRoot() {
		return (PayloadRecord) getRootNode();
	}

	protected boolean isRootAvailable() {
		return true;
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);

		// A count of zero or less reads no records and leaves nodes null, so getNodes can return
		// null.
		int count = reader.readInt();
		if (count > 0) {
			this.nodes = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				IdFlags nodeId = new IdFlags();
				nodeId.readFrom(reader);

				this.nodes.add(nodeId);
			}
		}
	}

	public List<IdFlags> getNodes() {
		return this.nodes;
	}

	/**
	 * Walks the tree from the root; for each visited annotation state that has a child list,
	 * subtracts vmStartMillis from every payload in it, and returns true from preVisit for every
	 * node.
	 */
	public void adjustStartTime(final long vmStartMillis) {
		getRoot().accept(new TreeVisitor() {
			public boolean preVisit(Object obj) {
				PayloadRecord.AnnotationState state = (PayloadRecord.AnnotationState) obj;

				if (state.getChildList() != null) {
					Iterator it = state.getChildList().iterator();
					while (it.hasNext()) {
						ProfilePayload payload = (ProfilePayload) it.next();

						payload.substractVmStartTime(vmStartMillis);
					}
				}
				return true;
			}
		});
	}
}
