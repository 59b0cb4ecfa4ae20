/*
 * Pairs two path clusters as a value for hashing and equality, as CrossingPenalty uses to count
 * crossings once per pair.
 */
package c.f.n.router;

class PathPair {
    private PathCluster first;
    private PathCluster second;

    PathPair(PathCluster first, PathCluster second) {
        this.first = first;
        this.second = second;
    }

    /**
     * A pair with a null member equals only itself, because the null checks make the value
     * comparison false.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PathPair)) return false;

        final PathPair otherPair = (PathPair) o;

        return (first != null && second != null) &&
                (otherPair.first != null && otherPair.second != null) &&
                (first.equals(otherPair.first) && second.equals(otherPair.second));
    }

    public int hashCode() {
        int result;
        // A null member falls back to this pair's identity hash, matching the identity-only
        // equality for such pairs.
        result = (first != null ? first.hashCode() : super.hashCode());
        result = 31 * result + (second != null ? second.hashCode() : super.hashCode());
        return result;
    }
}
