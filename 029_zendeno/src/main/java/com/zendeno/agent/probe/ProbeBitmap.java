/*
 * Keeps a two-way mapping between probe ids and single-bit flags, so that a set of probes can be
 * packed into one int, and sends that mapping over a DataOutput when it has changed. Built-in
 * probes get fixed bits below 1<<20 from probeIdToBit when the shared INSTANCE is built.
 * allocateBit hands dynamic probes free bits from 1<<20 upwards, and releaseBit gives them back.
 * The static methods lock INSTANCE and set the dirty flag when the table changes, and a non-forced
 * write clears that flag after sending. The DataInput constructor reads back exactly what
 * writeMappings produces.
 */
package com.zendeno.agent.probe;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ProbeBitmap
{
    /**
     * Each constant is a single bit. Every built-in assignment in probeIdToBit stays below 1<<20,
     * which is where allocateBit starts, so fixed and dynamic bits never overlap.
     */
    public static final int FLAG_1=1;
    public static final int FLAG_2=2;
    public static final int FLAG_4=4;
    public static final int FLAG_8=8;
    public static final int FLAG_16 =1<<4;
    public static final int FLAG_32 =1<<5;
    public static final int FLAG_64 =1<<6;
    public static final int FLAG_128 =1<<7;
    public static final int FLAG_256 =1<<8;
    public static final int FLAG_512 =1<<9;
    public static final int FLAG_1024 =1<<10;
    public static final int FLAG_2048 =1<<11;
    public static final int FLAG_4096 =1<<12;
    public static final int FLAG_8192 =1<<13;
    public static final int FLAG_16384 =1<<14;
    public static final int FLAG_32768 =1<<15;
    private static final int FLAG_65536=1<<16;
    public static final int FLAG_131072=1<<17;
    public static final int FLAG_262144=1<<18;
    private static final int FLAG_524288=1<<19;

    private static final int FLAG_1048576=1<<20;

    /**
     * The built-in probe ids that the default constructor maps to fixed bits through probeIdToBit.
     */
    private static int[] PROBE_IDS={-1,-2,-3,-5,-10,-11,-12,-14,-19,-32,-33,-35,-36,-21,-47,-48,-50};

    /**
     * The single table used by every static method; it is also the lock that guards both maps and
     * dirty.
     */
    private static final ProbeBitmap INSTANCE=new ProbeBitmap();
    /**
     * Set whenever the mapping changes and cleared only by a non-forced write, which uses it to
     * decide whether the table must be sent again.
     */
    private static boolean dirty=false;

    public static void markDirty()
    {
        synchronized( INSTANCE )
        {
            dirty=true;
        }
    }

    /**
     * With forceFullAgent the table is written with no leading flag and dirty is kept. Otherwise a
     * boolean first says whether a table follows, so the reader has to know which mode was used.
     */
    public static void write(DataOutput out, boolean forceFullAgent) throws IOException
    {
        synchronized( INSTANCE )
        {
            if( forceFullAgent )
            {
                INSTANCE.writeMappings( out );
            }
            else
            {
                // For example, after allocateBit this writes true followed by the table; a second
                // call with no change in between writes only false.
                out.writeBoolean( dirty );
                if( dirty )
                {
                    dirty=false;
                    INSTANCE.writeMappings( out );
                }
            }
        }
    }

    /**
     * A result of 0 means no bit was assigned, either because the probe id is 0 or because no bit
     * is free.
     */
    public static int allocateBit( int probeId )
    {
        if( probeId==0 )
        {
            return 0;
        }

        synchronized( INSTANCE )
        {
            // dynamically added probes get the first free bit from 1<<20 upwards
            for( int flag=FLAG_1048576; flag !=0; flag<<=1 )
            {
                // An Int2IntOpenHashMap lookup returns 0 for a missing key, and 0 is treated as free.
                if( INSTANCE.probesByBit.get( flag )==0 )
                {
                    // Both maps are updated together so that bitForProbe and probeForBit stay
                    // inverse to each other.
                    INSTANCE.probesByBit.put( flag, probeId );
                    INSTANCE.bitsByProbe.put( probeId, flag );
                    dirty=true;
                    return flag;
                }
            }
        }

        // The loop visits 1<<20 up to 1<<31, which is twelve bits, because shifting 1<<31 left
        // gives 0 and ends the loop. Once all twelve bits are taken, this 0 is returned.
        return 0;
    }

    public static void releaseBit( int probeId )
    {
        if( probeId==0 )
        {
            return;
        }

        synchronized( INSTANCE )
        {
            // dirty is set before the lookup, so releasing even an id that holds no bit makes the
            // next write send the table again.
            dirty =true;
            // Int2IntOpenHashMap.remove returns 0 for an absent key, which is the same value that
            // means "no bit", so an unknown id leaves probesByBit untouched.
            int bit= INSTANCE.bitsByProbe.remove( probeId );
            if( bit!=0 )
            {
                INSTANCE.probesByBit.remove( bit );
            }
        }
    }

    /**
     * Maps a probe id to its bit; probesByBit below is its exact inverse, keyed by bit.
     */
    private Int2IntOpenHashMap bitsByProbe =new Int2IntOpenHashMap();
    private Int2IntOpenHashMap probesByBit =new Int2IntOpenHashMap();

    private int[] cachedProbeIds;

    /**
     * Ids for which probeIdToBit gives 0 are left out of both maps, so lookups for them return the
     * map default of 0.
     */
    public ProbeBitmap()
    {
        for( int probeId: PROBE_IDS )
        {
            int bit=probeIdToBit( probeId );
            if( bit!=0 )
            {
                bitsByProbe.put( probeId, bit );
                probesByBit.put( bit, probeId );
            }
        }
    }

    /**
     * Each true flag in the stream is followed by a probe id and its bit, and a false flag ends
     * the list.
     */
    public ProbeBitmap( DataInput in, int agentVersion ) throws IOException
    {
        while( in.readBoolean() )
        {
            int probeId=in.readInt();
            int bit=in.readInt();
            bitsByProbe.put( probeId, bit );
            probesByBit.put( bit, probeId );
        }
    }

    /**
     * Entries come out in hash iteration order, and the final false lets the reader stop without
     * needing a count.
     */
    private void writeMappings(DataOutput out) throws IOException
    {
        ObjectIterator<Int2IntMap.Entry> entryIterator= bitsByProbe.int2IntEntrySet().iterator();
        while( entryIterator.hasNext() )
        {
            Int2IntMap.Entry entry= entryIterator.next();
            out.writeBoolean( true );
            out.writeInt( entry.getIntKey() );
            out.writeInt( entry.getIntValue() );
        }
        out.writeBoolean( false );
    }

    /**
     * Like probeForBit, this returns 0 when nothing is mapped, which is the map's default return
     * value.
     */
    public int bitForProbe( int probeId )
    {
        return bitsByProbe.get( probeId );
    }

    public int probeForBit( int bit )
    {
        return probesByBit.get( bit );
    }

    /**
     * Built on the first call from the keys of bitsByProbe; every later call returns that same
     * array.
     */
    public int[] getRegisteredProbeIds()
    {
        if( cachedProbeIds==null )
        {
            cachedProbeIds=new int[ bitsByProbe.size() ];
            int i=0;
            IntIterator valuesIterator = bitsByProbe.keySet().iterator();
            while( valuesIterator.hasNext() )
            {
                cachedProbeIds[i++]=valuesIterator.nextInt();
            }
        }
        return cachedProbeIds;
    }

    /**
     * Maps a built-in negative id to its fixed bit; -4 and any id without a case give 0. For
     * example, -5 gives FLAG_16, which is 16.
     */
    public static int probeIdToBit( int builtinProbeId )
    {
        int flags=0;

        switch( builtinProbeId )
        {
            case -1: flags=FLAG_1;break;
            case -2: flags=FLAG_2;break;
            case -3: flags=FLAG_4;break;
            case -5: flags= FLAG_16;break;
            case -10: flags= FLAG_32;break;
            case -11: flags= FLAG_64;break;
            case -12: flags= FLAG_128;break;
            case -14: flags= FLAG_256;break;
            case -19: flags= FLAG_512;break;
            case -32: flags= FLAG_1024;break;
            case -33: flags= FLAG_2048;break;
            case -35: flags= FLAG_4096;break;
            case -36: flags= FLAG_8192;break;
            case -21: flags= FLAG_32768;break;

            case -47: flags= FLAG_131072;break;
            case -48: flags= FLAG_262144;break;
            case -50: flags= FLAG_16384;break;
            case -4: flags=0;break;
        }
        return flags;
    }
}
