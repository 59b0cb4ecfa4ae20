/*
 * An indexed long set that starts in memory and moves its contents to a file-backed set when an
 * add arrives while it holds config.maxMemory elements. Every other call is forwarded to the
 * current delegate. writeTo and the DataInput constructor form a pair. A spilled set is recorded
 * by its file number and reopened from config.directory, while an in-memory set is written element
 * by element through LongSetSerializer.
 */
package com.zendeno.core.primitives;

import com.zendeno.core.collections.FileBacked;
import com.zendeno.core.collections.Flushable;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.collections.api.indexed.AbstractIndexedLongSet;
import com.zendeno.core.collections.api.indexed.IndexedLongSet;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SpillableLongSet extends AbstractIndexedLongSet implements Flushable, Closeable
{
   private IndexedLongSet delegate;
   private SpillConfig config;

   public SpillableLongSet(SpillConfig config)
   {
      this.config = config;
      this.delegate = LongSetFactory.createMemSet(config.backing);
   }

   public SpillableLongSet(SpillConfig config, DataInput input) throws IOException 
   {
      this.config = config;
            
      boolean spilled = input.readBoolean();
      if (spilled)
      {
         // Rebuilds the file name from the stored number, for example 17 gives dat17.
         this.delegate = new FileLongSet(config.backing, config.maxMemory, config.directory, "dat" + input.readInt());
      }
      else
      {
         this.delegate = LongSetFactory.createMemSet(config.backing);
         LongSetSerializer.readSet(delegate, input);
      }
   }

   public LongIterator iterator() 
   {
      return delegate.iterator();
   }
   
   public long getAt(int index)
   {
      return delegate.getAt(index);
   }

   public long setAt(int index, long element)
   {
      return delegate.setAt(index, element);
   }
   
   public boolean add(long e)
   {
      // move to a file backed set once the in-memory limit is reached
      if (delegate.size() == config.maxMemory)
      {
         // The check runs before adding, so with maxMemory 1000 the first add made while 1000
         // elements are held copies all of them into the file set first, even when the new value
         // is already present.
         try
         {
            IndexedLongSet d;
            // Without a configured directory the copy goes to a numbered temporary file; otherwise
            // it goes to config.directory.
            if (config.directory == null)
            {
               d = LongSetFactory.createTempFileSet(config.backing, config.maxMemory);
            }
            else
            {
               d = LongSetFactory.createFileSet(config.backing, config.maxMemory, config.directory, null);
            }
            d.addAll(delegate);
            this.delegate = d;
         }
         catch (IOException ex)
         {
            // IOException is wrapped because add cannot declare a checked exception.
            throw new RuntimeException(ex);
         }
      }
      
      return delegate.add(e);
   }
   
   public void close() throws IOException
   {
      // close and flush act only when the current delegate implements the matching interface, and
      // otherwise do nothing.
      if (delegate instanceof Closeable)
      {
         ((Closeable) delegate).close();
      }
   }
   
   public int size()
   {
      return delegate.size();
   }
   
   public void flush()
   {
      if (delegate instanceof Flushable)
      {
         ((Flushable) delegate).flush();
      }
   }

   public void writeTo(DataOutput output) throws IOException
   {
      if (this.delegate instanceof FileLongSet)
      {
         FileBacked d = (FileBacked) delegate;
         // The number is the part of the file name after its dat prefix, so dat17 gives 17; any
         // other name throws NumberFormatException.
         int number = Integer.parseInt(d.getFile().getName().substring("dat".length()));
         output.writeBoolean(true);
         output.writeInt(number);
      }
      else
      {
         output.writeBoolean(false);
         LongSetSerializer.writeSet(this.delegate, config.backing, output);
      }
   }
}
