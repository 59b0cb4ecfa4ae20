/*
 * Adapts the editor's SourceAnalyzer calls onto Eclipse JDT helpers. Each script-based method
 * wraps the script and the one shared CompilerProject in a fresh AnalysisRequest, then hands it to
 * a single static helper: problem collection, formatting, import editing, completion, proposals or
 * Javadoc lookup. applyChanges, exportEdits and deleteSource configure that same project, so every
 * later request sees their effect. serializeFunction runs a caller-supplied serializable function
 * against the project through a WorkspaceAccess view. The constructor configures code templates
 * before any request can run.
 */
package com.welneria.codeeditor.analysis.eclipse;

import com.welneria.codeeditor.analysis.Selection;
import com.welneria.codeeditor.analysis.SourceAnalyzer;
import com.welneria.codeeditor.analysis.SourceAnalyzer.CompilationContext;
import com.welneria.codeeditor.analysis.Snippet;
import com.welneria.codeeditor.analysis.ProblemId;
import com.welneria.codeeditor.analysis.AnalysisResult;
import com.welneria.codeeditor.analysis.AnalysisRecord;
import com.welneria.codeeditor.analysis.AnalysisResult2;
import com.welneria.codeeditor.analysis.AnalysisResult3;
import com.welneria.codeeditor.analysis.ImportResult;
import com.welneria.codeeditor.analysis.EditList;
import com.welneria.codeeditor.analysis.Javadoc2;
import com.welneria.codeeditor.analysis.CompletionItem;
import com.welneria.codeeditor.analysis.Occurrence;
import com.welneria.codeeditor.completion.ScriptTemplate;
import com.welneria.codeeditor.completion2.LibraryEntry;
import com.welneria.codeeditor.analysis.eclipse.codetemplate.CodeTemplateConfigurer;
import com.welneria.codeeditor.analysis.eclipse.completion.ParameterHintCompleter;
import com.welneria.codeeditor.analysis.eclipse.completion2.CompletionCollector;
import com.welneria.codeeditor.analysis.eclipse.refactor.ProposalCollector;
import com.welneria.codeeditor.analysis.eclipse.refactor.ImportEditor;
import com.welneria.codeeditor.analysis.eclipse.refactor.Renamer;
import com.welneria.codeeditor.analysis.eclipse.staticaccess.ProblemFixes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.WorkingCopyOwner;

/**
 * Created reflectively by EclipseRuntime.start, which loads this class through an
 * IsolatedClassLoader and then calls applyChanges on the new instance.
 */
class CodeAssistantImpl implements SourceAnalyzer {

    /**
     * One project for the lifetime of this instance. Every AnalysisRequest, parseSource and
     * WorkspaceAccess reads it, so the setters below change what all later analyses see.
     */
    private CompilerProject workspace = new CompilerProject();

    public CodeAssistantImpl() {
        // Runs once per instance, before any analysis method can be called.
        CodeTemplateConfigurer.configure();
    }

    @Override
    public List<ProblemId> findProblems(ScriptTemplate script) 
            throws Exception {
        return ProblemCollector.collectProblems(newRequest(script));
    }

    @Override
    public AnalysisResult getAnalysisResult(ScriptTemplate script, 
            int offset, boolean useQualified) throws Exception {
        return AnalysisResultFactory.create(offset, 
                useQualified, newRequest(script));
    }

    @Override
    public AnalysisRecord findSymbolAt(ScriptTemplate script, 
            int initialOffset, String replacement) throws Exception {
        return Renamer.rename(initialOffset, 
                replacement, newRequest(script));
    }

    @Override
    public AnalysisRecord findTemplateAt(ScriptTemplate script, 
            int offset, char c, Map<String, String> options) 
                throws Exception {
        // Only the typed character is passed on, as a one-character string; FormatHelper uses it
        // to choose which lines to reformat.
        return FormatHelper.formatAtOffset(offset, 
                String.valueOf(c), options, newRequest(script));
    }

