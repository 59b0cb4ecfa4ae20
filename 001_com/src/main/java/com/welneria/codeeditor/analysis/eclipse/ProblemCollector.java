/*
 * Turns the compiler problems recorded for a script into ProblemId entries with positions relative
 * to the script. collectProblems reads the project's problem requestor and wraps each IProblem in
 * a ProblemEntry. The entry passes the raw compiler positions, along with the script's template,
 * to its MappedRange base.
 */
package com.welneria.codeeditor.analysis.eclipse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.welneria.codeeditor.analysis.ProblemId;
import com.welneria.codeeditor.completion.ScriptTemplate;

import org.eclipse.jdt.core.compiler.IProblem;

public class ProblemCollector {

    static List<ProblemId> collectProblems(
            AnalysisRequest client) throws Exception {
        // Called only for its effect: the returned unit is dropped, and the requestor is read
        // afterward.
        client.getCompilationUnit();
        List<IProblem> problems = client.getProject().
                getProblemRequestor2().getProblems();
        if (problems.isEmpty())
            return Collections.emptyList();
        List<ProblemId> results = 
                new ArrayList<>(problems.size());
        for (IProblem problem : problems) {
            ProblemEntry item = new ProblemEntry(problem, 
                    client.getScript());
            // Entries whose mapped start is negative are left out; only starts of 0 and above are
            // kept.
            if (item.getStartOffset() > -1)
                results.add(item);
        }
        return results;
    }

    private static class ProblemEntry extends MappedRange 
            implements ProblemId {

        private IProblem problem;

        ProblemEntry(IProblem problem, 
                ScriptTemplate template) {
            super(template);
            this.problem = problem;
        }

        @Override
        public String[] getArguments() {
            return problem.getArguments();
        }

        @Override
        public int getId() {
            return problem.getID();
        }

        @Override
        public String getMessage() {
            return problem.getMessage();
        }

        /**
         * These two overrides hand the compiler's start and end positions to MappedRange.
         */
        @Override
        protected int getSourceStart() {
            return problem.getSourceStart();
        }

        @Override
        protected int getSourceEnd() {
            return problem.getSourceEnd();
        }

        @Override
        public boolean isError() {
            return problem.isError();
        }

        @Override
        public boolean isWarning() {
            return problem.isWarning();
        }

        @Override
        public String toString() {
            return problem.toString();
        }
    }
}
