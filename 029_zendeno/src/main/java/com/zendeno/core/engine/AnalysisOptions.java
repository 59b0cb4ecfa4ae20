package com.zendeno.core.engine;

/**
 * The choices a heap dump analysis is made with: whether references are recorded, which kinds of
 * weak references are followed, and whether retained sizes are calculated. An option left unset
 * (null) keeps the analysis' default.
 */
public class AnalysisOptions {

    /**
     * One chosen option.
     */
    public static final class Option {
        private final boolean enabled;

        public Option(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    private Option references;
    private Option soft;
    private Option weak;
    private Option phantom;
    private Option finalizer;
    private Option retainedSizes;

    public AnalysisOptions setReferences(boolean enabled) {
        references = new Option(enabled);
        return this;
    }

    public AnalysisOptions setSoft(boolean enabled) {
        soft = new Option(enabled);
        return this;
    }

    public AnalysisOptions setWeak(boolean enabled) {
        weak = new Option(enabled);
        return this;
    }

    public AnalysisOptions setPhantom(boolean enabled) {
        phantom = new Option(enabled);
        return this;
    }

    public AnalysisOptions setFinalizer(boolean enabled) {
        finalizer = new Option(enabled);
        return this;
    }

    public AnalysisOptions setRetainedSizes(boolean enabled) {
        retainedSizes = new Option(enabled);
        return this;
    }

    public Option getReferences() {
        return references;
    }

    public Option getSoft() {
        return soft;
    }

    public Option getWeak() {
        return weak;
    }

    public Option getPhantom() {
        return phantom;
    }

    public Option getFinalizer() {
        return finalizer;
    }

    public Option getRetainedSizes() {
        return retainedSizes;
    }
}
