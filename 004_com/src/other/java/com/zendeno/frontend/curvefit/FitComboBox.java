/*
 * Lists one method's curve fits in a combo box ordered by R squared, highest first, and renders
 * each entry with its R squared value. It remembers the best fit, which it highlights and uses
 * when best is selected by name. ComplexityView fills it with setResults after fitting and empties
 * and disables it with clearFits while fitting runs.
 */
package com.zendeno.frontend.curvefit;

import com.welneria.framework.gui.TypedComboBox;
import com.welneria.framework.gui.renderers.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendMessages;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

public class FitComboBox extends TypedComboBox<FitResult> {
    public static final String FITS_NAME = "fits";
    /**
     * Shows at most three decimals, so 0.98765 is shown as 0.988.
     */
    public static final NumberFormat FORMAT = new DecimalFormat("#.###");
    public static final String BEST_NAME = "best";
    /**
     * Best result of the current list, matched by identity in setResults and the renderer; setFits
     * sets it to null.
     */
    private FitResult bestFit;

    public FitComboBox() {
        this.setRenderer(new FitRenderer());
        this.setName("fits");
    }

    public void setFits(final Collection<FitResult> results) {
        this.setResults(results, (FitResult)null);
    }

    /**
     * Replaces the whole model. The new model selects the first element added, which has the
     * highest R squared, and best overrides that choice when the same object is in the list.
     */
    public void setResults(final Collection<FitResult> results, final FitResult best) {
        final List sorted = this.sortByFit(results);
        this.bestFit = best;
        final DefaultComboBoxModel model = new DefaultComboBoxModel();
        Iterator iterator = sorted.iterator();

        while(iterator.hasNext()) {
            final FitResult result = (FitResult)iterator.next();
            model.addElement(result);
            if (best == result) {
                model.setSelectedItem(result);
            }
        }

        this.setModel(model);
    }

    /**
     * Sorts a new list by R squared in descending order, so 0.98 comes before 0.91.
     */
    private List<FitResult> sortByFit(final Collection<FitResult> results) {
        final List<FitResult> sorted = new ArrayList<>(results);
        sorted.sort((first, second) -> {
            return Double.compare(second.getRSquared(), first.getRSquared());
        });
        return sorted;
    }

    /**
     * Leaves the box empty and disabled until showFitResult refills it.
     */
    public void clearFits() {
        this.removeAllItems();
        this.setEnabled(false);
    }

    public FitResult getSelectedFit() {
        return (FitResult)this.getSelectedItem();
    }

    /**
     * Selects best, or the first entry of the named fit type. It prints a message to standard
     * error and returns false when there is no best fit, the name is unknown or no entry has that
     * type.
     */
    public boolean selectFit(final String fitName) {
        FitResult result;
        if ("best".equals(fitName)) {
            if (this.bestFit == null) {
                System.err.println(FrontendMessages.getMessage("no.best.fit.found.console"));
                return false;
            }

            this.setSelectedItem(this.bestFit);
        } else {
            final FitType type = FitType.fromKey(fitName);
            if (type == null) {
                System.err.println(FrontendMessages.getMessage("fit.with.name.0.not.found.console", new Object[]{fitName}));
                return false;
            }

            result = this.findFitOfType(type);
            if (result == null) {
                System.err.println(FrontendMessages.getMessage("no.fit.result.found.for.0.console", new Object[]{fitName}));
                return false;
            }

            this.setSelectedItem(result);
        }

        return true;
    }

    private FitResult findFitOfType(final FitType type) {
        int itemCount = this.getItemCount();

        for(int i = 0; i < itemCount; ++i) {
            final FitResult item = (FitResult)this.getItemAt(i);
            if (item.getType() == type) {
                return item;
            }
        }

        return null;
    }

    private class FitRenderer extends StyledListRenderer {
        @Override
        protected void customizeStyledLabel(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            this.clearStyleRanges();
            // An empty box renders null, which is shown as calculating while the fits are
            // computed.
            if (value == null) {
                this.setText(FrontendMessages.getMessage("calculating.fits.label"));
            } else {
                final FitResult result = (FitResult)value;
                final StringBuilder builder = new StringBuilder();
                final FitType type = result.getType();
                if (type == null) {
                    // The argument 3 equals the minimum point count that ComplexityView needs
                    // before it fits.
                    builder.append(FrontendMessages.getMessage("no.fits.calculated.label", 3));
                } else {
                    builder.append(type);
                    // Styled label markup: after the type comes a gray (R² = value) with a
                    // superscript 2, followed by a bold best marker for the best fit.
                    builder.append(" {(R:f:(128,128,128)}{2:sp,f:(128,128,128)}{=");
                    builder.append(FitComboBox.FORMAT.format(result.getRSquared()));
                    builder.append("):f:(128,128,128)}");
                    if (result == FitComboBox.this.bestFit) {
                        builder.append(" {[").append(FrontendMessages.getMessage("best.fit.label")).append("]:b}");
                    }
                }

                StyledLabelBuilder.setStyledText(this, builder.toString());
            }
        }
    }
}
