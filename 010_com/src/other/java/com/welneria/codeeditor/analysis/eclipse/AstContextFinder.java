/*
 * Finds the syntax nodes that enclose an editor offset and returns their ranges in editor
 * coordinates. It parses the document's unit, maps the offset into parser coordinates, and
 * collects every ancestor of the node at that offset, outermost first. A node found inside a
 * non-Javadoc comment is added last. An unparsable unit gives AnalysisResult.EMPTY.
 */
package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.analysis.AnalysisResult;
import com.welneria.codeeditor.analysis.SourceRange;
import com.welneria.codeeditor.text.OffsetMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.NodeFinder;

public class AstContextFinder {
  static AnalysisResult find(int logicalOffset, AnalysisRequest docInfo) throws Exception {
    CompilationUnit compilationUnit = CompletionApplier.parse(docInfo.getUnit());
    if (compilationUnit == null) {
      return AnalysisResult.EMPTY;
    }

    OffsetMapper context = docInfo.getOffsetMapper();
    List<Comment> commentList = new ArrayList<>(compilationUnit.getCommentList());
    // Javadoc is removed here, so findInComments searches only the remaining comments in the list.
    commentList.removeIf(c -> c instanceof Javadoc);

    int offset = context.toEclipseOffset(logicalOffset);
    List<SourceRange> list = new ArrayList<>();

    // A length of 0 asks NodeFinder for the node that covers the single offset.
    ASTNode node = NodeFinder.perform(compilationUnit, offset, 0);
    if (node != null) {
      List<ASTNode> ancestors = new ArrayList<>();
      while (node != null) {
        ancestors.add(node);
        node = node.getParent();
      }

      // outermost node first
      for (ListIterator<ASTNode> it = ancestors.listIterator(ancestors.size()); it.hasPrevious(); ) {
        list.add(toSourceRange(it.previous(), context));
      }

      // Comment nodes are not ancestors of code nodes, so they are searched separately and
      // appended after the ancestor chain.
      ASTNode nodeInComment = findInComments(commentList, offset);
      if (nodeInComment != null) {
        list.add(toSourceRange(nodeInComment, context));
      }
    }

    // Ranges that toSourceRange rejected come back as null and are dropped here.
    return new AnalysisResult(list.stream().filter(Objects::nonNull).toList());
  }

  private static SourceRange toSourceRange(ASTNode node, OffsetMapper offsetMapper) {
    int start = offsetMapper.toEditorOffset(node.getStartPosition(), false);
    int end = offsetMapper.toEditorOffset(node.getStartPosition() + node.getLength(), false);
    // A negative mapped start or an end at or past the text length yields null rather than a
    // range.
    if (start < 0 || end >= offsetMapper.getText().length()) {
      return null;
    }
    return SourceRange.create(start, end);
  }

  private static ASTNode findInComments(List<Comment> comments, int offset) {
    for (Comment comment : comments) {
      ASTNode nodeAtOffset = NodeFinder.perform(comment, offset, 0);
      if (nodeAtOffset != null) {
        return nodeAtOffset;
      }
    }
    return null;
  }
}
