/*
 * Reformats script code with the JDT code formatter, either over a selection or around a spot
 * where a character was just typed. Both entry points read the unit and script from the request
 * and turn their input into a range in the generated text. applyFormat then formats the whole
 * generated source but limits edits to that range, and EditCollector maps the result back. For
 * typed characters, findFormatRange picks the range: a closing brace widens it to every line of
 * the surrounding syntax node, and other characters cover the current line up to the caret.
 */
package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.analysis.Selection;
import com.welneria.codeeditor.analysis.AnalysisRecord;
import com.welneria.codeeditor.analysis.eclipse.refactor.EditCollector;
import com.welneria.codeeditor.analysis.eclipse.refactor.RefactoringResultImpl;
import com.welneria.codeeditor.completion.ScriptTemplate;

import java.util.Map;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.NodeFinder;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.TextEdit;

class FormatHelper {

    private static final char CLOSE_BRACE = '}';
    private static final char NEWLINE_CHAR = '\n';

    static AnalysisRecord formatRange(
            Selection range, Map<String, String> options, 
            AnalysisRequest request) 
            throws Exception {
        ICompilationUnit unit = request.getCompilationUnit();
        ScriptTemplate script = request.getScript();
        return applyFormat(unit, normalizeRange(range, 
                script), options, script);
    }

    static AnalysisRecord formatAtOffset(
            int offset, String enteredText, 
            Map<String, String> options, 
            AnalysisRequest request) throws Exception {
        ICompilationUnit unit = request.getCompilationUnit();
        ScriptTemplate script = request.getScript();
        Selection range = findFormatRange(unit, offset, 
                enteredText, script);
        // When no range is found (whitespace-only lines, no AST, a bad position), the caller gets
        // the EMPTY result and nothing is formatted.
        return range != null ? applyFormat(unit, range, 
                options, script) : RefactoringResultImpl.EMPTY;
    }

    private static Selection normalizeRange(
            Selection currentInfo, ScriptTemplate script) {
        // A null selection means the whole body, from the script header offset to the source
        // length; both ends are then shifted into generated-text positions.
        Selection normalizedInfo = currentInfo != null ? 
                currentInfo : Selection.create(script.getHeaderOffset(), 
                        script.getSource().length());
        return Selection.create(script.toGeneratedOffset(
                normalizedInfo.getStartOffset()), 
                script.toGeneratedOffset(
                        normalizedInfo.getEndOffset()));
    }

    private static AnalysisRecord applyFormat(ICompilationUnit unit, 
            Selection currentRange, Map<String, String> options, 
            ScriptTemplate script) {
        // The caller's entries are put over the unit's options, inherited ones included, so a key
        // present in both takes the caller's value.
        Map<String, String> combinedOptions = unit.getOptions(true);
        combinedOptions.putAll(options);
        CodeFormatter formatter = 
                ToolFactory.createCodeFormatter(combinedOptions);
        // The formatter sees the complete generated text, so the range is in generated offsets;
        // indentation starts at level 0 and lines are separated by "\n".
        TextEdit edit = formatter.format(
                CodeFormatter.K_COMPILATION_UNIT 
                        | CodeFormatter.F_INCLUDE_COMMENTS, 
                script.generate(), currentRange.getStartOffset(), 
                currentRange.getLength(), 0, "\n");
        return EditCollector.resultFromEdit(edit, 
                script);
    }

