/*
 * Places one-dimensional bars, each running from a start to an end coordinate, at levels above and
 * below a line so that bars whose ranges overlap keep their required spacing. Callers register
 * items one by one or by cluster, then call layout, which merges each cluster into one bar, sorts
 * all bars and builds two stepwise envelopes: upperChain from rightSource, and lowerChain from the
 * negated values of leftSource. placeBar puts a bar at the lowest level that clears every envelope
 * segment under it and splices the bar into that envelope, so later bars stack on earlier ones.
 * Bars of type 3 go below the line through a mirrored pass and all other bars go above it. Results
 * are read back by key through lookup, with collapsed bars reporting fallbackValue, while maxShift
 * gathers how far bars and envelopes exceed their limits.
 */
package app.bus.router;

import app.geom.Breakpoint;
import app.geom.Interval;
import app.linked.ChainList;
import app.linked.ListCell;
import graph.transform.NumberUtil;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances are reused: clear empties the per-run collections, while the grid, comparator,
 * sources, limits and collapse settings persist.
 */
class SpanPacker {
    /**
     * Maps each item key to its Diagram; after groupsToBars it also maps each group's ChainList to
     * that group's merged bar.
     */
    private Map entries;
    /**
     * Bars of type 3, which layout copies into fixedBars for placement below the line.
     */
    private List fixedList;
    /**
     * Bars of every other type, placed against the upper envelope.
     */
    private List floatingList;
    /**
     * Highest bar level placed so far; clear sets it to -1, so hasPlacement reports false until
     * some bar lands above zero.
     */
    private double extent;
    /**
     * With the defaults of these two limits, the envelope padding segments sit at
     * -Double.MAX_VALUE in their chain's coordinates, so they never raise a bar; only maxLimit has
     * a setter.
     */
    private double maxLimit = -Double.MAX_VALUE;
    private double minLimit = Double.MAX_VALUE;
    private double defaultSpacing = 10.0;
    /**
     * Cluster object to the ChainList of that cluster's member bars.
     */
    private Map groupsByKey = new HashMap();
    /**
     * The same cluster lists in creation order; groupsToBars walks this list from the end.
     */
    private List groups = new ArrayList();
    /**
     * Grouped item key to its cluster's list, so lookup can reach the merged bar.
     */
    private Map groupKeys = new HashMap();
    /**
     * Every registered key; grouped member keys are added only when groupsToBars runs.
     */
    private Set keys = new HashSet();
    /**
     * Supplies the breakpoints of the lower envelope, whose values are stored negated.
     */
    private Interval leftSource;
    private Interval rightSource;
    /**
     * Reported by getPosition for bars whose position was set to NaN.
     */
    private double fallbackValue;
    private double initialSpacing = 10.0;
    private boolean collapseSmall = true;
    /**
     * Distance within which a neighbouring segment with opposite mobility makes placeBar also
     * consider the segment beyond it.
     */
    private double minGap = 1.0;
    /**
     * Bars whose span is shorter than this are collapsed while collapseSmall is set.
     */
    private double collapseThreshold = 0.5;
    /**
     * Largest excess found so far, either of a bar level over its maximum level or of required
     * spacing over the gap between the two envelopes.
     */
    private double maxShift;
    /**
     * Passed to every segment buildEnvelopes creates, in the argument slot where placeBar passes a
     * bar's spacing.
     */
    private double offset;
    private Comparator comparator;
    /**
     * When positive, placeBar rounds levels up to gridOrigin plus a whole number of steps; zero or
     * less disables snapping.
     */
    private double gridStep;
    private double gridOrigin;
    private static final boolean DEBUG = false;
    /**
     * Built in layout around comparator; it orders both bar arrays.
     */
    private Comparator sortComparator;
    /**
     * Sorted copies of fixedList and floatingList; these arrays are the placement order.
     */
    private Diagram[] fixedBars;
    private Diagram[] floatingBars;
    /**
     * Lower envelope, kept in negated coordinates so placeBar can stack upward on both chains.
     */
    private ChainList lowerChain;
    private ChainList upperChain;
    /**
     * Smallest start and largest end over all bars; the envelope padding segments are placed at
     * these two positions.
     */
    private double minStart;
    private double maxEnd;

    public double getGridStep() {
        return this.gridStep;
    }

    public void setGridStep(double gridStep) {
        this.gridStep = gridStep;
    }

    public double getGridOrigin() {
        return this.gridOrigin;
    }

    public void setGridOrigin(double gridOrigin) {
        this.gridOrigin = gridOrigin;
    }

    public SpanPacker() {
        this.entries = new HashMap(11);
        this.fixedList = new ArrayList(62);
        this.floatingList = new ArrayList(62);
    }

    public Comparator getComparator() {
        return this.comparator;
    }

    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    /**
     * Gives the level of the upper padding segments and of unbounded rightSource values; it takes
     * effect only when buildEnvelopes next runs.
     */
    void setMaxLimit(double maxLimit) {
        this.maxLimit = maxLimit;
    }

