/*
 * Filters the objects of one data set by following a chain of named references from each object
 * and testing what lies at the end of it. For every object in the source set, collectPaths,
 * collectReferences and collectFields turn the chain into a list of end-point ids, and objects
 * with at least one end point are grouped into batches of Candidate entries. evaluate then tests a
 * batch according to the request's filter type and adds each matching object to a temporary data
 * set. Null, instance-of, script and range tests run locally, while other values are gathered in a
 * ResultSink and sent as a command to the dump source, whose returned ids are added. The first
 * error message from any batch stops the run and is returned in place of the data set.
 */
package com.zendeno.core.e.reachability;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import com.zendeno.agent.scripts.HeapObjectFilterScript;
import com.zendeno.agent.util.Evaluation;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.heap.HeapContext;
import com.zendeno.core.heap.HeapObjectBase;
import com.zendeno.core.engine.heap.ScriptErrors;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassLoaderRef;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heap2.IndexedRef;
import com.zendeno.core.heap2.MethodDump;
import com.zendeno.core.heap2.NamedReference;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.data.AllocationData;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.protocol.messages.FilterType;
import com.zendeno.core.messages.LongBooleanPair;
import com.zendeno.core.protocol.messages.filter.ExpressionFilter;
import com.zendeno.core.protocol.messages.filter.FilterRequest;
import com.zendeno.core.protocol.messages.filter.PrimitiveFilter;
import com.zendeno.core.protocol.messages.filter.ResultFormatter;
import com.zendeno.core.protocol.messages.filter.ResultSink;
import com.zendeno.core.protocol.messages.filter.StringFilter;
import com.zendeno.core.analysis.RemoteSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Evaluate heap filter requests against the objects of a data set
 */
public class HeapFilter {

   /**
    * Source of records, data sets, progress reporting and the dump source that executes remote
    * commands.
    */
   private AbstractHeapAnalysis session;
   /**
    * Reset at the start of every filter call and set once the first live-expression batch has
    * built its ExpressionFilter, so later batches of the same call pass true to
    * ExpressionFilter.create.
    */
   private boolean evaluated;
   /**
    * Built from the session; it and its tracker are handed to filter scripts when an object is
    * evaluated.
    */
   final private HeapContext resolver;
   
   /**
    * batchSize clamps one tenth of the object count between MIN_BATCH_SIZE and this value.
    */
   private static final int MAX_BATCH_SIZE = 2000;
   private static final int MIN_BATCH_SIZE = 300;
	 
   public HeapFilter(AbstractHeapAnalysis session) {
      this.resolver = new HeapContext(session);
      this.session = session;
   }

   /**
    * Walks the ids of the data set at the request's set index, collects each object's path end
    * points and evaluates them in batches; returns the filled temporary set, or a HeapDumpSetData
    * carrying the first error.
    */
   public HeapDumpSetData filter(FilterRequest request) throws IOException {
      evaluated = false;
      request.resolve(session);
      FilterType filterType = request.getFilterType();
      // The temporary set gets a true flag only for the two expression filter types.
      DataPool dataSet = session.createTempDataSet(filterType == FilterType.EXPRESSION_LIVE || filterType == FilterType.EXPRESSION_DUMP);
      DataPool extractedDataSet = session.getDataSetAtIndex(request.getSetIndex());
      int objectCount = extractedDataSet.getObjectCount();
      long processedEntries = 0L;
      int batchSize = batchSize(extractedDataSet);
      List<Candidate> nodes = new ArrayList<Candidate>(batchSize);
      int nodeRefCount = 0;
      IntIterator iterator = extractedDataSet.objectIterator();
      while (iterator.hasNext()) {
         // Percent done, e.g. the 50th of 200 objects reports 25; an empty set never enters the
         // loop, so the division by objectCount never runs with zero.
         session.updateProgress(ProgressState.CREATING_DATA_SET, (++processedEntries) * 100L / objectCount);
         int objectId = iterator.nextInt();
         // Paths always start at reference index 0; a null or empty list means the object does not
         // reach the end of the chain and it is skipped.
         IntList paths = collectPaths(objectId, 0, request.getReferences(), filterType);
         if (paths != null && !paths.isEmpty()) {
            nodes.add(new Candidate(objectId, paths));
            nodeRefCount += paths.size();
         }
         // The threshold counts path end points, not candidates, so one object with many
         // collection entries can fill a batch alone; evaluate clears nodes in its finally block,
         // which lets this list be reused.
         if (nodeRefCount >= batchSize) {
            String error = evaluate(nodes, dataSet, request);
            if (error != null)
               return new HeapDumpSetData(error);
            nodeRefCount = 0;
         }
      }
      // Evaluates the last, possibly partial, batch; for remote filter types an empty batch sends
      // nothing because applyResult skips empty sinks.
      String error = evaluate(nodes, dataSet, request);
      if (error != null)
         return new HeapDumpSetData(error);
      return new HeapDumpSetData(dataSet);
   }

