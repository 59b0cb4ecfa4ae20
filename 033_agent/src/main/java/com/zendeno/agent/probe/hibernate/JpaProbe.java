/*
 * Tracks JPA/Hibernate operations for each thread and turns them into custom events with timings
 * and nested payloads. An operation starts as a deferred OperationEvent in beginOperation, is
 * stored by target in pendingOperations, and is emitted through emitEvent from endEntity,
 * endThreadOperation or finishSession. Three ThreadLocals keep a separate EntityState,
 * SessionState and ThreadState for each thread. The maps collectionOwners, originByObject,
 * pendingOperations and savedOperations are shared across threads: the first is guarded by
 * synchronized blocks and the other three are synchronized maps. During a flush, the session's
 * time and payloads are split evenly among the registered collection owners.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.event.CustomEvent;
import com.zendeno.agent.probe.event.SecondaryEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.MultiPayloadInfo;
import com.zendeno.agent.probe.payload.TypedPayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.Origin;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;
import com.zendeno.api.agent.probe.ThreadLocalStack;
import com.zendeno.agent.util.collections.ClassLoaderCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shared logic for the Hibernate and JPA probes.
 */
public class JpaProbe extends BaseProbe implements TelemetryProbe {

    /**
     * Operation type codes; their order matches the names passed to customTypeNames in
     * getMetaData.
     */
    public static final int QUERY = 0;
    public static final int SQL_QUERY = 1;
    public static final int CRITERIA = 2;
    public static final int FILTER = 3;
    public static final int GET = 4;
    public static final int REMOVE = 5;
    public static final int INSERT = 6;
    public static final int UPDATE = 7;
    public static final int COLLECTION_REMOVE = 8;
    public static final int COLLECTION_UPDATE = 9;

    /**
     * Stack of Origins kept by pushOrigin, popOrigin and peekOrigin; its entries may be null.
     */
    private ThreadLocalStack callStack = new ThreadLocalStack();
    /**
     * Each holder creates its state object lazily, once per thread.
     */
    private ThreadLocal entityStateHolder = new EntityStateLocal(this);
    private ThreadLocal sessionStateHolder = new SessionStateLocal(this);
    private ThreadLocal threadStateHolder = new ThreadStateLocal(this);

    /**
     * Maps each us key to an IdentityHashMap whose keys and values are the same owner objects; all
     * access synchronizes on this map.
     */
    private final Map collectionOwners = new ClassLoaderCache();
    /**
     * Origins recorded per query object, read by beginOperation and pushOrigin.
     */
    Map originByObject = Collections.synchronizedMap(new ClassLoaderCache());
    /**
     * Deferred OperationEvents keyed by the target given to beginOperation; endEntity, clearEntity
     * and finishSession remove them.
     */
    Map pendingOperations = Collections.synchronizedMap(new ClassLoaderCache());
    /**
     * OperationMarkers bound to a target by saveOperation and taken back by removeSavedOperation.
     */
    Map savedOperations = Collections.synchronizedMap(new ClassLoaderCache());

    /**
     * Created eagerly when the class loads and returned by getInstance.
     */
    private static JpaProbe instance = new JpaProbe();

    public static JpaProbe getInstance() {
        return instance;
    }

    /**
     * Determines the type of an operation from the prefix of its name.
     *
     * @param prefixedName The operation's name with the prefix. Null is allowed.
     * @return the type, or -1 if no prefix matches
     */
    public static int classifyPrefix( String prefixedName ) {
        if ( prefixedName == null ) {
            return -1;
        }
        // No prefix is the start of another, so the order of these tests does not change the
        // result; for example, "SQL Query: x" does not match "Query: " and yields SQL_QUERY.
        if ( prefixedName.startsWith( getPrefix( COLLECTION_REMOVE ) ) ) {
            return COLLECTION_REMOVE;
        }
        else if ( prefixedName.startsWith( getPrefix( COLLECTION_UPDATE ) ) ) {
            return COLLECTION_UPDATE;
        }
        if ( prefixedName.startsWith( getPrefix( REMOVE ) ) ) {
            return REMOVE;
        }
        if ( prefixedName.startsWith( getPrefix( INSERT ) ) ) {
            return INSERT;
        }
        if ( prefixedName.startsWith( getPrefix( UPDATE ) ) ) {
            return UPDATE;
        }
        if ( prefixedName.startsWith( getPrefix( QUERY ) ) ) {
            return QUERY;
        }
        if ( prefixedName.startsWith( getPrefix( CRITERIA ) ) ) {
            return CRITERIA;
        }
        if ( prefixedName.startsWith( getPrefix( SQL_QUERY ) ) ) {
            return SQL_QUERY;
        }
        if ( prefixedName.startsWith( getPrefix( FILTER ) ) ) {
            return FILTER;
        }
        if ( prefixedName.startsWith( getPrefix( GET ) ) ) {
            return GET;
        }
        // A name with no known prefix, such as "Delete: x", yields -1.
        return -1;
    }

