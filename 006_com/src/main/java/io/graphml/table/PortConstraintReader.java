package io.graphml.table;

import app.export.graphml.Elements;
import app.export.graphml.GraphmlNames;
import app.export.graphml.read.ElementHandler;
import app.export.graphml.read.ElementKind;
import app.export.graphml.read.ReadException;
import app.export.graphml.read.ReadHelper;
import app.layout.BooleanData;
import app.layout.PortConstraintKeys;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.Graph;
import app.linked.PortConstraintProvider;
import graph.transform.Converter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reader for the constraint information of the extension type "portconstraints".
 * <p>
 * The constraints are stored in the data providers of the graph, if these are present.
 * </p>
 */
public class PortConstraintReader implements ElementHandler {
    
    private static Converter groupIdProvider;

    /**
     * Set the groupid provider for this reader. The provider converts
     * group ids into objects; without one, the interned id is used.
     * @param aGroupIdProvider The provider instance.
     */
    public static void setGroupIdProvider(Converter aGroupIdProvider) {
        PortConstraintReader.groupIdProvider = aGroupIdProvider;
    }
    
    /**
     * Answers the registered groupid provider.
     * @param defaultValue Not used.
     * @return The registered provider.
     */
    public static Converter getGroupIdProvider(Converter defaultValue) {
        // The argument is ignored; null is returned when no provider is registered.
        return groupIdProvider;
    }

	public boolean accepts(Element element) {
		if (!Elements.isInNamespace(element, GraphmlNames.NAMESPACE)) {
			return false;
		}
		// Only elements in the graphml namespace whose yfiles.type attribute is "portconstraints"
		// are accepted.
		return "portconstraints".equals(element.getAttribute("yfiles.type"));
	}
	
	/**
	 * Finds the dataprovider that is responsible for the given data key.
	 * @param graph The graph to lookup the data provider.
	 * @param type The data key.
	 * @return The data provider used as target to fill the data or <code>null</code>.
	 */
	protected PortConstraintProvider findPortData(Graph graph, Object type) {
		DataProvider dp = graph.getDataProvider(type);
		if (dp instanceof PortConstraintProvider) {
			return (PortConstraintProvider) dp;
		}		
		return null;
	}
	
	/**
	 * Creates the constraint data instance used for the represented port.
	 * @param side The side information.
	 * @param strong The strong boolean value.
	 * @return The constraint data.
	 */
	BooleanData createConstraint(String side, String strong) {
	    // Unknown or missing sides give constraint 0; known sides map to the flags 1, 2, 4 and 8.
	    byte constraint = 0;
	    if ("north".equals(side)) constraint = 1;
		else if ("south".equals(side)) constraint = 2; 
		else if ("east".equals(side)) constraint = 4; 
		else if ("west".equals(side)) constraint = 8;
		// Strength is true only for the exact lowercase text "true".
		return BooleanData.create(constraint, "true".equals(
				strong));
	}
	
	public ElementKind getHandledType() {
		return ElementKind.PORT_CONSTRAINTS;
	}

	public void read(ReadHelper helper, Node root) throws ReadException {
		// The owner is cast to Edge, so this handler may only run for edge data.
		Edge edge = (Edge) helper.getOwner();
		Graph graph = helper.getGraph();
		
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element item = (Element) node;
			if ("PortConstraint".equals(item.getLocalName()) == false) {
				continue;
			}
			
			String endpoint = item.getAttribute("endpoint");
			if ("source".equals(endpoint)) {
				String side = item.getAttribute("side");
				String strong = item.getAttribute("strong");
				
				// A constraint is stored if either side or strength is present; getAttribute
				// returns an empty string for a missing attribute.
				if (!"".equals(side) || !"".equals(strong)) {
				    PortConstraintProvider provider = findPortData(graph, PortConstraintKeys.sourcePortConstraintKey);
				    // Missing data providers silently drop the constraint.
				    if (provider != null) {
				        provider.put(edge, createConstraint(side, strong));
				    }
				}
				
				String groupId = item.getAttribute("groupid");
				if (!"".equals(groupId)) {
				    PortConstraintProvider provider = findPortData(graph, PortConstraintKeys.sourceGroupKey);
				    
				    Object g = groupId;
				    // A registered provider converts the group id; otherwise interning makes equal
				    // ids from different edges the same instance.
				    if (groupIdProvider != null) {
				        g = (groupIdProvider.convert(groupId, Object.class));
				    } else {
				        g = groupId.intern();
				    }
				    
                    if (provider != null) {
                        provider.put(edge, g);
                    }				    
				}
			}
			
			// Checked independently, so an endpoint value other than "source" or "target" is
			// ignored.
			if ("target".equals(endpoint)) {
				String side = item.getAttribute("side");
				String strong = item.getAttribute("strong");
				
				
				if (!"".equals(side) || !"".equals(strong)) {
				    PortConstraintProvider provider = findPortData(graph, PortConstraintKeys.targetPortConstraintKey);
				    if (provider != null) {
				        provider.put(edge, createConstraint(side, strong));
				    }
				}
				
				String groupId = item.getAttribute("groupid");
				if (!"".equals(groupId)) {
				    PortConstraintProvider provider = findPortData(graph, PortConstraintKeys.targetGroupKey);
				    
				    Object g = groupId;
				    if (groupIdProvider != null) {
				        g = (groupIdProvider.convert(groupId, Object.class));
				    } else {
				        g = groupId.intern();
				    }
				    
                    if (provider != null) {
                        provider.put(edge, g);
                    }				  				    
				}
			}
		}

	}

	public void complete(ReadHelper helper) throws ReadException {
	}

}
