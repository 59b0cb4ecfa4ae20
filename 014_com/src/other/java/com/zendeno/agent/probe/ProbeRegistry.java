/*
 * Builds the agent's probe set and turns it into method interceptions. initialize has
 * createBuiltinProbes fill a list of ProbeContext2 objects for the Java collector and return a
 * wider descriptor list. registerInterceptions then indexes that list by probe id and converts it
 * into InterceptionMethodBuilder entries for InterceptionCallee. Static counters hand out custom
 * indices from 1, probe ids from 1000 and script names. reset rewinds the probe-id and script
 * counters and releases the type bits taken by those ids, while registerProbe attaches a single
 * probe to the collector at run time.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.InterceptionCallee;
import com.zendeno.agent.probe.builtin.CassandraProbe;
import com.zendeno.agent.probe.jdbc.ClassLoaderProbe;
import com.zendeno.agent.probe.jdbc.ConnectionPoolProbe;
import com.zendeno.agent.probe.jdbc.ExceptionProbe;
import com.zendeno.agent.probe.builtin.FileProbe;
import com.zendeno.agent.probe.jdbc.HBaseProbe;
import com.zendeno.agent.probe.builtin.JmsProbe;
import com.zendeno.agent.probe.builtin.JndiProbe;
import com.zendeno.agent.probe.jdbc.MongoAsyncProbe;
import com.zendeno.agent.probe.builtin.ProcessProbe;
import com.zendeno.agent.probe.jdbc.RmiProbe;
import com.zendeno.agent.probe.jdbc.ServletProbe;
import com.zendeno.agent.probe.jdbc.SocketProbe;
import com.zendeno.agent.probe.jdbc.WebServicesTracker;
import com.zendeno.agent.probe.hibernate.HibernateProbe;
import com.zendeno.agent.probe.hibernate.HibernateProbe2;
import com.zendeno.agent.probe.builtin.persistence.JpaProbe;
import com.zendeno.agent.probe.hibernate.MockEntityManagerProbe;
import com.zendeno.agent.probe.hibernate.OpenJpaProbe;
import com.zendeno.agent.probe.builtin.persistence.PersistenceContext;
import com.zendeno.agent.probe.custom.ProbeLoader;
import com.zendeno.agent.probe.dispatch.XmlProbeLoader;
import com.zendeno.agent.probe.embedded.SplitProbe;
import com.zendeno.agent.probe.hooks.ControllerApiProbe;
import com.zendeno.agent.probe.hooks.MBeanServerProbe;
import com.zendeno.agent.probe.hooks.RemoteInvocationProbe;
import com.zendeno.agent.probe.hooks.ThreadProbe;
import com.zendeno.agent.probe.hooks.ThreadingProbe;
import com.zendeno.agent.probe.hooks.ThreadingTrackingProbe;
import com.zendeno.agent.probe.tracking.InterceptorDescriptor;
import com.zendeno.agent.probe.tracking.PayloadRecorder;
import com.zendeno.agent.probe.tracking.ProbeDescriptor;
import com.zendeno.agent.probe.tracking.ProbeInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.util.collection.primitive.IndexedStore;
import com.zendeno.agent.util.collection.primitive.DefaultIndexedStore;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeProvider;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProbeRegistry {

    private static final String PROBE_PROVIDER_PROPERTY = "zendeno.probeProvider";
    /**
     * nextProbeId hands out ids from here, and reset releases the ProbeTypeFlags entry of every id
     * from here up to nextId.
     */
    private static final int INITIAL_PROBE_ID = 1000;
    private static final int SCRIPT_START = 1;

    public static int nextId = INITIAL_PROBE_ID;
    private static int scriptCounter = SCRIPT_START;
    /**
     * Starts at 1 and is not touched by reset, so custom indices keep growing across resets.
     */
    private static int customCounter = 1;

    /**
     * Descriptors by probe id; registerInterceptions replaces this whole store rather than editing
     * it.
     */
    public static IndexedStore<ProbeDescriptor> probes = new DefaultIndexedStore<ProbeDescriptor>();

    /**
     * The collector receives the finished context list before registerInterceptions publishes the
     * probe store and the interceptions.
     */
    public static void initialize() {
        List<com.zendeno.agent.probe.tracking.ProbeContext2> probeContexts2 = new ArrayList<com.zendeno.agent.probe.tracking.ProbeContext2>();
        List<ProbeDescriptor> probesList = createBuiltinProbes(probeContexts2);
        ProbeHandler.getJavaCollector().initProbes(probeContexts2);
        registerInterceptions(probesList);
    }

    public static List<ProbeDescriptor> createBuiltinProbes(List<com.zendeno.agent.probe.tracking.ProbeContext2> probeContexts2) {
        // One persistence context is shared by the persistence probe context, the JDBC pool probe
        // and the five persistence interceptors below.
        PersistenceContext hibernateContext = new PersistenceContext(true);
        RmiProbe rmiRecorder = new RmiProbe();
        WebServicesTracker jaxWsRecorder = new WebServicesTracker();
        ServletProbe servletRecorder = new ServletProbe();
        // Each of these recorders is used twice: in its own context or descriptor, and again
        // inside the ThreadingTrackingProbe built below.
        RemoteInvocationProbe remoteInvocationRecorder = new RemoteInvocationProbe();
        ThreadProbe threadRecorder = new ThreadProbe();

        // Apart from -4, -9 and -40, the negative numbers passed to these contexts are exactly the
        // ones listed in ProbeTypeFlags.BUILTIN_IDS.
        com.zendeno.agent.probe.tracking.ProbeContext2 persistenceProbeContext = new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.PersistenceProbe", PayloadRecorder.class, hibernateContext, -14);
        probeContexts2.add(persistenceProbeContext);
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.JdbcProbe", PayloadRecorder.class, new ConnectionPoolProbe(hibernateContext), -1));
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.JmsProbe", PayloadRecorder.class, new JmsProbe(), -2));
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.JndiProbe", PayloadRecorder.class, new JndiProbe(), -3));
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.ServletProbe", PayloadRecorder.class, servletRecorder, -4));
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.RmiProbe", PayloadRecorder.class, rmiRecorder, -32));
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.WsProbe", PayloadRecorder.class, jaxWsRecorder, -33));
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.FileProbe", PayloadRecorder.class, new FileProbe(), -10));
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.SocketProbe", PayloadRecorder.class, new SocketProbe(), -11));
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.ProcessProbe", PayloadRecorder.class, new ProcessProbe(), -12));
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.ClassLoaderProbe", PayloadRecorder.class, ClassLoaderProbe.getInstance(), -5));
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.ExceptionProbe", PayloadRecorder.class, new ExceptionProbe(), -19));
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.MongoDbProbe", PayloadRecorder.class, new MongoAsyncProbe(), -35));
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.CassandraProbe", PayloadRecorder.class, new CassandraProbe(), -36));
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.HbaseProbe", PayloadRecorder.class, new HBaseProbe(), -37));
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.TrackingInterceptor", PayloadRecorder.class,
                ThreadingTrackingProbe.create(rmiRecorder, jaxWsRecorder, servletRecorder, remoteInvocationRecorder, threadRecorder), -9, true));
        probeContexts2.add(new com.zendeno.agent.probe.tracking.ProbeContext2("builtin.EmbeddedProbe", PayloadRecorder.class, new SplitProbe(),
                -40, true));

        // The descriptor list starts as a copy of the contexts gathered so far. The interceptor
        // descriptors added next go only into this list, not into probeContexts2.
        final List<ProbeDescriptor> probes = new ArrayList<ProbeDescriptor>(probeContexts2);
        probes.add(new InterceptorDescriptor(remoteInvocationRecorder, -34));
        probes.add(new InterceptorDescriptor(new ThreadingProbe(), -38));
        probes.add(new InterceptorDescriptor(threadRecorder, -6));
        probes.add(new InterceptorDescriptor(TriggerManager.INTERCEPTOR, -7));
        probes.add(new InterceptorDescriptor(new MBeanServerProbe(), -39));
        probes.add(new InterceptorDescriptor(new ControllerApiProbe(), -42)); 
        probes.add(new InterceptorDescriptor(XmlProbeLoader.dispatcher, -43));

        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        boolean persistenceQueryMode = Boolean.getBoolean("zendeno.persistenceQueryMode");
        // These five interceptors are tied to the persistence context created above, and the first
        // reuses -14, the number that context was given.
        probes.add(new InterceptorDescriptor(new HibernateProbe(hibernateContext, persistenceQueryMode), persistenceProbeContext, -14));
        probes.add(new InterceptorDescriptor(new HibernateProbe2(hibernateContext, persistenceQueryMode), persistenceProbeContext, -15));
        probes.add(new InterceptorDescriptor(new JpaProbe(hibernateContext, persistenceQueryMode), persistenceProbeContext, -16));
        probes.add(new InterceptorDescriptor(new OpenJpaProbe(hibernateContext, persistenceQueryMode), persistenceProbeContext, -17));
        probes.add(new InterceptorDescriptor(new MockEntityManagerProbe(hibernateContext, persistenceQueryMode), persistenceProbeContext, -18));

        // This runs before custom and loaded probes are appended, so only the descriptors listed
        // so far are passed to it.
        ProbeDescriptor.assignCalleePackage(probes, "com.zendeno.agent.callee.");

        registerCustomProbes(probeContexts2, probes);

        // Probes from ProbeLoader go into both lists, as custom probes do.
        for (com.zendeno.agent.probe.tracking.ProbeContext2 probeContext2: ProbeLoader.loadProbes()) {
            probeContexts2.add(probeContext2);
            probes.add(probeContext2);
        }
        return probes;
    }

    private static void registerCustomProbes(List<com.zendeno.agent.probe.tracking.ProbeContext2> probeContexts2, final List<ProbeDescriptor> probes) {
        // Without this system property, no custom probes are registered.
        final String probeProviderName = System.getProperty(PROBE_PROVIDER_PROPERTY);
        try {
            if (probeProviderName != null) {
                // the probe provider is loaded through the system class loader
                Probe[] p = AccessController.doPrivileged(new PrivilegedExceptionAction<Probe[]>() {
                    public Probe[] run() throws Exception {
                        return probesFromProvider();
                    }
                    private Probe[] probesFromProvider() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
                        // The provider class is loaded and initialized through the system class
                        // loader, then created with its no-argument constructor.
                        final ProbeProvider probeProvider = (ProbeProvider) Class.forName(probeProviderName,
                                true, ClassLoader.getSystemClassLoader()).newInstance();
                        return probeProvider.getProbes();
                    }
                });
                for (Probe probe : p) {
                    System.err.println("ZendeNo> Registering probe " + probe.getClass().getName());

                    // Each probe gets the next custom index (1 for the first since startup), is
                    // marked custom, is added to both lists, and has its control attached to its
                    // recorder.
                    int probeTypeBit = nextCustomIndex();
                    com.zendeno.agent.probe.tracking.ProbeContext2 probeContext2 = new com.zendeno.agent.probe.tracking.ProbeContext2(probe.getClass().getName(),
                            PayloadRecorder.class, probe, probeTypeBit);
                    probeContext2.getControl().setCustom(true);
                    probeContexts2.add(probeContext2);
                    probes.add(probeContext2);
                    probeContext2.getControl().attach(probeContext2.getRecorder());
                }
            }
        } catch (Throwable t) {
			// Any Throwable, from loading the provider to registering a probe, is printed and
			// swallowed so startup goes on. Probes registered before the failure stay in both
			// lists.
			System.err.println("ZendeNo> Error: could not register custom interceptors");
			System.err.println("ZendeNo> " + t);
            t.printStackTrace();
        }
    }

    /**
     * Clears XML-dispatched and script probes and frees the type bits of every dynamic probe id.
     * For example, after three nextProbeId calls nextId is 1003, and ids 1000 to 1002 are
     * released. The probe store and the custom counter are left unchanged.
     */
    public static void reset() {
        XmlProbeLoader.dispatcher.clear();
        ProbeHandler.getJavaCollector().removeScriptProbes();

        for (int i = INITIAL_PROBE_ID; i < nextId; ++i) {
            ProbeTypeFlags.release(i);
        }
        nextId = INITIAL_PROBE_ID;
        scriptCounter = SCRIPT_START;
    }

    public static void registerProbe(Probe recorder, String probeName) {

        // A probe without metadata is ignored.
        MetaDataImpl md = (MetaDataImpl) recorder.getMetaData();
        if (md != null) {
            // Payload probes get a fresh custom index; all others get Integer.MAX_VALUE.
            int probeType = md.isPayload() ? nextCustomIndex() : Integer.MAX_VALUE;

            com.zendeno.agent.probe.tracking.ProbeContext2 probeContext2 = new com.zendeno.agent.probe.tracking.ProbeContext2(probeName, PayloadRecorder.class, recorder,
                    probeType);
            probeContext2.getControl().setCustom(true);
            // Unlike the startup path, this adds the probe only to the collector, not to the probe
            // store or the interception list.
            ProbeHandler.getJavaCollector().addProbeContext(probeContext2);
            probeContext2.getControl().attach(probeContext2.getRecorder());
            // Runs last, after the new context has been added and attached.
            ProbeHandler.updateControlObjectSampler();
        }
    }

    public static int nextCustomIndex() {
        // Post-increment returns the current value and then advances it, so the first call gives
        // 1.
        return customCounter++;
    }

    public static int nextProbeId() {
        // The first call gives 1000, and reset starts the sequence over.
        return nextId++;
    }

    public static String nextScriptName() {
        // The first name is "script.1", and reset starts the sequence over.
        return "script." + (scriptCounter++);
    }

    public static ProbeInfo getProbe(int probeId) {
        // Looks the id up in the store most recently published by registerInterceptions.
        return probes.get(probeId);
    }

    public static void registerInterceptions(Collection<ProbeDescriptor> probes1) {
        // Seeds a new store from the current one and adds each given descriptor under its id, so a
        // later descriptor replaces an earlier one under the same id. The static field is assigned
        // only after the loop.
        IndexedStore<ProbeDescriptor> newProbes = new DefaultIndexedStore<ProbeDescriptor>(probes);
        List<InterceptionMethodBuilder> methods = new ArrayList<InterceptionMethodBuilder>();
        for (ProbeDescriptor probe : probes1) {
            newProbes.put(probe.getId(), probe);
            InterceptionMethod[] interceptionMethods = probe.getInterceptionMethods();
            if (interceptionMethods != null) {
                for (InterceptionMethod interceptionMethod : interceptionMethods) {
                    InterceptionMethodBuilder builder;
                    // Methods that are already builders are used and changed in place; plain
                    // interface methods are rebuilt as normalized builders.
                    if (interceptionMethod instanceof InterceptionMethodBuilder) {
                        builder = (InterceptionMethodBuilder)interceptionMethod;
                    } else {
                        builder = new InterceptionMethodBuilder(interceptionMethod.getClassName(), interceptionMethod.getMethodName(), interceptionMethod.getMethodSignature(), 0).normalized();
                    }
                    // Excluded methods are skipped and never registered.
                    if (!builder.isExcluded()) {
                        if (builder.getCalleeClass() == null) {
                            // The callee class name is put into slash form, so a.b.C becomes
                            // a/b/C.
                            builder.setCalleeClass(probe.getCalleeClassName("com.zendeno.agent.callee.").replace('.', '/'));
                        }
                        builder.setProbeId(probe.getId());
                        if (builder.getMethodSignature() == null) {
                            // A missing signature becomes "*".
                            builder.setMethodSignature("*");
                        }
                        methods.add(builder);
                    }
                }
            }
        }
        probes = newProbes;

        // All collected builders go to InterceptionCallee in one call, after the new store is in
        // place.
        InterceptionCallee.registerInterceptions(methods.toArray(new InterceptionMethodBuilder[methods.size()]), true);
    }
}
