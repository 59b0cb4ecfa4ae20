package app.layout3;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stores and names visual node port configurations. The registry is
 * obtained from {@link PortCandidate#getRegistry()}.
 * 
 * @see PortCandidate#setConfiguration(String)
 */
public final class NodePortConfigRegistry
{
  final Map configurations;
  final Set configurationNames;
  final NodePortConfiguration defaultConfiguration;

  private NodePortConfigRegistry()
  {
    configurations = new HashMap();
    // A live read-only view: names added or removed later show up in sets already returned.
    configurationNames = Collections.unmodifiableSet(configurations.keySet());
    // The default configuration is not stored in the map, so it cannot be found by name or
    // removed.
    defaultConfiguration = new NodePortConfiguration("DEFAULT");
  }

  /**
   * Creates a new <code>Map</code> instance, that can be used by client code
   * for compatibility with {@link #addConfiguration(String,Map)}.
   */
  public Map newMap()
  {
    return new HashMap();
  }

  /**
   * Adds a new configuration to this registry.
   * 
   * @param name
   *          the name for referring to this configuration, e.g. with
   *          {@link PortCandidate#setConfiguration(String)}.
   * @param options
   *          a <code>Map</code> from the handler interfaces ({@link qi},
   *          {@link qf}, {@link qh}, {@link qe}, {@link qj}, {@link ql},
   *          {@link qk}) to their implementations; missing entries remain
   *          <code>null</code>.
   */
  public void addConfiguration(final String name, final Map options)
  {
    // Each handler is read from the options keyed by its interface class; an absent key leaves
    // that handler null, so the connector falls back to the defaults. A wrong value type fails
    // with ClassCastException here.
    final NodePortConfiguration config = new NodePortConfiguration(name);
    config.painter = (qi)options.get(PortCandidate.painterClass == null ? PortCandidate.painterClass = PortCandidate.loadClass("b.j.qi") : PortCandidate.painterClass);
    config.hitTester = (qf)options.get(PortCandidate.hitTesterClass == null ? PortCandidate.hitTesterClass = PortCandidate.loadClass("b.j.qf") : PortCandidate.hitTesterClass);
    config.pointHitTester = (qh)options.get(PortCandidate.pointHitTesterClass == null ? PortCandidate.pointHitTesterClass = PortCandidate.loadClass("b.j.qh") : PortCandidate.pointHitTesterClass);
    config.boundsProvider = (qe)options.get(PortCandidate.boundsProviderClass == null ? PortCandidate.boundsProviderClass = PortCandidate.loadClass("b.j.qe") : PortCandidate.boundsProviderClass);
    config.updater = (qj)options.get(PortCandidate.updaterClass == null ? PortCandidate.updaterClass = PortCandidate.loadClass("b.j.qj") : PortCandidate.updaterClass);
    config.userDataCopier = (ql)options.get(PortCandidate.userDataCopierClass == null ? PortCandidate.userDataCopierClass = PortCandidate.loadClass("b.j.ql") : PortCandidate.userDataCopierClass);
    config.boundsSetter = (qk)options.get(PortCandidate.boundsSetterClass == null ? PortCandidate.boundsSetterClass = PortCandidate.loadClass("b.j.qk") : PortCandidate.boundsSetterClass);
    // Adding under an existing name replaces that configuration, but connectors holding the old
    // one keep it.
    configurations.put(name, config);
  }

  /**
   * Removes a configuration from this registry.
   * 
   * @param name
   *          the configuration that should be removed.
   */
  public void removeConfiguration(String name)
  {
    // Connectors already using the removed configuration keep it; only later lookups by name fail.
    configurations.remove(name);
  }

  /**
   * Returns an immutable set of <code>String</code> instances that describe
   * the currently registered connector configurations.
   */
  public Set getConfigurationNames()
  {
    return configurationNames;
  }

  /**
   * Assigns the named configuration to the connector.
   * 
   * @exception IllegalArgumentException
   *              in case no configuration with specified name could be found.
   * @see PortCandidate#setConfiguration(String)
   */
  public void setConfiguration(final PortCandidate nc, final String name)
  {
    final NodePortConfiguration conf = (NodePortConfiguration)configurations.get(name);
    if (conf == null) {
      throw new IllegalArgumentException("NodePort configuration does not exist: \"" + name + "\"");
    } else if (nc.configuration != conf) {
      nc.configuration = conf;
    }
  }

  // returns the handler of the given interface type in the named configuration, or null
  public Object getHandler(final String name, final Class theClass)
  {
    final NodePortConfiguration conf = (NodePortConfiguration)configurations.get(name);
    if (conf != null) {
      // Returns null for an unknown name or a class that is not one of the seven handler
      // interfaces.
      if (theClass == (PortCandidate.painterClass == null ? PortCandidate.painterClass = PortCandidate.loadClass("b.j.qi") : PortCandidate.painterClass)) {
        return conf.painter;
      } else if (theClass == (PortCandidate.hitTesterClass == null ? PortCandidate.hitTesterClass = PortCandidate.loadClass("b.j.qf") : PortCandidate.hitTesterClass)) {
        return conf.hitTester;
      } else if (theClass == (PortCandidate.pointHitTesterClass == null ? PortCandidate.pointHitTesterClass = PortCandidate.loadClass("b.j.qh") : PortCandidate.pointHitTesterClass)) {
        return conf.pointHitTester;
      } else if (theClass == (PortCandidate.boundsProviderClass == null ? PortCandidate.boundsProviderClass = PortCandidate.loadClass("b.j.qe") : PortCandidate.boundsProviderClass)) {
        return conf.boundsProvider;
      } else if (theClass == (PortCandidate.updaterClass == null ? PortCandidate.updaterClass = PortCandidate.loadClass("b.j.qj") : PortCandidate.updaterClass)) {
        return conf.updater;
      } else if (theClass == (PortCandidate.userDataCopierClass == null ? PortCandidate.userDataCopierClass = PortCandidate.loadClass("b.j.ql") : PortCandidate.userDataCopierClass)) {
        return conf.userDataCopier;
      } else if (theClass == (PortCandidate.boundsSetterClass == null ? PortCandidate.boundsSetterClass = PortCandidate.loadClass("b.j.qk") : PortCandidate.boundsSetterClass)) {
        return conf.boundsSetter;
      }
    }
    return null;
  }

  NodePortConfiguration getDefaultConfiguration()
  {
    return defaultConfiguration;
  }

  /**
   * Package-private entry point; the token argument is ignored.
   */
  NodePortConfigRegistry(NodePortToken token)
  {
    this();
  }
}
