package com.welneria.codeeditor.analysis;

/**
 * A range of the edited text, from a start offset (inclusive) to an end offset (exclusive).
 * Implementations give the two offsets; the other accessors derive from them.
 */
public interface Selection {

    int getStartOffset();

    int getEndOffset();

    default int getStart() {
        return getStartOffset();
    }

    default int getEnd() {
        return getEndOffset();
    }

    default int getOffset() {
        return getStartOffset();
    }

    default int getLength() {
        return getEndOffset() - getStartOffset();
    }

    static Selection create(int start, int end) {
        return new Selection() {
            @Override
            public int getStartOffset() {
                return start;
            }

            @Override
            public int getEndOffset() {
                return end;
            }

            @Override
            public String toString() {
                return "[" + start + ", " + end + ")";
            }
        };
    }
}
