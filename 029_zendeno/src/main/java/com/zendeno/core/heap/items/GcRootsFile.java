package com.zendeno.core.heap.items;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapItemRef;
import com.zendeno.core.engine.ReadContext;
import com.zendeno.core.heap2.ReferenceType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The GC roots of a heap analysis, kept in the order they were added and stored in the analysis
 * directory: each root as its kind, object id, index, source id and detail. A file made by create
 * is written by finish; a file opened again is read on first use.
 */
public class GcRootsFile {

    private final ReadContext readContext;
    private final File file;
    private List<HeapItemRef> roots;
    private int count;

    private GcRootsFile(ReadContext readContext, File file, List<HeapItemRef> roots, int count) {
        this.readContext = readContext;
        this.file = file;
        this.roots = roots;
        this.count = count;
    }

    public static GcRootsFile create(ReadContext readContext, File file) {
        return new GcRootsFile(readContext, file, new ArrayList<>(), 0);
    }

    /**
     * The count is the one stored with the analysis state; the roots are read when first visited.
     */
    public static GcRootsFile open(ReadContext readContext, File file, int count) {
        return new GcRootsFile(readContext, file, null, count);
    }

    /**
     * Stores a copy: the dump readers hand in one root object that they refill for every record.
     */
    public void add(HeapItemRef root) throws IOException {
        roots().add(new StoredRoot(root.getReferenceKind(), root.getObjectId(), root.getIndex(), root.getSourceId(), root.getDetail()));
        count++;
    }

    public void finish() throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            for (HeapItemRef root : roots()) {
                ReferenceType type = root.getReferenceKind();
                out.writeInt(type == null ? -1 : type.ordinal());
                out.writeLong(root.getObjectId());
                out.writeInt(root.getIndex());
                out.writeLong(root.getSourceId());
                out.writeLong(root.getDetail());
            }
        }
    }

    public int getCount() {
        return count;
    }

    public int size() {
        return count;
    }

    public void forEach(Consumer consumer) throws IOException {
        for (HeapItemRef root : roots()) {
            consumer.consume(root);
        }
    }

    /**
     * The first non-null result of the function over the roots in order, or null.
     */
    public <T> T findRoot(Finder<T> function) throws IOException {
        for (HeapItemRef root : roots()) {
            T result = function.find(root);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private List<HeapItemRef> roots() throws IOException {
        if (roots == null) {
            List<HeapItemRef> read = new ArrayList<>(count);
            ReferenceType[] types = ReferenceType.values();
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                for (int i = 0; i < count; i++) {
                    int type = in.readInt();
                    read.add(new StoredRoot(type < 0 ? null : types[type], in.readLong(), in.readInt(), in.readLong(), in.readLong()));
                }
            }
            roots = read;
        }
        return roots;
    }

    public interface Consumer {
        void consume(HeapItemRef root) throws IOException;
    }

    public interface Finder<T> {
        T find(HeapItemRef root) throws IOException;
    }

    /**
     * A copy of a root, kept in memory when added (the readers reuse one root object) or read back from the file.
     */
    private static class StoredRoot extends HeapItemRef {
        StoredRoot(ReferenceType type, long id, int index, long sourceId, long detail) {
            this.type = type;
            this.id = id;
            this.index = index;
            this.sourceId = sourceId;
            this.detail = detail;
        }

        @Override
        public void readRoot(AbstractHeapAnalysis heapAnalysis) {
            throw new UnsupportedOperationException();
        }
    }
}
