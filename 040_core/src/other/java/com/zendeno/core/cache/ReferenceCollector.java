/*
 * Collects numbers in an in-memory store until it holds bufferEntries entries, then moves them
 * into a file-backed store and keeps appending there. Reads, writes, iteration and size all go to
 * whichever store is current. writeTo and the DataInput constructor form a pair: a flag, then
 * either the data file's number or the serialized in-memory entries.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.FileBackedList;
import com.zendeno.core.util.LongStore;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.primitive.longs.AbstractLongStore;
import com.zendeno.core.util.primitive.longs.ObjectRef;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.sf.retrotranslator.runtime.java.io.Closeable_;
import net.sf.retrotranslator.runtime.java.io._Closeable;

public class ReferenceCollector extends AbstractLongStore implements LongStore, Closeable_
{
	private ObjectRef store;
	private CollectorConfig config;
	
	public ReferenceCollector(CollectorConfig config)
    {
	    this.config = config;
		store = AllocationIdFactory.createMemoryStore(config.entrySize);
    }

	/**
	 * Reads what writeTo wrote. A file store is reopened as dat plus the stored number inside
	 * config.file, and its count is taken from the file length.
	 */
	public ReferenceCollector(CollectorConfig config, DataInput input) throws IOException
    {
		this.config = config;
		if (input.readBoolean()) {
			store = new FileLongStore(config.entrySize, config.bufferEntries, config.file, 
					FileLongStore.FILE_PREFIX + input.readInt());
		} else {
			store = AllocationIdFactory.createMemoryStore(config.entrySize);
			StoreSerializer.read(store, input);
		}
    }
	
	public IntIterator cursor()
    {
	    return store.cursor();
    }

	public long readAt(int offset)
    {
		return store.readAt(offset);
    }

	public long writeAt(int offset, long value)
    {
		return store.writeAt(offset, value);
    }

	public boolean add(long value)
    {
		// once the in-memory store is full, its entries move to a file-backed store
		if (store.size() == config.bufferEntries) {
			try {
				ObjectRef newStore = config.file == null 
					? AllocationIdFactory.createTempFileStore(config.entrySize, config.bufferEntries)
					: AllocationIdFactory.createFileStore(config.entrySize, config.bufferEntries, config.file, null);
				newStore.addAll(store);
				store = newStore;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return store.add(value);
    }

	public void close() throws IOException
    {
		// A store that is not closeable is left untouched.
		if (_Closeable.executeInstanceOfInstruction(store))
			_Closeable.close(_Closeable.executeCheckCastInstruction(store));
	}

	public int size()
    {
	    return store.size();
    }

	public void release()
    {
		if (store instanceof LongStore)
			((LongStore) store).release();
    }

	public void writeTo(DataOutput output) throws IOException
    {
		if (store instanceof FileLongStore) {
			// a file-backed store is written as the number of its data file only
			FileBackedList backedList = (FileBackedList) store;
			// getFile closes the store, flushing buffered entries, before the name is taken; a
			// file named dat7 is written as 7.
			String name = backedList.getFile().getName();
			int index = Integer.parseInt(name.substring(FileLongStore.FILE_PREFIX.length()));
			output.writeBoolean(true);
			output.writeInt(index);
		} else {
			output.writeBoolean(false);
			StoreSerializer.write(store, config.entrySize, output);
		}
    }
}
