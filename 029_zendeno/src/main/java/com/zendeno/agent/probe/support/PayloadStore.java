/*
 * Keeps one PayloadState per thread, created through the overridable createState, holding a
 * payload and a call depth. endCall returns the payload only when the outermost call exits, while
 * takePayload removes it at any depth.
 */
package com.zendeno.agent.probe.support;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

/**
 * Thread-local call state that connects the payload
 * created on method enter with the method exit.
 */
public class PayloadStore extends ThreadLocal {

	protected PayloadState createState() {
		return new PayloadState();
	}

	public BasePayloadInfo endCall() {
		return ((PayloadState) get()).exit();
	}

	public BasePayloadInfo takePayload() {
		return ((PayloadState) get()).takePayload();
	}

	public void setPayload(BasePayloadInfo payload) {
		((PayloadState) get()).payload = payload;
	}

	@Override
	protected Object initialValue() {
		return createState();
	}

	public static class PayloadState {
		public final ProbeThreadManager manager = ZendeNoThreadManager.getZendeNoThreadManager();
		public BasePayloadInfo payload;
		private int depth;

		public boolean enter () {
			return depth++ == 0;
		}

		public BasePayloadInfo exit () {
			if (depth <= 0) return null;
			--depth;
			// The payload is returned only by the exit that brings depth back to 0; setPayload in
			// PayloadStore does not change depth.
			if (depth == 0) {
				BasePayloadInfo c = payload;
				payload = null;
				return c;
			}
			return null;
		}

		public BasePayloadInfo takePayload () {
			BasePayloadInfo c = payload;
			payload = null;
			return c;
		}
	}

}