    /**
     * Unknown codes get an empty prefix, so an OperationEvent of such a type carries its bare
     * name.
     */
    public static String getPrefix( int type ) {
        switch ( type ) {
            case CRITERIA: return "Criteria: ";
            case COLLECTION_REMOVE: return "Collection remove: ";
            case COLLECTION_UPDATE: return "Collection update: ";
            case FILTER: return "Filter: ";
            case GET: return "Get: ";
            case INSERT: return "Insert: ";
            case QUERY: return "Query: ";
            case SQL_QUERY: return "SQL Query: ";
            case REMOVE: return "Remove: ";
            case UPDATE: return "Update: ";
            default: return "";
        }
    }

    /**
     * Attaches the payload to the innermost unit of work, checked in this order: an active
     * session, the thread's entity operation, then a thread operation that is not suspended. If
     * none applies, the payload is dropped.
     */
    public void recordPayload( BasePayloadInfo payload, int eventType ) {
        SessionState session = getSession();
        if ( session.active ) {
            session.addSecondaryPayload( new TypedPayloadInfo( payload ) );
            // The TypedPayloadInfo copy is always added, but a SecondaryEvent entry is added only
            // when the inherited session field reports full recording.
            if ( this.session.isFullRecording() ) {
                session.addPrimaryPayload( new SecondaryEvent( eventType, payload ) );
            }
        }
        else {
            EntityState entityState = getEntityState();
            if ( entityState.operation != null ) {
                entityState.operation.addSecondary( new TypedPayloadInfo( payload ) );
                if ( this.session.isFullRecording() ) {
                    entityState.operation.addEntry( new SecondaryEvent( eventType, payload ) );
                }
            }
            else {
                ThreadState thread = getThreadState();
                // A suspended thread operation takes no payloads while the suspended span is being
                // timed separately.
                if ( thread.operation != null && !thread.suspended ) {
                    thread.operation.addSecondary( new TypedPayloadInfo( payload ) );
                    if ( this.session.isFullRecording() ) {
                        thread.operation.addEntry( new SecondaryEvent( eventType, payload ) );
                    }
                }
            }
        }
    }

    /**
     * The entity and collection operation telemetries are always part of this probe's metadata.
     */
    public boolean isExtendedTelemetry() {
        return true;
    }

    public ProbeMetaData getMetaData() {
        // Declares payloads, events, telemetry, deferred operations and secondary payloads for the
        // probe.
        MetaDataImpl md = (MetaDataImpl) ProbeMetaData.create( "JPA/Hibernate" ).payload( true ).events( true ).telemetry( true );
        md.deferredOperations( true );
        md.secondaryPayloads( true );
        // Each of the three groups lists telemetries together with the operation type codes they
        // cover; for example, Entity Operations covers REMOVE, INSERT and UPDATE.
        md.startTelemetryGroup( "Entity Operation Count" );
        md.addCountTelemetry( "Entity Operations", new int[] { REMOVE, INSERT, UPDATE } );
        md.addCountTelemetry( "Collection Operations", new int[] { COLLECTION_REMOVE, COLLECTION_UPDATE } );
        md.startTelemetryGroup( "Query Count" );
        md.addCountTelemetry( "Queries", new int[] { GET, QUERY, CRITERIA } );
        md.startTelemetryGroup( "Query Duration" );
        md.addAverageDurationTelemetry( "Average Query Duration", new int[] { QUERY, CRITERIA } );
        // These names are in type-code order, so index 5 is Remove.
        md.customTypeNames( new String[] { "Query", "SQL Query", "Criteria", "Filter", "Get",
                                           "Remove", "Insert", "Update", "Collection remove", "Collection update" } );
        return md;
    }

    public void fillTelemetryData( ProbeContext context, int[] telemetry ) {
    }

