/*
 * Reads and writes a table group node realizer as a Table element: default column and row sizes
 * and insets, table insets, and nested Columns and Rows trees, each column and row carrying an id.
 * Writing registers an IdAssigner in a wrapped context so that Column and Row elements and column-
 * or row-bound labels draw ids from one shared map. Reading registers an ElementIndex, reads the
 * Table element before the inherited group node data, and maps ids back to the column or row
 * objects so that custom labels can be rebound to them. Label handling switches between column and
 * row binding styles and the inherited label code.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.graph.geom.Insets2;
import com.welneria.obf.graphml.input.NodeUtil;
import com.welneria.obf.graphml.input.ParseContext;
import com.welneria.obf.graphml.input.ParseException2;
import com.welneria.obf.graphml.input.ReadContextWrapper;
import com.welneria.obf.graphlib.io.graphml.output.ElementWriter2;
import com.welneria.obf.graphlib.io.graphml.output.WriteContext;
import com.welneria.obf.graphlib.io.graphml.output.WriteException;
import com.welneria.obf.graphlib.io.graphml.output.XmlWriter;
import com.welneria.labeling.placement.Style;
import com.welneria.obf.diagram.Label;
import com.welneria.obf.diagram.NodeRealizer;
import com.welneria.view.tablegroup.TableGroupNodeRealizer;
import com.welneria.view.tablegroup.TableGroupNodeRealizer.Column;
import com.welneria.view.tablegroup.TableGroupNodeRealizer.ColumnBindingStyle;
import com.welneria.view.tablegroup.TableGroupNodeRealizer.ColumnContainer;
import com.welneria.view.tablegroup.TableGroupNodeRealizer.Row2;
import com.welneria.view.tablegroup.TableGroupNodeRealizer.RowBindingStyle;
import com.welneria.view.tablegroup.TableGroupNodeRealizer.RowContainer;
import com.welneria.view.tablegroup.TableGroupNodeRealizer.Table;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serializer for TableGroupNodeRealizer; optionally swallows errors raised while reading node
 * labels.
 */
public class TableNodeSerializer extends GroupNodeRealizerSerializer
{
	
	/**
	 * Reports label-reading errors instead of ignoring them.
	 */
	public TableNodeSerializer()
	{
		this(false);
	}
	
	/**
	 * With ignoreErrors true, a node label that fails to parse is dropped and reading goes on.
	 */
	public TableNodeSerializer(final boolean ignoreErrors)
	{
		this.ignoreErrors = ignoreErrors;
	}
	
	public String getTypeName()
	{
		return "TableNode";
	}
	
	public Class getRealizerClass()
	{
		return TableGroupNodeRealizer.class;
	}
	
	/**
	 * The IdAssigner lives in a wrapper context, so a fresh set of ids starting at column_0 and
	 * row_0 is built for each table node and shared by everything written through contextWrapper.
	 * Ids come from the shared assigner whatever the call order, so a label bound to a column gets
	 * the same id as that column's Column element.
	 */
	public void writeGroupNode(final NodeRealizer realizer, final XmlWriter xmlWriter,
	    final WriteContext context) throws WriteException
	{
		//register helper object in separate context
		ElementWriter2 contextWrapper = new ElementWriter2(context);
		contextWrapper.register(IdAssigner.class, new IdAssigner());
		super.writeGroupNode(realizer, xmlWriter, contextWrapper);
		writeTable((TableGroupNodeRealizer)realizer, xmlWriter, contextWrapper);
	}
	
