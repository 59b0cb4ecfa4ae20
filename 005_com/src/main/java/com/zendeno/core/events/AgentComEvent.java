package com.zendeno.core.events;

import com.zendeno.core.model.events.ProgressInfo;
import com.zendeno.core.snapshot.ProfilingData;

import java.util.EventObject;

/**
 * Packs all information contained in an agent message for handling.
 */
public class AgentComEvent extends EventObject {
  private EventType type;
  private ProfilingData data;
  private ProgressInfo progressInfo;
  private String detail;

  /**
   * Carefully read the <code>EventType</code> constants decide if special error handling is needed for <code>data</code> and
   * <code>type</code> values.
   */
  public enum EventType {
    /**
     * True marks the error events. isRecoverable returns this flag, so the name reads the opposite
     * of how the flag is used.
     */
    UNRECOVERABLE_ERROR(true),
    CONNECTION_ESTABLISHED,
    PARAMETERS_SET,
    CONNECTION_LOST(true),
    DATA_AVAILABLE,
    RETRYING,
    // connect errors
    UNKNOWN_HOST(true),
    SSH_ERROR(true),
    SSH_CANCEL(true),
    NO_VALID_PORT(true),
    TIMED_OUT(true),
    INVALID_LICENSE(true),
    WRONG_LIBRARY_VERSION(true),
    INVALID_LIBRARY_VERSION_ANSWER(true),
    /** forwarded progress info */
    PROGRESS_INFO,
    RETRANSFORMATION_INCOMPLETE,
    COMMAND_PROCESSED,
    BACKGROUND_ERROR,
    COMMAND_SUPERSEDED,
    ALREADY_DISCONNECTED(true);

    private boolean recoverable;

    EventType(boolean recoverable) {
      this.recoverable = recoverable;
    }

    /**
     * Constants made with this constructor get false as their flag.
     */
    EventType() {
    }

    /**
     * Returns the flag given to the constant; it is set for the error events above.
     */
    public boolean isRecoverable() {
      return recoverable;
    }
  }

  public AgentComEvent(Object source, EventType type, ProfilingData data) {
    super(source);
    this.type = type;
    this.data = data;
  }

  /**
   * Detail is null unless this constructor is used.
   */
  public AgentComEvent(Object source, EventType type, ProfilingData data, String detail) {
    super(source);
    this.type = type;
    this.data = data;
    this.detail = detail;
  }

  /**
   * Type is fixed to PROGRESS_INFO, and data stays null.
   */
  public AgentComEvent(Object source, ProgressInfo progressInfo) {
    super(source);
    this.progressInfo = progressInfo;
    this.type = EventType.PROGRESS_INFO;
  }

  public EventType getType() {
    return type;
  }

  public ProfilingData getData() {
    return data;
  }

  public ProgressInfo getProgressInfo() {
    return progressInfo;
  }

  public String getDetail() {
    return detail;
  }

  @Override
  public String toString() {
    // Names the class of the data, not its content.
    return "AgentComEvent: " + type + (data == null ? "" : ", data: " + data.getClass());
  }
}
