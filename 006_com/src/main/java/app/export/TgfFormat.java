/*
 * Reads and writes the text form of the Trivial Graph Format: node lines of key and optional
 * label, a "#" line, then edge lines of source key, target key and optional label. Reading first
 * gathers the whole stream, then parses nodes and edges into the graph, with nodesByKey mapping
 * each text key to its created node during one call. Writing numbers each node by its index plus
 * one and writes edges with those same numbers. The graph and key map are held in fields between
 * calls, so one instance handles one read or write at a time.
 */
package app.export;

import app.layout3.EdgeRealizer;
import app.layout3.Graph;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;
import app.linked.NodeCursor;
import graph.transform.Console2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Reads and writes the Trivial Graph Format (TGF)
 */
public class TgfFormat extends GraphExporter {
	private Graph graph;
	private Map nodesByKey;

	private boolean omitNodeLabels;
	private boolean omitEdgeLabels;


	/**
	 * Creates a new instance that will save node labels,
	 * but will save no edge labels.
	 */
	public TgfFormat() {
		omitNodeLabels = false;
		omitEdgeLabels = true;
	}

	public void setOmitNodeLabels(boolean omitNodeLabels) {
		this.omitNodeLabels = omitNodeLabels;
	}

	public void setOmitEdgeLabels(boolean omitEdgeLabels) {
		this.omitEdgeLabels = omitEdgeLabels;
	}

	public boolean isOmitNodeLabels() {
		return omitNodeLabels;
	}

	public boolean isOmitEdgeLabels() {
		return omitEdgeLabels;
	}

	public String getName() {
		return "TGF Format";
	}

	public String getExtension() {
		return "tgf";
	}

	public void read(Graph g, InputStream inputstream) throws IOException {
		// The update bracket is closed in finally, so it ends even when reading throws.
		g.beginUpdate();
		try {
			readGraph(g, inputstream);
		} finally {
			g.endUpdate();
		}
	}

	private void readGraph(Graph g, InputStream inputstream) throws IOException {
		nodesByKey = new HashMap();
		graph = g;
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(inputstream));
		for (String line; ((line = br.readLine()) != null);) {
			sb.append(line).append("\n");
		}
		br.close();

