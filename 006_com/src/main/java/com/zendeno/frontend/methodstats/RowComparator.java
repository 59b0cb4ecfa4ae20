/*
 * Orders statistics rows for the table by the model's current sort column, with every numeric
 * column measured in the model's current thread state. Column 0 compares method names in natural
 * string order. Columns 1 to 8 compare time, total, mean, median, minimum, maximum, standard
 * deviation and relative spread with the arguments swapped, so the larger value comes first. The
 * model's descending flag then reverses whichever order results.
 */
package com.zendeno.frontend.methodstats;

import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.model.ThreadSampleSeries;

import java.util.Comparator;

class RowComparator implements Comparator {
    final MethodStatisticsTableModel table;

    RowComparator(MethodStatisticsTableModel model) {
        table = model;
    }

    @Override
    public int compare(Object a, Object b) {
        ThreadSampleSeries series1 = (ThreadSampleSeries) a;
        ThreadSampleSeries series2 = (ThreadSampleSeries) b;
        int result = 0;
        // A sort column outside 0 to 8 leaves result at 0, so every pair compares as equal.
        switch (table.getSortColumn()) {
            case 0: {
                result = table.getMethodName(series1).compareTo(
                        table.getMethodName(series2));
                break;
            }
            case 1: {
                ThreadState state = table.currentState();
                long time1 = series1.getTimeIn(state);
                long time2 = series2.getTimeIn(state);
                // The arguments are swapped: with times 5 and 9, compareLongs(9, 5) returns 1, so
                // the row with 5 sorts after the row with 9.
                result = compareLongs(time2, time1);
                break;
            }
            case 2: {
                ThreadState state = table.currentState();
                long total1 = series1.getTotal(state);
                long total2 = series2.getTotal(state);
                result = compareLongs(total2, total1);
                break;
            }
            case 3: {
                ThreadState state = table.currentState();
                double mean1 = series1.getMean(state);
                double mean2 = series2.getMean(state);
                result = compareDoubles(mean2, mean1);
                break;
            }
            case 4: {
                ThreadState state = table.currentState();
                double median1 = series1.getMedian(state);
                double median2 = series2.getMedian(state);
                result = compareDoubles(median2, median1);
                break;
            }
            case 5: {
                ThreadState state = table.currentState();
                double min1 = series1.getMin(state);
                double min2 = series2.getMin(state);
                result = compareDoubles(min2, min1);
                break;
            }
            case 6: {
                ThreadState state = table.currentState();
                double max1 = series1.getMax(state);
                double max2 = series2.getMax(state);
                result = compareDoubles(max2, max1);
                break;
            }
            case 7: {
                ThreadState state = table.currentState();
                double stddev1 = series1.getStdDev(state);
                double stddev2 = series2.getStdDev(state);
                result = compareDoubles(stddev2, stddev1);
                break;
            }
            case 8: {
                ThreadState state = table.currentState();
                double spread1 = series1.getRelativeSpread(state);
                double spread2 = series2.getRelativeSpread(state);
                result = compareDoubles(spread2, spread1);
                break;
            }
        }
        // Multiplying by -1 reverses the order chosen above, the name order of column 0 included.
        return result * (table.isSortDescending() ? -1 : 1);
    }

    @Override
    public boolean equals(Object obj) {
        // Identity equality: two comparators over the same model are not treated as equal.
        return obj == this;
    }

    private int compareLongs(long a, long b) {
        if (a < b) {
            return -1;
        } else if (a > b) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * A NaN on either side fails both tests and compares as 0, that is, equal to every value.
     */
    private int compareDoubles(double a, double b) {
        if (a < b) {
            return -1;
        } else if (a > b) {
            return 1;
        } else {
            return 0;
        }
    }

}
