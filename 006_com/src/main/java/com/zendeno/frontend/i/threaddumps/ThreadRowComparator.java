/*
 * Orders ThreadInfo2 rows for ThreadTableModel by the model's current sort column and direction.
 * Both are read from the owner on every comparison, so a changed sort takes effect without a new
 * comparator. Columns 0 to 6 follow the model's column order, and the creator and status columns
 * use the owner's own text and state lookups.
 */
package com.zendeno.frontend.i.threaddumps;

import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.core.model.ThreadState;

import java.util.Comparator;

class ThreadRowComparator implements Comparator
{
	final ThreadTableModel owner;

	ThreadRowComparator( ThreadTableModel owner )
	{
		this.owner = owner;
	}

	@Override
	public int compare( Object o1, Object o2 )
	{
		ThreadInfo2 threadInfo1 = (ThreadInfo2) o1;
		ThreadInfo2 threadInfo2 = (ThreadInfo2) o2;
		int result = 0;
		switch ( owner.getSortColumn() )
		{
			case 0:
				result = threadInfo1.getThreadName().compareTo( threadInfo2.getThreadName() );
				break;
			case 1:
				result = threadInfo1.getGroupName().compareTo( threadInfo2.getGroupName() );
				break;
			case 2:
				result = compareLong( threadInfo1.getThreadStartTime(), threadInfo2.getThreadStartTime() );
				break;
			case 3:
				result = compareLong( threadInfo1.getThreadEndTime(), threadInfo2.getThreadEndTime() );
				break;
			case 4:
				result = compareLong( threadInfo1.getThreadCPUTime(), threadInfo2.getThreadCPUTime() );
				break;
			case 5:
				result = owner.getCreatorText( threadInfo1 ).compareTo( owner.getCreatorText( threadInfo2 ) );
				break;
			case 6:
				result = compareState( owner.getThreadState( threadInfo1 ), owner.getThreadState( threadInfo2 ) );
				break;
			// An unknown sort column makes every pair compare equal.
			default:
				break;
		}

		// Descending order negates the result; ties stay 0.
		return result * ( owner.isSortDescending() ? -1 : 1 );
	}

	@Override
	public boolean equals( Object obj )
	{
		return obj == this;
	}

	private int compareLong( long value1, long value2 )
	{
		return value1 < value2 ? -1 : value1 > value2 ? 1 : 0;
	}

	private int compareState( ThreadState state1, ThreadState state2 )
	{
		// Orders RUNNABLE first, then WAITING, then BLOCKED, then any other state; equal states,
		// including two nulls, give 0.
		if ( state1 == state2 )
		{
			return 0;
		}

		// Put non-executing threads at the end
		if ( state2 == ThreadState.RUNNABLE )
		{
			return 1;
		}

		if ( state1 == ThreadState.RUNNABLE )
		{
			return -1;
		}

		if ( state2 == ThreadState.WAITING )
		{
			return 1;
		}

		if ( state1 == ThreadState.WAITING )
		{
			return -1;
		}

		if ( state2 == ThreadState.BLOCKED )
		{
			return 1;
		}

		return -1;
	}
}
