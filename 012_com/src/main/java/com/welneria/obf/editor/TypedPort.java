package com.welneria.obf.editor;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.welneria.obf.graph.io.StyleException;
import com.welneria.obf.graph.model.EditList;

public class TypedPort extends ItemView implements Styleable{

	public static TypeRegistry getRegistry(){
		return registry;
	}

	static
	TypeRegistry registry = new TypeRegistry();

	public
	TypedPort(){
		descriptor = getRegistry().getDefault();
	}

	public
	TypedPort(String typeName){
		getRegistry().assign(this, typeName);
	}

	/**
	 * Copy constructor. If <code>port</code> is an instance of <code>TypedPort</code>,
	 * the copy will be of the same type as <code>port</code>. Otherwise, the copy
	 * will have the registry default type.
	 */
	public
	TypedPort(ItemView port){
		super(port);
		if(port instanceof TypedPort)
			copyFrom((TypedPort)port);
		else
			descriptor = getRegistry().getDefault();
	}

	TypeDescriptor descriptor; //cannot be null!
	Object userData; //may be null

	/**
	 * Returns the type name for this ItemView.
	 */
	public String getTypeName(){
		return descriptor.name;
	}

	/**
	 * Assigns the ItemView to a new Type. This is equivalent to calling
	 * <code>registry.assign(item, typeName)</code>.
	 *
	 * @param typeName one of the type names found in the registry
	 * @throws IllegalArgumentException if the typeName is not found
	 */
	public void setType(String typeName){
		getRegistry().assign(this, typeName);
	}

	protected
	void copyFrom(TypedPort other){
		descriptor = other.descriptor;
		if(descriptor.userDataHandler != null)
			userData = descriptor.userDataHandler.copyUserData(other, other.userData, this);
		else
			userData = other.userData;
	}

	/**
	 * Creates a new TypedPort copied from the given view.
	 */
	public ItemView copy(ItemView parent){
		return new TypedPort(parent);
	}

	public void paint(Graphics2D g2){
		if(isSelected())
			paintContent(g2);
		super.paintForeground(g2);
		paintShape(g2);
	}

	protected void onDetach(){
		if(descriptor.lifecycleHandler != null)
			descriptor.lifecycleHandler.onDetach(this);
	}

	public EditList findAnchor(double angle){
		if(descriptor.anchorProvider != null)
			return descriptor.anchorProvider.provideAnchor(this, angle);
		return super.findAnchor(angle);
	}

	public void paintBackground(Graphics2D g2){
		if(descriptor.layerPainter != null){
			Graphics2D temp = (Graphics2D)g2.create();
			try{
				descriptor.layerPainter.paintBackground(this, temp);
			}
			finally{
				temp.dispose();
			}
		}
		else
			super.paintBackground(g2);
	}

	public void paintForeground(Graphics2D g2){
		if(descriptor.layerPainter != null){
			Graphics2D temp = (Graphics2D)g2.create();
			try{
				descriptor.layerPainter.paintForeground(this, temp);
			}
			finally{
				temp.dispose();
			}
		}
		else
			super.paintForeground(g2);
	}

	public boolean containsPoint(double x, double y){
		if(descriptor.pointTester != null)
			return descriptor.pointTester.testPoint(this, x, y);
		else
			return super.containsPoint(x, y);
	}

	public byte resolveSide(double x, double y){
		if(descriptor.sideResolver != null)
			return descriptor.sideResolver.resolveSide(this, x, y);
		else
			return super.resolveSide(x, y);
	}

	public boolean intersectsLine(double x1, double y1, double x2, double y2, Point2D end){
		if(descriptor.lineTester != null)
			return descriptor.lineTester.testLine(this, x1, y1, x2, y2, end);
		else
			return super.intersectsLine(x1, y1, x2, y2, end);
	}

	public void paintContent(Graphics2D g2){
		if(descriptor.contentPainter != null){
			Graphics2D temp = (Graphics2D)g2.create();
			try{
				descriptor.contentPainter.paintContent(this, temp);
			}
			finally{
				temp.dispose();
			}
		}
		else
			super.paintContent(g2);
	}