    /**
     * Envelopes and sorted arrays are not rebuilt here, so layout must run again before any new
     * placement.
     */
    public void clear() {
        this.maxShift = 0.0;
        this.keys.clear();
        this.groupKeys.clear();
        this.groups.clear();
        this.groupsByKey.clear();
        this.entries.clear();
        this.fixedList.clear();
        this.floatingList.clear();
        this.offset = 0.0;
        this.extent = -1.0;
    }

    public void setFallbackValue(double fallbackValue) {
        this.fallbackValue = fallbackValue;
    }

    public double getFallbackValue() {
        return this.fallbackValue;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public double getOffset() {
        return this.offset;
    }

    public void setLeftSource(Interval leftSource) {
        this.leftSource = leftSource;
    }

    public void setRightSource(Interval rightSource) {
        this.rightSource = rightSource;
    }

    public Interval getLeftSource() {
        return this.leftSource;
    }

    public Interval getRightSource() {
        return this.rightSource;
    }

    /**
     * Passes 0 as the bar width and the default spacing of 10, with x and width as the two ends
     * and the flags as their mobility.
     */
    public void addItem(Object key, double x, boolean leftMobile, double width, boolean rightMobile) {
        this.addItemWithRange(key, 0.0D, this.defaultSpacing, x, leftMobile, width, rightMobile);
    }

    /**
     * The flag marks the bar for placeAllBarsBalanced, which centres flagged bars between the
     * upper and lower envelopes.
     */
    public Diagram addItemWithFlag(Object key, double x, double spacing, double width, boolean leftMobile, double rightSpacing, boolean rightMobile, boolean flag) {
        Diagram b = this.addItemWithRange(key, x, spacing, width, leftMobile, rightSpacing, rightMobile);
        b.setFlag(flag);
        return b;
    }

    /**
     * Going by how groupsToBars calls create, x fills the width slot, spacing the spacing slot,
     * and width and rightSpacing the start and end slots.
     */
    public Diagram addItemWithRange(Object key, double x, double spacing, double width, boolean leftMobile, double rightSpacing, boolean rightMobile) {
        boolean dbg = FixedGroupingState.debugMode;
        Diagram b;
        // Reversed ends are swapped together with their mobility flags so the bar runs from the
        // lower to the higher coordinate; ends 30 and 10 give a bar from 10 to 30 whose flags
        // trade places.
        if (width > rightSpacing) {
            b = Diagram.create(key, x, spacing, rightSpacing, rightMobile, width, leftMobile);
            if (dbg) {
                b = Diagram.create(key, x, spacing, width, leftMobile, rightSpacing, rightMobile);
            }
        } else {
            b = Diagram.create(key, x, spacing, width, leftMobile, rightSpacing, rightMobile);
        }

        // A second registration under the same key replaces the map entry, but the earlier bar
        // stays in its list and is still placed.
        this.entries.put(key, b);
        // Type 3 is the code this class treats as having neither end mobile, as the type tests in
        // groupsToBars and placeBar show.
        if (Diagram.typeOf(b) == 3) {
            this.fixedList.add(b);
            if (dbg) {
                this.floatingList.add(b);
            }
        } else {
            this.floatingList.add(b);
        }

        this.keys.add(key);
        return b;
    }

    public Diagram addGroupedItem(Object key, Object cluster, double x, boolean leftMobile, double width, boolean rightMobile) {
        return this.addGroupedItemWithRange(key, cluster, 0.0D, this.defaultSpacing, x, leftMobile, width, rightMobile);
    }

    /**
     * Member bars live only in their cluster's list, without the end swap addItemWithRange
     * applies, until layout merges each cluster through groupsToBars.
     */
    public Diagram addGroupedItemWithRange(Object key, Object cluster, double x, double spacing, double width, boolean leftMobile, double rightSpacing, boolean rightMobile) {
        ChainList bl = (ChainList) this.groupsByKey.get(cluster);
        if (bl == null) {
            bl = new ChainList();
            this.groupsByKey.put(cluster, bl);
            this.groups.add(bl);
        }

        Diagram b = Diagram.create(key, x, spacing, width, leftMobile, rightSpacing, rightMobile);
        bl.add(b);
        this.groupKeys.put(key, bl);
        return b;
    }

    public Iterator keyIterator() {
        return this.keys.iterator();
    }

    public boolean containsKey(Object key) {
        return this.keys.contains(key);
    }

    /**
     * Treats the argument as a cluster and returns true once layout has stored that cluster's
     * merged bar in entries.
     */
    public boolean containsItem(Object key) {
        Object cluster = this.groupsByKey.get(key);
        return cluster != null && this.entries.containsKey(cluster);
    }

    /**
     * Must run after all items are added; each call merges the clusters again and appends their
     * bars to the lists, so call it once per clear.
     */
    public void layout() {
        boolean dbg = FixedGroupingState.debugMode;
        if (this.groupsByKey.size() > 0) {
            this.groupsToBars();
        }

        this.fixedBars = new Diagram[this.fixedList.size()];
        this.floatingBars = new Diagram[this.floatingList.size()];
        this.minStart = Double.MAX_VALUE;
        this.maxEnd = -Double.MAX_VALUE;
        // Both lists are walked backwards into arrays at matching indexes, while minStart and
        // maxEnd gather the overall span that places the envelope padding.
        int i = this.fixedList.size() - 1;

        while (true) {
            if (i < 0) {
                i = this.floatingList.size() - 1;
                break;
            }

            Diagram b = (Diagram) this.fixedList.get(i);
            this.maxEnd = Math.max(this.maxEnd, Diagram.endOf(b));
            this.minStart = Math.min(this.minStart, Diagram.startOf(b));
            this.fixedBars[i] = b;
            --i;
            if (dbg) {
                break;
            }
        }

        while (i >= 0) {
            Diagram b = (Diagram) this.floatingList.get(i);
            this.maxEnd = Math.max(this.maxEnd, Diagram.endOf(b));
            this.minStart = Math.min(this.minStart, Diagram.startOf(b));
            this.floatingBars[i] = b;
            --i;
            if (dbg) {
                return;
            }
        }

        // Sorting runs after the span is known; placement order then follows the caller's
        // comparator as wrapped by DiagramComparator.
        this.sortComparator = new DiagramComparator(this.comparator);
        NumberUtil.sort(this.fixedBars, this.sortComparator);
        NumberUtil.sort(this.floatingBars, this.sortComparator);
        this.buildEnvelopes();
    }

    /**
     * Throws InternalError when any element compares greater than a later one, that is, when the
     * array is not in non-descending order under comp.
     */
    private void verifyOrder(Object[] objects, Comparator comp) {
        boolean dbg = FixedGroupingState.debugMode;

        for (int i = 0; i < objects.length; ++i) {
            Object o = objects[i];

            for (int j = i; j < objects.length; ++j) {
                int x = comp.compare(o, objects[j]);
                if (dbg) {
                    return;
                }

                if (x > 0) {
                    throw new InternalError("WooHaa!");
                }
            }

            if (dbg) {
                return;
            }
        }
    }

    /**
     * Each envelope is a position-ordered list of segments whose level holds from its own position
     * up to the next segment's position.
     */
    private void buildEnvelopes() {
        boolean dbg = FixedGroupingState.debugMode;
        this.lowerChain = new ChainList();
        boolean useDefaults = true;
        // Without leftSource, the lower envelope consists only of the two padding segments at
        // minStart and maxEnd.
        if (this.leftSource != null) {
            Breakpoint first = this.leftSource.firstPoint();
            // When the source begins after the first bar starts, a padding segment at minStart
            // covers the gap before it.
            if (this.leftSource.positionOf(first) > this.minStart) {
                this.lowerChain.addFirst(new Segment(this.minStart, -this.minLimit, 0.0D, this.offset, false));
            }

            boolean missingEnd;
            Breakpoint point = this.leftSource.firstPoint();
            while (true) {
                if (point == null) {
                    Breakpoint last = this.leftSource.lastPoint();
                    missingEnd = this.leftSource.positionOf(last) < this.maxEnd;
                    break;
                }

                double value = this.leftSource.valueAt(point);
                double pos = this.leftSource.positionOf(point);
                if (dbg) {
                    missingEnd = !(value >= Double.MAX_VALUE);
                    break;
                }

                // An unbounded value falls back to the lower limit.
                double level = value == Double.MAX_VALUE ? -this.minLimit : -value;
                this.lowerChain.addLast(new Segment(pos, level, 0.0D, this.offset, false));
                point = this.leftSource.nextPoint(point);
            }

            // Extends the chain to maxEnd when the source stops short of it, so the envelope
            // reaches the end of the last bar.
            if (missingEnd) {
                this.lowerChain.addLast(new Segment(this.maxEnd, -this.minLimit, 0.0D, this.offset, false));
            }
            // With debug mode off this is false, so a present leftSource prevents the default pair
            // below from being added.
            useDefaults = missingEnd && dbg;
        }

        if (useDefaults) {
            this.lowerChain.addFirst(new Segment(this.minStart, -this.minLimit, 0.0D, this.offset, false));
            this.lowerChain.addLast(new Segment(this.maxEnd, -this.minLimit, 0.0D, this.offset, false));
        }

        this.upperChain = new ChainList();
        // Built like the lower chain but without negation; its end padding segments pass true as
        // the last argument, where the lower ones pass false.
        if (this.rightSource != null) {
            Breakpoint first = this.rightSource.firstPoint();
            if (this.rightSource.positionOf(first) > this.minStart) {
                this.upperChain.addFirst(new Segment(this.minStart, this.maxLimit, 0.0D, this.offset, false));
            }

            boolean missingEnd;
            Breakpoint point = this.rightSource.firstPoint();
            while (true) {
                if (point == null) {
                    Breakpoint last = this.rightSource.lastPoint();
                    missingEnd = this.rightSource.positionOf(last) < this.maxEnd;
                    break;
                }

                double value = this.rightSource.valueAt(point);
                double pos = this.rightSource.positionOf(point);
                if (dbg) {
                    missingEnd = !(value >= -Double.MAX_VALUE);
                    break;
                }

                // An unbounded value falls back to the upper limit.
                double level = value == -Double.MAX_VALUE ? this.maxLimit : value;
                this.upperChain.addLast(new Segment(pos, level, 0.0D, this.offset, false));
                point = this.rightSource.nextPoint(point);
            }

            // With rightSource present the method returns here; the default pair below is added
            // only when rightSource is null.
            if (!missingEnd) {
                return;
            }

            this.upperChain.addLast(new Segment(this.maxEnd, this.maxLimit, 0.0D, this.offset, true));
            if (!dbg) {
                return;
            }
        }

        this.upperChain.addFirst(new Segment(this.minStart, this.maxLimit, 0.0D, this.offset, true));
        this.upperChain.addLast(new Segment(this.maxEnd, this.maxLimit, 0.0D, this.offset, true));
    }

    /**
     * Walks both chains together by position and, at each pair of segments in effect together,
     * takes the larger spacing minus the gap between the two tops. For example, tops 10 and -4
     * with spacings 2 and 3 give a gap of -6 and an excess of 9.
     */
    private double requiredShift(ChainList a, ChainList b) {
        boolean dbg = FixedGroupingState.debugMode;
        ListCell pA = a.firstCell();
        ListCell pB = b.firstCell();
        double val = -Double.MAX_VALUE;

        while (pA != null && pB != null) {
            Segment dA = (Segment) pA.getInfo();
            Segment dB = (Segment) pB.getInfo();
            double shift = -(dB.level + dB.thickness) - (dA.level + dA.thickness);
            val = Math.max(val, Math.max(dA.spacing, dB.spacing) - shift);
            // When both chains continue, the one whose next segment starts strictly earlier
            // advances, otherwise b does; once one chain is exhausted the other runs to its end.
            if (pA.next() != null && pB.next() != null) {
                if (((Segment) pA.next().getInfo()).position < ((Segment) pB.next().getInfo()).position) {
                    pA = pA.next();
                    if (!dbg) {
                        continue;
                    }
                }

                pB = pB.next();
                if (!dbg) {
                    continue;
                }
            }

            if (pB.next() != null) {
                pB = pB.next();
                if (!dbg) {
                    continue;
                }
            }

            if (pA.next() == null) {
                break;
            }

            pA = pA.next();
            if (dbg) {
                break;
            }
        }

        // The excess is returned negated, and copyChainShift negates it back; when either chain is
        // empty the loop never runs and this yields Double.MAX_VALUE.
        return -val;
    }

    /**
     * Combines the envelopes' excess with maxShift; the guard maps the -Double.MAX_VALUE case,
     * reached only when maxShift is also at that value, to 0.
     */
    public double copyChainShift(ChainList above, ChainList below) {
        double lowest = Math.max(this.maxShift, -this.requiredShift(above, below));
        if (lowest == -Double.MAX_VALUE) {
            lowest = 0.0D;
        }

        return lowest;
    }

    public void settleBars(boolean coverFixed, boolean coverFloating) {
        boolean dbg = FixedGroupingState.debugMode;
        if (!coverFixed && !coverFloating) {
            int i = 0;

            // When both flags are false, only the fixed bars are placed, each mirrored into the
            // lower chain, and the method returns without touching the floating bars.
            do {
                if (i >= this.fixedBars.length) {
                    return;
                }

                Diagram b = this.fixedBars[i];
                double minLevel = b.getMinLevel();
                double maxLevel = b.getMaxLevel();
                // Mirror the level range so the bar is placed below the line.
                b.setMaxLevel(-minLevel);
                b.setMinLevel(-maxLevel);
                this.placeBar(this.lowerChain, b, 0.0D, false);
                // The level is found in the lower chain's negated coordinates, so it is negated
                // back before the range is restored; levels 2..8 become -8..-2 while placing, and
                // a mirrored result of 5 becomes -5.
                b.setPosition(-Diagram.positionOf(b));
                b.setMinLevel(minLevel);
                b.setMaxLevel(maxLevel);
                ++i;
            } while (!dbg);
        }

        // Selects which floating type this call places: type 0 when both flags are true, type 2
        // for coverFixed alone, type 1 for coverFloating alone.
        int test = coverFixed ? (coverFloating ? 0 : 2) : (coverFloating ? 1 : 3);
        int i = 0;

        while (i < this.floatingBars.length) {
            if (Diagram.typeOf(this.floatingBars[i]) == test) {
                this.placeBar(this.upperChain, this.floatingBars[i], 0.0D, false);
            }

            ++i;
            if (dbg) {
                break;
            }
        }
    }

    /**
     * Bars placed earlier become obstacles for later ones, because placeBar splices each bar into
     * its chain; the sorted order therefore decides who gets the lower levels.
     */
    public void placeAllBars() {
        boolean dbg = FixedGroupingState.debugMode;
        this.layout();

        int i = 0;
        while (true) {
            if (i >= this.fixedBars.length) {
                i = 0;
                break;
            }

            Diagram b = this.fixedBars[i];
            double minLevel = b.getMinLevel();
            double maxLevel = b.getMaxLevel();
            b.setMaxLevel(-minLevel);
            b.setMinLevel(-maxLevel);
            this.placeBar(this.lowerChain, b, 0.0D, false);
            b.setPosition(-Diagram.positionOf(b));
            b.setMinLevel(minLevel);
            b.setMaxLevel(maxLevel);
            ++i;
            if (dbg) {
                break;
            }
        }

        while (i < this.floatingBars.length) {
            Diagram b = this.floatingBars[i];
            this.placeBar(this.upperChain, b, 0.0D, false);
            ++i;
            if (dbg) {
                return;
            }
        }

        // Adds the excess between the finished upper and lower envelopes to maxShift.
        this.maxShift = Math.max(this.maxShift, this.copyChainShift(this.upperChain, this.lowerChain));
    }

    public void placeAllBarsBalanced() {
        boolean dbg = FixedGroupingState.debugMode;
        this.layout();

        int i = 0;
        int next;
        while (true) {
            if (i >= this.fixedBars.length) {
                next = 0;
                break;
            }

            Diagram b = this.fixedBars[i];
            // Inside each loop, next holds the current bar's flag; when a loop ends it is reset to
            // the start index of the following loop.
            next = b.isFlagged() ? 1 : 0;
            if (dbg) {
                break;
            }

            if (next == 0) {
                double minLevel = b.getMinLevel();
                double maxLevel = b.getMaxLevel();
                b.setMaxLevel(-minLevel);
                b.setMinLevel(-maxLevel);
                this.placeBar(this.lowerChain, b, 0.0D, false);
                b.setPosition(-b.getPosition());
                b.setMinLevel(minLevel);
                b.setMaxLevel(maxLevel);
            }

            ++i;
        }

        i = next;
        while (i < this.floatingBars.length) {
            if (dbg) {
                break;
            }

            Diagram b = this.floatingBars[i];
            // Only unflagged bars of type 0 are placed here; unflagged floating bars of other
            // types are not placed by this method.
            if (b.getType() == 0 && !b.isFlagged()) {
                this.placeBar(this.upperChain, b, 0.0D, false);
            }

            ++i;
        }

        // Flagged bars are placed against copies of both envelopes and centred between the results.
        ChainList sticky = this.copyChain(this.lowerChain);
        ChainList first = this.copyChain(this.upperChain);

        // Flagged floating bars are stacked on the copy of the upper envelope first; their
        // positions from this pass are the upper candidates used for centring later.
        i = 0;
        while (true) {
            if (i >= this.floatingBars.length) {
                next = this.fixedBars.length - 1;
                break;
            }

            Diagram b = this.floatingBars[i];
            next = b.isFlagged() ? 1 : 0;
            if (dbg) {
                break;
            }

            if (next != 0) {
                this.placeBar(first, b, 0.0D, false);
            }

            ++i;
        }

        i = next;
        // Flagged fixed bars go on the same upper copy, walked from last to first, and maxShift
        // then takes the excess between that copy and the unchanged lower chain.
        while (true) {
            if (i < 0) {
                this.maxShift = Math.max(this.maxShift, this.copyChainShift(first, this.lowerChain));
                next = 0;
                break;
            }

            Diagram b = this.fixedBars[i];
            next = b.isFlagged() ? 1 : 0;
            if (dbg) {
                break;
            }

            if (next != 0) {
                this.placeBar(first, b, 0.0D, false);
            }

            --i;
        }

        i = next;
        while (true) {
            if (i >= this.fixedBars.length) {
                next = this.floatingBars.length - 1;
                break;
            }

            Diagram b = this.fixedBars[i];
            next = b.isFlagged() ? 1 : 0;
            if (dbg) {
                break;
            }

            if (next != 0) {
                double minLevel = b.getMinLevel();
                double maxLevel = b.getMaxLevel();
                b.setMaxLevel(-minLevel);
                b.setMinLevel(-maxLevel);
                // snap is the upper-pass position; placeBar gets it as nominal so grid snapping
                // can keep the midpoint on the grid, and the bar ends at the mean of snap and the
                // un-mirrored lower result, so 20 and -10 give 5.
                double snap = b.getPosition();
                this.placeBar(sticky, b, snap, true);
                b.setPosition(-b.getPosition());
                b.setPosition((Diagram.positionOf(b) + snap) * 0.5D);
                b.setMinLevel(minLevel);
                b.setMaxLevel(maxLevel);
            }

            ++i;
        }

        i = next;
        while (i >= 0) {
            Diagram b = this.floatingBars[i];
            if (dbg) {
                return;
            }

            if (b.isFlagged()) {
                double minLevel = b.getMinLevel();
                double maxLevel = b.getMaxLevel();
                b.setMaxLevel(-minLevel);
                b.setMinLevel(-maxLevel);
                double snap = b.getPosition();
                this.placeBar(sticky, b, snap, true);
                b.setPosition(-b.getPosition());
                b.setPosition((b.getPosition() + snap) * 0.5D);
                b.setMinLevel(minLevel);
                b.setMaxLevel(maxLevel);
            }

            --i;
        }

        // The last excess compares the real upper envelope with the lower copy that now holds the
        // flagged bars.
        this.maxShift = Math.max(this.maxShift, this.copyChainShift(this.upperChain, sticky));
    }

    /**
     * Each cell of the new list gets a clone of its Segment, so edits to segment objects made
     * through the copy do not reach the segments referenced by bl.
     */
    private ChainList copyChain(ChainList bl) {
        boolean dbg = FixedGroupingState.debugMode;
        ChainList copy = new ChainList(bl);

        for (ListCell p = copy.firstCell(); p != null; p = p.next()) {
            p.setInfo(((Segment) p.getInfo()).clone());
            if (dbg) {
                break;
            }
        }

        return copy;
    }

    public double upperPosition(double x1) {
        return this.upperPositionAtLeast(x1, 0.0D);
    }

    /**
     * The envelope level at x1 plus the larger of that segment's spacing and nominal; an x1
     * outside the chain makes findSegmentAt return null and this method throw a
     * NullPointerException.
     */
    public double upperPositionAtLeast(double x1, double nominal) {
        Segment d = this.findSegmentAt(this.upperChain, x1);
        return d.level + Math.max(d.spacing, nominal);
    }

    public double lowerPosition(double x1) {
        return this.lowerPositionAtLeast(x1, 0.0D);
    }

    /**
     * The same lookup on the negated lower chain, turned back into real coordinates: a stored
     * level of 6 with spacing 2 gives -8.
     */
    public double lowerPositionAtLeast(double x1, double nominal) {
        Segment d = this.findSegmentAt(this.lowerChain, x1);
        return -(d.level + Math.max(d.spacing, nominal));
    }

    public double upperClearance(double x1, double x2, double nominal) {
        return this.searchEnvelope(this.upperChain, x1, x2, nominal);
    }

    /**
     * Negated because the lower chain stores its levels negated.
     */
    public double lowerClearance(double x1, double x2, double nominal) {
        return -this.searchEnvelope(this.lowerChain, x1, x2, nominal);
    }

    /**
     * Finds the segment in effect at x1, then takes the highest level plus spacing over the later
     * segments that start before x2. Segments at 0 (level 5, spacing 1), 10 (level 8, spacing 2)
     * and 20 give 10 for x1 4, x2 15 and nominal 0. It returns NaN when x1 is at or beyond the
     * last position.
     */
    private double searchEnvelope(ChainList bl, double x1, double x2, double nominal) {
        boolean dbg = FixedGroupingState.debugMode;
        Segment dA = (Segment) bl.first();

        for (ListCell pB = bl.firstCell().next(); pB != null; pB = pB.next()) {
            Segment dB = (Segment) pB.getInfo();
            if (dbg) {
                return dB.position;
            }

            if (dB.position > x1) {
                double val = dA.level + Math.max(dA.spacing, nominal);

                while (pB != null) {
                    Segment dC = (Segment) pB.getInfo();
                    if (dC.position >= x2) {
                        return val;
                    }

                    // For every later segment, the spacing term comes from the first segment after
                    // x1, dB, not from dC.
                    val = Math.max(val, dC.level + Math.max(dB.spacing, nominal));
                    pB = pB.next();
                }

                return val;
            }

            dA = dB;
        }

        return Double.NaN;
    }

    /**
     * Boundaries are inclusive, so at an exact breakpoint the earlier segment is returned; null
     * when x1 lies outside the chain's range.
     */
    private Segment findSegmentAt(ChainList bl, double x1) {
        boolean dbg = FixedGroupingState.debugMode;
        Segment dA = (Segment) bl.first();

        for (ListCell pB = bl.firstCell().next(); pB != null; pB = pB.next()) {
            Segment dB = (Segment) pB.getInfo();
            if (dA.position <= x1 && dB.position >= x1) {
                return dA;
            }

            dA = dB;
            if (dbg) {
                break;
            }
        }

        return null;
    }

    /**
     * Moves the lower side by amount: leftSource, every fixed bar that has a position, and the
     * lower chain, whose levels drop because they are stored negated. Needs layout to have built
     * lowerChain; floating bars and upperChain stay where they are.
     */
    public void shift(double amount) {
        boolean dbg = FixedGroupingState.debugMode;
        if (amount == 0.0D) {
            return;
        }

        if (this.leftSource != null) {
            this.leftSource.shift(amount);
        }

        for (int i = this.fixedList.size() - 1; i >= 0; --i) {
            if (dbg) {
                break;
            }

            Diagram b = (Diagram) this.fixedList.get(i);
            if (!Double.isNaN(b.getPosition())) {
                b.setPosition(b.getPosition() + amount);
            }
        }

        for (ListCell p = this.lowerChain.firstCell(); p != null; p = p.next()) {
            Segment d = (Segment) p.getInfo();
            d.level -= amount;
            if (dbg) {
                break;
            }
        }
    }

    public double getMaxShift() {
        return this.maxShift;
    }

    private void groupsToBars() {
        boolean dbg = FixedGroupingState.debugMode;

        for (int j = this.groups.size() - 1; j >= 0; --j) {
            double groupStart = Double.MAX_VALUE;
            double groupEnd = -Double.MAX_VALUE;
            double maxMinLevel = -Double.MAX_VALUE;
            double minMaxLevel = Double.MAX_VALUE;
            boolean allowLeft = true;
            boolean allowRight = true;
            ChainList group = (ChainList) this.groups.get(j);
            double maxSpacing = 0.0D;
            double maxHalfWidth = 0.0D;

            for (ListCell pB = group.firstCell(); pB != null; pB = pB.next()) {
                Diagram b = (Diagram) pB.getInfo();
                // The merged level range is the intersection of the members' ranges, so ranges
                // 0..10 and 4..12 give 4..10.
                maxMinLevel = Math.max(maxMinLevel, b.getMinLevel());
                minMaxLevel = Math.min(minMaxLevel, b.getMaxLevel());
                maxHalfWidth = Math.max(maxHalfWidth, b.halfWidth);
                maxSpacing = Math.max(maxSpacing, Diagram.spacingOf(b));
                double start = Diagram.startOf(b);
                if (dbg) {
                    break;
                }

                // Each end takes its mobility from the member reaching furthest on that side; on a
                // tie the earlier member keeps it.
                if (start < groupStart) {
                    groupStart = Diagram.startOf(b);
                    int loc = b.getType();
                    allowLeft = loc == 2 || loc == 0;
                }

                if (Diagram.endOf(b) > groupEnd) {
                    groupEnd = Diagram.endOf(b);
                    int loc = b.getType();
                    allowRight = loc == 1 || loc == 0;
                }

                this.keys.add(b.getKey());
            }

            // The whole group is represented by a single bar.
            Diagram bar = Diagram.create(group, maxHalfWidth * 2.0D, maxSpacing, groupStart, allowLeft, groupEnd, allowRight);
            bar.setMinLevel(maxMinLevel);
            bar.setMaxLevel(minMaxLevel);
            // Keyed by the group list itself; lookup reaches it through groupKeys and
            // getGroupPosition through groupsByKey.
            this.entries.put(group, bar);
            if (Diagram.typeOf(bar) == 3) {
                this.fixedList.add(bar);
                if (dbg) {
                    this.floatingList.add(bar);
                }
            } else {
                this.floatingList.add(bar);
            }

            if (dbg) {
                return;
            }
        }
    }

    public boolean hasPlacement() {
        return this.extent > 0.0D;
    }

    /**
     * Unknown keys throw through lookup; a grouped key resolves only after layout has stored its
     * group's bar.
     */
    public double getPosition(Object o) {
        double val = this.lookup(o).getPosition();
        if (Double.isNaN(val)) {
            return this.fallbackValue;
        }

        return val;
    }

    public double getStart(Object o) {
        return Diagram.startOf(this.lookup(o));
    }

    public double getEnd(Object o) {
        return Diagram.endOf(this.lookup(o));
    }

    public double getGroupPosition(Object cluster) {
        return this.getPosition(this.groupsByKey.get(cluster));
    }

    /**
     * Finds the lowest level at which bar b clears every segment of bl within its range, widened
     * by halfWidth, then replaces that part of the chain with the bar so later bars stack on it.
     * nominal and flag matter only for grid snapping.
     */
    private void placeBar(ChainList bl, Diagram b, double nominal, boolean flag) {
        boolean dbg = FixedGroupingState.debugMode;
        // A collapsed bar gets NaN as its position and leaves the chain unchanged.
        if (this.collapseSmall && Math.abs(Diagram.endOf(b) - Diagram.startOf(b)) < this.collapseThreshold) {
            b.setPosition(Double.NaN);
            return;
        }

        int loc = b.getType();
        // dI and dX mark the bar's two ends; their mobile flags follow the type coding (start
        // mobile for types 0 and 2, end mobile for 0 and 1) and are compared with the neighbours'
        // flags further on.
        Segment dI = new Segment(Diagram.startOf(b), 0.0D, b.halfWidth, Diagram.spacingOf(b), loc == 0 || loc == 2);
        Segment dX = new Segment(Diagram.endOf(b), 0.0D, b.halfWidth, Diagram.spacingOf(b), loc == 1 || loc == 0);
        ListCell n = bl.firstCell();
        Segment dA = (Segment) n.getInfo();
        // Each segment requires its level plus its thickness plus the larger of its own spacing
        // and the bar's spacing.
        double requiredLevel = dA.level + dA.thickness + Math.max(dA.spacing, Diagram.spacingOf(b));
        Segment prevA = dA;

        // Skip the segments that end before the bar begins.
        while (true) {
            if (Diagram.startOf(b) - b.halfWidth > dA.position + dA.thickness) {
                // Here requiredLevel is overwritten rather than maximised, so only the last
                // skipped segment, the one still in effect at the padded start, counts; each skip
                // needs another segment after it.
                requiredLevel = dA.level + dA.thickness + Math.max(dA.spacing, Diagram.spacingOf(b));
                prevA = dA;
                n = n.next();
                dA = (Segment) n.getInfo();
                if (dbg) {
                    break;
                }
                continue;
            }

            // The bar's own minimum level acts as a floor.
            requiredLevel = Math.max(requiredLevel, b.getMinLevel());
            break;
        }

        // Segments that start before the bar's start were not skipped because they fall within its
        // halfWidth padding, so they raise the level.
        while (n != null && Diagram.startOf(b) > dA.position) {
            requiredLevel = Math.max(requiredLevel, dA.level + dA.thickness + Math.max(dA.spacing, Diagram.spacingOf(b)));
            prevA = dA;
            n = n.next();
            dA = (Segment) n.getInfo();
            if (dbg) {
                break;
            }
        }

        // The start marker goes before the first segment at or after the bar's start; it is
        // replaced by the real bar segment once the level is known.
        ListCell p = bl.insertBefore(dI, n);

        // Remove the segments covered by the bar.
        while (Diagram.endOf(b) >= dA.position) {
            // prevA ends up as the last covered segment; its level is restored after the bar's end
            // so the envelope beyond the bar keeps its old height.
            prevA = dA;
            requiredLevel = Math.max(dA.level + dA.thickness + Math.max(dA.spacing, Diagram.spacingOf(b)), requiredLevel);
            bl.removeCell(n);
            n = n.next();
            if (dbg || n == null) {
                break;
            }

            dA = (Segment) n.getInfo();
        }

        boolean snapToGrid;
        while (true) {
            if (n != null) {
                // Segments just past the end that fall within the bar's halfWidth padding also
                // raise the level, but they stay in the chain.
                double relA = Diagram.endOf(b) + b.halfWidth;
                double relB = dA.position - dA.thickness;
                if (dbg) {
                    snapToGrid = relA > relB;
                    break;
                }

                if (relA > relB) {
                    requiredLevel = Math.max(dA.level + dA.thickness + Math.max(dA.spacing, Diagram.spacingOf(b)), requiredLevel);
                    n = n.next();
                    if (n != null) {
                        dA = (Segment) n.getInfo();
                        continue;
                    }
                }
            }

            if (p.prev() != null) {
                Segment before = (Segment) p.prev().getInfo();
                // A segment just before the bar, within minGap and with the opposite mobility,
                // makes the segment before it count as well.
                if (before.position + this.minGap > Diagram.startOf(b) && before.mobile != dI.mobile && p.prev().prev() != null) {
                    Segment dB = (Segment) p.prev().prev().getInfo();
                    requiredLevel = Math.max(requiredLevel, dB.level + dB.thickness + Math.max(dB.spacing, Diagram.spacingOf(b)));
                }
            }

            if (p.next() != null) {
                Segment after = (Segment) p.next().getInfo();
                // The same test on the segment after the bar, which counts itself.
                if (after.position - this.minGap < Diagram.endOf(b) && after.mobile != dX.mobile) {
                    requiredLevel = Math.max(requiredLevel, after.level + after.thickness + Math.max(after.spacing, Diagram.spacingOf(b)));
                }
            }

            snapToGrid = this.gridStep > 0.0D;
            break;
        }

        if (snapToGrid) {
            // Rounds up to the grid: origin 0 and step 5 turn 12 into 15.
            requiredLevel = Math.ceil((requiredLevel - this.gridOrigin) / this.gridStep) * this.gridStep + this.gridOrigin;
            // With flag set, a level whose midpoint with nominal falls off the grid moves up one
            // step: 15 and nominal 20 give midpoint 17.5, so the level becomes 20.
            if (flag && Math.abs(((requiredLevel + nominal) * 0.5D - this.gridOrigin) % this.gridStep) > 0.0D) {
                requiredLevel += this.gridStep;
            }
        }

        // requiredLevel is where the bar's lower edge sits, and the stored level is its centre:
        // required 15 with halfWidth 2 gives 17 and a thickness of 4.
        double barLevel = requiredLevel + b.halfWidth;
        p.setInfo(new Segment(Diagram.startOf(b), barLevel, b.halfWidth * 2.0D, Diagram.spacingOf(b), Diagram.typeOf(b) == 2 || Diagram.typeOf(b) == 0));
        // The segment at the bar's end brings back the level that was in force beneath the bar.
        bl.insertAfter(new Segment(Diagram.endOf(b), prevA.level, prevA.thickness * 2.0D, prevA.spacing, Diagram.typeOf(b) == 0 || Diagram.typeOf(b) == 1), p);
        b.setPosition(barLevel);
        // Records the bar's excess over its own maximum level.
        if (barLevel - b.getMaxLevel() > this.maxShift) {
            this.maxShift = Math.max(this.maxShift, barLevel - b.getMaxLevel());
        }

        this.extent = Math.max(this.extent, barLevel);
    }

    /**
     * Direct keys are checked first, then a grouped key resolves to its group's merged bar; a
     * grouped key whose bar has not been built yet returns null instead of throwing.
     */
    private Diagram lookup(Object o) {
        Diagram b = (Diagram) this.entries.get(o);
        if (b == null) {
            Object group = this.groupKeys.get(o);
            if (group != null) {
                return (Diagram) this.entries.get(group);
            }

            throw new IllegalArgumentException("No such key registered!");
        }

        return b;
    }

    public boolean isCollapseSmall() {
        return this.collapseSmall;
    }

    public void setCollapseSmall(boolean b) {
        this.collapseSmall = b;
    }

    public double getCollapseThreshold() {
        return this.collapseThreshold;
    }

    public void setCollapseThreshold(double v) {
        this.collapseThreshold = v;
    }
}