    /**
     * At nesting level 0, takes the owners registered for us out of collectionOwners and starts
     * the session with them; begin then sets the level to 1. A nested call only raises the level.
     * Because the map is removed rather than read, each registered owner takes part in only one
     * flush.
     */
    void flushSession( SessionState session, Object us, boolean suppressed ) {
        if ( session.nestingLevel == 0 ) {
            synchronized( collectionOwners ) {
                Map values = (Map) collectionOwners.remove( us );
                // A null collection is passed when no owner was registered for us.
                session.begin( values != null ? values.values() : null, suppressed );
            }
        }
        else {
            session.nestingLevel++;
        }
    }

    /**
     * Discards the owners registered for us without starting a flush.
     */
    void forgetOwner( Object us ) {
        synchronized( collectionOwners ) {
            collectionOwners.remove( us );
        }
    }

    /**
     * Registers owner under us, falling back to the thread's entity owner when owner is null; if
     * both are null nothing is stored. ignoreNested is set either way, so endEntity will not emit
     * the entity operation until a flush clears it.
     */
    void registerCollectionOwner( Object us, Object owner ) {
        EntityState entityState = getEntityState();
        if ( owner == null ) {
            owner = entityState.owner;
        }
        entityState.ignoreNested = true;
        if ( owner != null ) {
            synchronized( collectionOwners ) {
                Map values = (Map) collectionOwners.get( us );
                if ( values == null ) {
                    values = new IdentityHashMap();
                    collectionOwners.put( us, values );
                }
                // The owner is both key and value in an identity map, so registering the same
                // object twice keeps a single entry even when equals would match other objects.
                values.put( owner, owner );
            }
        }
    }

    /**
     * Lowers the level without going below 0 and without the owner work that finishSession does.
     */
    void decrementNesting( SessionState session ) {
        if ( session.nestingLevel > 0 ) {
            session.nestingLevel--;
        }
    }

    /**
     * Ends one flush level, and only when the level reaches 0 shares the session out among the
     * owners. Each owner's pending operation receives the copied payloads and entries. Owners
     * other than the thread's entity owner also get 1/n of the session time and are emitted as
     * clones. Any Throwable is caught and passed to AnnotationHandler.handleThrowable instead of
     * propagating.
     */
    void finishSession( SessionState session, InterceptorContext context ) {
        try {
            if ( session.nestingLevel > 0 ) {
                session.nestingLevel--;
            }
            if ( session.nestingLevel == 0 ) {
                // flush:
                //   Remove: bla
                //   {
                //      Eucalyptus (explicit),
                //      Bar (collection "bars")
                //   }
                EntityState entityState = getEntityState();
                Object e = entityState.owner;
                // Nothing is shared when begin received a null or empty owner collection.
                if ( session.owningCollection != null && session.owningCollection.size() > 0 ) {
                    session.calculateTime();
                    // Copies and scaled entries are built once, and the same collections are added
                    // to every owner's operation.
                    Collection secondaries = copySecondaryPayloads( session );
                    Collection entries = null;
                    if ( this.session.isFullRecording() ) {
                        entries = scaleCollectionTimes( session );
                    }
                    boolean eOwner = false;
                    for ( Iterator collectionIterator = session.owningCollection.iterator();
                          collectionIterator.hasNext(); ) {
                        Object o = collectionIterator.next();
                        // Identity comparison: only the exact object held as the entity owner
                        // counts.
                        boolean owner = o == e;
                        // The first pass always clears ignoreNested, so after this flush endEntity
                        // emits the entity operation again.
                        if ( eOwner == false ) {
                            eOwner = owner;
                            entityState.ignoreNested = false;
                        }
                        // Removing the pending entry means each owner's operation is used at most
                        // once.
                        OperationEvent operation = (OperationEvent) pendingOperations.remove( o );
                        if ( operation != null ) {
                            if ( context.isRecording() ) {
                                // add payloads, entries and so forth
                                operation.addSecondaries( secondaries );
                                operation.addEntries( entries );
                                // For the entity owner, no share is added and no clone is emitted
                                // here; its time goes to entityState.operation below.
                                if ( !owner ) {
                                    // With 4 owners, each other owner's operation gets 1.0 / 4 =
                                    // 0.25 of the session time.
                                    operation.addTime( session,
                                                       1.0 / session.owningCollection.size() );
                                    emitEvent( (OperationEvent) operation.clone() );
                                }
                            }
                        }
                    }
                    // If the entity owner was one of the n owners, its operation gets (n - 1) / n
                    // of the session time, for example 0.75 with n = 4; otherwise it gets the
                    // whole session time.
                    if ( entityState.operation != null ) {
                        // add the time to the removed entity
                        entityState.operation.addTime( session,
                                                       eOwner ? 1.0 / session
                                                               .owningCollection.size()
                                                                * ( session.owningCollection.size() - 1 )
                                                              : 1.0d
                        );
                    }
                }
            }
        }
        catch ( Throwable ex ) {
            AnnotationHandler.handleThrowable( ex );
        }
    }

