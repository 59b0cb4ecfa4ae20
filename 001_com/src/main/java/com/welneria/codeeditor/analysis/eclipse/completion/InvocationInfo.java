/*
 * Finds the call expression around a caret offset in a compilation unit and records facts about
 * it: the invoked name, the declaring type's interfaces and superclass chain, the argument
 * expressions, parameter type erasures, the '(' offset, and a text range for each argument.
 * resolve is the entry point. It gets the shared AST, picks the call node, then fills each field
 * from that node in a fixed order. The package-level getters expose the results. Argument ranges
 * come from scanning the raw buffer characters, tracking quotes and bracket nesting, not from the
 * AST.
 */
package com.welneria.codeeditor.analysis.eclipse.completion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.MethodRef;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.manipulation.CoreASTProvider;

/**
 * Parses and scans the source to find the method invocation around an offset and its argument regions.
 */
class InvocationInfo {

  /**
   * Completion location for the call. For method invocations, super method invocations and method
   * refs it is the '(' itself; for the three constructor forms it is one past the '('. It stays -1
   * when no call or '(' is found.
   */
  private int openParenOffset = -1;
  /**
   * Set only for the method-style calls, to one past the '('. It stays -1 for constructor forms.
   */
  private int argsStartOffset = -1;
  /**
   * Each entry is {start, end} in absolute buffer offsets, where end is the offset of the ',' or
   * closing bracket that ends the argument. Example: for "foo(a, b)" with '(' at 3 the ranges are
   * {4,5} and {6,8}.
   */
  private List<int[]> argRanges = new ArrayList<>();

  private String invokedName;
  /**
   * Erased simple names of the declaring type's direct interfaces, followed by the type itself and
   * each superclass in turn. It stays null for method refs or when no binding resolves.
   */
  private List<String> paramTypeNames;
  private List<Expression> argExpressions;
  private String[] paramErasuresFromSignature;
  private String[] paramErasuresFromBinding;
  /**
   * Chosen call node, or null. Every later step in resolve reads it.
   */
  private ASTNode callNode;

  /*
   * Parses the code and locates the covering method invocation ASTNode (if any).
   */
  void resolve(int offset, ICompilationUnit unit) throws JavaModelException {
    // WAIT_YES blocks until the shared AST is available. A null AST leaves every field at its
    // default.
    CompilationUnit p = CoreASTProvider.getInstance().getAST(unit,
                                                             CoreASTProvider.WAIT_YES,
                                                             null);
    if (p == null)
      return;

    // locateCall must run first because it sets callNode. setOpenParen must run before
    // scanArguments, which starts from openParenOffset.
    locateCall(p, unit, offset);

    setInvokedName(callNode);
    setParamTypesFromBinding(callNode);

    argExpressions = argumentsOf(callNode);
    setParamErasures(callNode);
    setOpenParen(callNode, unit);
    scanArguments(unit, openParenOffset);
  }

  /**
   * Steps back over whitespace, and over a ')' preceded by whitespace or ',', so that a caret
   * after typed spaces still maps into the call. The walk stops at a preceding ';'. Example: in
   * "foo(a, )" with the caret on ')' at 7, pos moves to 6 and then to 5, the ','.
   */
  private void locateCall(ASTNode p,
                          ICompilationUnit unit,
                          int offset) throws JavaModelException {
    if (p == null)
      return;

    String src = unit.getSource();
    // An offset at or past the end yields no call; charAt(offset) below needs offset < length.
    if (src == null || offset >= src.length())
      return;

    int pos = offset;
    while (pos > 0) {
      char cur = src.charAt(pos);
      char prev = src.charAt(pos - 1);

      if (Character.isWhitespace(cur) && prev != ';') {
        // search back while whitespace and not on end of previous statement
        pos--;
      } else if (cur == ')' && (Character.isWhitespace(prev) || prev == ',')) {
        // Treat a ')' preceded by whitespace or ',' the same as whitespace
        pos--;
      } else {
        break;
      }
    }
    // Reaching the file start discards the walk and uses the original offset.
    if (pos <= 0)
      pos = offset;
    ASTNode parsed = findEnclosingCall(p, pos);
    if (parsed == null)
      return;

    callNode = preferCallContaining(parsed, src, pos);
  }

