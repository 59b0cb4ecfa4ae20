/*
 * Base for memory comparison pages that owns the options step. It chains that step into parameter
 * writing, CLI option collection and console validation, each time after the superclass. The
 * subclass factory creates the options step at the start of createPages, before the superclass
 * builds its pages, so the step exists for the later calls.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.comparison.parameter.ParameterWriter;
import com.zendeno.frontend.comparison.wizard.AbstractComparisonPage;
import com.zendeno.frontend.comparison.ComparisonPage;

import java.util.List;
import java.util.Properties;

public abstract class AbstractMemoryComparisonStep extends AbstractComparisonPage {
    private MemoryOptionsStep options;

    protected AbstractMemoryComparisonStep(MemoryComparisonWizard wizard) {
        super(wizard);
    }

    protected abstract MemoryOptionsStep createOptionsStep();

    @Override
    protected void createPages(List<ComparisonPage> list) {
        options = createOptionsStep();
        super.createPages(list);
    }

    /**
     * MemoryClassSelection calls this during validation, passing true when no second snapshot is
     * chosen.
     */
    public void setFirstOnly(boolean b) {
        options.setFirstSnapshotOnly(b);
    }

    public MemoryOptionsStep getOptions() {
        return options;
    }

    @Override
    protected void writeParameters(ParameterWriter parameterWriter) {
        super.writeParameters(parameterWriter);
        options.addParameters(parameterWriter);
    }

    @Override
    protected void collectCliOptions(List<CliOption> list) {
        super.collectCliOptions(list);
        options.applyArguments(list);
    }

    @Override
    public boolean loadConsoleProperties(Properties prefs, ConsoleInput input) {
        return super.loadConsoleProperties(prefs, input)
            && options.isValid(prefs, input);
    }
}