    @Override
    public AnalysisRecord findSymbolByInfo(ScriptTemplate script, 
            Selection range, Map<String, String> options) 
                throws Exception {
        // A null range makes FormatHelper format from the script header to the end of the source.
        return FormatHelper.formatRange(range, options, 
                newRequest(script));
    }

    @Override
    public AnalysisResult3 getScope(ScriptTemplate script, int offset)
            throws Exception {
        return NodeFinder2.analyzeAt(offset,
                newRequest(script));
    }

    @Override
    public ImportResult findType(ScriptTemplate script, 
            String qualifiedTypeName, boolean replace) 
                throws Exception {
        return ImportEditor.addImport(
                qualifiedTypeName, replace, newRequest(script));
    }

    @Override
    public EditList getSourceInfo(ScriptTemplate script) 
            throws Exception {
        return ImportEditor.organizeImports(newRequest(script));
    }

    @Override
    public List<AnalysisResult2> findUsages(ScriptTemplate script, 
            List<ProblemId> problems, int kind) throws Exception {
        // The tab size is stored in the shared JDT options, so it stays set for calls made after
        // this one.
        CodeTemplateConfigurer.setTabSize(kind);
        return ProblemFixes.collectProposals(
                problems, newRequest(script));
    }

    @Override
    public List<AnalysisResult2> findUsagesInRange(
            ScriptTemplate script, int offset, 
            int length, int purpose, List<ProblemId> problems, 
            int direction) 
                throws Exception {
        // As in findUsages, the last parameter (here named direction) is what sets the tab size;
        // offset, length and purpose go to the proposal collector.
        CodeTemplateConfigurer.setTabSize(direction);
        return ProposalCollector.collectProposals(offset, length, 
                purpose, problems, newRequest(script));
    }

    @Override
    public Javadoc2 parseSource(String contents) 
            throws Exception {
        // Unlike the other lookups, this takes raw contents and the project itself rather than a
        // request built from a script.
        return JavadocResolver.resolve(contents, workspace);
    }

    @Override
    public Javadoc2 getCallHierarchy(ScriptTemplate script, 
            int offset) throws Exception {
        return JavadocResolver.resolveAt(offset, newRequest(script));
    }

    @Override
    public String escapeText(String expression) {
        // Renders a JDT type signature readably, for example "[I" becomes "int[]" and
        // "Ljava.lang.String;" becomes "java.lang.String".
        return Signature.toString(expression);
    }

    @Override
    public String unescapeText(String signature) {
        // Converts the signature to readable form first and then keeps the simple name, so
        // "Ljava.lang.String;" yields "String".
        return Signature.getSimpleName(
                escapeText(signature));
    }

    @Override
    public List<CompletionItem> findReferences(ScriptTemplate script, 
            int offset, boolean inBraces) throws Exception {
        return CompletionCollector.collectProposals(
                offset, inBraces, false, 
                newRequest(script));
    }

    @Override
    public void recordCompletion(CompletionItem proposal) {
        // Nothing is kept on this instance; the chosen proposal goes straight to
        // CompletionCollector.
        CompletionCollector.setCurrent(proposal);
    }

    @Override
    public CompletionItem getNodeAt(ScriptTemplate script, 
            int offset) throws Exception {
        // Uses the same collector as findReferences, but with inBraces false and the third flag
        // true, and keeps only the first item; an empty list gives null.
        List<CompletionItem> items = 
                CompletionCollector.collectProposals(
                    offset, false, true, newRequest(script));
        return items.isEmpty() ? null : items.getFirst();
    }

    @Override
    public Occurrence resolveBinding(ScriptTemplate script, 
            int offset) throws Exception {
        return ParameterHintCompleter.computeHint(offset, 
                newRequest(script));
    }

