/*
 * Event passed from a connection to its listeners, carrying a type plus optional ProfilingData,
 * progress and message. Each constructor fills a different subset. The progress constructor fixes
 * the type to PROGRESS_INFO, and fields a constructor does not set stay null.
 */
package com.zendeno.core.model.events;

import com.zendeno.core.data.ProfilingData;

import java.util.EventObject;

public class AgentComEvent extends EventObject {
	private EventType type;
	private ProfilingData data;
	private ProgressInfo progress;
	private String message;

	public enum EventType {
		/**
		 * Constants given true are fatal, such as CONNECTION_LOST and TIMED_OUT; DATA_AVAILABLE
		 * and RETRYING are not.
		 */
		UNRECOVERABLE_ERROR(true), CONNECTION_ESTABLISHED, PARAMETERS_SET, CONNECTION_LOST(true),
		DATA_AVAILABLE, RETRYING, UNKNOWN_HOST(true), SSH_ERROR(true), SSH_CANCEL(true), NO_VALID_PORT(true),
		TIMED_OUT(true), INVALID_LICENSE(true),
		WRONG_LIBRARY_VERSION(true), INVALID_LIBRARY_VERSION_ANSWER(true), PROGRESS_INFO, RETRANSFORMATION_INCOMPLETE,
		COMMAND_PROCESSED, BACKGROUND_ERROR, COMMAND_SUPERSEDED, ALREADY_DISCONNECTED(true);

		/**
		 * Stays false for constants declared without an argument, because the no-argument
		 * constructor leaves the default.
		 */
		private boolean fatal;

		EventType(boolean fatal) {
			this.fatal = fatal;
		}

		EventType() {
		}

		public boolean isFatal() {
			return fatal;
		}
	}

	public AgentComEvent(Object source, EventType type, ProfilingData data) {
		super(source);
		this.type = type;
		this.data = data;
	}

	public AgentComEvent(Object source, EventType type, ProfilingData data, String message) {
		super(source);
		this.type = type;
		this.data = data;
		this.message = message;
	}

	public AgentComEvent(Object source, ProgressInfo progress) {
		super(source);
		this.progress = progress;
		this.type = EventType.PROGRESS_INFO;
	}

	public EventType getType() {
		return type;
	}

	public ProfilingData getData() {
		return data;
	}

	public ProgressInfo getProgress() {
		return progress;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Only the class of data is printed, not its contents; without data, only the type
		// appears.
		return "AgentComEvent: " + type
				+ (data == null ? "" : ", data: " + data.getClass());
	}
}
