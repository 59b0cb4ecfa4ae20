/*
 * Declares read and write access to a single integer index.
 */
package layout.hierarchic.constraints;

public interface IndexHolder {
    int getIndex();

    void setIndex(int i);
}
