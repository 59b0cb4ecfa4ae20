/*
 * Base for views with a percentage bar. It keeps the bar, name-display and percentage base options
 * plus a unit scale whose enum type S each subclass fixes. It writes them as attributes directly
 * on the element it is given. Subclasses create their own child element and pass it here, so these
 * attributes sit beside the subclass's own, and the scale is also exposed as the chart type.
 */
package com.zendeno.view;

import com.welneria.framework.util.PersistentEnum;
import com.zendeno.view.config.option.PercentageBase;
import com.zendeno.view.config.option.UnitScale;

import org.jdom2.Element;

/**
 * S must be an enum that is both a UnitScale and a PersistentEnum, so the same value can be stored
 * as an attribute and returned by getChartType.
 */
public abstract class PercentageBarSettings<S extends Enum & UnitScale & PersistentEnum<S>>
        extends ViewSettingsBase
        implements ChartProvider {
    private static final String showPercentageBarTag = "showPercentageBar";
    private static final String alwaysShowFqnTag = "alwaysShowFQN";
    private static final String alwaysShowSignatureTag = "alwaysShowSignature";
    private static final String percentageBaseTag = "percentageBase";
    private static final String scaleTag = "scale";

    private boolean showPercentageBar = true;
    private boolean alwaysShowFqn = true;
    private boolean alwaysShowSignature = false;
    private PercentageBase percentageBase = PercentageBase.ROOT;
    /**
     * This runs during superclass construction, before any subclass field initializer or
     * constructor body, so overrides of defaultScale must not depend on subclass state.
     */
    private S scale = defaultScale();

    protected abstract S defaultScale();

    public boolean isShowPercentageBar()
    {
        return showPercentageBar;
    }

    public S getScale()
    {
        return scale;
    }

    public void setScale(S newScale)
    {
        scale = newScale;
    }

    public void setShowPercentageBar(boolean showPercentageBar)
    {
        this.showPercentageBar = showPercentageBar;
    }

    public PercentageBase getPercentageBase()
    {
        return percentageBase;
    }

    public void setPercentageBase(PercentageBase percentageBase)
    {
        this.percentageBase = percentageBase;
    }

    public boolean isAlwaysShowFqn()
    {
        return alwaysShowFqn;
    }

    public void setAlwaysShowFqn(boolean alwaysShowFqn)
    {
        this.alwaysShowFqn = alwaysShowFqn;
    }

    public boolean isAlwaysShowSignature()
    {
        return alwaysShowSignature;
    }

    public void setAlwaysShowSignature(boolean alwaysShowSignature)
    {
        this.alwaysShowSignature = alwaysShowSignature;
    }

    @Override
    public void writeSettings(Element element)
    {
        writeAttribute(element, showPercentageBarTag, showPercentageBar);
        writeAttribute(element, alwaysShowFqnTag, alwaysShowFqn);
        writeAttribute(element, alwaysShowSignatureTag, alwaysShowSignature);
        writeAttribute(element, percentageBaseTag, (PersistentEnum) percentageBase);
        writeAttribute(element, scaleTag, (PersistentEnum) scale);
    }

    @Override
    public void readSettings(Element element)
    {
        showPercentageBar = readAttribute(element, showPercentageBarTag, showPercentageBar);
        alwaysShowFqn = readAttribute(element, alwaysShowFqnTag, alwaysShowFqn);
        alwaysShowSignature = readAttribute(element, alwaysShowSignatureTag, alwaysShowSignature);
        percentageBase = (PercentageBase) readEnum(element, percentageBaseTag, (Enum) percentageBase);
        // The cast to S is unchecked; the current scale is passed as the fallback argument.
        scale = (S) readEnum(element, scaleTag, scale);
    }

    /**
     * Returns the current scale, so calling setScale also changes the chart type.
     */
    @Override
    public UnitScale getChartType() {
        return getScale();
    }
}