	/**
	 * Writes the Table element: default sizes and auto-sizing as attributes, then the two default
	 * insets, the table insets, and the column and row trees, in that order.
	 */
	protected void writeTable(final TableGroupNodeRealizer realizer, final XmlWriter xmlWriter,
	    final WriteContext context)
	{
		xmlWriter
		    .startElement("Table", "http://www.yworks.com/xml/graphml")
		    .doubleAttribute("defaultMinimumColumnWidth", realizer.getColumnMinWidth())
		    .doubleAttribute("defaultColumnWidth", realizer.getColumnWidth())
		    .doubleAttribute("defaultMinimumRowHeight", realizer.getRowMinHeight())
		    .doubleAttribute("defaultRowHeight", realizer.getRowHeight())
		    .booleanAttribute("autoResizeTable", realizer.isAutoSizing());
		writeInsets(realizer.getColumnInsets(), "DefaultColumnInsets", xmlWriter);
		writeInsets(realizer.getRowInsets(), "DefaultRowInsets", xmlWriter);
		final Table table = realizer.getTable();
		writeInsets(table.getInsets(), "Insets", xmlWriter);
		writeColumns(table.getChildColumns(), xmlWriter, context);
		writeRows(table.getChildRows(), xmlWriter, context);
		xmlWriter.endElement();
	}
	
	/**
	 * Writes nothing, not even an empty Columns element, when the list is empty; writeColumn
	 * recurses back here for child columns.
	 */
	private void writeColumns(final List list, final XmlWriter xmlWriter, final WriteContext context)
	{
		if (!list.isEmpty())
		{
			xmlWriter.startElement("Columns", "http://www.yworks.com/xml/graphml");
			for (Iterator it = list.iterator(); it.hasNext();)
			{
				writeColumn((Column)it.next(), xmlWriter, context);
			}
			xmlWriter.endElement();
		}
	}
	
	/**
	 * The id is looked up in or added to the shared IdAssigner, so a column already given an id by
	 * a bound label keeps that id here.
	 */
	protected void writeColumn(final Column column, final XmlWriter xmlWriter, final WriteContext context)
	{
		IdAssigner contextWrapper = (IdAssigner)context.getObject(IdAssigner.class);
		xmlWriter.startElement("Column", "http://www.yworks.com/xml/graphml")
		    .stringAttribute("id", contextWrapper.getColumnId(column))
		    .doubleAttribute("minimumWidth", column.getMinWidth())
		    .doubleAttribute("width", column.getWidth());
		writeInsets(column.getInsets(), "Insets", xmlWriter);
		writeColumns(column.getChildColumns(), xmlWriter, context);
		xmlWriter.endElement();
	}
	
	/**
	 * Row counterpart of writeColumns; an empty list writes no Rows element.
	 */
	private void writeRows(final List list, final XmlWriter xmlWriter, final WriteContext context)
	{
		if (!list.isEmpty())
		{
			xmlWriter.startElement("Rows", "http://www.yworks.com/xml/graphml");
			for (Iterator it = list.iterator(); it.hasNext();)
			{
				writeRow((Row2)it.next(), xmlWriter, context);
			}
			xmlWriter.endElement();
		}
	}
	
	/**
	 * Row ids come from the IdAssigner's row map, which is counted apart from the column map.
	 */
	protected void writeRow(final Row2 row, final XmlWriter xmlWriter, final WriteContext context)
	{
		IdAssigner contextWrapper = (IdAssigner)context.getObject(IdAssigner.class);
		xmlWriter.startElement("Row", "http://www.yworks.com/xml/graphml")
		    .stringAttribute("id", contextWrapper.getRowId(row))
		    .doubleAttribute("minimumHeight", row.getMinHeight())
		    .doubleAttribute("height", row.getHeight());
		writeInsets(row.getInsets(), "Insets", xmlWriter);
		writeRows(row.getChildRows(), xmlWriter, context);
		xmlWriter.endElement();
	}
	
	/**
	 * Writes a self-closed element named insetsName with the four inset values as attributes.
	 */
	private void writeInsets(final Insets2 insets, final String insetsName, final XmlWriter xmlWriter)
	{
		xmlWriter.startElement(insetsName, "http://www.yworks.com/xml/graphml")
		    .doubleAttribute("top", insets.top).doubleAttribute("left", insets.left)
		    .doubleAttribute("bottom", insets.bottom).doubleAttribute("right", insets.right).endElement();
	}
	
