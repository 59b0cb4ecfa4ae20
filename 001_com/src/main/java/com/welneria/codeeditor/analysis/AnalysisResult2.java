package com.welneria.codeeditor.analysis;

/**
 * A quick fix or refactoring offered for the edited source: its name for the popup, the imports it
 * needs and the changed source it produces.
 */
public interface AnalysisResult2 {

    /** @return the name shown in the quick fix popup; fixes with equal names are offered once. */
    String getName();

    /** @return the imports the fix needs in the script header. */
    EditList getEditList() throws Exception;

    /** @return the source after the fix, with the edits that produce it. */
    AnalysisRecord getPreview() throws Exception;
}
