/*
 * Records MongoDB driver operations as timed events by intercepting driver methods and turning
 * their arguments into readable event names. getInterceptionMethods lists the driver methods and
 * the handler group each is routed to. The on-methods read the collection, filter or pipeline
 * through cached reflection in MongoAccessors, build a name with buildMessage or appendNamespace,
 * and hand it to an abstract createPayload. The matching end-methods pop the payload from the
 * per-thread MongoThreadState, compute its time and pass it to the abstract recordEvent. Each on
 * call needs its end call afterwards on the same thread, since the payload is found through
 * thread-local state rather than handed back.
 */
package com.zendeno.agent.probe.mongo;

import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeSpec;
import com.zendeno.agent.probe.call.CallContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.settings.ProbeSettings;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionSpec;
import com.zendeno.agent.util.reflect.ReflectionAccessor;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Subclasses decide how payloads are created and recorded. This class keeps the naming, the type
 * mapping and the per-thread bookkeeping they share, and passes the constructor flag to ProbeBase
 * unchanged.
 */
public abstract class MongoProbe extends ProbeBase {

  /**
   * Event types. The values 0 to 5 are also positions in the type names registered in getMetaData,
   * so "Query" is 0 and "Other" is 5. Changing one list means changing the other.
   */
  public static final int TYPE_QUERY = 0;
  public static final int TYPE_RETRIEVE = 1;
  public static final int TYPE_UPDATE = 2;
  public static final int TYPE_INSERT = 3;
  public static final int TYPE_DELETE = 4; 
  public static final int TYPE_OTHER = 5;

  /**
   * A numbering separate from the TYPE_ values. KIND_UPDATE equals TYPE_UPDATE at 2, but
   * KIND_OTHER is 3 while TYPE_OTHER is 5, so the two sets are not interchangeable.
   */
  protected static final int KIND_FIND = 0;
  protected static final int KIND_RETRIEVE = 1;
  protected static final int KIND_UPDATE = 2;
  protected static final int KIND_OTHER = 3;

  /**
   * Telemetry key under which addTelemetryMetrics registers the executed-operations rate. It is
   * public so other classes can refer to the same key.
   */
  public static final String EXECUTED_OPS_KEY = "eo";
  
  /**
   * Copied from the MongoProbeSpec each time setConfiguration runs.
   */
  boolean payloadEnabled;

  public MongoProbe(boolean forAsync) {
    super(forAsync);
  }

  /**
   * Used by onQuery and onNamespaceOperation. The name already holds the bracketed namespace and
   * type is one of the TYPE_ values. query may be null, which is what onNamespaceOperation passes.
   */
  protected abstract MongoPayload createPayload(MongoThreadState state,
      Object query, StringBuilder nameBuffer, int type);

  /**
   * Used by onLegacyQuery with the raw query object and a name holding only the bracketed
   * namespace.
   */
  protected abstract MongoPayload createPayload(Object query, MongoThreadState state, StringBuilder nameBuffer);

  /**
   * Used by traceOperation, traceMapReduce and traceDistinct. namePrefix receives the operation
   * label, which may be null for commands, message receives the raw filter or pipeline, and text
   * receives the complete name built by buildMessage.
   */
  protected abstract MongoPayload createPayload(MongoThreadState state, MongoAccessors accessors, Object collection, String namePrefix, Object message,
      int type, String text);

  /**
   * Used by onBulkWrite with the list of write requests and a name ending in "bulk write
   * operation".
   */
  protected abstract MongoPayload createPayload(List message, MongoThreadState state, StringBuilder nameBuffer);

  /**
   * Returns null while the context is disabled, which is how each on-method that calls it skips
   * all work. The end-methods call getThreadState directly, so a payload started while enabled is
   * still finished if the context is turned off before the intercepted call returns.
   */
  protected MongoThreadState currentState() {
    if (contextImpl.isEnabled()) {
      return getThreadState();
    }
    return null;
  }

  /**
   * One MongoThreadState per thread and per probe instance, built lazily on the first get from
   * that thread. Because the ThreadLocal is an instance field, two probe instances never share
   * state.
   */
  private ThreadLocal<MongoThreadState> contextLocal = new ThreadLocal<MongoThreadState>() {
    protected MongoThreadState createState() {
      // MongoProbe.this hands the enclosing probe to the state, tying each per-thread state to its
      // owning probe.
      return new MongoThreadState(MongoProbe.this);
    }

    @Override
    protected MongoThreadState initialValue() {
      // Runs once per thread, on that thread's first get.
      return createState();
    }
  };

  /**
   * Never returns null, because the ThreadLocal builds a state on first access and nothing in this
   * class sets it to null. Callers that must honour the enabled flag go through currentState
   * instead.
   */
  public MongoThreadState getThreadState() {
    return contextLocal.get();
  }
  
  /**
   * Describes the probe as "MongoDB" with payloads, events and telemetry, and without a control
   * object view.
   */
  @Override
  public ProbeMetaData getMetaData() {
    // The result is cast to MetaDataImpl so the implementation-level calls below can be made on
    // it.
    MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData
        .create("MongoDB").payload(true).events(true).telemetry(true).controlObjectView(false);
    // Six names in TYPE_ order: "Query" is TYPE_QUERY (0), "Retrieve data" is TYPE_RETRIEVE (1),
    // and so on up to "Other" at TYPE_OTHER (5).
    metaData.customTypeNames("Query", "Retrieve data", "Update", "Insert", "Delete", "Other");
    addTelemetryMetrics(metaData);
    return metaData;
  }

  /**
   * Adds two metrics: an operation rate in per-second units under EXECUTED_OPS_KEY, and an average
   * execution time in microseconds under the key "at". Being protected, it can be overridden to
   * add or replace metrics.
   */
  protected void addTelemetryMetrics(MetaDataImpl metaData) {
    metaData.addCustomTelemetry("Executed Operations", Unit.PER_SECOND, 0, EXECUTED_OPS_KEY, true);
    metaData.addCustomTelemetry("Average Operation Execution Time", Unit.MICROSECONDS, 0, "at", true);
  }