	public void updateBounds(Rectangle2D bounds){
		if(descriptor.boundsUpdater != null)
			descriptor.boundsUpdater.updateBounds(this, bounds);
		else
			super.updateBounds(bounds);
	}


	public void
	readState(ObjectInputStream in) throws IOException, ClassNotFoundException{
		switch(in.readByte()){
			case 0:
				super.readState(in);
				String typeName = (String)in.readObject();
				getRegistry().assign(this, typeName);
				boolean hasUserData = in.readBoolean();
				if(hasUserData){
					if(descriptor.userDataHandler != null)
						userData = descriptor.userDataHandler.readUserData(this, in);
					else
						throw new StyleException(
								"No userDataHandler registered to read userData!"
						);
				}
				return;
			default:
				throw new StyleException();
		}
	}

	public void
	writeState(ObjectOutputStream out) throws IOException{
		out.writeByte(0);
		super.writeState(out);
		out.writeObject(descriptor.name);
		if(descriptor.userDataHandler != null){
			out.writeBoolean(true);
			descriptor.userDataHandler.writeUserData(this, userData, out);
		}
		else{
			out.writeBoolean(false);
		}
	}

	public Object getUserData(){
		return userData;
	}

	public void setUserData(Object data){
		userData = data;
	}

	public Arrow findElement(Anchor start, double x, double y, ArrowStyle style){
		if(descriptor.connectionFactory != null)
			return descriptor.connectionFactory.createEdge(this, start, x, y, style);
		else
			return null;
	}


	/**
	 * Allows the callback method {@link TypedPort#findAnchor(double)}
	 * to be intercepted.
	 */
	public static interface AnchorProvider{

		EditList provideAnchor(ItemView parent, double angle);

	}//end of AnchorProvider

	/**
	 * This interface allows the callback method {@link TypedPort#onDetach()}
	 * to be intercepted.
	 */
	public static interface LifecycleHandler{

		void onDetach(ItemView parent);

	}//end of LifecycleHandler

	/**
	 * This interface allows the callback method {@link TypedPort#updateBounds(Rectangle2D)}
	 * to be intercepted.
	 */
	public static interface BoundsUpdater{

		void updateBounds(ItemView parent, Rectangle2D bounds);

	}//end of BoundsUpdater

	/**
	 * Allows the callback method {@link TypedPort#paintContent(Graphics2D)}
	 * to be intercepted.
	 */
	public static interface ContentPainter{

		void paintContent(ItemView parent, Graphics2D g);

	}//end of ContentPainter

	/**
	 * Allows the callback method {@link TypedPort#findElement(Anchor, double, double, ArrowStyle)}
	 * to be intercepted.
	 */
	public static interface EdgeFactory{

		Arrow createEdge(ItemView parent, Anchor anchor, double absX, double absY, ArrowStyle style);

	}//end of EdgeFactory

	/**
	 * Allows the callback methods {@link TypedPort#paintBackground(Graphics2D)} and
	 * {@link TypedPort#paintForeground(Graphics2D)} to be intercepted.
	 */
	public static interface LayerPainter{

		void paintBackground(ItemView parent, Graphics2D g);

		void paintForeground(ItemView parent, Graphics2D g);

	}//end of LayerPainter

	/**
	 * Allows callback method {@link TypedPort#intersectsLine(double, double, double, double, Point2D)}
	 * to be intercepted.
	 */
	public static interface LineTester{

		boolean testLine(ItemView node, double x1, double y1, double x2, double y2, Point2D relative);

	}//end of LineTester

	/**
	 * Allows callback method {@link TypedPort#containsPoint(double, double)}
	 * to be intercepted.
	 */
	public static interface PointTester{

		boolean testPoint(ItemView node, double absX, double absY);

	}//end of PointTester

	/**
	 * Handles the user data for
	 * {@link TypedPort#writeState(ObjectOutputStream)},
	 * {@link TypedPort#readState(ObjectInputStream)} and the copying of
	 * a TypedPort.
	 */
	public static interface UserDataHandler{

		void writeUserData(ItemView parent, Object data, ObjectOutputStream out) throws IOException;

		Object readUserData(ItemView parent, ObjectInputStream in) throws IOException;

		Object copyUserData(ItemView from, Object oldData, ItemView to);

	}//end of UserDataHandler

