/*
 * Records a pair of keys plus a probe key. The sort key is computed once, at construction, as the
 * Index kernel's edge between the two keys. Candidates can be chained through next.
 */
package geom.index;

import app.linked.ListCell;
import app.linked.Node3;

public class Candidate {

    Node3 listener;
    ListCell callback;

    Object key;

    Object otherKey;
    Object probeKey;

    Object sortKey;

    Candidate next;

    private final Index context;

    public Candidate(Index context, Object key1, Object key2, final Object pk) {
        this.context = context;
        this.key = key1;
        this.otherKey = key2;
        this.probeKey = pk;
        this.sortKey = Index.kernelOf(this.context).edgeBetween( this.key, this.otherKey);
        this.next = null;
    }

    public void setNext(Candidate c) {
        this.next = c;
    }

    public boolean hasNext() {
        return this.next != null;
    }

    public void setCallback(ListCell cb) {
        this.callback = cb;
    }

    public String toString() {
        return new StringBuffer().append(this.key).append(" ").append(this.otherKey).toString();
    }

    /**
     * True when the first key equals the start of the probe key, as the Index kernel reports it; a
     * null first key throws NullPointerException.
     */
    public boolean matchesProbe() {
        return this.key.equals(Index.kernelOf(this.context).startOf(this.probeKey));
    }
}
