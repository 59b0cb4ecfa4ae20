/*
 * Write-only request naming a set of heap references, plus a direction and a recursion flag. The
 * constructor turns each ItemCounter into a HeapRef built from its kind, target id and index.
 * writeTo then sends these as a list in which true precedes each element and false ends the list.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.HeapRef;
import com.zendeno.core.data.ItemCounter;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ReferrersRequest extends Message {

    private Set<HeapRef> referrers;
    private Direction direction;
    private boolean recursive;

    public ReferrersRequest(int type, Direction direction, Collection<ItemCounter> collection, boolean recursive) {
        super(type);
        // In a HashSet, references that HeapRef treats as equal are kept only once. The set's
        // iteration order, not the input order, decides the write order. The collection passed in
        // must not be null, because it is iterated.
        referrers = new HashSet<HeapRef>();
        this.direction = direction;
        for (ItemCounter counter : collection) {
            referrers.add(new HeapRef(counter.getKind(), counter.getTargetId(), counter.getIndex()));
        }
        this.recursive = recursive;
    }

    public void readFrom(DataReader input) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter out) throws IOException {
        super.writeTo(out);
        // Writes the direction's wire id (1 or 2) as a byte; this request writes no separate type
        // byte.
        out.writeByte(direction.getId());
        out.writeBoolean(recursive);
        if (referrers != null) {
            for (HeapRef ref : referrers) {
                out.writeBoolean(true);
                ref.writeTo(out);
            }
        }
        out.writeBoolean(false);
    }

    public Set<HeapRef> getReferrers() {
        return referrers;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public Direction getDirection() {
        return direction;
    }
}
