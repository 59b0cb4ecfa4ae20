/*
 * Records one payload per outermost call of an instrumented method. On enter, when the recorder is
 * enabled, it asks the script resolved by name and probe id for a payload string and stores it in
 * the thread's CallState. On exit or exception, the matching CallState.exit hands the payload
 * back, and finishCall times it, records an info event and a payload tree, and attaches the event.
 * The CallState ThreadLocal is passed in, so depth is counted across all probes that share it.
 */
package com.zendeno.agent.probe.hook;

import com.zendeno.agent.DefaultScriptContext;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.data.ProbePayload;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.scripts.ProbeScript;
import com.zendeno.agent.triggers.TriggerLog;

class ScriptProbe implements MethodProbe {

	private final ThreadLocal<XmlProbeLoader.CallState> callState;

	private final String scriptName;
	private final int probeId;
	private final ProbeContext recorder;
	private final int timingMode;
	private final int finishMode;
	private final boolean reportEnabled;

	/**
	 * XmlProbeLoader passes its context id as timingMode, and passes its allocated bitmap bit, or
	 * 0 when payload annotation is on, as finishMode.
	 */
	public ScriptProbe (ThreadLocal<XmlProbeLoader.CallState> callState, String scriptName, int probeId, ProbeContext recorder, int timingMode, int finishMode, boolean reportEnabled) {
		this.callState = callState;
		this.scriptName = scriptName;
		this.probeId = probeId;
		this.recorder = recorder;
		this.timingMode = timingMode;
		this.finishMode = finishMode;
		this.reportEnabled = reportEnabled;
	}

	@Override
	public void methodEnter (Class clazz, ScriptResolver scriptResolver, Object instance, Object[] parameters, int methodId) throws Exception {
		try {
			if (!recorder.isEnabled()) return;
			XmlProbeLoader.CallState state = callState.get();
			// Only the outermost nested call, where depth was 0, fetches a payload; inner calls
			// just raise the depth.
			if (state.enter()) {
				String payloadComment = fetchPayload(clazz, scriptResolver, instance, parameters);
				if (payloadComment != null) {
					storePayload(payloadComment, state);
				}
			}
		}
		catch (Throwable e) {
			e.printStackTrace(TriggerLog.writer);
		}
	}

	private String fetchPayload (Class clazz, ScriptResolver scriptResolver, Object instance, Object[] parameters) throws Exception {
		String payload = null;
		// A script that cannot be resolved, or that returns null, leaves nothing stored for this
		// call.
		ProbeScript s = scriptResolver.resolve(scriptName, probeId);
		if (s != null)
			payload = s.getPayload(DefaultScriptContext.getInstance(), clazz, instance, parameters);
		return payload;
	}

	private void storePayload (String payload, XmlProbeLoader.CallState state) {
		ProbePayload p = new ProbePayload(recorder, payload, timingMode);
		state.threadManager.fillTiming(p);
		state.setPayload(p);

	}

	@Override
	public void methodExit (Object result, Class clazz, ScriptResolver scriptResolver, int methodId) throws Exception {
		finishCall();
	}

	@Override
	public void methodException (Throwable throwable, Class clazz, ScriptResolver scriptResolver, int methodId) throws Exception {
		finishCall();
	}

	@Override
	public void flush () {
		recorder.resetEventRecorder();
	}

	@Override
	public void cleanup () {
		recorder.resetRecorder();
	}

	private void finishCall () {
		XmlProbeLoader.CallState state = callState.get();
		// Returns null for inner exits, so only the exit that brings depth back to the payload's
		// base depth records anything; unlike methodEnter, errors thrown here are not caught.
		ProbePayload p = state.exit();
		if (p != null) {
			recorder.getEventRecorder().calculateTimingAndFillId2(p, finishMode);
			ZendeNoThreadManager threadManager = state.threadManager;
			PayloadProbeEvent event = recorder.recordInfoEvent(threadManager, p, 0, null);
			recorder.getEventRecorder().recordPayloadWithTree(threadManager, p.getPayloadInfo(), reportEnabled);
			recorder.attach(threadManager, event);
		}
	}


}