		if (sb.length() == 0) {
			return;
		}
		parseTgf(sb.toString());
		nodesByKey = null;
	}

	private void parseTgf(String s) {
		String nodelist;
		String edgelist;

		nodesByKey.clear();

		// The tokenizer skips empty sections, so text that starts with "#" also gives one token
		// and is read as edges only.
		StringTokenizer sections = new StringTokenizer(s, "#");
		if (sections.countTokens() == 1) {
			// without a '#' separator the whole text is read as edge list
			nodelist = "";
			edgelist = sections.nextToken().trim();
		} else {
			nodelist = sections.nextToken().trim();
			edgelist = sections.nextToken().trim();
		}

		StringTokenizer nodeLines = new StringTokenizer(nodelist, "\n\r");
		while (nodeLines.hasMoreTokens()) {
			String line = nodeLines.nextToken();
			StringTokenizer tokenizer = new StringTokenizer(line);
			String key = null;
			String label = null;
			if (tokenizer.hasMoreTokens()) {
				key = tokenizer.nextToken();//node key
			}
			if (tokenizer.hasMoreTokens()) {
				// The label is everything after the key, trimmed, keeping inner spaces: "3 big
				// node" gives key "3" and label "big node".
				label = line.substring(key.length()).trim();//node label
			}
			Node3 node = graph.createNode();
			// A repeated key creates another node, and the map then points to the newest one.
			nodesByKey.put(key, node);
			if (!omitNodeLabels && label != null) {
				graph.setNodeLabel(node, label);
			}
		}



		StringTokenizer edgeLines = new StringTokenizer(edgelist, "\n\r");
		String line = null;
		boolean flag = false;
		try {
			for (;;) {
				// Fetches the next edge line; running out of lines is the normal way out of the
				// loop.
				while (!flag) {
					if (edgeLines.hasMoreTokens()) {
						line = edgeLines.nextToken();//edge entry
						flag = true;
					} else {
						return;
					}
				}
				StringTokenizer edgeTokens = new StringTokenizer(line);
				String beginkey = null;
				String endkey = null;
				String label = null;
				if (edgeTokens.hasMoreTokens()) {
					beginkey = edgeTokens.nextToken();//beginning node key
					// The keys are cut off the line so the remainder keeps the label's inner
					// spaces: "1 2 likes to" gives keys "1" and "2" and label "likes to".
					line = line.substring(beginkey.length()).trim();//get rid of key part
					if (edgeTokens.hasMoreTokens()) {
						endkey = edgeTokens.nextToken();//end node key
						line = line.substring(endkey.length()).trim();//get rid of 2nd key part
						if (edgeTokens.hasMoreTokens()) {
							label = line;//edge label
						}
					}
					else {//single key: self-loop
						endkey = beginkey;//end node key -> same key
					}
					
					// Endpoints not listed in the node section are created on demand and labelled
					// with their key, unless node labels are omitted.
					Node3 beginnode = (Node3) nodesByKey.get(beginkey);
					if (beginnode == null) {
						beginnode = graph.createNode();
						nodesByKey.put(beginkey, beginnode);
						if (!omitNodeLabels) {
							graph.setNodeLabel(beginnode, beginkey);
						}
					}
					Node3 endnode = (Node3) nodesByKey.get(endkey);
					if (endnode == null) {
						endnode = graph.createNode();
						nodesByKey.put(endkey, endnode);
						if (!omitNodeLabels) {
							graph.setNodeLabel(endnode, endkey);
						}
					}
					Edge edge = graph.createEdge(beginnode, endnode);
					if (!omitEdgeLabels) {
						if (label != null) {
							graph.setEdgeLabel(edge, label);
						}
						// Both branches clear the flag so the next pass reads a new line.
						flag = false;
					}
					else {
						flag = false;
					}
				}
				else {
					flag = false;
				}
			}
		} catch (Exception exception) {
			// Any exception stops parsing and is only logged; nodes and edges created so far stay
			// in the graph.
			Console2.error(exception);
		}
	}

	public void write(Graph g, OutputStream outputstream) throws IOException {
		graph = g;
		nodesByKey = new HashMap();

		Console2.log(this, "saving in tgf format....");
		String buffy = formatGraph();
		// The text is encoded with the platform default charset.
		byte[] bytes = buffy.getBytes();
		outputstream.write(bytes, 0, bytes.length);
		Console2.log(this, "done.");

		nodesByKey = null;
	}

	private String formatGraph() {
		StringBuffer sb = new StringBuffer();
		String newline = System.getProperty("line.separator");

		// With node labels omitted the node section is empty, so reading the file back creates
		// nodes only from the keys in the edge lines.
		if (!omitNodeLabels) {
			NodeCursor cursor = graph.getNodeCursor();
			do {
				if (!cursor.ok()) {
					break;
				}
				Node3 node = cursor.current();
				// Line breaks become spaces so each node stays on one line.
				String label = graph.getNodeLabel(node).replace('\n', ' ').replace('\r', ' ');
				sb.append(node.getIndex() + 1).append(' ')
						.append(label)
						.append(newline);

				cursor.next();
			} while (true);
		}
		sb.append("#").append(newline);
		EdgeCursor edgecursor = graph.getEdgeCursor();
		for (; edgecursor.ok(); edgecursor.next()) {
			Edge edge = edgecursor.current();
			sb.append(edge.getSource().getIndex() + 1).append(' ')
					.append(edge.getTarget().getIndex() + 1);
			if (!omitEdgeLabels) {
				EdgeRealizer realizer = graph.getEdgeRealizer(edge);
				// Label text is appended only for edges that have at least one label.
				if (realizer.labelCount() > 0) {
					sb.append(' ').append(realizer.getLabelText().replace('\n', ' ').replace('\r', ' '));
				}
			}
			sb.append(newline);
		}

		return sb.toString();
	}
}
