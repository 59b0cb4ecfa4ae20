/*
 * Abstract non-tabbed dialog for object views that edits the session's ObjectViewSettings through
 * three widgets: a size scale radio group, a MeasureSelector and a DifferenceSortPanel. Subclasses
 * only supply the title text. Loading and saving run the three widgets in the same order.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.config.views.ObjectViewSettings;
import com.zendeno.config.views.ViewSettings;
import com.zendeno.view.config.option.SizeUnit;
import com.zendeno.frontend.SessionFrame;

import javax.swing.JPanel;

public abstract class ViewSettingsBase extends NoticeComponent<SessionFrame> {
    private RadioButtonGroup<SizeUnit> sizeScale;
    private MeasureSelector detailSettings;
    private DifferenceSortPanel sortSettings;

    protected ViewSettingsBase(SessionFrame f) {
        super(f);
        // Non-tabbed mode is chosen before initDialog() runs.
        setTabbedLayout(false);
        initDialog();
    }

    public ObjectViewSettings getObjectSettings() {
        return getSessionFrame().getSessionConf().getObjectViewSettings();
    }

    protected abstract String getTitleText();

    @Override
    protected void loadFromConfig() {
        ObjectViewSettings settings = getObjectSettings();
        sizeScale.setSelectedValue(settings.getSizeScale());
        // The sort panel reads from the object it was given in createComponents, not from the
        // settings fetched here.
        sortSettings.loadSettings();
        detailSettings.loadMeasure(settings);
    }

    @Override
    protected boolean saveToConfig() {
        ObjectViewSettings settings = getObjectSettings();
        settings.setSizeScale(sizeScale.getSelectedValue());
        sortSettings.saveSettings();
        detailSettings.saveMeasure(settings);
        // Reports success unconditionally.
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        sizeScale = new RadioButtonGroup<SizeUnit>(SizeUnit.values());
        detailSettings = new MeasureSelector();
        // ObjectViewSettings is passed where DifferenceSettings is expected, so the sorting
        // options are stored on the same object.
        sortSettings = new DifferenceSortPanel(getObjectSettings());
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        setTitle(getTitleText());
        JPanel centerPanel = getContentPanel();
        centerPanel.add(createHorizontalPanel("Size Scale", sizeScale));
        centerPanel.add(detailSettings);
        centerPanel.add(sortSettings);
    }

    @Override
    public ViewSettings getSettings() {
        return getObjectSettings();
    }
}