    private static Selection findFormatRange(
            ICompilationUnit unit, int offset, 
            String enteredText, ScriptTemplate script) {
        int generatedOffset = script.toGeneratedOffset(offset);
        Document doc = new Document(script.generate());
        char enteredChar = '\0';
        try {
            int line = doc.getLineOfOffset(generatedOffset);
            int newlineOffset = doc.getLineOffset(line);
            int offsetInsideLine = generatedOffset - newlineOffset;
            // With typed text, only its first character counts. If that is a newline not actually
            // at the caret, or the caret is at column 0, focus moves to the end of the previous
            // line, with offsetInsideLine set to that line's full length.
            if (enteredText != null && !enteredText.isEmpty()) {
                enteredChar = enteredText.charAt(0);
                if (NEWLINE_CHAR == enteredChar) {
                    if (doc.getChar(newlineOffset + 
                            offsetInsideLine) != enteredChar || 
                            offsetInsideLine == 0) {
                        if (line > 0) {
                            line --;
                            newlineOffset = doc.getLineOffset(line);
                            offsetInsideLine = doc.getLineLength(line);
                        }
                    }
                }
            }
            else 
                enteredChar = doc.getChar(
                        newlineOffset + offsetInsideLine);
            // set when the examined lines contain only whitespace
            boolean onlyWhitespace = false;
            // For a newline, the focus line and then the one above it are scanned right to left
            // for the last non-whitespace character, which replaces the newline. offsetInsideLine
            // becomes the index just past a '}', or the line length minus one for any other
            // character.
            if (NEWLINE_CHAR == enteredChar) {
out:               for (int i : line > 0 ? 
                            new int[] { line, line - 1 } : new int[] { line }) {
                    int newline2Offset = doc.getLineOffset(i);
                    int endOffset = doc.getLineLength(i) - 1;
                    for (int j = endOffset; j >= 0; j--) {
                        char ch = doc.getChar(newline2Offset + j);
                        if (Character.isWhitespace(ch)) 
                            continue;
                        else {
                            enteredChar = ch;
                            onlyWhitespace = false;
                            newlineOffset = newline2Offset;
                            offsetInsideLine = ch == CLOSE_BRACE ? j + 1 : endOffset;
                            break out; //only check these 2 lines in descending order
                        }
                    }
                    // Reached when a scanned line held only whitespace; a hit on the following
                    // line resets it to false.
                    onlyWhitespace = true;
                }
            }
            if (enteredChar == CLOSE_BRACE) {
                // A closing brace needs the AST; if parsing yields none, nothing is formatted.
                CompilationUnit ast = AstUtils.parse(unit);
                if (ast == null)
                    return null;
                // The search range starts at the line start and spans offsetInsideLine characters,
                // ending right after the brace; a node lying within it is preferred, else the node
                // enclosing it.
                NodeFinder nodeFinder = new NodeFinder(ast, 
                        newlineOffset, offsetInsideLine);
                ASTNode node = nodeFinder.getCoveredNode();
                if (node == null) 
                    node = nodeFinder.getCoveringNode();
                if (node != null) {
                    // The range grows to whole lines, from the start of the node's first line to
                    // the end of its last line minus a trailing '\n'. For "if (a) {\n  b();\n}"
                    // with the brace just typed, the enclosing block starts on the first line, so
                    // all three lines are formatted.
                    int start = node.getStartPosition();
                    int lineIdx = doc.getLineOfOffset(start);
                    int startLineOffset = doc.getLineOffset(lineIdx);
                    int endLine = doc.getLineOfOffset(
                            start + node.getLength());
                    int endLineOffset = doc.getLineOffset(endLine);
                    int endLineLength = doc.getLineLength(endLine);
                    int lastCharIdx = endLineOffset + endLineLength - 1;
                    char c2 = doc.getChar(lastCharIdx);
                    if (c2 == NEWLINE_CHAR)
                        endLineLength --;
                    return Selection.create(startLineOffset, 
                            doc.getLineOffset(endLine) + endLineLength);
                }
                return null;
            }
            else if (onlyWhitespace)
                return null;
            // Any other character formats the current line from its start up to the caret, or up
            // to the spot the newline scan picked.
            return Selection.create(newlineOffset, 
                    newlineOffset + offsetInsideLine);
        }
        catch (BadLocationException e) {
            e.printStackTrace();
            return null;
        }
    }
}
