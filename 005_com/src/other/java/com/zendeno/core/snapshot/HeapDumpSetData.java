/*
 * Describes one heap-dump object set. It has counts and sizes copied from an ObjectPage, optional
 * deep and retained sizes, allocation ids read from the agent, and details about earlier analysis
 * backups. It can also be built from an error.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.base.SnapshotStatus;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.util.collection.series.LongSeries;
import com.zendeno.core.util.factory.LongSeriesFactory;

import java.io.File;
import java.io.IOException;

public class HeapDumpSetData extends ProfilingData
{
	private int setNumber;
	private int instanceCount;
	private long instanceSize;
	private int classCount;
	private ClassInfo singleClassDesc;
	private int arrayCount;
	private long totalSize;
	/**
	 * Stays -1 until setDeepSize is called, and is not copied from the page.
	 */
	private long deepSize = -1;
	/**
	 * Stays -1 until setRetainedSize is called.
	 */
	private long retainedSize = -1;
	private LongSeries allocationIds;

	private SnapshotStatus existingAnalysisError;
	private File analysisBackupFile;
	private String analysisBackupFileName;

	public HeapDumpSetData()
	{
	}

	public HeapDumpSetData(boolean failed)
	{
		super(failed);
	}

	/**
	 * A null page leaves every copied count and size at zero.
	 */
	public HeapDumpSetData(ObjectPage objectPage)
	{
		if (objectPage != null)
			loadFrom(objectPage);
	}

	public HeapDumpSetData(Throwable throwable)
	{
		super(throwable);
	}

	public HeapDumpSetData(String errorText)
	{
		super(errorText);
	}

	public HeapDumpSetData(ObjectPage heapItemPage, SnapshotStatus existingAnalysisError, File analysisBackupFile,
	                       String analysisBackupFileName)
	{
		// Runs the page constructor first, so these three fields are added on top of the copied
		// page values.
		this(heapItemPage);
		this.existingAnalysisError = existingAnalysisError;
		this.analysisBackupFile = analysisBackupFile;
		this.analysisBackupFileName = analysisBackupFileName;
	}

	public void loadFrom(ObjectPage objectPage)
	{
		setNumber = objectPage.getSetNumber();
		instanceCount = objectPage.getInstanceCount();
		instanceSize = objectPage.getInstanceSize();
		singleClassDesc = objectPage.getSingleClassDesc();
		classCount = objectPage.getClassCount();
		arrayCount = objectPage.getArrayCount();
		totalSize = objectPage.getTotalSize();
	}

	public long getDeepSize()
	{
		return deepSize;
	}

	public void setDeepSize(long deepSize)
	{
		this.deepSize = deepSize;
	}

	public void setRetainedSize(long retainedSize)
	{
		this.retainedSize = retainedSize;
	}

	public long getRetainedSize()
	{
		return retainedSize;
	}

	public int getSetNumber()
	{
		return setNumber;
	}

	public int getInstanceCount()
	{
		return instanceCount;
	}

	public long getInstanceSize()
	{
		return instanceSize;
	}

	public int getArrayCount()
	{
		return arrayCount;
	}

	public long getTotalSize()
	{
		return totalSize;
	}

	public int getClassCount()
	{
		return classCount;
	}

	public ClassInfo getSingleClassDesc()
	{
		return singleClassDesc;
	}

	public LongSeries getAllocationIds()
	{
		return allocationIds;
	}

	public SnapshotStatus getExistingAnalysisError()
	{
		return existingAnalysisError;
	}

	public File getAnalysisBackupFile()
	{
		return analysisBackupFile;
	}

	public String getAnalysisBackupFileName()
	{
		return analysisBackupFileName;
	}

	@Override
	public void readData(AgentEvent event, int version) throws IOException
	{
		// The capacity read from the stream sizes the series. Then a true flag precedes each id,
		// and a false flag ends them.
		allocationIds = LongSeriesFactory.create(event.readCapacity());
		while (event.readBoolean())
			allocationIds.add(event.readId());
		// The failure flag comes last in the stream, after the ids.
		failed = event.readBoolean();
	}

	@Override
	public boolean isRequest()
	{
		return false;
	}

	@Override
	public boolean expectsResponse()
	{
		return true;
	}

	@Override
	public String toString()
	{
		return "HeapDumpSetData{" +
		       "setNumber=" + setNumber +
		       ", instanceCount=" + instanceCount +
		       ", instanceSize=" + instanceSize +
		       ", classCount=" + classCount +
		       ", singleClassDesc=" + singleClassDesc +
		       ", deepSize=" + deepSize +
		       ", retainedSize=" + retainedSize +
		       ", error=" + failed +
		       ", existingAnalysisError=" + existingAnalysisError +
		       ", analysisBackupFile=" + analysisBackupFile +
		       ", allocationIds=" + allocationIds +
		       "} " + super.toString();
	}
}