   /**
    * Example: 50,000 objects give 5,000, lowered to 2,000; 1,000 objects give 100, raised to 300;
    * 10,000 objects give 1,000.
    */
   public static int batchSize(DataPool extractedDataSet) {
      return Math.min(Math.max(extractedDataSet.getObjectCount() / 10, MIN_BATCH_SIZE), MAX_BATCH_SIZE);
   }

   /**
    * Tests one batch by filter type, adding matches to dataSet; returns an error message or null,
    * and the batch list is always emptied afterwards.
    */
   private String evaluate(List<Candidate> nodes, DataPool dataSet, FilterRequest request) throws IOException {
      // Only the last reference's type matters here: it selects the instance-field branch for
      // primitive values.
      NamedReference lastReference = request.getReferences().isEmpty() ? null : request.getReferences().getLast();
      ReferenceType referenceType = lastReference == null ? null : lastReference.getType();
      try {
         // Live expressions are only evaluated when the dump source is a RemoteSession; otherwise
         // the batch adds nothing and no error is reported.
         if (request.getFilterType() == FilterType.EXPRESSION_LIVE) {
            if (session.getDumpSource() instanceof RemoteSession) {
               ExpressionFilter filter = ExpressionFilter.create(request.getExpression(), request.getExpressionContext(), request.getResultFormatter().getSettings(), evaluated);
               evaluated = true;
               // With a null matcher every end point is sent to the remote side.
               scanCandidates(nodes, dataSet, filter, null);
               return applyResult(dataSet, CommandType.HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION, filter, request.getResultFormatter());
            } else
               return null;
         } else if (request.getFilterType() == FilterType.EXPRESSION_DUMP) {
            // The script runs on each non-null end point until one returns true; any Throwable
            // aborts the whole filter with a message built from the script and its source.
            HeapObjectFilterScript script = request.getScript();
            for (Candidate node : nodes) {
               boolean matches = false;
               for (int i = 0; i < node.matches.size() && !matches; i++) {
                  if (node.matches.getInt(i) != -1) {
                     try {
                        HeapRecord p = session.getRecord(node.matches.getInt(i));
                        matches = script.evaluate(resolver.tracker, HeapObjectBase.create(resolver, p));
                     } catch (Throwable ex) {
                        return ScriptErrors.createMessage(ex, script, request.getScriptSource());
                     }
                  }
                  
               }
               if (matches) {
                  dataSet.addInfo(session.getRecord(node.id), node.id);
               }
            }
            return null;
         } else if (request.getFilterType() == FilterType.NON_NULL_REFERENCE) {
            for (Candidate node : nodes) {
               if (!node.matches.isEmpty()) {
                  dataSet.addInfo(session.getRecord(node.id), node.id);
               }
            }
            return null;
         } else if (request.getFilterType() == FilterType.INSTANCE_OF) {
            // A request of another class adds nothing for this type.
            if (request instanceof FilterRequest.InstanceOfRequest) {
               FilterRequest.InstanceOfRequest instanceOfRequest = (FilterRequest.InstanceOfRequest)request;
               Set<ClassRecord> classDescs = instanceOfRequest.getClassDescs();
               for (Candidate node : nodes) {
                  boolean matches = false;
                  for (int i = 0; i < node.matches.size() && !matches; i++) {
                     int instanceId = node.matches.getInt(i);
                     if (instanceId == -1)
                        continue;
                     HeapEntry entry = session.getRecord(instanceId);
                     if (entry == null)
                        continue;
                     ClassRecord classDesc = entry.getClassDesc();
                     // class objects are checked against java.lang.Class
                     if (entry.getType() == HeapItemType.CLASS)
                        classDesc = session.getRootClassDesc();
                     matches = classDescs.contains(classDesc);
                  }
                  if (matches) {
                     dataSet.addInfo(session.getRecord(node.id), node.id);
                  }
               }
            }
            return null;
         } else if (request.getFilterType() == FilterType.NULL_REFERENCE) {
            for (Candidate node : nodes) {
               boolean matches = false;
               for (int i = 0; i < node.matches.size() && !matches; i++)
                  matches = node.matches.getInt(i) == -1;
               if (matches) {
                  dataSet.addInfo(session.getRecord(node.id), node.id);
               }
            }
            return null;
         } else if (!request.isPrimitiveComparison()) {
         	// Only String values are handled here; any other value adds nothing.
         	if(request.getValue() instanceof String) {
         		StringFilter filter =  new StringFilter((String) request.getValue(), request.getFilterType(), request.getMatchOptions());
            scanCandidates(nodes, dataSet, filter, new ValueMatcher() {
                @Override
								boolean accept(HeapRecord p) throws IOException {
									// Class objects are always tested locally; char arrays and
									// java.lang.String instances only when primitive data is
									// available; everything else is left for the remote side.
									return (p.getType() == HeapItemType.CLASS && p.getClassDesc() != null) || (session.hasPrimitiveData() && (p.getType() == HeapItemType.CHAR_ARRAY || (p.getClassDesc() != null && p.getType() == HeapItemType.INSTANCE && p.getClassDesc().getClassName().equals("java.lang.String"))));
								}
                  
                @Override
            	boolean matchesValue(HeapRecord p) throws IOException {
            		String s;
            		// Char arrays and strings are read from the dump, while class objects are
            		// compared through classLabel.
            		if (p.getType() == HeapItemType.CHAR_ARRAY)
            			s = session.getStringDataProvider().readCharArray(p.getPosition());
            		else if (p.getType() == HeapItemType.CLASS)
            			s = classLabel(p.getClassDesc());
            		else
            			s = session.getStringDataProvider().readString(p.getPosition());
            		return Evaluation.compareString(s, (String) request.getValue(), request.getFilterType().getOperator(), request.getMatchOptions());
            	}
            });
            return applyResult(dataSet, CommandType.HEAP_DUMP_EVAL_TO_STRING, filter, request.getResultFormatter());
         	} else
         		return null;
         } else if (request.getFilterType() == FilterType.PRIMITIVE_VALUE && referenceType == ReferenceType.INSTANCE_FIELD) {
            PrimitiveFilter filter = new PrimitiveFilter(request.getValue(), request.getMaxValue(), request.getFilterType(), lastReference.getHolderId(), lastReference.getName());
            scanCandidates(nodes, dataSet, filter, new ValueMatcher() {
               @Override
				   boolean accept(HeapRecord p) throws IOException {
                  // Without primitive data, non-instances are still accepted locally and then
                  // rejected by matchesValue, so only instances reach the remote side.
                  return session.hasPrimitiveData() || p.getType() != HeapItemType.INSTANCE;
               }
               
               @Override
               boolean matchesValue(HeapRecord p) throws IOException {
               	if (p.getType() != HeapItemType.INSTANCE)
               		return false;
               	// Reads the full item at the record's position so matchesPath can see its field
               	// values.
               	HeapItem entry = session.readItemByIndex(p.getPosition(), true);
								return matchesPath(request, entry);
               }
            });
            return applyResult(dataSet, CommandType.HEAP_DUMP_EVAL_PRIMITIVE, filter, request.getResultFormatter());
         } else if (request.getFilterType() == FilterType.PRIMITIVE_VALUE || !request.isPrimitiveComparison()) {
            for (Candidate node : nodes) {
               boolean matches = false;
               for (int i = 0; i < node.matches.size() && !matches; i++)
                  matches = matchesPathById(node.matches.getInt(i), request);
               if (matches) {
                  dataSet.addInfo(session.getRecord(node.id), node.id);
               }
            }
            return null;
         } else {
            // Array comparisons need an Object[] value; anything else adds nothing.
            if (!(request.getValue() instanceof Object[]))
               return null;
            PrimitiveFilter filter = new PrimitiveFilter((Object[])request.getValue(), request.getFilterType());
            // Records whose type differs from this array type are accepted locally and rejected,
            // so they are never sent remotely.
            final HeapItemType itemType = arrayTypeOf(request.getValue());
            scanCandidates(nodes, dataSet, filter, new ValueMatcher() {
             	private final AbstractBuffer buffer = session.getHeapReader();
            	
						@Override
            boolean accept(HeapRecord p) throws IOException {
              return session.hasPrimitiveData() || p.getType() != itemType;
            }
            
            @Override
            boolean matchesValue(HeapRecord p) throws IOException {
            	if (p.getType() != itemType)
            		return false;
            	HeapItem entry = session.readItemByIndex(p.getPosition(), true);
							// Both a readable item and non-null values are required before the
							// arrays are compared with the request's operator.
							return entry != null && entry.getValues(buffer) != null && Evaluation.comparePrimitiveArray(entry.getValues(buffer), (Object[])request.getValue(), request.getFilterType().getOperator());
            }
            });
				  return applyResult(dataSet, CommandType.HEAP_DUMP_EVAL_PRIMITIVE, filter, request.getResultFormatter());
         }
      } finally {
         // Runs even on an error or exception, so the caller's batch list starts empty for the
         // next batch.
         nodes.clear();
      }
   }