	/**
	 * Column- and row-bound labels are written with the custom column or row label model; every
	 * other label model goes to the inherited writer.
	 */
	protected void writeNodeLabel(final Label label, final XmlWriter xmlWriter, final WriteContext context)
	    throws WriteException
	{
		final Style model = label.getModel();
		if (model instanceof ColumnBindingStyle)
		{
			new NodeLabelWriter(true).writeLabel(label, xmlWriter, context);
		}else if (model instanceof RowBindingStyle)
		{
			new NodeLabelWriter(false).writeLabel(label, xmlWriter, context);
		}else
		{
			super.writeNodeLabel(label, xmlWriter, context);
		}
	}
	
	/**
	 * ElementIndex is kept in a wrapper context, so column and row ids resolve only within this
	 * one table node. The table is read before the inherited group node data, so the index is
	 * filled by the time anything else read through contextWrapper, such as bound labels, looks
	 * ids up. A node with no Table element keeps its current table.
	 */
	public void readGroupNode(final NodeRealizer realizer, final Node node, final ParseContext context)
	    throws ParseException2
	{
		//register helper object in separate context
		ReadContextWrapper contextWrapper = new ReadContextWrapper(context);
		contextWrapper.register(ElementIndex.class, new ElementIndex());
		TableGroupNodeRealizer tableRealizer = (TableGroupNodeRealizer)realizer;
		Node tableNode = NodeUtil.findChildElement(node, "Table", "http://www.yworks.com/xml/graphml");
		if (tableNode!=null)
		{
			readTable(tableRealizer, tableNode, contextWrapper);
		}
		// Auto-sizing, possibly just switched on by the Table element, is held off while the
		// inherited data is read and switched back on afterwards.
		final boolean autoSizing = tableRealizer.isAutoSizing();
		if (autoSizing)
			tableRealizer.setAutoSizing(false);
		super.readGroupNode(realizer, node, contextWrapper);
		if (autoSizing)
			tableRealizer.setAutoSizing(true);
	}
	
	/**
	 * Each default is taken from its attribute when present and otherwise from the realizer's
	 * current value, then set to zero or null while columns and rows are read, and set again at
	 * the end. Auto-sizing is also off while reading and ends up as the autoResizeTable attribute,
	 * or as its previous value when the attribute is missing.
	 */
	public void readTable(final TableGroupNodeRealizer realizer, final Node node, final ParseContext context)
	{
		final NamedNodeMap nodeMap = node.getAttributes();
		Node subNode;
		
		//the defaults are cleared while the table content is read and set again afterwards
		double defaultColumnWidth = realizer.getColumnWidth();
		subNode = nodeMap.getNamedItem("defaultColumnWidth");
		if (subNode!=null)
			defaultColumnWidth = Double.parseDouble(subNode.getNodeValue());
		realizer.setColumnWidth(0);
		
		double defaultMinimumColumnWidth = realizer.getColumnMinWidth();
		subNode = nodeMap.getNamedItem("defaultMinimumColumnWidth");
		if (subNode!=null)
			defaultMinimumColumnWidth = Double.parseDouble(subNode.getNodeValue());
		realizer.setColumnMinWidth(0);
		
		double defaultRowHeight = realizer.getRowHeight();
		subNode = nodeMap.getNamedItem("defaultRowHeight");
		if (subNode!=null)
			defaultRowHeight = Double.parseDouble(subNode.getNodeValue());
		realizer.setRowHeight(0);
		
		double defaultMinimumRowHeight = realizer.getRowMinHeight();
		subNode = nodeMap.getNamedItem("defaultMinimumRowHeight");
		if (subNode!=null)
			defaultMinimumRowHeight = Double.parseDouble(subNode.getNodeValue());
		realizer.setRowMinHeight(0);
		
		// Boolean.valueOf yields true only for "true" ignoring case; any other text gives false.
		boolean autoResizeTable = realizer.isAutoSizing();
		subNode = nodeMap.getNamedItem("autoResizeTable");
		if (subNode!=null)
			autoResizeTable = Boolean.valueOf(subNode.getNodeValue()).booleanValue();
		
		Insets2 defaultColumnInsets = realizer.getColumnInsets();
		realizer.setColumnInsets(null);
		
		Insets2 defaultRowInsets = realizer.getRowInsets();
		realizer.setRowInsets(null);
		
		realizer.setAutoSizing(false);
		// Held in an array because the anonymous visitor can only capture final locals; a
		// DefaultColumnInsets or DefaultRowInsets child replaces the entry, otherwise the earlier
		// value is put back.
		final Insets2[] defaultInsets = {defaultColumnInsets, defaultRowInsets};
		
		// Children are handled in document order, so Columns and Rows are read while the zeroed
		// defaults are in force.
		forEachChild(node, new ChildVisitor()
		{
			public boolean visit(final Node childNode)
			{
				final String name = childNode.getLocalName();
				if ("DefaultColumnInsets".equals(name))
				{
					defaultInsets[0] = readInsets(childNode);
				}
				if ("DefaultRowInsets".equals(name))
				{
					defaultInsets[1] = readInsets(childNode);
				}
				if ("Insets".equals(name))
				{
					realizer.getTable().setInsets(readInsets(childNode));
				}
				if ("Columns".equals(name))
				{
					readColumns(realizer.getTable(), childNode, context);
				}
				if ("Rows".equals(name))
				{
					readRows(realizer.getTable(), childNode, context);
				}
				return true;
			}
		});
		defaultColumnInsets = defaultInsets[0];
		defaultRowInsets = defaultInsets[1];
		
		// Restoring runs only after the whole table is read; a parse exception thrown earlier
		// leaves the defaults zeroed and auto-sizing off.
		realizer.setColumnInsets(defaultColumnInsets);
		realizer.setRowInsets(defaultRowInsets);
		realizer.setColumnWidth(defaultColumnWidth);
		realizer.setColumnMinWidth(defaultMinimumColumnWidth);
		realizer.setRowHeight(defaultRowHeight);
		realizer.setRowMinHeight(defaultMinimumRowHeight);
		realizer.setAutoSizing(autoResizeTable);
	}
	
