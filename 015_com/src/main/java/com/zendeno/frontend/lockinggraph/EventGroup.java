/*
 * Groups profile events that share one thread state and turns them into HTML snippets for display.
 * The group starts with a single event in an immutable singleton list and switches to an ArrayList
 * on the first addEvent, so callers can keep adding events. getDescription builds its label once:
 * for one event it describes that event and, except for owning, its start time; for several it
 * gives a count and, except for owning groups, the summed elapsed time. getStackTraces picks each
 * event's owning or waiting stack, using the session's stack settings.
 */
package com.zendeno.frontend.lockinggraph;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.core.model.StackSettings;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.export.DurationFormatter;
import com.zendeno.frontend.export.TimePrecision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventGroup {
  private FrontendContext context;
  private String description;
  private ThreadState kind;
  private List<ProfileEvent> events;

  public EventGroup(ProfileEvent event, ThreadState kind, FrontendContext context) {
    // The singleton list keeps a one-event group cheap; addEvent replaces it when a second event
    // arrives.
    this.events = Collections.singletonList(event);
    this.kind = kind;
    this.context = context;
  }
  
  public void addEvent(ProfileEvent event) {
    try {
      events.add(event);
    }
    catch (UnsupportedOperationException ex) {
      // The initial singleton list cannot be modified.
      events = new ArrayList<ProfileEvent>(events);
      events.add(event);
    }
  }

  public String getDescription() {
    // The text is built on the first call and the same string is returned on every later call.
    if (description == null) {
      if (events.size() == 1) {
        description = describeEvent(0);
      }
      else {
        switch (kind) {
          case OWNING:
            description = " Owner for " + events.size() + " events";
            break;

          case WAITING:
            description = events.size() + " waiting events";
            break;

          case PARKED:
            description = events.size() + " parking events";
            break;

          case BLOCKED:
            description = events.size() + " blocking events";
            break;
        }

        // Owning groups get only the count. The other three states append the total of each
        // event's elapsedSince value, measured against the session end time, formatted in
        // microseconds and wrapped in bold tags.
        if (kind != ThreadState.OWNING) {
          long totalTime = 0;
          for (final ProfileEvent e : events) {
            totalTime += e.elapsedSince(context.getSession().getSettings().getEndTime());
          }

          description += " (total time <b>" +
                         DurationFormatter.formatDuration(totalTime, true, TimePrecision.MICROSECONDS) + "</b>)";
        }
      }
    }

    return description;
  }

  public List<ProfileEvent> getEvents() {
    return events;
  }

  protected String describeEvent(int i) {
    String description = null;
    long time = events.get(i).getTime();

    switch (kind) {
      case OWNING:
        description = "Got monitor";
        break;
       
      case WAITING:
        description = "Waiting for monitor";
        break;
        
      case PARKED:
        description = "Parked";
        break;
        
      case BLOCKED:
        description = "Blocked on monitor";
        break;
    }

    // The event time is shown relative to session start. For example, an event at time 1500 in a
    // session started at 1000 is formatted from a difference of 500.
    if (kind != ThreadState.OWNING) {
      description += " since " + formatLink(DurationFormatter.formatDuration(time - context.getSession().getStartTime(), true, TimePrecision.MICROSECONDS), time);
    }
    
    return description;
  }
  
  protected String formatLink(final String description, final long index) {
    // isLinkable is false here, so the text is bolded. A subclass returning true gets an anchor
    // whose href is the event time.
    if (isLinkable()) {
      return "<a href=" + index + ">" + description + "</a>";
    }
    else {
      return "<b>" + description + "</b>";
    }
  }
  
  protected boolean isLinkable() {
    return false;
  }
  
  public List<ObjectLocation> getStackTraces(int index) {
    StackSettings options = context.getSession().getSettings().getStackSettings();
    
    // The index selects one event in the group, and an out-of-range value throws from List.get.
    if (kind == ThreadState.OWNING) {
      return events.get(index).getOwningStack(options);
    }
    else {
      return events.get(index).getWaitingStack(options);
    }
  }
  
  public int getEventCount() {
    return events.size();
  }
  
  public ThreadState getKind() {
    return kind;
  }
}
