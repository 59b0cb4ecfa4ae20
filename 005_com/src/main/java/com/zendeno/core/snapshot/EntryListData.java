/*
 * Decodes a list of indexed text entries and an optional label from an agent event. Each entry is
 * preceded by a true flag, and a false flag ends the list.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EntryListData extends ProfilingData
{
	private List<Entry> entries = new ArrayList<>();
	private String label;

	/**
	 * Entries are appended to the existing list, so a second read adds to the first one. When the
	 * trailing flag is false, the label stays null.
	 */
	@Override
	public void readData(AgentEvent event, int version) throws IOException
	{
		while (event.readBoolean())
			entries.add(new Entry(event));
		if (event.readBoolean())
			label = event.readString();
	}

	public String getLabel()
	{
		return label;
	}

	public List<Entry> getEntries()
	{
		return entries;
	}

	@Override
	public boolean isRequest()
	{
		return false;
	}

	@Override
	public boolean expectsResponse()
	{
		return false;
	}

	public static class Entry
	{
		private int index;
		private String text;

		/**
		 * Reads the int index before the text, which matches the order the stream supplies them
		 * in.
		 */
		public Entry(AgentEvent event) throws IOException
		{
			index = event.readInt();
			text = event.readString();
		}

		public int getIndex()
		{
			return index;
		}

		public String getText()
		{
			return text;
		}
	}
}