  /**
   * NodeFinder with length 0 gives the innermost node covering the offset. The climb stops at the
   * first Block, so a call that encloses the current block, such as one taking a lambda with a
   * block body, is not reached.
   */
  private ASTNode findEnclosingCall(ASTNode p,
                                    int offset) {
    ASTNode node = NodeFinder.perform(p, offset, 0);
    while (node != null && !(node instanceof Block)) {
      if (isCallNode(node))
        return node;
      else node = node.getParent();
    }
    return null;
  }

  private boolean isCallNode(ASTNode node) {
    return node instanceof MethodInvocation
           || node instanceof ClassInstanceCreation
           || node instanceof SuperConstructorInvocation
           || node instanceof ConstructorInvocation
           || node instanceof SuperMethodInvocation
           || node instanceof MethodRef;
  }

  /**
   * Example: with the offset on the name "inner" in outer(inner(x)), inner is found first, but its
   * argument span covers only x. outer's span starts at "inner", so outer is returned.
   */
  private ASTNode preferCallContaining(ASTNode parsed, String src, int offset) {
    // Prefer the found call node if the offset lies within its argument region,
    // otherwise the nearest enclosing call node whose argument region contains it.
    if (spansOffset(parsed, src, offset))
      return parsed;

    ASTNode curNode = parsed.getParent();
    while (curNode != null && !(curNode instanceof Block)) {
      if (isCallNode(curNode) && spansOffset(curNode, src, offset)) {
        return curNode;
      }
      curNode = curNode.getParent();
    }
    return parsed;
  }

  /**
   * Both ends are inclusive, so an offset on the closing ')' of an empty call counts as inside.
   */
  private boolean spansOffset(ASTNode node, String src, int offset) {
    int[] argRegion = argumentSpan(node, src);
    if (argRegion == null || argRegion.length < 2)
      return false;
    else return argRegion[0] <= offset && argRegion[1] >= offset;
  }

  /**
   * With arguments, the span runs from the first argument's start to the end of the last. Without
   * arguments, it runs from one past the first '(' after the name node to the call's last
   * character. Example: "foo()" starting at 10 gives {14, 14}.
   */
  private int[] argumentSpan(ASTNode node, String src) {
    List<Expression> args = argumentsOf(node);
    if (args == null)
      return null;

    if (!args.isEmpty()) {
      Expression first = args.getFirst();
      Expression last = args.getLast();
      return new int[]{ first.getStartPosition(), last.getStartPosition() + last.getLength() };
    } else
    {
      ASTNode nameNode = nameNode(node);
      if (nameNode == null)
        return null;

      int nameEnd = nameNode.getStartPosition() + nameNode.getLength();
      for (int i=nameEnd; i<node.getStartPosition() + node.getLength(); i++) {
        char cur = src.charAt(i);
        if (cur == '(') {
          return new int[]{ i + 1, node.getStartPosition() + node.getLength() - 1 };
        }
      }
    }

    return null;
  }

  /**
   * Node after whose end argumentSpan searches for '('. For class instance creation this is the
   * type, so type arguments are passed over.
   */
  private static ASTNode nameNode(ASTNode node) {
    return switch (node) {
      case MethodInvocation invocation -> invocation.getName();
      case ClassInstanceCreation creation -> creation.getType();
      case SuperMethodInvocation superMethodInvocation -> superMethodInvocation.getName();
      case MethodRef methodRef -> methodRef.getName();
      case ConstructorInvocation constructorInvocation -> node;
      case SuperConstructorInvocation superConstructorInvocation -> node;
      default -> null;
    };
  }

  /**
   * Unresolved bindings leave invokedName null. For class instance creation the erasure drops type
   * arguments, so new ArrayList<String>() gives "ArrayList".
   */
  private void setInvokedName(ASTNode callNode) {
    if (callNode == null)
      return;

    switch (callNode) {
      case MethodInvocation mi -> this.invokedName = mi.getName().getIdentifier();
      case ClassInstanceCreation cic -> {
        ITypeBinding resolved = cic.getType().resolveBinding();
        if (resolved != null)
          invokedName = resolved.getErasure().getName();
      }
      case SuperMethodInvocation smi -> this.invokedName = smi.getName().getIdentifier();
      case MethodRef methodRef -> this.invokedName = methodRef.getName().getIdentifier();
      case ConstructorInvocation ci -> {
        IMethodBinding binding = ci.resolveConstructorBinding();
        if (binding != null)
          invokedName = binding.getDeclaringClass().getName();
      }
      case SuperConstructorInvocation sci -> {
        IMethodBinding binding = sci.resolveConstructorBinding();
        if (binding != null)
          invokedName = binding.getDeclaringClass().getName();
      }
      default -> {
      }
    }
  }