    @Override
    public void applyChanges(List<String> addedAttachment, 
            List<Snippet> removedImports) {
        // Working copies are created before imports and templates are set on the project.
        // EclipseRuntime.start calls this right after construction with its jar paths and
        // snippets.
        workspace.createWorkingCopies();
        workspace.setImports(addedAttachment);
        workspace.setTemplates(removedImports);
    }

    @Override
    public void exportEdits(List<LibraryEntry> libraries, 
            File pluginsDir, String projectPath) 
                throws Exception {
        workspace.configureClasspath(
                libraries, pluginsDir, projectPath);
    }

    @Override
    public void deleteSource(String contents) 
            throws Exception {
        workspace.applySource(contents);
    }

    /**
     * Synchronized, so only one job at a time runs on this instance and the context-loader swap
     * cannot interleave with another call.
     */
    @Override
    public synchronized <T extends Serializable, F 
            extends Serializable & Function<CompilationContext, T>> 
            T serializeFunction(F job) {
        // The caller's context loader is saved so the finally block can restore it on every exit
        // path, including thrown exceptions.
        ClassLoader initialLoader = 
                Thread.currentThread().getContextClassLoader();
        try {
            // For the duration of the job, the thread's context loader is the one that loaded this
            // class.
            ClassLoader isolatedLoader = 
                    getClass().getClassLoader();
            Thread.currentThread().setContextClassLoader(
                    isolatedLoader);

            ByteArrayOutputStream buffer = 
                    new ByteArrayOutputStream();
            // The job is written out and read back, so what runs is a deserialized copy rather
            // than the caller's own instance; its classes are resolved again during readObject.
            try (ObjectOutputStream out = 
                    new ObjectOutputStream(buffer)) {
                out.writeObject(job);
            }
            Function<CompilationContext, T> task;
            try (ObjectInputStream in = 
                    new ObjectInputStream(
                            new ByteArrayInputStream(
                                    buffer.toByteArray()))) {
                task = (Function<CompilationContext, T>) in.readObject();
            }
            // Each call gets a new WorkspaceAccess over the shared project. This method never
            // calls close on it, so writing units back is left to the job.
            Object result = task.apply(new WorkspaceAccess());
            // Null, and any result whose class name starts with "java" (java.lang.String,
            // java.util.ArrayList, javax types too), is returned as is. Any other result is copied
            // through serialization the same way the job was.
            if (result == null || 
                    result.getClass().getName().
                        startsWith("java"))
                return (T) result;
            // The buffer is reused: reset drops the job's bytes before the result is written.
            buffer.reset();
            try (ObjectOutputStream out = 
                    new ObjectOutputStream(buffer)) {
                out.writeObject(result);
            }
            try (ObjectInputStream in = new ObjectInputStream(
                            new ByteArrayInputStream(
                                    buffer.toByteArray()))) {
                return (T) in.readObject();
            }
        }
        catch (IOException | ClassNotFoundException ex) {
            // Stream and class-lookup failures surface as unchecked exceptions, since the method
            // declares none.
            throw new RuntimeException(ex);
        }
        finally {
            Thread.currentThread().setContextClassLoader(
                initialLoader);
        }
    }

    /**
     * Builds a new request for each call, pairing the given script with the one shared project.
     */
    private AnalysisRequest newRequest(
            final ScriptTemplate script) {
        return new AnalysisRequest(
                script, workspace);
    }

    /**
     * Exposes the shared project to serialized jobs as a CompilationContext; each accessor reads
     * the project field at call time.
     */
    private class WorkspaceAccess implements CompilationContext {

        @Override
        public ICompilationUnit getCompilationUnit() {
            return CodeAssistantImpl.this.workspace
                    .getCompletionUnit();
        }

        @Override
        public WorkingCopyOwner getOwner() {
            return CodeAssistantImpl.this.workspace
                    .getWorkingCopyOwner();
        }

        @Override
        public void close() {
            // Writing the units back may throw a checked exception, which close rethrows
            // unchecked.
            try {
                CodeAssistantImpl.this.workspace.
                        writeUnits();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
