/*
 * Holds one thread's identity, names, start, end and CPU times, parallel arrays of state codes and
 * state durations, a wait value and a list of stack-frame references. read fills every field from
 * a CommandReader and builds each stack frame through ObjectRef.read, while write always throws.
 * The two public constructors create placeholder records with zero times and empty state arrays,
 * and offsetTimes rebases start and end on a pivot. equals and hashCode depend only on threadId.
 */
package com.zendeno.core.heap;

import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ThreadInfo2
    implements CommandArgs, ThreadInfo, ThreadRecord
{
    /**
     * Key for equals, hashCode and threadKey; the no-argument constructor leaves it null until
     * read runs.
     */
    private Long threadId;
    private String threadName;
    private String groupName;
    private String parentName;
    private String cachedString;
    private long startTime;
    private long endTime;
    private long cpuTime;
    /**
     * states[i] and stateTimes[i] describe the same entry; read allocates both with the same
     * length.
     */
    private byte[] states;
    private int[] stateTimes;
    private Long waitTime;

    /**
     * Filled by read through ObjectRef.read; getStackFrames returns this list itself, so callers
     * share it.
     */
    private List<ObjectRef> stackFrames = new ArrayList<ObjectRef>();

    public ThreadInfo2()
    {
    }

    public Long threadKey()
    {
        return threadId;
    }

    /**
     * Divides the raw start time by 10000 and narrows to int, e.g. 123450000 becomes 12345; raw
     * values above about 2.1e13 wrap on the cast.
     */
    public int getStartTimeMillis()
    {
        return ( int ) ( startTime / 10000 );
    }

    public int getEndTimeMillis()
    {
        return ( int ) ( endTime / 10000 );
    }

    public int getElapsedMillis()
    {
        return getEndTimeMillis();
    }

    public ThreadInfo2( Long threadId, String threadName )
    {
        // Placeholder with the given id and name, empty group and parent names, zero times and
        // empty state arrays.
        this( threadId, threadName, "", "", 0, 0, 0, new byte[0], new int[0], 0 );
    }

    public ThreadInfo2( String threadName, String groupName )
    {
        // Every record made this way gets id 0, so all such records compare equal to each other.
        this( _Long.valueOf( 0L ), threadName, groupName, "", 0, 0, 0, new byte[0], new int[0], 0 );
    }

    private ThreadInfo2(
        Long threadId,
        String threadName,
        String groupName,
        String parentName,
        long startTime,
        long endTime,
        long cpuTime,
        byte[] states,
        int[] stateTimes,
        long waitTime )
    {
        this.threadId = threadId;
        this.threadName = threadName;
        this.groupName = groupName;
        this.parentName = parentName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.states = states;
        this.stateTimes = stateTimes;
        this.cpuTime = cpuTime;
        this.waitTime = _Long.valueOf( waitTime );
    }

    public long getThreadId()
    {
        return threadId;
    }

    public String getThreadName()
    {
        return threadName;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public String getParentName()
    {
        return parentName;
    }

    public long getThreadStartTime()
    {
        return startTime;
    }

    public long getThreadEndTime()
    {
        return endTime;
    }

    public long getThreadCPUTime()
    {
        return cpuTime;
    }

    public byte[] getStates()
    {
        return states;
    }

    public int[] getStateTimes()
    {
        return stateTimes;
    }

    public String getDisplayName()
    {
        return threadName;
    }

    public Long getWaitTime()
    {
        return waitTime;
    }

    /**
     * Moves both times back by pivotTime and clamps at 0, e.g. start 500 with pivot 800 becomes 0,
     * not -300; cpuTime is left as it is.
     */
    public void offsetTimes( long pivotTime )
    {
        startTime -= pivotTime;
        if ( startTime < 0 )
            startTime = 0;

        endTime -= pivotTime;
        if ( endTime < 0 )
            endTime = 0;
    }

    public List<ObjectRef> getStackFrames()
    {
        return stackFrames;
    }

    public boolean equals( Object obj )
    {
        if ( obj != null && obj instanceof ThreadInfo2 )
        {
            ThreadInfo2 threadInfo2 = ( ThreadInfo2 ) obj;
            return threadInfo2.threadId.equals( threadId );
        }

        return false;
    }

    public int hashCode()
    {
        return threadId.hashCode();
    }

    public void write( CommandWriter commandWriter )
        throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void read( CommandReader commandReader )
        throws IOException
    {
        threadId = commandReader.readId();
        threadName = commandReader.readUTF();
        groupName = commandReader.readUTF();
        parentName = commandReader.readUTF();
        startTime = commandReader.readLong();
        endTime = commandReader.readLong();
        cpuTime = commandReader.readLong();

        // Each state entry is a byte code followed by a long duration, stored divided by 10000 as
        // int, e.g. 250000 becomes 25.
        int count = commandReader.readInt();
        states = new byte[ count ];
        stateTimes = new int[ count ];
        for ( int i = 0; i < count; ++i )
        {
            states[ i ] = commandReader.readByte();
            stateTimes[ i ] = ( int ) ( commandReader.readLong() / 10000 );
        }

        waitTime = commandReader.readId();

        // The frame count follows waitTime, and each frame reads itself from the same stream, so
        // ObjectRef.read must consume exactly its own bytes for later frames to line up.
        count = commandReader.readInt();
        for ( int i = 0; i < count; ++i )
        {
            ObjectRef stackFrame = new ObjectRef();
            stackFrame.read( commandReader );
            stackFrames.add( stackFrame );
        }
    }

    public String toString()
    {
        // Builds and caches "name [group]" on the first call; when groupName is null it returns
        // threadName alone and caches nothing, so later calls check again.
        if ( cachedString == null )
        {
            if ( groupName == null )
                return threadName;

            cachedString = threadName + " [" + groupName + "]";
        }

        return cachedString;
    }

    public void setEndTime( long endTime )
    {
        this.endTime = endTime;
    }
}
