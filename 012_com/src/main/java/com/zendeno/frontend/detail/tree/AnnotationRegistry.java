package com.zendeno.frontend.detail.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps annotation ids to labels, type names and shared nodes. Built-in types have negative ids.
 */
public class AnnotationRegistry {
    public static final String JDBC = "jdbc";
    public static final String JMS = "jms";
    public static final String JNDI = "jndi";
    public static final String URL = "url";

    private List<AnnotationNode> nodes = new ArrayList<AnnotationNode>();
    private Map<Integer,String> customNames;

    public AnnotationRegistry() {
        setCustomNames(null);
    }

    /**
     * Rebuilds the node list: four built-in nodes first, then one per custom entry. A null map
     * gives the built-ins only. Id -5 has a label but no node.
     */
    public void setCustomNames(Map<Integer,String> customNames) {
        this.customNames = customNames;
        nodes.clear();

        this.nodes.add(createNode(-1));
        this.nodes.add(createNode(-2));
        this.nodes.add(createNode(-3));
        this.nodes.add(createNode(-4));

        if (customNames != null) {
            for (Iterator<Map.Entry<Integer,String>> it = customNames.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Integer,String> entry = it.next();
                this.nodes.add(createNode(entry.getKey()));
            }
        }
    }

    private AnnotationNode createNode(int id) {
        return new AnnotationNode(id, this);
    }

    public List<AnnotationNode> getNodes() {
        return Collections.unmodifiableList(nodes);
    }

    /**
     * Ids with neither a built-in nor a custom name, or any non-built-in id when there are no
     * custom names, give the fallback label. Custom names are found by a linear scan.
     */
    public String getLabel(int id) {
        switch (id) {
            case -1:
                return "JDBC calls";
            case -2:
                return "JMS calls";
            case -3:
                return "JNDI calls";
            case -4:
                return "URL invocations";
            case -5:
                return "Classes loaded";

            default:

                if (customNames == null) {
                    break;
                }

                // check custom names
                for (Iterator<Map.Entry<Integer,String>> it = customNames.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Integer,String> entry = it.next();
                    if (entry.getKey().intValue() == id) {
                        return entry.getValue();
                    }
                }

                break;
        }

        return "Unknown annotation type";
    }

    /**
     * Custom types are looked up by their id written in decimal, such as "7". A non-numeric
     * unknown name, or an id without a node (for example "-5"), returns null.
     */
    public AnnotationNode findByName(String typeName) {
        if (typeName.equals(AnnotationRegistry.JDBC)) {
            return findById(-1);
        }
        if (typeName.equals(AnnotationRegistry.JMS)) {
            return findById(-2);
        }
        if (typeName.equals(AnnotationRegistry.JNDI)) {
            return findById(-3);
        }
        if (typeName.equals(AnnotationRegistry.URL)) {
            return findById(-4);
        }

        // search for custom
        try {
            int id = Integer.parseInt(typeName);
            for (AnnotationNode node : nodes) {
                if (node.getId() == id) {
                    return node;
                }
            }

        }
        catch (NumberFormatException e) {
            // ignore
        }

        return null;
    }

    private AnnotationNode findById(int id) {
        for (AnnotationNode node : nodes) {
            if (node.getId() == id) {
                return node;
            }
        }

        return null;
    }
}