  /**
   * Method refs are not handled here, so paramTypeNames stays null for them.
   */
  private void setParamTypesFromBinding(ASTNode node) {
    if (node == null)
      return;

    IMethodBinding binding = null;
    switch (node) {
      case MethodInvocation mi -> binding = mi.resolveMethodBinding();
      case ClassInstanceCreation coi -> binding = coi.resolveConstructorBinding();
      case SuperMethodInvocation smi -> binding = smi.resolveMethodBinding();
      case SuperConstructorInvocation sci -> binding = sci.resolveConstructorBinding();
      case ConstructorInvocation ci -> binding = ci.resolveConstructorBinding();
      default -> {
      }
    }

    if (binding != null) {
      this.paramTypeNames = erasureNames(binding);
    }
  }

  /**
   * Only the declaring class's own interfaces are listed, not those of its superclasses. The loop
   * then walks the superclass chain until getSuperclass returns null. Example for ArrayList: List,
   * RandomAccess, Cloneable, Serializable, then ArrayList, AbstractList, AbstractCollection,
   * Object.
   */
  private static List<String> erasureNames(IMethodBinding binding) {
    ITypeBinding definingType = binding.getDeclaringClass();
    List<String> nameFilters = new ArrayList<>();
    for (ITypeBinding iface : definingType.getInterfaces())
      nameFilters.add(iface.getErasure().getName().replace(";", ""));
    while (definingType != null) {
      nameFilters.add(definingType.getErasure().getName().replace(";", ""));
      definingType = definingType.getSuperclass();
    }
    return nameFilters;
  }

  /**
   * Returns null for no node or an unhandled node kind. argumentSpan treats null as "not a call",
   * and resolve stores it as argExpressions.
   */
  private List<Expression> argumentsOf(ASTNode callNode) {
    if (callNode == null)
      return null;

    return switch (callNode) {
      case MethodInvocation methodInvocation -> argumentsOf(methodInvocation);
      case ClassInstanceCreation classInstanceCreation -> argumentsOf(classInstanceCreation);
      case SuperMethodInvocation superMethodInvocation -> argumentsOf(superMethodInvocation);
      case MethodRef methodRef -> argumentsOf(methodRef);
      case SuperConstructorInvocation superConstructorInvocation -> argumentsOf(superConstructorInvocation);
      case ConstructorInvocation constructorInvocation -> argumentsOf(constructorInvocation);
      default -> null;
    }
    ;
  }

  private static List<Expression> argumentsOf(MethodInvocation methodInvocation) {
    return methodInvocation.arguments();
  }

  private static List<Expression> argumentsOf(ClassInstanceCreation classInstanceCreation) {
    return classInstanceCreation.arguments();
  }

  private static List<Expression> argumentsOf(SuperMethodInvocation superMethodInvocation) {
    return superMethodInvocation.arguments();
  }

  private List<Expression> argumentsOf(MethodRef methodRef) {
    return methodRef.parameters();
  }

  private static List<Expression> argumentsOf(SuperConstructorInvocation superConstructorInvocation) {
    return superConstructorInvocation.arguments();
  }

  private static List<Expression> argumentsOf(ConstructorInvocation constructorInvocation) {
    return constructorInvocation.arguments();
  }

