package com.zendeno.agent;

import com.zendeno.agent.probe.AnnotationHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps payloads in two singly linked lists through nextPayload, newest first. Only the recent
 * list is bounded by ANNOTATION_CAP.
 */
public class PayloadHistory {
	/**
	 * Collects the merged measurements of all evicted payloads of one payload type.
	 */
	private static class EarlierCallsPayload extends BasePayloadInfo {
		private int payloadType;

		public EarlierCallsPayload(int payloadType) {
			this.payloadType = payloadType;
			// Starts at zero so the merged count reflects only the merged payloads.
			count = 0;
		}
		
		public String getDescription() {
			return "[Earlier calls]";
		}

		public int getType() {
			return payloadType;
		}
	}
	
	// maximum number of recent payloads that will be kept;
	// older payloads are merged into one payload per type.
	private static final int ANNOTATION_CAP = AnnotationHandler.getAnnotationCap();
	
	BasePayloadInfo recent;
	BasePayloadInfo archived;
	
	public PayloadHistory(BasePayloadInfo payload, boolean recentlyUsed) {		
		if (recentlyUsed)
			recent = payload;
		else
			archived = payload;
	}	
	
	public void add(BasePayloadInfo payload, boolean recentlyUsed) {		
		if (!recentlyUsed) {
			// The archived list is neither counted nor capped.
			payload.nextPayload = archived;
			archived = payload;
		} else {
			payload.nextPayload = recent;
			recent = payload;
			
			// if ANNOTATION_CAP is exceeded, merge the oldest recent payload
			recentCount++;
			if (recentCount > ANNOTATION_CAP) {
				BasePayloadInfo prevPayload = recent;
				// Stops at the second-to-last node so the tail can be unlinked. Each eviction
				// walks the whole list.
				while ((prevPayload.nextPayload != null) && (prevPayload.nextPayload.nextPayload != null))
					prevPayload = prevPayload.nextPayload;
									
				BasePayloadInfo lastPayload = prevPayload.nextPayload;
				if (lastPayload != null) {
					mergeIntoEarlier(lastPayload);
					// The tail is merged first, then references to it elsewhere are cleared.
					AnnotationHandler.cleanupReferencesTo(lastPayload);
					prevPayload.nextPayload = null;
				}
			}
		}
	}
	
	/**
	 * recentCount keeps the count of elements in the recent list to avoid counting every time
	 */
	int recentCount = 1;
	
	/**
	 * merged payloads of earlier calls, one per payload type
	 */
	List mergedPayloads;
	
	/**
	 * Merges the specified payload into the existing EarlierCallsPayload
	 * that already have the same type, or creates such an EarlierCallsPayload
	 * if it doesn't already exist.
	 */
	private void mergeIntoEarlier(BasePayloadInfo payload) {
		BasePayloadInfo earlierPayload = null;
		if (mergedPayloads == null) 
			mergedPayloads = new ArrayList(1);
		// There is at most one merged payload per type, so the first match is taken.
		for (int i = 0; (i < mergedPayloads.size()) && (earlierPayload == null); i++) {
			BasePayloadInfo p = (BasePayloadInfo) mergedPayloads.get(i);
			if (p.getType() == payload.getType())
				earlierPayload = p;
		}
		
		if (earlierPayload == null) {
			earlierPayload = new EarlierCallsPayload(payload.getType());
			mergedPayloads.add(earlierPayload);
		}
		
		earlierPayload.merge(payload);
	}
}
