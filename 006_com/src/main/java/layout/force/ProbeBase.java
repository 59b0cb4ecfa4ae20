/*
 * Holds the stages, settings and force model that the LayoutPhase setters supply, leaving prepare
 * to subclasses. Settings and force model start as null, and reset does nothing here.
 */
package layout.force;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class for layout phases that hold stages, settings and a force model.
 */
abstract class ProbeBase implements LayoutPhase {

    protected List stages;
    protected Graphic settings;
    protected ForceModel forceModel;

    ProbeBase() {
        stages = new ArrayList();
    }

    /**
     * Returns a read-only view that reflects later setStages calls.
     */
    public List getStages() {
        return Collections.unmodifiableList(stages);
    }

    /**
     * Copies the stages into the owned list, so later changes to the caller's list have no effect.
     * A null argument throws from addAll.
     */
    public void setStages(List stages) {
        this.stages.clear();
        this.stages.addAll(stages);
    }


    public Graphic getSettings() {
        return settings;
    }

    public void setSettings(Graphic settings) {
        this.settings = settings;
    }

    public ForceModel getForceModel() {
        return forceModel;
    }

    public void setForceModel(ForceModel forceModel) {
        this.forceModel = forceModel;
    }

    @Override
    public void reset() {
        return;
    }

}
