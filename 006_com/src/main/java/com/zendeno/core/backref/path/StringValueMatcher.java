/*
 * Filter for string values. Only when the source is eager are java.lang.String instances tested
 * here, by reading their text with readStringValue and comparing it through
 * Evaluation.compareString with the request's value, kind id and cached flag. Every other
 * reference, and all of them when the source is not eager, is left for the host.
 */
package com.zendeno.core.backref.path;

import com.zendeno.agent.util.Evaluation;
import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

class StringValueMatcher extends ReferenceFilter {

  final EvaluationRequest request;
  final HeapExpressionEvaluator owner;

  StringValueMatcher(HeapExpressionEvaluator owner1, EvaluationRequest request1) {
    this.owner = owner1;
    request = request1;
  }

  @Override
  boolean matchesReference(ObjectRecord rec) throws IOException {
    return owner.source.isEager() && rec.getClassInfo() != null && rec.getKind() == HeapItemType.INSTANCE_OF_CLASS &&
            rec.getClassInfo().getClassName().equals("java.lang.String");
  }

  @Override
  boolean matchesChildren(ObjectRecord rec) throws IOException {
    return Evaluation.compareString(this.owner.readStringValue(rec), (String) request.getValue(),
            request.getValueKind().getId(), request.isCached());
  }
}