    /**
     * Builds a custom event of the operation's type, attaches its entries as secondary events
     * under full recording, then adds both the event and the operation as payload to the probe's
     * session.
     */
    void emitEvent( OperationEvent operation ) {
        CustomEvent event = (CustomEvent) session.createCustomEvent( operation, operation.type, null );
        if ( session.isFullRecording() && operation.getEntries() != null ) {
            event.setSecondaryEvents( (SecondaryEvent[]) operation.getEntries().toArray(
                    new SecondaryEvent[operation.getEntries().size()] ) );
        }
        // Entries are cleared once copied into the event, so a later emit of the same operation
        // starts with none.
        operation.clearEntries();
        // The descriptor drops the type prefix, for example "Foo" from "Insert: Foo".
        event.setDescriptor( operation.getOperationName() );
        session.addEvent( event );
        session.addPayloadInfo( operation );
    }

    /**
     * updates the durations in the collection to account for the fact that
     * they are shared among multiple collection elements
     *
     * @param session the session
     * @return a collection with the event arguments
     */
    Collection scaleCollectionTimes( SessionState session ) {
        // This is the session's own list, so the durations below are changed in place and the same
        // list is returned.
        Collection arguments = session.getPrimaryPayloads();
        if ( arguments != null ) {
            for ( Iterator iterator = arguments.iterator(); iterator.hasNext(); ) {
                SecondaryEvent argument = (SecondaryEvent) iterator.next();
                // Called only from finishSession after it checks that the size is above 0; for
                // example, a duration of 90 with 3 owners becomes 30.
                argument.setDuration( argument.getDuration() / session.owningCollection.size() );
            }
        }
        return arguments;
    }

    /**
     * Creates copies of the secondary payloads that account for the fact that
     * each of the copies for different elements will be added to the grouped
     * item
     *
     * @param session the session object
     * @return a list of copies
     */
    Collection copySecondaryPayloads( SessionState session ) {
        // all of the secondary payloads
        Collection payloads = session.getSecondaryPayloads();
        if ( payloads != null ) {
            ArrayList copies = new ArrayList( payloads.size() );
            for ( Iterator iterator = payloads.iterator(); iterator.hasNext(); ) {
                BasePayloadInfo payloadInfo = (BasePayloadInfo) iterator.next();
                BasePayloadInfo copy = new TypedPayloadInfo( payloadInfo );
                // Time is rebuilt as 1/n of the original, for example half each for 2 owners.
                copy.discardTime();
                copy.addTime( payloadInfo, 1.0d / session.owningCollection.size() );
                // we must now also scale the copy object's count
                copy.setCount( copy.getPrimaryCount() / session.owningCollection.size() );
                copies.add( copy );
            }
            payloads = copies;
        }
        return payloads;
    }

    /**
     * Computes the thread operation's time, subtracts the suspended span held in payload, and
     * emits it only while the session is recording; the state is reset in every case.
     */
    void endThreadOperation() {
        ThreadState threadState = getThreadState();
        if ( session.isRecording() && threadState.operation != null ) {
            threadState.operation.calculateTime();
            if ( threadState.payload != null ) {
                threadState.operation.subtractTime( threadState.payload );
            }
            emitEvent( threadState.operation );
        }
        threadState.reset();
    }

    /**
     * Drops the thread operation and its payload without emitting anything.
     */
    void resetThreadState() {
        getThreadState().reset();
    }

    /**
     * These getters return the calling thread's own state, created on first use.
     */
    SessionState getSession() {
        return (SessionState) sessionStateHolder.get();
    }


    EntityState getEntityState() {
        return (EntityState) entityStateHolder.get();
    }

    ThreadState getThreadState() {
        return (ThreadState) threadStateHolder.get();
    }

    /**
     * Computes the entity operation's time and, unless ignoreNested is set, emits it while
     * recording and removes the owner's pending entry. Owner and operation are cleared in every
     * case.
     */
    void endEntity() {
        EntityState entityState = getEntityState();
        if ( entityState.operation != null ) {
            entityState.operation.calculateTime();
            if ( !entityState.ignoreNested ) {
                if ( session.isRecording() ) {
                    emitEvent( entityState.operation );
                }
                if ( entityState.owner != null ) {
                    pendingOperations.remove( entityState.owner );
                }
            }
        }
        entityState.owner = null;
        entityState.operation = null;
    }