	/**
	 * Matches Column elements to existing child columns by position. For example, with two
	 * existing columns and three Column elements, the first two columns are updated and a third is
	 * appended. With one element, the second existing column is left untouched rather than
	 * removed.
	 */
	private void readColumns(final ColumnContainer parentColumn, final Node node, final ParseContext context)
	{
		forEachChild(node, new ChildVisitor()
		{
			// Captured once when the visitor is built, so columns appended during this pass do not
			// change count.
			final List children = parentColumn.getChildColumns();
			final int count = children.size();
			int itemCount = 0;
			
			public boolean visit(final Node childNode)
			{
				final String name = childNode.getLocalName();
				if ("Column".equals(name))
				{
					//existing columns are reused, further ones are appended
					if (itemCount < count)
					{
						Column column = (Column)children.get(itemCount);
						readColumn(column, childNode, context);
					}else
					{
						Column column = parentColumn.appendColumn();
						readColumn(column, childNode, context);
					}
					++itemCount;
				}
				return true;
			}
		});
	}
	
	/**
	 * Attributes that are absent leave the column's current width and minimum width unchanged. A
	 * column without an id is not indexed, so no label can be bound to it.
	 */
	protected void readColumn(final Column column, final Node node, final ParseContext context)
	{
		final NamedNodeMap nodeMap = node.getAttributes();
		
		Node subNode = nodeMap.getNamedItem("id");
		if (subNode!=null)
		{
			ElementIndex contextWrapper = (ElementIndex)context.getObject(ElementIndex.class);
			// A repeated id replaces the earlier entry, so the last column read with that id wins.
			contextWrapper.putColumn(subNode.getNodeValue(), column);
		}
		
		subNode = nodeMap.getNamedItem("minimumWidth");
		if (subNode!=null)
			column.setMinWidth(Double.parseDouble(subNode.getNodeValue()));
		
		subNode = nodeMap.getNamedItem("width");
		if (subNode!=null)
			column.setWidth(Double.parseDouble(subNode.getNodeValue()));
		
		// Nested Columns recurse through readColumns with this column as parent, reusing its
		// existing children by position.
		forEachChild(node, new ChildVisitor()
		{
			public boolean visit(final Node node)
			{
				final String name = node.getLocalName();
				if ("Insets".equals(name))
				{
					column.setInsets(readInsets(node));
				}
				if ("Columns".equals(name))
				{
					readColumns(column, node, context);
				}
				return true;
			}
		});
	}
	
