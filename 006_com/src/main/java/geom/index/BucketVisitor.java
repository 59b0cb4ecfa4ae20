/*
 * Callback interface that receives one Bucket per visit call.
 */
package geom.index;

public interface BucketVisitor {
    void visit(Bucket bucket);
}