    /**
     * Abandons the entity operation without computing its time or emitting it.
     */
    void clearEntity() {
        EntityState entityState = getEntityState();
        if ( entityState.owner != null ) {
            pendingOperations.remove( entityState.owner );
        }
        entityState.owner = null;
        entityState.operation = null;
    }

    /**
     * suspendThread and resumeThread bracket work whose time is subtracted from the thread
     * operation; see ThreadState.
     */
    public void suspendThread() {
        ThreadState threadState = getThreadState();
        threadState.suspend();
    }

    public void resumeThread() {
        ThreadState threadState = getThreadState();
        threadState.resume();
    }

    /**
     * Returns and forgets the marker saved for target, or null if there is none.
     */
    OperationMarker removeSavedOperation( Object target ) {
        return (OperationMarker) savedOperations.remove( target );
    }

    /**
     * Keeps a name and type on the thread until saveOperation binds them to a target; a second
     * call replaces the first.
     */
    void setPendingMarker( String name, int type ) {
        ThreadState threadState = getThreadState();
        threadState.marker = new OperationMarker( name, type );
    }

    /**
     * Moves the pending marker into savedOperations under target; with no marker, nothing is
     * saved.
     */
    void saveOperation( Object target ) {
        ThreadState threadState = getThreadState();
        if ( threadState.marker != null ) {
            savedOperations.put( target, threadState.marker );
            threadState.marker = null;
        }
    }

    public void clearMarker() {
        ThreadState threadState = getThreadState();
        threadState.marker = null;
    }

    /**
     * Opens an operation only when an origin is known: either query is itself a DescribedOrigin,
     * whose description becomes the name, or an Origin was recorded for query, in which case the
     * query's class name is used. With setOwner, it becomes the thread's entity operation with a
     * null owner. With a non-null target, it is also stored in pendingOperations.
     */
    void beginOperation( Object target, Object query, int type, boolean setOwner ) {
        Origin currentOrigin = null;
        if ( query instanceof DescribedOrigin ) {
            currentOrigin = (DescribedOrigin) query;
        }
        else {
            currentOrigin = (Origin) originByObject.get( query );
        }
        if ( currentOrigin != null ) {
            String name;
            if (currentOrigin instanceof DescribedOrigin) {
                 name = ((DescribedOrigin)currentOrigin).description;
            } else {
                 name = query.getClass().getName();
            }
            OperationEvent event = new OperationEvent( name, type, currentOrigin );
            event.setDeferred();
            AnnotationHandler.initTime( event );
            if ( setOwner ) {
                getEntityState().setOwner( null, event );
            }
            if ( target != null ) {
                pendingOperations.put( target, event );
            }
        }
    }

    /**
     * Falls back to AnnotationHandler's origin when the stack is empty or its top entry is null.
     */
    Origin currentOrigin() {
        Origin currentOrigin = peekOrigin();
        if ( currentOrigin == null ) {
            currentOrigin = AnnotationHandler.getOrigin();
        }
        return currentOrigin;
    }

    /**
     * Pushes exactly one entry in every case, so each popOrigin matches a pushOrigin. A non-Origin
     * query uses its recorded Origin, otherwise the entry on top of the stack, otherwise null.
     */
    void pushOrigin( Object query ) {
        if ( query instanceof Origin ) {
            callStack.push( query );
        }
        else {
            Origin origin = (Origin) originByObject.get( query );
            if ( origin == null && !callStack.isEmpty() ) {
                // copy over parent origin
                origin = (Origin) callStack.peek();
            }
            callStack.push( origin );
        }
        // origin may be null, that is ok and we will check with AnnotationHandler later
    }

    /**
     * Popping an empty stack does nothing.
     */
    void popOrigin() {
        if ( !callStack.isEmpty() ) {
            callStack.pop();
        }
    }

    /**
     * Returns null for an empty stack, and a non-empty stack can also yield a null entry.
     */
    public Origin peekOrigin() {
        if ( !callStack.isEmpty() ) {
            return (Origin)callStack.peek();
        }
        return null;
    }

    /**
     * An Origin that carries its own text, which beginOperation uses as the operation name instead
     * of a class name.
     */
    public static class DescribedOrigin extends Origin {
        String description;

        public DescribedOrigin(Origin parent,String description) {
           super(parent);
           this.description = description;
        }
    }