	/**
	 * Row counterpart of readColumns: rows are reused by index and appended once the existing
	 * count runs out, and surplus existing rows are kept.
	 */
	private void readRows(final RowContainer parentRow, final Node node, final ParseContext context)
	{
		forEachChild(node, new ChildVisitor()
		{
			final List children = parentRow.getChildRows();
			final int count = children.size();
			int itemCount = 0;
			
			public boolean visit(final Node childNode)
			{
				final String name = childNode.getLocalName();
				if ("Row".equals(name))
				{
					//existing rows are reused, further ones are appended
					if (itemCount < count)
					{
						Row2 row = (Row2)children.get(itemCount);
						readRow(row, childNode, context);
					}else
					{
						Row2 row = parentRow.appendRow();
						readRow(row, childNode, context);
					}
					++itemCount;
				}
				return true;
			}
		});
	}
	
	/**
	 * Missing minimumHeight or height attributes keep the row's current values; only rows with an
	 * id can later be found by bound labels.
	 */
	protected void readRow(final Row2 row, final Node node, final ParseContext context)
	{
		final NamedNodeMap nodeMap = node.getAttributes();
		
		Node subNode = nodeMap.getNamedItem("id");
		if (subNode!=null)
		{
			ElementIndex contextWrapper = (ElementIndex)context.getObject(ElementIndex.class);
			contextWrapper.putRow(subNode.getNodeValue(), row);
		}
		
		subNode = nodeMap.getNamedItem("minimumHeight");
		if (subNode!=null)
			row.setMinHeight(Double.parseDouble(subNode.getNodeValue()));
		
		subNode = nodeMap.getNamedItem("height");
		if (subNode!=null)
			row.setHeight(Double.parseDouble(subNode.getNodeValue()));
		
		forEachChild(node, new ChildVisitor()
		{
			public boolean visit(final Node node)
			{
				final String name = node.getLocalName();
				if ("Insets".equals(name))
				{
					row.setInsets(readInsets(node));
				}
				if ("Rows".equals(name))
				{
					readRows(row, node, context);
				}
				return true;
			}
		});
	}
	
	/**
	 * Any side whose attribute is missing is 0, so an Insets element with only top="5" gives (5,
	 * 0, 0, 0). A value that is not a number throws NumberFormatException.
	 */
	private static Insets2 readInsets(final Node node)
	{
		final NamedNodeMap nodeMap = node.getAttributes();
		Node cur;
		double top = 0, left = 0, bottom = 0, right = 0;
		cur = nodeMap.getNamedItem("top");
		if (cur!=null)
			top = Double.parseDouble(cur.getNodeValue());
		cur = nodeMap.getNamedItem("left");
		if (cur!=null)
			left = Double.parseDouble(cur.getNodeValue());
		cur = nodeMap.getNamedItem("bottom");
		if (cur!=null)
			bottom = Double.parseDouble(cur.getNodeValue());
		cur = nodeMap.getNamedItem("right");
		if (cur!=null)
			right = Double.parseDouble(cur.getNodeValue());
		return new Insets2(top, left, bottom, right);
	}
	
	/**
	 * Custom column or row labels are built here and added to the realizer only after parsing
	 * succeeds. With ignoreErrors set, a ParseException2 or RuntimeException drops just this
	 * label; errors of other kinds always propagate.
	 */
	protected void readNodeLabel(final NodeRealizer realizer, final Node node, final ParseContext context)
	    throws ParseException2
	{
		try
		{
			if (CustomLabelReader.isCustomLabel(node))
			{
				final CustomLabelReader reader = new CustomLabelReader((TableGroupNodeRealizer)realizer);
				final Label label = reader.getOrCreateLabel(context, node);
				reader.parseLabel(context, node, label);
				realizer.addLabel(label);
			}else
			{
				super.readNodeLabel(realizer, node, context);
			}
		}catch (ParseException2 e)
		{
			if (!ignoreErrors)
				throw e;
			
		}catch (RuntimeException e)
		{
			if (!ignoreErrors)
				throw e;
		}
	}
	
