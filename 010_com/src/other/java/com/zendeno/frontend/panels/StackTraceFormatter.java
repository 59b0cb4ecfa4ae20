/*
 * Turns stack frames, given as NodeRefs or raw addresses, into text lines through the dispatcher's
 * address descriptions, either as one joined string or as entries in a list model. A frame whose
 * address is zero yields no line and is dropped. A frame with a positive line number gets it
 * appended, except for reserved line ranges on nodes of a source kind. Joined output can cut the
 * middle out of a long trace, and list models that end up empty get a placeholder entry.
 */
package com.zendeno.frontend.panels;

import com.zendeno.core.settings.grouping.GroupingMode;
import com.zendeno.core.tree.NodeKinds;
import com.zendeno.core.tree.NodeRef;
import com.zendeno.core.tree.TreeTarget;
import com.zendeno.frontend.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;

public abstract class StackTraceFormatter
{
	public static final String linePrefix = " (" + Messages.getMessage("line.prefix") + " ";
	public static final int maxLines = 10;
	public static final String noStackTraceText = '<' + Messages.getMessage("no.stack.trace.recorded") + '>';

	public static String formatFrames(CommandDispatcher dispatcher, List<NodeRef> stackTrace, String infix, boolean htmlQuote)
	{
		return formatFrames(dispatcher, stackTrace, infix, htmlQuote, false);
	}
	
	public static String formatFrames(CommandDispatcher dispatcher, List<NodeRef> stackTrace, String infix, boolean htmlQuote, boolean omitLongStackTrace)
	{
		return formatFrames(dispatcher, stackTrace, infix, htmlQuote, omitLongStackTrace, maxLines);
	}

	public static String formatFrames(CommandDispatcher dispatcher, List<NodeRef> stackTrace, String infix, boolean htmlQuote, boolean omitLongStackTrace, int maxLines)
	{
		List<String> lines = new ArrayList<>();
		for (NodeRef node: stackTrace)
		{
			String line = formatFrame(dispatcher, node, htmlQuote, GroupingMode.METHOD, true);
			if (line != null)
				lines.add(line);
		}
		return joinLines(lines, infix, omitLongStackTrace, maxLines);
	}

	public static String joinLines(List<String> lines, String separator, boolean omitLongStackTrace)
	{
		return joinLines(lines, separator, omitLongStackTrace, maxLines);
	}
	
	public static String joinLines(List<String> lines, String separator, boolean omitLongStackTrace, int maxLines)
	{
		StringBuilder result = new StringBuilder();
		boolean insertedInfix = false;
		for (int i = 0; i < lines.size(); ++i)
		{
			if (omitLongStackTrace && i >= maxLines / 2 && i < lines.size() - maxLines / 2)
			{
				if (!insertedInfix)
				{
					result.append(separator).append("...");
					insertedInfix = true;
				}
				continue;
			}
			
			// The skipped indices form one contiguous run, so "..." is written at most once.
			insertedInfix = false;
			String line = lines.get(i);
			if (line != null)
			{
				if (i > 0)
					result.append(separator);
				result.append(line);
			}
		}

		return result.toString();
	}

	public static void addAddresses(CommandDispatcher dispatcher, DefaultListModel<Object> listModel, long[] frames)
	{
		if (frames != null)
			for (long address: frames)
			{
				String line = formatAddress(dispatcher, address, (short)0, false, GroupingMode.METHOD, true);
				if (line != null)
					listModel.addElement(line);
			}

		// Checks the whole model, so a model that already held entries gets no placeholder even
		// when no frame was added.
		addPlaceholderIfEmpty(listModel);
	}

	public static void addLines(DefaultListModel<Object> listModel, List<String> lines)
	{
		if (lines != null)
			for (String line: lines)
				if (line != null)
					listModel.addElement(line);

		addPlaceholderIfEmpty(listModel);
	}

	public static String formatFrame(NodeRef ref, boolean showLineFieldName, CommandDispatcher dispatcher)
	{
		return formatFrame(dispatcher, ref, false, GroupingMode.METHOD, showLineFieldName);
	}

	public static void addFrames(CommandDispatcher dispatcher, DefaultListModel<Object> listModel, List<NodeRef> frames)
	{
		addFrames(dispatcher, listModel, frames, GroupingMode.METHOD);
	}

	public static void addFrames(CommandDispatcher dispatcher, DefaultListModel<Object> listModel, List<NodeRef> frames, GroupingMode groupingMode)
	{
		for (NodeRef ref: frames)
		{
			String line = formatFrame(dispatcher, ref, false, groupingMode, true);
			if (line != null)
				listModel.addElement(line);
		}

		addPlaceholderIfEmpty(listModel);
	}

	private static boolean isReservedLine(short line)
	{
		int range = 10;
		// True for lines up to 30, 150 to 160 and 1000 to 1010, all inclusive; for example 155 is
		// reserved and 161 is not.
		return line <= 20 + range || line >= 150 && line <= 150 + range || line >= 1000 && line <= 1000 + range;
	}

	private static String formatFrame(CommandDispatcher dispatcher, NodeRef node, boolean quoteHtml, GroupingMode groupingMode, boolean showLineFieldName)
	{
		String text = formatAddress(dispatcher, node.getAddress(), node.getLine(), quoteHtml, groupingMode, showLineFieldName);
		if (text == null)
			return null;
		short line = node.getLine();
		// Zero or negative line numbers are never appended.
		if (line <= 0)
			return text;

		boolean addLineNumber = true;
		// For a reserved line the number is dropped only when the dispatcher finds a target whose
		// node is of a source kind; a missing target or node keeps it.
		if (isReservedLine(line))
		{
			TreeTarget target = dispatcher.findTarget(node.getAddress());
			addLineNumber = target == null || target.getNode() == null || !NodeKinds.isSourceKind(target.getNode().getKind());
		}

		if (addLineNumber)
		{
			// Gives for example "name (" + the localized prefix + " 42)"; otherwise the result
			// reads "name:42".
			if (showLineFieldName)
				text += linePrefix + line + ")";
			else
				text += ':' + String.valueOf(line);
		}

		return text;
	}

	private static void addPlaceholderIfEmpty(DefaultListModel<Object> listModel)
	{
		if (listModel.getSize() == 0)
			listModel.addElement(noStackTraceText);
	}
	
	private static String formatAddress(CommandDispatcher dispatcher, long address, short line, boolean quoteHtml, GroupingMode groupingMode, boolean addLineFieldName)
	{
		// A zero address yields null, which the list and join helpers treat as a frame to skip.
		if (address == 0)
			return null;
		
		String text = dispatcher.describeAddress(address, line, groupingMode, addLineFieldName);
		if (quoteHtml)
			text = text.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		return text;
	}
}
