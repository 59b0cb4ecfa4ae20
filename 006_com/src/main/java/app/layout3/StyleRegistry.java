/*
 * Maps style names to StyleDefinition records whose fifteen handler fields addStyle fills, and
 * attaches those records to StyledNode edges. Callers build a provider map keyed by Class objects
 * (createDefaultHandlers gives a starting map) and register it under a name with addStyle. They
 * then attach it to an edge with applyStyle, or look up single handlers with getHandler. Each
 * Class key is resolved by name on first use and cached in a static field of StyledNode, so all
 * three methods compare against the same Class object. A separate default definition, which this
 * class does not put into the name table, serves edges created without a style name.
 */
package app.layout3;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A registry which allows you to associate painters, path calculators
 * and other utility classes with a specific edge style.
 */
public final class StyleRegistry {

	/**
	 * getDefaultStyle returns this for edges made without a style name. The constructor fills only
	 * its styleHandler and pathCalculator, so every other handler lookup on it yields null.
	 */
	private StyleDefinition defaultHandlers = new StyleDefinition("DEFAULT");
	/* Map<String,StyleDefinition>*/
	Map styles = new HashMap();
	/**
	 * A live read-only view of the map's keys, so names added or removed later show up in it
	 * without rebuilding. getStyleNames returns this same object on every call.
	 */
	Set styleNames = Collections.unmodifiableSet(styles.keySet());

	/**
	 * Returns a new {@link Map} containing the default bend handler and path calculator.
	 */
	public Map createDefaultHandlers() {
		// Builds a fresh map and fresh handler instances on every call. Changing one result does
		// not affect another result, or a style already registered from an earlier one, because
		// addStyle copies the values into its own definition.
		Map defaults = new HashMap();
		// If the cached Class field is still null, this resolves it by name and stores it. A
		// failed lookup comes out of findClass as NoClassDefFoundError.
		defaults.put(StyledNode.edgeStyleHandlerClass == null?StyledNode.edgeStyleHandlerClass = StyledNode.findClass("b.j.dv"):StyledNode.edgeStyleHandlerClass, new DefaultBendHandler());
		defaults.put(StyledNode.pathCalculatorClass == null?StyledNode.pathCalculatorClass = StyledNode.findClass("b.j.ef"):StyledNode.pathCalculatorClass, new DefaultPathCalculator());
		return defaults;
	}

