/*
 * Keeps, for each key, the StatsTracker listeners registered under it, and lets subclasses hand
 * control object samples or payloads to them. A key maps to either a single tracker or an array of
 * trackers. Removal nulls array slots and addition reuses them, so dispatch skips null entries. A
 * key registry, an id registry that turns string keys into Integers, and a payload description
 * registry differ only in how the lookup key is formed.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Superclass for registries that map keys to one or more StatsTracker listeners.
 */
public abstract class ListenerRegistry
{
  /**
   * Each value is a StatsTracker or a StatsTracker[] that may contain null holes.
   */
  protected Map listeners = new HashMap();
  /**
   * Counts register calls minus unregister calls, not trackers or keys; while it is not positive,
   * dispatch does nothing.
   */
  private int activeCount = 0;

  /**
   * Example: adding A, then B, gives [A, B]. If B is removed, the array becomes [A, null], and
   * adding C then fills that slot instead of growing the array.
   */
  protected void addListener(Object key, StatsTracker tracker)
  {
    Object content = listeners.get(key);
    if (content == null)
    {
      listeners.put(key, tracker);
    }
    else if (content instanceof StatsTracker)
    {
      final StatsTracker[] combinedContent = {(StatsTracker) content, tracker};
      listeners.put(key, combinedContent);
    }
    else if (content instanceof StatsTracker[])
    {
      StatsTracker[] trackers = (StatsTracker[]) (StatsTracker[]) content;
      for (int i = 0; i < trackers.length; i++)
      {
        StatsTracker theTracker = trackers[i];
        if (theTracker == null)
        {
          trackers[i] = tracker;
          return;
        }
      }
      final StatsTracker[] newTrackers = new StatsTracker[trackers.length + 1];
      System.arraycopy(trackers, 0, newTrackers, 0, trackers.length);
      newTrackers[newTrackers.length - 1] = tracker;
      listeners.put(key, newTrackers);
    }
  }

  /**
   * Removes the map entry only when it holds this tracker alone. In an array, every matching slot
   * is nulled and the array stays in the map even if it becomes all null.
   */
  protected void removeListener(Object key, StatsTracker tracker)
  {
    Object content = listeners.get(key);
    if (content == tracker)
    {
      listeners.remove(key);
    }
    else if (content instanceof StatsTracker[])
    {
      StatsTracker[] trackers = (StatsTracker[]) (StatsTracker[]) content;
      for (int i = 0; i < trackers.length; i++)
      {
        StatsTracker theTracker = trackers[i];
        if (theTracker == tracker)
        {
          trackers[i] = null;
        }
      }
    }
  }

  /**
   * Counts once per call however many keys are given.
   */
  public void register(String[] keys, StatsTracker tracker)
  {
    activeCount++;
    for (int i = 0; i < keys.length; i++)
    {
      addListener(keys[i], tracker);
    }
  }

  public void unregister(String[] keys, StatsTracker tracker)
  {
    activeCount--;
    for (int i = 0; i < keys.length; i++)
    {
      removeListener(keys[i], tracker);
    }
  }

  public boolean isActive()
  {
    return activeCount > 0;
  }

  public void clear()
  {
    activeCount = 0;
    listeners.clear();
  }

  public static class TextKeyedRegistry extends ListenerRegistry
  {
    public void dispatch(ControlObject info, int index, BaseProbeEvent baseProbeEvent)
    {
      if (isActive())
      {
        // keyOf may return null, which HashMap accepts as a lookup key.
        Object content = listeners.get(keyOf(info));
        if (content != null)
        {
          if (content instanceof StatsTracker)
          {
            StatsTracker statsTracker = (StatsTracker) content;
            statsTracker.recordSample(index, baseProbeEvent);
          }
          else
          {
            StatsTracker[] trackers = (StatsTracker[]) (StatsTracker[]) content;
            for (int i = 0; i < trackers.length; i++)
            {
              StatsTracker statsTracker = trackers[i];
              if (statsTracker != null)
              {
                statsTracker.recordSample(index, baseProbeEvent);
              }
            }
          }
        }
      }
    }

    protected Object keyOf(ControlObject info)
    {
      return info.getDescriptor() != null ? info.getDescriptor().getText() : null;
    }
  }

  /**
   * Keys must be decimal strings, since Integer.valueOf throws NumberFormatException otherwise.
   * Lookups use the control object's numeric id.
   */
  public static class IdKeyedRegistry extends TextKeyedRegistry
  {
    protected void addListener(Object key, StatsTracker tracker)
    {
      super.addListener(Integer.valueOf((String) key), tracker);
    }

    protected void removeListener(Object key, StatsTracker tracker)
    {
      super.removeListener(Integer.valueOf((String) key), tracker);
    }

    protected Object keyOf(ControlObject info)
    {
      // Integer equality is by value, so a newly created Integer finds the entry stored under
      // Integer.valueOf.
      return new Integer(info.getId());
    }
  }

  /**
   * Looks up the trackers by the payload's description and passes them the whole payload.
   */
  public static class DescriptionKeyedRegistry extends ListenerRegistry
  {
    public void dispatch(BasePayloadInfo payload)
    {
      if (isActive())
      {
        Object content = listeners.get(payload.getDescription());
        if (content != null)
        {
          if (content instanceof StatsTracker)
          {
            StatsTracker statsTracker = (StatsTracker) content;
            statsTracker.recordPayload(payload);
          }
          else
          {
            StatsTracker[] trackers = (StatsTracker[]) (StatsTracker[]) content;
            for (int i = 0; i < trackers.length; i++)
            {
              StatsTracker statsTracker = trackers[i];
              if (statsTracker != null)
              {
                statsTracker.recordPayload(payload);
              }
            }
          }
        }
      }
    }
  }
}