  /**
   * Each entry names a driver class, a method name and a JVM descriptor; a name together with a
   * descriptor identifies exactly one overload. argumentIndices chooses which call arguments reach
   * the handler, and handler names the callback group. Many operations appear several times, for
   * classes in different driver packages or for overloads with an extra leading session parameter,
   * so that each of those layouts is covered.
   */
  public InterceptionMethod[] getInterceptionMethods() {
    // Every entry uses this same priority and mode 4, so the interception layer treats all listed
    // methods alike.
    int priority_inner = 24832;
    // Shared index array {0}. It selects the first argument, for methods whose filter, document or
    // list comes first in the parameter list.
    int[] firstArgument = {0};
    // Shared index array {1}. It serves the overloads whose first parameter is a ClientSession,
    // which moves the filter, document or list to the second position. Bulk writes whose list sits
    // behind one or two leading parameters build their own {1} or {2} arrays instead.
    int[] secondArgument = {1};
    // queryOp_0 groups the find entries, queryOp_1 the update and replace entries, queryOp_2 the
    // remove and delete entries, and queryOp_3 the count entries. findAndModify passes indices 0
    // and 3: the query and the boolean parameter of its descriptor.
    return new InterceptionMethod[] {
 
        new InterceptionSpec("com/mongodb/DBPort", "go", "(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;ZLcom/mongodb/DBDecoder;)Lcom/mongodb/Response;", priority_inner).argumentIndices(0, 1)
            .handler("go").mode(4),

        new InterceptionSpec("com/mongodb/DBPort", "call", "(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;Lcom/mongodb/DBDecoder;)Lcom/mongodb/Response;",
            priority_inner).argumentIndices(0, 1).handler("go")
            .mode(4),

        new InterceptionSpec("com.mongodb.DB", "command", "(Lcom/mongodb/DBObject;ILcom/mongodb/ReadPreference;Lcom/mongodb/DBEncoder;)Lcom/mongodb/CommandResult;",
            priority_inner).argumentIndices(firstArgument).handler("command")
            .mode(4),
            
        new InterceptionSpec("com.mongodb.connection.DefaultServerConnection", "command", "(Ljava/lang/String;Lorg/bson/BsonDocument;ZLorg/bson/FieldNameValidator;Lorg/bson/codecs/Decoder;)Ljava/lang/Object;",
            priority_inner).argumentIndices(new int[] {1}).handler("command")
            .mode(4),
            
        new InterceptionSpec("com.mongodb.connection.DefaultServerConnection", "command", "(Ljava/lang/String;Lorg/bson/BsonDocument;Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;Lcom/mongodb/session/SessionContext;ZLcom/mongodb/connection/SplittablePayload;Lorg/bson/FieldNameValidator;)Ljava/lang/Object;",
            priority_inner).argumentIndices(new int[] {1}).handler("command")
            .mode(4),    
    
        new InterceptionSpec("com.mongodb.internal.connection.DefaultServerConnection", "command", "(Ljava/lang/String;Lorg/bson/BsonDocument;Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;Lcom/mongodb/session/SessionContext;ZLcom/mongodb/connection/SplittablePayload;Lorg/bson/FieldNameValidator;)Ljava/lang/Object;",
            priority_inner).argumentIndices(new int[] {1}).handler("command")
            .mode(4),  
            
        new InterceptionSpec("com.mongodb.internal.connection.DefaultServerConnection", "command", "(Ljava/lang/String;Lorg/bson/BsonDocument;Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;Lcom/mongodb/internal/session/SessionContext;ZLcom/mongodb/internal/connection/SplittablePayload;Lorg/bson/FieldNameValidator;)Ljava/lang/Object;",
            priority_inner).argumentIndices(new int[] {1}).handler("command")
            .mode(4),
            
        new InterceptionSpec("com.mongodb.operation.QueryBatchCursor", "getMore", "()V", priority_inner).handler("retrieve")
            .mode(4),  
    
        new InterceptionSpec("com.mongodb.internal.operation.QueryBatchCursor", "getMore", "()V", priority_inner).handler("retrieve")
            .mode(4),      
            
        new InterceptionSpec("com.mongodb.DBApiLayer$MyCollection", "__find", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Ljava/util/Iterator;",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_0").mode(4), 
            
        new InterceptionSpec("com.mongodb.DBCollectionImpl", "find", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Lcom/mongodb/QueryResultIterator;",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_0").mode(4),
            
        new InterceptionSpec("com.mongodb.operation.FindOperation", "execute", "(Lcom/mongodb/binding/ReadBinding;)Lcom/mongodb/operation/BatchCursor;", priority_inner).handler("find_0")
            .mode(4),
            
        new InterceptionSpec("com.mongodb.internal.operation.FindOperation", "execute", "(Lcom/mongodb/internal/binding/ReadBinding;)Lcom/mongodb/internal/operation/BatchCursor;", priority_inner).handler("find_0")
            .mode(4),

            
        new InterceptionSpec("com.mongodb.DBApiLayer$MyCollection", "update", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_1").mode(4),
    
        new InterceptionSpec("com.mongodb.DBCollectionImpl", "update", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_1").mode(4),        
            
        new InterceptionSpec("com.mongodb.DBCollection", "update", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",       
            priority_inner).argumentIndices(firstArgument).handler("queryOp_1").mode(4),  
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "updateOne", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_1").mode(4),
        
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "updateMany", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_1").mode(4),
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "updateOne", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
            priority_inner).argumentIndices(secondArgument).handler("queryOp_1").mode(4),
        
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "updateMany", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
            priority_inner).argumentIndices(secondArgument).handler("queryOp_1").mode(4),
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeUpdate", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;",
            priority_inner).argumentIndices(secondArgument).handler("queryOp_1").mode(4),
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeUpdate", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;",
            priority_inner).argumentIndices(secondArgument).handler("queryOp_1").mode(4),  
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeUpdate", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;",
            priority_inner).argumentIndices(secondArgument).handler("queryOp_1").mode(4),
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "replaceOne", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_1").mode(4),
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "replaceOne", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
            priority_inner).argumentIndices(secondArgument).handler("queryOp_1").mode(4),
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeReplaceOne", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;)Lcom/mongodb/client/result/UpdateResult;",
            priority_inner).argumentIndices(secondArgument).handler("queryOp_1").mode(4), 
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeReplaceOne", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;)Lcom/mongodb/client/result/UpdateResult;",
            priority_inner).argumentIndices(secondArgument).handler("queryOp_1").mode(4),  

            
        new InterceptionSpec("com.mongodb.DBApiLayer$MyCollection", "remove", "(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_2").mode(4),
    
        new InterceptionSpec("com.mongodb.DBCollectionImpl", "remove", "(Lcom/mongodb/DBObject;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_2").mode(4),     
            
        new InterceptionSpec("com.mongodb.DBCollection", "remove", "(Lcom/mongodb/DBObject;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",    
            priority_inner).argumentIndices(firstArgument).handler("queryOp_2").mode(4),  
      
        new InterceptionSpec("com.mongodb.DBCollection", "remove", "(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_2").mode(4),
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "deleteOne", "(Lorg/bson/conversions/Bson;)Lcom/mongodb/client/result/DeleteResult;",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_2").mode(4),
        
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "deleteMany", "(Lorg/bson/conversions/Bson;)Lcom/mongodb/client/result/DeleteResult;",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_2").mode(4),    
        
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "deleteOne", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_2").mode(4),
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "deleteMany", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_2").mode(4),        
        
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "deleteOne", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
            priority_inner).argumentIndices(secondArgument).handler("queryOp_2").mode(4), 
        
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "deleteMany", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
            priority_inner).argumentIndices(secondArgument).handler("queryOp_2").mode(4),   
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeDelete", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Z)Lcom/mongodb/client/result/DeleteResult;",
            priority_inner).argumentIndices(secondArgument).handler("queryOp_2").mode(4),  
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeDelete", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Z)Lcom/mongodb/client/result/DeleteResult;",
            priority_inner).argumentIndices(secondArgument).handler("queryOp_2").mode(4),            
                   
            
        new InterceptionSpec("com.mongodb.DBCollection", "getCount", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;)J",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_3").mode(4),
    
        new InterceptionSpec("com.mongodb.DBCollection", "getCount", "(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionCountOptions;)J",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_3").mode(4),
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "count",
            "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
            priority_inner).argumentIndices(firstArgument).handler("queryOp_3").mode(4),
        
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "count",
            "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
            priority_inner).argumentIndices(secondArgument).handler("queryOp_3").mode(4),
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeCount", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
            priority_inner).argumentIndices(secondArgument).handler("queryOp_3").mode(4),
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeCount", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/internal/client/model/CountStrategy;)J",
            priority_inner).argumentIndices(secondArgument).handler("queryOp_3").mode(4),  
            

        new InterceptionSpec("com.mongodb.DBCollection", "findAndModify",
            "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZLcom/mongodb/DBObject;ZZ)Lcom/mongodb/DBObject;", priority_inner)
                .argumentIndices(0, 3).handler("findAndModify").mode(4),

        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;",
            priority_inner).argumentIndices(firstArgument).handler("findOneAndUpdate").mode(4),
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "findOneAndReplace", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
            priority_inner).argumentIndices(firstArgument).handler("findOneAndReplace").mode(4),
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "findOneAndDelete", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
            priority_inner).argumentIndices(firstArgument).handler("findOneAndDelete").mode(4),  
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "findOneAndUpdate", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;",
            priority_inner).argumentIndices(secondArgument).handler("findOneAndUpdate").mode(4),
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "findOneAndReplace", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
            priority_inner).argumentIndices(secondArgument).handler("findOneAndReplace").mode(4),
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "findOneAndDelete", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
            priority_inner).argumentIndices(secondArgument).handler("findOneAndDelete").mode(4), 
          
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeFindOneAndUpdate", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;",
            priority_inner).argumentIndices(secondArgument).handler("findOneAndUpdate").mode(4),
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeFindOneAndReplace", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
            priority_inner).argumentIndices(secondArgument).handler("findOneAndReplace").mode(4),
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeFindOneAndDelete", "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
            priority_inner).argumentIndices(secondArgument).handler("findOneAndDelete").mode(4),   
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeFindOneAndUpdate", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;",
            priority_inner).argumentIndices(secondArgument).handler("findOneAndUpdate").mode(4),
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeFindOneAndReplace", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
            priority_inner).argumentIndices(secondArgument).handler("findOneAndReplace").mode(4),
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeFindOneAndDelete", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
            priority_inner).argumentIndices(secondArgument).handler("findOneAndDelete").mode(4),   
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeFindOneAndUpdate", "(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;",
            priority_inner).argumentIndices(secondArgument).handler("findOneAndUpdate").mode(4),
          
            
        new InterceptionSpec("com.mongodb.DBCollection", "mapReduce", "(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;", priority_inner).argumentIndices(firstArgument)
            .handler("mapReduce").mode(4),

        new InterceptionSpec("com.mongodb.DBCollection", "mapReduce", "(Lcom/mongodb/DBObject;)Lcom/mongodb/MapReduceOutput;", priority_inner).argumentIndices(firstArgument)
            .handler("mapReduce").mode(4),

        new InterceptionSpec("com.mongodb.MapReduceIterableImpl", "iterator", "()Lcom/mongodb/client/MongoCursor;", priority_inner).handler("mapReduceIterator")
            .mode(4),
            
        new InterceptionSpec("com.mongodb.MapReduceIterableImpl", "forEach", "(Lcom/mongodb/Block;)V", priority_inner).handler("mapReduceIterator")
            .mode(4),
    
        new InterceptionSpec("com.mongodb.DistinctIterableImpl", "iterator", "()Lcom/mongodb/client/MongoCursor;", priority_inner).handler("distinctIterator")
            .mode(4),
            
        new InterceptionSpec("com.mongodb.DistinctIterableImpl", "forEach", "(Lcom/mongodb/Block;)V", priority_inner).handler("distinctIterator")
            .mode(4),
    
        new InterceptionSpec("com.mongodb.MongoIterableImpl", "iterator", "()Lcom/mongodb/client/MongoCursor;", priority_inner).handler("mongoIterableImpl")
            .mode(4),
            
        new InterceptionSpec("com.mongodb.client.internal.MongoIterableImpl", "iterator", "()Lcom/mongodb/client/MongoCursor;", priority_inner).handler("mongoIterableImpl")
            .mode(4),
            
        new InterceptionSpec("com.mongodb.DBCollection", "group", "(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;",
            priority_inner).argumentIndices(firstArgument).handler("group").mode(4),

        new InterceptionSpec("com.mongodb.DBCollection", "group", "(Lcom/mongodb/DBObject;)Lcom/mongodb/DBObject;", priority_inner).argumentIndices(firstArgument).handler("group")
            .mode(4),

        new InterceptionSpec("com.mongodb.DBApiLayer$MyCollection", "insert",
            "(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", priority_inner).argumentIndices(firstArgument)
                .handler("insert").mode(4),
                

        new InterceptionSpec("com.mongodb.DBCollectionImpl", "insert",
            "(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", priority_inner).argumentIndices(firstArgument)
                .handler("insert").mode(4),
                
        new InterceptionSpec("com.mongodb.DBCollection", "insert", "(Ljava/util/List;Lcom/mongodb/InsertOptions;)Lcom/mongodb/WriteResult;", priority_inner)
            .argumentIndices(firstArgument).handler("insert").mode(4),
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "insertMany", "(Ljava/util/List;)V", priority_inner)
            .argumentIndices(firstArgument).handler("insert").mode(4),
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "insertOne", "(Ljava/lang/Object;)V", priority_inner)
            .argumentIndices(firstArgument).handler("insert").mode(4),
        
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "insertMany", "(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V", priority_inner)
            .argumentIndices(firstArgument).handler("insert").mode(4),
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "insertOne", "(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V", priority_inner)
            .argumentIndices(firstArgument).handler("insert").mode(4),
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "insertMany", "(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V", priority_inner)
            .argumentIndices(secondArgument).handler("insert").mode(4),
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "insertOne", "(Lcom/mongodb/session/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V", priority_inner)
            .argumentIndices(secondArgument).handler("insert").mode(4),      
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeInsertMany", "(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V", priority_inner)
            .argumentIndices(secondArgument).handler("insert").mode(4),
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeInsertOne", "(Lcom/mongodb/session/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V", priority_inner)
            .argumentIndices(secondArgument).handler("insert").mode(4),   
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeInsertMany", "(Lcom/mongodb/client/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V", priority_inner)
            .argumentIndices(secondArgument).handler("insert").mode(4),
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeInsertOne", "(Lcom/mongodb/client/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V", priority_inner)
            .argumentIndices(secondArgument).handler("insert").mode(4),  
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeInsertMany", "(Lcom/mongodb/client/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)Lcom/mongodb/client/result/InsertManyResult;", priority_inner)
            .argumentIndices(secondArgument).handler("insert").mode(4),
 
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeInsertOne", "(Lcom/mongodb/client/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)Lcom/mongodb/client/result/InsertOneResult;", priority_inner)
            .argumentIndices(secondArgument).handler("insert").mode(4),
            
        new InterceptionSpec("com.mongodb.DBCollection", "aggregate", "(Ljava/util/List;Lcom/mongodb/ReadPreference;)Lcom/mongodb/AggregationOutput;",
            priority_inner).argumentIndices(firstArgument).handler("aggregate").mode(4),

        new InterceptionSpec("com.mongodb.DBCollectionImpl", "aggregate",
            "(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;", priority_inner).argumentIndices(firstArgument)
                .handler("aggregate").mode(4),

        new InterceptionSpec("com.mongodb.DBCollection", "aggregate",
            "(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;", priority_inner).argumentIndices(firstArgument)
                .handler("aggregate").mode(4),  
                

        new InterceptionSpec("com.mongodb.DBCollectionImpl", "executeBulkWriteOperation",
            "(ZLjava/util/List;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/BulkWriteResult;", priority_inner) 
                .argumentIndices(new int[] {1}).handler("bulk").mode(4),      

        new InterceptionSpec("com.mongodb.DBCollection", "executeBulkWriteOperation", "(ZLjava/util/List;Lcom/mongodb/WriteConcern;)Lcom/mongodb/BulkWriteResult;",
            priority_inner).argumentIndices(new int[] {1}).handler("bulk").mode(4),  

        new InterceptionSpec("com.mongodb.DBCollection", "executeBulkWriteOperation", "(ZLjava/lang/Boolean;Ljava/util/List;Lcom/mongodb/WriteConcern;)Lcom/mongodb/BulkWriteResult;",
            priority_inner).argumentIndices(new int[] {2}).handler("bulk").mode(4),   
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "bulkWrite", "(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;",
            priority_inner).argumentIndices(firstArgument).handler("bulk").mode(4),  
            
        new InterceptionSpec("com.mongodb.MongoCollectionImpl", "bulkWrite", "(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;",
            priority_inner).argumentIndices(secondArgument).handler("bulk").mode(4),  
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeBulkWrite", "(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;",
            priority_inner).argumentIndices(secondArgument).handler("bulk").mode(4),                  
            
        new InterceptionSpec("com.mongodb.client.internal.MongoCollectionImpl", "executeBulkWrite", "(Lcom/mongodb/client/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;",
            priority_inner).argumentIndices(secondArgument).handler("bulk").mode(4),      
            
                
    };

  }

  /**
   * Handles an intercepted message-level call. It reads the message's op code and query through
   * reflection, maps the code to a TYPE_ value and starts a payload named after the collection.
   * Nothing happens when the context is disabled, db is null or the state refuses recording.
   */
  public void onQuery(Class thisClass, OperationArgs opa, Object db, Object query, Object collection) {
    MongoThreadState state = currentState();
    if (state != null && db != null) {
      if (state.canRecord()) {
        MongoAccessors accessors = state.getAccessors(opa);
        
        Object opCode = accessors.getOpCode(query);
        Object payload = accessors.getQueryValue(query);
        // For example, an op code whose getValue is 2004 becomes TYPE_QUERY and one of 2006
        // becomes TYPE_DELETE. A null op code, or a null value, gives TYPE_OTHER.
        int type = mapEventType(accessors, opCode);
        
        // In this class isPayloadEnabled returns false, so the name starts empty. An override
        // returning true puts the event type's prefix in front of the namespace.
        StringBuilder nameBuilder = isPayloadEnabled() ? new StringBuilder(metaData.getEventMetaData().getTypePrefix(type)) : new StringBuilder();
        // Adds "[name] " for the collection, or "[<unknown>] " when no name can be read.
        appendNamespace(accessors, collection, nameBuilder);
        MongoPayload customPayload = createPayload(state, payload, nameBuilder, type);
        // The payload is handed to ProbeHandler.fillTimingAndId together with the call context.
        // endQuery later finishes it through finishRecording.
        ProbeHandler.fillTimingAndId(contextImpl, customPayload);
      }
    }

  }

  /**
   * Reads the state without the enabled check, so it still runs if the context was disabled during
   * the call. finishRecording does nothing when no payload is popped.
   */
  public void endQuery(Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }

  /**
   * Commands are named against the fixed namespace "$cmd" with no label. This puts buildMessage
   * into sparse mode, where the integers 0, 1 and -1 stay visible. Because the namespace is a
   * non-null String, only the enabled flag and canRecord can stop recording here.
   */
  public void onCommand(Class thisClass, OperationArgs opa, Object db, Object query) {
    MongoThreadState state = currentState();
    if (state != null) {
      MongoAccessors accessors = state.getAccessors(opa);
      traceOperation(state, accessors, "$cmd", null, query, TYPE_QUERY);
    }
  }

  public void endCommand(Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }
  
  /**
   * Returns false here, so every name built in this class starts without a type prefix. A subclass
   * returning true makes each name begin with the prefix for its event type.
   */
  protected boolean isPayloadEnabled() {
    return false;
  }

  /**
   * Older driver path. The event is named after db's collection, and the raw query goes to
   * createPayload without being formatted. When prefixes are enabled, the name starts with the
   * TYPE_INSERT prefix.
   */
  public void onLegacyQuery(Class thisClass, OperationArgs opa, Object db, Object query) {
    MongoThreadState state = currentState();
    if (state != null && db != null) {
      if (state.canRecord()) {
        StringBuilder nameBuilder = isPayloadEnabled() ? new StringBuilder(metaData.getEventMetaData().getTypePrefix(TYPE_INSERT)) : new StringBuilder();
        MongoAccessors accessors = state.getAccessors(opa);
        appendNamespace(accessors, db, nameBuilder);
        MongoPayload customPayload = createPayload(query, state, nameBuilder);
        ProbeHandler.fillTimingAndId(contextImpl, customPayload);
      }
    }
  }

  public void endLegacyQuery(Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }

  /**
   * type chooses both the label and the event type. For example, 0 gives "find" as TYPE_QUERY, 1
   * gives no label as TYPE_UPDATE, 2 gives no label as TYPE_DELETE, and 3 gives "count" as
   * TYPE_QUERY.
   */
  public void onOperation(int type, Class thisClass, OperationArgs opa, Object db, Object query) {
    MongoThreadState state = currentState();
    if (state != null) {
      MongoAccessors accessors = state.getAccessors(opa);
      traceOperation(state, accessors, db, getOperationName(type), query, mapOperationKind(type));
    }
  }

  public void endOperation(int type, Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }

  /**
   * Same as onOperation, except that the collection and filter come from the operation object's
   * getNamespace and getFilter methods. A null namespace gives traceOperation no target, so
   * nothing is recorded.
   */
  public void onOperationWithName(int type, Class thisClass, OperationArgs opa, Object operation) {
    MongoThreadState state = currentState();
    if (state != null) {
      MongoAccessors accessors = state.getAccessors(opa);
      String collection = accessors.getNamespaceViaGetter(operation);
      Object queryValue = accessors.getFilterValue(operation);
      traceOperation(state, accessors, collection, getOperationName(type), queryValue, mapOperationKind(type));
    }
  }

  public void endOperationWithName(int type, Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }

  /**
   * remove chooses between TYPE_DELETE and TYPE_UPDATE, so this one intercepted method can report
   * either kind.
   */
  public void onFindAndModify(Class thisClass, OperationArgs opa, Object db, Object query, boolean remove) {
    MongoThreadState state = currentState();
    if (state != null) {
      MongoAccessors accessors = state.getAccessors(opa);
      traceOperation(state, accessors, db, "findAndModify", query, remove ? TYPE_DELETE : TYPE_UPDATE);
    }
  }

  public void endFindAndModify(Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }

  /**
   * The three find-one-and variants follow one pattern and differ only in label and type. Update
   * and replace report TYPE_UPDATE, and delete reports TYPE_DELETE.
   */
  public void onFindOneAndUpdate(Class thisClass, OperationArgs opa, Object collection, Object queryValue) {
    MongoThreadState state = currentState();
    if (state != null) {
      MongoAccessors accessors = state.getAccessors(opa);
      traceOperation(state, accessors, collection, "findOneAndUpdate", queryValue, TYPE_UPDATE);
    }
  }

  public void endFindOneAndUpdate(Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }
  
  public void onFindOneAndReplace(Class thisClass, OperationArgs opa, Object collection, Object queryValue) {
    MongoThreadState state = currentState();
    if (state != null) {
      MongoAccessors accessors = state.getAccessors(opa);
      traceOperation(state, accessors, collection, "findOneAndReplace", queryValue, TYPE_UPDATE);
    }
  }

  public void endFindOneAndReplace(Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }
  
  public void onFindOneAndDelete(Class thisClass, OperationArgs opa, Object collection, Object queryValue) {
    MongoThreadState state = currentState();
    if (state != null) {
      MongoAccessors accessors = state.getAccessors(opa);
      traceOperation(state, accessors, collection, "findOneAndDelete", queryValue, TYPE_DELETE);
    }
  }

  public void endFindOneAndDelete(Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }

  /**
   * command may be a Map, whose "query" entry is used, or a command object whose getQuery method
   * supplies the filter. A Map without that key gives a null filter, which buildMessage prints as
   * {}.
   */
  public void onMapReduce(Class thisClass, OperationArgs opa, Object db, Object command) {
    MongoThreadState state = currentState();
    if (state != null) {
      MongoAccessors accessors = state.getAccessors(opa);
      Object query;
      if (command instanceof Map) {
        query = ((Map) command).get("query");
      }
      else {
        query = accessors.getQueryValue2(command);
      }
  
      traceOperation(state, accessors, db, "mapReduce", query, TYPE_QUERY);
    }
  }

  public void endMapReduce(Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }

  /**
   * Entry point for map-reduce iterables intercepted on their own handler. onIterable reaches the
   * same tracing through a class-name check.
   */
  public void onMapReduceIterator(Class thisClass, OperationArgs opa, Object obj) {
    MongoThreadState state = currentState();
    if (state != null) {
      traceMapReduce(state, opa, obj);
    }
  }

  public void endMapReduceIterator(Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }

  /**
   * Reads the iterable's namespace and filter fields. When getNamespace yields null, nothing is
   * recorded.
   */
  private void traceMapReduce(MongoThreadState state, OperationArgs opa, Object obj) {

    if (obj != null) {
      if (state.canRecord()) {
        MongoAccessors accessors = state.getAccessors(opa);
        String collection = accessors.getNamespace(obj);

        if (collection == null) {
          return;
        }

        Object queryValue = accessors.getFilter(obj);
        String message = "mapReduce";
        int type = TYPE_QUERY;
        // The label is always "mapReduce" and the type TYPE_QUERY. Passing formattedBSON as false
        // lets a Map filter be masked by appendMap.
        MongoPayload customPayload = createPayload(state, accessors, collection, message, queryValue, type, buildMessage(accessors, collection, message, queryValue, type, false));
        ProbeHandler.fillTimingAndId(contextImpl, customPayload);
      }
    }
  }

  /**
   * Entry point for distinct iterables. It shares traceDistinct with onIterable.
   */
  public void onDistinct(Class thisClass, OperationArgs opa, Object obj) {
    MongoThreadState state = currentState();
    if (state != null) {
      traceDistinct(state, opa, obj);
    }
  }

  public void endDistinct(Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }

  private void traceDistinct(MongoThreadState state, OperationArgs opa, Object obj) {

    if (obj != null) {
      if (state.canRecord()) {
        MongoAccessors accessors = state.getAccessors(opa);
        // Uses getCommandTarget rather than a plain namespace read, so an iterable without its own
        // namespace field can still be resolved through the nested operations fields.
        String collection = accessors.getCommandTarget(obj);

        if (collection == null) {
          return;
        }

        Object queryValue = accessors.getQueryFilter(obj);
        int type = TYPE_QUERY;
        // A null field name leaves the label as plain "distinct".
        String key = accessors.getFieldName(obj);

        String message;

        // For example, fieldName "status" on collection orders with no filter gives the label
        // "distinct status" and the name "[orders] distinct status {}".
        if (key != null) {
          message = "distinct " + key;

        }
        else {
          message = "distinct";
        }

        MongoPayload customPayload = createPayload(state, accessors, collection, message, queryValue, type, buildMessage(accessors, collection, message, queryValue, type, false));
        ProbeHandler.fillTimingAndId(contextImpl, customPayload);
      }
    }
  }

  /**
   * Dispatches on the runtime class-name suffix because one handler receives several iterable
   * classes. Map-reduce and distinct iterables are traced. Any other non-null iterable only sets
   * skipRecording, so endIterable knows no payload was started.
   */
  public void onIterable(Class thisClass, OperationArgs opa, Object obj) {
    MongoThreadState state = currentState();
    if (state != null) {
      if (obj != null) {
        String className = obj.getClass().getName();
        if (className.endsWith("MapReduceIterableImpl")) {
          traceMapReduce(state, opa, obj);
        }
        else if (className.endsWith("DistinctIterableImpl")) {
          traceDistinct(state, opa, obj);
        }
        else {
          state.skipRecording = true;
        }
      }

    }
  }

  /**
   * Clears the flag before deciding, so a skipped call never carries over to the next iterable on
   * this thread. When the flag was set, it skips finishRecording so that no payload is popped for
   * a call that started none.
   */
  public void endIterable(Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    boolean skip = state.skipRecording;
    state.skipRecording = false;
    if (!skip) {
      finishRecording(state);
    }

  }

  /**
   * group may be a Map, read through its "key" entry, or a command object whose keys field is
   * read. The result is masked like any other filter.
   */
  public void onGroup(Class thisClass, OperationArgs opa, Object collection, Object group) {
    MongoThreadState state = currentState();
    if (state != null) {
      MongoAccessors accessors = state.getAccessors(opa);
      Object queryValue;
      if (group instanceof Map) {
        queryValue = ((Map) group).get("key");
      }
      else {
        queryValue = accessors.getKeys(group);
      }
  
      traceOperation(state, accessors, collection, "group", queryValue, TYPE_QUERY);
    }
  }

  public void endGroup(Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }

  /**
   * The pipeline list is printed as a bracketed list of stages. For example, Map stages give
   * "[orders] aggregate [{$match: {status: ?}}, {$limit: ?}]".
   */
  public void onAggregate(Class thisClass, OperationArgs opa, Object db, Object pipeline) {

    MongoThreadState state = getThreadState();
    if (state != null) {
      MongoAccessors accessors = state.getAccessors(opa);
      traceOperation(state, accessors, db, "aggregate", pipeline, TYPE_QUERY);
    }

  }

  public void endAggregate(Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }

  /**
   * The name is the namespace followed by fixed text, as in "[orders] bulk write operation". The
   * ops list is passed to createPayload unformatted.
   */
  public void onBulkWrite(Class thisClass, OperationArgs opa, Object db, List ops) {
    MongoThreadState state = currentState();

    if (state != null && db != null) {
      if (state.canRecord()) {
        StringBuilder nameBuilder = isPayloadEnabled() ? new StringBuilder(metaData.getEventMetaData().getTypePrefix(TYPE_INSERT)) : new StringBuilder();
        MongoAccessors accessors = state.getAccessors(opa);
        appendNamespace(accessors, db, nameBuilder);
        nameBuilder.append("bulk write operation");
        MongoPayload customPayload = createPayload(ops, state, nameBuilder);
        ProbeHandler.fillTimingAndId(contextImpl, customPayload);
      }
    }
  }

  public void endBulkWrite(Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }

  /**
   * Reads the namespace field of the operation object and starts a TYPE_RETRIEVE payload with no
   * query value, so these events are named only by collection.
   */
  public void onNamespaceOperation(Class thisClass, OperationArgs opa, Object operation) {
    MongoThreadState state = currentState();
    if (state != null && operation != null) {
      if (state.canRecord()) {
        MongoAccessors accessors = state.getAccessors(opa);
        String namespace = accessors.getNamespaceFromOperation(operation);

        StringBuilder nameBuilder = isPayloadEnabled() ? new StringBuilder(metaData.getEventMetaData().getTypePrefix(TYPE_RETRIEVE)) : new StringBuilder();
        appendNamespace(accessors, namespace, nameBuilder);
        MongoPayload customPayload = createPayload(state, null, nameBuilder, TYPE_RETRIEVE);
        ProbeHandler.fillTimingAndId(contextImpl, customPayload);
      }
    }

  }

  public void endNamespaceOperation(Class thisClass, OperationArgs opa) {
    MongoThreadState state = getThreadState();
    finishRecording(state);
  }

  /**
   * Pops the current payload from the thread state. The time is computed before onEventFinished,
   * so both the hook and recordEvent see the final duration. When the pop yields null, the call
   * has no effect.
   */
  private void finishRecording(MongoThreadState state) {
    MongoPayload payload = state.popPayload(this);

    if (payload != null) {
      payload.calculateTime(contextImpl);
      onEventFinished(state, payload);
      recordEvent(state, payload);
    }
  }

  /**
   * Hook with an empty body. It runs after the time is computed and before recordEvent, and an
   * override can add data to the payload.
   */
  protected void onEventFinished(MongoThreadState threadState, MongoPayload payload) {
  }

  /**
   * Receives each finished payload with its time already computed. The subclass decides what is
   * reported.
   */
  protected abstract void recordEvent(MongoThreadState state, MongoPayload payload);

  /**
   * Maps the onOperation type argument to a label: 0 is "find", 3 is "count", and any other value
   * gives null, which leaves the event name without a label.
   */
  protected String getOperationName(int type) {
    switch (type) {
    case 0:
      return "find";
    case 3:
      return "count";
    }

    return null;
  }

  /**
   * Maps the same argument to an event type: 1 to TYPE_UPDATE, 2 to TYPE_DELETE, and every other
   * value, including 0 and 3, to TYPE_QUERY.
   */
  protected int mapOperationKind(int type) {

    switch (type) {
    case 1:
      return TYPE_UPDATE;
    case 2:
      return TYPE_DELETE;
    }

    return TYPE_QUERY;

  }

  /**
   * Common path for operations named by buildMessage. A null collection object records nothing,
   * and so does a state that refuses recording. The full text is built once here and passed along
   * with the label and the raw argument.
   */
  private void traceOperation(MongoThreadState state, MongoAccessors accessors, Object collObj, String namePrefix, Object argument, int type) {

    if (collObj != null) {
      if (state.canRecord()) {

        MongoPayload customPayload = createPayload(state, accessors, collObj, namePrefix, argument, type,
            buildMessage(accessors, collObj, namePrefix, argument, type, false));
        ProbeHandler.fillTimingAndId(contextImpl, customPayload);
      }
    }
  }
  
  /**
   * Builds "[collection] label argument". For collection users, label "find" and {age: 30, active:
   * 1}, the result is "[users] find {age: ?, active: ?}". For "$cmd" with {count: "users", query:
   * {x: 1}}, the result is "[$cmd] {count: ?, query: {x: 1}}".
   */
  protected String buildMessage(MongoAccessors accessors, Object collObj, String namePrefix, Object argument, int type,
      boolean formattedBSON) {
    StringBuilder nameBuilder = isPayloadEnabled() ? new StringBuilder(metaData.getEventMetaData().getTypePrefix(type)) : new StringBuilder();
    String collName = appendNamespace(accessors, collObj, nameBuilder);

    // collName is never null here, because appendNamespace substitutes "<unknown>". The "$cmd"
    // namespace and any collection starting with "system." switch to sparse mode.
    boolean sparseMode = collName.equals("$cmd") || collName.startsWith("system.");
    
    String operationName;
    if (sparseMode) {
      // Dropping the label also hands appendMap a null root expression, which is what lets 0, 1
      // and -1 show through.
      operationName = null;
    }
    else {
      operationName = namePrefix;
    }

    if (operationName != null) {
      nameBuilder.append(operationName).append(" ");
    }

    // A List argument, such as a pipeline or a batch of documents, is printed as [a, b], with each
    // element formatted on its own.
    if (argument instanceof List) {
      nameBuilder.append('[');
      boolean first = true;

      for (Object query : (List) argument) {
        if (first) {
          first = false;
        }
        else {
          nameBuilder.append(", ");
        }

        appendValue(operationName, query, formattedBSON, nameBuilder);
      }

      nameBuilder.append(']');
    }
    else {
      appendValue(operationName, argument, formattedBSON, nameBuilder);
    }
    
    return nameBuilder.toString();
    
  }

  /**
   * A Map is masked only when formattedBSON is false. Any other value uses its own toString, and
   * null prints as {}. Every caller in this class passes false.
   */
  private void appendValue(String operationName, Object argument, boolean formattedBSON, StringBuilder nameBuilder) {
    if (!formattedBSON && argument instanceof Map) {
      appendMap((Map) argument, operationName, nameBuilder);
    }
    else  {
      if (argument == null) {
        nameBuilder.append("{}");  
      }
      else {
        nameBuilder.append(argument);
      }
    }
  }

  /**
   * Writes the map as {k: v, ...} and recurses into nested maps. At every depth, leaf values
   * become ? unless rootExpression is null and the value is an Integer 0, 1 or -1. Keys are always
   * written as they are.
   */
  @SuppressWarnings("unchecked")
  private void appendMap(Map<?, ?> map, String rootExpression, StringBuilder nameBuilder) {
    nameBuilder.append("{");
    boolean first = true;
    for (Map.Entry<?, ?> entry: map.entrySet()) {
      if (!first) {
        nameBuilder.append(", ");
      }
      else {
        first = false;
      }
      
      nameBuilder.append(entry.getKey());
      nameBuilder.append(": ");
      
      Object value = entry.getValue();
      if (value instanceof Map) {
        appendMap((Map) value, rootExpression, nameBuilder);
      }
      else if (rootExpression == null && isSimpleValue(value)) {
        nameBuilder.append(value);
      }
      else {
        nameBuilder.append("?");
      }
    }

    nameBuilder.append("}");
  }

  /**
   * Only the Integer values 0, 1 and -1 count. A Long 1, a Boolean or a String never does, so such
   * values are always masked.
   */
  private boolean isSimpleValue(Object value) {
    if (value instanceof Integer) {
      Integer intValue = (Integer) value;
      if (intValue == 0 || intValue == 1 || intValue == -1) {
        return true;
      }
    }
    return false;
  }

  /**
   * A String is used as is. An object implementing accessors.interfaceName is asked for its
   * namespace's collection name, and any other object for its getName result. The method writes
   * "[name] " and returns the bare name, using "<unknown>" for both when nothing is found, so
   * callers can compare the result without a null check.
   */
  protected String appendNamespace(MongoAccessors accessors, Object collObj, StringBuilder nameBuilder) {
    String collName;
    nameBuilder.append("[");
    if (collObj instanceof String) {
      collName = (String) collObj;
    }
    else if (contextImpl.implementsInterface(collObj.getClass(), accessors.interfaceName)) {
      collName = accessors.getNamespaceViaGetter2(collObj);
    }
    else {
      collName = accessors.getName2(collObj);
    }

    if (collName != null) {
      nameBuilder.append(collName);
    }
    else {
      nameBuilder.append("<unknown>");
      collName = "<unknown>";
    }

    nameBuilder.append("] ");
    return collName;
  }

  /**
   * Reads the op code's integer through getValue. 2001, 2002, 2004, 2005 and 2006 map to update,
   * insert, query, retrieve and delete. 2003, any other value, and a missing code or value all
   * give TYPE_OTHER.
   */
  private int mapEventType(MongoAccessors accessors, Object opCode) {
    if (opCode == null) {
      return TYPE_OTHER;
    }

    Integer code = accessors.getValue(opCode);
    if (code == null) {
      return TYPE_OTHER;
    }

    switch (code) {
    case 2001:
      return TYPE_UPDATE;
    case 2002:
      return TYPE_INSERT;
    case 2004:
      return TYPE_QUERY;
    case 2005:
      return TYPE_RETRIEVE;
    case 2006:
      return TYPE_DELETE;
    default:
      return TYPE_OTHER;
    }
  }

  /**
   * ProbeBase applies the general settings first, then the payload switch is copied from the spec.
   * The cast throws ClassCastException unless the spec is a MongoProbeSpec.
   */
  @Override
  public void setConfiguration(ProbeSpec probeSpec, ProbeSettings confSettings, boolean isEnabledByListener) {
    super.setConfiguration(probeSpec, confSettings, isEnabledByListener);
    MongoProbeSpec mongoSpec = (MongoProbeSpec) probeSpec;
    payloadEnabled = mongoSpec.isPayloadEnabled();
  }


  /**
   * Event payload carrying the operation kind and an optional text. When metaData is non-null, the
   * description is the kind's type prefix followed by the name; otherwise it is the name alone.
   */
  protected static class MongoPayload extends BasePayloadInfo {

    private int operationKind;
    private String text;

    public MongoPayload(CallContext callContext, int operationKind, String name, String text,
        MetaDataImpl metaData) {
      super(callContext, metaData == null ? name : (metaData.getEventMetaData().getTypePrefix(operationKind) + name));
      this.operationKind = operationKind;
      this.text = text;
    }

    protected int getOpKind() {
      return operationKind;
    }

    /**
     * The same fixed value for every Mongo payload, whatever its operationKind.
     */
    @Override
    public int getType() {
      return -35;
    }

    /**
     * Returns the text only once. The field is cleared, so a second call returns null and the
     * string can be collected.
     */
    public String consumeText() {
      String result = text;
      text = null;
      return result;
    }

    /**
     * Overwrites the kind, text and description so that one instance can describe a new call, then
     * returns this for chaining. The prefix rule matches the constructor.
     */
    public MongoPayload reuse(CallContext callContext, int operationKind,
        String name, String text, MetaDataImpl metaData) {
      this.operationKind = operationKind;
      this.text = text;
      setDescription(callContext, metaData == null ? name : (metaData.getEventMetaData().getTypePrefix(operationKind) + name));
      return this;
    }
  }

  /**
   * Reflection helpers that read driver objects without compile-time driver types. Each member
   * starts as UNRESOLVED_METHOD or UNRESOLVED_FIELD and is replaced by what resolveMethod or
   * resolveField returns on first use, so later calls reuse that result.
   */
  public static class MongoAccessors extends ReflectionAccessor {

    Method opCodeMethod = UNRESOLVED_METHOD;
    Method valueMethod = UNRESOLVED_METHOD;
    Method nameMethod = UNRESOLVED_METHOD;
    Method queryMethod = UNRESOLVED_METHOD;
    Method queryFilterMethod = UNRESOLVED_METHOD;
    Method filterMethod = UNRESOLVED_METHOD;
    Method namespaceMethod = UNRESOLVED_METHOD;
    Method collectionNameMethod = UNRESOLVED_METHOD;
    Method namespaceGetterMethod = UNRESOLVED_METHOD;

    /**
     * Fields read by name. namespaceField to namespaceField4, the two filter fields and the two
     * operations fields are distinct caches for the same names, read from different object types.
     */
    Field keysField = UNRESOLVED_FIELD;
    Field filterField = UNRESOLVED_FIELD;
    Field namespaceField = UNRESOLVED_FIELD;
    Field namespaceField2 = UNRESOLVED_FIELD;
    Field filterField2 = UNRESOLVED_FIELD;
    Field namespaceField3 = UNRESOLVED_FIELD;
    Field fieldNameField = UNRESOLVED_FIELD;
    Field operationsField = UNRESOLVED_FIELD;
    Field operationsField2 = UNRESOLVED_FIELD;
    Field namespaceField4 = UNRESOLVED_FIELD;

    /**
     * appendNamespace tests this interface with implementsInterface to decide between reading the
     * collection through getNamespace and reading it through getName.
     */
    final String interfaceName;

    public MongoAccessors(String interfaceName) {
      this.interfaceName = interfaceName;
    }

    /**
     * Reads the filter field of a map-reduce iterable, using its own cache separate from
     * getQueryFilter.
     */
    public Object getFilter(Object mapRedIterator) {
      filterField = resolveField(filterField, mapRedIterator.getClass(), "filter");
      return readField(false, filterField, mapRedIterator);
    }

    /**
     * Reads the namespace field and turns it into a collection name through getCollectionName. A
     * null namespace gives null.
     */
    public String getNamespace(Object mapRedIterator) {
      namespaceField = resolveField(namespaceField, mapRedIterator.getClass(), "namespace");
      Object namespace = readField(false, namespaceField, mapRedIterator);
      if (namespace != null) {
        return getCollectionName(namespace);
      }
      else {
        return null;
      }
    }

    /**
     * Reads the filter field of a distinct iterable. It is kept apart from getFilter so each cache
     * holds the member for its own iterable class.
     */
    public Object getQueryFilter(Object distinctIterator) {
      filterField2 = resolveField(filterField2, distinctIterator.getClass(), "filter");
      return readField(false, filterField2, distinctIterator);
    }

    /**
     * Last step of the operations chain. The namespace found there is turned into a collection
     * name, or null.
     */
    protected String getNamespaceFromField(Object distinctIterator) {
      namespaceField4 = resolveField(namespaceField4, distinctIterator.getClass(), "namespace");
      Object namespace = readField(false, namespaceField4, distinctIterator);
      if (namespace != null) {
        return getCollectionName(namespace);
      }
      else {
        return null;
      }
    }

    /**
     * Second step of the fallback chain. It reads operations from the object that
     * getOperationTarget found, then reads that object's namespace.
     */
    private String getOperationNamespace(Object obj) {

      operationsField2 = resolveField(operationsField2, obj.getClass(), "operations");
      Object subObj = readField(false, operationsField2, obj);
      if (subObj != null) {
        return getNamespaceFromField(subObj);
      }
      else {
        return null;
      }
    }

    /**
     * First step of the fallback chain. For an object graph
     * iterable.operations.operations.namespace, the chain returns that namespace's collection
     * name. A null at any step returns null.
     */
    private String getOperationTarget(Object distinctIterator) {

      operationsField = resolveField(operationsField, distinctIterator.getClass(), "operations");
      Object obj = readField(false, operationsField, distinctIterator);
      if (obj != null) {
        return getOperationNamespace(obj);
      }
      else {
        return null;
      }
    }

    /**
     * Prefers a direct namespace field. A null namespaceField3 means resolveField returned null on
     * an earlier call, so the method goes straight to the operations chain without looking again.
     * If resolution fails now, it falls back the same way.
     */
    public String getCommandTarget(Object command) {
      if (namespaceField3 == null) {
        return getOperationTarget(command);
      }

      namespaceField3 = resolveField(namespaceField3, command.getClass(), "namespace");
      if (namespaceField3 == null) {
        return getOperationTarget(command);
      }

      Object collNamespace = readField(false, namespaceField3, command);
      if (collNamespace != null) {
        return getCollectionName(collNamespace);
      }
      else {
        return null;
      }
    }

    /**
     * The field value is cast to String. It supplies the key that traceDistinct appends to
     * "distinct".
     */
    public String getFieldName(Object distinctIterator) {
      fieldNameField = resolveField(fieldNameField, distinctIterator.getClass(), "fieldName");
      return (String) readField(false, fieldNameField, distinctIterator);
    }

    /**
     * Uses its own cache for getNamespace on the operation objects passed by onOperationWithName.
     * getNamespaceViaGetter2 keeps a separate one for the collection objects passed by
     * appendNamespace.
     */
    public String getNamespaceViaGetter(Object obj) {
      namespaceMethod = resolveMethod(namespaceMethod, obj.getClass(), "getNamespace");
      Object namespace = invokeMethod(false, namespaceMethod, obj);
      if (namespace != null) {
        return getCollectionName(namespace);
      }
      else {
        return null;
      }
    }

    public String getNamespaceViaGetter2(Object obj) {
      namespaceGetterMethod = resolveMethod(namespaceGetterMethod, obj.getClass(), "getNamespace");
      Object namespace = invokeMethod(false, namespaceGetterMethod, obj);
      if (namespace != null) {
        return getCollectionName(namespace);
      }
      else {
        return null;
      }
    }

    /**
     * Calls getCollectionName on the namespace object and converts the result with toString. It
     * returns null when that call yields null.
     */
    public String getCollectionName(Object namespace) {
      collectionNameMethod = resolveMethod(collectionNameMethod, namespace.getClass(), "getCollectionName");
      Object nameObj = invokeMethod(false, collectionNameMethod, namespace);
      if (nameObj != null) {
        return nameObj.toString();
      }
      else {
        return null;
      }
    }

    public Object getFilterValue(Object operation) {
      filterMethod = resolveMethod(filterMethod, operation.getClass(), "getFilter");
      return invokeMethod(false, filterMethod, operation);
    }

    /**
     * Reads the message's op code object. mapEventType then turns it into an integer through
     * getValue.
     */
    public Object getOpCode(Object query) {
      opCodeMethod = resolveMethod(opCodeMethod, query.getClass(), "getOpCode");
      return invokeMethod(false, opCodeMethod, query);
    }

    public Object getQueryValue(Object query) {
      queryMethod = resolveMethod(queryMethod, query.getClass(), "getQuery");
      return invokeMethod(false, queryMethod, query);
    }

    /**
     * The same getQuery look-up as getQueryValue but with its own cache, used for the map-reduce
     * command objects in onMapReduce.
     */
    public Object getQueryValue2(Object query) {
      queryFilterMethod = resolveMethod(queryFilterMethod, query.getClass(), "getQuery");
      return invokeMethod(false, queryFilterMethod, query);
    }

    /**
     * Reads the keys field of a group command. onGroup uses it when the command is not a Map.
     */
    public Object getKeys(Object group) {
      keysField = resolveField(keysField, group.getClass(), "keys");
      return readField(false, keysField, group);
    }

    /**
     * Fallback name source in appendNamespace for objects that are neither Strings nor
     * implementations of interfaceName. The result is cast to String.
     */
    public String getName2(Object collObj) {
      nameMethod = resolveMethod(nameMethod, collObj.getClass(), "getName");
      return (String) invokeMethod(false, nameMethod, collObj);
    }

    /**
     * The result is cast to Integer. mapEventType treats null as TYPE_OTHER.
     */
    public Integer getValue(Object opCode) {
      valueMethod = resolveMethod(valueMethod, opCode.getClass(), "getValue");
      return (Integer) invokeMethod(false, valueMethod, opCode);
    }

    /**
     * Reads the namespace field of the operation that onNamespaceOperation receives, and returns
     * its collection name or null.
     */
    public String getNamespaceFromOperation(Object operation) {
      namespaceField2 = resolveField(namespaceField2, operation.getClass(), "namespace");
      Object namespace = readField(false, namespaceField2, operation);
      if (namespace != null) {
        return getCollectionName(namespace);
      }
      else {
        return null;
      }
    }

  }

  /**
   * Per-thread state created through contextLocal. Beyond what ProbeState holds, it adds the
   * skipRecording flag used between onIterable and endIterable and a one-entry cache of the
   * asynchronous reflection holder.
   */
  protected static class MongoThreadState extends ProbeBase.ProbeState<MongoPayload, MongoAccessors> {
    /**
     * Set only by onIterable when it starts no payload, and reset by endIterable.
     */
    public boolean skipRecording;
    
    
    /**
     * Private, so instances come only from the outer class's ThreadLocal, which passes the owning
     * probe.
     */
    private MongoThreadState(ProbeBase parent) {
      super(parent);
    }

    /**
     * Cache of the last holder and the identity it was fetched for. The weak reference lets the
     * holder be collected while it is cached.
     */
    private WeakReference<AsyncMongoProbe.MongoOperationReader> holderRef = null;
    private int holderIdentity;

    /**
     * Returns the cached holder when opa reports the same identity as last time; otherwise it
     * fetches a new holder from opa and caches it. A cached holder that has been collected comes
     * back as null, since WeakReference.get returns null then.
     */
    public AsyncMongoProbe.MongoOperationReader getReflectionHolder(AsyncOperationArgs opa) {
      int identity = opa.getIdentity();
      if (holderIdentity == identity) {
        return holderRef.get();
      }
      else {
        AsyncMongoProbe.MongoOperationReader result = opa.getAsyncReflectionHolder();
        holderRef = new WeakReference<AsyncMongoProbe.MongoOperationReader>(result);
        holderIdentity = identity;
        return result;
      }
    }
  }

}
