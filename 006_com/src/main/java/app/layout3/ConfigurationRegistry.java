package app.layout3;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds named configurations of ToolContext layers, each built on top of the
 * registry's defaults.
 * <p/>
 * If a new configuration is registered under the same name as another, it overwrites
 * a previous configuration. Null configuration name means 'default' configuration.
 */
public final class ConfigurationRegistry {
	 Map configurations = new HashMap();
	 /**
	  * Live read-only view of the keys, so it reflects later register and unregister calls.
	  */
	 Set configurationNames = Collections.unmodifiableSet(configurations.keySet());
	
    private final Map defaults;

	/**
	 * The defaults map is kept by reference; later changes to it reach copyDefaults and entries
	 * registered afterwards.
	 */
	ConfigurationRegistry(Map defaults) {
		this.defaults = defaults;
	}
	
	/**
	 * Returns a map pre-initialized with defaults (using the defaults map).
	 * The map is HashMap based.
	 */
	public Map copyDefaults() {
		HashMap h =new HashMap();
		h.putAll(defaults);
		return h;
	}
	/**
	 * Registers a configuration under the given description, replacing any previous one.
	 */
	public void register(String description, Map tmpDefaults) {
		if (description == null) {
			throw new NullPointerException("description");
		}
		// The defaults are merged at registration time, so changing the defaults later does not
		// alter existing entries.
		ConfigurationEntry e = new ConfigurationEntry(tmpDefaults, this.defaults, description);
		configurations.put(description, e);
	}
	/**
	 * Makes the named configuration (or the default one for null) active on the context
	 * and refreshes the context.
	 */
	public void apply(ToolContext context, String description) {
		if (description == null) {
			// A null description selects the context's own default entry rather than anything
			// registered here.
			context.activeConfiguration = context.defaultEntry();
		} else {
			ConfigurationEntry e = (ConfigurationEntry) configurations.get(description);
			if (e != null) {
				if (context.activeConfiguration != e) {
					context.activeConfiguration = e;
				}
			} else {
				// Unknown names fail before the context is touched, so the active configuration
				// stays unchanged.
				throw new IllegalArgumentException("Unregistered configuration: "+description);
			}
		}
		// The view is reset and refreshed even when the same configuration was already active.
		context.resetView();
		context.refreshView();
	}
	
	public Set getConfigurationNames() {
		return configurationNames;
	}

	public void unregister(String description) {
		configurations.remove(description);
	}

	/**
	 * Returns the layer of the given interface type from the named configuration,
	 * or null if there is none.
	 */
	public Object lookup(String desc, Class c) {
		ConfigurationEntry e = (ConfigurationEntry) configurations.get(desc);
		if (e != null) {
			// Only these five interface classes are recognised; any other class, or an unknown
			// description, yields null.
			if (c == TextLayer.class) {
                                return e.textLayer;
			} else if (c == Renderer.class) {
                                return e.renderer;
			} else if (c == Persister.class) {
                                return e.persister;
			} else if (c == BoundsListener.class) {
                                return e.boundsListener;
			} else if (c == Activator.class) {
                                return e.activator;
			}
		}
		return null;
	}

}