  /**
   * Fills two views of the parameter types. One comes from the binding's erased simple names, the
   * other from the Java model method's type signatures, simplified by
   * ParameterHintCompleter.simplifyTypeName. Example: substring(int, int) gives ["int","int"] in
   * both. A default constructor sets the signature view to an empty array and returns before
   * either lookup.
   */
  private void setParamErasures(ASTNode callNode) {
    if (callNode == null)
      return;

    IBinding methodBinding = null;
    switch (callNode) {
      case MethodInvocation mi -> methodBinding = mi.resolveMethodBinding();
      case ClassInstanceCreation cic -> methodBinding = cic.resolveConstructorBinding();
      case SuperMethodInvocation smi -> methodBinding = smi.resolveMethodBinding();
      case MethodRef methodRef -> methodBinding = methodRef.resolveBinding();
      case SuperConstructorInvocation sci -> methodBinding = sci.resolveConstructorBinding();
      case ConstructorInvocation ci -> methodBinding = ci.resolveConstructorBinding();
      default -> {
      }
    }
    if (methodBinding == null)
      return;

    if (methodBinding instanceof IMethodBinding mb) {
      if (mb.isDefaultConstructor()) {
        paramErasuresFromSignature = new String[0];
        return;
      }
      paramErasuresFromBinding = Arrays.stream(mb.getParameterTypes())
          .map(t -> t.getErasure().getName().replace(";", ""))
          .toArray(String[]::new);
    }

    // When the binding has no Java element, the signature view stays null and callers fall back to
    // the binding view.
    IJavaElement elem = methodBinding.getJavaElement();
    IMethod meth = (IMethod) elem;
    if (meth != null) {
      paramErasuresFromSignature = Arrays.stream(meth.getParameterTypes())
          .map(ParameterHintCompleter::simplifyTypeName)
          .toArray(String[]::new);
    }
  }

  /**
   * Scanning starts after the receiver, so parentheses inside it are passed over. Example: for
   * a(b).c(d) the receiver "a(b)" has length 4, so the first '(' found is the one after c. If no
   * '(' is found, the offset keeps its earlier value.
   */
  private void setOpenParen(ASTNode callNode, ICompilationUnit unit) throws JavaModelException {
    IBuffer buffer = unit.getBuffer();
    if (callNode == null || buffer == null) {
      openParenOffset = -1;
      return;
    }

    int callStart = callNode.getStartPosition();
    int callEnd = callStart + callNode.getLength();
    int scanStart = callStart + receiverLength(callNode);
    int len = callEnd;
    for (int i = scanStart; i < len; i++) {
      char cur = buffer.getChar(i);
      if (cur == '(') {
        if (callNode instanceof MethodInvocation
            || callNode instanceof SuperMethodInvocation
            || callNode instanceof MethodRef) {
          openParenOffset = i;
          argsStartOffset = i + 1;
          return;
        } else if (callNode instanceof ClassInstanceCreation
                   || callNode instanceof ConstructorInvocation
                   || callNode instanceof SuperConstructorInvocation) {
          openParenOffset = i + 1;  // just past the '('
          return;
        }
      }
    }
  }

  /**
   * Only these three kinds carry a receiver expression here; the others are scanned from the node
   * start.
   */
  private int receiverLength(ASTNode callNode) {
    Expression receiver = null;
    if (callNode instanceof MethodInvocation mi)
      receiver = mi.getExpression();
    else if (callNode instanceof ClassInstanceCreation coi)
      receiver = coi.getExpression();
    else if (callNode instanceof SuperConstructorInvocation sci)
      receiver = sci.getExpression();

    if (receiver == null)
      return 0;
    else return receiver.getLength();
  }