	/**
	 * Visits only element children in the graphml namespace, in document order, skipping text and
	 * comments; a visitor returning false stops the scan early.
	 */
	private static void forEachChild(final Node parent, final ChildVisitor visitor)
	{
		final NodeList children = parent.getChildNodes();
		if (children!=null)
		{
			int i = 0;
			final int length = children.getLength();
			for (; i < length; i++)
			{
				Node item = children.item(i);
				if (Node.ELEMENT_NODE==item.getNodeType()
				    && "http://www.yworks.com/xml/graphml".equals(item.getNamespaceURI()))
				{
					if (!visitor.visit(item))
						break;
				}
			}
		}
	}
	
	/**
	 * Parses custom labels whose model binds them to a table column or row, creating each label
	 * from the table realizer.
	 */
	private static final class CustomLabelReader extends NodeLabelSerializer
	{
		private final TableGroupNodeRealizer realizer;
		
		CustomLabelReader(final TableGroupNodeRealizer realizer)
		{
			this.realizer = realizer;
		}
		
		/**
		 * Takes the first ColumnNodeLabelModel or RowNodeLabelModel inside LabelModel and the
		 * first matching parameter inside ModelParameter. The prefix test accepts
		 * ColumnNodeLabelModelParameter with ColumnNodeLabelModel and rejects a row parameter
		 * paired with a column model.
		 */
		protected void parseLabelModel(final ParseContext context, final Node node, final Label label)
		{
			final String[] names = new String[]{"ModelName", "ParameterName",};
			final Node[] nodes = new Node[2];
			forEachChild(node, new ChildVisitor()
			{
				public boolean visit(final Node node)
				{
					final String name = node.getLocalName();
					if ("LabelModel".equals(name))
					{
						forEachChild(node, new ChildVisitor()
						{
							public boolean visit(final Node node)
							{
								final String name = node.getLocalName();
								if ("ColumnNodeLabelModel".equals(name) || "RowNodeLabelModel".equals(name))
								{
									names[0] = name;
									nodes[0] = node;
									return false;
								}
								return true;
							}
						});
					}
					if ("ModelParameter".equals(name))
					{
						forEachChild(node, new ChildVisitor()
						{
							public boolean visit(final Node node)
							{
								final String name = node.getLocalName();
								if ("ColumnNodeLabelModelParameter".equals(name)
								    || "RowNodeLabelModelParameter".equals(name))
								{
									names[1] = name;
									nodes[1] = node;
									return false;
								}
								return true;
							}
						});
					}
					return true;
				}
			});
			// ColumnNodeLabelModelParameter starts with ColumnNodeLabelModel, but
			// RowNodeLabelModelParameter does not, so a mismatched pair is rejected here.
			if (!names[1].startsWith(names[0]))
			{
				throw new IllegalArgumentException("Model parameter not applicable for label model.");
			}
			NamedNodeMap attributes;
			Node subNode;
			// Checks run in a fixed order (offset on the model, then id and inside on the
			// parameter, then the id lookup, then the position), and the first missing one throws
			// IllegalArgumentException naming the element concerned.
			subNode = nodes[0].getAttributes().getNamedItem("offset");
			if (subNode!=null)
			{
				double offset = Double.parseDouble(subNode.getNodeValue());
				attributes = nodes[1].getAttributes();
				subNode = attributes.getNamedItem("id");
				if (subNode!=null)
				{
					String id = subNode.getNodeValue();
					subNode = attributes.getNamedItem("inside");
					if (subNode!=null)
					{
						boolean inside = Boolean.valueOf(subNode.getNodeValue()).booleanValue();
						if (names[0].startsWith("Column"))
						{
							// The id must match a column read earlier for this node, which holds
							// because readGroupNode reads the Table element first.
							ElementIndex contextWrapper = (ElementIndex)context.getObject(ElementIndex.class);
							Column column = contextWrapper.getColumn(id);
							if (column==null)
							{
								throw new IllegalArgumentException("Missing column for label (column id: " + id + ").");
							}
							subNode = attributes.getNamedItem("verticalPosition");
							if (subNode!=null)
							{
								double verticalPosition = Double.parseDouble(subNode.getNodeValue());
								label.setModel(new ColumnBindingStyle(offset));
								label.setUserDataHandler(ColumnBindingStyle.createColumnValue(column, inside,
								    verticalPosition));
							}else
							{
								throw new IllegalArgumentException("Missing \"verticalPosition\" attribute for node "
								    + names[1] + ".");
							}
						}else
						{
							// Any model that is not a column model is a row model here, because
							// only the two model names are ever stored.
							ElementIndex contextWrapper = (ElementIndex)context.getObject(ElementIndex.class);
							Row2 row = contextWrapper.getRow(id);
							if (row==null)
							{
								throw new IllegalArgumentException("Missing row for label (row id: " + id + ").");
							}
							subNode = attributes.getNamedItem("horizontalPosition");
							if (subNode!=null)
							{
								double horizontalPosition = Double.parseDouble(subNode.getNodeValue());
								label.setModel(new RowBindingStyle(offset));
								label.setUserDataHandler(RowBindingStyle.createRowValue(row, inside, horizontalPosition));
							}else
							{
								throw new IllegalArgumentException("Missing \"horizontalPosition\" attribute for node "
								    + names[1] + ".");
							}
						}
					}else
					{
						throw new IllegalArgumentException("Missing \"inside\" attribute for node " + names[1] + ".");
					}
				}else
				{
					throw new IllegalArgumentException("Missing \"id\" attribute for node " + names[1] + ".");
				}
			}else
			{
				throw new IllegalArgumentException("Missing \"offset\" attribute for node " + names[0] + ".");
			}
		}
		