    /**
     * a pending operation name and type
     */
    static class OperationMarker {
        String name;
        int type;

        OperationMarker( String name, int type ) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * contains information about a thread's operation state
     */
    static class ThreadState {
        /**
         * payload times the span of a suspension; endThreadOperation subtracts it from operation's
         * time.
         */
        OperationEvent operation;
        BasePayloadInfo payload;
        boolean resumed;
        /**
         * While this is set, recordPayload ignores payloads for this thread's operation.
         */
        private boolean suspended;
        public OperationMarker marker;

        /**
         * marker and suspended are left alone, so a pending marker survives a reset.
         */
        public void reset() {
            operation = null;
            payload = null;
        }

        /**
         * Has an effect only while an operation is running; it starts an empty payload filled with
         * annotation info to time the suspended span.
         */
        public void suspend() {
            if ( operation != null ) {
                this.suspended = true;
                payload = AnnotationHandler.fillAnnotationInfo( BasePayloadInfo.createEmptyPayload(), false );
            }
        }

        /**
         * Computes the suspended span's time but keeps payload so endThreadOperation can subtract
         * it; without a prior suspend, it only clears the flag.
         */
        public void resume() {
            if ( payload != null ) {
               payload.calculateTime();
            }
            suspended = false;
        }
    }

    /**
     * contains state for an entity (i.e. a model class)
     */
    static class EntityState {

        Object owner;
        OperationEvent operation;
        boolean ignoreNested;
        boolean ownedFlag;

        /**
         * Clears ignoreNested so endEntity can emit the new operation.
         */
        public void setOwner( Object owner, OperationEvent operation ) {
            this.owner = owner;
            this.operation = operation;
            ignoreNested = false;
        }
    }

    /**
     * contains state for a session
     */
    static class SessionState extends BasePayloadInfo {

        /**
         * Owners for the current flush, or null; finishSession and the scaling helpers divide by
         * its size.
         */
        Collection owningCollection;
        private List secondaryPayloads = new ArrayList();
        private List primaryPayloads = new ArrayList();
        boolean active = false;
        boolean flag;
        /**
         * 0 means no flush is in progress; begin sets it to 1, and nested flushSession calls raise
         * it.
         */
        int nestingLevel = 0;

        SessionState() {
            super((String)null);
        }

        public int getType() {
            return -14;
        }

        /**
         * Both lists are cleared so payloads from an earlier flush are not shared out again.
         */
        public void begin( Collection owningCollection, boolean flag ) {
            this.flag = flag;
            secondaryPayloads.clear();
            primaryPayloads.clear();
            this.owningCollection = owningCollection;
            AnnotationHandler.fillAnnotationInfo( this, false );
            active = true;
            nestingLevel = 1;
        }

        /**
         * Deactivating empties the lists and sets the level to 0, so the next flushSession starts
         * afresh through begin.
         */
        public void setActive( boolean active, boolean flag ) {
            this.active = active;
            this.flag = flag;
            if ( !active ) {
                secondaryPayloads.clear();
                primaryPayloads.clear();
                owningCollection = null;
                nestingLevel = 0;
            }
        }

        public void addSecondaryPayload( TypedPayloadInfo payload ) {
            secondaryPayloads.add( payload );
        }

        /**
         * Returns the live list that copySecondaryPayloads reads.
         */
        public Collection getSecondaryPayloads() {
            return secondaryPayloads;
        }

        /**
         * Returns the live list; scaleCollectionTimes changes its entries in place.
         */
        public List getPrimaryPayloads() {
            return primaryPayloads;
        }

        public void addPrimaryPayload( SecondaryEvent eventArgument ) {
            primaryPayloads.add( eventArgument );
        }

    }

    // an operation event whose description carries the type prefix
    static class OperationEvent extends MultiPayloadInfo {

        int type;

        public OperationEvent( String name, int type, Origin parent ) {
            super( getPrefix( type ) + name, parent );
            this.type = type;
        }

        /**
         * The type prefix is applied again, so callers pass the bare name.
         */
        public void setOperationName( String operationName ) {
            setDescription( getPrefix( type ) + operationName );
        }

        public int getType() {
            return -14;
        }

        /**
         * Strips as many characters as the prefix has without checking the text, so "Insert: Foo"
         * gives "Foo"; a description shorter than the prefix is returned whole.
         */
        public String getOperationName() {
            String description = getDescription();
            int prefixLength = getPrefix( type ).length();
            return description.length() >= prefixLength ? description.substring( prefixLength )
                    : description;
        }
    }
}
