package layout.force;

import java.util.List;

/**
 * Contract for a force based layout phase.
 */
interface LayoutPhase {
    /**
     * Prepares this phase for a layout run.
     *
     * @param layoutContext the LayoutContext of the layout run.
     */
    void prepare(LayoutContext layoutContext);

    void setSettings(Graphic settings);

    void setStages(List stages);

    void setForceModel(ForceModel forceModel);

    /**
     * ProbeBase implements this as a no-op.
     */
    void reset();
}
