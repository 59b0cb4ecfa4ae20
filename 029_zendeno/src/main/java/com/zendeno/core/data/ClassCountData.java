/*
 * Reads a sequence of entries, each holding an id, a name and a tagged list of per-class counts
 * and shallow sizes; an entry can be written out with the same tag bytes. read keeps building
 * Entry objects while a leading boolean is true. Each Entry resolves class ids through the
 * ClassRegistry. read then swaps the entry's class list contents for the output of
 * ClassStatsTransformer. readClasses and writeClasses both recurse into nested groups.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.core.engine.ReadContext;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.ClassStats;
import com.zendeno.core.heap2.HeapGroup;
import com.zendeno.core.heap2.NamedEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Holds a list of {@link Entry} objects, each with a list of counts per class.
 *
 */
public class ClassCountData extends ListData<ClassCountData.Entry> {

	/**
	 * These are the tag bytes of a class list: 0 ends a list, 1 precedes one class record, and 2
	 * opens a nested group that ends with its own 0.
	 */
	private static final int TYPE_END = 0, TYPE_CLASS = 1, TYPE_GROUP = 2;

	private final ClassRegistry classRegistry;

	private final List<Entry> entries = new ArrayList<>();

	public ClassCountData(ClassRegistry classRegistry) {
		this.classRegistry = classRegistry;
	}

	@Override
	public List<Entry> getItems() {
		return getEntries();
	}

	public List<Entry> getEntries() {
		return entries;
	}

	@Override
	public boolean hasResult() {
		return false;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean isDetached() {
		return true;
	}

	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
		while (dr.readBoolean()) {
			ClassCountData.Entry e = new ClassCountData.Entry(dr, classRegistry, ReadContext.DEFAULT, protocolVersion);
			// The transform runs only after the whole entry is read. Its result refills the same
			// list object through clear and addAll, so anyone holding that list sees the new
			// contents.
			Collection<ClassStats> transformed = ClassStatsTransformer.transform(e.getClasses(), classRegistry);
			e.getClasses().clear();
			e.getClasses().addAll(transformed);
			entries.add(e);
		}
	}

	private static void readClasses(DataReader dr, ClassRegistry classRegistry, ReadContext ctx, Consumer<ClassStats> c) throws IOException {
		byte b;
		while ((b = dr.readByte()) != TYPE_END) {
			switch (b) {
				case TYPE_CLASS:
					// The id and both longs are always consumed, which keeps the stream aligned. A
					// class the registry does not know (null record) is then dropped.
					ClassRecord cd = classRegistry.getClassDesc(ctx.resolveId(dr.readId()));
					long shallowSize = dr.readLong();
					long classInstanceCount = dr.readLong();
					if (cd != null) {
						ClassStats cs = new ClassStats(cd);
						cs.addCounts(classInstanceCount, shallowSize);
						c.accept(cs);
					}
					break;
				case TYPE_GROUP:
					List<ClassStats> children = new ArrayList<>();
					readClasses(dr, classRegistry, ctx, children::add);
					// A group with no resolvable children is dropped. Otherwise the group takes
					// its heap from the first child and receives every child.
					if (!children.isEmpty()) {
						HeapGroup hg = new HeapGroup(children.getFirst().getHeap());
						for (ClassStats cs : children) {
							hg.add(cs);
						}
						c.accept(hg);
					}
					break;
				default:
					// Any other tag means the rest of the stream cannot be parsed, so reading
					// stops with an IOException.
					throw new IOException("Unknown class count type: " + b);
			}
		}
	}

	/**
	 * A named entry of class statistics; name is volatile, so a name set by one thread is visible
	 * to others.
	 */
	public static class Entry implements NamedEntry {

		private final long id;

		private volatile String name;

		private final List<ClassStats> classes;

		/**
		 * Reads from a {@link DataReader}.
		 *
		 * @param dr
		 * 		the {@link DataReader}
		 * @param classRegistry
		 * 		a {@link ClassRegistry} for retrieving {@link ClassRecord} instances
		 * @param ctx
		 * 		the {@link ReadContext} for resolving class ids
		 * @param protocolVersion
		 * 		the protocol version
		 *
		 * @throws IOException
		 * 		if reading failed
		 */
		public Entry(DataReader dr, ClassRegistry classRegistry, ReadContext ctx, int protocolVersion) throws IOException {
			classes = new ArrayList<>();
			id = dr.readLong();
			String n = dr.readString();
			// A null name from the stream is stored as an empty string, so a freshly read entry
			// never has a null name.
			name = n == null ? "" : n;
			readClasses(dr, classRegistry, ctx, classes::add);
		}

		public Entry(long id, List<ClassStats> classes) {
			this.id = id;
			this.classes = classes;
			name = "";
		}

		public long getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void setName(String name) {
			this.name = name;
		}

		public List<ClassStats> getClasses() {
			return classes;
		}

		/**
		 * Writes the id, then the name, then the tagged class list, which always ends with
		 * TYPE_END.
		 */
		public void write(AgentDataOutput dw) throws IOException {
			dw.writeLong(id);
			dw.writeString(name);
			writeClasses(dw, classes);
		}

		private static void writeClasses(AgentDataOutput dw, List<ClassStats> classes) throws IOException {
			for (ClassStats cs : classes) {
				if (cs instanceof HeapGroup) {
					dw.writeByte(TYPE_GROUP);
					// A group is written as its tag followed by its children's own tagged list,
					// including that list's end tag.
					writeClasses(dw, ((HeapGroup) cs).getChildren());
				} else {
					dw.writeByte(TYPE_CLASS);
					dw.writeId(cs.getHeap().getClassId());
					dw.writeLong(cs.getInstanceCount());
					dw.writeLong(cs.getShallowSize());
				}
			}
			dw.writeByte(TYPE_END);
		}

	}
}
