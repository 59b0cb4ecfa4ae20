/*
 * Defines the fixed set of agent probes, binding each one to a ProbeKind, a localized description
 * and column labels read through Messages, a ProbeGroup, a chart image file, an optional
 * implementation class and a weight. Ids and names are not stored here but come from the kind's
 * agent info, so every lookup by id or name scans values() and compares against that info. Probe
 * meta data is built lazily by reflectively instantiating the implementation class and caching the
 * result in the constant. Availability and unavailability messages are computed per call from the
 * capability flags of a ThreadFilter passed in.
 */
package com.zendeno.config;

import com.welneria.framework.util.NameList;
import com.zendeno.agent.AgentProbe;
import com.zendeno.agent.ProbeCategory;
import com.zendeno.agent.probe.ProbeImplementation;
import com.zendeno.agent.probe.builtin.CassandraProbe;
import com.zendeno.agent.probe.builtin.ClassLoaderProbe;
import com.zendeno.agent.probe.builtin.ExceptionProbe;
import com.zendeno.agent.probe.builtin.FileProbe;
import com.zendeno.agent.probe.builtin.JdbcProbe;
import com.zendeno.agent.probe.builtin.JmsProbe;
import com.zendeno.agent.probe.builtin.JndiProbe;
import com.zendeno.agent.probe.builtin.ProcessProbe;
import com.zendeno.agent.probe.builtin.SocketProbe;
import com.zendeno.agent.probe.builtin.ai.AiProbe;
import com.zendeno.agent.probe.builtin.http.HttpClientProbe;
import com.zendeno.agent.probe.builtin.kafka.KafkaConsumerProbe;
import com.zendeno.agent.probe.builtin.kafka.KafkaProducerProbe;
import com.zendeno.agent.probe.builtin.mongodb.MongoDbProbe;
import com.zendeno.agent.probe.builtin.persistence.PersistenceProbe;
import com.zendeno.agent.probe.builtin.rpc.GrpcProbe;
import com.zendeno.agent.probe.builtin.rpc.RmiProbe;
import com.zendeno.agent.probe.builtin.web.HttpServerProbe;
import com.zendeno.agent.probe.builtin.web.WebServiceProbe;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.common.ProbeKind;
import com.zendeno.core.filter.ThreadFilter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public enum Probe implements AgentProbe {
   /**
    * Constructor arguments in order are kind, description, group, plural objects label, singular
    * object label, object column header, result label, chart file, implementation class and
    * weight; constants with no object view pass null for the three object labels.
    */
   JDBC(ProbeKind.JDBC, Messages.getString("probe.jdbc.description"), ProbeGroup.DATABASES, Messages.getString("control.objects.connections"), Messages.getString("control.object.connection"), Messages.getString("control.object.header.connection.string"), Messages.getString("result.jdbc.calls"), "probe_database.svg", JdbcProbe.class, 1.0),
   /**
    * Unlike most constants, which pass null, PERSISTENCE passes empty strings for its three object
    * labels, so its getters return "" rather than null and callers testing for null see a value
    * here.
    */
   PERSISTENCE(ProbeKind.PERSISTENCE, Messages.getString("probe.persistence.description"), ProbeGroup.DATABASES, "", "", "", Messages.getString("result.persistence.operations"), "probe_persistence.svg", PersistenceProbe.class, 2.0),
   MONGO_DB(ProbeKind.MONGO_DB, Messages.getString("probe.mongodb.description"), ProbeGroup.DATABASES, null, null, null, Messages.getString("result.mongodb.operations"), "probes_mongodb.svg", MongoDbProbe.class, 0.8),
   CASSANDRA(ProbeKind.CASSANDRA, Messages.getString("probe.cassandra.description"), ProbeGroup.DATABASES, null, null, null, Messages.getString("result.cassandra.operations"), "probe_cassandra.svg", CassandraProbe.class, 0.8),
   HTTP_SERVER(ProbeKind.HTTP_SERVER, Messages.getString("probe.http.server.description"), ProbeGroup.HTTP_RPC_JEE, Messages.getString("control.objects.servlets"), null, null, Messages.getString("result.http.requests"), "probe_http_server.svg", HttpServerProbe.class, 0.5),
   HTTP_CLIENT(ProbeKind.HTTP_CLIENT, Messages.getString("probe.http.client.description"), ProbeGroup.HTTP_RPC_JEE, null, null, null, Messages.getString("result.http.requests"), "probe_http_client.svg", HttpClientProbe.class, 0.5),
   WS(ProbeKind.WS, Messages.getString("probe.web.services.description"), ProbeGroup.HTTP_RPC_JEE, null, null, null, Messages.getString("result.web.service.calls"), "probe_web_service.svg", WebServiceProbe.class, 1.0),
   JNDI(ProbeKind.JNDI, Messages.getString("probe.jndi.description"), ProbeGroup.HTTP_RPC_JEE, null, null, null, Messages.getString("result.jndi.calls"), "probe_jndi.svg", JndiProbe.class, 0.8),
   JMS(ProbeKind.JMS, Messages.getString("probe.jms.description"), ProbeGroup.HTTP_RPC_JEE, null, null, null, Messages.getString("result.jms.calls"), "probe_jms.svg", JmsProbe.class, 0.8),
   KAFKA_PRODUCER(ProbeKind.KAFKA_PRODUCER, Messages.getString("probe.kafka.producer.description"), ProbeGroup.HTTP_RPC_JEE, null, null, null, Messages.getString("result.kafka.events"), "probe_kafka.svg", KafkaProducerProbe.class, 0.8),
   KAFKA_CONSUMER(ProbeKind.KAFKA_CONSUMER, Messages.getString("probe.kafka.consumer.description"), ProbeGroup.HTTP_RPC_JEE, Messages.getString("control.objects.consumers"), Messages.getString("control.objects.consumer"), Messages.getString("control.objects.consumer"), Messages.getString("result.kafka.events"), "probe_kafka.svg", KafkaConsumerProbe.class, 0.8),
   RMI(ProbeKind.RMI, Messages.getString("probe.rmi.description"), ProbeGroup.HTTP_RPC_JEE, null, null, null, Messages.getString("result.rmi.calls"), "probe_rpc.svg", RmiProbe.class, 1.0),
   GRPC(ProbeKind.GRPC, Messages.getString("probe.grpc.description"), ProbeGroup.HTTP_RPC_JEE, null, null, null, Messages.getString("result.grpc.calls"), "probe_rpc.svg", GrpcProbe.class, 1.0),
   AI(ProbeKind.AI, Messages.getString("probe.ai.description"), ProbeGroup.HTTP_RPC_JEE, null, null, null, Messages.getString("result.ai.requests"), "probe_ai.svg", AiProbe.class, 1.0),
   CLASS_LOADER(ProbeKind.CLASS_LOADER, Messages.getString("probe.class.loaders.description"), ProbeGroup.JVM_AND_CUSTOM, Messages.getString("control.objects.class.loaders"), Messages.getString("control.object.class.loader"), Messages.getString("control.object.header.class.loader.class"), Messages.getString("result.loaded.classes"), "probe_class_loaders.svg", ClassLoaderProbe.class, 0.5),
   EXCEPTIONS(ProbeKind.EXCEPTIONS, Messages.getString("probe.exceptions.description"), ProbeGroup.JVM_AND_CUSTOM, null, null, null, Messages.getString("result.exceptions"), "probe_exceptions.svg", ExceptionProbe.class, 0.3),
   SOCKET(ProbeKind.SOCKET, Messages.getString("probe.sockets.description"), ProbeGroup.JVM_AND_CUSTOM, Messages.getString("control.objects.sockets"), Messages.getString("control.object.socket"), Messages.getString("control.object.header.socket.address"), Messages.getString("result.sockets.operations"), "probe_sockets.svg", SocketProbe.class, 1.2),
   FILE(ProbeKind.FILE, Messages.getString("probe.files.description"), ProbeGroup.JVM_AND_CUSTOM, Messages.getString("control.objects.files"), Messages.getString("control.object.file"), Messages.getString("control.object.header.file.name"), Messages.getString("result.file.operations"), "probe_files.svg", FileProbe.class, 2.0),
   PROCESS(ProbeKind.PROCESS, Messages.getString("probe.processes.description"), ProbeGroup.JVM_AND_CUSTOM, Messages.getString("control.objects.processes"), Messages.getString("control.object.process"), Messages.getString("control.object.header.command.line"), Messages.getString("result.process.operations"), "probe_processes.svg", ProcessProbe.class, 1.2),
   /**
    * GC has no result label and no implementation class, so getResultLabel and getMetaData2 both
    * return null for it.
    */
   GC(ProbeKind.GC, Messages.getString("probe.gc.description"), ProbeGroup.JVM_AND_CUSTOM, null, null, null, null, "probe_gc.svg", null, 0.5),
   /**
    * ALL_CUSTOM has no group, so getProbes returns it only when called with a null group, and it
    * has no chart file or implementation class either.
    */
   ALL_CUSTOM(ProbeKind.ALL_CUSTOM, Messages.getString("probe.all.custom.description"), null, null, null, null, Messages.getString("result.payload"), null, null, 0.5);

   // every probe except the aggregate of all custom probes
   public static final EnumSet<Probe> selectable = EnumSet.complementOf(EnumSet.of(ALL_CUSTOM));
   /**
    * Built once from all constants in declaration order; getNames delegates to it.
    */
   private static final NameList<Probe> names = new NameList<>(values());
   private final ProbeKind kind;
   private final String description;
   private final ProbeGroup group;
   private final String objectsLabel;
   private final String objectLabel;
   private final String headerLabel;
   private final String resultLabel;
   private final String chartFile;
   private final Class<? extends ProbeImplementation> probeClass;
   private final double weight;
   /**
    * Cache for getMetaData2; it stays null for constants without an implementation class or when
    * instantiation fails, so each later call tries again. Since enum constants are single
    * instances, the cached value is shared by every user of the constant.
    */
   private transient ProbeMetaData metaData;

   public static String[] getNames() {
      return names.getNames();
   }

   /**
    * Linear scan comparing against the id from each constant's agent info; returns null rather
    * than throwing when no constant matches.
    */
   public static Probe findById(int id) {
      for (Probe probe : values()) {
         if (probe.getId() == id) {
            return probe;
         }
      }
      return null;
   }

   /**
    * Strict variant of findByName that turns a missing match into a RuntimeException naming the
    * requested probe.
    */
   public static Probe getByName(String name) {
      Probe probe = findByName(name);
      if (probe != null) {
         return probe;
      }
      throw new RuntimeException("Unknown probe " + name);
   }

   /**
    * Exact, case-sensitive comparison against each constant's agent info name; a null argument
    * matches nothing and yields null.
    */
   public static Probe findByName(String name) {
      for (Probe probe : values()) {
         if (probe.getName().equals(name)) {
            return probe;
         }
      }
      return null;
   }

   /**
    * Returns a new mutable list in declaration order, empty when no constant has the group; for
    * example, DATABASES yields JDBC, PERSISTENCE, MONGO_DB and CASSANDRA.
    */
   public static List<Probe> getProbes(ProbeGroup group) {
      List<Probe> list = new ArrayList<>();
      for (Probe probe : values()) {
         if (probe.getGroup() == group) {
            list.add(probe);
         }
      }
      return list;
   }

   Probe(ProbeKind kind, String description, ProbeGroup group, String objectsLabel, String objectLabel, String headerLabel, String resultLabel, String chartFile, Class<? extends ProbeImplementation> probeClass, double weight) {
      this.kind = kind;
      this.description = description;
      this.group = group;
      this.objectsLabel = objectsLabel;
      this.objectLabel = objectLabel;
      this.headerLabel = headerLabel;
      this.resultLabel = resultLabel;
      this.chartFile = chartFile;
      this.probeClass = probeClass;
      this.weight = weight;
   }

   public ProbeGroup getGroup() {
      return this.group;
   }

   // lazily instantiates the probe implementation to obtain its meta data
   public ProbeMetaData getMetaData2() {
      // The reflective call needs a no-argument constructor on the implementation class. Each
      // checked reflection failure is only printed, leaving the cache null so the method returns
      // null, while runtime exceptions thrown by getMetaData itself are not caught here.
      if (this.metaData == null && this.probeClass != null) {
         try {
            this.metaData = ((ProbeImplementation)this.probeClass.getDeclaredConstructor().newInstance()).getMetaData();
         } catch (InstantiationException exception) {
            exception.printStackTrace();
         } catch (IllegalAccessException exception) {
            exception.printStackTrace();
         } catch (NoSuchMethodException exception) {
            exception.printStackTrace();
         } catch (InvocationTargetException exception) {
            exception.printStackTrace();
         }
      }

      return this.metaData;
   }

   public double getWeight() {
      return this.weight;
   }

   public String getChartFile() {
      return this.chartFile;
   }

   @Override
   public int getId() {
      // Delegates through getAgentInfo, so the id depends entirely on the ProbeKind passed to the
      // constructor.
      return this.getAgentInfo().getId();
   }

   @Override
   public String getName() {
      return this.getAgentInfo().getName();
   }

   public ProbeCategory getAgentInfo() {
      return this.kind.getAgentInfo();
   }

   public String getDescription() {
      return this.description;
   }

   public String getObjectsLabel() {
      return this.objectsLabel;
   }

   public String getPhysicalObjectsLabel() {
      // Only JDBC gets a separate label for physical connections; every other probe reuses its
      // ordinary objects label, which may be null.
      return this == JDBC ? Messages.getString("control.object.physical.connections") : this.objectsLabel;
   }

   public String getObjectLabel() {
      return this.objectLabel;
   }

   public String getHeaderLabel() {
      return this.headerLabel;
   }

   public String getResultLabel() {
      return this.resultLabel;
   }

   @Override
   public String toString() {
      // Returns the kind name, which is also what getShortName yields for every constant except
      // PERSISTENCE and WS.
      return this.kind.getName();
   }

   public boolean isIndexSupported(int index) {
      // True only for FILE with an index below 8; FILE with 7 gives true and with 8 gives false,
      // and negative indices also pass the check.
      return this == FILE && index < 8;
   }

   /**
    * Only PROCESS can be unavailable, so every other probe returns null without touching the
    * filter. The platform check comes first, then attach mode outranks JVM support: with
    * attachMode true and the JVM unsupported, the attach-mode message is returned. Null means the
    * data is available.
    */
   public String getUnavailableMessage(boolean attachMode, ThreadFilter filter) {
      if (this == PROCESS) {
         if (!filter.isProcessIoPlatformSupported()) {
            return Messages.getString("on.0.process.io.data.not.available", new Object[]{filter.getName()});
         }

         // Entered when either condition holds; the inner test decides which of the two messages
         // applies.
         if (attachMode || !filter.isProcessIoJvmSupported()) {
            if (attachMode) {
               return Messages.getString("in.attach.mode.process.io.data.not.available");
            }

            return Messages.getString("with.0.process.io.data.not.available.java15", new Object[]{filter.getName()});
         }
      }

      return null;
   }

   /**
    * FILE and EXCEPTIONS depend on the filter's flags; every other probe is always YES and never
    * reads the filter.
    */
   public Probe.Availability getAvailability(ThreadFilter filter) {
      if (this == FILE) {
         return filter.isFileProbeSupported() ? Probe.Availability.YES : Probe.Availability.NO_GENERAL;
      } else if (this == EXCEPTIONS) {
         if (filter.isExceptionProbeSupported()) {
            return Probe.Availability.YES;
         } else {
            // NO_ATTACH is chosen only when the filter reports attached as TRUE; any other
            // TriState value falls back to NO_GENERAL.
            return filter.getAttached() == ThreadFilter.TriState.TRUE ? Probe.Availability.NO_ATTACH : Probe.Availability.NO_GENERAL;
         }
      } else {
         return Probe.Availability.YES;
      }
   }

   /**
    * PERSISTENCE and WS use fixed abbreviations; all other constants fall back to the kind name,
    * like toString.
    */
   public String getShortName() {
      String shortName;
      switch(this) {
      case PERSISTENCE:
         shortName = "JPA";
         break;
      case WS:
         shortName = "WS";
         break;
      default:
         shortName = this.kind.getName();
      }

      return shortName;
   }

   /**
    * Returns false for every constant, so no probe is ever reported as hidden.
    */
   public boolean isHidden() {
      return false;
   }

   /**
    * HTTP_SERVER, CLASS_LOADER and EXCEPTIONS report false; all other constants, including GC and
    * ALL_CUSTOM, report true.
    */
   public boolean isAttachable() {
      boolean attachable;
      switch(this) {
      case HTTP_SERVER:
      case CLASS_LOADER:
      case EXCEPTIONS:
         attachable = false;
         break;
      default:
         attachable = true;
      }

      return attachable;
   }

   /**
    * JDBC is the only probe at level 1; all others are at level 0.
    */
   public int getLevel() {
      return this == JDBC ? 1 : 0;
   }

   public boolean isJdbc() {
      return this == JDBC;
   }

   public boolean isNotHttpServer() {
      return this != HTTP_SERVER;
   }

   public boolean isHttpServer() {
      return this == HTTP_SERVER;
   }

   /**
    * Same test as isHttpServer; both answer true only for HTTP_SERVER.
    */
   public boolean isServlet() {
      return this == HTTP_SERVER;
   }

   public boolean isGc() {
      return this == GC;
   }

   public boolean isTracked() {
      // Exactly three constants count as tracked: SOCKET, FILE and AI.
      return this == SOCKET || this == FILE || this == AI;
   }

   public boolean isRemote() {
      // Nine constants are classed as remote, including CLASS_LOADER, FILE and PROCESS; the
      // database, Kafka, HTTP, AI, exception, GC and custom probes are not.
      return this == WS || this == JNDI || this == JMS || this == RMI || this == GRPC || this == CLASS_LOADER || this == SOCKET || this == FILE || this == PROCESS;
   }

   /**
    * Result of getAvailability: NO_ATTACH is produced only for EXCEPTIONS while attached,
    * NO_GENERAL for FILE or EXCEPTIONS when the filter reports no support.
    */
   public static enum Availability {
      YES,
      NO_GENERAL,
      NO_ATTACH;
   }
}
