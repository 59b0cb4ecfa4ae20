/*
 * Base for views with a percentage bar, name display flags, a percentage base and a scale whose
 * enum type S each subclass picks. The scale starts from defaultScale, which the constructor
 * calls. writeXml and readXml put their five keys straight into the element they are given. A
 * subclass that wants its own child element creates it and passes it in.
 */
package com.zendeno.view.settings;

import com.welneria.framework.platform.Labeled;
import com.zendeno.chart.options.PathMode;
import com.zendeno.chart.options.UnitFamily;

import org.jdom.Element;

/**
 * Base settings for views with a percentage bar, name display options and a scale.
 */
public abstract class ProfileSettings<S extends Enum & UnitFamily & Labeled> 

        extends ViewPanel implements SizeScalable {

    private static final String SHOW_PERCENTAGE_BAR_KEY = "showPercentageBar";

    private static final String ALWAYS_SHOW_FQN_KEY = "alwaysShowFQN";

    private static final String ALWAYS_SHOW_SIGNATURE_KEY = "alwaysShowSignature";

    private static final String PERCENTAGE_BASE_KEY = "percentageBase";

    private static final String SCALE_KEY = "scale";

    private boolean showPercentageBar = true;

    private boolean alwaysShowFqn = true;

    private boolean alwaysShowSignature = false;

    private PathMode percentageBase = PathMode.ROOT;

    /**
     * The bound makes S an enum, so it can be persisted with writeEnum and readEnum, and a
     * UnitFamily, so getSizeScale can return it.
     */
    private S scale;

    public ProfileSettings() {
        // This runs before subclass field initializers, so a defaultScale override must not rely
        // on subclass fields and should return a constant.
        this.scale = defaultScale();
    }
    
    protected abstract S defaultScale();

    public boolean isShowPercentageBar() {
        return showPercentageBar;
    }

    /**
     * Narrows the SizeScalable return type to S, so callers holding a typed subclass get the
     * concrete enum.
     */
    @Override
    public S getSizeScale() {
        return scale;
    }

    public void setScale(S scale) {
        this.scale = scale;
    }

    public void setShowPercentageBar(boolean showPercentageBar) {
        this.showPercentageBar = showPercentageBar;
    }

    public PathMode getPercentageBase() {
        return percentageBase;
    }

    public void setPercentageBase(PathMode percentageBase) {
        this.percentageBase = percentageBase;
    }

    public boolean isAlwaysShowFqn() {
        return alwaysShowFqn;
    }

    public void setAlwaysShowFqn(boolean alwaysShowFqn) {
        this.alwaysShowFqn = alwaysShowFqn;
    }

    public boolean isAlwaysShowSignature() {
        return alwaysShowSignature;
    }

    public void setAlwaysShowSignature(boolean alwaysShowSignature) {
        this.alwaysShowSignature = alwaysShowSignature;
    }

    @Override
    public void writeXml(Element parent) {
        writeBoolean(parent, SHOW_PERCENTAGE_BAR_KEY, showPercentageBar);
        writeBoolean(parent, ALWAYS_SHOW_FQN_KEY, alwaysShowFqn);
        writeBoolean(parent, ALWAYS_SHOW_SIGNATURE_KEY, alwaysShowSignature);
        writeEnum(parent, PERCENTAGE_BASE_KEY, percentageBase);
        // S is an enum by its bound, which lets the scale go through writeEnum like the other
        // enum.
        writeEnum(parent, SCALE_KEY, scale);
    }

    @Override
    public void readXml(Element parent) {
        showPercentageBar = readBoolean(parent, SHOW_PERCENTAGE_BAR_KEY, showPercentageBar);
        alwaysShowFqn = readBoolean(parent, ALWAYS_SHOW_FQN_KEY, alwaysShowFqn);
        alwaysShowSignature = readBoolean(parent, ALWAYS_SHOW_SIGNATURE_KEY, alwaysShowSignature);
        percentageBase = readEnum(parent, PERCENTAGE_BASE_KEY, percentageBase);
        // The current scale, initially defaultScale's value, is passed as the last argument, and
        // the result is assigned back as S.
        scale = readEnum(parent, SCALE_KEY, scale);
    }

}
