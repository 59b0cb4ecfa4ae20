/*
 * Union-find with union by size and path compression. Each SetNode carries a value, a parent link
 * that is null at a root, and a size that counts only at roots.
 */
package app.metrics;

import java.util.Collection;

class DisjointSets {
    public DisjointSets() {
    }

    public SetNode createNode(Object value) {
        return new SetNode(value);
    }

    // finds the root and points every node on the way directly at it
    public SetNode find(SetNode node) {
        final SetNode original = node;
        SetNode root = node.parent;
        if (root == null)
            return node;
        while (node.parent != null)
            node = node.parent;
        root = node;
        node = original;
        // The second pass relinks each node on the path straight to the root; for a chain a→b→c,
        // find(a) leaves a and b both pointing at c.
        while (node != root) {
            SetNode parent = node.parent;
            node.parent = root;
            node = parent;
        }
        return root;
    }

    public boolean sameSet(SetNode s, SetNode t) {
        return find(s) == find(t);
    }

    public void union(SetNode s, SetNode t) {
        s = find(s);
        t = find(t);
        if (s == t) return;
        // The smaller tree goes under the larger, and on equal sizes s goes under t; sizes 3 and 3
        // make t the root with size 6.
        if (s.size > t.size) {
            t.parent = s;
            s.size += t.size;
        } else {
            s.parent = t;
            t.size += s.size;
        }
    }

    /**
     * Makes x a root again; the former parent's size is set to 1, and x's own size is kept.
     */
    void detach(SetNode x) {
        SetNode parent = x.parent;
        if (parent != null) {
            parent.size = 1;
            x.parent = null;
        }
    }

    /**
     * Every element must be a SetNode, or the cast throws ClassCastException.
     */
    public void detachAll(Collection c) {
        for (Object o : c) {
            DisjointSets.SetNode x = (DisjointSets.SetNode) o;
            detach(x);
        }
    }

    public Object getValue(SetNode x) {
        return x.value;
    }

    static class SetNode {
        SetNode parent;
        Object value;
        int size = 1;

        SetNode(Object value) {
            parent = null;
            this.value = value;
        }

    }
}