	 // object array classes get the trailing ';' of their element type descriptor
	 private static String classLabel(ClassRecord cd) {
		 String className = cd.getClassName();
		 // The endsWith guard keeps charAt(dim) inside the string; e.g. "[Ljava.lang.Object" has
		 // dim 1 and 'L', giving "class [Ljava.lang.Object;", while "[I" gives "class [I".
		 if (className.startsWith("[")&& !className.endsWith("[")) {
			  int dim = 0;
			  while (className.charAt(dim) == '[')
					 dim++;
			  char c = className.charAt(dim);
	
			  if (c == 'L')
					 return "class " + className + ";";
		 }
		 return "class " + className;
	}

	 /**
	  * Matches referenced objects locally; objects that are not accepted are left
	  * for evaluation by a remote session.
	  */
	 private static class ValueMatcher {
	 		/**
	 		 * The default matcher accepts nothing, so every end point passed to it goes to the
	 		 * remote path.
	 		 */
	 		boolean accept(HeapRecord p) throws IOException {
	 			return false;
	 		}
	 		
	 		boolean matchesValue(HeapRecord p) throws IOException {
	 			return false;
	 		}
	 	}

   /**
    * For each candidate, an accepted end point that matches adds the candidate and stops its scan;
    * end points not accepted are gathered as id/class pairs, but only when the dump source is
    * remote, and then queued on the filter for that candidate.
    */
   private void scanCandidates(List<Candidate> nodes, DataPool dataSet, ResultSink filter, ValueMatcher matcher) throws IOException {

    if (matcher == null)
       matcher = new ValueMatcher();
      boolean automatic = session.getDumpSource() instanceof RemoteSession;
      for (Candidate node : nodes) {
         Set<LongBooleanPair> reachableObjects = new HashSet<LongBooleanPair>(node.matches.size());
         for (int i = 0; i < node.matches.size(); i++) {
            HeapRecord p = session.getRecord(node.matches.getInt(i));
			   if (matcher.accept(p)) {
			      if (matcher.matchesValue(p)) {
			         dataSet.addInfo(session.getRecord(node.id), node.id);
					      break;
				   }
						} else if (automatic) {
			         boolean isClass = p.getType() == HeapItemType.CLASS;
			         // Class objects are identified by their class id, all other records by their
			         // index.
			         long value = isClass ? p.getClassDesc().getClassId() : p.getIndex();
               reachableObjects.add(new LongBooleanPair(value, isClass));
         }
         }
         if (!reachableObjects.isEmpty())
            filter.addCandidate(node.id, reachableObjects);
      }
   }

