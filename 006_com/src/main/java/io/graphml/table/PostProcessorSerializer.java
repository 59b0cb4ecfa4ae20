/*
 * Writes a graph-level data entry that describes the processors registered on the graph.
 * findProcessors looks up the graph's data provider under processorsKey and normalizes its value
 * to a list. writePostProcessors turns such a collection into a Postprocessors element with one
 * Processor child for each BackgroundTask, holding its class name and one Option per setting.
 */
package io.graphml.table;

import app.io.graphml.KeyScope;
import app.io.graphml.output.ContentType;
import app.io.graphml.output.GraphMLWriteException;
import app.io.graphml.output.OutputHandler;
import app.io.graphml.output.WriteHelper;
import app.io.graphml.output.XmlAttribute;
import app.io.graphml.output.XmlWriter;
import app.layout.parallel.BackgroundTask;
import app.linked.DataProvider;
import app.linked.Graph;
import app.swing.table.CellContext;
import app.swing.PropertiesOutput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class PostProcessorSerializer extends OutputHandler {

	public static final Object processorsKey = "yext.graphml.processor.PostProcessorOutputHandler#PROCESSORS_DPKEY"; 

	public PostProcessorSerializer() {
		super.setDefaultValue(null);
		super.setDefaultExists(false);
		setScope(KeyScope.GRAPH);
	}

	public ContentType getContentType() {
		return ContentType.COMPLEX;
	}

	public void writeNothing(WriteHelper ctx) {
	}

	public Collection getExtraKeys() {
		Collection c = super.getExtraKeys();
		// Marks the key declaration with a type attribute whose value is "postprocessors".
		c.add(new XmlAttribute("yfiles.type", null, "postprocessors"));
		return c;
	}

	protected Object findProcessors(WriteHelper ctx, Object node) throws GraphMLWriteException {
		
		// If the write context holds more than two entries, nothing is returned.
		if(ctx.getEntries().size() > 2) {
			return null;
		}
		
		Graph g = ctx.getGraph();
		DataProvider p = g.getDataProvider(PostProcessorSerializer.processorsKey);
		if(p != null) {
			Object o = p.get(g);
			// A single task becomes a one-element list, a List is returned as it is, null gives
			// null, and any other value raises GraphMLWriteException.
			if(o instanceof BackgroundTask) {
				List l = new ArrayList();
				l.add(o);
				return l;
			} else {
				if(o instanceof List) {
					return o;
				} else if(o == null) {
					return null;
				} else {
					throw new GraphMLWriteException("Value of " +
					"PROCESSORS_DPKEY must be of type " +
					"y.module.YModule" + " or " +
					List.class.getName());
				}
			}
		} else {
			return null;
		}
	}

	protected void writePostProcessors(WriteHelper ctx, Object data) {
		
		XmlWriter out = ctx.getWriter();
		// data must be a non-null Collection, such as a list returned by findProcessors, and any
		// element that is not a BackgroundTask is skipped.
		Collection c = (Collection)data;

		out.startElement("Postprocessors", "http://www.yworks.com/xml/graphml");

		for(Iterator it = c.iterator(); it.hasNext();) {
			Object p = it.next();
			if(!(p instanceof BackgroundTask)) {
				continue;
			}
			BackgroundTask i = (BackgroundTask)p;
			CellContext wpc = i.getSettings();
			Properties props = new Properties();
			PropertiesOutput auxOut = new PropertiesOutput(
			props);
			// The task's settings write themselves into props, and because Properties iterates in
			// hash order, the Options do not come out in insertion order.
			wpc.write(auxOut);
			out.startElement("Processor", "http://www.yworks.com/xml/graphml");
			out.writeAttribute("class", i.getClass().getName());
			for(Iterator it2 = props.keySet().iterator(); it2.hasNext();) {
				String key = (String)it2.next();
				String value = props.getProperty(key);
				// strip the settings prefix and its separator
				key = key.substring(wpc.getPrefix().length() + 1);
				// With prefix "abcd", the key "abcd.size" becomes substring(5), which is "size"; a
				// key shorter than the prefix plus one throws StringIndexOutOfBoundsException.
				out.startElement("Option", "http://www.yworks.com/xml/graphml").writeAttribute(
				"name", key).writeAttribute("value", value).endElement();
			}
			out.endElement();
		}

		out.endElement();
	}
}
