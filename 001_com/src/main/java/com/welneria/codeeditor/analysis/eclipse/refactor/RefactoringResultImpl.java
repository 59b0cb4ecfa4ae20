/*
 * Holds an analysis result as either a list of source edits or a full replacement source text.
 * Each constructor fills only one of them; the other stays an empty list or null. EMPTY and
 * withSource are the shared ways to build one.
 */
package com.welneria.codeeditor.analysis.eclipse.refactor;

import com.welneria.codeeditor.analysis.AnalysisRecord;
import com.welneria.codeeditor.analysis.SourceEdit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RefactoringResultImpl implements AnalysisRecord {

  /**
   * getItems returns the internal list itself, so anything added through EMPTY is seen by every
   * holder of EMPTY.
   */
  public static final AnalysisRecord EMPTY = new RefactoringResultImpl(Collections.emptyList());

  public static AnalysisRecord withSource(String src) {
    return new RefactoringResultImpl(src);
  }

  private List<SourceEdit> sourceEdits = new ArrayList<>();
  private String sourceText;

  RefactoringResultImpl(String source) {
    this.sourceText = source;
  }

  public RefactoringResultImpl(List<? extends SourceEdit> items) {
    this.sourceEdits.addAll(items);
  }

  @Override
  public List<SourceEdit> getItems() {
    return sourceEdits;
  }

  @Override
  public String getSource() { return sourceText; }

  @Override
  public String toString() {
    // The source text is not included in the output.
    return "RefactoringResultImpl{" +
        "sourceEdits=" + sourceEdits +
        '}';
  }
}
