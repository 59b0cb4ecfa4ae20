/*
 * A heap walker panel that charts object counts over time, shows how many objects were not
 * recorded, and lets the user drag-select time ranges to query. onShown reads the current chrono
 * update from the heap data and hands it to updateSelection, which loads the chart's HistogramView
 * model and fills the unrecorded count. The chosen ranges live in that model: onSelectionBound
 * saves them into a ClassSelection, and onSelectionChanged puts them back and raises
 * restoreSelection so that the next load keeps them. createContentPanel, addButtons and the other
 * chronoTable users need createComponents to have run first. SelectRangeAction turns the model's
 * ranges into one request whose results are grouped per period.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.core.comm.messages.ChronoUpdate;
import com.zendeno.core.comm.message.ListPayloadCommand;
import com.zendeno.core.comm.message.Request;
import com.zendeno.core.model.ChronoEntry;
import com.zendeno.frontend.state.ClassSelection;
import com.zendeno.frontend.view.heapwalker.views.common.HeapView;
import com.zendeno.frontend.view.HeapWalkerView;
import com.zendeno.frontend.view.DefaultViewStateRules;
import com.zendeno.frontend.view.ViewContext;
import com.zendeno.frontend.view.ExportFormats.CsvFormat;
import com.zendeno.frontend.view.ExportFormats.ExportFormat;
import com.zendeno.frontend.chart.BookmarkController2;
import com.zendeno.frontend.chart.LoadedClass;
import com.zendeno.frontend.view.chart.core.RowProvider;
import com.zendeno.frontend.chart.TimeUnits;
import com.zendeno.frontend.chart.TypedChart;
import com.zendeno.frontend.ui.components.ImportContext;
import com.zendeno.frontend.heapwalker.ViewState;
import com.zendeno.frontend.panel.TimePeriodAggregation;
import com.zendeno.frontend.heapview.AbstractHeapViewPanel;
import com.zendeno.frontend.heapview.ViewContainerPanel;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.common.settings.ColumnFilter;
import com.zendeno.frontend.settings.GraphSettings;
import com.zendeno.frontend.settings.ViewSettings2;
import com.zendeno.frontend.FrontendContext;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ChronoView extends AbstractHeapViewPanel {

    public static final String CHRONO = "chrono";

    public static final String CHRONO_VIEW_ID = "zendeno.views.heapwalker.chrono";

    private SelectRangeAction selectAction;

    public static final Icon CHRONO_ICON = FrontendUtil.loadImage("heap_chrono_48.png");

    private JLabel unrecordedLabel;

    private ChronoTable chronoTable;

    private boolean restoreSelection;

    /**
     * Casts the result of copy() to DefaultViewStateRules, so a context of any other type fails
     * with ClassCastException; the rules it returns require method call recording.
     */
    public static ViewContext<FrontendContext> prepareTable(
                HeapWalkerView heapWalkerView) {
        DefaultViewStateRules rules = (DefaultViewStateRules) heapWalkerView
                    .getViewContext().copy();
        rules.setMethodCallRecordingRequired(true);
        return rules;
    }

    public String getTitle() {
        return CHRONO_VIEW_ID;
    }

    public void setActionsEnabled(boolean b) {
        super.setActionsEnabled(b);
    }

    /**
     * Synchronized like updateSelection, so a reload and a selection restore cannot interleave on
     * restoreSelection.
     */
    public synchronized void onShown() {
        updateSelection(getContainer().getHeapWalker().getHeapData().getChronoUpdate());
    }

    public ChronoView(ViewContainerPanel panel) {
        super(panel, true);
    }

    /**
     * A null update empties the model and shows 0; otherwise the data's first child must exist,
     * since its second value is read as the unrecorded count, so an empty child list throws
     * IndexOutOfBoundsException.
     */
    public synchronized void updateSelection(ChronoUpdate data) {
        if (data == null) {
            ((HistogramView) chronoTable.getModel()).setData(null, false);
            setUnrecordedCount(0);
        } else {
            ((HistogramView) chronoTable.getModel()).setData(data, restoreSelection);
            // the first child carries the number of unrecorded objects
            setUnrecordedCount(((ChronoEntry) data.getChildren().get(0)).getSecond());
        }
        // Cleared after every load, so only the first update after a selection change keeps the
        // restored ranges.
        restoreSelection = false;
    }

    public ViewState getSelectionPanel() {
        return new ClassSelection();
    }

    @Override
    public void onSelectionBound(ViewState vs) {
        super.onSelectionBound(vs);
        ClassSelection props = (ClassSelection) vs;
        // The ranges are copied into a new list, so later edits to the model's ranges do not
        // change the saved selection.
        props.setClasses(new ArrayList<>(((HistogramView) chronoTable.getModel()).getRanges()));
    }

    /**
     * The ranges and the flag are set before onShown, so updateSelection passes true to the model;
     * a null state skips the restore but still reloads and refreshes the chart.
     */
    @Override
    public void onSelectionChanged(ViewState vs) {
        if (vs != null) {
            ClassSelection selection = (ClassSelection) vs;
            List classes = selection.getClasses();
            ((HistogramView) chronoTable.getModel()).setRanges(new ArrayList<>(classes));
            restoreSelection = true;
        }
        onShown();
        chronoTable.refresh();
        super.onSelectionChanged(vs);
    }

    public void clearCurrentAction(boolean b) {
        super.clearCurrentAction(b);
        // The action button stays disabled until the chart component next fires an enabled change.
        updateButtonEnabled(false);
    }

    public void resetSelection() {
        getContainer().getHeapWalker().getTabs().setSelectedIndex(5);
    }

    @Override
    public void onObjectSetEvent(NamedEvent namedEvent) {
        super.onObjectSetEvent(namedEvent);
        chronoTable.handleEvent(namedEvent);
    }

    public Icon getIcon() {
        return CHRONO_ICON;
    }

    @Override
    protected HeapView createAction() {
        return getContainer().getResetItem();
    }

    @Override
    protected Action getMainAction() {
        return selectAction;
    }

    @Override
    protected JPanel createContentPanel() {
        final JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(getBackground());
        contentPanel.add(createCountPanel(), BorderLayout.NORTH);
        contentPanel.add(chronoTable, BorderLayout.CENTER);
        return contentPanel;
    }

    @Override
    protected void preInit() {
        selectAction = new SelectRangeAction();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        final HeapWalkerView hwver = (HeapWalkerView) getContainer()
                    .getHeapWalker().getHeapWalkerView();
        chronoTable = new ChronoTable(hwver);
        unrecordedLabel = new JLabel("");
    }

    @Override
    protected void bindDefaultAction() {
        super.bindDefaultAction();
        chronoTable.getChartComponent().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                // Only the "enabled" property is mirrored; other chart property changes leave the
                // button as it is.
                if (propertyChangeEvent.getPropertyName()
                            .equals("enabled"))
                    getActionButton()
                                .setEnabled(chronoTable.getChartComponent().isEnabled());
            }
        });
    }

    @Override
    protected ImportContext createTableFilter() {
        return chronoTable.getFilter();
    }

    @Override
    protected Action getSecondaryAction() {
        return chronoTable.getAction();
    }

    @Override
    protected void addButtons(Box b) {
        super.addButtons(b);
        // A 5 pixel gap separates the base buttons from the model's own toolbar components.
        b.add(Box.createHorizontalStrut(5));
        ((HistogramView) chronoTable.getModel()).addToolbarComponents(b);
    }

    /**
     * Builds a two-row grid: the bold caption at column 0 with the value label beside it, then a
     * hint spanning both columns. One constraints object is reused, so each setting carries over
     * to later cells unless it is changed.
     */
    private JPanel createCountPanel() {
        final JPanel countPanel = new JPanel(new GridBagLayout());
        countPanel.setBackground(getBackground());

        final GridBagConstraints cnt = new GridBagConstraints();
        cnt.gridx = 0;
        cnt.gridy = 0;
        cnt.anchor = GridBagConstraints.WEST;
        cnt.insets = new Insets(0, 0, 0, 5);

        final JLabel label = new JLabel("Unrecorded objects:");
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        countPanel.add(label, cnt);

        cnt.gridx = 1;
        // The value column takes all extra width, so the caption keeps its preferred size at the
        // left.
        cnt.weightx = 1;
        cnt.fill = GridBagConstraints.HORIZONTAL;
        countPanel.add(unrecordedLabel, cnt);

        cnt.gridx = 0;
        cnt.gridy++;
        // weightx and fill still hold from the value label, so the hint also stretches across the
        // full row.
        cnt.gridwidth = 2;
        countPanel.add(new JLabel("Click and drag to select objects"), cnt);

        return countPanel;
    }

    private void setUnrecordedCount(int total) {
        unrecordedLabel.setText(String.valueOf(total));
    }

    /**
     * Chart with a Time and a Count column whose rows come from a HistogramView model; it allows
     * only a single selection and adds CSV to the export formats.
     */
    public class ChronoTable extends TypedChart {

        public ChronoTable(HeapWalkerView hwver) {
            super(hwver);
            setTitle("Heap Walker - Time");
        }

        @Override
        public GraphSettings getHeapSource() {
            return ((FrontendContext) getContext()).getSession().getSettingsObject();
        }

        @Override
        protected RowProvider createRowProvider() {
        	return new BookmarkController2(this);
        }

        public ViewSettings2 getViewSettings() {
            // Casts the session's settings object, so settings of any type other than
            // ViewSettings2 throw ClassCastException here.
            return (ViewSettings2) getHeapSource();
        }

        protected void setupChart() {
        }

        @Override
        protected HistogramView createTableModel() {
            return new HistogramView(this);
        }

        @Override
        protected ColumnFilter getColumnFilter() {
            return null;
        }

        @Override
        protected void addColumnHeaders(List headers) {
            headers.add("Time");
            headers.add("Count");
        }

        @Override
        protected boolean fillRow(int i, List list) {
            // Row contents and the answer of whether row i exists both come from the model.
            return ((HistogramView) getModel()).fillRow(i, list);
        }

        @Override
        protected boolean isAcceptedFilter(ExportFormat format) {
            // CSV is accepted even where the base class would refuse it.
            return (super.isAcceptedFilter(format) || (format instanceof CsvFormat));
        }

        @Override
        protected String getViewName() {
            return ChronoView.this.getContainer().getHeapWalker().getSettings().getSettingsKey();
        }

        public ChronoView getChronoView() {
            return ChronoView.this;
        }

        public boolean hasTimeAxis() {
            return true;
        }

        @Override
        protected boolean isMultiSelect() {
            return false;
        }

				@Override
				protected TimeUnits createDisplayModel() {
					// Each call builds a new HistogramView through createTableModel.
					return createTableModel();
				}
    }

    private class SelectRangeAction extends BusyCursorAction {

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            // Ignored while the button is disabled, which bindDefaultAction ties to the chart's
            // enabled state.
            if (!getActionButton().isEnabled())
                return;

            super.actionPerformed(actionEvent);

            HistogramView histoModel = (HistogramView) chronoTable.getModel();
            List ranges = histoModel.getRanges();
            String[] name = new String[ranges.size()];
            List dataRanges = new ArrayList<>(ranges.size());
            int index = 0;
            // Builds two lists of the same length in the same order: a label and a data range for
            // each selected range.
            for (LoadedClass range : (List<LoadedClass>) ranges) {
                // A negative start is shown as 0. For example, a range from -3 to 120 is labelled
                // "from " plus the model's formatting of 0, then " to " plus its formatting of
                // 120.
                String from = "from " + histoModel.formatValue(Math.max(0, range.getStart()), 0);
                String to = " to " + histoModel.formatValue(range.getEnd(), 0);
                name[index] = from + to;
                dataRanges.add(histoModel.createDataRange(range));
                index++;
            }
            TimePeriodAggregation aggregationPipe =
                    new TimePeriodAggregation(name);
            // Because the labels and the data ranges share one index, result i of the request is
            // labelled with the name of range i.
            Request request = new ListPayloadCommand(getSelectionCount(), dataRanges);
            runRequest(request, aggregationPipe);
        }
    }
}
