/*
 * Turns each reported Throwable into a payload named after its class and a custom event typed as
 * checked, runtime or error, with the cause chain as the description when event recording is on.
 * setConfiguration and setRecording switch recording in ExceptionCallee to follow the probe's
 * state, and setConfiguration also passes it the recordFiltered flag.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.ExceptionCallee;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.probe.events.BasicEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.tracking.ProbeContext2;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

public class ExceptionProbe extends AbstractProbe {
	/**
	 * Indexes into the custom type names "Checked", "Runtime" and "Error", and the event types
	 * counted by the three telemetries.
	 */
	private static final int CHECKED_TYPE = 0;
	private static final int RUNTIME_TYPE = 1;
	private static final int ERROR_TYPE = 2;

	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[0];
	}

	@Override
	public ProbeMetaData getMetaData() {
		MetaDataImpl md = (MetaDataImpl) ProbeMetaData.create("Exceptions").payload(true)
			.events(true).telemetry(true);
		md.untimed(true);
		md.customTypeNames("Checked", "Runtime", "Error");
		md.startTelemetryGroup("Exception Count", true);
		md.addCountTelemetry("Checked Exceptions", new int[]{0}, "tc",
		                                       true);
		md.addCountTelemetry("Runtime Exceptions", new int[]{1}, "tr",
		                                       true);
		md.addCountTelemetry("Errors", new int[]{2}, "te", true);
		return md;
	}

	public void recordException(Throwable t) {
		ExceptionPayload payload = new ExceptionPayload(contextImpl, t.getClass().getName());
		ProbeHandler.fillTimingAndId(contextImpl, payload);
		// Time is discarded because the metadata marks the probe untimed; the payload is recorded
		// even when event recording is off.
		contextImpl.recordPayload((BasePayloadInfo) payload.discardTime());
		BasicEvent event = (BasicEvent)contextImpl.createCustomEvent(payload, classifyException(t), null);
		if (eventRecording) {
			String description = describeException(t);
			if (description != null) {
				event.setDescription(contextImpl, description);
			}
		}
		contextImpl.addEvent(event);
	}

	/**
	 * Joins each cause's toString with ", caused by: ". Appending stops once the text reaches
	 * 10000 characters, so a result can exceed that by one cause, and a cyclic cause chain still
	 * ends. Any Throwable thrown while building, for example from a toString, gives null and so no
	 * description.
	 */
	private String describeException(Throwable t) {
		try {
			String description = t.toString();
			Throwable cause = t.getCause();
			if (cause == null) {
				return description;
			}
			StringBuilder descriptionBuilder = new StringBuilder(description);
			while ((cause != null) && (descriptionBuilder.length() < 10000)) {
				descriptionBuilder.append(", caused by: ").append(cause.toString());
				cause = cause.getCause();
			}
			return descriptionBuilder.toString();
		} catch (Throwable t2) {
		}
		return null;
	}

	private int classifyException(Throwable t) {
		// RuntimeException is tested first; anything that is neither it nor an Error, such as an
		// IOException or a direct Throwable subclass, counts as checked.
		if ((t instanceof RuntimeException)) {
			return RUNTIME_TYPE;
		}
		if ((t instanceof Error)) {
			return ERROR_TYPE;
		}
		return CHECKED_TYPE;
	}

	@Override
	public void setRecording(boolean recording, boolean local, boolean event) {
		super.setRecording(recording, local, event);
		if (enabled) {
			setCalleeRecording(recording);
		}
	}

	@Override
	public void setConfiguration(Probe2 probeConfig, ToggleState change, boolean initial) {
		super.setConfiguration(probeConfig, change, initial);
		// The cast requires an ExceptionProbeConfig; the flag is passed on every call, before
		// recording is toggled.
		ExceptionCallee.updateConfig(((ExceptionProbeConfig) probeConfig).isRecordFiltered());
		if (change == ToggleState.DISABLED) {
			setCalleeRecording(false);
		} else if (change == ToggleState.ENABLED) {
			if (recording) {
				setCalleeRecording(true);
			}
		}
	}

	/**
	 * Failures from ExceptionCallee are printed and swallowed, so configuration and recording
	 * changes still complete.
	 */
	private static void setCalleeRecording(boolean recording) {
		try {
			ExceptionCallee.setRecording(recording);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public String getOverrideTargetClassName(String className) {
		// Every class name maps to ExceptionCallee.
		return ExceptionCallee.class.getName();
	}

	private static class ExceptionPayload extends BasePayloadInfo {
		public ExceptionPayload(ProbeContext2 probeContext, String className) {
			super(probeContext, className);
		}

		@Override
		public int getType() {
			return -19;
		}
	}
}