		/**
		 * Always creates a fresh label from the table realizer and ignores the node.
		 */
		protected Label getOrCreateLabel(final ParseContext context, final Node node)
		{
			return realizer.createLabel();
		}
		
		/**
		 * True only when modelName is "custom" and the first LabelModel child holds a column or
		 * row label model; custom labels with other models go to the inherited reader.
		 */
		static boolean isCustomLabel(final Node node)
		{
			final NamedNodeMap attributes = node.getAttributes();
			
			Node subNode = attributes.getNamedItem("modelName");
			if (subNode!=null && "custom".equals(subNode.getNodeValue()))
			{
				subNode = NodeUtil.findChildElement(node, "LabelModel", "http://www.yworks.com/xml/graphml");
				if (subNode!=null)
				{
					final boolean[] result = new boolean[]{false};
					forEachChild(subNode, new ChildVisitor()
					{
						public boolean visit(final Node node)
						{
							final String name = node.getLocalName();
							if ("ColumnNodeLabelModel".equals(name) || "RowNodeLabelModel".equals(name))
							{
								result[0] = true;
								return false;
							}
							return true;
						}
					});
					return result[0];
				}
			}
			return false;
		}
	}
	
	/**
	 * Writes a NodeLabel element whose LabelModel and ModelParameter match the layout that
	 * CustomLabelReader parses.
	 */
	private static final class NodeLabelWriter extends LabelWriter
	{
		private final boolean columnModel;
		
		NodeLabelWriter(final boolean columnModel)
		{
			this.columnModel = columnModel;
		}
		
		void writeLabel(final Label label, final XmlWriter xmlWriter, final WriteContext context)
		    throws WriteException
		{
			xmlWriter.startElement("NodeLabel", "http://www.yworks.com/xml/graphml");
			writeLabelContent(label, xmlWriter, context);
			xmlWriter.endElement();
		}
		
