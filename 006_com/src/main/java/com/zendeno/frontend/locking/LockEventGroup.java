/*
 * Groups monitor events that share one state (owning, waiting or blocked) and turns them into
 * display text and stack frame ids for a MonitorGraph. A group starts with a single event and
 * grows through addEvent. getDescription caches its text on the first call, so events added
 * afterwards do not change it. Waiting and blocked durations are measured up to the owner's last
 * update time.
 */
package com.zendeno.frontend.locking;

import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.export.DurationFormatter;
import com.zendeno.frontend.export.TimePrecision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LockEventGroup
{
  private String description;
  private MonitorState state;
  private List events;
  final MonitorGraph owner;
  
  protected LockEventGroup(MonitorGraph owner, MonitorState state, MonitorRecord event) {
    this.owner = owner;
    this.state = state;
    events = Collections.singletonList(event);
  }
  
  public void addEvent(MonitorRecord event) {
    try {
      events.add(event);
    }
    catch (UnsupportedOperationException e)
    {
      // the initial singleton list is immutable
      events = new ArrayList(events);
      events.add(event);
    }
  }
  
  public String getDescription() {
    if (description == null) {
      // A one-event group is described as that event; larger groups get a count such as "3 waiting
      // events".
      if (events.size() == 1)
      {
        description = describeEvent(0);
      }
      else {
        switch (state)
        {
        case OWNING:  
          description = (" Owner for " + events.size() + " events");
          break;
        case WAITING: 
          description = (events.size() + " waiting events");
          break;
        case BLOCKED:  
          description = (events.size() + " blocking events");
        }
        
        if (state != MonitorState.OWNING) {
          long duration = 0L;
          for (MonitorRecord event : (List<MonitorRecord>) events) {
            // Each event contributes its duration at lastUpdate, so events that are still open
            // count up to the latest message; durations of 200 and 300 give a total of 500.
            duration += (long) event.durationAt(owner.lastUpdate);
          }
          description = (description + " (total time <b>" + DurationFormatter.formatDuration(duration, true, TimePrecision.MICROSECONDS) + "</b>)");
        }
      }
    }
    
    return description;
  }
  
  public List getEvents() {
    return events;
  }
  
  public String describeEvent(int i) {
    String description = null;
    long startTime = ((MonitorRecord)events.get(i)).getTime();
    
    switch (state)
    {
    case OWNING:  
      description = "Got monitor";
      break;
    case WAITING: 
      description = "Waiting for monitor";
      break;
    case BLOCKED:  
      description = "Blocked on monitor";
    }
    
    if (state != MonitorState.OWNING) {
      // The start is shown as an offset from the session start time and passed to
      // owner.formatNodeLabel along with the absolute start time.
      String time = DurationFormatter.formatDuration(startTime - ((FrontendFrame)owner.getController().getSession()).getSessionControl().getStartTime(), true, TimePrecision.MICROSECONDS);
      description = description + " since " + owner.formatNodeLabel(time, startTime);
    }
    
    return description;
  }
  
  public long[] getStackFrames(int index) {
    long[] frames;
    if (state == MonitorState.OWNING) {
      frames = ((MonitorRecord)events.get(index)).getOwnerStackIds();
    }
    else {
      frames = ((MonitorRecord)events.get(index)).getWaitStackIds();
    }
    // Stacks with fewer than two frame ids yield null, so callers must handle a missing stack.
    return frames.length < 2 ? null : frames;
  }
  
  public int getEventCount() {
    return events.size();
  }
}
