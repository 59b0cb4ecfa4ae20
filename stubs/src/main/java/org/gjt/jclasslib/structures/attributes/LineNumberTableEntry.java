// Stand-in for the jclasslib library's LineNumberTableEntry (not served): only the members this project calls.
package org.gjt.jclasslib.structures.attributes;

/** One row of a LineNumberTable: the bytecode offset where a source line starts. */
public class LineNumberTableEntry {

    private final int startPc;
    private final int lineNumber;

    public LineNumberTableEntry(int startPc, int lineNumber) {
        this.startPc = startPc;
        this.lineNumber = lineNumber;
    }

    public int getStartPc() {
        return startPc;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
