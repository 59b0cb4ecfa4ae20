/*
 * Turns long measurements into display text appended to a caller's StringBuilder. Count and sample
 * measures become plain formatted numbers; others go through their unit set, split over every step
 * when the unit is the set's base unit, or shown in one step picked by magnitude or by the
 * requested unit. Further helpers add percentage ratios, signed values, value pairs for diff
 * modes, event counts and averages. appendValue returns the unit actually used, or null for
 * counts.
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.util.NumberFormatter;
import com.zendeno.core.values.ValueOptions;
import com.zendeno.core.values.units.DiffMode;
import com.zendeno.core.values.units.TimeUnit;
import com.zendeno.core.values.units.Unit;
import com.zendeno.core.values.units.UnitSet;
import com.zendeno.core.values.units.UnitStep;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.filter.measure.MeasureType;

import java.util.List;

public class ValueFormatter
{
   /**
    * With a scalable unit, a step with factor f is chosen only once the magnitude exceeds
    * precision times f.
    */
   private static final int DEFAULT_PRECISION = 100;

   public static String format(long value, MeasureType type, Unit unit)
   {
      StringBuilder buffer = new StringBuilder();
      appendValue(buffer, value, type, unit);
      return buffer.toString();
   }

   public static Unit appendValue(StringBuilder buffer, long value, MeasureType type, Unit unit)
   {
      return appendValue(buffer, value, type, unit, false);
   }

   public static Unit appendValue(StringBuilder buffer, long value, MeasureType type, Unit unit, boolean trend)
   {
      return appendValue(buffer, value, type, unit, trend, DEFAULT_PRECISION);
   }

   public static Unit appendValue(StringBuilder buffer, long value, MeasureType type, Unit unit, boolean trend, int precision)
   {
      if (type == MeasureType.COUNT || type == MeasureType.SAMPLES)
      {
         buffer.append(NumberFormatter.format(value));
         return null;
      }
      else
      {
         // A missing unit falls back to the dimension's default; if that is null too, an
         // AssertionError names the type.
         if (unit == null) unit = type.getDimension().getDefaultUnit();
         if (unit != null) return appendUnitValue(buffer, value, unit, trend, precision);
         throw new AssertionError(type);
      }
   }

   private static Unit appendUnitValue(StringBuilder buffer, long value, Unit unit, boolean trend, long precision)
   {
      UnitSet unitSet = unit.getUnitSet();
      Unit innermostUnit = unitSet.getBaseUnit();
      if (unit == innermostUnit)
      {
         appendDuration(buffer, value, unitSet.getSteps());
         return innermostUnit;
      }
      else
      {
         return appendUnitsWithRemainder(buffer, value, unitSet.getSteps(), unit, precision, trend);
      }
   }

   // writes the value split over all units, starting with the largest unit that is not zero
   private static void appendDuration(StringBuilder buffer, long value, List<? extends UnitStep> unitList)
   {
      // Works on the magnitude; appendSigned writes the minus on every part, e.g. -90 over factors
      // 60 and 1 gives "-1<suffix> -30<suffix>".
      long remainder = Math.abs(value);
      boolean addedUnit = false;
      UnitStep lastUnit = unitList.get(unitList.size() - 1);
      for (UnitStep unit : unitList)
      {
         long unitFactor = unit.getFactor();
         // Once one part is written, every later step is written even when zero, and the last step
         // is always written, so 0 still prints "0" with the last suffix.
         if (addedUnit || remainder >= unitFactor || unit == lastUnit)
         {
            if (addedUnit) buffer.append(' ');
            long absoluteValue = remainder / unitFactor;
            appendSigned(buffer, absoluteValue, value);
            buffer.append(unit.getSuffix());

            addedUnit = true;
            remainder -= absoluteValue * unitFactor;
         }
      }
   }

   // writes the value in a single unit, either the requested one or the first one that is large enough
   private static Unit appendUnitsWithRemainder(StringBuilder buffer, long value, List<? extends UnitStep> unitList, Unit unit, long precision, boolean trend)
   {
      long floorValue = Math.abs(value);
      // Trend output or a non-scalable unit turns off the magnitude rule, leaving only a factor-1
      // step or the step whose unit equals the requested one.
      boolean smallestUnit = (unit == null || unit.isScalable()) && !trend;
      for (UnitStep step : unitList)
      {
         long factor = step.getFactor();
         Unit nextUnit = step.getUnit();
         // The first step in list order that has factor 1, passes the magnitude rule, or matches
         // the requested unit is used; with precision 100, a value of 250000 passes a factor-1000
         // step and prints 250.
         if (factor != 1 && (!smallestUnit || floorValue <= precision * factor) &&
               (nextUnit == null || unit != nextUnit)) continue;
         appendSigned(buffer, value / factor, value);
         buffer.append(step.getSuffix());

         return nextUnit;
      }
      // Reached only when no step in the list meets any of the rules above.
      throw new IllegalStateException();
   }

   /**
    * A minus is added only when the value is negative but the part is not, as with magnitudes from
    * appendDuration or a quotient truncated to zero, e.g. -5 / 1000 prints "-0".
    */
   private static void appendSigned(StringBuilder buffer, long floorValue, long value)
   {
      if (value < 0 && floorValue >= 0) buffer.append('-');
      buffer.append(NumberFormatter.format(floorValue));
   }

   public static void appendChange(StringBuilder buffer, long value1, long value2, boolean parentheses)
   {
      appendChange(buffer, value1, value2, parentheses, 0);
   }

   public static void appendChange(StringBuilder buffer, long value1, long value2, boolean parentheses, int fractionDigits)
   {
      double changeValue;
      // Both zero gives 0, only value1 zero gives infinity; otherwise the ratio value2 / value1 is
      // computed in float precision before widening.
      if (value1 == 0 && value2 == 0) changeValue = 0;
      else if (value1 == 0) changeValue = Double.POSITIVE_INFINITY;
      else changeValue = 1f * value2 / value1;

      if (parentheses) buffer.append(" (");

      // Zero gets a plus-minus sign and positives a plus; negatives carry their own sign from the
      // number.
      if (changeValue == 0) buffer.append('\u00b1');
      else if (changeValue > 0) buffer.append('+');

      if (Double.isInfinite(changeValue)) buffer.append("Inf");
      else if (changeValue == 0) buffer.append(0);
      else
      {
         double factor = pow10(fractionDigits);
         // Scales the ratio to percent rounded to fractionDigits decimals, e.g. value1 4, value2
         // 1, no digits: 0.25 becomes "+25.0 %".
         changeValue = Math.round(100 * factor * changeValue) / factor;
         // Math.round returns a long, so a small negative ratio rounds to an unsigned 0.0; the
         // minus is restored here when value2 is negative.
         if (changeValue == 0 && value2 < 0) buffer.append('-');
         buffer.append(changeValue);
      }
      buffer.append(" %");

      if (parentheses) buffer.append(")");
   }

   private static double pow10(int fractionDigits)
   {
      int factor = 1;
      for (int i = 0; i < fractionDigits; i++)
         factor *= 10;
      return factor;
   }

   public static void appendPair(StringBuilder buffer, long value1, long value2, DiffMode mode, MeasureType type, Unit unit)
   {
      // The arguments to appendChange are swapped, so the percentage shown is value1 / value2;
      // VALUES puts the value first and the percentage in parentheses, other modes the reverse.
      if (mode == DiffMode.VALUES)
      {
         appendSignedValue(buffer, value1, false, type, unit);
         appendChange(buffer, value2, value1, true);
      }
      else
      {
         appendChange(buffer, value2, value1, false);
         appendSignedValue(buffer, value1, true, type, unit);
      }
   }

   public static void appendSignedValue(StringBuilder buffer, long value, boolean parentheses, MeasureType type, Unit unit)
   {
      if (parentheses) buffer.append(" (");
      // Only positives get an explicit plus; negatives take their sign from appendValue and zero
      // gets none.
      if (value > 0) buffer.append("+");
      appendValue(buffer, value, type, unit);
      if (parentheses) buffer.append(")");
   }

   public static void appendEvents(StringBuilder buffer, long events)
   {
      buffer.append(events);
      buffer.append(' ');
      buffer.append(FrontendMessages.getMessage("events.abbreviation"));
   }

   public static void appendEstimatedTotal(StringBuilder buffer)
   {
      buffer.append(" est. total");
   }

   public static void appendAverageTime(long totalValue, int numValues, StringBuilder buffer, ValueOptions combinedOptions, TimeUnit unit)
   {
      appendValue(buffer, totalValue, MeasureType.TIME, unit);
      // The average uses integer division and is skipped when numValues is zero; the trailing
      // space is always written.
      if (combinedOptions.isShowAverage() && numValues > 0)
      {
         buffer.append(" [");
         appendValue(buffer, totalValue / numValues, MeasureType.TIME, unit);
         buffer.append(']');
      }
      buffer.append(' ');
   }
}
