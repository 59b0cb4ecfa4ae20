/*
 * Filter for primitive array contents. Records of the expected array kind are tested locally only
 * when the source is eager, and otherwise are left for the host; records of any other kind are
 * accepted but never match. A local test loads the array and compares its elements with the
 * request's values through Evaluation.comparePrimitiveArray, using the value kind's id.
 */
package com.zendeno.core.backref.path;

import com.zendeno.agent.util.Evaluation;
import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

class PrimitiveArrayMatcher extends ReferenceFilter {

  final HeapItemType fieldType;
  final EvaluationRequest request;
  final HeapExpressionEvaluator owner;

  PrimitiveArrayMatcher(HeapExpressionEvaluator owner1, HeapItemType fieldType1, EvaluationRequest request1) {
    this.owner = owner1;
    fieldType = fieldType1;
    request = request1;
  }

  @Override
  boolean matchesReference(ObjectRecord rec) throws IOException {
    return owner.source.isEager() || rec.getKind() != fieldType;
  }

  @Override
  boolean matchesChildren(ObjectRecord rec) throws IOException {
    if (rec.getKind() != fieldType) {
      return false;
    }
    HeapItemDump dmp = owner.source.loadItemWithLinks(rec.getIndex());
    if (dmp != null && dmp.getReferences() != null) {
      return Evaluation.comparePrimitiveArray(dmp.getReferences(), (Object[]) request.getValue(), request.getValueKind().getId());
    }
    return false;
  }
}
