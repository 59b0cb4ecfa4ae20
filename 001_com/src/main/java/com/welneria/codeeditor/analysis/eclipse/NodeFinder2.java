/*
 * Finds, for an offset in the script source, every enclosing syntax range from the outermost node
 * down to the innermost one. The request's unit is parsed, the offset is mapped into the generated
 * source, the smallest covering node is found, and its parent chain is reported root first. A
 * range for any line or block comment under the offset is added last. Each range is mapped back to
 * script offsets, and ranges that fall outside the script are dropped.
 */
package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.analysis.AnalysisResult3;
import com.welneria.codeeditor.analysis.Selection;
import com.welneria.codeeditor.completion.ScriptTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.NodeFinder;

public class NodeFinder2 {

    static AnalysisResult3 analyzeAt(int offset, AnalysisRequest request) throws Exception {
        CompilationUnit unit = AstUtils.parse(request.getUnit());
        if (unit == null) {
            // A failed parse yields EMPTY, while a parse that finds no node yields an empty list.
            return AnalysisResult3.EMPTY;
        }
        ScriptTemplate template = request.getTemplate();
        // A copy is filtered so the unit's own comment list is left untouched; Javadoc nodes are
        // already children of their declarations, so the parent walk reaches them.
        List<Comment> comments = new ArrayList<>(unit.getCommentList());
        comments.removeIf(Javadoc.class::isInstance);
        int genOffset = template.toGeneratedOffset(offset);
        var results = new ArrayList<Selection>();
        // A length of zero asks for the innermost node covering the single position genOffset.
        ASTNode node = NodeFinder.perform(unit, genOffset, 0);
        if (node != null) {
            List<ASTNode> nodeList = new ArrayList<>();
            while (node != null) {
                nodeList.add(node);
                node = node.getParent();
            }
            // Iterating from the end gives root first, e.g. [SimpleName, MethodInvocation, ...,
            // CompilationUnit] yields CompilationUnit first and SimpleName last.
            ListIterator<ASTNode> it = nodeList.listIterator(nodeList.size());
            while (it.hasPrevious()) {
                results.add(toRange(it.previous(), template));
            }
            // search comments specifically
            ASTNode commentNode = findCommentNode(comments, genOffset);
            if (commentNode != null) {
                results.add(toRange(commentNode, template));
            }
        }
        return new AnalysisResult3(results.stream().filter(Objects::nonNull).toList());
    }

    /**
     * Both ends are mapped back to script offsets; a range is dropped when its start is negative
     * or its end is not below the source length, e.g. with length 10 an end of 10 gives null.
     */
    private static Selection toRange(ASTNode node, ScriptTemplate template) {
        int startOffset = template.toSourceOffset(node.getStartPosition(), false);
        int endOffset = template.toSourceOffset(node.getStartPosition() + node.getLength(), false);
        if (startOffset >= 0 && endOffset < template.getSource().length()) {
            return Selection.create(startOffset, endOffset);
        } else {
            return null;
        }
    }

    /**
     * Returns the first comment, in list order, whose range covers the offset, or null.
     */
    private static ASTNode findCommentNode(List<Comment> comments, int offset) {
        // search comments specifically
        for (Comment comment : comments) {
            ASTNode node = NodeFinder.perform(comment, offset, 0);
            if (node != null) {
                return node;
            }
        }
        return null;
    }
}
