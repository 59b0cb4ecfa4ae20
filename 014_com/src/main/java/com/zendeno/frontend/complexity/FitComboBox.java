/*
 * Shows a set of fit results in a combo box, ordered from highest to lowest R², and marks one of
 * them as the best fit. setFits stores the best result and builds a fresh model. The renderer
 * compares each row with that stored result by identity to append the best marker, and
 * selectFitByName uses it for the name "best". Other names are turned into a FitType and matched
 * against the items in the current model.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.ComboBoxBase;
import com.welneria.framework.gui.quicksearch.StyledListCellRenderer2;
import com.jidesoft.swing.StyledLabelBuilder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

public class FitComboBox extends ComboBoxBase<FitResult> {
    public static final String FITS_NAME = "fits";

    /**
     * Prints R² with at most three fraction digits.
     */
    public static final NumberFormat FORMAT = new DecimalFormat("#.###");
    public static final String BEST_NAME = "best";

    /**
     * Set on each setFits call and compared by identity, so it must be the same instance that was
     * passed among the fits.
     */
    private FitResult bestFit;

    public FitComboBox() {
        setRenderer(new FitRenderer());
        setName(FITS_NAME);
    }

    public void setFits(Collection<FitResult> fits) {
        // Even without a best result, DefaultComboBoxModel selects the first element added, which
        // is the one with the highest R².
        setFits(fits, null);
    }

    public void setFits(Collection<FitResult> fits, FitResult best) {
        List<FitResult> sorted = sortedFits(fits);

        bestFit = best;

        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (FitResult r : sorted) {
            model.addElement(r);
            // Identity check: a best result that is not one of the given instances is never
            // selected, and the first element stays selected.
            if (best == r)
                model.setSelectedItem(r);
        }
        setModel(model);
    }

    private List<FitResult> sortedFits(Collection<FitResult> fits) {
        List<FitResult> sorted = new ArrayList<FitResult>(fits);
        Collections.sort(sorted, new Comparator<FitResult>() {
            public int compare(FitResult r1, FitResult r2) {
                // The arguments are swapped to sort in descending order; Double.compare ranks NaN
                // above every number, so NaN scores sort first.
                return Double.compare(r2.getRSquared(), r1.getRSquared());
            }
        });
        return sorted;
    }

    public void clearFits() {
        removeAllItems();
        setEnabled(false);
    }

    public FitResult getSelectedFit() {
        return (FitResult) getSelectedItem();
    }

    /**
     * Selects the fit result with the specified name, either "best" or the key of a fit type.
     *
     * @param name the name of the fit, either "best" or the key of a fit type.
     * @return <code>true</code> if the desired result could be selected,
     * <code>false</code> if not.
     */
    public boolean selectFitByName(String name) {
        // "best" is checked before the key lookup, so that name always means the stored best
        // result.
        if (BEST_NAME.equals(name)) {
            if (bestFit == null) {
                System.err.println("No best fist was found");
                return false;
            }
            setSelectedItem(bestFit);
        }
        else {
            FitType type = FitType.fromKey(name);
            if (type == null) {
                System.err.println("Could not find fit with name \"" + name + "\"");
                return false;
            }
            // Searches the items in the model rather than any fit map, so only results shown in
            // the box can be selected.
            FitResult fit = findFit(type);
            if (fit == null) {
                System.err.println("No fit result for fit \"" + name + "\" was found");
                return false;
            }
            setSelectedItem(fit);
        }
        return true;
    }

    private FitResult findFit(FitType type) {
        int itemCount = getItemCount();
        for (int i = 0; i < itemCount; i++) {
            FitResult itemAt = getItemAt(i);
            // Returns the first item of that type; the items are in R² order.
            if (itemAt.getType() == type)
                return itemAt;
        }
        return null;
    }

    private class FitRenderer extends StyledListCellRenderer2 {
        @Override
        protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            clearStyleRanges();
            // A null value, such as an empty selection, shows placeholder text.
            if (value == null) {
                setText("Calculating fits ...");
            }
            else {
                FitResult fit = (FitResult) value;
                StringBuilder builder = new StringBuilder();
                FitType type = fit.getType();
                if (type == null) {
                    // no fit has been calculated because there are less than 3 data points
                    builder.append("No fits calculated because there are less than 3 data points");
                }
                else {
                    builder.append(type);
                    // JIDE styled-text markup: the R² part is drawn with a foreground color, and
                    // the best marker below is bold.
                    builder.append(" {(R:f:(128,128,128)}{2:sp,f:(128,128,128)}{=");
                    builder.append(FORMAT.format(fit.getRSquared()));
                    builder.append("):f:(128,128,128)}");
                    // Identity comparison with the result stored by setFits.
                    if (fit == bestFit) {
                        builder.append(" {[best fit]:b}");
                    }
                }
                StyledLabelBuilder.setStyledText(this, builder.toString());
            }
        }
    }
}
