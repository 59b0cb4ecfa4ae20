/*
 * Keeps class records in two maps, one keyed by class id and one keyed by address or handle, with
 * both guarded by a shared lock. It builds a ClassTreeBuilder over the address-keyed records on
 * demand. read loads records from the stream, notes ids that arrive twice, and drops the cached
 * tree whenever anything was loaded; getClassStream then rebuilds it lazily. removeClass and
 * finish replace the cached tree with a filtered one and leave both maps unchanged.
 */
package com.zendeno.core.data;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.model.tree.ClassTreeBuilder;
import com.zendeno.core.heap2.ClassRecord;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Registry for {@link ClassRecord} instances, looked up by class id or by address.
 */
public class ClassRegistry implements ProfileSerializable, ClassLookup {

	private final Long2ObjectMap<ClassRecord> classesById = new Long2ObjectOpenHashMap<>();

	private final Long2ObjectMap<ClassRecord> classesByAddress = new Long2ObjectOpenHashMap<>();

	/**
	 * This set holds ids that read found already present. The later record replaces the earlier
	 * one in classesById, and addClassDesc does not record duplicates here.
	 */
	private final Collection<Long> duplicateIds = new HashSet<>();

	private ClassTreeBuilder classCache;

	/**
	 * This package-visible lock guards both maps and the cached tree.
	 */
	final Object lock = new Object();

	public ClassRecord[] getClassDescs() {
		synchronized (lock) {
			// Returns a snapshot array, so callers can iterate it without holding the lock.
			return classesById.values().toArray(new ClassRecord[0]);
		}
	}

	/**
	 * Returns the first match in map iteration order, or null when none matches; the predicate
	 * runs while the lock is held.
	 */
	public ClassRecord findClassDesc(Predicate<ClassRecord> predicate) {
		synchronized (lock) {
			Iterator<ClassRecord> iterator = classesById.values().iterator();
			while (iterator.hasNext()) {
				ClassRecord cr = iterator.next();
				if (predicate.test(cr)) {
					return cr;
				}
			}
		}
		return null;
	}

	public void addClassDesc(ClassRecord cr) {
		synchronized (lock) {
			// Only the id map changes here. The record appears in the class tree only once it is
			// also filed by address.
			classesById.put(cr.getClassId(), cr);
		}
	}

	@Override
	public ClassRecord getClassDesc(long id) {
		synchronized (lock) {
			return classesById.get(id);
		}
	}

	public ClassRecord getClassDescByAddress(long address) {
		synchronized (lock) {
			return classesByAddress.get(address);
		}
	}

	public Collection<Long> getDuplicateIds() {
		return duplicateIds;
	}

	@Override
	public void write(AgentDataOutput dw, int protocolVersion) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
		synchronized (lock) {
			boolean modified = false;
			// Each record is preceded by a byte 1, and any other byte ends the list.
			while (dr.readByte() == 1) {
				modified = true;
				ClassRecord cr = new ClassRecord(this);
				cr.load(dr);
				long id = cr.getClassId();
				if (classesById.containsKey(id)) {
					duplicateIds.add(id);
				}
				classesById.put(id, cr);
				// Address 0 is treated as no address, so such records stay out of the address map
				// and therefore out of the class tree.
				if (cr.getAddress() != 0) {
					classesByAddress.put(cr.getAddress(), cr);
				}
			}
			if (modified) {
				// Clearing the cache makes the next getClassStream call rebuild the tree from the
				// updated address map.
				classCache = null;
			}
		}
	}

	public ClassTreeBuilder getClassStream() {
		synchronized (lock) {
			if (classCache == null) {
				classCache = new ClassTreeBuilder(classesByAddress.values().stream());
			}
			return classCache;
		}
	}

	public void removeClass(long classId) {
		synchronized (lock) {
			// The class stays in both maps and is left out only of the cached tree, until a read
			// that loads records clears the cache.
			classCache = new ClassTreeBuilder(classesByAddress.values().stream().filter(cr -> cr.getClassId() != classId));
		}
	}

	public Long2ObjectMap<ClassRecord> getClassesById() {
		return classesById;
	}

	public void addAddressEntry(long classAddress, ClassRecord cr) {
		synchronized (lock) {
			classesByAddress.put(classAddress, cr);
		}
	}

	/**
	 * Files a class under a handle of its own (a recording's classes have no address, so the id of
	 * the class's synthetic method stands for it); the class tree is built from these entries.
	 */
	public void register(long handle, ClassRecord cr) {
		addAddressEntry(handle, cr);
	}

	/**
	 * Ends a run of additions: the class tree is rebuilt from the filed classes whose id is at most
	 * lastClassId.
	 */
	public void finish(long lastClassId) {
		synchronized (lock) {
			// For example, with lastClassId 10, classes with ids 11 and above stay filed but are
			// left out of the tree.
			classCache = new ClassTreeBuilder(classesByAddress.values().stream().filter(cr -> cr.getClassId() <= lastClassId));
		}
	}

}
