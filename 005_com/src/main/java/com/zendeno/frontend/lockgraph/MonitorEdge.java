/*
 * Groups profile events that share one lock state and turns them into a summary label and
 * per-event stack traces for the edge popup. The first event arrives through the constructor and
 * further events through addEdge. The label is built on the first getLabel call and then cached.
 * Owning edges use the owner stack and show no times, while the other states use the waiter stack
 * and show times.
 */
package com.zendeno.frontend.lockgraph;

import com.zendeno.core.model.LocationMap;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.monitors.MonitorMessages;
import com.zendeno.frontend.d.display.DurationFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MonitorEdge
{
	/**
	 * Set by the first getLabel call; later calls return it as is.
	 */
	private String cachedLabel;
	private List<ProfileEvent> edges;
	private LockState kind;
	private FrontendContext frontend;

	public MonitorEdge(ProfileEvent event, LockState kind, FrontendContext frontend)
	{
		this.edges = Collections.singletonList(event);
		this.kind = kind;
		this.frontend = frontend;
	}

	public void addEdge(ProfileEvent event)
	{
		try
		{
			// After the copy below, later calls add directly to the ArrayList without hitting the
			// exception.
			edges.add(event);
		}
		catch (UnsupportedOperationException e)
		{
			/* the list returned by Collections.singletonList() is immutable */
			edges = new ArrayList<>(edges);
			edges.add(event);
		}
	}


	public String getLabel()
	{
		if (cachedLabel == null)
		{
			// A single event is described by its state and start time; several events are
			// summarised by their count.
			if (edges.size() == 1)
			{
				cachedLabel = describeEdge(0);
			}
			else
			{
				cachedLabel = getCountLabel();
				if (kind != LockState.OWNING)
				{
					// Total time across all events, formatted at microsecond resolution; for
					// example, three events lasting 2, 3 and 5 give 10. Owning edges skip this
					// total.
					long total = 0;
					for (ProfileEvent event : edges)
					{
						total += event.getDuration(frontend.getSession().getDataSource().getTimeTable());
					}
					cachedLabel = cachedLabel + " (" + formatTotalTime(total) + ")";
				}
			}
		}
		return cachedLabel;
	}

	private String formatTotalTime(long total)
	{
		return MonitorMessages.getBoldMessage(
				"monitor.total.time.0.edge.label",
				new Object[] {DurationFormat.format(total, true, DurationFormat.Resolution.MICROSECONDS)});
	}

	private String getCountLabel()
	{
		switch (kind)
		{
			case OWNING:
				return MonitorMessages.getMessage("monitor.owning.edge.label", edges.size());
			case WAITING:
				return MonitorMessages.getMessage("monitor.waiting.edge.label", edges.size());
			case PARKED:
				return MonitorMessages.getMessage("monitor.parked.edge.label", edges.size());
			case BLOCKED:
				return MonitorMessages.getMessage("monitor.blocked.edge.label", edges.size());
			default:
				return "<unknown>";
		}
	}


	public List<ProfileEvent> getEdges()
	{
		return edges;
	}

	protected String describeEdge(int index)
	{
		long timestamp = edges.get(index).getTimestamp();
		String state = getStateLabel();
		// Non-owning states add the time since session start, while the link target keeps the
		// absolute timestamp.
		if (kind != LockState.OWNING)
		{
			return state
					+ " "
					+ MonitorMessages.getMessage("since.0.time.label", new Object[] {wrapLink(DurationFormat.format(timestamp
							- frontend.getSession().getStartTime(), true, DurationFormat.Resolution.MICROSECONDS), timestamp)});
		}
		return state;
	}

	private String getStateLabel()
	{
		switch (kind)
		{
			case OWNING:
				return MonitorMessages.getMessage("got.monitor.label");
			case WAITING:
				return MonitorMessages.getMessage("waiting.for.monitor.label");
			case PARKED:
				return MonitorMessages.getMessage("parked.monitor.label");
			case BLOCKED:
				return MonitorMessages.getMessage("blocked.on.monitor.label");
			default:
				return "<unknown>";
		}
	}

	protected String wrapLink(String text, long timestamp)
	{
		if (isLinkable())
		{
			// The href carries the raw timestamp. isLinkable returns false here, so the bold form
			// is used instead.
			return "<a href=" + timestamp + ">" + text + "</a>";
		}
		else
		{
			return "<b>" + text + "</b>";
		}
	}

	protected boolean isLinkable()
	{
		return false;
	}

	public List<ObjectLocation> getStackTrace(int index)
	{
		LocationMap locations = frontend.getSession().getDataSource().getLocationMap();
		// Owning events expose the owner's stack and all others the waiter's; index must be below
		// count().
		if (kind == LockState.OWNING)
		{
			return edges.get(index).getOwnerStack(locations);
		}
		else
		{
			return edges.get(index).getWaiterStack(locations);
		}
	}

	public int count()
	{
		return edges.size();
	}

	public LockState getKind()
	{
		return kind;
	}
}
