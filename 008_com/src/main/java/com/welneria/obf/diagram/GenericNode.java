/*
 * Lets a graph node delegate its painting, hit testing, shape, bounds, type and serialization to a
 * named configuration registered in a single static factory. Each override checks whether the
 * node's current Realizer supplies the matching strategy and otherwise falls back to the
 * NodeRealizer behavior. Configurations are registered by name as maps keyed by strategy interface
 * class, and a node switches to one through the factory, which also fires the attach listener and
 * refreshes the node. The node also keeps an optional map of extra properties and a user data
 * object, both copied between nodes and written to and read from object streams in a tagged
 * format.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.graph.base.CandidateList;
import com.welneria.obf.graph.convert.Serializer;
import com.welneria.obf.graph.convert.SerializerFactory;
import com.welneria.obf.graph.io.ClassNameCodec;
import com.welneria.obf.graph.io.CorruptDataException;
import com.welneria.obf.B.I.layout.SizedBox.Host;
import com.welneria.obf.graph.geom.Size;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GenericNode extends NodeRealizer implements NodeFactory {
	/**
	 * Shared by every node; created once in the static initializer at the end of the class, so all
	 * names registered on it are visible to all nodes.
	 */
	static RealizerFactory factory;
	/**
	 * Holds the strategies currently in effect; the constructors set it to the default realizer, a
	 * registered realizer, or the one of the node being copied.
	 */
	protected Realizer configuration;
	Object userData;
	private BoundsLocator locator;
	/**
	 * Created lazily on the first setProperty and reset to null when the last entry is removed, so
	 * null and empty both mean "no properties" and writeData then uses the shorter format 0.
	 */
	private Map properties;
	
	public static RealizerFactory getFactory() {
		return factory;
	}

	public GenericNode() {
		super();
		// The default realizer has every strategy null, so a node built this way behaves exactly
		// like the superclass until a configuration is set.
		configuration = getFactory().getDefault();
	}
	
	public GenericNode(String configurationName) {
		super();
		// Throws IllegalArgumentException when the name is not registered; otherwise the factory
		// assigns the realizer, fires its attach listener and refreshes the node.
		getFactory().setConfiguration(this, configurationName);
	}
	
	public void setProperty(String name, Object value) {
		if (properties == null) {
			properties = new HashMap();
		}
		properties.put(name, value);
	}
	
	public Object getProperty(String name) {
		if (properties == null) return null;
		return properties.get(name);
	}
	
	public Set getProperties() {
		// The returned set is a read-only live view of the entries, so later property changes show
		// through it.
		if (properties == null) return Collections.EMPTY_SET;
		return Collections.unmodifiableSet(properties.entrySet());
	}
	
	public void removeProperty(String name) {
		if (properties != null) {
			properties.remove(name);
			// For example, with one property "a", removeProperty("a") leaves the map empty and
			// drops it, so getProperties returns the empty set again.
			if (properties.size() == 0) properties = null;
		}
	}
	
	public GenericNode(NodeRealizer nodeRealizer) {
		super(nodeRealizer);
		// Only another GenericNode carries a configuration, properties and user data to copy; any
		// other realizer gives the default configuration.
		if(nodeRealizer instanceof GenericNode){
			copyFrom((GenericNode)nodeRealizer);
		} else {
			configuration = getFactory().getDefault();
		}
	}
	
	public String getConfigurationName() {
		return configuration.name;
	}
	
	public void setConfigurationName(String configurationName) {
		getFactory().setConfiguration(this, configurationName);
	}
	
	protected void copyFrom(GenericNode other) {
		// Steps run in this order: adopt the configuration, clear this node's own properties,
		// notify the attach listener, then copy properties and user data, so the listener sees the
		// node before the copied properties arrive.
		configuration = other.configuration;
		if(this.properties != null) this.properties.clear();
		if(this.configuration.attachListener != null) {
			this.configuration.attachListener.onAttached(this);
		}
		if (other.properties != null && other.properties.size() > 0) {
			if (properties == null) properties = new HashMap();
			properties.putAll(other.properties);
		}
		// With a data handler the handler decides how the user data is duplicated; without one
		// both nodes share the same user data object.
		if (this.configuration.dataHandler != null) {
			userData = configuration.dataHandler.copyUserData(other, other.userData, this);	
		} else {
			userData = other.userData;
		}
	}
	
	public NodeRealizer copy(NodeRealizer nodeRealizer) {
		return new GenericNode(nodeRealizer);
	}
	
	/**
	 * Fill is drawn first so border, labels and selection paint on top of it; the border is always
	 * drawn, the other layers only when their checks allow.
	 */
	public void paint(Graphics2D g) {
		if(shouldPaintFill(this, g)){
			paintFill(g);
		}
		paintBorder(g);
		if(shouldPaintLabels(g, false)){
			paintLabels(g);
		}
		if(shouldPaintSelection(g, false)){
			paintSelection(g);
		}
	}
	
	protected void onRemoved() {
		if (configuration.deleteListener != null) {
			configuration.deleteListener.onDeleted(this);
		}
	}
	
	protected void notifyEvent(Alignment alignment) {
		if (configuration != null && this.configuration.changeListener != null) {
			this.configuration.changeListener.onChanged(this, alignment);
		}
	}
	
	public CandidateList getShape(double inset)
	{
		if(this.configuration.outlineProvider != null){
			return this.configuration.outlineProvider.getOutline(this, inset);
		} else {
			return super.getShape(inset);
		}
	}
	
	public byte getType() {
		if(configuration.styleAccessor != null){
			return configuration.styleAccessor.getType(this);
		}
		return super.getType();
	}
	
	public void setType(byte type) {
		if(configuration.styleAccessor != null){
			configuration.styleAccessor.setType(this, type);
		} else {
			super.setType(type);
		}
	}
	
	public void paintBehind(Graphics2D g) {
		if(this.configuration.painter != null){
			// The painter gets its own copy of the graphics context, so changes it makes to
			// transform, clip or paint do not leak back to the caller; the finally block disposes
			// the copy even if painting throws.
			Graphics2D gfx = (Graphics2D)g.create();
			try{
				this.configuration.painter.paintBehind(this, gfx);
			} finally {
				gfx.dispose();
			}
		} else {
			super.paintBehind(g);
		}
	}
	
	public void paintOver(Graphics2D g) {
		if(this.configuration.painter != null){
			Graphics2D gfx = (Graphics2D)g.create();
			try{
				this.configuration.painter.paintOver(this, gfx);
			} finally {
				gfx.dispose();
			}
		} else {
			super.paintOver(g);
		}
	}
	
	public boolean contains2(double x, double y) {
		if(this.configuration.pointTester != null){
			return this.configuration.pointTester.containsPoint(this, x, y);
		} else {
			return super.contains2(x, y);
		}
	}
	
	public byte getHitState(double x, double y) {
		if(this.configuration.hitTester != null){
			return this.configuration.hitTester.hitTest(this, x, y);
		} else {
			return super.getHitState(x, y);
		}
	}
	
	public boolean intersects(
		double x,
		double y,
		double w,
		double h,
		Point2D point2D) {
		if(this.configuration.intersectionTester != null){
			return this.configuration.intersectionTester.intersects(this, x, y, w, h, point2D);
		} else {
			return super.intersects(x, y, w, h, point2D);
		}
	}
	
	public void paintFill(Graphics2D g) {
		if(this.configuration.backgroundPainter != null){
			Graphics2D gfx = (Graphics2D)g.create();
			try{
				this.configuration.backgroundPainter.paintBackground(this, gfx);
			} finally {
				gfx.dispose();
			}
		} else {
			super.paintFill(g);
		}
	}

	public void adjustBounds(Rectangle2D rectangle2D) {
		if(this.configuration.boundsUpdater != null){
			this.configuration.boundsUpdater.updateBounds(this, rectangle2D);
		} else {
			super.adjustBounds(rectangle2D);
		}
	}
	
	/**
	 * Notifies the configuration's detach listener, if any, with this node.
	 */
	void onUpdate() {
		if(this.configuration.detachListener != null){
			this.configuration.detachListener.onDetached(this);
		}
	}
	
	private Serializer createCodec(){
		return SerializerFactory.getSerializer();
	}

	/**
	 * One tag byte precedes each property entry in format 1 and selects how its value is encoded.
	 */
	private static final byte TAG_EXTERNALIZABLE = 1;	//Codes for codec type
	private static final byte TAG_SERIALIZABLE = 2;
	private static final byte TAG_OTHER = 127;
	
	public void readData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The leading byte written by writeData picks the format: 0 has no properties, 1 adds a
		// property section; any other byte is rejected as corrupt data.
		switch(in.readByte()){
			case 0:
				super.readData(in);
				// The configuration name read here must already be registered on the factory, or
				// setConfiguration throws IllegalArgumentException and reading stops.
				getFactory().setConfiguration(this, (String)in.readObject());
				// A true flag means the writer had a data handler; reading then needs a handler
				// too, otherwise the stream cannot be continued and CorruptDataException is
				// thrown.
				if (in.readBoolean()){
					if (this.configuration.dataHandler != null){
						userData = this.configuration.dataHandler.readUserData(this, in);
					} else {
						throw new CorruptDataException("No userDataHandler registered to read userData!");
					}
				}
				break;
			case 1:
				super.readData(in);
				getFactory().setConfiguration(this, (String)in.readObject());
				if (in.readBoolean()){
					if (this.configuration.dataHandler != null){
						userData = this.configuration.dataHandler.readUserData(this, in);
					} else {
						throw new CorruptDataException("No userDataHandler registered to read userData!");
					}
				}
				
				//additional properties
				int size = in.readInt();
				// Any properties the node already had are discarded, so after reading the map
				// holds exactly the entries in the stream.
				if (properties == null) {
					properties = new HashMap();
				} else {
					properties.clear();
				}
				Serializer codec = createCodec();
				for (int i = 0; i < size; ++i){
					switch (in.readByte()) {		//get codec type
						case TAG_EXTERNALIZABLE:
							Externalizable externalizable = null;
							Object key = in.readObject();
							// Externalizable values are rebuilt from their stored class name,
							// which must name a class with an accessible no-argument constructor;
							// otherwise the failure is turned into InvalidClassException.
							String clazzName = ClassNameCodec.decode((String)in.readObject());
							try{
								externalizable = (Externalizable)Class.forName(clazzName).newInstance();
								externalizable.readExternal(in);
								properties.put(key, externalizable);
							} catch (InstantiationException ie) {
								throw new InvalidClassException(ie.getMessage());
							} catch (IllegalAccessException iae) {
								throw new InvalidClassException(iae.getMessage());
							}
							continue;
						case TAG_SERIALIZABLE:
							properties.put(in.readObject(), in.readObject());
							continue;
						case TAG_OTHER:
							key = in.readObject();
							// Values that are neither Externalizable nor Serializable were written
							// as strings by the codec and are converted back to the stored class;
							// a null string stands for a null value.
							Class clazz = Class.forName(ClassNameCodec.decode((String)in.readObject()));
							String strval = (String)in.readObject();
							if(strval == null){
								properties.put(key, strval);
							} else {
								properties.put(key, codec.deserialize((String)strval, clazz));
							}
							continue;
					}
					// unknown tags are skipped
				}
				break;
			default:
				throw new CorruptDataException();
		}
	}
	
	public void writeData(ObjectOutputStream out) throws IOException {
		// With no properties the node is written in format 0; otherwise format 1 repeats the same
		// header and appends the property section.
		Map props = this.properties;
		if(props == null || props.isEmpty()){
			out.writeByte(0);
			super.writeData(out);
			out.writeObject(this.configuration.name);
			
			if(this.configuration.dataHandler != null){
				out.writeBoolean(true);
				this.configuration.dataHandler.writeUserData(this, userData, out);
			} else {
				out.writeBoolean(false);
			}
		} else {
			out.writeByte(1);
			super.writeData(out);
			out.writeObject(this.configuration.name);
			
			if(this.configuration.dataHandler != null){
				out.writeBoolean(true);
				this.configuration.dataHandler.writeUserData(this, userData, out);
			} else {
				out.writeBoolean(false);
			}
	
			ArrayList al = new ArrayList(props.size());
			for(Iterator it = props.entrySet().iterator(); it.hasNext();){
				Map.Entry entry = (Map.Entry)it.next();
				// Entries under this fixed key are left out of the stream, so they are lost on a
				// write and read round trip.
				if ("y.view.hierarchy.GroupNodePainter.GROUP_STATE_STYLE".equals(entry.getKey())) continue;
				al.add(entry);
			}
			// The count is taken after filtering, so it matches the number of tagged entries that
			// follow and readData reads exactly that many.
			out.writeInt(al.size());
			Serializer codec = createCodec();
			for(Iterator it = al.iterator(); it.hasNext();){
				Map.Entry entry = (Map.Entry)it.next();
				Object value = entry.getValue();
				// The Externalizable test must come first because every Externalizable is also
				// Serializable; swapping the branches would write such values through writeObject
				// instead.
				if(value instanceof Externalizable){
					out.writeByte(TAG_EXTERNALIZABLE);
					out.writeObject(entry.getKey());
					Object v = entry.getValue();
					out.writeObject(ClassNameCodec.encode(v.getClass().getName()));
					((Externalizable)v).writeExternal(out);
				} else if(value instanceof Serializable){
					out.writeByte(TAG_SERIALIZABLE);
					out.writeObject(entry.getKey());
					out.writeObject(entry.getValue());
				} else {
					out.writeByte(TAG_OTHER);
					out.writeObject(entry.getKey());
					// A null value fails both instanceof tests and lands here; it is written as
					// class Object with a null string, which readData turns back into a null
					// value. For example, setProperty("k", null) round trips as key "k" mapped to
					// null.
					if(value == null){
						out.writeObject(ClassNameCodec.encode(Object.class.getName()));
						out.writeObject(null);
						continue;
					}
					out.writeObject(ClassNameCodec.encode(value.getClass().getName()));
					out.writeObject(codec.serialize(value, value.getClass()));
				}
			}
		}
	}
	
	public Object getUserData() {
		return userData;
	}
	
	public void setUserData(Object userData) {
		this.userData = userData;
	}
	
	/**
	 * The node offers itself as a NodeFactory only when its configuration has a layouter; callers
	 * get null otherwise.
	 */
	public NodeFactory getLayoutNode() {
		if(this.configuration.layouter != null){
			return this;
		} else {
			return null;
		}
	}
	
	public HitInfo2 create(
		GraphComponent graphComponent,
		double px,
		double py,
		HitInfo hitInfo) {
		// Delegates to the layouter with this node as the realizer; without a layouter no HitInfo2
		// is produced.
		if(this.configuration.layouter != null){
			return this.configuration.layouter.realize(this, graphComponent, px, py, hitInfo);
		} else {
			return null;
		} 
	}
	
	public Bounds2 getLocator() {
		// The locator is cached per node while a size provider exists; switching to a
		// configuration without one drops the cache and uses the superclass locator.
		if(this.configuration.sizeProvider != null){
			if (locator == null) {
				locator = new BoundsLocator(this);
			}
			return locator;
		} else {
			locator = null;
			return super.getLocator();
		}
	}
	
	public static interface Painter {
		void paintOver(NodeRealizer nr, Graphics2D gfx);
		void paintBehind(NodeRealizer nr, Graphics2D gfx);
	}
	
	public static interface Layouter {
		HitInfo2 realize(NodeRealizer nr, GraphComponent gc,  double px, double py, HitInfo hitInfo);
	}
	
	public static interface HitTester {
		byte hitTest(NodeRealizer nr, double x, double y);
	}
	
	public static interface BackgroundPainter {
		void paintBackground(NodeRealizer nr, Graphics2D g);
	}
	
	public static interface PointTester {
		boolean containsPoint(NodeRealizer nr, double x, double y);
	}
	
	public static interface IntersectionTester {
		boolean intersects(NodeRealizer nr, double x, double y, double w, double h, Point2D point2D);
	}
	
	public static interface DataHandler {
		Object readUserData(NodeRealizer nr, ObjectInputStream in) throws IOException;
		void writeUserData(NodeRealizer nr, Object userData, ObjectOutputStream out) throws IOException;
		Object copyUserData(NodeRealizer other, Object value, NodeRealizer newNode);
	}
	
	public static interface BoundsUpdater {
		void updateBounds(NodeRealizer nr, Rectangle2D rectangle2D);
	}
	
	public static interface DeleteListener {
		void onDeleted(NodeRealizer nr);
	}
	
	public static interface AttachListener {
		void onAttached(NodeRealizer nr);
	}
	
	public static interface DetachListener {
		void onDetached(NodeRealizer nr);
	}
	
	public static interface ChangeListener2 {
		void onChanged(NodeRealizer nr, Alignment alignment);
	}
	
	public static interface SizeProvider {
		Size getMinimum(NodeRealizer nr);
		Size getMaximum(NodeRealizer nr);
	}
	
	public static interface StyleAccessor {
		byte getType(NodeRealizer nr);
		void setType(NodeRealizer nr, byte type);
	}
	
	public static interface OutlineProvider {
		CandidateList getOutline(NodeRealizer nr, double inset);
	}
	
	/**
	 * Reads the size provider from the owner's configuration on every call, so a later
	 * configuration change is picked up without rebuilding the locator. Without a provider the
	 * range is 0 by 0 up to Double.MAX_VALUE in both directions.
	 */
	static final class BoundsLocator implements Bounds2 {
		final GenericNode owner;
		
		public BoundsLocator(GenericNode owner) {
			this.owner = owner;
		}

		public Size getMinimum() {
			SizeProvider sp = owner.configuration.sizeProvider;
			if(sp != null){
				return sp.getMinimum(owner);
			} else {
				return new Size(0.0, 0.0);
			}
		}

		public Size getMaximum() {
			SizeProvider sp = owner.configuration.sizeProvider;
			if(sp != null){
				return sp.getMaximum(owner);
			} else {
				return new Size(Double.MAX_VALUE, Double.MAX_VALUE);
			}
		}
		
	}
	
	/**
	 * Holds the named configurations; the constructor is private, so the only instance is the one
	 * in the static field.
	 */
	public static final class RealizerFactory{
		private Realizer defaultRealizer = new Realizer("DEFAULT");
		Map realizers;
		Set realizerNames;
		
		private RealizerFactory(){
			super();
			realizers = new HashMap();
			// The name set is a read-only live view of the map's keys, so registrations and
			// removals show through getNames without rebuilding it.
			realizerNames = Collections.unmodifiableSet(realizers.keySet());
		}
		
		public Map createMap(){
			return new HashMap();
		}
		
		/**
		 * Each strategy is looked up by its interface class; missing keys leave the strategy null,
		 * and other keys are ignored. Registering an existing name replaces the entry with a new
		 * Realizer, but nodes already using the old one keep it until their configuration is set
		 * again.
		 */
		public void register(String realizerName, Map properties){
			Realizer realizer = new Realizer(realizerName);			
			realizer.painter = (Painter)properties.get(Painter.class);
			realizer.layouter = (Layouter)properties.get(Layouter.class);
			realizer.hitTester = (HitTester)properties.get(HitTester.class);
			realizer.backgroundPainter = (BackgroundPainter)properties.get(BackgroundPainter.class);
			realizer.pointTester = (PointTester)properties.get(PointTester.class);
			realizer.intersectionTester = (IntersectionTester)properties.get(IntersectionTester.class);
			realizer.dataHandler = (DataHandler)properties.get(DataHandler.class);
			realizer.boundsUpdater = (BoundsUpdater)properties.get(BoundsUpdater.class);
			realizer.deleteListener = (DeleteListener)properties.get(DeleteListener.class);
			realizer.changeListener = (ChangeListener2)properties.get(ChangeListener2.class);
			realizer.outlineProvider = (OutlineProvider)properties.get(OutlineProvider.class);
			realizer.textHandler = (com.welneria.obf.B.I.layout.SizedBox.Host) properties.get(Host.class);
			realizer.sizeProvider = (SizeProvider)properties.get(SizeProvider.class);
			realizer.attachListener = (AttachListener)properties.get(AttachListener.class);
			realizer.detachListener = (DetachListener)properties.get(DetachListener.class);
			realizer.styleAccessor = (StyleAccessor)properties.get(StyleAccessor.class);
			realizers.put(realizerName, realizer);
		}
		
		/**
		 * Returns null for an unknown configuration name or for a key not listed among the
		 * branches below.
		 */
		public Object getValue(String realizerName, Class key){
			Realizer realizer = (Realizer)realizers.get(realizerName);
			if(realizer != null){
				if(key == Painter.class){
					return realizer.painter;
				} else if(key == Layouter.class){
					return realizer.layouter;
				} else if(key == HitTester.class){
					return realizer.hitTester;
				} else if(key == BackgroundPainter.class){
					return realizer.backgroundPainter;
				} else if(key == PointTester.class){
					return realizer.pointTester;
				} else if(key == IntersectionTester.class){
					return realizer.intersectionTester;
				} else if(key == DataHandler.class){
					return realizer.dataHandler;
				} else if(key == BoundsUpdater.class){
					return realizer.boundsUpdater;
				} else if(key == DeleteListener.class){
					return realizer.deleteListener;
				} else if(key == ChangeListener2.class){
					return realizer.changeListener;
				} else if(key == OutlineProvider.class){
					return realizer.outlineProvider;
				} else if(key == Host.class){
					return realizer.textHandler;
				} else if(key == SizeProvider.class){
					return realizer.sizeProvider;
				} else if(key == AttachListener.class){
					return realizer.attachListener;
				} else if(key == DetachListener.class){
					return realizer.detachListener;
				}
			}
			return null;
		}
		
		Realizer getDefault(){
			return defaultRealizer;
		}
		
		public void setConfiguration(GenericNode node, String realizerName){
			Realizer realizer = (Realizer)realizers.get(realizerName);
			if(realizer != null){
				// Setting the configuration a node already has returns early, so the attach
				// listener is not fired again and no layout invalidation or refresh happens.
				if(node.configuration == realizer) return;
				node.configuration = realizer;					
				if(node.configuration.attachListener != null){
					node.configuration.attachListener.onAttached(node);
				}
				// Layout is invalidated before the refresh because the new strategies may change
				// shape, bounds and painting.
				node.invalidateLayout();
				node.refresh();
			} else {
				throw new IllegalArgumentException(new StringBuffer().append("Given configuration for GenericNodeRealizer does not exist: \"").append(realizerName).append("\"").toString());
			}
		}
		
		public Set getNames(){
			return realizerNames;
		}
		
		/**
		 * Nodes that already reference the removed configuration keep using it; only later lookups
		 * by this name fail.
		 */
		public void removeRealizer(String realizerName){
			realizers.remove(realizerName);
		}
	}
	
	/**
	 * Plain holder of one configuration's strategies; a field left null makes the matching
	 * GenericNode method use the superclass behavior.
	 */
	public static final class Realizer{
		final String name;
		Layouter layouter;
		OutlineProvider outlineProvider;
		Painter painter;
		BackgroundPainter backgroundPainter;
		DataHandler dataHandler;
		IntersectionTester intersectionTester;
		AttachListener attachListener;
		StyleAccessor styleAccessor;
		SizeProvider sizeProvider;
		HitTester hitTester;
		DetachListener detachListener;
		BoundsUpdater boundsUpdater;
		PointTester pointTester;
		DeleteListener deleteListener;
		ChangeListener2 changeListener;
		public Host textHandler;
		
		Realizer(String name){
			super();
			this.name = name;
		}
	}
	
	static {
		factory = new RealizerFactory();
	}
}
