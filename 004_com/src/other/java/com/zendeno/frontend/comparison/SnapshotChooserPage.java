package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.EnumButtonGroup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.wizard.PageValidator;
import com.welneria.framework.wizard.WizardContext;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.widgets.ValueEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class SnapshotChooserPage<E, I> extends ComparisonPage
{
    /**
     * Component names given to the two editors so they can be found by name.
     */
    public static final String FIRST_CHOOSER = "firstChooser";
    public static final String SECOND_CHOOSER = "secondChooser";

    private static final String PAGE_NAME = SnapshotChooserPage.class.getName();

    private static final String FIRST_KEY = "first";
    private static final String SECOND_KEY = "second";

    private boolean singleChooser;

    private ValueEditor<E> firstChooser;
    private ValueEditor<E> secondChooser;

    private EnumButtonGroup<Relation> sameOrDifferent;
    /**
     * The first editor whose screen data had no match while it was enabled. It is cleared only by
     * reset, and while it is set the validator rejects the page.
     */
    private ValueEditor<E> pendingChooser = null;

    public enum Relation
    {
        SAME, DIFFERENT
    }

    protected SnapshotChooserPage(WizardStep controller, boolean singleChooser)
    {
        super(controller, PAGE_NAME);
        this.singleChooser = singleChooser;
        initialize();
    }

    protected abstract String getChooserName();

    protected abstract String getDifferentLabel();

    protected abstract String getTitle();

    protected abstract String getSameError();

    protected abstract String getDifferentError();

    protected abstract String getSameMissingError();

    /**
     * Returns the prompt of the console argument to select an entity from the snapshot.
     */
    protected abstract String getConsolePrompt();

    protected abstract String getLabelPrefix();

    /**
     * Returns the value that is used for the second snapshot when "same" is selected.
     */
    protected abstract E getSameValue();

    /**
     * Returns the value that is set on a chooser when no matching value is found.
     */
    protected abstract E getDefaultValue();

    protected abstract ValueEditor<E> createChooser();

    protected abstract E findValue(I screenData, ValueEditor<E> chooser);

    protected abstract boolean acceptValue(String value, ValueEditor<E> chooser);

    protected abstract boolean isSameAllowed();

    public E getFirstChosen()
    {
        return firstChooser.getValue();
    }

    /**
     * When SAME is chosen, the second editor is ignored and getSameValue supplies the value.
     */
    public E getSecondChosen()
    {
        if (sameOrDifferent.isSelected(Relation.SAME))
            return getSameValue();
        else
            return secondChooser.getValue();
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        Object source = event.getSource();
        // Clicks on the SAME/DIFFERENT buttons only toggle the second editor; all other events go
        // to the base handler.
        if (sameOrDifferent.contains(source))
            updateSecondEnabled();
        else
            super.actionPerformed(event);
    }

    @Override
    public void reset()
    {
        // Cleared before the base reset, so a stale unmatched lookup no longer blocks validation.
        pendingChooser = null;
        super.reset();
    }

    @Override
    public String getIndexLabel()
    {
        return getLabelPrefix();
    }

    /**
     * Single-chooser mode adds one option with an empty prefix. Otherwise there is one option per
     * snapshot, keyed "first" and "second".
     */
    public void addConsoleOptions(List<CliOption> options)
    {
        if (singleChooser)
            options.add(createConsoleOption(""));
        else
        {
            options.add(createConsoleOption(FIRST_KEY));
            options.add(createConsoleOption(SECOND_KEY));
        }
    }

    /**
     * A missing property reaches acceptValue as null, and the subclass decides whether that is
     * accepted.
     */
    public boolean applyProperties(Properties properties)
    {
        if (singleChooser)
        {
            if (!acceptValue(properties.getProperty(buildSelectionKey(""), null), getFirstChooser()))
                return false;
        }
        else
        {
            String firstValue = properties.getProperty(buildSelectionKey(FIRST_KEY), null);
            String secondValue = properties.getProperty(buildSelectionKey(SECOND_KEY), null);
            // In two-chooser mode the second value is read explicitly, so DIFFERENT is selected
            // before the values are applied.
            sameOrDifferent.select(Relation.DIFFERENT);
            // Stops at the first rejected value, so the second value is not applied when the first
            // one fails.
            if (!acceptValue(firstValue, getFirstChooser()))
                return false;
            if (!acceptValue(secondValue, getSecondChooser()))
                return false;
        }
        return true;
    }

    protected boolean isSingleChooser()
    {
        return singleChooser;
    }

    private CliOption createConsoleOption(String key)
    {
        return new CliOption(buildSelectionKey(key), buildPrompt(key));
    }

    /**
     * The second option's prompt adds a hint naming the first option's key; for a chooser named
     * "item" it mentions "firstitemselection". Subclasses can append more text through
     * appendPrompt.
     */
    private String buildPrompt(String key)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getConsolePrompt());

        if (key.equals(SECOND_KEY))
        {
            buffer.append(" ");
            buffer.append(FrontendMessages.getMessage("same.snapshot.entity.selection.console", buildSelectionKey(FIRST_KEY)));
        }
        appendPrompt(buffer);

        return buffer.toString();
    }

    protected void appendPrompt(StringBuffer buffer)
    {
    }

    /**
     * The key is the prefix, the chooser name and "selection" joined without separators. For a
     * chooser named "item" this yields "itemselection", "firstitemselection" and
     * "seconditemselection".
     */
    private String buildSelectionKey(String prefix)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        builder.append(getChooserName());
        builder.append("selection");
        return builder.toString();
    }

    protected ValueEditor<E> getFirstChooser()
    {
        return firstChooser;
    }

    protected ValueEditor<E> getSecondChooser()
    {
        return secondChooser;
    }

    protected void setChoosersEnabled(boolean enabled)
    {
        sameOrDifferent.setEnabled(enabled);
        firstChooser.getComponent().setEnabled(enabled);
        secondChooser.getComponent().setEnabled(enabled);
    }

    @Override
    protected PageValidator createWizardStep()
    {
        return new PageValidator(getName())
        {
            @Override
            public boolean validate(WizardContext event)
            {
                return SwingLafUtils.callOnEdt(() -> validateStep(this, event));
            }
        };
    }

    /**
     * The checks run in order and the first failure wins: an unmatched pending lookup, then one
     * snapshot on both sides while isSecondEnabled is true, then SAME with no same value.
     */
    protected boolean validateStep(PageValidator step, WizardContext event)
    {
        if (pendingChooser != null)
        {
            step.showError(getSameError());
            step.focus(pendingChooser.getComponent());
            return false;
        }

        // When one snapshot is compared with itself, the page switches to DIFFERENT, informs the
        // subclass through onDifferentSelected, and enables the second editor so a separate value
        // can be chosen.
        if (!singleChooser && isSecondEnabled() && isSameFileSnapshot())
        {
            step.showError(getDifferentError());
            step.focus(secondChooser.getComponent());
            sameOrDifferent.select(Relation.DIFFERENT);
            onDifferentSelected();
            updateSecondEnabled();
            return false;
        }

        if (sameOrDifferent.isActive(Relation.SAME) && getSameValue() == null)
        {
            step.showError(getSameMissingError());
            step.focus(sameOrDifferent.getButton(Relation.SAME));
            return false;
        }
        return true;
    }

    protected boolean isSameFileSnapshot()
    {
        SnapshotComparison comparison = (SnapshotComparison) getTask();
        // Identity check on the Snapshot objects chosen on the dual-snapshot page; the task must
        // be a SnapshotComparison or the cast fails.
        return comparison.getFirstSnapshot() == comparison.getSecondSnapshot();
    }

    public boolean isSecondEnabled()
    {
        return sameOrDifferent.isSelected(Relation.SAME) || isSameAllowed();
    }

    protected void onDifferentSelected()
    {
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        firstChooser = createChooser();
        firstChooser.getComponent().setName(FIRST_CHOOSER);
        secondChooser = createChooser();
        secondChooser.getComponent().setName(SECOND_CHOOSER);

        sameOrDifferent = new EnumButtonGroup<Relation>(Relation.values());
        sameOrDifferent.getButton(Relation.SAME).setText(FrontendMessages.getMessage("same.as.for.first.snapshot.radio"));
        sameOrDifferent.getButton(Relation.DIFFERENT).setText(getDifferentLabel());
    }

    @Override
    protected void onEnter()
    {
        super.onEnter();
        updateSecondEnabled();
    }

    @Override
    protected JPanel createPanel()
    {
        // getLabelGapPrefix is spliced into the row constraints after the gap that follows the
        // title row, ahead of the rows added by addRows and the chooser rows.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para" + getLabelGapPrefix() + " []unrel[][][]"));
        panel.add(new MultiLineLabel(getTitle()), "growx, spanx");
        addRows(panel);
        if (!singleChooser)
        {
            panel.add(new JLabel(FrontendMessages.getMessage("first.snapshot.label")), "gapleft " + getLabelGap());
            panel.add(firstChooser.getComponent(), "growx");
            panel.add(new JLabel(FrontendMessages.getMessage("second.snapshot.label")), "gapleft " + getLabelGap());
            // In two-chooser mode, SAME sits beside the second label. DIFFERENT and the second
            // editor go below it in the value column, with the editor indented.
            panel.add(sameOrDifferent.getButton(Relation.SAME), "growx");
            panel.add(sameOrDifferent.getButton(Relation.DIFFERENT), "skip, growx");
            panel.add(secondChooser.getComponent(), "skip, growx, gapleft " + GAP_LEFT);
        }
        else
        {
            panel.add(firstChooser.getComponent(), "spanx, growx, gapleft " + GAP_LEFT);
        }

        return panel;
    }

    protected int getLabelGap()
    {
        return 0;
    }

    protected String getLabelGapPrefix()
    {
        return "";
    }

    protected void addRows(JPanel panel)
    {
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        sameOrDifferent.addActionListener((ActionListener) this);
    }

    protected void updateSecondEnabled()
    {
        // Called on entry and on each radio toggle, so the second editor is usable only while
        // DIFFERENT is selected.
        secondChooser.getComponent().setEnabled(sameOrDifferent.isSelected(Relation.DIFFERENT));
    }

    public void setFirst(I screenData)
    {
        chooseValue(screenData, firstChooser);
    }

    public void setSecond(I screenData)
    {
        chooseValue(screenData, secondChooser);
    }

    /**
     * The work runs through SwingUtils.runOnEdt. A match is set directly. Otherwise the default
     * value is set, and the chooser becomes pending only if it is enabled and no earlier chooser
     * is pending; when both lookups fail, the first to run stays pending.
     */
    private void chooseValue(I screenData, ValueEditor<E> chooser)
    {
        SwingUtils.runOnEdt(() ->
        {
            E value = findValue(screenData, chooser);
            if (value != null)
            {
                chooser.setValue(value);
            }
            else
            {
                chooser.setValue(getDefaultValue());
                if (chooser.getComponent().isEnabled() && pendingChooser == null)
                    pendingChooser = chooser;
            }

        });
    }
}
