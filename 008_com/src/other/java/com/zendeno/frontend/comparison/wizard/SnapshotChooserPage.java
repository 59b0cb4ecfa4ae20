package com.zendeno.frontend.comparison.wizard;

import com.welneria.framework.util.TextUtils;
import com.sylanex.widgets.ScreenUtils;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.sylanex.core.wizard.ValidationContext;
import com.sylanex.core.wizard.Validator;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.options.ValueChooser;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Base class for pages that allow the user to select a value from a list of choices. The page can operate
 * in two modes:
 * <ul>
 *   <li>on a single snapshot where exactly one choice should be specified.
 *   <li>on two snapshots where two choices should be specified. The second chooser is only available
 *   for user selection if the option "Different" is chosen. Otherwise, the same value as the first choice is
 *   used.
 * </ul>
 * Subclasses must implement abstract methods in order to populate the choice components.
 */
public abstract class SnapshotChooserPage<E, I> extends ComparisonPage
{
  private static final String pageId = SnapshotChooserPage.class.getName();

  private static final String FIRST_KEY = "first";
  private static final String SECOND_KEY = "second";

  private boolean single;
  private ValueChooser<E> firstChooser;
  private ValueChooser<E> secondChooser;
  private JRadioButton sameAsFirst;
  private JRadioButton different;
  private ButtonGroup group;
  /**
   * This holds the first enabled chooser whose value could not be restored. While it is set,
   * validation fails, and only reset clears it.
   */
  private ValueChooser pendingChooser = null;

  /**
   * Creates a new instance of the page for a specific wizard.
   *
   * @param comparison the owning comparison.
   * @param single true in order to create a page for 1 value, false for 2 values.
   */
  protected SnapshotChooserPage(Comparison comparison, boolean single)
  {
    super(comparison, pageId);
    this.single = single;
    initialize();
  }

  /**
   * Returns the name of the items chosen on this page, in plural form if requested.
   */
  protected abstract String getItemName(boolean plural);

  /**
   * Returns a short name for the choice type handled by this page, to be used in descriptive text on this page.
   */
  protected abstract String getTypeName(boolean plural);

  /**
   * Returns the default "same value", i.e. the value that is used for the second snapshot if
   * "Same as first" is selected.
   */
  protected abstract E getSameValue();

  /**
   * @return a value to be used if an item from a previously selected snapshot does not exist in the current snapshot.
   */
  protected abstract E getFallbackValue();

  /**
   * Creates a choice component that can be used to make a choice.
   *
   * @return the choice component.
   */
  protected abstract ValueChooser<E> createChooser();

  /**
   * Finds the value that should be set on the given chooser for the given context.
   *
   * @param context a context depending on the implementation
   * @param c the chooser for which the value is searched
   * @return the value or null if not found
   */
  protected abstract E findValue(I context, ValueChooser<E> c);

  /**
   * Applies the specified property value to the chooser if the property value is valid for this type of chooser
   * and if it can be applied in case of a chooser where the selection depends on a specific snapshot or
   * object.
   */
  protected abstract boolean applyProperty(String value, ValueChooser<E> chooser);

  /**
   * Returns true if the selection is treated as the same for both snapshots regardless of the radio buttons.
   */
  protected abstract boolean isSelectionRequired();

  public E getFirstValue()
  {
    return firstChooser.getValue();
  }

  public E getSecondValue()
  {
    // With "Same as first", the value comes from getSameValue rather than the first chooser. It
    // can therefore differ from getFirstValue or be null.
    if (sameAsFirst.isSelected())
      return getSameValue();
    else
      return secondChooser.getValue();
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    // The two radio buttons only toggle whether the second chooser is enabled. All other events go
    // to the base class.
    if (source == different || source == sameAsFirst)
      updateChooserState();
    else
      super.actionPerformed(e);
  }

  @Override
  public void reset()
  {
    // This is cleared before the base reset so a missing-value error from an earlier run does not
    // outlive the reset.
    pendingChooser = null;
    super.reset();
  }

  @Override
  public String getLabel()
  {
    return TextUtils.capitalize(getItemName(false)) + " selection";
  }