   /**
    * Sends the sink's entries to the dump source only when there are any; a reply with a non-null
    * name is returned as a formatted error, otherwise every returned id is cast to int and added.
    */
   private String applyResult(DataPool dataSet, CommandType commandType, ResultSink resultSink, ResultFormatter resultFormatter) throws IOException {
      if (!resultSink.getEntries().isEmpty()) {
         AllocationData data = (AllocationData) session.getDumpSource().execute(commandType, resultSink);
         if (data.getName() != null)
            return resultFormatter.formatError(data.getName());
         LongIterator iterator = data.getIds().longIterator();
         while (iterator.hasNext()) {
            int id = (int)iterator.nextLong();
            dataSet.addInfo(session.getRecord(id), id);
         }
      }
      return null;
   }

   /**
    * Returns a growable list because callers may append the ends of other paths to it with addAll.
    */
   private static IntList singleReference(int objectId) {
      IntList singleEntry = new IntArrayList(1);
      singleEntry.add(objectId);
      return singleEntry;
   }

   // follows the reference path starting at referenceIndex and returns the object ids at its end
   private IntList collectPaths(int objectId, int referenceIndex, List<NamedReference> references, FilterType filterType) throws IOException {
      // Keeps stepping while references remain, except that PRIMITIVE_VALUE stops one step early
      // so the last reference names a field read from the holder; e.g. with two references, a
      // PRIMITIVE_VALUE path ends at index 1 and other types at index 2.
      if (referenceIndex != references.size() && (referenceIndex != references.size() - 1 || filterType != FilterType.PRIMITIVE_VALUE))
         return objectId == -1 ? null : collectReferences(objectId, referenceIndex, references, filterType);
      // At the end of the chain a null end is kept as -1 only for NULL_REFERENCE; other types drop
      // it.
      return objectId != -1 || filterType == FilterType.NULL_REFERENCE ? singleReference(objectId) : null;
   }
 