  /*
   * Scans the arguments region to find text ranges that represent the positions of each argument.
   */
  private void scanArguments(ICompilationUnit unit, int argSection) throws JavaModelException {
    IBuffer buffer = unit.getBuffer();
    if (buffer == null || argSection == -1)
      return;

    int curArgStart = argSection;
    // Method-style calls point at the '(' itself, so it is stepped over. Constructor forms already
    // point past it.
    if (buffer.getChar(curArgStart) == '(')
      curArgStart++;

    // The text runs to the end of the buffer, not the end of the call. Scanning stops at the first
    // closing bracket that has no matching opener.
    String s = buffer.getText(curArgStart, buffer.getLength() - curArgStart);
    List<int[]> ranges = new ArrayList<>();
    int[] curRange = new int[]{ curArgStart, curArgStart };
    // Holds open brackets, so commas split arguments only at depth zero. Example: foo(m(a, b), c)
    // gives two ranges.
    Stack<Character> track = new Stack<>();

    // Set by the first character that is not whitespace, a closing bracket or ';', and never
    // reset. As a result "foo( )" yields no ranges, while "foo(a, )" yields {4,5} and {6,7}.
    boolean started = false;
    int pos = 0;
    while (pos < s.length()) {
      char cur = s.charAt(pos);
      if (!started && isArgumentChar(cur))
        started = true;

      switch (cur) {
        case '"':
          // For a text block, pos lands on the last quote of the closing triple so that the shared
          // increment steps past it. An unclosed block jumps to the end.
          if (s.substring(pos, pos + 3).equals("\"\"\"")) {
            int closePos = s.indexOf("\"\"\"", pos + 3);
            // A closing triple quote preceded by a backslash is escaped, so the search continues
            // past it.
            while (closePos > 0 && s.charAt(closePos - 1) == '\\') {
              closePos = s.indexOf("\"\"\"", closePos + 3);
            }
            if (closePos > 0) {
              pos = closePos + 2;
            } else {
              pos = s.length() - 1;
            }
          } else {
            // Stops on the closing quote. A backslash skips the escaped character.
            ++pos;
            while (pos < s.length()) {
              if (s.charAt(pos) == '"')
                break;
              else if (s.charAt(pos) == '\\')
                pos += 2;
              else ++pos;
            }
          }
          break;
        case '\'':
          ++pos;
          while (pos < s.length()) {
            if (s.charAt(pos) == '\'')
              break;
            else if (s.charAt(pos) == '\\')
              pos += 2;
            else ++pos;
          }
          break;
        case '(':
        case '{':
        case '[':
          track.add(cur);
          break;
        case ')':
          // An unmatched ')' is the call's own closer. It ends the current range at its offset and
          // finishes the scan.
          if (!track.isEmpty() && track.peek() == '(') {
            track.pop();
          } else {
            if (started) {
              curRange[1] = curArgStart + pos;
              ranges.add(curRange);
            }
            this.argRanges = ranges;
            return;
          }
          break;
        case '}':
          // An unmatched '}' or ']' ends the argument list the same way.
          if (!track.isEmpty() && track.peek() == '{') {
            track.pop();
          } else {
            if (started) {
              curRange[1] = curArgStart + pos;
              ranges.add(curRange);
            }
            this.argRanges = ranges;
            return;
          }
          break;
        case ']':
          if (!track.isEmpty() && track.peek() == '[') {
            track.pop();
          } else {
            if (started) {
              curRange[1] = curArgStart + pos;
              ranges.add(curRange);
            }
            this.argRanges = ranges;
            return;
          }
          break;
        case ',':
          // The range ends at the comma, and the next one starts just after it.
          if (track.isEmpty()) {
            curRange[1] = curArgStart + pos;
            ranges.add(curRange);
            curRange = new int[]{ curArgStart + pos + 1, curArgStart + pos + 1 };
          }
          break;
        // Skipping to '>' keeps commas inside type arguments, such as Map<K, V>, from splitting an
        // argument.
        case '<':
          // Skip ahead to the next '>', treating this as a generic type argument list
          pos++;
          while (pos < s.length() && s.charAt(pos) != '>')
            pos++;
          break;
      }
      ++pos;
    }

    // The buffer ended before any unmatched closer, so the last range ends at the final buffer
    // offset.
    if (started) {
      curRange[1] = curArgStart + s.length() - 1;
      ranges.add(curRange);
    }
    this.argRanges = ranges;
  }

  private boolean isArgumentChar(char cur) {
    return !Character.isWhitespace(cur) && cur != ')' && cur != ']' && cur != '}' & cur != ';';
  }

  int getOpenParenOffset() {
    return openParenOffset;
  }

  int getArgsStartOffset() {
    return argsStartOffset;
  }

  /**
   * Empty when the scan found no argument character or was never run.
   */
  List<int[]> getArgRanges() {
    return argRanges;
  }

  String getInvokedName() {
    return invokedName;
  }

  List<String> getParamTypeNames() {
    return paramTypeNames;
  }

  List<Expression> getArgExpressions() {
    return argExpressions;
  }

  String[] getParamErasuresFromSignature() {
    return paramErasuresFromSignature;
  }

  String[] getParamErasuresFromBinding() {
    return paramErasuresFromBinding;
  }

  ASTNode getCallNode() {
    return callNode;
  }
}