		/**
		 * Writes LabelModel with the binding's offset, then ModelParameter with the bound column
		 * or row id, the inside flag and the position along it. Ids come from the shared
		 * IdAssigner, so they match the ids on the Column and Row elements.
		 */
		protected void writeLabelModel(final Label label, final XmlWriter xmlWriter, final WriteContext context)
		{
			xmlWriter.startElement("LabelModel", "http://www.yworks.com/xml/graphml");
			if (columnModel)
			{
				xmlWriter.startElement("ColumnNodeLabelModel", "http://www.yworks.com/xml/graphml").doubleAttribute(
				    "offset", ((ColumnBindingStyle)label.getModel()).getOffset()).endElement();
			}else
			{
				xmlWriter.startElement("RowNodeLabelModel", "http://www.yworks.com/xml/graphml").doubleAttribute(
				    "offset", ((RowBindingStyle)label.getModel()).getOffset()).endElement();
			}
			xmlWriter.endElement();
			IdAssigner contextWrapper = (IdAssigner)context.getObject(IdAssigner.class);
			Object data = label.getPosition();
			xmlWriter.startElement("ModelParameter", "http://www.yworks.com/xml/graphml");
			if (columnModel)
			{
				xmlWriter.startElement("ColumnNodeLabelModelParameter", "http://www.yworks.com/xml/graphml")
				    .stringAttribute("id", contextWrapper.getColumnId(ColumnBindingStyle.getColumnOfBinding(label)))
				    .booleanAttribute("inside", ColumnBindingStyle.isInside(data))
				    .doubleAttribute("verticalPosition", ColumnBindingStyle.getColumnOffset(data)).endElement();
			}else
			{
				xmlWriter.startElement("RowNodeLabelModelParameter", "http://www.yworks.com/xml/graphml")
				    .stringAttribute("id", contextWrapper.getRowId(RowBindingStyle.getRowOfBinding(label)))
				    .booleanAttribute("inside", RowBindingStyle.isInside(data))
				    .doubleAttribute("horizontalPosition", RowBindingStyle.getRowOffset(data)).endElement();
			}
			xmlWriter.endElement();
		}
	}
	
	/**
	 * Gives each column and row a stable id per write; the maps are keyed by the column and row
	 * objects themselves.
	 */
	private static final class IdAssigner
	{
		final Map columnIds = new HashMap();
		final Map rowIds = new HashMap();
		
		IdAssigner()
		{
		}
		
		/**
		 * The id numbers columns in order of first request: the first column asked for gets
		 * column_0, the next gets column_1, and asking again for the first returns column_0
		 * without adding an entry.
		 */
		String getColumnId(final Column column)
		{
			String result = (String)columnIds.get(column);
			if (result==null)
			{
				result = new StringBuffer().append("column_").append(Integer.toString(columnIds.size())).toString();
				columnIds.put(column, result);
			}
			return result;
		}
		
		/**
		 * Same scheme for rows with a row_ prefix and its own count, so column_0 and row_0 can
		 * both exist.
		 */
		String getRowId(final Row2 row)
		{
			String result = (String)rowIds.get(row);
			if (result==null)
			{
				result = new StringBuffer().append("row_").append(Integer.toString(rowIds.size())).toString();
				rowIds.put(row, result);
			}
			return result;
		}
	}
	
	/**
	 * Maps ids read from Column and Row elements back to the objects, so bound labels can find
	 * them; an unknown id gives null.
	 */
	private static final class ElementIndex
	{
		
		final Map columnsById = new HashMap();
		final Map rowsById = new HashMap();
		
		ElementIndex()
		{
		}
		
		void putColumn(final String id, final Column column)
		{
			columnsById.put(id, column);
		}
		
		Column getColumn(final String id)
		{
			return (Column)columnsById.get(id);
		}
		
		void putRow(final String id, final Row2 row)
		{
			rowsById.put(id, row);
		}
		
		Row2 getRow(final String id)
		{
			return (Row2)rowsById.get(id);
		}
	}
	
	/**
	 * Set once by the constructor; read only in readNodeLabel.
	 */
	private boolean ignoreErrors;
	/**
	 * Callback for forEachChild; returning false ends the scan of the remaining siblings.
	 */
	private static interface ChildVisitor
	{
		boolean visit(final Node node);
	}
}