	 /**
	  * Follows reference number referenceIndex out of one object and concatenates the end points
	  * of every continuation; the one-element array lets the callbacks store the result.
	  */
	 private IntList collectReferences(int objectId, final int referenceIndex, List<NamedReference> references, final FilterType filterType) throws IOException {
	 	final IntList[] result = new IntList[1];
		 final NamedReference ref = references.get(referenceIndex);
		 if (ref.getType().isCollectionEntry()) {
      	// Collection entries are walked through the collection types; retained references are
      	// skipped and the rest continue the path.
      	session.getCollectionTypes().forEachReference(objectId, false, (int refId, boolean retained) -> {
		      	if (retained)
		      		return;
		      	IntList indices = collectPaths(refId, referenceIndex + 1, references, filterType);
		      	if (result[0] == null)
		      		result[0] = indices;
		      	else if (indices != null)
		      		result[0].addAll(indices);
		      });
      } else
				session.scanRecord(objectId, new RecordVisitor() {
					boolean found = false;
					ClassRecord holder;
					
					@Override
          public boolean acceptRecord(HeapRecord p) throws IOException {
          	// A class-level reference is resolved on the class object whose class id equals the
          	// reference's holder, through collectFields, and the scan stops there.
          	if (ref.getType().isClassLevel() && p.getType() == HeapItemType.CLASS && ref.getHolderId() == p.getClassDesc().getClassId()) {
          		ClassDump entry = session.getClassDumpMap().get(p.getClassDesc());
          		result[0] = collectFields(entry, referenceIndex, references, filterType);
          		return false;
          	} else if (ref.getType() == ReferenceType.INSTANCE_FIELD && p.getType() == HeapItemType.INSTANCE) {
          		// Remembers the instance's class so visitReference can look up fields by id.
          		holder = p.getClassDesc();
          		return true;
          	} else if (ref.getType() == ReferenceType.OBJECT_ARRAY_CONTENT && p.getType() == HeapItemType.OBJECT_ARRAY) {
	          	return true;
          	} else
          		return false;
    	    }
    	    
    	    @Override
					public boolean visitReference(int index, int fieldId, boolean strong) throws IOException {
						if (ref.getType() == ReferenceType.OBJECT_ARRAY_CONTENT) {
							found = true;
							// Every element of an object array continues the path, and their end
							// points are appended together.
							IntList indices = collectPaths(index, referenceIndex + 1, references, filterType);
							if (result[0] == null)
								result[0] = indices;
							else if (indices != null)
								result[0].addAll(indices);
							return true;
						} else if (holder != null) {
							FieldInfo field = holder.getAllFields().get(fieldId);
			        // Fields are matched by name and defining class, so a same-named field
			        // declared in another class is not followed; the first match ends the scan.
			        if (field.getName().equals(ref.getName()) && ref.getHolderId() == field.getDefiningClass().getClassId()) {
			        	found = true;
			        	result[0] = collectPaths(index, referenceIndex + 1, references, filterType);
			            return false;
		      	  }
						}
						return true;
					}
			      
			      // a field without a visited reference holds null
			      @Override
			      public void end() throws IOException {
			      	// When no matching reference was visited, a known holder continues from -1
			      	// only if it declares the named field, and without a holder the path continues
			      	// from -1 directly.
			      	if (!found) {
			      		if (holder != null) {
							    for (FieldInfo field : holder.getAllFields())
			      		    if (field.getName().equals(ref.getName()) && ref.getHolderId() == field.getDefiningClass().getClassId())
			      		    	result[0] = collectPaths(-1, referenceIndex + 1, references, filterType);
			      		} else
			      			result[0] = collectPaths(-1, referenceIndex + 1, references, filterType);
						    }
       			}
          });
       return result[0]; 
	}

