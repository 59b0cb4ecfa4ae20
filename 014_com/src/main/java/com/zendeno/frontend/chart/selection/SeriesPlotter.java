/*
 * Turns metric series into pixel polylines and paints them, either as independent lines or as
 * stacked areas. buildSeries maps each sample's position to a pixel column using the panel's
 * origin and scale, averages the samples that fall into the same column, and converts values
 * through a PixelMapper. paintSeries draws one line per series of a MetricState.
 * paintStackedSeries starts from the metric's base series and, for each child series, fills the
 * running outline and then offsets it by that series with stackSeries. Both paint methods hold the
 * monitor of the state or metric while they iterate.
 */
package com.zendeno.frontend.chart.selection;

import com.zendeno.core.metrics2.Metric;
import com.zendeno.core.metrics2.MetricSeries;
import com.zendeno.core.metrics2.MetricState;
import com.zendeno.core.metrics.snapshot.MetricSnapshot;
import com.zendeno.core.util.collections2.lists.ArrayIntSequence;
import com.zendeno.core.util.collections2.lists.Collector;
import com.zendeno.core.util.collections2.lists.NodeAnnotation;

import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.List;

/**
 * 一款从 {@link MetricSeries} 中 {@link Collector} 的series中生成{@code LineSeriesPainter}
 * 为instances的实用类
 */               
public class SeriesPlotter {

    /**
     * 以{@link PixelMapper}转换给定像素范围内的点，生产{@code LineSeriesPainter}。
     *
     * @param series 指定点将被分割生成的{@link MetricSeries}
     * @param fromX 一个像素(pixel)坐标点，表示范围的起始位置
     * @param toX 一个像素(pixel)坐标点，表示范围的结束位置
     * @param panel 提供原点与缩放比例的面板
     * @param pixelMapper 用于像素坐标的转换
     * @return 由像素坐标组成的LineSeriesPainter，点数少于两个时为null
     */
    public static LineSeriesPainter buildSeries(MetricSeries series, int fromX, int toX, AbstractTimelinePanel<?> panel, PixelMapper pixelMapper) {
        // The origin value added to the pixel bounds turns them into positions that can be
        // searched in the snapshot's annotation.
        int v = panel.getOriginValue();
        double unitsPerPixel = panel.getUnitsPerPixel();
        MetricSnapshot snapshot = series.getSnapshot();
        Collector collector = snapshot.getCollector();
        NodeAnnotation coords = snapshot.getAnnotation();

        if (snapshot.size() < 2) {
            return null; // LineSeriesPainter的长度至少需要两个点
        }

        // Converts a not-found result to its insertion point, then steps back one more point so
        // the line enters from just left of fromX.
        int i = MetricSeries.binarySearch(coords, fromX + v, snapshot.size() - 1);
        i = (i >= 0) ? i : -i - 1;
        int start = Math.max(0, i - 1);
        // On the right side, the end index reaches up to two points past the search result, capped
        // at the point count, so the line runs past toX.
        i = MetricSeries.binarySearch(coords, toX + v, snapshot.size() - 1);
        i = (i >= 0) ? i : -i;
        int count2 = Math.min(coords.size(), i + 2);

        // Sizes the sequences to at most the number of candidate points and at least 1.
        int resultShapeCapacity = Math.min(count2 - start, Math.max(1, (int) ((toX - fromX) / unitsPerPixel)));
        ArrayIntSequence xs = new ArrayIntSequence(resultShapeCapacity);
        ArrayIntSequence ys = new ArrayIntSequence(resultShapeCapacity);

        // 落在同一像素列上的值取平均
        int lastLineX = Integer.MIN_VALUE;
        long sumY = 0;
        int pixelCount = 0;
        for (int j = start; j < count2; j++) {
            long y = collector.valueAt(j);
            if (y == Long.MIN_VALUE) { // 跳过无效值
                continue;
            }
            // 跳过位置为0的点，除非起始像素为0或是第一个点
            if (coords.getPosition(j) == 0 && fromX != 0 && j > 0) {
                continue;
            }
            // Example: origin 1000 and 10 units per pixel map positions 1000, 1005 and 1012 to
            // columns 0, 0 and 1; with values 4, 6 and 9 the output is (0, avg 5) and (1, 9).
            int x = (int) ((coords.getPosition(j) - v) / unitsPerPixel);
            // 保持水平顺序，跳过向左回退的点
            if (lastLineX > Integer.MIN_VALUE && x < lastLineX) {
                continue;
            }
            // 进入新的像素列时，输出上一列的平均值
            if (x != lastLineX) {
                if (pixelCount > 0) {
                    xs.add(lastLineX);
                    // sumY / pixelCount is long integer division, so averages are truncated before
                    // pixel mapping.
                    ys.add(pixelMapper.toPixel(sumY / pixelCount));
                    sumY = 0;
                    pixelCount = 0;
                }
                lastLineX = x;
            }

            sumY += y;
            pixelCount++;
        }
        if (pixelCount > 0) {
            xs.add(lastLineX);
            ys.add(pixelMapper.toPixel(sumY / pixelCount));
        } else if (xs.size() == 0) {
            xs.add(lastLineX);
            ys.add(pixelMapper.toPixel(0));
        }

        return new LineSeriesPainter(xs.toArray(), ys.toArray(), pixelMapper.getHighlightX());
    }

