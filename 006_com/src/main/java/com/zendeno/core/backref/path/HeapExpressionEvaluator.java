/*
 * Evaluates a filter request against a view of heap items and builds a new view of the items that
 * pass. For each item, evaluateFrom walks the request's reference path step by step, recursing
 * through ChildValueCollector, PathFinderVisitor or evaluateNode, and yields the ids reached at
 * its end. Items with a non-empty set are buffered as IndexedTarget entries and handed to
 * evaluateBatch. That method tests them locally, through a ReferenceFilter subclass, or by a
 * synchronous request to the connected host via collectReferences and evaluateRemote. The first
 * error label returned by the host ends the whole evaluation.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectRecord;
import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.command.LongFlagCommand;
import com.zendeno.core.comm.command.StringMatchType;
import com.zendeno.core.comm.c.request.AbstractListMessage;
import com.zendeno.core.comm.c.request.ClassFilesBundleMessage;
import com.zendeno.core.comm.c.request.EvaluationRequest;
import com.zendeno.core.comm.c.request.TypedStringMessage;
import com.zendeno.core.comm.c.request.ValueMessage;
import com.zendeno.core.comm.internal.LoadInfoConnection;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.ClassFilterMessage;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.ClassReference;
import com.zendeno.core.model.ConstantReference;
import com.zendeno.core.model.EntityRecord;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.model.NamedReferenceClass;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections.ids.IdSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class HeapExpressionEvaluator {

  /**
   * Heap being evaluated; the matcher classes in this package read it directly through
   * owner.source.
   */
  HeapAnalysis source;
  /**
   * Reset at the start of each evaluate call and set after the first expression batch is built, so
   * only the first expression message of a run is loaded with false.
   */
  private boolean evaluating;

  /**
   * Upper and lower bounds on how many collected ids a batch holds before it is evaluated; see the
   * batch size computation in evaluate.
   */
  public static final int MAX_BATCH_SIZE = 10000;
  public static final int MIN_BATCH_SIZE = 200;

  public HeapExpressionEvaluator(HeapAnalysis source1) {
    this.source = source1;
  }

  /**
   * Creates the result view up front, then streams the source view's item indices, reporting
   * progress as a percentage of the view size. A non-null string from any batch ends the run and
   * is returned as an error result instead of the partly filled view.
   */
  public HeapDumpSetData evaluate(EvaluationRequest request) throws IOException {
    evaluating = false;
    ObjectSet result = source.addView(request.getValueKind() == StringMatchType.EXPRESSION);

    ObjectSet view = source.getView(request.getMessageId());
    final int size = view.getSize();
    long i = 0L;
    // A tenth of the view, clamped to [200, 10000]: 50 items give 200, 5000 give 500, and
    // 1,000,000 give 10000.
    final int batchSize = Math.min(Math.max(view.getSize()/10, MIN_BATCH_SIZE), MAX_BATCH_SIZE);
    List list = new ArrayList(batchSize);
    int count = 0;
    LongIterator cursor = view.getHeader();
    while (cursor.hasNext()) {
      source.notifyProgressLong(ProgressState.CREATING_DATA_SET, ((++i) * 100L) / size);
      final int index = (int) cursor.next();
      IdSet refs = evaluateFrom(index, 0, request.getItems(), request.getValueKind());
      // Items whose path reaches nothing are dropped. count sums ids, not items, so one item with
      // many references can fill a batch by itself.
      if (null != refs && refs.size() > 0) {
        list.add(new IndexedTarget(index, refs));
        count += refs.size();
      }
      if (count >= batchSize) {
        String msg = evaluateBatch(list, result, request);
        if (msg != null) {
          return new HeapDumpSetData(msg);
        }
        // evaluateBatch clears the list in its finally block, so only the counter needs resetting
        // here.
        count = 0;
      }
    }

    // Flushes the remainder; with an empty list no match is added, though an expression request
    // may still be sent to the host.
    String msg = evaluateBatch(list, result, request);
    if (msg != null) {
      return new HeapDumpSetData(msg);
    }

    return new HeapDumpSetData(result);
  }

  /**
   * Chooses the match strategy from the request's value kind and adds the passing targets to
   * result. Returns an error label from the host, or null. The list is cleared on exit even when
   * an exception escapes.
   */
  private String evaluateBatch(List list, ObjectSet result,
                               EvaluationRequest request) throws IOException {
    // The last path element names the field the value applies to; an empty path leaves both
    // lastRef and kind null.
    final NamedReferenceClass lastRef = request.getItems().size() == 0 ? null :
            (NamedReferenceClass) request.getItems().get(request.getItems().size() - 1);
    final ReferenceKind kind = lastRef == null ? null : lastRef.getReferenceType();
    try {
      if (request.getValueKind() == StringMatchType.EXPRESSION) {
        // Evaluate an expression
        // (not applicable to JVMPI)
        if (source.getHost() instanceof LoadInfoConnection && source.getHost().getProtocol() != AgentInterface.JVMPI) {
          ClassFilesBundleMessage message = ClassFilesBundleMessage.load(request.getFile(), request.getExpression(), request.getSecondExpression(), evaluating);
          evaluating = true;

          // No filter is passed, so the default ReferenceFilter decides which references are
          // queued for the host.
          collectReferences(list, result, message, null);

          // finally remote evaluation
          return evaluateRemote(result, EvalRequestType.HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION, message);
        }
      } else if (request.getValueKind() == StringMatchType.NON_NULL_REFERENCE) {
        // all references are non-null
        for (Iterator it5 = list.iterator(); it5.hasNext(); ) {
          IndexedTarget target = (IndexedTarget) it5.next();
          // evaluateFrom never wraps -1 for this kind, so any entry here is a reached object.
          if (target.target.size() > 0) {
            result.add(source.getHeapItem(target.index), target.index);
          }
        }
      } else if (request.getValueKind() == StringMatchType.NULL_REFERENCE) {
        // some references are null
        for (Iterator it5 = list.iterator(); it5.hasNext(); ) {
          IndexedTarget target = (IndexedTarget) it5.next();
          boolean found = false;
          for (int j = 0; j < target.target.size() && !found; j++) {
            // -1 marks a null reference; evaluateFrom only wraps it when the match kind is
            // NULL_REFERENCE.
            found = target.target.get(j) == -1;
          }
          if (found) {
            result.add(source.getHeapItem(target.index), target.index);
          }
        }
      } else {
        // Unresolved requests carry a string to compare with string values; any other value type
        // leaves the batch without matches.
        if (!request.isResolved()) {
          if (request.getValue() instanceof String) {
            TypedStringMessage message = new TypedStringMessage((String) request.getValue(), request.getValueKind(), request.isCached());
            collectReferences(list, result, message, new StringValueMatcher(this, request));

            // finally remote evaluation
            return evaluateRemote(result, EvalRequestType.HEAP_DUMP_EVAL_TO_STRING, message);

          }
        } else if (request.getValueKind() != StringMatchType.PRIMITIVE_VALUE ||
                kind != ReferenceKind.INSTANCE_FIELD) {
          // isResolved is already true at this point, so this branch takes non-primitive kinds and
          // the else branch takes PRIMITIVE_VALUE whose last path step is not an instance field.
          if (request.getValueKind() != StringMatchType.PRIMITIVE_VALUE && request.isResolved()) {
            if (request.getValue() instanceof Object[]) {
              ValueMessage message = new ValueMessage((Object[]) request.getValue(), request.getValueKind());

              // field type is already defined implicitly because we are
              // collecting primitive arrays
              final HeapItemType fieldType = arrayKindOf(request.getValue());

              collectReferences(list, result, message, new PrimitiveArrayMatcher(this, fieldType, request));

              // finally remote evaluation
              return evaluateRemote(result, EvalRequestType.HEAP_DUMP_EVAL_PRIMITIVE, message);
            }
          } else {
            // in this case we avoid the remote invocation and evaluate the condition right here
            for (java.util.Iterator it4 = list.iterator(); it4.hasNext(); ) {
              IndexedTarget target = (IndexedTarget) it4.next();

              // loop over references to find matching ones
              boolean found = false;
              for (int j = 0; j < target.target.size() && !found; j++) {
                // matchesField reads the static field on the class that each id points to.
                found = matchesField(target.target.get(j), request);
              }
              if (found) {
                result.add(source.getHeapItem(target.index), target.index);
              }
            }
          }
        } else {
          // PRIMITIVE_VALUE on an instance field: the bounds [value, otherValue] plus the holder
          // class id and field name let the host test the field, while InstanceOfMatcher tests
          // what it can locally.
          ValueMessage message = new ValueMessage(request.getValue(), request.getOtherValue(),
                  request.getValueKind(), lastRef.getHolderId().longValue(), lastRef.getName());

          collectReferences(list, result, message, new InstanceOfMatcher(this, request));

          // finally remote evaluation
          return evaluateRemote(result, EvalRequestType.HEAP_DUMP_EVAL_PRIMITIVE, message);
        }
      }
    } finally {
      list.clear();
    }
    return null;
  }

  /**
   * Splits each target's references. Those the filter accepts are tested locally with
   * matchesChildren, and the rest are queued in msg as id/flag pairs keyed by the target's item
   * index. Class records are sent by class id with the flag set, all others by object id.
   */
  private void collectReferences(List list, ObjectSet result, AbstractListMessage msg,
                                 ReferenceFilter filter) throws IOException {
    if (filter == null) {
      // default: no filter
      filter = new ReferenceFilter();
    }

    // Only LoadInfoConnection hosts not on the JVMPI protocol take remote work; on any other host,
    // rejected references are just not matched.
    final boolean evaluateStringsHere = source.getHost() instanceof LoadInfoConnection && source.getHost().getProtocol() != AgentInterface.JVMPI;

    for (java.util.Iterator it2 = list.iterator(); it2.hasNext();) {
      IndexedTarget target = (IndexedTarget) it2.next();
      Set set = new HashSet(target.target.size());
      int j;
      for (j = 0; j < target.target.size(); j++) {
        ObjectRecord rec = source.getHeapItem(target.target.get(j));
        if (filter.matchesReference(rec)) {
          if (filter.matchesChildren(rec)) {
            // a single match is enough for this target
            result.add(source.getHeapItem(target.index), target.index);
            // Stops scanning this target; ids queued before the break stay in the set.
            break;
          }
        } else if (evaluateStringsHere) {
          // collect the references for the remote evaluation
          final boolean isClassId = rec.getKind() == HeapItemType.CONCRETE_CLASS;
          final long id = isClassId ? rec.getClassInfo().getClassId() : rec.getObjectId();
          set.add(new LongFlagCommand(id, isClassId));
        }
      }
      // Targets with nothing to send are left out of the message.
      if (set.size() > 0) {
        msg.addEntry(target.index, set);
      }
    }
  }

  /**
   * Sends nothing when no target was queued. A non-null response label is returned as the error
   * text without adding results. Otherwise each item index in the response filter is added to
   * result.
   */
  private String evaluateRemote(ObjectSet result, EvalRequestType requestType, AbstractListMessage msg) throws IOException {
    if (msg.getEntries().size() > 0) {
      ClassFilterMessage response = (ClassFilterMessage) source.getHost().sendSync(requestType, msg);
      if (response.getLabel() != null) {
        return response.getLabel();
      }
      LongIterator cursor = response.getFilter().iterator();
      while (cursor.hasNext()) {
        int index = (int) cursor.next();
        result.add(source.getHeapItem(index), index);
      }
    }
    return null;
  }

  private static IdSet wrapId(int id) {
    IdSet result = new IdSet(1);
    result.add(id);
    return result;
  }

  /**
   * Walks the path list from position index starting at item parent and returns the ids reached at
   * its end, or null when nothing is reached. Example with path [a, b] and a non-null kind:
   * evaluateFrom(p, 0) follows a to child c, evaluateFrom(c, 1) follows b to g, and
   * evaluateFrom(g, 2) returns {g}. If b is null in c, evaluateFrom(-1, 2) returns null.
   */
  IdSet evaluateFrom(int parent, int index, List list, StringMatchType matchType) throws IOException {
    // For PRIMITIVE_VALUE the last element names the primitive field itself, so the walk stops one
    // step early at the object holding it.
    if (index == list.size() ||
            (index == list.size() - 1 && matchType == StringMatchType.PRIMITIVE_VALUE)) {
      // terminate criterion
      if (parent == -1 && matchType != StringMatchType.NULL_REFERENCE) {
        // A null end point counts only for NULL_REFERENCE, which gets {-1} from the next line.
        return null;
      }
      return wrapId(parent);
    }

    if (parent == -1) {
      // NULL-reference, cannot navigate
      return null;
    }

    // One-slot holder that the visitor callbacks fill, since they cannot assign this method's
    // locals.
    final IdSet[] result = new IdSet[1];
    final NamedReferenceClass ref = (NamedReferenceClass) list.get(index);
    if (ref.getReferenceType().isCollectionEntry()) {
      // Collection-entry steps follow the item's references through the sorter and recurse per
      // child; every other step type goes to PathFinderVisitor.
      source.getSorter().visitReferences(parent, false, new ChildValueCollector(this, index, list, matchType, result));
    } else {
      source.addItemsFor(parent, new PathFinderVisitor(this, ref, result, index, list, matchType));


    }
    return result[0];
  }


  /**
   * Tests a static primitive field. parent must be a class record whose class id equals the last
   * path step's holder id. The field is found by name among the static fields, and its value is
   * read at the same position in the dump's references.
   */
  private boolean matchesField(int parent, EvaluationRequest request) throws IOException {
    HeapItemDump cr = source.loadItemWithLinks(parent);
    NamedReferenceClass ref = (NamedReferenceClass) request.getItems().get(request.getItems().size() - 1);

    if (cr.getKind() != HeapItemType.CONCRETE_CLASS || !ref.getHolderId().equals(cr.getClassId())) {
      return false;
    }

    ClassDump dmp = (ClassDump) cr;
    HeapClassData data = dmp.getClassInfo();
    for (int i = 0; i < data.getStaticFields().size(); i++) {
      HeapFieldDescriptor field = (HeapFieldDescriptor) data.getStaticFields().get(i);
      if (field.getName().equals(ref.getName())) {
        // Object-typed fields are reported and never match.
        if (field.isObjectType()) {
          System.err.println("unexpected reference field " + field);
          return false;
        }
        return matchesValue(dmp.getReferences().get(i), request);
      }
    }
    return false;
  }

  /**
   * Maps a boxed array value to the matching primitive array item kind, for example Integer[] to
   * INT_ARRAY; any other value gives null.
   */
  private static HeapItemType arrayKindOf(Object s) {
    if (s instanceof Long[]) {
      return HeapItemType.LONG_ARRAY;
    } else if (s instanceof Integer[]) {
      return HeapItemType.INT_ARRAY;
    } else if (s instanceof Short[]) {
      return HeapItemType.SHORT_ARRAY;
    } else if (s instanceof Byte[]) {
      return HeapItemType.BYTE_ARRAY;
    } else if (s instanceof Float[]) {
      return HeapItemType.FLOAT_ARRAY;
    } else if (s instanceof Double[]) {
      return HeapItemType.DOUBLE_ARRAY;
    } else if (s instanceof Character[]) {
      return HeapItemType.CHAR_ARRAY;
    } else if (s instanceof Boolean[]) {
      return HeapItemType.BOOLEAN_ARRAY;
    }
    return null;
  }

  /**
   * Finds the instance field named by the last path step and declared by its holder class, so a
   * same-named field from another class in the hierarchy is skipped. The value at that field's
   * position in rec's references is then range-checked. Records without class info never match.
   */
  boolean matchesInstanceField(EvaluationRequest request, HeapItemDump rec) throws IOException {
    NamedReferenceClass ref = (NamedReferenceClass) request.getItems().get(request.getItems().size() - 1);

    HeapClassData data = rec.getClassInfo();
    if (data == null) {
      return false;
    }

    for (int i = 0; i < data.getAllInstanceFields().size(); i++) {
      HeapFieldDescriptor field = (HeapFieldDescriptor) data.getAllInstanceFields().get(i);
      if (field.getName().equals(ref.getName()) && // name
              ref.getHolderId().equals(field.getDefiningClass().getClassId())) {
        // field needs to be declared by the holder's class

        if (field.isObjectType()) {
          System.err.println("unexpected reference field " + field);
          return false;
        }
        return matchesValue(rec.getReferences().get(i), request);
      }
    }
    return false;
  }

  /**
   * Inclusive check low <= value <= high, done in value's own type with both bounds converted to
   * it: an Integer 5 with bounds 1 and 10 matches, 11 does not. Booleans must equal low,
   * Characters need Character bounds, and any other type never matches.
   */
  private boolean matchesValue(Object value, EvaluationRequest request) throws IOException {
    Object low = request.getValue();
    Object high = request.getOtherValue();
    if (value instanceof Long) {
      return (Long) value >= ((Number) low).longValue() && (Long) value <= ((Number) high).longValue();
    } else if (value instanceof Integer) {
      return ((Integer) value).intValue() >= ((Number) low).intValue() && ((Integer) value).intValue() <= ((Number) high).intValue();
    } else if (value instanceof Short) {
      return ((Short) value).shortValue() >= ((Number) low).shortValue() && ((Short) value).shortValue() <= ((Number) high).shortValue();
    } else if (value instanceof Byte) {
      return ((Byte) value).byteValue() >= ((Number) low).byteValue() && ((Byte) value).byteValue() <= ((Number) high).byteValue();
    } else if (value instanceof Float) {
      return (Float) value >= ((Number) low).floatValue() && (Float) value <= ((Number) high).floatValue();
    } else if (value instanceof Double) {
      return (Double) value >= ((Number) low).doubleValue() && (Double) value <= ((Number) high).doubleValue();
    } else if (value instanceof Character) {
      return ((Character) value).charValue() >= ((Character) low).charValue() && ((Character) value).charValue() <= ((Character) high).charValue();
    } else if (value instanceof Boolean) {
      return value.equals(low);
    }
    return false;
  }

  /**
   * Takes one path step from a class dump. By the step's reference type it follows constant pool
   * entries, interfaces, the class loader, the superclass or a named static field, and recurses
   * with evaluateFrom at index + 1. It always returns a set, which is empty when nothing is
   * reached or the type is not handled.
   */
  IdSet evaluateNode(ClassDump dmp, int index, List list,
                                   StringMatchType matchType) throws IOException {
    final NamedReferenceClass ref = (NamedReferenceClass) list.get(index);
    IdSet result = new IdSet();
    HeapClassData data = dmp.getClassInfo();
    final Iterator it6;
    switch (ref.getReferenceType()) {
      case CONSTANT:
        for (it6 = dmp.getConstantRefs().iterator(); it6.hasNext(); ) {
          ConstantReference ref2 = (ConstantReference) it6.next();
          if (ref2 != null && ref2.getId() != null) {
            IdSet subById = evaluateFrom(ref2.getId().intValue(), index + 1, list,
                    matchType);
            if (subById != null) {
              result.addAll(subById);
            }
          }
        }
        break;
      case INTERFACES:
        for (it6 = dmp.getInterfaceRefs().iterator(); it6.hasNext(); ) {
          EntityRecord ref2 = (EntityRecord) it6.next();
          if (ref2 != null && ref2.getId() != null) {
            IdSet subById = evaluateFrom(ref2.getId().intValue(), index + 1, list,
                    matchType);
            if (subById != null) {
              result.addAll(subById);
            }
          }
        }
        break;
      case CLASS_LOADER:
        ClassReference cref = dmp.getClassLoaderRef();
        if (cref != null && cref.getId() != null) {
          IdSet subById = evaluateFrom(cref.getId().intValue(), index + 1, list,
                  matchType);
          if (subById != null) {
            result.addAll(subById);
          }
        }
        break;
      case SUPERCLASS:
        if (data.getSuperClass() != null) {
          // The superclass is looked up in the class entries; an unknown one ends this branch.
          ClassDump sp = (ClassDump) source.getClassEntries().get(data.getSuperClass());
          if (sp != null) {
            IdSet subById = evaluateFrom((int) sp.getId(), index + 1, list,
                    matchType);
            if (subById != null) {
              result.addAll(subById);
            }
          }
        }
        break;
      case STATIC_FIELD:
        for (int i = 0; i < data.getStaticFields().size(); i++) {
          HeapFieldDescriptor field = (HeapFieldDescriptor) data.getStaticFields().get(i);
          if (field.getName().equals(ref.getName())) {
            Object value = dmp.getReferences().get(i);
            // Only numeric values are treated as item ids, and the search stops at the first field
            // with the name.
            if (value instanceof Number) {
              IdSet subById = evaluateFrom(((Number) value).intValue(), index + 1, list, matchType);
              if (subById != null) {
                result.addAll(subById);
              }
            }
            return result;
          }
        }
        return result;
      default:
        break;
    }

    return result;
  }

  /**
   * Rebuilds a string's text from a marked dump by reading its value, offset and count fields.
   * Without count the whole char array is used, otherwise count chars from offset. Out-of-range
   * values, a missing or -1 value id, or an unmarked dump give null.
   */
  String readStringValue(ObjectRecord s) throws IOException {
    HeapItemDump dmp = source.loadItemWithLinks(s.getIndex());
    if (dmp.isMarked()) {
      Long valueId = null;
      int offset = 0;
      int count = -1;

      ArrayList fields = dmp.getClassInfo().getAllInstanceFields();
      for (int i = 0; i < fields.size(); i++) {
        HeapFieldDescriptor f = (HeapFieldDescriptor) fields.get(i);
        if (f.getName().equals("value")) {
          valueId = (Long) dmp.getReferences().get(i);
        } else if (f.getName().equals("offset")) {
          offset = (Integer) dmp.getReferences().get(i);
        } else if (f.getName().equals("count")) {
          count = (Integer) dmp.getReferences().get(i);
        }
      }
      if (valueId != null && valueId.intValue() != -1) {
        dmp = source.loadItemWithLinks(valueId.intValue());
        if (dmp != null) {
          char[] chars = new char[dmp.getReferences().size()];
          for (int i = 0; i < dmp.getReferences().size(); i++) {
            Object ref = dmp.getReferences().get(i);
            // A String entry ends the copy, and the later slots stay '\0'.
            if (ref instanceof String) {
              break;
            }
            chars[i] = (Character) ref;
          }
          try {
            if (count == -1) {
              return new String(chars);
            } else {
              return new String(chars, offset, count);
            }
          } catch (StringIndexOutOfBoundsException ignore) {
          }
        }
      }
    }
    return null;
  }

}
