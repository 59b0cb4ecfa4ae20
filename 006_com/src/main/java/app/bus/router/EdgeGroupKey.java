/*
 * Value object that identifies an edge group by a node id, a fixed flag and a source and target
 * group id, for use as a hash key. All constructors delegate to the four-argument form, which
 * passes the group ids through the setters so that a null group becomes the shared default id;
 * equals and hashCode then compare all four fields.
 */
package app.bus.router;

public class EdgeGroupKey {

    /**
     * Used for any group given as null, so two keys built without groups match on both group
     * fields.
     */
    private static final Object DEFAULT_GROUP_ID = "DEFAULT_EDGE_GROUP_ID";
    private Object nodeId;
    private boolean	fixed;
    private Object sourceGroup;
    private Object targetGroup;

    /**
     * Creates a new instance of EdgeGroupKey
     */
    public EdgeGroupKey(final Object nodeId) {
        this(nodeId, false, EdgeGroupKey.DEFAULT_GROUP_ID, EdgeGroupKey.DEFAULT_GROUP_ID);
    }

    public EdgeGroupKey(final Object nodeId, final Object sourceGroup, final Object targetGroup) {
        this(nodeId, false, sourceGroup, targetGroup);
    }

    public EdgeGroupKey(final Object nodeId, final boolean fixed) {
        this(nodeId, fixed, EdgeGroupKey.DEFAULT_GROUP_ID, EdgeGroupKey.DEFAULT_GROUP_ID);
    }

    public EdgeGroupKey(final Object nodeId, final boolean fixed, final Object sourceGroup, final Object targetGroup) {
        this.nodeId = nodeId;
        this.fixed = fixed;
        setSourceGroup(sourceGroup);
        setTargetGroup(targetGroup);
    }

    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final EdgeGroupKey that = (EdgeGroupKey) o;

        if (fixed != that.fixed) {
            return false;
        }

        // test for equal values;
        if (!nodeId.equals(that.nodeId)) {
            return false;
        }
        if (!sourceGroup.equals(that.sourceGroup)) {
            return false;
        }
        if (!targetGroup.equals(that.targetGroup)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Mixes the same four fields that equals checks, so keys that are equal also hash alike.
        int result = 31*nodeId.hashCode() + (fixed ? 1 : 0);
        result = 31 * result + sourceGroup.hashCode();
        result = 31 * result + targetGroup.hashCode();
        return result;
    }

    public Object getNodeId() {
        return nodeId;
    }

    /**
     * Every setter changes the hash, so a key must not be changed while it sits in a hash-based
     * collection.
     */
    public void setNodeId(final Object nodeId) {
        this.nodeId = nodeId;
    }

    public Object getSourceGroup() {
        return sourceGroup;
    }

    public void setSourceGroup(final Object sourceGroup) {
        if (sourceGroup == null) {
            this.sourceGroup = EdgeGroupKey.DEFAULT_GROUP_ID;
        } else {
            this.sourceGroup = sourceGroup;
        }
    }

    public Object getTargetGroup() {
        return targetGroup;
    }

    public void setTargetGroup(final Object targetGroup) {
        if (targetGroup == null) {
            this.targetGroup = EdgeGroupKey.DEFAULT_GROUP_ID;
        } else {
            this.targetGroup = targetGroup;
        }
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(final boolean fixed) {
        this.fixed = fixed;
    }

    public String toString() {
        return "[ID=" + nodeId + " groupIDs=" + sourceGroup + "," + targetGroup + " fixed=" + fixed + "]";
    }
}
