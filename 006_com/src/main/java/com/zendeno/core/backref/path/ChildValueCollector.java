/*
 * Callback that continues a path walk for each reference of an item. Every visited id is fed back
 * into evaluateFrom at the next path position, and the resulting id sets are merged into the
 * caller's one-slot results array. References flagged fromIndexed are ignored.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.comm.command.StringMatchType;
import com.zendeno.core.util.collections.ids.IdSet;

import java.io.IOException;
import java.util.List;

class ChildValueCollector implements ValueCallback {
  final int index;
  final List list;
  final StringMatchType matchType;
  final IdSet[] results;
  final HeapExpressionEvaluator owner;

  ChildValueCollector(HeapExpressionEvaluator owner1, int index, List list, StringMatchType matchType,
    final IdSet[] results) {
    this.owner = owner1;
    this.index = index;
    this.list = list;
    this.matchType = matchType;
    this.results = results;
  }

  @Override
  public void visit(long id, boolean fromIndexed) throws IOException {
    if (fromIndexed) {
      return;
    }
    IdSet subById = owner.evaluateFrom((int) id, index + 1, list, matchType);
    // The first non-null set becomes results[0], and later sets are added into that same object.
    if (results[0] == null) {
      results[0] = subById;
    } else if (subById != null) {
      results[0].addAll(subById);
    }
  }
}