	/**
	 * Checks a static primitive field: the item must be the class object whose class id equals the
	 * last reference's holder, and its values are read in the same order as the static field list.
	 */
	private boolean matchesPathById(int objectId, FilterRequest inst) throws IOException {
		HeapItem entry = session.readItemByIndex(objectId, true);
    NamedReference ref = inst.getReferences().getLast();
		if (entry.getType() == HeapItemType.CLASS && ref.getHolderId() == entry.getClassId()) {
		   ClassDump cd = (ClassDump)entry;
		   ClassRecord classDesc = cd.getClassDesc();
		   AbstractBuffer buffer = session.getHeapReader();
		   for (int i = 0; i < classDesc.getStaticFields().size(); i++) {
			  FieldInfo field = classDesc.getStaticFields().get(i);
			  if (field.getName().equals(ref.getName())) {
			  	if (field.isObjectType()) {
			            // A reference-typed field cannot be range-checked; it is reported on
			            // standard error and the object does not match.
			            System.err.println("unexpected reference field " + field);
				 			return false;
			  		} else
			  		    return inRange(cd.getValues(buffer).get(i), inst);
			  }
		   }
	  }
	   return false;
	}

	/**
	 * Maps the boxed element type of a value array to the heap array type; unknown types give
	 * null.
	 */
	private static HeapItemType arrayTypeOf(Object value) {
   if (value instanceof Long[])
      return HeapItemType.LONG_ARRAY;
   else if (value instanceof Integer[])
      return HeapItemType.INT_ARRAY;
   else if (value instanceof Short[])
      return HeapItemType.SHORT_ARRAY;
   else if (value instanceof Byte[])
      return HeapItemType.BYTE_ARRAY;
   else if (value instanceof Float[])
      return HeapItemType.FLOAT_ARRAY;
   else if (value instanceof Double[])
      return HeapItemType.DOUBLE_ARRAY;
   else if (value instanceof Character[])
      return HeapItemType.CHAR_ARRAY;
   else if (value instanceof Boolean[])
      return HeapItemType.BOOLEAN_ARRAY;
      else
         return null;
   }
   
   /**
    * Finds the instance field by name and defining class in getAllFields, whose order matches the
    * item's values, and range-checks it; items without a class never match.
    */
   private boolean matchesPath(FilterRequest inst, HeapItem entry) throws IOException {
       NamedReference ref = inst.getReferences().getLast();
       ClassRecord classDesc = entry.getClassDesc();
       if (classDesc == null)
    	    return false;
       AbstractBuffer snapshot = session.getHeapReader();
      for (int i = 0; i < classDesc.getAllFields().size(); i++) {
            FieldInfo field = classDesc.getAllFields().get(i);
            if (field.getName().equals(ref.getName()) && ref.getHolderId() == field.getDefiningClass().getClassId()) {
            	if (field.isObjectType()) {
            		System.err.println("unexpected reference field " + field);
            		return false;
          	} else
          	  return inRange(entry.getValues(snapshot).get(i), inst);
       	}
    }
           return false;		  	
    }

