/*
 * Holds the switches for a heap dump as a chained builder that can be frozen into a read-only
 * preset. Each setter first checks the frozen flag, then stores its value and returns this, so
 * calls can be chained; the is-getters read the values back. Once freeze has run, every setter
 * throws, which keeps the shared presets from being changed by any caller.
 */
package com.zendeno.api.agent;

/**
 * Parameters for heap dumps.
 */
public class HeapDumpOptions
{
	/**
	 * These shared presets are frozen as soon as they are built, so a setter called on one of them
	 * throws; build custom options from a new instance instead.
	 */
	public final static HeapDumpOptions DEFAULT = new HeapDumpOptions().freeze();
	public final static HeapDumpOptions SELECT_RECORDED = new HeapDumpOptions().selectRecorded(true) .freeze();
	public final static HeapDumpOptions NO_FULL_GC = new HeapDumpOptions().fullGc(false) .freeze();

	/**
	 * Defaults: full GC, primitive data, retained sizes and soft references are on; selectRecorded
	 * and the other reference kinds are off.
	 */
	private boolean fullGc = true;
	private boolean primitiveData = true;
	private boolean calculateRetainedSizes = true;
	private boolean selectRecorded = false;

	private boolean retainSoftReferences = true;
	private boolean retainWeakReferences = false;
	private boolean retainPhantomReferences = false;
	private boolean retainFinalizerReferences = false;

	private boolean frozen=false;

	public HeapDumpOptions fullGc( boolean b )
	{
		checkFrozen();
		fullGc = b;
		return this;
	}

	public HeapDumpOptions primitiveData( boolean b )
	{
		checkFrozen();
		primitiveData = b;
		return this;
	}

	public HeapDumpOptions calculateRetainedSizes( boolean b )
	{
		checkFrozen();
		calculateRetainedSizes = b;
		return this;
	}

	public HeapDumpOptions selectRecorded( boolean b )
	{
		checkFrozen();
		selectRecorded = b;
		return this;
	}

	public HeapDumpOptions retainSoftReferences( boolean b )
	{
		checkFrozen();
		retainSoftReferences = b;
		return this;
	}

	public HeapDumpOptions retainWeakReferences( boolean b )
	{
		checkFrozen();
		retainWeakReferences = b;
		return this;
	}

	public HeapDumpOptions retainPhantomReferences( boolean b )
	{
		checkFrozen();
		retainPhantomReferences = b;
		return this;
	}

	public HeapDumpOptions retainFinalizerReferences( boolean b )
	{
		checkFrozen();
		retainFinalizerReferences = b;
		return this;
	}

	public boolean isRetainSoftReferences()
	{
		return retainSoftReferences;
	}

	public boolean isRetainWeakReferences()
	{
		return retainWeakReferences;
	}

	public boolean isRetainPhantomReferences()
	{
		return retainPhantomReferences;
	}

	public boolean isRetainFinalizerReferences()
	{
		return retainFinalizerReferences;
	}

	public boolean isFullGc()
	{
		return fullGc;
	}

	public boolean isPrimitiveData()
	{
		return primitiveData;
	}

	public boolean isCalculateRetainedSizes()
	{
		return calculateRetainedSizes;
	}

	public boolean isSelectRecorded()
	{
		return selectRecorded;
	}
	
	/**
	 * One-way: nothing clears the flag again, so a frozen instance stays read-only for good.
	 */
	public HeapDumpOptions freeze()
	{
		frozen=true;
		return this;
	}

	private void checkFrozen()
	{
		if( frozen )
			throw new UnsupportedOperationException("parameters are frozen");
	}
}
