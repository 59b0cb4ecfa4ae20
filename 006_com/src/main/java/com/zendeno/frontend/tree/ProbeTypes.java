/*
 * Keeps the list of protocol entries for probe types: one ProtocolNode for each built-in Probe in
 * enum order, followed by one for each custom type id. setCustomTypes rebuilds that list, and the
 * lookups resolve type names and find entries by short name or by number.
 */
package com.zendeno.frontend.tree;

import com.zendeno.frontend.view.tree.ProtocolNode;
import com.zendeno.config.Probe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProbeTypes {

	public static final String JDBC_NAME = "jdbc";
	public static final String JMS_NAME = "jms";
	public static final String JNDI_NAME = "jndi";
	public static final String URL_NAME = "url";
	public static final String RMI_NAME = "rmi";
	public static final String WS_NAME = "ws";
	private List entries = new ArrayList();
	/**
	 * Custom type id to display name, or null when none are set; read by getProbeTypeName.
	 */
	private Map customTypes;

	public ProbeTypes() {
		setCustomTypes(null);
	}

	public void setCustomTypes(Map map) {
		customTypes = map;
		// Cleared first so each call replaces the entries rather than extending them.
		entries.clear();
		Probe aprobekind[] = Probe.values();
		int i = 0;
		for (int j = aprobekind.length; i < j; i++) {
			Probe type = aprobekind[i];
			entries.add(createEntry(type.getId()));
		}
		if (map != null) {
			Integer k;
			// createEntry runs in the loop's update part after the key is read, adding custom
			// entries in map iteration order.
			for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); entries
					.add(createEntry(k.intValue()))) {
				Map.Entry entry = (Map.Entry) iterator.next();
				k = (Integer) entry.getKey();
			}
		}
	}

	private ProtocolNode createEntry(int i) {
		return new ProtocolNode(i, this);
	}

	public List getEntries() {
		// A read-only view of the live list, so later setCustomTypes calls show through it.
		return Collections.unmodifiableList(entries);
	}

	public static String getTypeName(int id) {
		Probe type = Probe.findById(id);
		if (type != null)
			return type.getOperationLabel();
		else
			return null;
	}

	/**
	 * Built-in labels win over custom names for the same id; an id found in neither gives Unknown
	 * probe type rather than null.
	 */
	public String getProbeTypeName(int id) {
		String s = getTypeName(id);
		if (s != null)
			return s;
		if (customTypes != null) {
			Map.Entry entry;
			for (Iterator iterator = customTypes.entrySet().iterator(); iterator
					.hasNext();) {
				entry = (Map.Entry) iterator.next();
				int k = (Integer) entry.getKey();
				if (k == id)
					return (String) entry.getValue();
			}

		}
		return "Unknown probe type";
	}

	/**
	 * Six short names map to fixed type numbers and any other string is read as a number, so jms
	 * finds the entry of type -2 and 17 finds the first entry of type 17. Non-numeric text or no
	 * match gives null, and because built-ins come first a custom id equal to a built-in one is
	 * never returned.
	 */
	public ProtocolNode findEntry(String s) {
		if (s.equals("jdbc"))
			return findEntryByType(-1);
		if (s.equals("jms"))
			return findEntryByType(-2);
		if (s.equals("jndi"))
			return findEntryByType(-3);
		if (s.equals("rmi"))
			return findEntryByType(-32);
		if (s.equals("ws"))
			return findEntryByType(-33);
		if (s.equals("url"))
			return findEntryByType(-4);
		try {
			int i = Integer.parseInt(s);
			ProtocolNode protocolnode;
			for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
				protocolnode = (ProtocolNode) iterator.next();
				if (protocolnode.getType() == i)
					return protocolnode;
			}

		} catch (NumberFormatException ex) {
			return null;
		}
		return null;
	}

	private ProtocolNode findEntryByType(int i) {
		for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
			ProtocolNode protocolnode = (ProtocolNode) iterator.next();
			if (protocolnode.getType() == i)
				return protocolnode;
		}

		return null;
	}
}