  public void addParameters(List<CliOption> options)
  {
    // Single mode uses an empty key. For an item name "thread", the parameters are
    // "threadselection", or "firstthreadselection" and "secondthreadselection".
    if (single)
      options.add(createParameter(""));
    else
    {
      options.add(createParameter(FIRST_KEY));
      options.add(createParameter(SECOND_KEY));
    }
  }

  public boolean loadProperties(Properties props)
  {
    if (single)
    {
      // An absent property arrives as null, and applyProperty decides whether that is acceptable.
      String firstValue = props.getProperty(parameterName(""), null);
      if (!applyProperty(firstValue, getFirstChooser()))
        return false;
    }
    else
    {
      String firstValue = props.getProperty(parameterName(FIRST_KEY), null);
      String secondValue = props.getProperty(parameterName(SECOND_KEY), null);
      // "Different" is forced so the loaded second value is used instead of getSameValue. If the
      // first value fails, the second is not applied.
      different.setSelected(true);
      if (!applyProperty(firstValue, getFirstChooser()))
        return false;
      if (!applyProperty(secondValue, getSecondChooser()))
        return false;
    }
    return true;
  }

  protected boolean isSingle()
  {
    return single;
  }

  private CliOption createParameter(String key)
  {
    return new CliOption(parameterName(key), createDescription(key));
  }