	/**
	 * Adds a named style to the style table.
	 */
	public void addStyle(String styleName, Map providers) {
		// This name is what StyledNode.getStyleName later reports for edges using the style.
		StyleDefinition defaults = new StyleDefinition(styleName);
		// Each field is read with its cached Class key. A key that is absent from providers leaves
		// that field null, and a value of the wrong type fails the cast with ClassCastException.
		// Example: passing createDefaultHandlers() fills only pathCalculator and styleHandler and
		// leaves the other thirteen null, which still passes the checks below.
		defaults.backgroundPainter = (du) providers.get(StyledNode.nodeBackgroundPainterClass == null?StyledNode.nodeBackgroundPainterClass = StyledNode.findClass("b.j.du"):StyledNode.nodeBackgroundPainterClass);
		defaults.labelPainter = (ed) providers.get(StyledNode.nodeLabelPainterClass == null?StyledNode.nodeLabelPainterClass = StyledNode.findClass("b.j.ed"):StyledNode.nodeLabelPainterClass);
		defaults.edgePainter = (ee) providers.get(StyledNode.edgePainterClass == null?StyledNode.edgePainterClass = StyledNode.findClass("b.j.ee"):StyledNode.edgePainterClass);
		defaults.layoutProvider = (ea) providers.get(StyledNode.edgeLayoutProviderClass == null?StyledNode.edgeLayoutProviderClass = StyledNode.findClass("b.j.ea"):StyledNode.edgeLayoutProviderClass);
		defaults.overlayPainter = (eg) providers.get(StyledNode.nodeOverlayPainterClass == null?StyledNode.nodeOverlayPainterClass = StyledNode.findClass("b.j.eg"):StyledNode.nodeOverlayPainterClass);
		defaults.pathCalculator = (ef) providers.get(StyledNode.pathCalculatorClass == null?StyledNode.pathCalculatorClass = StyledNode.findClass("b.j.ef"):StyledNode.pathCalculatorClass);
		defaults.hitTester = (dy) providers.get(StyledNode.hitTesterClass == null?StyledNode.hitTesterClass = StyledNode.findClass("b.j.dy"):StyledNode.hitTesterClass);
		defaults.rectangleHitTester = (ec) providers.get(StyledNode.rectangleHitTesterClass == null?StyledNode.rectangleHitTesterClass = StyledNode.findClass("b.j.ec"):StyledNode.rectangleHitTesterClass);
		defaults.userDataHandler = (ej) providers.get(StyledNode.userDataHandlerClass == null?StyledNode.userDataHandlerClass = StyledNode.findClass("b.j.ej"):StyledNode.userDataHandlerClass);
		defaults.decorationPainter = (dw) providers.get(StyledNode.edgeDecorationPainterClass == null?StyledNode.edgeDecorationPainterClass = StyledNode.findClass("b.j.dw"):StyledNode.edgeDecorationPainterClass);
		defaults.styleHandler = (dv) providers.get(StyledNode.edgeStyleHandlerClass == null?StyledNode.edgeStyleHandlerClass = StyledNode.findClass("b.j.dv"):StyledNode.edgeStyleHandlerClass);
		defaults.boundsExpander = (ei) providers.get(StyledNode.boundsExpanderClass == null?StyledNode.boundsExpanderClass = StyledNode.findClass("b.j.ei"):StyledNode.boundsExpanderClass);
		defaults.retainer = (dx) providers.get(StyledNode.nodeRetainerClass == null?StyledNode.nodeRetainerClass = StyledNode.findClass("b.j.dx"):StyledNode.nodeRetainerClass);
		defaults.nodeUpdater = (eb) providers.get(StyledNode.nodeUpdaterClass == null?StyledNode.nodeUpdaterClass = StyledNode.findClass("b.j.eb"):StyledNode.nodeUpdaterClass);
		defaults.stateResetter = (eh) providers.get(StyledNode.stateResetterClass == null?StyledNode.stateResetterClass = StyledNode.findClass("b.j.eh"):StyledNode.stateResetterClass);
		// Both required checks run before the put, so a rejected map leaves any earlier style of
		// the same name registered.
		if (defaults.pathCalculator == null) {
			throw new IllegalArgumentException("Need PathCalculator instance!");
		}
		if (defaults.styleHandler == null) {
			throw new IllegalArgumentException("Need BendHandler instance!");
		}
		// This replaces an existing entry of the same name. Edges already holding the old
		// definition keep referencing it until applyStyle runs on them again.
		styles.put(styleName, defaults);
	}

