/*
 * Bar view that maps probe event states to colored types for the probe time line. createComponents
 * builds the type table from the agent probe's custom type names and colors, with the idle status
 * at index 0, and getInfo turns a raw state into an entry of that table. Row labels add the
 * counter id, bars are stacked for throughput probes, and non-idle types get 3 units of extra
 * width.
 */
package com.zendeno.frontend.probes.timeline;

import com.zendeno.agent.probe.event.EventType;
import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.agent.probe.Probe3;
import com.zendeno.core.profile.LineColors;
import com.zendeno.core.model2.ItemFilter;
import com.zendeno.core.data.ProbeListItem;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.core.model.ThreadStateType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.chart.bars.BarView;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.i.f.probeview.ProbeStatus;

import java.awt.Color;

public class ProbeTypeModel extends BarView
{
	private ProbeTimeLineView view;
	private ThreadStateType[] types;

	public ProbeTypeModel(ProbeTimeLineView view)
	{
		super(view);
		this.view = view;
		initComponents();
	}

	/**
	 * The table has one slot more than there are custom names. A custom color is used where the
	 * colors array has an entry at that index, otherwise the palette color for that index: with 3
	 * names and 1 color, type 1 takes customColors[0] and types 2 and 3 take palette colors 1 and
	 * 2. Each custom type gets its table index as its id.
	 */
	@Override
	protected void createComponents()
	{
		super.createComponents();
		Probe3 probe = getSettings().getAgentProbe();
		String[] customTypeNames = probe.getCustomTypeNames();
		int[] customColors = probe.getCustomColors();
		types = new ThreadStateType[customTypeNames.length + 1];
		types[0] = ProbeStatus.IDLE;
		for (int i = 0; i < customTypeNames.length; i++)
		{
			Color color;
			if (customColors.length > i)
				color = new Color(customColors[i]);
			else
				color = LineColors.getPaletteColor(i);
			types[i + 1] = new ProbeStatus(customTypeNames[i], color, i + 1);
		}
	}

	@Override
	protected String getLabelText()
	{
		return getSettings().getName();
	}

	/**
	 * Event times count from the session's time origin.
	 */
	@Override
	public int getInitialZoom()
	{
		return ((FrontendFrame) getSession()).getSessionView().getTimeOrigin();
	}

	@Override
	protected ThreadStateType[] getSegmentInfos()
	{
		return types;
	}

	@Override
	protected ThreadStateType[] getBarInfos()
	{
		return types;
	}

	/**
	 * State 10 gives types[1], the first custom type, and state 12 gives types[3].
	 */
	@Override
	protected ThreadStateType getInfo(int state)
	{
		// custom states start at 10, everything below maps to the default type
		if (state < 10)
			return ProbeStatus.IDLE;
		else
			return types[state - 10 + 1];
	}

	@Override
	protected ThreadStateType getEmptyInfo()
	{
		return ProbeStatus.IDLE;
	}

	private ProbeSettings getSettings()
	{
		return view.getDetailView().getNode();
	}

	/**
	 * The name is escaped before the styled-label suffix is appended; the suffix shows the counter
	 * id, for example "ID 42", in gray (128,128,128).
	 */
	@Override
	public String getRowLabel(ItemFilter item)
	{
		return StyledLabelUtil.escape(item.getName()) + " {[ID " + ((SampleCounter) ((ProbeListItem) item).getObject()).getId() + "]:f:(128,128,128)}";
	}

	/**
	 * Bars are stacked only when the agent probe's event type is THROUGHPUT.
	 */
	@Override
	protected boolean isStacked()
	{
		return getSettings().getAgentProbe().getEventType() == EventType.THROUGHPUT;
	}

	@Override
	protected int getExtraWidth(ThreadStateType info)
	{
		return info != ProbeStatus.IDLE ? 3 : 0;
	}
}