    /**
     * 以折线绘制指定 {@link MetricState} 中的每个 {@link MetricSeries}。
     *
     * @param state 通过 {@link MetricState#seriesIterator()} 提供series的测量状态
     * @param pointRangeStart 一个像素(pixel)坐标点，范围的起始位置
     * @param pointRangeEnd 一个像素(pixel)坐标点，范围的结束位置
     * @param panel 提供原点与缩放比例的面板
     * @param pixelMapper 像素(pixel)到独立(unit)的坐标系统的转换
     * @param pointPainter 可选点绘制器（可为空）
     * @param g 绘制所用的graphics
     * @param overlayPainters 收集稍后绘制的高亮标记
     */
    public static void paintSeries(MetricState state, int pointRangeStart, int pointRangeEnd, AbstractTimelinePanel<?> panel, PixelMapper pixelMapper, PointPainter pointPainter, Graphics2D g, List<Runnable> overlayPainters) {
        // Holding the state's monitor keeps code that synchronizes on the same object from
        // changing the series during painting.
        synchronized (state) {
            for (Iterator it = state.seriesIterator(); it.hasNext();) {
                MetricSeries series = (MetricSeries) it.next();

                // buildSeries returns null for snapshots with fewer than two samples; such series
                // are silently left out.
                LineSeriesPainter line = buildSeries(series, pointRangeStart, pointRangeEnd, panel, pixelMapper);
                if (line != null) {
                    line.drawLine(series, g, overlayPainters);
                    if (pointPainter != null) {
                        pointPainter.paint(series, line, g);
                    }
                }
            }
        }
    }

    /**
     * 按堆叠的方式，以面积绘制指定metric的各个series。
     *
     * 注意，{@link Metric#getBaseSeries()} 本身不被绘制，仅作为最下层的边界。
     *
     * @param metric 提供基本series及其子series的Metric对象
     * @param pointRangeStart 一个像素(pixel)坐标点，范围的起始位置
     * @param pointRangeEnd 一个像素(pixel)坐标点，范围的结束位置
     * @param panel 提供原点与缩放比例的面板
     * @param pixelMapper 像素(pixel)到独立(unit)的坐标系统的转换
     * @param pointPainter 可选点绘制器（可为空）
     * @param g 绘制所用的graphics
     * @param overlayPainters 收集稍后绘制的高亮标记
     */
    public static void paintStackedSeries(Metric metric, int pointRangeStart, int pointRangeEnd, AbstractTimelinePanel<?> panel, PixelMapper pixelMapper, PointPainter pointPainter, Graphics2D g, List<Runnable> overlayPainters) {
        synchronized (metric) {
            // If the base series has fewer than two samples, nothing is painted at all.
            LineSeriesPainter lowerSeries = buildSeries(metric.getBaseSeries(), pointRangeStart, pointRangeEnd, panel, pixelMapper);

            if (lowerSeries != null) {
                for (Iterator it = metric.iterate(metric.getRoot(), false); it.hasNext();) {
                    MetricSeries series = (MetricSeries) it.next();

                    // Each iteration fills the current accumulated outline in this series' color,
                    // then builds the next outline from this series; a child with too few samples
                    // leaves the outline unchanged.
                    lowerSeries.drawArea(series, pixelMapper.getBaseline(), g, overlayPainters);
                    LineSeriesPainter upperSeries = buildSeries(series, pointRangeStart, pointRangeEnd, panel, pixelMapper);
                    if (upperSeries != null) {
                        lowerSeries = stackSeries(upperSeries, lowerSeries, pixelMapper);
                    }
                }
            }
        }
    }

    /**
     * Pairs points by index and keeps the lower series' x coordinates, so both series are assumed
     * to share pixel columns. Each lower y is offset by the upper series' distance from the
     * baseline; with baseline 100, lower y 80 and upper y 90, the new y is 80 + 10 = 90. Lower
     * points beyond the upper series' count keep their y.
     */
    private static LineSeriesPainter stackSeries(LineSeriesPainter upperSeries, LineSeriesPainter lowerSeries, PixelMapper pixelMapper) {
        int[] ys = new int[lowerSeries.count];
        for (int i = 0; i < lowerSeries.count; i++) {
            ys[i] = lowerSeries.ys[i];
            if (i < upperSeries.count) {
                ys[i] += pixelMapper.getBaseline() - upperSeries.ys[i];
            }
        }
        return new LineSeriesPainter(lowerSeries.xs, ys, pixelMapper.getHighlightX());
    }

    /**
     * 绘制实例点
     */
    public interface PointPainter {

        void paint(MetricSeries series, LineSeriesPainter painter, Graphics2D g);
    }

    /**
     * 像素转换
     */
    public interface PixelMapper {

        int toPixel(long value);

        int getBaseline();

        int getHighlightX();
    }
}
