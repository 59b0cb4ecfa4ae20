/*
 * Filter for primitive instance-field matches. When the source is eager every reference is tested
 * here. Otherwise instances are left for the host, and any other record is accepted but never
 * matches, since matchesChildren only loads instances and checks their field with
 * matchesInstanceField.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

class InstanceOfMatcher extends ReferenceFilter {

  final EvaluationRequest request;
  final HeapExpressionEvaluator owner;

  InstanceOfMatcher(HeapExpressionEvaluator owner1, EvaluationRequest request1) {
    this.owner = owner1;
    request = request1;
  }

  @Override
  boolean matchesReference(ObjectRecord rec) throws IOException {
    return owner.source.isEager() ||
            rec.getKind() != HeapItemType.INSTANCE_OF_CLASS;
  }

  @Override
  boolean matchesChildren(ObjectRecord rec) throws IOException {
    if (rec.getKind() != HeapItemType.INSTANCE_OF_CLASS) {
      return false;
    }
    return owner.matchesInstanceField(request, owner.source.loadItemWithLinks(rec.getIndex()));
  }
}