  private String createDescription(String key)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Calculate the comparison for a specific ");
    buffer.append(getTypeName(false));
    buffer.append(".");
    // Only the second parameter gets the note about depending on the first.
    if (key.equals(SECOND_KEY))
    {
      buffer.append(" Only available if '");
      buffer.append(parameterName(FIRST_KEY));
      buffer.append("' is set. If empty, the same value as for '");
      buffer.append(parameterName(FIRST_KEY));
      buffer.append("' will be used.");
    }
    appendDescription(buffer);
    return buffer.toString();
  }

  /**
   * Subclasses can override this method in order to customize the parameter description. The StringBuffer
   * contains the pre-built description that can be continued. The default implementation does nothing.
   *
   * @param buffer a buffer that can be appended to
   */
  protected void appendDescription(StringBuffer buffer)
  {
  }

  private String parameterName(String key)
  {
    StringBuilder builder = new StringBuilder();
    builder.append(key);
    builder.append(getItemName(false));
    builder.append("selection");
    return builder.toString();
  }

  protected ValueChooser<E> getFirstChooser()
  {
    return firstChooser;
  }

  protected ValueChooser<E> getSecondChooser()
  {
    return secondChooser;
  }

  /**
   * Enables or disables the chooser controls on the wizard page.
   *
   * @param enabled new enabled state of the controls.
   */
  protected void setChoosersEnabled(boolean enabled)
  {
    sameAsFirst.setEnabled(enabled);
    different.setEnabled(enabled);
    firstChooser.getComponent().setEnabled(enabled);
    secondChooser.getComponent().setEnabled(enabled);
  }

  @Override
  protected Validator createValidator()
  {
    return new Validator(getName())
    {
      @Override
      public boolean validate(ValidationContext context)
      {
        // The check is run through EdtRunner.callAndWait and its result returned, because it
        // reads and changes Swing components.
        return EdtRunner.callOnEdt(() -> validateSelections(this, context));
      }
    };
  }

  protected boolean validateSelections(Validator validator, ValidationContext context)
  {
    String itemName = getItemName(false);
    // The checks run in order: first a value that could not be restored, then a same-file pair,
    // then a same-value lookup that failed. Only the first failure is reported.
    if (pendingChooser != null)
    {
      validator.setErrorMessage("The previously selected " + getItemName(true) + " could not be found. Please check your " +
          itemName + " selection.");
      validator.setErrorComponent(pendingChooser.getComponent());
      return false;
    }
    else if (!single && isSameSnapshotPair() && usesSameAsFirst())
    {
      // Comparing one file against itself with the same selection would be meaningless. The page
      // switches to "Different" but still fails so the user picks a second value.
      validator.setErrorMessage("When the first and second snapshot are the same file, "
                    + "the " + itemName + " selection must be different.");
      validator.setErrorComponent(secondChooser.getComponent());
      different.setSelected(true);
      onDifferentRequired();
      updateChooserState();
      return false;
    }
    else if (sameAsFirst.isEnabled() && sameAsFirst.isSelected() && getSameValue() == null)
    {
      // This is skipped while the radio buttons are disabled, for example after
      // setChoosersEnabled(false).
      validator.setErrorMessage("Your " + itemName + " selection could not be found in the second "
                    + "snapshot.");
      validator.setErrorComponent(sameAsFirst);
      return false;
    }
    else
    {
      return true;
    }
  }

  protected boolean isSameSnapshotPair()
  {
    // The cast requires the owning comparison to be a SnapshotComparison. The check is by
    // identity, as in SnapshotComparison.runComparison.
    SnapshotComparison wiz = (SnapshotComparison) getComparison();
    return wiz.getFirstSnapshot() == wiz.getSecondSnapshot();
  }

  public boolean usesSameAsFirst()
  {
    // When isSelectionRequired is true, this counts as "same" even if "Different" is selected.
    return sameAsFirst.isSelected() || isSelectionRequired();
  }

  protected void onDifferentRequired()
  {
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();

    firstChooser = createChooser();
    firstChooser.getComponent().setName("firstChooser");
    secondChooser = createChooser();
    secondChooser.getComponent().setName("secondChooser");
    // "Same as first" starts selected, so the second chooser is disabled once onActivated has run.
    sameAsFirst = new JRadioButton("Same as for first snapshot", true);
    different = new JRadioButton("Different " + getItemName(false) + ":");
    group = new ButtonGroup();
    group.add(sameAsFirst);
    group.add(different);
  }

  @Override
  protected void onActivated()
  {
    super.onActivated();
    updateChooserState();
  }

  @Override
  protected JPanel createPanel()
  {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap",
        "[][grow]", "[]para" + getExtraLayout() + " []unrel[][]0[]"));
    panel.add(new MultiLineLabel("Please choose the " +
        getTypeName(false) + " for the comparison:"), "growx, spanx");
    addExtraComponents(panel);
    if (!single)
    {
      panel.add(new JLabel("First snapshot:"), "gapleft " + getIndent());
      panel.add(firstChooser.getComponent(), "growx");
      panel.add(new JLabel("Second snapshot:"), "gapleft " + getIndent());
      panel.add(sameAsFirst, "growx");
      panel.add(different, "skip, growx");
      // "skip" keeps the chooser in the second column, indented under the "Different" button.
      panel.add(secondChooser.getComponent(), "skip, growx, gapleft " + INDENT);
    }
    else
    {
      panel.add(firstChooser.getComponent(), "spanx, growx, gapleft " + INDENT);
    }
    return panel;
  }

  protected int getIndent()
  {
    return 0;
  }

  protected String getExtraLayout()
  {
    return "";
  }

  protected void addExtraComponents(JPanel panel)
  {
  }

  @Override
  protected void addListeners()
  {
    super.addListeners();
    different.addActionListener(this);
    sameAsFirst.addActionListener(this);
  }

  @Override
  protected String getTitle()
  {
    return "Choose the " + getItemName(true) + " that should be compared";
  }

  protected void updateChooserState()
  {
    // The second chooser is enabled only for "Different". A disabled second chooser therefore
    // never becomes pendingChooser in reloadChooser.
    secondChooser.getComponent().setEnabled(different.isSelected());
  }

  /**
   * Sets the value of the first chooser from the given context.
   *
   * @param context a context object that is used to find the value
   */
  public void reloadFirst(final I context)
  {
    reloadChooser(context, firstChooser);
  }

  /**
   * Sets the value of the second chooser from the given context.
   *
   * @param context a context object that is used to find the value
   */
  public void reloadSecond(final I context)
  {
    reloadChooser(context, secondChooser);
  }

  private void reloadChooser(final I context, final ValueChooser<E> chooser)
  {
    // The value is set later, so it and pendingChooser may not be updated when reloadFirst or
    // reloadSecond returns.
    SwingLafUtils.runLater(new Runnable()
    {
      @Override
      public void run()
      {
        E value = findValue(context, chooser);
        if (value != null)
          chooser.setValue(value);
        else
        {
          // The fallback still gives the chooser a value, but validation stays blocked until
          // reset.
          chooser.setValue(getFallbackValue());

          // remember the first enabled chooser whose value could not be found so that validation reports it
          if (chooser.getComponent().isEnabled())
          {
            // Only the first failing chooser is kept, so the error points at it.
            if (pendingChooser == null)
              pendingChooser = chooser;
          }
        }
      }
    });
  }
}
