/*
 * Builds the agent's built-in probes and interceptors, adds any supplied by a ProbeProvider named
 * in a system property, and publishes them. registerBuiltinProbes gets the descriptors and extra
 * interceptor entries from createBuiltinProbes, gives the descriptors to the Java collector, then
 * passes the whole list to installInterceptions. installInterceptions writes every definition into
 * the shared static probeMap and registers each unresolved AdviceSpec with InterceptionRegistry.
 * Static counters hand out IDs: nextProbeId counts up from 1000, custom probe IDs and script names
 * count up from 1, and reset removes the probes numbered from 1000 and rewinds two of the
 * counters.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.InterceptionRegistry;
import com.zendeno.agent.probe.builtin.BuiltinProbes;
import com.zendeno.agent.probe.config.ProbeConfig;
import com.zendeno.agent.probe.definition.InterceptorType;
import com.zendeno.agent.probe.definition.ProbeDefinition;
import com.zendeno.agent.probe.definition.ProbeDescriptor;
import com.zendeno.agent.probe.definition.ProbeEntry;
import com.zendeno.agent.probe.definition.ProbeInterceptorEntry;
import com.zendeno.agent.probe.embedded.EmbeddedProbe;
import com.zendeno.agent.probe.hbase.CassandraProbe;
import com.zendeno.agent.probe.hbase.ClassLoaderProbe;
import com.zendeno.agent.probe.hbase.ExceptionProbe;
import com.zendeno.agent.probe.hbase.FileProbe;
import com.zendeno.agent.probe.hbase.HBaseProbe;
import com.zendeno.agent.probe.hbase.JdbcProbe;
import com.zendeno.agent.probe.hbase.JmsProbe;
import com.zendeno.agent.probe.hbase.JndiProbe;
import com.zendeno.agent.probe.hbase.ProcessProbe;
import com.zendeno.agent.probe.hbase.SocketProbe;
import com.zendeno.agent.probe.hbase.http.HttpServerProbe;
import com.zendeno.agent.probe.hbase.http.WsProbe;
import com.zendeno.agent.probe.hbase.httpclient.HttpClientProbe;
import com.zendeno.agent.probe.hbase.mongodb.MongoDbProbe;
import com.zendeno.agent.probe.hbase.persistence.PersistenceBatchInterceptor;
import com.zendeno.agent.probe.hbase.persistence.PersistenceProbe;
import com.zendeno.agent.probe.hbase.persistence.PersistenceQueryInterceptor;
import com.zendeno.agent.probe.hbase.persistence.PersistenceStatementInterceptor;
import com.zendeno.agent.probe.hbase.persistence.PersistenceTransactionInterceptor;
import com.zendeno.agent.probe.hbase.persistence.PersistenceUpdateInterceptor;
import com.zendeno.agent.probe.hbase.rpc.GrpcProbe;
import com.zendeno.agent.probe.hbase.rpc.RmiProbe;
import com.zendeno.agent.probe.interceptor.ClassLoadInterceptor;
import com.zendeno.agent.probe.interceptor.ErrorInterceptor;
import com.zendeno.agent.probe.interceptor.ObjectInterceptor;
import com.zendeno.agent.probe.interceptor.SessionInterceptor;
import com.zendeno.agent.probe.interceptor.ThreadInterceptor;
import com.zendeno.agent.probe.interceptor.TimerInterceptor;
import com.zendeno.agent.probe.interceptor.TrackingInterceptorFactory;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.util.AdviceSpec;
import com.zendeno.agent.util.collections.map.ProbeMap;
import com.zendeno.agent.util.collections.map.ProbeMapImpl;
import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeProvider;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProbeRegistry {

    // System property naming a ProbeProvider class whose probes are registered as custom probes
    private static final String probeProviderProperty = "zendeno.probeProvider";

    /**
     * Lower bound for IDs from nextProbeId; reset removes every ID from here up to, but not
     * including, the current probeIdCounter.
     */
    private static final int MIN_PROBE_ID = 1000;

    private static final int DEFAULT_SCRIPT_ID = 1;

    /**
     * Post-incremented by nextProbeId, so the first call returns 1000 and leaves the counter at
     * 1001.
     */
    public static int probeIdCounter = MIN_PROBE_ID; // keep IDs above 1000

    /**
     * Numbers the names from nextScriptName, so the first name is "script.1"; reset sets it back
     * to 1.
     */
    private static int scriptCounter = DEFAULT_SCRIPT_ID;

    /**
     * Shared by ProviderProbe registration and payload probes in registerProbe; reset does not
     * touch it, so these IDs keep rising across resets.
     */
    private static int customProbeCounter = DEFAULT_SCRIPT_ID;

    /**
     * Maps probe IDs to the probe definitions
     */
    public static ProbeMap<ProbeDefinition> probeMap = new ProbeMapImpl<ProbeDefinition>();

    /**
     * Holds no state; every member of the class is static.
     */
    public ProbeRegistry() {
    }

    /**
     * Order matters: the collector gets the descriptors before installInterceptions publishes them
     * in probeMap and registers their advice. isLegacyApi only reaches the JdbcProbe constructor.
     */
    public static void registerBuiltinProbes(boolean isLegacyApi) {
        // Create all callee classes for built-in probes
        List<ProbeDescriptor> allProbes = new ArrayList<ProbeDescriptor>();
        // allProbes is filled as a side effect with descriptors only, while the returned list
        // holds those same descriptors plus the extra interceptor entries.
        List<ProbeDefinition> interceptors = createBuiltinProbes(allProbes, isLegacyApi);

        // Only descriptors go to the collector; the ProbeInterceptorEntry objects added in
        // createBuiltinProbes reach only installInterceptions.
        ProbeHandler.getJavaCollector().initProbes(allProbes);

        installInterceptions(interceptors);
    }

    /**
     * Built-in probes get fixed negative IDs, which cannot collide with the positive IDs from the
     * counters. Some probe objects are shared: persistenceProbe feeds JdbcProbe and the five
     * persistence interceptors, and httpClientProbe feeds WsProbe and the tracking factory.
     */
    public static List<ProbeDefinition> createBuiltinProbes(List<ProbeDescriptor> allProbes, boolean isLegacyApi) {
        // Fixed to true here; passed to PersistenceProbe and WsProbe.
        boolean recordEvents = true;

        PersistenceProbe persistenceProbe = new PersistenceProbe(recordEvents);
        RmiProbe rmiProbe = new RmiProbe();
        GrpcProbe grpcProbe = new GrpcProbe();
        HttpClientProbe httpClientProbe = new HttpClientProbe();
        WsProbe wsProbe = new WsProbe(recordEvents, httpClientProbe);
        HttpServerProbe httpServerProbe = new HttpServerProbe();
        ThreadInterceptor threadInterceptor = new ThreadInterceptor();
        TimerInterceptor timerInterceptor = new TimerInterceptor();
        SessionInterceptor sessionInterceptor = new SessionInterceptor();

        // These three descriptors are kept in locals because the HTTP and persistence interceptor
        // entries below name them as their owning definition.
        ProbeDescriptor persistenceProbeDefinition = new ProbeDescriptor("builtin.PersistenceProbe", InterceptorType.class, persistenceProbe, -14);
        ProbeDescriptor httpServerProbeDefinition = new ProbeDescriptor("builtin.HttpServerProbe", InterceptorType.class, httpServerProbe, -4);
        ProbeDescriptor httpClientProbeDefinition = new ProbeDescriptor("builtin.HttpClientProbe", InterceptorType.class, httpClientProbe, -21);

        allProbes.add(persistenceProbeDefinition);
        allProbes.add(new ProbeDescriptor("builtin.JdbcProbe", InterceptorType.class, new JdbcProbe(persistenceProbe, isLegacyApi), -1));
        allProbes.add(new ProbeDescriptor("builtin.JmsProbe", InterceptorType.class, new JmsProbe(), -2));
        allProbes.add(new ProbeDescriptor("builtin.JndiProbe", InterceptorType.class, new JndiProbe(), -3));

        allProbes.add(httpClientProbeDefinition);

        allProbes.add(httpServerProbeDefinition);

        allProbes.add(new ProbeDescriptor("builtin.RmiProbe", InterceptorType.class, rmiProbe, -32));
        allProbes.add(new ProbeDescriptor("builtin.GrpcProbe", InterceptorType.class, grpcProbe, -47));
        allProbes.add(new ProbeDescriptor("builtin.WsProbe", InterceptorType.class, wsProbe, -33));
        allProbes.add(new ProbeDescriptor("builtin.FileProbe", InterceptorType.class, new FileProbe(), -10));
        allProbes.add(new ProbeDescriptor("builtin.SocketProbe", InterceptorType.class, new SocketProbe(), -11));
        allProbes.add(new ProbeDescriptor("builtin.ProcessProbe", InterceptorType.class, new ProcessProbe(), -12));
        allProbes.add(new ProbeDescriptor("builtin.ClassLoaderProbe", InterceptorType.class, ClassLoaderProbe.create(), -5));
        allProbes.add(new ProbeDescriptor("builtin.ExceptionProbe", InterceptorType.class, new ExceptionProbe(), -19));
        allProbes.add(new ProbeDescriptor("builtin.MongoDbProbe", InterceptorType.class, new MongoDbProbe(), -35));
        allProbes.add(new ProbeDescriptor("builtin.CassandraProbe", InterceptorType.class, new CassandraProbe(), -36));
        allProbes.add(new ProbeDescriptor("builtin.HbaseProbe", InterceptorType.class, new HBaseProbe(), -37));

        TrackingInterceptorFactory trackingInterceptor = TrackingInterceptorFactory.create(rmiProbe, grpcProbe, wsProbe, httpClientProbe, httpServerProbe, threadInterceptor, timerInterceptor, sessionInterceptor);
        // In this method, only the TrackingInterceptor and EmbeddedProbe descriptors are built
        // with the extra true argument.
        allProbes.add(new ProbeDescriptor("builtin.TrackingInterceptor", InterceptorType.class, trackingInterceptor, -9, true));

        allProbes.add(new ProbeDescriptor("builtin.EmbeddedProbe", InterceptorType.class, new EmbeddedProbe(), -40, true));

        // Additional interceptors besides the probes
        List<ProbeDefinition> interceptors = new ArrayList<ProbeDefinition>(allProbes);
        // interceptors was copied from allProbes, so it starts with the descriptors, and entries
        // added from here on go only into interceptors. The tracking factory's interceptor gets
        // its own ID, -44, apart from the factory descriptor's -9.
        interceptors.add(new ProbeInterceptorEntry(trackingInterceptor.getInterceptor(), -44));
        interceptors.add(new ProbeInterceptorEntry(threadInterceptor, -34));
        interceptors.add(new ProbeInterceptorEntry(new ErrorInterceptor(), -38));
        interceptors.add(new ProbeInterceptorEntry(timerInterceptor, -6));
        interceptors.add(new ProbeInterceptorEntry(sessionInterceptor, -45));
        interceptors.add(new ProbeInterceptorEntry(TriggerManager.INTERCEPTOR, -7));
        interceptors.add(new ProbeInterceptorEntry(new ObjectInterceptor(), -39));
        interceptors.add(new ProbeInterceptorEntry(new ClassLoadInterceptor(), -42));
        interceptors.add(new ProbeInterceptorEntry(ProbeConfig.DEFAULT, -43));

        // From here on, each entry carries its owning descriptor; the entries above pass none.
        interceptors.add(new ProbeInterceptorEntry(httpServerProbe.getInterceptor(), httpServerProbeDefinition, -20));
        interceptors.add(new ProbeInterceptorEntry(httpClientProbe.getRequestInterceptor(), httpClientProbeDefinition, -22));
        interceptors.add(new ProbeInterceptorEntry(httpClientProbe.getResponseInterceptor(), httpClientProbeDefinition, -23));
        interceptors.add(new ProbeInterceptorEntry(httpClientProbe.getCompletionInterceptor(), httpClientProbeDefinition, -24));

        // Boolean.getBoolean is true only if the system property equals "true", ignoring case; if
        // the property is missing the value is false. The same value goes to all five persistence
        // interceptors.
        boolean persistenceQueryMode = Boolean.getBoolean("zendeno.persistenceQueryMode");
        interceptors.add(new ProbeInterceptorEntry(new PersistenceQueryInterceptor(persistenceProbe, persistenceQueryMode), persistenceProbeDefinition, -14));
        interceptors.add(new ProbeInterceptorEntry(new PersistenceUpdateInterceptor(persistenceProbe, persistenceQueryMode), persistenceProbeDefinition, -15));
        interceptors.add(new ProbeInterceptorEntry(new PersistenceStatementInterceptor(persistenceProbe, persistenceQueryMode), persistenceProbeDefinition, -16));
        interceptors.add(new ProbeInterceptorEntry(new PersistenceTransactionInterceptor(persistenceProbe, persistenceQueryMode), persistenceProbeDefinition, -17));
        interceptors.add(new ProbeInterceptorEntry(new PersistenceBatchInterceptor(persistenceProbe, persistenceQueryMode), persistenceProbeDefinition, -18));

        // Runs before the custom probes and BuiltinProbes.getAll entries are appended, so those
        // are not passed through prefixCallees here.
        ProbeDefinition.prefixCallees(interceptors, "com.zendeno.agent.callee.");

        // Custom probes are appended to both lists and get positive IDs from customProbeCounter.
        registerCustomProbes(allProbes, interceptors);

        // Entries from BuiltinProbes are appended last to both lists, so they are published and
        // initialised together with the probes created above.
        for (ProbeDescriptor probe : BuiltinProbes.getAll()) {
            allProbes.add(probe);
            interceptors.add(probe);
        }

        return interceptors;
    }

    /**
     * Does nothing if the property is unset. Any Throwable is caught and printed, including a
     * missing class, a failed cast or a failure inside getProbes. Probes added to the lists before
     * the failure stay in them.
     */
    private static void registerCustomProbes(List<ProbeDescriptor> allProbes, List<ProbeDefinition> interceptors) {
        // Register the probes, if present:
        final String providerClass = System.getProperty(probeProviderProperty);
        try {
            if (providerClass != null) {
                // The loading runs inside doPrivileged, so the class lookup and instantiation use
                // this code's permissions rather than the caller's.
                for (Probe probe : AccessController.doPrivileged(new PrivilegedExceptionAction<Probe[]>() {

                    public Probe[] run() throws Exception {
                        return loadProbes();
                    }

                    private Probe[] loadProbes() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
                        // forName with initialize=true runs the provider's static initialisers,
                        // and newInstance needs an accessible no-argument constructor. If the
                        // class is not a ProbeProvider, the cast throws, and that error is caught
                        // below.
                        ProbeProvider provider = (ProbeProvider) Class.forName(providerClass, true, ClassLoader.getSystemClassLoader()).newInstance();
                        return provider.getProbes();
                    }
                })) {
                    System.err.println("ZendeNo> Registering probe " + probe.getClass().getName());
                    int id = ProbeRegistry.nextCustomProbeId();
                    ProbeDescriptor def = new ProbeDescriptor(probe.getClass().getName(), InterceptorType.class, probe, id);
                    def.getDefinition().setEnabled(true);
                    allProbes.add(def);
                    interceptors.add(def);
                    // Copies the descriptor's probe ID into its definition, as registerProbe does.
                    def.getDefinition().setId(def.getProbeId());
                }
            }
        } catch (Throwable t) {
            System.err.println("ZendeNo> Error: could not register custom interceptors");
            System.err.println("ZendeNo> " + t);
            t.printStackTrace();
        }
    }

    /**
     * Removes the script probes and resets the probe counters.
     */
    public static void reset() {
        // Clears the default config and the collector's script probes, then removes each
        // script-range ID. For example, after three nextProbeId calls the counter is 1003, so IDs
        // 1000, 1001 and 1002 are removed and the counter goes back to 1000.
        ProbeConfig.DEFAULT.clear();

        ProbeHandler.getJavaCollector().removeScriptProbes();

        //reset all custom probes
        for (int id = MIN_PROBE_ID; id < ProbeRegistry.probeIdCounter; id++) {
            ProbeRemover.removeProbe(id);
        }
        ProbeRegistry.probeIdCounter = MIN_PROBE_ID;
        ProbeRegistry.scriptCounter = DEFAULT_SCRIPT_ID;
    }

    /**
     * Probes with null metadata are ignored, and metadata that is not a MetaDataImpl makes the
     * cast throw. The probe goes to the collector through addProbeContext, not through
     * installInterceptions, so it is not put in probeMap here.
     */
    public static void registerProbe(Probe probe, String name) {
        MetaDataImpl metaData = (MetaDataImpl)probe.getMetaData();
        if (metaData != null) {
            // Only probes with payload get a custom probe ID
            int id = metaData.isPayload() ? ProbeRegistry.nextCustomProbeId() : Integer.MAX_VALUE;
            ProbeDescriptor def = new ProbeDescriptor(name, InterceptorType.class, probe, id);
            def.getDefinition().setEnabled(true);
            ProbeHandler.getJavaCollector().addProbeContext(def);
            def.getDefinition().setId(def.getProbeId());

            ProbeHandler.updateControlObjectSampler();
        }
    }

    /**
     * Returns the current value and then increments it: 1 first, then 2.
     */
    public static int nextCustomProbeId() {
        return customProbeCounter++;
    }

    /**
     * Returns the current value and then increments it, starting at MIN_PROBE_ID.
     */
    public static int nextProbeId() {
        return probeIdCounter++;
    }

    /**
     * Produces "script.1", then "script.2", and so on, until reset sets the counter back to 1.
     */
    public static String nextScriptName() {
        return "script." + scriptCounter++;
    }

    /**
     * Reads whichever map installInterceptions last published.
     */
    public static ProbeEntry getProbeEntry(int id) {
        return probeMap.get(id);
    }

    /**
     * Adds the probes to the probe map and calls
     * InterceptionRegistry.registerInterceptions with their unresolved interceptions.
     */
    public static void installInterceptions(Collection<ProbeDefinition> newProbes) {
        // Copy-on-write: entries are added to a fresh copy, and the static reference is replaced
        // in one assignment afterwards, so the published map is not changed while it is being
        // filled.
        ProbeMap<ProbeDefinition> probeMapCopy = new ProbeMapImpl<ProbeDefinition>(probeMap);
        List<AdviceSpec> adviceSpecList = new ArrayList<AdviceSpec>();

        for (ProbeDefinition probe : newProbes) {
            probeMapCopy.put(probe.getId(), probe);

            AdviceSpec[] interceptions = probe.getAdvices();
            // A definition without advices still gets its map entry but adds no specs.
            if (interceptions == null) {
                continue;
            }

            for (AdviceSpec spec : interceptions) {
                // Resolved specs are skipped. Unresolved ones are changed in place, so the probe's
                // own AdviceSpec objects are altered: the owner defaults to the callee class name
                // in slash form, the probe ID is stamped, and a missing signature becomes the
                // wildcard "*".
                if (!spec.isResolved()) {
                    if (spec.getOwner() == null) {
                        spec.setOwner(probe.calleeName("com.zendeno.agent.callee.").replace('.', '/'));
                    }
                    spec.setProbeId(probe.getId());
                    if (spec.getMethodSignature() == null) {
                        spec.setMethodSignature("*");
                    }

                    adviceSpecList.add(spec);
                }
            }
        }
        // Published before the interceptions are registered, so the map already holds every probe
        // ID those specs refer to.
        probeMap = probeMapCopy;

        AdviceSpec[] spec = adviceSpecList.toArray(new AdviceSpec[] {});
        // Called even when no specs were collected, with an empty array.
        InterceptionRegistry.registerInterceptions(spec);
    }
}