	/**
	 * Returns the handler of the specified type from the specified style.
	 */
	public Object getHandler(String styleName, Class handlerType) {
		// An unknown style name skips every test and returns null.
		StyleDefinition defaults = (StyleDefinition) styles.get(styleName);
		if (defaults != null) {
			// The tests use reference equality with the cached Class objects, so only those exact
			// types match. A subtype or an unrelated class falls through to null. A matching type
			// whose field was never provided also returns null.
			if (handlerType == (StyledNode.nodeBackgroundPainterClass == null?StyledNode.nodeBackgroundPainterClass = StyledNode.findClass("b.j.du"):StyledNode.nodeBackgroundPainterClass)) {
				return defaults.backgroundPainter;
			}
			if (handlerType == (StyledNode.nodeLabelPainterClass == null?StyledNode.nodeLabelPainterClass = StyledNode.findClass("b.j.ed"):StyledNode.nodeLabelPainterClass)) {
				return defaults.labelPainter;
			}
			if (handlerType == (StyledNode.edgePainterClass == null?StyledNode.edgePainterClass = StyledNode.findClass("b.j.ee"):StyledNode.edgePainterClass)) {
				return defaults.edgePainter;
			}
			if (handlerType == (StyledNode.edgeLayoutProviderClass == null?StyledNode.edgeLayoutProviderClass = StyledNode.findClass("b.j.ea"):StyledNode.edgeLayoutProviderClass)) {
				return defaults.layoutProvider;
			}
			if (handlerType == (StyledNode.nodeOverlayPainterClass == null?StyledNode.nodeOverlayPainterClass = StyledNode.findClass("b.j.eg"):StyledNode.nodeOverlayPainterClass)) {
				return defaults.overlayPainter;
			}
			if (handlerType == (StyledNode.pathCalculatorClass == null?StyledNode.pathCalculatorClass = StyledNode.findClass("b.j.ef"):StyledNode.pathCalculatorClass)) {
				return defaults.pathCalculator;
			}
			if (handlerType == (StyledNode.hitTesterClass == null?StyledNode.hitTesterClass = StyledNode.findClass("b.j.dy"):StyledNode.hitTesterClass)) {
				return defaults.hitTester;
			}
			if (handlerType == (StyledNode.rectangleHitTesterClass == null?StyledNode.rectangleHitTesterClass = StyledNode.findClass("b.j.ec"):StyledNode.rectangleHitTesterClass)) {
				return defaults.rectangleHitTester;
			}
			if (handlerType == (StyledNode.userDataHandlerClass == null?StyledNode.userDataHandlerClass = StyledNode.findClass("b.j.ej"):StyledNode.userDataHandlerClass)) {
				return defaults.userDataHandler;
			}
			if (handlerType == (StyledNode.edgeDecorationPainterClass == null?StyledNode.edgeDecorationPainterClass = StyledNode.findClass("b.j.dw"):StyledNode.edgeDecorationPainterClass)) {
				return defaults.decorationPainter;
			}
			if (handlerType == (StyledNode.edgeStyleHandlerClass == null?StyledNode.edgeStyleHandlerClass = StyledNode.findClass("b.j.dv"):StyledNode.edgeStyleHandlerClass)) {
				return defaults.styleHandler;
			}
			if (handlerType == (StyledNode.boundsExpanderClass == null?StyledNode.boundsExpanderClass = StyledNode.findClass("b.j.ei"):StyledNode.boundsExpanderClass)) {
				return defaults.boundsExpander;
			}
			if (handlerType == (StyledNode.nodeRetainerClass == null?StyledNode.nodeRetainerClass = StyledNode.findClass("b.j.dx"):StyledNode.nodeRetainerClass)) {
				return defaults.retainer;
			}
			if (handlerType == (StyledNode.nodeUpdaterClass == null?StyledNode.nodeUpdaterClass = StyledNode.findClass("b.j.eb"):StyledNode.nodeUpdaterClass)) {
				return defaults.nodeUpdater;
			}
			if (handlerType == (StyledNode.stateResetterClass == null?StyledNode.stateResetterClass = StyledNode.findClass("b.j.eh"):StyledNode.stateResetterClass)) {
				return defaults.stateResetter;
			}
		}
		return null;
	}

	/**
	 * StyledNode's no-argument and copy constructors use this package-private accessor.
	 */
	StyleDefinition getDefaultStyle() {
		return defaultHandlers;
	}

	/**
	 * Applies a specified style to the edge specified.
	 */
	public void applyStyle(StyledNode neu, String styleName) {
		StyleDefinition defaults = (StyleDefinition) styles.get(styleName);
		if (defaults != null) {
			// Reapplying the same definition object is a no-op, so the node updater and
			// onStyleChanged do not run a second time.
			if (StyledNode.getProviders(neu) == defaults) {
				return;
			}
			// The definition is swapped in first, so the node updater and onStyleChanged both see
			// the new style.
			StyledNode.setProviders(neu, defaults);
			if (StyledNode.getProviders(neu).nodeUpdater != null) {
				StyledNode.getProviders(neu).nodeUpdater.update(neu);
			}
			neu.onStyleChanged();
			if (!NodeRealizer.debugFlag) {
				return;
			}
		}
		// Reached when no definition is registered under styleName.
		throw new IllegalArgumentException();
	}

	/**
	 * Returns an unmodifiable collection of Strings representing all available styles.
	 */
	public Set getStyleNames() {
		return styleNames;
	}

	/**
	 * Removes a specified style from the registry.
	 */
	public void removeStyle(String styleName) {
		// Has no effect for an unknown name. Edges already using the removed definition keep it,
		// but applyStyle with that name now throws.
		styles.remove(styleName);
	}

	/**
	 * Creates the registry with the default bend handler and path calculator.
	 */
	private StyleRegistry() {
		defaultHandlers.styleHandler = new DefaultBendHandler();
		defaultHandlers.pathCalculator = new DefaultPathCalculator();
	}

	/**
	 * @param helper marker only, not used.
	 */
	StyleRegistry(RegistryHelper helper) {
		// The helper argument is ignored, and StyledNode's static initializer passes null.
		this();
	}
}
