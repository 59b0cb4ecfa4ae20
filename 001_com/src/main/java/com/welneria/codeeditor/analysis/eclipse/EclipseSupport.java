package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.analysis.ProblemId;
import com.welneria.codeeditor.completion.ScriptTemplate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.internal.ui.text.correction.ProblemLocation;
import org.eclipse.jdt.ui.text.java.IProblemLocation;

/**
 * Helpers between the editor's problems and the JDT correction API.
 */
public class EclipseSupport {

    private EclipseSupport() {
    }

    /**
     * The problems as JDT problem locations in the generated code.
     */
    public static List<IProblemLocation> toProblemLocations(List<ProblemId> problems, ScriptTemplate template) {
        List<IProblemLocation> locations = new ArrayList<>(problems.size());
        for (ProblemId problem : problems) {
            int start = template.toGeneratedOffset(problem.getStartOffset());
            int end = template.toGeneratedOffset(problem.getEndOffset());
            locations.add(new ProblemLocation(start, end - start, problem.getId(), problem.getArguments(),
                    problem.isError(), IProblem.class.getName()));
        }
        return locations;
    }

    /**
     * The first offset from start on where one of the stop characters stands in the unit's code,
     * or the end of the code; the fallback offset if the code cannot be read.
     */
    public static int findInsertOffset(int start, int fallback, String stopChars, ICompilationUnit unit) {
        String source;
        try {
            source = unit.getSource();
        } catch (JavaModelException e) {
            return fallback;
        }
        if (source == null) {
            return fallback;
        }
        int offset = Math.min(Math.max(start, 0), source.length());
        while (offset < source.length() && stopChars.indexOf(source.charAt(offset)) < 0) {
            offset++;
        }
        return offset;
    }

    /**
     * The name JDT quotes in a proposal's label ("Remove 'count'" gives "count"), or null if the
     * label quotes nothing.
     */
    public static String toDisplayName(String label) {
        List<String> quoted = quotedParts(label);
        return quoted.isEmpty() ? null : quoted.getFirst();
    }

    /**
     * The old and new type of a type change label ("Change type of 'x' to 'String'"), or null if
     * the label does not quote both.
     */
    public static TypeChangeInfo typeChangeInfo(String label) {
        List<String> quoted = quotedParts(label);
        return quoted.size() < 2 ? null : new TypeChangeInfo(quoted.get(0), quoted.get(1));
    }

    private static List<String> quotedParts(String label) {
        List<String> parts = new ArrayList<>();
        if (label == null) {
            return parts;
        }
        int open = label.indexOf('\'');
        while (open >= 0) {
            int close = label.indexOf('\'', open + 1);
            if (close < 0) {
                break;
            }
            parts.add(label.substring(open + 1, close));
            open = label.indexOf('\'', close + 1);
        }
        return parts;
    }

    /**
     * What a type change proposal changes: from the quoted element to the quoted type.
     */
    public static class TypeChangeInfo {
        private final String from;
        private final String to;

        TypeChangeInfo(String from, String to) {
            this.from = from;
            this.to = to;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }
    }
}
