package com.welneria.codeeditor.analysis;

import java.util.List;

/**
 * The source ranges of the syntax nodes that enclose an offset, ordered from the outermost to the
 * innermost; the editor grows or shrinks its selection along them.
 */
public class AnalysisResult3 {

    public static final AnalysisResult3 EMPTY = new AnalysisResult3(List.of());

    private final List<Selection> ranges;

    public AnalysisResult3(List<Selection> ranges) {
        this.ranges = ranges;
    }

    public List<Selection> getRanges() {
        return ranges;
    }
}
