/*
 * Keeps a list of payload entries on one described call-tree node and folds each incoming
 * secondary payload into the entry with the same description and type. If no entry matches,
 * mergePayload creates one and adds it first.
 */
package com.zendeno.core.calltree.async;

import com.zendeno.agent.probe.payload.DeferrablePayloadInfo;
import com.zendeno.agent.probe.payload.SecondaryPayload;
import com.zendeno.core.calltree.DescribedNode;
import com.zendeno.core.calltree.NodeTypes;
import com.zendeno.core.heap2.PayloadTreeNode;

import java.util.Objects;

public class PayloadNode extends PayloadTreeNode implements DescribedNode {

	private String description;

	public PayloadNode(String description) {
		super(NodeTypes.PAYLOAD, (short) 0);
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void mergePayload(SecondaryPayload payload) {
		DeferrablePayloadInfo matchingPayload = findMatchingPayload(payload);
		if (matchingPayload == null) {
			// The new entry is built from the payload's type and descriptor and added before the
			// merge, so the first payload of a kind is merged the same way as later ones.
			DeferrablePayloadInfo deferrablePayloadInfo = new DeferrablePayloadInfo(payload.getType(), payload.getDescriptor());
			addPayload(deferrablePayloadInfo);
			matchingPayload = deferrablePayloadInfo;
		}
		matchingPayload.merge(payload);
	}

	private DeferrablePayloadInfo findMatchingPayload(SecondaryPayload payload) {
		for (DeferrablePayloadInfo info : getPayloadList()) {
			// A linear scan where the first match wins; Objects.equals lets two null descriptions
			// match, and types are compared by identity.
			if (Objects.equals(info.getDescription(), payload.getDescription()) && info.getType() == payload.getType()) {
				return info;
			}
		}
		return null;
	}
}
