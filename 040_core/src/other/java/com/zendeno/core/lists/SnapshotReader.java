/*
 * Analysis over a list-format dump built with ListRecordFactory and always reported as
 * incremental. readHeader reads the version and flags, and it loads everything and builds
 * references when the leading flag is set. readEntries then streams the flagged objects, the
 * counted gc roots and the labels, in that order.
 */
package com.zendeno.core.lists;

import com.zendeno.core.analysis.AnalysisSettings;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapLabel;
import com.zendeno.core.analysis.ReferenceVisitor;
import com.zendeno.core.comm.ArchiveFormat;
import com.zendeno.core.comm.internal.AgentCommThread;

import java.io.File;
import java.io.IOException;

public class SnapshotReader extends HeapAnalysis
{

	public SnapshotReader(File file,
			AgentCommThread backend,
			AnalysisSettings settings,
			int instances,
			ArchiveFormat archiveFormat,
			int loadFlags,
			File progress) throws IOException
	{
		super(file, backend, settings, instances, new ListRecordFactory(), archiveFormat, loadFlags, progress);
	}

	@Override
	public boolean isIncremental()
	{
		return true;
	}

	protected boolean readHeader() throws IOException
	{
		initRootMap();
		currentReader.seek(0);
		// An empty file returns false without setting a dump version.
		if (currentReader.remaining() > 0)
		{
			setDumpVersion(currentReader.readInt());
			if (currentReader.readBoolean())
			{
				fullMode = currentReader.readBoolean();
				exactSizes = currentReader.readBoolean();
				// Loading and reference building run only when the first flag is true; otherwise
				// false is returned.
				loadAll(false);
				buildRefs(false, false);
				return true;
			}
		}
		return false;
	}

	public void readEntries(HeapAnalysis.ObjectVisitor visitor, ReferenceVisitor refVisitor) throws IOException
	{
		// Offset 7 lies just past the header that readHeader reads: an int version and three
		// boolean flags.
		currentReader.seek(7);

		while (currentReader.readBoolean())
		{
			// Each object's start position is reported before the object itself.
			visitor.onLong(currentReader.position());
			visitor.onObject(readObject(refVisitor), false);
		}
		// Gc roots use a count rather than per-object flags, and are passed to the visitor with
		// true.
		int gcroots = currentReader.readInt();
		for (int n = 0; n < gcroots; ++n)
		{
			visitor.onLong(currentReader.position());
			visitor.onObject(readObject(refVisitor), true);
		}
		int nlabels = currentReader.readInt();
		for (int n = 0; n < nlabels; ++n)
		{
			final HeapLabel label = new HeapLabel();
			label.read(this);
			visitor.onLabel(label);
		}
	}

	@Override
	protected void reset() throws IOException
	{
		super.reset();
		sortedLevel = -1;
	}
}
