package com.zendeno.mbean.model;

import com.welneria.framework.util.FilterMatching;
import com.welneria.framework.util.FilterOptions;
import com.zendeno.agent.mbean.PathParser;
import com.zendeno.agent.mbean.PathParser.PathSegment;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Builds a tree hierarchy in response to paths parts.
 */
public class PathTreeBuilder {
	/**
	 * Builds a tree of the given paths, with one node for each path segment.
	 */
	public static <T extends TreeNode2<T>, R extends T> R buildTree(Collection<String> paths, NodeFactory<T, R> factory) {
		return buildTreeFiltered(paths, factory, null, null);
	}

	/**
	 * Builds a tree like {@link #buildTree}, but only including paths with a segment value that
	 * matches the filter expression, or paths without such a segment if the options invert the
	 * matching.
	 *
	 * @param filterExpression the filter expression
	 * @param options          options for handling the filter expression
	 * @see #buildTree
	 */
	public static <T extends TreeNode2<T>, R extends T> R buildTreeFiltered(Collection<String> paths, NodeFactory<T, R> factory,
	String filterExpression, FilterOptions options) {
		R root = factory.createRoot();
		// With no filter expression this is called with null expression and options, as buildTree
		// does.
		Matcher[] matchers = FilterMatching.createMatchers(filterExpression, options);
		for (String path : paths) {
			T currentNode = root;
			int segment = 0;
			List<PathSegment> segments = PathParser.parse(path);
			int size = segments.size();
			if (matchesAny(segments, matchers, factory, options)) {
				for (PathSegment part : segments) {
					// Only the last segment builds a node with the full path; earlier segments
					// build intermediate nodes.
					boolean endOfPath = segment == size - 1;
					currentNode = findOrAddNode(currentNode, part, path, endOfPath, factory);
					segment++;
				}
			}
		}
		// Only the root's children are sorted: same-class nodes by name, and FolderNode before
		// other classes.
		root.sortChildren((o1, o2) -> {
			if (o1.getClass() == o2.getClass())
				return o1.getName().compareTo(o2.getName());

			if (o1 instanceof FolderNode)
				return -1;
			return 1;
		});
		return root;
	}

	private static <T extends TreeNode2<T>, R extends T> boolean matchesAny(List<PathSegment> segments, Matcher[] matchers,
	NodeFactory<T, R> factory, FilterOptions options) {
		// A path is kept if any segment value matches, or, when inverted, if none does.
		boolean invertMatching = (options != null && options.isInverted());
		for (PathSegment part : segments) {
			if (FilterMatching.matches(part.value, matchers)) {
				return !invertMatching;
			}
		}
		return invertMatching;
	}

	private static <T extends TreeNode2<T>> T findOrAddNode(T parent, PathSegment part, String path, boolean leaf,
	NodeFactory<T, ?> factory) {
		String name = factory.labelFor(part.name, part.value);
		// shortcut for leaves - we know that the name is unique
		if (!leaf) {
			for (TreeNode2<T> child : parent.getChildren()) {
				if (child instanceof FolderNode) {
					if (child.getName().equals(name)) {
						return (T) child;
					}
				}
			}
		}

		T retval;
		if (leaf) {
			retval = factory.createNode(name, path);
		} else {
			retval = factory.createLeaf(name);
		}
		parent.addChild(retval);
		return retval;
	}
}
