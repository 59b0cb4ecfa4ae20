/*
 * Turns a NodeLabel element in the graphml namespace into a NodeLabel object. parseElement checks
 * the element, createLabel either reuses the label of the Settings that the creation context
 * resolves for the current node or builds a new one, and readNodeLabel then fills it in a fixed
 * order: icon, custom delegate, model name and position, style, and border distance. The static
 * maps positionCodes and modelCodes turn attribute strings into byte codes, and lazily loaded
 * class objects serve as lookup keys for context instances. The nested SmartNodeLabelSerializer
 * separately reads the smart-label model and parameter elements into DistanceParameter objects.
 */
package app.graphml.io;

import app.canvas.DistanceParameter;
import app.canvas.GenericNodeRealizer;
import app.canvas.LabelBase;
import app.canvas.NodeLabel;
import app.canvas.Overlay;
import app.canvas.Settings;
import view.hierarchy.GroupNodePainter;
import view.hierarchy.GroupNodeRealizer;
import app.canvas.hierarchy.HierarchyNodeRealizer;
import app.graph.GraphObject;
import app.graph.Node2;
import app.graphml.io.parse.CreationContext;
import app.graphml.io.parse.DomUtils;
import app.graphml.io.parse.ElementContext;
import app.graphml.io.parse.ElementHandler;
import app.graphml.io.parse.GraphMLParseException;
import app.graphml.model.ModelCodes;
import app.layout.LabelModel;
import app.style.StyleSpec;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NodeLabelSerializer implements ElementHandler {

	/**
	 * Maps each modelPosition attribute value to the byte passed to setPositionCode; it is filled
	 * only in the static block at the end of the class, so names not listed there look up as null
	 * and are skipped.
	 */
	static final Map positionCodes;
	/**
	 * Model-name table shared from ModelCodes; readModelName uses an entry only when its value is
	 * a Byte.
	 */
	static final Map modelCodes = ModelCodes.codes;
	/**
	 * Cached class used as the lookup key in isCustomLabelModel; it is loaded on first use and
	 * then reused.
	 */
	static Class labelModelClass;
	/**
	 * Cached class used to ask the creation context for a CustomLabelModelHandler; it is loaded on
	 * first use and then reused.
	 */
	static Class customHandlerClass;

	/**
	 * Delegate passed to SerializationUtils.applyDelegate that hands the label and its element to
	 * a CustomLabelModelHandler held by the creation context, if there is one.
	 */
	private static final class CustomModelDelegate
			implements
				SerializationUtils.Delegate {
		/**
		 * @inheritDoc
		 */
		public boolean delegateToCustom(final LabelBase label, final Node node,
				final CreationContext context) {
			// The first call fills the static cache; loadClass turns a missing class into
			// NoClassDefFoundError, so that error is raised here.
			final CustomLabelModelHandler handler = (CustomLabelModelHandler) context
					.getInstance(customHandlerClass == null
							? (customHandlerClass = loadClass("c.e.b.a.at$a"))
							: customHandlerClass);
			// The boolean tells applyDelegate whether a handler was found; readNodeLabel goes on
			// to read the model name either way.
			if (handler != null) {
				handler.applyCustomModel((NodeLabel) label, node, context);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Order matters: applyLabelModel works with the Settings and type the label has at that point,
	 * and the border distance comes last, so an explicit borderDistance attribute overrides any
	 * distance set earlier, such as the zero set in createLabel.
	 */
	protected void readNodeLabel(final CreationContext context,
			final Node curNode, final NodeLabel label)
			throws GraphMLParseException {
		readIcon(context, curNode, label);

		SerializationUtils.applyDelegate(curNode, label,
				new CustomModelDelegate(), context);
		readModelName(context, curNode, label);

		applyLabelModel(context, curNode, label);

		final NamedNodeMap attrs = curNode.getAttributes();
		final Node distAtt = attrs.getNamedItem("borderDistance");
		if (distAtt != null) {
			// Double.parseDouble throws NumberFormatException on a malformed value, and it is not
			// caught here, unlike in the smart-label parser below.
			label.setDistance(Double.parseDouble(distAtt.getNodeValue()));
		}
	}

	/**
	 * Reads the icon child through SerializationUtils; when none is found, the label keeps the
	 * icon it already has.
	 */
	protected void readIcon(final CreationContext context, final Node curNode,
			final NodeLabel label) throws GraphMLParseException {
		final Icon icon = SerializationUtils.readIcon(curNode, "icon", context);
		if (icon != null) {
			label.setIcon(icon);
		}
	}

	private void applyLabelModel(final CreationContext context,
			final Node curNode, final NodeLabel label) {
		// Only labels of type 4 get a style read from the element, looked up under the style name
		// and style context of the label's Settings; nothing changes if no Settings are attached
		// or no style is found.
		if (label.getType() == 4) {
			final Settings settings = label.getSettings();
			if (settings != null) {
				final StyleSpec spec = SerializationUtils.readStyle(curNode,
						settings.getStyleName(), settings.getStyleContext());
				if (spec != null) {
					label.setStyle(label.getStyleFactory().createStyle(spec,
							settings));
				}
			}
		}
	}

	/**
	 * Reads the modelName and modelPosition attributes. With no modelName attribute, neither is
	 * applied. For "custom", the model and its parameter each come from the first child element of
	 * the LabelModel and ModelParameter children via context.readValue; if the model is missing or
	 * is not a LabelModel, the method returns before touching model or position codes.
	 */
	protected void readModelName(final CreationContext context,
			final Node curNode, final NodeLabel label)
			throws GraphMLParseException {
		final NamedNodeMap attrs = curNode.getAttributes();
		final Node modelAtt = attrs.getNamedItem("modelName");
		if (modelAtt != null) {
			final String modelName = modelAtt.getNodeValue();

			if ("custom".equals(modelName)) {
				final Node child = DomUtils.findChild(curNode, "LabelModel",
						"http://www.yworks.com/xml/graphml");
				Object model = null;
				if (child != null) {
					model = context.readValue(DomUtils.firstChildElement(child));
				}
				final Node paramChild = DomUtils.findChild(curNode,
						"ModelParameter", "http://www.yworks.com/xml/graphml");
				Object param = null;
				if (paramChild != null) {
					param = context.readValue(DomUtils
							.firstChildElement(paramChild));
				}
				if (model instanceof LabelModel) {
					label.setModel((LabelModel) model, param);
					if (!NodeRealizerSerializer.enabled) {
						return;
					}
				} else {
					return;
				}
			}

			// The name is looked up in modelCodes; a name with no Byte entry leaves the model code
			// unchanged, but the position is still read.
			final Object modelCode = modelCodes.get(modelName);
			if (modelCode instanceof Byte) {
				label.setModelCode(((Byte) modelCode).byteValue());
			}
			final Node posAtt = attrs.getNamedItem("modelPosition");
			if (posAtt != null) {
				// For example, modelPosition="nw" gives (byte) 104 from positionCodes, while an
				// unlisted name such as "xyz" gives null and the position code stays as it was.
				final Object posCode = positionCodes.get(posAtt.getNodeValue());
				if (posCode instanceof Byte) {
					label.setPositionCode(((Byte) posCode).byteValue());
				}
			}
		}
	}

	/**
	 * Creates a NodeLabel from the specified context.
	 * 
	 * @param context
	 *            the context to take the node label from
	 * @param labelNode
	 *            the DOM node of the label
	 * @return the label of the current realizer, or a new NodeLabel if none
	 *         is available.
	 */
	protected NodeLabel createLabel(final CreationContext context,
			final Node labelNode) {
		// The current realizer's label is reused only when the element being built is a Node2, the
		// graph is an Overlay and the context supplies a Settings instance; any other case yields
		// a fresh, unattached label.
		final Object obj = context.getElement();
		final GraphObject canvas = context.getGraph();
		if (obj instanceof Node2) {
			if (canvas instanceof Overlay) {
				final Object settingsObj = context
						.getInstance(NodeRealizerSerializer.settingsClass);
				if (settingsObj instanceof Settings) {
					final Settings settings = (Settings) settingsObj;
					final NodeLabel label = settings.getLabel();
					// for some node types we have to set the border distance
					if (isCustomLabelModel(settings)) {
						if (settings.getKind() == 0) {
							// A borderDistance attribute read later in readNodeLabel can still
							// replace this zero.
							label.setDistance(0);
						}
					}
					settings.setLabel(label);
					return label;
				}
			}
		}
		// fall back to a new label
		return new NodeLabel();
	}

	/**
	 * Checks whether the given <code>settings</code> implementation uses a
	 * custom label model.
	 */
	private boolean isCustomLabelModel(final Settings settings) {
		// Hierarchy realizers always count as using a custom model; group realizers count only
		// when the factory lookup for their node returns a GroupNodePainter, and all other
		// settings do not count.
		if (settings instanceof HierarchyNodeRealizer) {
			return true;
		} else if (settings instanceof GroupNodeRealizer) {
			// group node realizer - we have to check whether custom model is
			// used
			final GroupNodeRealizer groupNode = (GroupNodeRealizer) settings;
			final Object model = GenericNodeRealizer.getFactory().lookup(
					groupNode.getNode(),
					labelModelClass == null
							? (labelModelClass = loadClass("c.j.bn$n"))
							: labelModelClass);
			return model instanceof GroupNodePainter;

		} else {
			return false;
		}
	}

	/**
	 * @inheritDoc
	 */
	public void parseElement(final ElementContext context)
			throws GraphMLParseException {
		// Nodes that are not NodeLabel elements in the graphml namespace are passed over without
		// setting a result.
		final Node curNode = context.getNode();
		if (curNode.getNodeType() == Node.ELEMENT_NODE
				&& "NodeLabel".equals(curNode.getLocalName())
				&& "http://www.yworks.com/xml/graphml"
						.equals(curNode.getNamespaceURI())) {

			final CreationContext creationContext = context.getContext();
			final NodeLabel label = this.createLabel(creationContext, curNode);
			this.readNodeLabel(creationContext, curNode, label);
			context.setResult(label);

		}
	}

	/**
	 * Callback that CustomModelDelegate fetches from the creation context; it receives the label,
	 * its DOM element and the context, and applies the model itself.
	 */
	public static interface CustomLabelModelHandler {
		public void applyCustomModel(NodeLabel label, Node node,
				final CreationContext context);
	}

	/**
	 * Handles two element kinds: SmartNodeLabelModel becomes a DistanceParameter and
	 * SmartNodeLabelModelParameter becomes a DistanceParameter.Placement. Non-element nodes, other
	 * namespaces and other tag names leave the result unset.
	 */
	public static class SmartNodeLabelSerializer implements ElementHandler {

		public void parseElement(final ElementContext context)
				throws GraphMLParseException {
			final Node elem = context.getNode();
			if (elem.getNodeType() != Node.ELEMENT_NODE) {
				return;
			}
			if (!"http://www.yworks.com/xml/graphml".equals(elem
					.getNamespaceURI())) {
				return;
			}
			final String tag = elem.getLocalName();
			if ("SmartNodeLabelModel".equals(tag)) {
				context.setResult(parseDistance(elem, context.getContext()));
			} else if ("SmartNodeLabelModelParameter".equals(tag)) {
				context.setResult(parseParameter(elem, context.getContext()));
			}
		}

		/**
		 * Each of the eight attributes falls back to its default when it is absent or cannot be
		 * parsed, because NumberFormatException is swallowed. Every default is 0 except upY, so an
		 * element with no attributes gives zero ratios and offsets and an up vector of (0, -1).
		 */
		protected Object parseParameter(final Node elem,
				final CreationContext context) {
			final NamedNodeMap atts = elem.getAttributes();
			double nodeRatioX = 0;
			final Node nrxAtt = atts.getNamedItem("nodeRatioX");
			if (nrxAtt != null) {
				try {
					nodeRatioX = Double.parseDouble(nrxAtt.getNodeValue());
				} catch (final NumberFormatException nfe) {
				}
			}
			double nodeRatioY = 0;
			final Node nryAtt = atts.getNamedItem("nodeRatioY");
			if (nryAtt != null) {
				try {
					nodeRatioY = Double.parseDouble(nryAtt.getNodeValue());
				} catch (final NumberFormatException nfe) {
				}
			}

			double labelRatioX = 0;
			final Node lrxAtt = atts.getNamedItem("labelRatioX");
			if (lrxAtt != null) {
				try {
					labelRatioX = Double.parseDouble(lrxAtt.getNodeValue());
				} catch (final NumberFormatException nfe) {
				}
			}
			double labelRatioY = 0;
			final Node lryAtt = atts.getNamedItem("labelRatioY");
			if (lryAtt != null) {
				try {
					labelRatioY = Double.parseDouble(lryAtt.getNodeValue());
				} catch (final NumberFormatException nfe) {
				}
			}

			double offsetX = 0;
			final Node oxAtt = atts.getNamedItem("offsetX");
			if (oxAtt != null) {
				try {
					offsetX = Double.parseDouble(oxAtt.getNodeValue());
				} catch (final NumberFormatException nfe) {
				}
			}
			double offsetY = 0;
			final Node oyAtt = atts.getNamedItem("offsetY");
			if (oyAtt != null) {
				try {
					offsetY = Double.parseDouble(oyAtt.getNodeValue());
				} catch (final NumberFormatException nfe) {
				}
			}

			double upX = 0;
			final Node uxAtt = atts.getNamedItem("upX");
			if (uxAtt != null) {
				try {
					upX = Double.parseDouble(uxAtt.getNodeValue());
				} catch (final NumberFormatException nfe) {
				}
			}
			// The default up vector (0, -1) applies whenever upY is absent or malformed, even if
			// upX was given.
			double upY = -1;
			final Node uyAtt = atts.getNamedItem("upY");
			if (uyAtt != null) {
				try {
					upY = Double.parseDouble(uyAtt.getNodeValue());
				} catch (final NumberFormatException nfe) {
				}
			}
			return new DistanceParameter.Placement(nodeRatioX, nodeRatioY,
					labelRatioX, labelRatioY, offsetX, offsetY, upX, upY);
		}

		/**
		 * Reads the distance attribute with a default of 0; for example, distance="abc" or no
		 * attribute at all both yield DistanceParameter(0).
		 */
		protected Object parseDistance(final Node elem,
				final CreationContext context) {
			final Node distanceAttribute = elem.getAttributes().getNamedItem(
					"distance");
			double distance = 0;
			if (distanceAttribute != null) {
				try {
					distance = Double.parseDouble(distanceAttribute
							.getNodeValue());
				} catch (final NumberFormatException nfe) {
				}
			}
			return new DistanceParameter(distance);
		}
	}

	/**
	 * Resolves a class by name for the lazy caches; ClassNotFoundException is rethrown as
	 * NoClassDefFoundError, an unchecked Error, so callers need not declare it.
	 */
	static Class loadClass(final String name) {
		try {
			return Class.forName(name);
		} catch (final ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static {
		// Filled once during class initialisation; nothing else in this class adds to or changes
		// the map.
		positionCodes = new HashMap();
		// initialize node label position codes
		positionCodes.put("n", new Byte((byte) 108));
		positionCodes.put("nw", new Byte((byte) 104));
		positionCodes.put("ne", new Byte((byte) 105));
		positionCodes.put("w", new Byte((byte) 111));
		positionCodes.put("e", new Byte((byte) 110));
		positionCodes.put("sw", new Byte((byte) 107));
		positionCodes.put("s", new Byte((byte) 109));
		positionCodes.put("se", new Byte((byte) 106));
		positionCodes.put("c", new Byte((byte) 100));
		positionCodes.put("t", new Byte((byte) 102));
		positionCodes.put("tl", new Byte((byte) 117));
		positionCodes.put("tr", new Byte((byte) 118));
		positionCodes.put("r", new Byte((byte) 116));
		positionCodes.put("l", new Byte((byte) 115));
		positionCodes.put("bl", new Byte((byte) 119));
		positionCodes.put("b", new Byte((byte) 101));
		positionCodes.put("br", new Byte((byte) 120));
		positionCodes.put("anywhere", new Byte((byte) 114));
		positionCodes.put("dynamic", new Byte((byte) 112));
	}
}
