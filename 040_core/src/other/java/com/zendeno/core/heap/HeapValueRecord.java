/*
 * Extends the kind-and-id entry with an instance count and a total size to form one histogram
 * cell. plus returns a summed copy, accumulate adds in place, and merge builds a new set that sums
 * cells from two sets by equality. A cell reads its count and size from a CommandReader after the
 * base fields, and saves to or loads from DataOutput and DataInput, with the id passed through the
 * analysis address mapping.
 */
package com.zendeno.core.heap;

import com.zendeno.api.platform.structures.HeapValue;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.comm.CommandWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HeapValueRecord
    extends ArrayClassInfo
    implements Cloneable, HeapValue
{
    private long instanceCount;
    private long size;
    /**
     * Returns null if either set is null. Each cell of a is indexed by itself, then each cell of b
     * is summed with its equal from a, if there is one; e.g. an int[] cell with count 3 and size
     * 48 in a and one with count 2 and size 32 in b give one cell with count 5 and size 80. A
     * ConcurrentModificationException repeats the pass.
     */
    public static Set<HeapValueRecord> merge( Set<HeapValueRecord> a, Set<HeapValueRecord> b )
    {
        if ( a == null || b == null )
            return null;

        boolean done = false;
        Set<HeapValueRecord> c = null;
        Map<HeapValueRecord,HeapValueRecord> map = new HashMap<HeapValueRecord,HeapValueRecord>( a.size() + 1 );

        do
        {
            try
            {
                for ( HeapValueRecord histoCell : a )
                {
                    map.put( histoCell, histoCell );
                }

                Iterator<HeapValueRecord> bi = b.iterator();
                while ( bi.hasNext() )
                {
                    HeapValueRecord histoCell = bi.next();
                    HeapValueRecord histoCell2 = map.get( histoCell );
                    if ( histoCell2 != null )
                    {
                        histoCell = histoCell.plus( histoCell2 );
                    }

                    map.put( histoCell, histoCell );
                }

                done = true;
            }
            catch ( ConcurrentModificationException e )
            {
                done = false;
            }

            // The result is a new set built from the map values; plus works on copies, so neither
            // input set nor any of its cells is modified.
            c = new HashSet<HeapValueRecord>( map.values() );
        } while ( !done );

        return c;
    }

    public HeapValueRecord()
    {
    }

    /**
     * Field order must match write(DataOutput): int kind, long id, long count, long size. The id
     * goes through mapAddress here and unmapAddress on write.
     */
    public HeapValueRecord( DataInput dataInput, HeapAnalysis analysis )
        throws IOException
    {
        this.kind = FieldType.fromId( dataInput.readInt() );
        this.id = analysis.mapAddress( dataInput.readLong() );
        this.instanceCount = dataInput.readLong();
        this.size = dataInput.readLong();
    }

    public static void skipHeader( DataInput dataInput )
        throws IOException
    {
        // 28 bytes is one record in the layout the DataInput constructor reads: 4 for the int kind
        // plus 8 each for id, count and size.
        dataInput.skipBytes( 28 );
    }

    public HeapValueRecord( FieldType kind, Long id )
    {
        super( kind, id );
    }

    public HeapValueRecord( FieldType kind, Long id, long instanceCount, long size )
    {
        super( kind, id );
        this.instanceCount = instanceCount;
        this.size = size;
    }

    public long getInstanceCount()
    {
        return this.instanceCount;
    }

    public long getSize()
    {
        return this.size;
    }

    public long getShallowSize()
    {
        return this.size;
    }

    public void setInstanceCount( int count )
    {
        this.instanceCount = ( long ) count;
    }

    public void setSize( long size )
    {
        this.size = size;
    }

    /**
     * e.g. count 2 and size 40, then addInstance(24), give count 3 and size 64.
     */
    public void addInstance( int size )
    {
        ++this.instanceCount;
        this.size += ( long ) size;
    }

    public HeapValueRecord plus( HeapValueRecord histoCell )
    {
        // Works on a shallow clone, so this cell and the argument stay unchanged and the result
        // keeps this cell's kind, id and cached name.
        HeapValueRecord copy = this.copy();

        copy.instanceCount += histoCell.instanceCount;
        copy.size += histoCell.size;

        return copy;
    }

    public void accumulate( HeapValueRecord histoCell )
    {
        this.instanceCount += histoCell.instanceCount;
        this.size += histoCell.size;
    }

    public void write( CommandWriter commandWriter )
        throws IOException
    {
        super.write( commandWriter );
    }

    public void read( CommandReader commandReader )
        throws IOException
    {
        super.read( commandReader );

        this.instanceCount = commandReader.readLong();
        this.size = commandReader.readLong();
    }

    /**
     * The class implements Cloneable, so super.clone succeeds and the catch branch does not run.
     */
    public final HeapValueRecord copy()
    {
        try
        {
            return ( HeapValueRecord ) super.clone();
        }
        catch ( CloneNotSupportedException e )
        {
            e.printStackTrace();
            return null;
        }
    }

    // persistence code

    public void write( DataOutput dataOutput, HeapAnalysis analysis )
        throws IOException
    {
        dataOutput.writeInt( this.kind.getId() );
        dataOutput.writeLong( analysis.unmapAddress( id ) );
        dataOutput.writeLong( this.instanceCount );
        dataOutput.writeLong( this.size );
    }

    public void fillProperties( Map<String, String> map )
    {
        // Passes a null lookup, so an INSTANCE cell reports only a name that was already cached,
        // possibly null.
        map.put( "name", getName( null ) );
        map.put( "count", String.valueOf( this.instanceCount ) );
        map.put( "sizeBytes", String.valueOf( this.size ) );
    }

    public Object clone()
        throws CloneNotSupportedException
    {
        return copy();
    }
}
