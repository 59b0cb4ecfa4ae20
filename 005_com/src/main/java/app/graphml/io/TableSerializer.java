/*
 * Reads and writes a table node, a Graph with nested columns and rows, as GraphML. Writing
 * registers a per-node ElementIdGenerator in a scoped context, lets the superclass write the node,
 * then emits a Table element holding default sizes, insets and the recursive Columns/Rows tree;
 * column and row labels get their ids from the same generator. Parsing registers a
 * ColumnRowRegistry, reads the Table element first so each column and row id is recorded, and only
 * then hands the rest to the superclass, where custom column or row label models are resolved
 * against that registry. Child elements are walked with the ChildVisitor callback through
 * forEachChild.
 */
package app.graphml.io;

import app.canvas.NodeLabel;
import app.canvas.Settings;
import graphml.style.Graph;
import app.geometry.Insets;
import app.graphml.io.input.CreationContext;
import app.graphml.io.input.ElementFinder;
import app.graphml.io.input.GraphMLParseException;
import app.graphml.io.input.ScopedCreationContext;
import app.graphml.io.output.GraphMLWriteException;
import app.graphml.io.output.GraphMLWriter;
import app.graphml.io.output.ScopedWriteContext;
import app.graphml.io.output.WriteContext;
import app.layout.LabelModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TableSerializer extends GenericGroupNodeSerializer
{
	/**
	 * When true, parseNodeElement swallows exceptions raised while reading a child element; when
	 * false it rethrows them.
	 */
	private final boolean strict;

	/**
	 * Non-strict, so label parsing errors propagate to the caller.
	 */
	public TableSerializer()
	{
		this(false);
	}

	public TableSerializer(boolean strict)
	{
		this.strict = strict;
	}

	public boolean isStrict()
	{
		return strict;
	}

	public String getRealizerName()
	{
		return "TableNode";
	}

	public Class getRealizedClass()
	{
		return Graph.class;
	}

	/**
	 * Wraps the incoming context in a scoped one holding a new ElementIdGenerator, so the node
	 * content and the Table element share one id map.
	 */
	public void writeContent(Settings realizer, GraphMLWriter graphMLWriter, WriteContext context) throws GraphMLWriteException
	{
		final ScopedWriteContext ctx = new ScopedWriteContext(context);
		// A fresh generator per node, so ids restart at column_0 and row_0 for each table.
		ctx.register(ElementIdGenerator.class, new ElementIdGenerator());
		// Gets ctx rather than context so callbacks from the superclass, such as writeLabel, can
		// look up the generator; this runs before writeTable.
		super.writeContent(realizer, graphMLWriter, ctx);
		writeTable((Graph)realizer, graphMLWriter, ctx);
	}

	/**
	 * Writes one Table element: default sizes and autoResizeTable as attributes, then
	 * DefaultColumnInsets, DefaultRowInsets and the model's Insets, then Columns and Rows;
	 * readTable accepts these children in any order.
	 */
	protected void writeTable(Graph graph, GraphMLWriter graphMLWriter, WriteContext context)
	{
		graphMLWriter.startElement("Table", "http://www.yworks.com/xml/graphml").
				attribute("defaultMinimumColumnWidth", graph.getDefaultMinimumColumnWidth()).
				attribute("defaultColumnWidth", graph.getDefaultColumnWidth()).
				attribute("defaultMinimumRowHeight", graph.getDefaultMinimumRowHeight()).
				attribute("defaultRowHeight", graph.getDefaultRowHeight()).
				attribute("autoResizeTable", graph.isAutoResizeTable());
		writeInsets(graph.getDefaultColumnInsets(), "DefaultColumnInsets", graphMLWriter);
		writeInsets(graph.getDefaultRowInsets(), "DefaultRowInsets", graphMLWriter);

		final Graph.TableModel model = graph.getTableModel();
		writeInsets(model.getInsets(), "Insets", graphMLWriter);
		writeColumns(model.getColumns(), graphMLWriter, context);
		writeRows(model.getRows(), graphMLWriter, context);

		graphMLWriter.endElement();
	}

	/**
	 * Emits nothing for an empty list, so a leaf column has no Columns child and readColumn simply
	 * finds none.
	 */
	private void writeColumns(List columns, GraphMLWriter graphMLWriter, WriteContext context)
	{
		if (!columns.isEmpty()) {
			graphMLWriter.startElement("Columns", "http://www.yworks.com/xml/graphml");
			for (final Iterator it = columns.iterator(); it.hasNext();) {
				writeColumn((Graph.Column)it.next(), graphMLWriter, context);
			}
			graphMLWriter.endElement();
		}
	}

	/**
	 * The id comes from the shared generator, so a column already given an id by a label keeps it;
	 * nested columns recurse through writeColumns, giving a Column/Columns/Column tree.
	 */
	protected void writeColumn(Graph.Column column, GraphMLWriter graphMLWriter, WriteContext context)
	{
		graphMLWriter.startElement("Column", "http://www.yworks.com/xml/graphml").
										attribute("id", ((ElementIdGenerator)context.get(ElementIdGenerator.class)).idForColumn(column)).
										attribute("minimumWidth", column.getMinimumWidth()).
										attribute("width", column.getWidth());
		writeInsets(column.getInsets(), "Insets", graphMLWriter);
		writeColumns(column.getColumns(), graphMLWriter, context);
		graphMLWriter.endElement();
	}

	/**
	 * Like writeColumns: an empty list writes no Rows element.
	 */
	private void writeRows(List rows, GraphMLWriter graphMLWriter, WriteContext context)
	{
		if (!rows.isEmpty()) {
			graphMLWriter.startElement("Rows", "http://www.yworks.com/xml/graphml");
			for (final Iterator it = rows.iterator(); it.hasNext();) {
				writeRow((Graph.Row)it.next(), graphMLWriter, context);
			}
			graphMLWriter.endElement();
		}
	}

	/**
	 * Mirrors writeColumn with heights, row ids and nested Rows.
	 */
	protected void writeRow(Graph.Row row, GraphMLWriter graphMLWriter, WriteContext context)
	{
		graphMLWriter.startElement("Row", "http://www.yworks.com/xml/graphml").
										attribute("id", ((ElementIdGenerator)context.get(ElementIdGenerator.class)).idForRow(row)).
										attribute("minimumHeight", row.getMinimumHeight()).
										attribute("height", row.getHeight());
		writeInsets(row.getInsets(), "Insets", graphMLWriter);
		writeRows(row.getRows(), graphMLWriter, context);
		graphMLWriter.endElement();
	}

	/**
	 * Writes an empty element with the four inset values; parseInsets reads them back, defaulting
	 * missing ones to 0.
	 */
	private void writeInsets(Insets insets, String name, GraphMLWriter writer)
	{
		writer.startElement(name, "http://www.yworks.com/xml/graphml").
				attribute("top", insets.top).
				attribute("left", insets.left).
				attribute("bottom", insets.bottom).
				attribute("right", insets.right).
				endElement();
	}

	/**
	 * Labels on a column or row label model get the LabelModel/ModelParameter form that
	 * LabelModelReader parses; other labels use the inherited format. The constructor flag picks
	 * column (true) or row (false).
	 */
	protected void writeLabel(NodeLabel label, GraphMLWriter writer, WriteContext context) throws GraphMLWriteException
	{
		final LabelModel model = label.getModel();
		if (model instanceof Graph.ColumnLabelModel) {
			new LabelModelWriter(true).writeNodeLabel(label, writer, context);
		}
		else if (model instanceof Graph.RowLabelModel) {
			new LabelModelWriter(false).writeNodeLabel(label, writer, context);
		}
		else {
			super.writeLabel(label, writer, context);
		}
	}

	/**
	 * Order matters: the Table element is read before super.parseNode so every column and row id
	 * is in the ColumnRowRegistry when label elements are reached; the registry lives in a scoped
	 * context for this one node.
	 */
	public void parseNode(Settings r, Node node, CreationContext ctx) throws GraphMLParseException
	{
		final ScopedCreationContext context = new ScopedCreationContext(ctx);
		context.register(ColumnRowRegistry.class, new ColumnRowRegistry());
		final Graph graph = (Graph)r;

		// A node without a Table element keeps the graph's current table settings.
		final Node tableNode = ElementFinder.findChild(node, "Table", "http://www.yworks.com/xml/graphml");
		if (tableNode != null) {
			readTable(graph, tableNode, context);
		}

		// automatic resizing stays off while the node content is parsed
		final boolean autoResize = graph.isAutoResizeTable();
		if (autoResize) {
			graph.setAutoResizeTable(false);
		}

		super.parseNode(r, node, context);
		// Turned back on only if it was on before the content was parsed.
		if (autoResize) {
			graph.setAutoResizeTable(true);
		}
	}

	/**
	 * Each default is captured, from its attribute or from the graph's current value when absent,
	 * before it is cleared; the children are then read with zero defaults, null default insets and
	 * auto-resize off, and the captured values are applied only at the end. Example: no
	 * defaultColumnWidth attribute and a current default of 100 saves 100, keeps 0 during child
	 * reading, then sets 100 again.
	 */
	public void readTable(Graph graph, Node node, CreationContext context)
	{
		final NamedNodeMap attrs = node.getAttributes();
		final Node defaultColumnWidth = attrs.getNamedItem("defaultColumnWidth");
		final double defaultColumnWidthValue = (defaultColumnWidth != null)
											   ? Double.parseDouble(defaultColumnWidth.getNodeValue())
											   : graph.getDefaultColumnWidth();

		// Cleared only after the fallback above is read; swapping the two steps would make the
		// fallback 0.
		graph.setDefaultColumnWidth(0);

		final Node defaultMinimumColumnWidth = attrs.getNamedItem("defaultMinimumColumnWidth");
		final double defaultMinimumColumnWidthValue = (defaultMinimumColumnWidth != null)
													  ? Double.parseDouble(defaultMinimumColumnWidth.getNodeValue())
													  : graph.getDefaultMinimumColumnWidth();

		graph.setDefaultMinimumColumnWidth(0);

		final Node defaultRowHeight = attrs.getNamedItem("defaultRowHeight");
		final double defaultRowHeightValue = (defaultRowHeight != null) ?
											 Double.parseDouble(defaultRowHeight.getNodeValue())
											 : graph.getDefaultRowHeight();

		graph.setDefaultRowHeight(0);

		final Node defaultMinimumRowHeight = attrs.getNamedItem("defaultMinimumRowHeight");
		final double defaultMinimumRowHeightValue = (defaultMinimumRowHeight != null)
													? Double.parseDouble(defaultMinimumRowHeight.getNodeValue())
													: graph.getDefaultMinimumRowHeight();

		graph.setDefaultMinimumRowHeight(0);

		// Boolean.valueOf yields true only for "true" in any letter case; any other text gives
		// false.
		final Node autoResizeTable = attrs.getNamedItem("autoResizeTable");
		final boolean autoResizeTableValue = (autoResizeTable != null) ?
											 Boolean.valueOf(autoResizeTable.getNodeValue()).booleanValue()
											 : graph.isAutoResizeTable();

		// An array so the anonymous visitor can replace entries; each keeps the previous default
		// insets unless a DefaultColumnInsets or DefaultRowInsets child is found.
		final Insets[] insetsPair =
				new Insets[]{
				graph.getDefaultColumnInsets(), graph.getDefaultRowInsets()
		};
		graph.setDefaultColumnInsets(null);
		graph.setDefaultRowInsets(null);
		graph.setAutoResizeTable(false);

		// Children are matched by local name only; an element that appears twice is applied twice,
		// so for insets the last one wins.
		forEachChild(node, new ChildVisitor()
				{
					private final Insets[] insetsPairField;
					private final Graph targetGraph;
					private final CreationContext targetContext;

					{
						insetsPairField = insetsPair;
						targetGraph = graph;
						targetContext = context;
					}

					public boolean accept(Node node)
					{
						final String lName = node.getLocalName();
						if ("DefaultColumnInsets".equals(lName)) {
							insetsPairField[0] = parseInsets(node);
						}

						if ("DefaultRowInsets".equals(lName)) {
							insetsPairField[1] = parseInsets(node);
						}

						if ("Insets".equals(lName)) {
							// Table insets go to the model at once, unlike the default insets,
							// which wait until all children are read.
							targetGraph.getTableModel().setInsets(parseInsets(node));
						}

						if ("Columns".equals(lName)) {
							// The table model is cast to both ColumnsModel and RowsModel, so it
							// must implement both.
							TableSerializer.this.readColumns(
									(Graph.ColumnsModel)targetGraph.getTableModel(), node, targetContext);
						}

						if ("Rows".equals(lName)) {
							TableSerializer.this.readRows(
									(Graph.RowsModel)targetGraph.getTableModel(), node, targetContext);
						}
						return true;
					}
				}

		);

		// Auto-resize is set last, after every default is back in place.
		final Insets cInsets = insetsPair[0];
		final Insets rInsets = insetsPair[1];
		graph.setDefaultColumnInsets(cInsets);
		graph.setDefaultRowInsets(rInsets);
		graph.setDefaultColumnWidth(defaultColumnWidthValue);
		graph.setDefaultMinimumColumnWidth(defaultMinimumColumnWidthValue);
		graph.setDefaultRowHeight(defaultRowHeightValue);
		graph.setDefaultMinimumRowHeight(defaultMinimumRowHeightValue);
		graph.setAutoResizeTable(autoResizeTableValue);
	}

	/**
	 * Matches Column elements to existing columns by position; elements past the existing count
	 * are each read into model.getTemplateColumn(). Example: with 2 columns and 3 Column elements,
	 * the first two update columns 0 and 1 and the third goes to the template column. Other
	 * elements are ignored and never stop the walk.
	 */
	private void readColumns(Graph.ColumnsModel columnsModel, Node node, CreationContext context)
	{
		forEachChild(node, new ChildVisitor()
				{
					final List columns;
					final int columnCount;

					int index;
					private final Graph.ColumnsModel model;
					private final CreationContext ctx;

					{
						model = columnsModel;
						ctx = context;
						columns = model.getColumns();
						// Captured once, before the first element is visited.
						columnCount = columns.size();
						index = 0;
					}

					public boolean accept(Node node)
					{
						final String lName = node.getLocalName();
						if ("Column".equals(lName)) {
							if (index < columnCount) {
								TableSerializer.this.readColumn((Graph.Column)columns.get(index), node, ctx);
							}
							else {
								TableSerializer.this.readColumn(model.getTemplateColumn(), node, ctx);
							}
							index++;
						}
						return true;
					}
				}

		);
	}

	/**
	 * Attributes absent from the element leave the column's value unchanged. The id goes into the
	 * ColumnRowRegistry, so context must be the scoped one from parseNode; a repeated id replaces
	 * the earlier column.
	 */
	protected void readColumn(Graph.Column column, Node node, CreationContext context)
	{
		final NamedNodeMap attrs = node.getAttributes();

		final Node id = attrs.getNamedItem("id");
		if (id != null) {
			((ColumnRowRegistry)context.get(ColumnRowRegistry.class)).putColumn(id.getNodeValue(), column);
		}

		final Node minimumWidth = attrs.getNamedItem("minimumWidth");
		if (minimumWidth != null) {
			// Non-numeric text makes Double.parseDouble throw NumberFormatException.
			final double minimumWidthValue = Double.parseDouble(minimumWidth.getNodeValue());
			column.setMinimumWidth(minimumWidthValue);
		}

		final Node width = attrs.getNamedItem("width");
		if (width != null) {
			final double widthValue = Double.parseDouble(width.getNodeValue());
			column.setWidth(widthValue);
		}

		forEachChild(node, new ChildVisitor()
				{
					private final Graph.Column target;
					private final CreationContext ctx;

					{
						target = column;
						ctx = context;
					}

					public boolean accept(Node node)
					{
						final String lName = node.getLocalName();
						if ("Insets".equals(lName)) {
							target.setInsets(parseInsets(node));
						}
						if ("Columns".equals(lName)) {
							// A column is passed as its own ColumnsModel, so nested columns
							// recurse through readColumns.
							TableSerializer.this.readColumns(target, node, ctx);
						}
						return true;
					}
				}

		);
	}

	/**
	 * Same positional matching as readColumns, using getTemplateRow for Row elements past the
	 * existing count.
	 */
	private void readRows(Graph.RowsModel rowsModel, Node node, CreationContext context)
	{
		forEachChild(node, new ChildVisitor()
				{
					final List rows;
					final int rowCount;

					int index;
					private final Graph.RowsModel model;
					private final CreationContext ctx;

					{
						model = rowsModel;
						ctx = context;
						rows = model.getRows();
						rowCount = rows.size();
						index = 0;
					}

					public boolean accept(Node node)
					{
						final String lName = node.getLocalName();
						if ("Row".equals(lName)) {
							if (index < rowCount) {
								TableSerializer.this.readRow((Graph.Row)rows.get(index), node, ctx);
							}
							else {
								TableSerializer.this.readRow(model.getTemplateRow(), node, ctx);
							}
							index++;
						}
						return true;
					}
				}

		);
	}

	/**
	 * Mirrors readColumn for heights; row ids go to a map separate from column ids, so a row and a
	 * column may share an id.
	 */
	protected void readRow(Graph.Row row, Node node, CreationContext context)
	{
		final NamedNodeMap attrs = node.getAttributes();

		final Node id = attrs.getNamedItem("id");
		if (id != null) {
			((ColumnRowRegistry)context.get(ColumnRowRegistry.class)).putRow(id.getNodeValue(), row);
		}

		final Node minimumHeight = attrs.getNamedItem("minimumHeight");
		if (minimumHeight != null) {
			final double minimumHeightValue = Double.parseDouble(minimumHeight.getNodeValue());
			row.setMinimumHeight(minimumHeightValue);
		}

		final Node height = attrs.getNamedItem("height");
		if (height != null) {
			final double heightValue = Double.parseDouble(height.getNodeValue());
			row.setHeight(heightValue);
		}

		forEachChild(node, new ChildVisitor()
				{
					private final Graph.Row target;
					private final CreationContext ctx;

					{
						target = row;
						ctx = context;
					}

					public boolean accept(Node node)
					{
						final String lName = node.getLocalName();
						if ("Insets".equals(lName)) {
							target.setInsets(parseInsets(node));
						}
						if ("Rows".equals(lName)) {
							readRows(target, node, ctx);
						}
						return true;
					}
				}

		);
	}

	/**
	 * Missing attributes become 0; for example an Insets element with top="5" and right="2" yields
	 * top 5, left 0, bottom 0, right 2.
	 */
	private static Insets parseInsets(Node node)
	{
		final NamedNodeMap attrs = node.getAttributes();

		final Node iTop = attrs.getNamedItem("top");
		final double top = (iTop != null) ? Double.parseDouble(iTop.getNodeValue()) : 0;

		final Node iLeft = attrs.getNamedItem("left");
		final double left = (iLeft != null) ? Double.parseDouble(iLeft.getNodeValue()) : 0;

		final Node iBottom = attrs.getNamedItem("bottom");
		final double bottom = (iBottom != null) ? Double.parseDouble(iBottom.getNodeValue()) : 0;

		final Node iRight = attrs.getNamedItem("right");
		final double right = (iRight != null) ? Double.parseDouble(iRight.getNodeValue()) : 0;

		return new Insets(top, left, bottom, right);
	}

	/**
	 * Custom column or row label models are built here through LabelModelReader and added to the
	 * realizer; anything else goes to the superclass. With isStrict() true, a
	 * GraphMLParseException or RuntimeException from either path is swallowed, and no label is
	 * added if it came before addLabel; with it false, the exception is rethrown unchanged.
	 */
	protected void parseNodeElement(Settings realizer, Node node, CreationContext context) throws GraphMLParseException
	{
		final boolean strict = isStrict();
		try {
			if (LabelModelReader.isCustomLabelModel(node)) {
				final LabelModelReader modelReader = new LabelModelReader((Graph)realizer);
				final NodeLabel label = modelReader.createLabel(context, node);
				modelReader.readNodeLabel(context, node, label);
				realizer.addLabel(label);
			}
			else {
				super.parseNodeElement(realizer, node, context);
			}
		}
		catch (GraphMLParseException e) {
			if (!strict) throw e;
		}
		catch (RuntimeException e) {
			if (!strict) throw e;
		}
	}

	// visits the child elements in the graphml namespace until the visitor returns false
	private static void forEachChild(Node node, ChildVisitor visitor)
	{
		final NodeList children = node.getChildNodes();
		if (children != null) {
			for (int i = 0, n = children.getLength(); i < n; ++i) {
				final Node child = children.item(i);
				// Text, comments and elements from other namespaces never reach the visitor.
				if (Node.ELEMENT_NODE == child.getNodeType() &&
						"http://www.yworks.com/xml/graphml".equals(child.getNamespaceURI())) {
					if (!visitor.accept(child)) break;
				}
			}
		}
	}

	/**
	 * Reads one label whose model refers to a table column or row: the label comes from the owning
	 * graph, and model-name reading is overridden to resolve the id recorded in the
	 * ColumnRowRegistry.
	 */
	final static class LabelModelReader extends NodeLabelSerializer
	{
		private final Graph graph;

		LabelModelReader(Graph graph)
		{
			this.graph = graph;
		}

		protected void readModelName(CreationContext context, Node node, NodeLabel label)
		{
			// Slot defaults stay when an element is absent; since neither default starts with the
			// other, a missing LabelModel or ModelParameter fails the check below.
			final String[] names = new String[]{
				"ModelName", "ParameterName"
			};
			final Node[] nodes = new Node[]{null, null};
			forEachChild(node, new ParameterVisitor(this, names, nodes));
			// The parameter element name must extend the model element name, as
			// ColumnNodeLabelModelParameter extends ColumnNodeLabelModel; a column model paired
			// with a row parameter is rejected.
			if (names[1].startsWith(names[0])) {
				final Node node0 = nodes[0];
				final Node offsetInfo = node0.getAttributes().getNamedItem("offset");

				if (offsetInfo == null) {
					throw new IllegalArgumentException("Missing \"offset\" attribute for node " + names[0] + ".");
				}
				final double offset = Double.parseDouble(offsetInfo.getNodeValue());

				final Node node1 = nodes[1];
				final NamedNodeMap nodeAttrs = node1.getAttributes();

				final Node idInfo = nodeAttrs.getNamedItem("id");
				if (idInfo == null) {
					throw new IllegalArgumentException("Missing \"id\" attribute for node " + names[1] + ".");
				}
				final String idValue = idInfo.getNodeValue();

				final Node insideInfo = nodeAttrs.getNamedItem("inside");
				if (insideInfo == null) {
					throw new IllegalArgumentException("Missing \"inside\" attribute for node " + names[1] + ".");
				}
				// Only "true" in any letter case gives true; the Boolean is unboxed here.
				final boolean inside = Boolean.valueOf(insideInfo.getNodeValue());

				// Any model name not starting with Column is handled as a row model.
				if (names[0].startsWith("Column")) {
					// Resolves only because parseNode read the Table element, and so registered
					// every column id, before this label.
					final Graph.Column column = ((ColumnRowRegistry)context.get(ColumnRowRegistry.class)).
							getColumn(idValue);
					if (column == null) {
						throw new IllegalArgumentException("Missing column for label (column id: " + idValue + ").");
					}

					final Node verticalPositionInfo = nodeAttrs.getNamedItem("verticalPosition");
					if (verticalPositionInfo == null) {
						throw new IllegalArgumentException("Missing \"verticalPosition\" attribute for node " + names[1] + ".");
					}
					final double verticalPosition = Double.parseDouble(verticalPositionInfo.getNodeValue());

					label.setModel(new Graph.ColumnLabelModel(offset),
							Graph.ColumnLabelModel.createParameter(column, inside, verticalPosition)
					);
				}
				else {
					final Graph.Row row = ((ColumnRowRegistry)context.get(ColumnRowRegistry.class)).
							getRow(idValue);
					if (row == null) {
						throw new IllegalArgumentException("Missing row for label (row id: " + idValue + ").");
					}

					final Node horizontalPositionInfo = nodeAttrs.getNamedItem("horizontalPosition");
					if (horizontalPositionInfo == null) {
						throw new IllegalArgumentException("Missing \"horizontalPosition\" attribute for node " + names[1] + ".");
					}
					final double horizontalPosition = Double.parseDouble(horizontalPositionInfo.getNodeValue());

					label.setModel(new Graph.RowLabelModel(offset),
							Graph.RowLabelModel.createParameter(row, inside, horizontalPosition));
				}
			}
			else {
				throw new IllegalArgumentException("Model parameter not applicable for label model.");
			}
		}

		protected NodeLabel createLabel(CreationContext context, Node node)
		{
			return graph.createNodeLabel();
		}

		/**
		 * True only when modelName is "custom" and the LabelModel child holds a
		 * ColumnNodeLabelModel or RowNodeLabelModel element; the walk stops at the first such
		 * element.
		 */
		static boolean isCustomLabelModel(Node node)
		{
			final Node modelName = node.getAttributes().getNamedItem("modelName");
			if (modelName != null) {
				if ("custom".equals(modelName.getNodeValue())) {
					final Node modelNode = ElementFinder.findChild(node, "LabelModel", "http://www.yworks.com/xml/graphml");
					if (modelNode != null) {
						final boolean[] found = new boolean[]{false};
						forEachChild(modelNode, new ChildVisitor()
								{
									private final boolean[] matched;

									{
										matched = found;
									}

									public boolean accept(Node node)
									{
										final String lName = node.getLocalName();
										if ("ColumnNodeLabelModel".equals(lName) || "RowNodeLabelModel".equals(lName)) {
											matched[0] = true;
											return false;
										}
										return true;
									}
								}

						);
						return found[0];
					}
				}
			}
			return false;
		}
	}

	/**
	 * Callback for forEachChild; returning false stops the walk at the current child.
	 */
	static interface ChildVisitor
	{
		public boolean accept(Node node);
	}

	/**
	 * Fills slot 0 of the caller's names and nodes arrays from the LabelModel child and slot 1
	 * from the ModelParameter child; a later such element with an element child overwrites the
	 * earlier entry.
	 */
	final static class ParameterVisitor implements ChildVisitor
	{
		private final LabelModelReader reader;
		private final String[] names;
		private final Node[] nodes;

		ParameterVisitor(LabelModelReader reader, String[] names, Node[] nodes)
		{
			this.reader = reader;
			this.names = names;
			this.nodes = nodes;
		}

		public boolean accept(Node node)
		{
			final String lName = node.getLocalName();
			if ("LabelModel".equals(lName)) {
				storeFirstChild(node, 0);
			}
			else if ("ModelParameter".equals(lName)) {
				storeFirstChild(node, 1);
			}
			return true;
		}

		// records the first graphml child element of the given node and its local name
		private void storeFirstChild(Node parent, final int slot)
		{
			forEachChild(parent, new ChildVisitor()
					{
						public boolean accept(Node child)
						{
							names[slot] = child.getLocalName();
							nodes[slot] = child;
							// Returning false keeps only the first element child.
							return false;
						}
					}

			);
		}
	}

	/**
	 * Writes a label as a NodeLabel element around the inherited writeModel output, with
	 * writeLabelModel overridden to emit the column or row model and its parameter in the form
	 * LabelModelReader expects.
	 */
	private static final class LabelModelWriter extends LabelModelSerializer
	{
		private final boolean column;

		LabelModelWriter(boolean column)
		{
			this.column = column;
		}

		void writeNodeLabel(NodeLabel label, GraphMLWriter graphMLWriter, WriteContext context)
				throws GraphMLWriteException
		{
			graphMLWriter.startElement("NodeLabel", "http://www.yworks.com/xml/graphml");
			writeModel(label, graphMLWriter, context);
			graphMLWriter.endElement();
		}

		protected void writeLabelModel(NodeLabel label, GraphMLWriter graphMLWriter, WriteContext context)
		{
			graphMLWriter.startElement("LabelModel", "http://www.yworks.com/xml/graphml");
			if (column) {
				graphMLWriter.startElement("ColumnNodeLabelModel", "http://www.yworks.com/xml/graphml");
				graphMLWriter.attribute("offset", ((Graph.ColumnLabelModel)label.getModel()).getOffset());
				graphMLWriter.endElement();
			}
			else {
				graphMLWriter.startElement("RowNodeLabelModel", "http://www.yworks.com/xml/graphml");
				graphMLWriter.attribute("offset", ((Graph.RowLabelModel)label.getModel()).getOffset());
				graphMLWriter.endElement();
			}
			graphMLWriter.endElement();

			// Needs the generator registered in writeContent; the same column or row gets the same
			// id here and in writeColumn or writeRow.
			final ElementIdGenerator idGen = (ElementIdGenerator)context.get(ElementIdGenerator.class);
			final Object modelParameter = label.getModelParameter();

			graphMLWriter.startElement("ModelParameter", "http://www.yworks.com/xml/graphml");
			if (column) {
				graphMLWriter.startElement("ColumnNodeLabelModelParameter", "http://www.yworks.com/xml/graphml");
				graphMLWriter.attribute("id", idGen.idForColumn(Graph.ColumnLabelModel.getColumn(label)));
				graphMLWriter.attribute("inside", Graph.ColumnLabelModel.isInside(modelParameter));
				graphMLWriter.attribute("verticalPosition", Graph.ColumnLabelModel.getVerticalPosition(modelParameter));
				graphMLWriter.endElement();
			}
			else {
				graphMLWriter.startElement("RowNodeLabelModelParameter", "http://www.yworks.com/xml/graphml");
				graphMLWriter.attribute("id", idGen.idForRow(Graph.RowLabelModel.getRow(label)));
				graphMLWriter.attribute("inside", Graph.RowLabelModel.isInside(modelParameter));
				graphMLWriter.attribute("horizontalPosition", Graph.RowLabelModel.getHorizontalPosition(modelParameter));
				graphMLWriter.endElement();
			}
			graphMLWriter.endElement();
		}
	}

	/**
	 * Per-parse lookup from a written id to the column or row it was read into, kept in separate
	 * maps for columns and rows.
	 */
	private static final class ColumnRowRegistry
	{
		final Map columnsById;
		final Map rowsById;

		ColumnRowRegistry()
		{
			this.columnsById = new HashMap();
			this.rowsById = new HashMap();
		}

		void putColumn(String id, Graph.Column column)
		{
			columnsById.put(id, column);
		}

		Graph.Column getColumn(String id)
		{
			return (Graph.Column)columnsById.get(id);
		}

		void putRow(String id, Graph.Row row)
		{
			rowsById.put(id, row);
		}

		Graph.Row getRow(String id)
		{
			return (Graph.Row)rowsById.get(id);
		}
	}

	/**
	 * Assigns ids on first request, numbering by how many ids were already given. Example: if a
	 * label asks for the second column first, it gets column_0; writing the table then gives the
	 * first column column_1 and reuses column_0 for the second.
	 */
	private static final class ElementIdGenerator
	{
		final Map columnIds;
		final Map rowIds;

		ElementIdGenerator()
		{
			this.columnIds = new HashMap();
			this.rowIds = new HashMap();
		}

		String idForColumn(Graph.Column column)
		{
			String id = (String)columnIds.get(column);
			if (id == null) {
				id = "column_" + Integer.toString(columnIds.size());
				columnIds.put(column, id);
			}
			return id;
		}

		String idForRow(Graph.Row row)
		{
			String id = (String)rowIds.get(row);
			if (id == null) {
				id = "row_" + Integer.toString(rowIds.size());
				rowIds.put(row, id);
			}
			return id;
		}
	}
}
