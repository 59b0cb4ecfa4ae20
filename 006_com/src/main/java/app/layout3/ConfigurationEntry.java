package app.layout3;

import java.util.HashMap;
import java.util.Map;

/**
 * One registered configuration: the layers looked up by their interface types.
 */
final class ConfigurationEntry {
	final Renderer renderer;
	final String description;
	final TextLayer textLayer;
	final BoundsListener boundsListener;
	final Persister persister;
	final Activator activator;
	
	/**
	 * Renderer and text layer fall back to the parent map; the other layers
	 * are taken only from the given configuration.
	 * 
	 * @param origConfig the layers of this configuration
	 * @param parent the defaults for missing renderer and text layer
	 * @param description the description of the configuration
	 */
	public ConfigurationEntry(
		Map origConfig,
		Map parent, String description 
	) {
		HashMap map = new HashMap();
		map.putAll(parent);
		// Entries of the configuration override same-keyed parent entries.
		map.putAll(origConfig);
		this.renderer = (Renderer) map.get(Renderer.class);
		this.textLayer = (TextLayer) map.get(TextLayer.class);
		// These layers ignore the parent, so a configuration without them has null here even if
		// the defaults supply one.
		this.boundsListener = (BoundsListener) origConfig.get(BoundsListener.class);
		this.persister = (Persister) origConfig.get(Persister.class);
		this.activator = (Activator) origConfig.get(Activator.class);
		
		this.description = description;
	}
	
	
}