   /**
    * Bounds are inclusive and each kind compares in its own width, so a bound of 70000 becomes
    * 4464 when read as a short; booleans compare equal to the low value only, chars need Character
    * bounds, and any other type fails.
    */
   private boolean inRange(Object o, FilterRequest request) throws IOException {
      Object low = request.getValue();
      Object high = request.getMaxValue();
      if (o instanceof Long)
         return (Long)o >= ((Number)low).longValue() && (Long)o <= ((Number)high).longValue();
      else if (o instanceof Integer)
         return ((Integer)o).intValue() >= ((Number)low).intValue() && ((Integer)o).intValue() <= ((Number)high).intValue();
      else if (o instanceof Short)
         return ((Short)o).shortValue() >= ((Number)low).shortValue() && ((Short)o).shortValue() <= ((Number)high).shortValue();
      else if (o instanceof Byte)
         return ((Byte)o).byteValue() >= ((Number)low).byteValue() && ((Byte)o).byteValue() <= ((Number)high).byteValue();
      else if (o instanceof Float)
         return (Float)o >= ((Number)low).floatValue() && (Float)o <= ((Number)high).floatValue();
      else if (o instanceof Double)
         return (Double)o >= ((Number)low).doubleValue() && (Double)o <= ((Number)high).doubleValue();
      else if (o instanceof Character)
         return ((Character)o).charValue() >= ((Character)low).charValue() && ((Character)o).charValue() <= ((Character)high).charValue();
      else if (o instanceof Boolean)
         return o.equals(low);
      else
         return false;
   }

   /**
    * Continues a class-level reference from a class dump, appending the end points of every
    * followed object; reference types not listed here give an empty list, which filter treats as
    * no match.
    */
   private IntList collectFields(ClassDump cd, int i, List<NamedReference> references, FilterType filterType) throws IOException {
   	final NamedReference referenceInstance = references.get(i);
      IntList indices = new IntArrayList(); 
      ClassRecord classDesc = cd.getClassDesc();
      Iterator<IndexedRef> it;
      switch (referenceInstance.getType()) {
      	case CLASS_LOADER: {
      		// A class without a loader reference yields nothing for this step.
      		ClassLoaderRef loaderRef = cd.getClassLoaderRef();
      		if (loaderRef != null) {
      			IntList indices2 = collectPaths((int) loaderRef.getObjectId(), i + 1, references, filterType);
      			if (indices2 != null)
      				indices.addAll(indices2);
      		}
      		break;
      	}
      	case SUPERCLASS: {
	        if (classDesc.getSuperClass() != null) {
       		// The superclass is continued from the index of its class dump, if one is known.
       		ClassDump superDesc = session.getClassDumpMap().get(classDesc.getSuperClass());
      		if (superDesc != null) {
      			IntList indices2 = collectPaths((int)superDesc.getIndex(), i + 1, references, filterType);
	      		if (indices2 != null)
	      			indices.addAll(indices2);
      		}
	        }
	        break;
        }
        // Each non-null field reference of the class continues the path.
        case CONSTANT:
        		it = cd.getFieldRefs().iterator();
        		while (it.hasNext()) {
        		IndexedRef ref = it.next();
             if (ref != null) {
        		IntList indices2 = collectPaths((int)ref.getObjectId(), i + 1, references, filterType);
			      if (indices2 != null)
			         indices.addAll(indices2);
        		}
        		}
        		break;
        case INTERFACES:
        		// Each non-null method reference continues the path through its object id.
        		Iterator<MethodDump> mit = cd.getMethodRefs().iterator();
        		while (mit.hasNext()) {
        		MethodDump ref = mit.next();
             if (ref != null) {
		         IntList indices2 = collectPaths((int)ref.getObjectId(), i + 1, references, filterType);
		         if(indices2 != null)
		        	indices.addAll(indices2); 
        	}
        }
        		break;
           case STATIC_FIELD:
           	AbstractBuffer snapshot = session.getHeapReader();
            // Only the first static field with the reference's name is used, and only a Number
            // value is followed, its int value taken as an object id.
            for (int j = 0; j < classDesc.getStaticFields().size(); j++) {
               if (classDesc.getStaticFields().get(j).getName().equals(referenceInstance.getName())) {
               	Object entry = cd.getValues(snapshot).get(j);
               	if (entry instanceof Number) {
	                  IntList indices2 = collectPaths(((Number)entry).intValue(), i + 1, references, filterType);
	                  if (indices2 != null)
	                     indices.addAll(indices2);
               	}
               	break;
                }
             }
             break;
         }
      return indices;
    }
      
   /**
    * One source object from the data set together with the end points its paths reached, where -1
    * stands for a null end.
    */
   private static class Candidate {
      private int id;
      private IntList matches;
   
      private Candidate(int id, IntList matches) {
         this.id = id;
         this.matches = matches;
      }
   }
}