	/**
	 * Allows the callback method {@link TypedPort#resolveSide(double, double)}
	 * to be intercepted.
	 */
	public static interface SideResolver{

		byte resolveSide(ItemView parent, double absX, double absY);

	}//end of SideResolver

	/**
	 * Utility class for storing the callbacks for Types.
	 */
	static final class TypeDescriptor{

		TypeDescriptor(String typeName){
			name = typeName;
		}

		final
		String name;

		EdgeFactory connectionFactory;
		AnchorProvider anchorProvider;
		BoundsUpdater boundsUpdater;
		LayerPainter layerPainter;
		SideResolver sideResolver;
		ContentPainter contentPainter;
		LineTester lineTester;
		PointTester pointTester;
		UserDataHandler userDataHandler;
		LifecycleHandler lifecycleHandler;

	}//end of TypeDescriptor

	/**
	 * Repository of the Types of TypedPorts. A Type is registered under a
	 * name with a Map from callback interface classes to callback
	 * implementations. TypedPorts which are not explicitly assigned to a
	 * Type use the default type.
	 *
	 * @see #register(String, Map)
	 * @see #assign(TypedPort, String)
	 */
	public static final class TypeRegistry{

		private TypeRegistry(){
			types = new HashMap();
			typeNames = Collections.unmodifiableSet(types.keySet());
			defaultType = new TypeDescriptor("DEFAULT");
		}

		private TypeDescriptor defaultType;

		Map types;
		Set typeNames;

		/**
		 * Creates a Map for use with {@link #register(String, Map)}.
		 */
		public Map createMap(){
			return new HashMap();
		}

		/**
		 * Registers a Type by constructing a new TypeDescriptor and putting
		 * it into the Map of Type names to TypeDescriptors ({@link #types}).
		 * <br>
		 * Callbacks are looked up in <code>callbacks</code> by the class object
		 * of their callback interface. Callbacks which are not provided stay
		 * <code>null</code>; any other entries in the Map are ignored.
		 *
		 * @param name the name to assign to the registered Type
		 * @param callbacks the callbacks of the Type
		 */
		public void register(String name, Map callbacks){
			TypeDescriptor d = new TypeDescriptor(name);
			d.layerPainter = (LayerPainter)callbacks.get(LayerPainter.class);
			d.connectionFactory = (EdgeFactory)callbacks.get(EdgeFactory.class);
			d.sideResolver = (SideResolver)callbacks.get(SideResolver.class);
			d.contentPainter = (ContentPainter)callbacks.get(ContentPainter.class);
			d.pointTester = (PointTester)callbacks.get(PointTester.class);
			d.lineTester = (LineTester)callbacks.get(LineTester.class);
			d.userDataHandler = (UserDataHandler)callbacks.get(UserDataHandler.class);
			d.boundsUpdater = (BoundsUpdater)callbacks.get(BoundsUpdater.class);
			d.lifecycleHandler = (LifecycleHandler)callbacks.get(LifecycleHandler.class);
			d.anchorProvider = (AnchorProvider)callbacks.get(AnchorProvider.class);
			types.put(name, d);
		}

		TypeDescriptor getDefault(){
			return defaultType;
		}

		/**
		 * Assigns a TypedPort to a specific Type.
		 *
		 * @param typeName name of the Type to assign to port
		 * @throws IllegalArgumentException if the typeName is not found in the registry
		 */
		public void assign(TypedPort port, String typeName){
			TypeDescriptor d = (TypeDescriptor)types.get(typeName);
			if(d != null){
				if(port.descriptor != d)
					port.descriptor = d;
			}
			else
				throw new IllegalArgumentException();
		}

		/**
		 * Returns an unmodifiable {@link Set} of all Type names found in this
		 * registry. The set will be backed by the registry, so it will reflect
		 * registrations and unregistrations. Attempts to perform modification
		 * operations on the Set may result in {@link UnsupportedOperationException}
		 * being thrown.
		 */
		public Set getTypeNames(){
			return typeNames;
		}

		/**
		 * Removes a Type from the registry.
		 */
		public void unregister(String typeName){
			types.remove(typeName);
		}

	}//end of TypeRegistry
}
