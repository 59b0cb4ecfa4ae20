/*
 * Drop-down of curve fit results for one series, ordered from highest to lowest R squared, with
 * one fit optionally marked best. setFits replaces the whole model and records the best fit,
 * clearFits empties and disables the box while fits are computed, and selectFit picks an entry by
 * the name best or by a fit type name. The renderer draws each entry as its type with a grey R
 * squared suffix and a bold best tag.
 */
package com.zendeno.frontend.complexity;

import com.welneria.framework.gui.TypedComboBox;
import com.welneria.framework.gui.renderer.StyledListRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.views.advanced.Messages;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

public class FitComboBox extends TypedComboBox<CurveFit>
{
  public static final String FITS_NAME = "fits";
  /**
   * Up to three decimals with trailing zeros dropped: 12.34567 shows as 12.346, 1.0 as 1.
   */
  public static final NumberFormat NUMBER_FORMAT = new DecimalFormat("#.###");
  
  public static final String BEST_NAME = "best";
  /**
   * Best fit from the latest two-argument setFits; the one-argument form sets it to null, so best
   * then cannot be selected.
   */
  private CurveFit bestFit;

  public FitComboBox()
  {
    setRenderer(new FitRenderer());
    setName("fits");
  }

  public void setFits(Collection<CurveFit> paramCollection)
  {
    setFits(paramCollection, null);
  }

  public void setFits(Collection<CurveFit> paramCollection, CurveFit paramCurveFit)
  {
    // The best fit is selected by identity; if it is null or not in the list, the model's own
    // default applies, which selects the first added entry, the one with the highest R squared.
    List localList = sortedFits(paramCollection);
    this.bestFit = paramCurveFit;

    DefaultComboBoxModel localDefaultComboBoxModel = new DefaultComboBoxModel<>();
    for (CurveFit localCurveFit : (List<CurveFit>) localList) {
      localDefaultComboBoxModel.addElement(localCurveFit);
      if (paramCurveFit == localCurveFit) localDefaultComboBoxModel.setSelectedItem(localCurveFit);
    }
    setModel(localDefaultComboBoxModel);
  }

  // sorted by descending R squared
  private List<CurveFit> sortedFits(Collection<CurveFit> paramCollection) {
    List fits = new ArrayList<>(paramCollection);
    // Comparing the second fit's R squared with the first's gives descending order, e.g. 0.97
    // before 0.85.
    fits.sort((Comparator<CurveFit>) (paramCurveFit1, paramCurveFit2) -> Double.compare(paramCurveFit2.getRSquared(), paramCurveFit1.getRSquared()));
    return fits;
  }

  public void clearFits() {
    // With no items the selection is null, which the renderer shows as the calculating text;
    // applyFits in the view enables the box again.
    removeAllItems();
    setEnabled(false);
  }

  public CurveFit getSelectedFit() {
    return (CurveFit)getSelectedItem();
  }

  public boolean selectFit(String paramString) {
    // best resolves to the recorded best fit; any other string must name a fit type that also has
    // an entry in the box. Each failure is reported on standard error and returns false.
    if ("best".equals(paramString)) {
      if (this.bestFit == null) {
        System.err.println(Messages.get("no.best.fit.found.console"));
        return false;
      }
      setSelectedItem(this.bestFit);
    } else {
      FitType localFitType = FitType.fromName(paramString);
      if (localFitType == null) {
        System.err.println(Messages.get("fit.with.name.0.not.found.console", new Object[] { paramString }));

        return false;
      }
      CurveFit localCurveFit = findFit(localFitType);
      if (localCurveFit == null) {
        System.err.println(Messages.get("no.fit.result.found.for.0.console", new Object[] { paramString }));

        return false;
      }
      setSelectedItem(localCurveFit);
    }
    return true;
  }

  private CurveFit findFit(FitType paramFitType) {
    int i = getItemCount();
    for (int j = 0; j < i; j++) {
      CurveFit localCurveFit = (CurveFit)getItemAt(j);
      // Types are compared by identity; the first entry of that type is returned.
      if (localCurveFit.getType() == paramFitType) return localCurveFit;
    }

    return null;
  }

  private class FitRenderer extends StyledListRenderer {
    protected void customizeStyledLabel(JList paramJList, Object paramObject, int paramInt, boolean paramBoolean1, boolean paramBoolean2) {
      clearStyleRanges();

      // A null value, as with an empty box, shows the calculating text.
      if (paramObject == null) {
        setText(Messages.get("calculating.fits.label"));
      } else {
        CurveFit localCurveFit = (CurveFit)paramObject;
        StringBuilder localStringBuilder = new StringBuilder();
        FitType localFitType = localCurveFit.getType();
        if (localFitType == null) {
          // A fit without a type shows the no-fits text with 3, the minimum point count updateFit
          // requires before computing fits.
          localStringBuilder.append(Messages.get("no.fits.calculated.label", Integer.valueOf(3)));
        } else {
          localStringBuilder.append(localFitType);
          // Styled-label markup: R in grey, 2 as a grey superscript, then =value) in grey, giving
          // a suffix like (R²=0.95).
          localStringBuilder.append(" {(R:f:(128,128,128)}{2:sp,f:(128,128,128)}{=");
          localStringBuilder.append(FitComboBox.NUMBER_FORMAT.format(localCurveFit.getRSquared()));

          localStringBuilder.append("):f:(128,128,128)}");
          // The best tag is added only for the exact instance recorded by setFits.
          if (localCurveFit == FitComboBox.this.bestFit) {
            localStringBuilder.append(" {[").append(Messages.get("best.fit.label")).append("]:b}");
          }
        }
        StyledLabelBuilder.setStyledText(this, localStringBuilder.toString());
      }
    }
  }
}
