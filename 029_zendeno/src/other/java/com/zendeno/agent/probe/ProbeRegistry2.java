/*
 * Creates the agent's built-in probes, hands their recording contexts to the Java collector, and
 * registers each probe's interception points with InterceptionRegistry. installProbes runs
 * buildProbes, which fills the caller's list with event-recording ProbeContexts and returns those
 * plus the FilteredProbeContext sub-probes; that returned list then goes to registerProbes.
 * registerProbes fills in defaults on each InterceptionDefinition, stamps it with its probe's key,
 * and publishes a new probesById map for getProbe to read. Static counters hand out dynamic probe
 * ids from 1000, payload ids and script names. removeAllProbes releases the bitmap bits of the
 * probe ids handed out so far and resets the probe id and script counters.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.InterceptionRegistry;
import com.zendeno.agent.common.collections.IntHashMap;
import com.zendeno.agent.common.collections.IntMap2;
import com.zendeno.agent.probe.builtin.ClassLoaderProbe;
import com.zendeno.agent.probe.builtin.ExceptionProbe;
import com.zendeno.agent.probe.jdbc.FileProbe;
import com.zendeno.agent.probe.jdbc.JdbcConnectionProbe;
import com.zendeno.agent.probe.builtin.ProcessProbe;
import com.zendeno.agent.probe.builtin.SocketProbe;
import com.zendeno.agent.probe.jdbc.ThroughputProbe;
import com.zendeno.agent.probe.ai.AiProbe;
import com.zendeno.agent.probe.grpc.GrpcProbe;
import com.zendeno.agent.probe.builtin.grpc.RmiProbe;
import com.zendeno.agent.probe.hibernate.JpaProbe;
import com.zendeno.agent.probe.builtin.http.HttpClientProbe;
import com.zendeno.agent.probe.kafka.KafkaProbe;
import com.zendeno.agent.probe.kafka.KafkaProbe2;
import com.zendeno.agent.probe.mongo.MongoAsyncProbe;
import com.zendeno.agent.probe.servlet.request.ServletProbe;
import com.zendeno.agent.probe.builtin.web.WebServiceProbe;
import com.zendeno.agent.probe.embedded.EmbeddedProbe;
import com.zendeno.agent.probe.hook.XmlProbeLoader;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.agent.probe.recording.FilteredProbeContext;
import com.zendeno.agent.probe.recording.ProbeBase;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.recording.ProbeListener;
import com.zendeno.agent.probe.remote.CallbackTrackingProbe;
import com.zendeno.agent.probe.remote.ConcurrencyProbe;
import com.zendeno.agent.probe.remote.ExecutorTrackingProbe;
import com.zendeno.agent.probe.remote.RemoteCallProbe;
import com.zendeno.agent.probe.remote.RemoteTrackingProbe;
import com.zendeno.agent.probe.remote.TaskTrackingProbe;
import com.zendeno.agent.probe.remote.ThreadProbe;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.toggle.ProbeToggle;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProbeRegistry2
{
    /**
     * Dynamic probe ids start here; every id passed in buildProbes is negative.
     */
    private static final int FIRST_PROBE_ID=1000;
    private static final int FIRST_COUNTER=1;

    /**
     * The next value nextProbeIdValue returns; removeAllProbes releases each id from
     * FIRST_PROBE_ID up to, but not including, this value.
     */
    public static int nextProbeId=FIRST_PROBE_ID;
    private static int scriptCounter=FIRST_COUNTER;
    private static int payloadCounter=FIRST_COUNTER;

    /**
     * registerProbes replaces this map as a whole rather than updating it in place.
     */
    public static IntMap2<ProbeBase> probesById =new IntHashMap<>();


    /**
     * Only the ProbeContexts reach the collector; the FilteredProbeContext entries in the returned
     * list are seen only by registerProbes.
     */
    public static void installProbes( boolean trackAllSql )
    {
        ArrayList<ProbeContext> javaProbeContexts=new ArrayList<>();
        List<ProbeBase> allTransformingProbes=buildProbes( javaProbeContexts, trackAllSql );
        ProbeHandler.getJavaCollector().initProbes( javaProbeContexts );
        registerProbes( allTransformingProbes );
    }

    /**
     * The probes created first are shared. The same instances are wrapped in contexts, passed to
     * ConcurrencyProbe.install, and used as owners of the sub-probes added further down.
     */
    public static List<ProbeBase> buildProbes( List<ProbeContext> javaProbeContexts, boolean trackAllSql )
    {
        JpaProbe jpaProbe=new JpaProbe( true );
        RmiProbe rmiProbe=new RmiProbe();
        GrpcProbe grpcProbe=new GrpcProbe();
        HttpClientProbe httpClientProbe=new HttpClientProbe();
        WebServiceProbe wsProbe=new WebServiceProbe( true, httpClientProbe );
        ServletProbe servletProbe=new ServletProbe();
        RemoteTrackingProbe remoteTrackingProbe=new RemoteTrackingProbe();
        ThreadProbe threadProbe=new ThreadProbe();
        RemoteCallProbe remoteCallProbe=new RemoteCallProbe();

        // persistentProbeContext, httpServerProbeContext and httpClientProbeContext are kept in
        // variables because several filtered sub-probes below are attached to them as their parent
        // context.
        ProbeContext persistentProbeContext=new ProbeContext( "builtin.PersistenceProbe", EventRecorder.class,
                jpaProbe, -14 );
        ProbeContext httpServerProbeContext=new ProbeContext(
                "builtin.HttpServerProbe", EventRecorder.class, servletProbe, -4 );
        ProbeContext httpClientProbeContext=new ProbeContext(
                "builtin.HttpClientProbe", EventRecorder.class, httpClientProbe, -21 );

        javaProbeContexts.add( persistentProbeContext );
        javaProbeContexts.add( new ProbeContext(
                "builtin.JdbcProbe", EventRecorder.class, new JdbcConnectionProbe( jpaProbe, trackAllSql ), -1 ) );
        javaProbeContexts.add( new ProbeContext(
                "builtin.JmsProbe", EventRecorder.class, new com.zendeno.agent.probe.jdbc.JmsProbe(), -2 ) );
        javaProbeContexts.add( new ProbeContext(
                "builtin.JndiProbe", EventRecorder.class, new com.zendeno.agent.probe.jdbc.JndiProbe(), -3 ) );
        javaProbeContexts.add( new ProbeContext(
                "builtin.KafkaProducerProbe", EventRecorder.class, new KafkaProbe2(), -48 ) );
        javaProbeContexts.add( new ProbeContext(
                "builtin.KafkaConsumerProbe", EventRecorder.class, new KafkaProbe(), -49 ) );
        javaProbeContexts.add( new ProbeContext(
                "builtin.AiProbe", EventRecorder.class, new AiProbe(), -50 ) );
        javaProbeContexts.add( httpClientProbeContext );
        javaProbeContexts.add( httpServerProbeContext );
        javaProbeContexts.add( new ProbeContext(
                "builtin.RmiProbe", EventRecorder.class, rmiProbe, -32 ) );
        javaProbeContexts.add( new ProbeContext(
                "builtin.GrpcProbe", EventRecorder.class, grpcProbe, -47 ) );
        javaProbeContexts.add( new ProbeContext(
                "builtin.WsProbe", EventRecorder.class, wsProbe, -33 ) );
        javaProbeContexts.add( new ProbeContext(
                "builtin.FileProbe", EventRecorder.class, new FileProbe(), -10 ) );
        javaProbeContexts.add( new ProbeContext(
                "builtin.SocketProbe", EventRecorder.class, new SocketProbe(), -11 ) );
        javaProbeContexts.add( new ProbeContext(
                "builtin.ProcessProbe", EventRecorder.class, new ProcessProbe(), -12 ) );
        javaProbeContexts.add( new ProbeContext(
                "builtin.ClassLoaderProbe", EventRecorder.class, ClassLoaderProbe.getInstance(), -5 ) );
        javaProbeContexts.add( new ProbeContext(
                "builtin.ExceptionProbe", EventRecorder.class, new ExceptionProbe(), -19 ) );
        javaProbeContexts.add( new ProbeContext(
                "builtin.MongoDbProbe", EventRecorder.class, new MongoAsyncProbe(), -35 ) );
        javaProbeContexts.add( new ProbeContext(
                "builtin.CassandraProbe", EventRecorder.class, new ThroughputProbe(), -36 ) );

        // install receives the same probe instances that are wrapped in contexts above and whose
        // tracking parts are added as filtered probes below.
        ConcurrencyProbe trackingProbe= ConcurrencyProbe.install( rmiProbe, grpcProbe, wsProbe,
                httpClientProbe, servletProbe, remoteTrackingProbe, threadProbe, remoteCallProbe );
        javaProbeContexts.add( new ProbeContext( "builtin.TrackingInterceptor", EventRecorder.class, trackingProbe,
                -9, true ) );
        javaProbeContexts.add( new ProbeContext( "builtin.EmbeddedProbe",
                EventRecorder.class, new EmbeddedProbe(), -40, true ) );

        // The copy is taken before the filtered entries are appended, so javaProbeContexts, and
        // through it the collector, never sees them.
        List<ProbeBase> allTransformingProbes=new ArrayList<>( javaProbeContexts );
        allTransformingProbes.add( new FilteredProbeContext( trackingProbe.getTrackingState(), -44 ) );
        allTransformingProbes.add( new FilteredProbeContext( remoteTrackingProbe, -34 ) );
        allTransformingProbes.add( new FilteredProbeContext( new ExecutorTrackingProbe(), -38 ) );
        allTransformingProbes.add( new FilteredProbeContext( threadProbe, -6 ) );
        allTransformingProbes.add( new FilteredProbeContext( remoteCallProbe, -45 ) );
        allTransformingProbes.add( new FilteredProbeContext( TriggerManager.INTERCEPTOR, -7 ) );
        allTransformingProbes.add( new FilteredProbeContext( new TaskTrackingProbe(), -39 ) );
        allTransformingProbes.add( new FilteredProbeContext( new CallbackTrackingProbe(), -42 ) );
        allTransformingProbes.add( new FilteredProbeContext(
                XmlProbeLoader.dispatcher, -43 ) );
        allTransformingProbes.add( new FilteredProbeContext(
                servletProbe.getDispatchProbe(), httpServerProbeContext, -20 ) );
        allTransformingProbes.add( new FilteredProbeContext(
                httpClientProbe.getRequestProbe(), httpClientProbeContext, -22 ) );
        allTransformingProbes.add( new FilteredProbeContext(
                httpClientProbe.getResponseProbe(), httpClientProbeContext, -23 ) );
        allTransformingProbes.add( new FilteredProbeContext(
                httpClientProbe.getConnectionProbe(), httpClientProbeContext, -24 ) );
        // Boolean.getBoolean is true only when the system property zendeno.persistenceQueryMode
        // equals "true", ignoring case; when the property is unset the result is false. The same
        // flag goes to all five persistence sub-probes.
        boolean persistenceQueryMode=Boolean.getBoolean( "zendeno.persistenceQueryMode" );
        allTransformingProbes.add( new FilteredProbeContext(
                new com.zendeno.agent.probe.builtin.hibernate.AbstractProbe( jpaProbe, persistenceQueryMode ),
                persistentProbeContext, -14 ) );
        allTransformingProbes.add( new FilteredProbeContext(
                new com.zendeno.agent.probe.hibernate.HibernateQueryProbe( jpaProbe, persistenceQueryMode ),
                persistentProbeContext, -15 ) );
        allTransformingProbes.add( new FilteredProbeContext(
                new com.zendeno.agent.probe.builtin.hibernate.PersistenceProviderProbe( jpaProbe, persistenceQueryMode ),
                persistentProbeContext, -16 ) );
        allTransformingProbes.add( new FilteredProbeContext(
                new com.zendeno.agent.probe.hibernate.OpenJpaProbe( jpaProbe, persistenceQueryMode ),
                persistentProbeContext, -17 ) );
        allTransformingProbes.add( new FilteredProbeContext(
                new com.zendeno.agent.probe.builtin.hibernate.PersistenceFrameworkProbe( jpaProbe, persistenceQueryMode ),
                persistentProbeContext, -18 ) );


        // This runs before the ProbeToggle contexts are appended, so those contexts are not part
        // of this call.
        ProbeBase.assignCalleePackage( allTransformingProbes, "com.zendeno.agent.callee." );
        // Each toggle context is added to both lists, so, unlike the filtered probes, it reaches
        // the collector as well as registerProbes.
        for( ProbeContext probeContext : ProbeToggle.getProbeContexts() )
        {
            javaProbeContexts.add( probeContext );
            allTransformingProbes.add( probeContext );
        }

        return allTransformingProbes;
    }

    public static void removeAllProbes()
    {
        XmlProbeLoader.dispatcher.reset();
        ProbeHandler.getJavaCollector().removeScriptProbes();
        // For example, after three nextProbeIdValue calls the counter is 1003, and bits are
        // released for 1000, 1001 and 1002; an id that never got a bit only marks the bitmap
        // dirty.
        for( int i =FIRST_PROBE_ID; i < nextProbeId; i++ )
        {
            ProbeBitmap.releaseBit( i );
        }
        nextProbeId =FIRST_PROBE_ID;
        // payloadCounter is left as it is, so payload ids keep rising across removals.
        scriptCounter=FIRST_COUNTER;
    }

    /**
     * Does nothing when the probe has no metadata. Payload probes get a fresh id from
     * nextPayloadId, and all other probes share Integer.MAX_VALUE.
     */
    public static void addMetaProbe( MetaProbe metaProbe, String name )
    {
        ProbeMetaData metaData=metaProbe.getMetaData();
        if( metaData!=null )
        {
            int nextId= metaData.isPayload() ? nextPayloadId() : Integer.MAX_VALUE;
            ProbeContext probeContext=new ProbeContext( name, EventRecorder.class, metaProbe, nextId );
            // Call trees are turned off on the recorder before the context is added to the
            // collector, and the spec named after the probe is applied only after it has been
            // added.
            probeContext.getEventRecorder().setSkipCallTrees(true);
            ProbeHandler.getJavaCollector().addProbeContext( probeContext );
            probeContext.getEventRecorder().applySpec( probeContext.getName() );
            ProbeHandler.updateControlObjectSampler();
        }
    }


    /**
     * The post-increment returns the current value, so the first payload id is 1 and each call
     * advances the counter by one.
     */
    public static int nextPayloadId()
    {
        return payloadCounter++;
    }

    public static int nextProbeIdValue()
    {
        return nextProbeId++;
    }

    public static String nextScriptName()
    {
        // Yields script.1, script.2 and so on; removeAllProbes restarts the sequence at script.1.
        return "script."+ scriptCounter++;
    }

    public static ProbeListener getProbe( int probeId )
    {
        // Looks the probe up in the map that registerProbes last published, by the key that
        // getStatusClass() gave at registration.
        return probesById.get( probeId );
    }

    /**
     * Starts from a copy of the current map, so probes registered earlier stay reachable and a new
     * probe with the same key replaces the old one.
     */
    public static void registerProbes( Collection<ProbeBase> probes )
    {
        IntMap2<ProbeBase> probesById2 =new IntHashMap<>( probesById);
        List<InterceptionDefinition> interceptionDefinitions=new ArrayList<>();
        for( ProbeBase probeBase : probes )
        {
            probesById2.put(probeBase.getStatusClass(), probeBase );
            InterceptionDefinition[] interceptionMethods2=probeBase.getInterceptionMethods2();
            if( interceptionMethods2!=null )
            {
                for( InterceptionDefinition interceptionMethod : interceptionMethods2 )
                {
                    // Excluded definitions are skipped entirely, so they are neither stamped nor
                    // passed to InterceptionRegistry.
                    if( ! interceptionMethod.isExcluded() )
                    {
                        if( interceptionMethod.getCalleeClass() ==null )
                        {
                            // The dotted name from calleeName is turned into the slash-separated
                            // JVM internal form; for example, a.b.C becomes a/b/C.
                            interceptionMethod.setCalleeClass( probeBase.calleeName( "com.zendeno.agent.callee.").replace('.', '/') );
                        }
                        // The id stamped on each definition is the same key the probe is stored
                        // under, so getProbe can find the probe behind an interception.
                        interceptionMethod.setProbeId( probeBase.getStatusClass() );
                        if( interceptionMethod.getSignature() ==null )
                        {
                            // A null signature becomes "*", so every definition passed on carries
                            // a signature.
                            interceptionMethod.setSignature( "*" );
                        }
                        interceptionDefinitions.add( interceptionMethod );
                    }
                }
            }
        }
        // The new map is assigned before InterceptionRegistry sees any definition, so every probe
        // can already be found through getProbe at that point.
        probesById =probesById2;
        InterceptionRegistry.registerInterceptions( interceptionDefinitions.toArray(new InterceptionDefinition[0]) );
    }
}
