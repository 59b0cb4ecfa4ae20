/*
 * Places groups of diagram nodes on free cells of a grid so they avoid other nodes' shapes and
 * edge paths, and can pull them onto given horizontal or vertical guide lines. layoutComponents
 * and layout group nodes by a component key into RouteNode objects, while routeEdge builds one
 * movable and one fixed RouteNode. Each run visits the nodes in turn, calling findRoute when guide
 * segments exist and placeNode otherwise or when findRoute yields nothing. Both build
 * PlacementGrid occupancy maps through buildGrid and markSegmentCells, search them, and move the
 * node by the grid offset found. graph, nodes, startTime and tracker are set at the start of each
 * run, and gridSize may be rescaled for the duration of a single node.
 */
package app.labels;

import app.layout.Diagram;
import app.layout.align.GroupHelper;
import app.layout.align.GroupingKeys;
import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.ElementList;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import app.geom.AreaIterator;
import app.geom.Box2;
import app.geom.LineSegment;
import app.geom.Point2;
import app.geom.Sorter;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

/**
 * Feature placement with anti-overlap.
 */
class Feature {
    /**
     * Divisor when adaptive scaling derives a cell size from a box's padded area, and also a
     * cell-count threshold below which a component grid may move even without adaptive scaling.
     */
    private static final int orthogonal = 150;

    /**
     * Per-orientation cap in collectSegments: the running count increments before the check, so at
     * most 99 vertical and 99 horizontal segments are used.
     */
    private static final int maxSegmentCount = 100;

    /**
     * Diagram of the current run, set by layout and routeEdge and read by buildGrid to fetch edge
     * paths.
     */
    private Diagram graph;
    /**
     * Cell edge length in layout units; coordinates are divided by it and floored to get a cell
     * index, e.g. x = 37 gives cell 3. findRoute and placeNode may replace it while handling one
     * node when adaptiveScale is on.
     */
    private double gridSize = 10;
    /**
     * Maximum move distance in layout units; Integer.MAX_VALUE means unlimited and passes through
     * computeLimit unchanged.
     */
    private int maxLength = Integer.MAX_VALUE;
    /**
     * Minimum spacing in layout units, turned into a search radius of max(1, ceil(minSpacing /
     * gridSize)) cells.
     */
    private int minSpacing = 10;
    /**
     * Padding added on every side of the port boxes of the node being placed, and of the node box
     * when adaptive scaling sizes the grid.
     */
    private int margin = 15;
    /**
     * Distance in layout units around the node center within which guide segments are kept for
     * merging; 200 with gridSize 10 means 20 cells.
     */
    private int searchRange = 200;
    private boolean fixedLayout = false;
    /**
     * Created only when the graph carries group data, and finished and cleared at the end of each
     * run.
     */
    private GroupHelper tracker;

    /**
     * RouteNode instances of the current run, rebuilt by layout and routeEdge and scanned by
     * collectVisibleEdges for obstacles.
     */
    private ChainList nodes;
    private boolean enabled = true;
    private boolean forceRoute = false;
    private boolean debugMode = false;
    /**
     * Milliseconds compared against the time elapsed since startTime by isTimeUp.
     */
    private long timeLimit = 1000;
    private long startTime;

    private boolean snapping = true;
    private boolean alignSegments = false;
    /**
     * When set, findRoute and placeNode recompute the cell size from each node's box before
     * searching.
     */
    private boolean adaptiveScale = true;
    /**
     * When cleared, buildGrid also calls computeSpans on each grid it builds.
     */
    private boolean orthogonalFlag = true;

    /**
     * Compared with RouteEdgeRef.kind: KIND_PORT references contribute their bounding box,
     * KIND_LINK references contribute the cells along their edge path.
     */
    private static final int KIND_PORT = 0;
    private static final int KIND_LINK = 1;

    public boolean isOrthogonal() {
        return this.orthogonalFlag;
    }

    public void setOrthogonal(boolean value) {
        this.orthogonalFlag = value;
    }

    public boolean isAdaptiveScale() {
        return this.adaptiveScale;
    }

    public void setAdaptiveScale(boolean value) {
        this.adaptiveScale = value;
    }

    public boolean isAlignSegments() {
        return this.alignSegments;
    }

    public void setAlignSegments(boolean value) {
        this.alignSegments = value;
    }

    public int getSearchRange() {
        return this.searchRange;
    }

    public void setSearchRange(int value) {
        this.searchRange = value;
    }

    public boolean isSnapping() {
        return this.snapping;
    }

    public void setSnapping(boolean value) {
        this.snapping = value;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public long getTimeLimit() {
        return this.timeLimit;
    }

    public void setTimeLimit(long value) {
        this.timeLimit = value;
    }

    public boolean isForceRoute() {
        return this.forceRoute;
    }

    public void setForceRoute(boolean value) {
        this.forceRoute = value;
    }

    public int getMargin() {
        return this.margin;
    }

    public void setMargin(int value) {
        this.margin = value;
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    public void setDebugMode(boolean value) {
        this.debugMode = value;
    }

    public int getMinSpacing() {
        return this.minSpacing;
    }

    public void setMinSpacing(int value) {
        this.minSpacing = value;
    }

    public boolean isFixedLayout() {
        return this.fixedLayout;
    }

    public void setFixedLayout(boolean value) {
        this.fixedLayout = value;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public void setMaxLength(int value) {
        this.maxLength = value;
    }

    public double getGridSize() {
        return this.gridSize;
    }

    /**
     * Every coordinate-to-cell conversion in this class divides by this value.
     */
    public void setGridSize(double value) {
        this.gridSize = value;
    }

    /**
     * Converts maxLength to whole cells and narrows the result to the zone's free distance; e.g.
     * maxLength 95 with gridSize 10 gives floor(9.5) = 9, and a zone reporting 4 gives 4. Without
     * a zone, or with unlimited length, only the other bound applies.
     */
    private int computeLimit(CollisionZone zone) {
        int limit = (this.maxLength == Integer.MAX_VALUE) ? Integer.MAX_VALUE
            : ((int) Math.floor(this.maxLength / this.gridSize));
        if (zone == null)
            return limit;
        return Math.min(limit, zone.freeDistance());
    }

    /**
     * Stores each node's component list in the graph's node store and gives nodes outside every
     * component the marker string. It then runs layout with that store as region provider and
     * writes the store back to the graph. A node listed in several components keeps the last list
     * assigned. Because the marker is passed as fixedId, all uncovered nodes form one fixed
     * RouteNode that is never moved and serves only as an obstacle.
     */
    public void layoutComponents(
        Diagram graph,
        ElementList[] components,
        Map rects,
        Map segMap
    ) {
        String FIXED = "fixed component";

        TypedStore zones = graph.nodeStore();
        for (int i = 0; i < components.length; i++) {
            ElementList component = components[i];
            NodeCursor cursor = component.cursor();
            while (cursor.hasNext()) {
                Node3 node = cursor.next();
                zones.setObject(node, component);
                cursor.advance();
            }
        }

        // Second pass over every graph node so none reaches layout without a component id, which
        // would throw there.
        NodeCursor cursor = graph.nodeCursor();
        while (cursor.hasNext()) {
            Node3 node = cursor.next();
            Object zone = zones.getObject(node);
            if (zone == null)
                zones.setObject(node, FIXED);
            cursor.advance();
        }

        layout(graph, zones, FIXED, rects, segMap);
        graph.setNodeStore(zones);
    }

    /**
     * Groups nodes by component key, wraps each group in a RouteNode (fixed when the key equals
     * fixedId) and places the movable ones one at a time. rects and segMap are keyed by the same
     * component keys and may be null, in which case they supply no zone and no guide segments.
     */
    public void layout(
        Diagram graph,
        DataProvider regionProvider,
        Object fixedId,
        Map rects,
        Map segMap
    ) {
        // Reset on every call, so each run gets its own time budget.
        this.startTime = System.currentTimeMillis();
        this.graph = graph;

        if (graph.getData(GroupingKeys.GROUP_DATA_KEY) != null) {
            this.tracker = new GroupHelper(graph);
        }

        // HashMap iteration order decides the order in which RouteNodes are created and therefore
        // placed.
        HashMap regions = new HashMap();

        NodeCursor cursor = graph.nodeCursor();
        while (cursor.hasNext()) {
            Node3 node = cursor.next();
            Object region = regionProvider.componentOf(node);
            // Every node must map to a non-null component; a null key aborts the whole layout.
            // This also keeps key.equals(fixedId) below from running on null.
            if (region == null)
                throw new RuntimeException("found node without component id");

            if (regions.containsKey(region))
                ((ElementList) regions.get(region)).add(node);
            else {
                ElementList nodeList = new ElementList();
                nodeList.add(node);
                regions.put(region, nodeList);
            }

            cursor.advance();
        }

        this.nodes = new ChainList();
        for (Iterator it = regions.keySet().iterator(); it.hasNext();) {
            Object key = it.next();
            ElementList list = (ElementList) regions.get(key);
            RouteNode routeNode = new RouteNode(this, key, list, key.equals(fixedId), null);
            this.nodes.add(routeNode);
        }

        // The placement pass is skipped only when debugMode, enabled and forceRoute are all true.
        if (!this.isDebugMode() || !this.isEnabled() || !this.isForceRoute()) {
            // Collects the centers of nodes already handled, so addLineSegments can offer guide
            // lines through them to later nodes.
            ChainList shapes = new ChainList();
            Cursor2 cursorNodes = this.nodes.newCursor();
            while (cursorNodes.hasCurrent()) {
                RouteNode routeNode = (RouteNode) cursorNodes.current();
                // Fixed nodes are never moved; a movable node is handled only while isTimeUp
                // returns true, which is while the elapsed time is below timeLimit.
                if (!(routeNode.isFixed() || !this.isTimeUp())) {
                    Object key = routeNode.getKey();
                    SortedSet segments = (segMap == null) ? null : (SortedSet) segMap.get(key);
                    CollisionZone collisionZone = (rects == null) ? null : (CollisionZone) rects.get(key);
                    // Without guide segments for this key, the node is placed by free space alone.
                    if (segments == null) {
                        placeNode(routeNode, collisionZone);
                    }
                    else {
                        Box2 box = routeNode.getBox();
                        // Adds guide lines through earlier centers into this key's segment set,
                        // which is the caller's own set from segMap.
                        if (this.alignSegments)
                            this.addLineSegments(box, segments, shapes);
                        Placement placement = this.findRoute(
                            routeNode, collisionZone, segments, false
                        );
                        // findRoute returns null when the zone is blocked or nothing fits on the
                        // segments, and free placement is tried instead. On success findRoute has
                        // already moved the node, and snapping then shifts it onto the chosen
                        // segments.
                        if (placement == null)
                            placeNode(routeNode, collisionZone);
                        else if (this.snapping)
                            applyRouteOffset(routeNode, placement);
                    }
                    // The center is recorded after any move, for every node that passed the check
                    // above, whether or not a placement was found.
                    Box2 updated = routeNode.getBox();
                    shapes.add(
                        new Point2(
                            updated.originX + 0.5 * updated.width,
                            updated.originY + 0.5 * updated.height
                        )
                    );
                }
                cursorNodes.advance();
            }
        }

        if (this.tracker != null) {
            this.tracker.finish();
            this.tracker = null;
        }
    }

    /**
     * Places the endpoints list as one movable RouteNode, while every node flagged by
     * regionProvider.getBool forms a fixed RouteNode that only serves as an obstacle. requireAll
     * is passed through to findPlacement. After placement, snapping without fixedLayout pulls the
     * node back inside the zone bounds.
     */
    public void routeEdge(
        Diagram graph,
        DataProvider regionProvider,
        DataProvider refProvider,
        ElementList endpoints,
        CollisionZone collisionZone,
        SortedSet segments,
        boolean requireAll
    ) {
        this.startTime = System.currentTimeMillis();
        this.graph = graph;

        if (graph.getData(GroupingKeys.GROUP_DATA_KEY) != null) {
            this.tracker = new GroupHelper(graph);
        }

        this.nodes = new ChainList();
        // The endpoints list serves both as the key and as the member list.
        this.nodes.add(
            new RouteNode(this, endpoints, endpoints, false, refProvider)
        );

        // A flagged node that is also an endpoint ends up in both RouteNodes.
        ElementList nonEndpoint = new ElementList();
        NodeCursor cursor = graph.nodeCursor();
        while (cursor.hasNext()) {
            Node3 node = cursor.next();
            if (regionProvider.getBool(node))
                nonEndpoint.add(node);
            cursor.advance();
        }
        this.nodes.add(
            new RouteNode(this, nonEndpoint, nonEndpoint, true, refProvider)
        );

        if (!this.isDebugMode() || !this.isEnabled() || !this.isForceRoute()) {
            Cursor2 cursorNodes = this.nodes.newCursor();
            while (cursorNodes.hasCurrent()) {
                RouteNode routeNode = (RouteNode) cursorNodes.current();
                if (!(routeNode.isFixed() || !this.isTimeUp())) {
                    // An empty segment set is treated like a missing one.
                    if (segments == null || segments.isEmpty()) {
                        placeNode(routeNode, collisionZone);
                    }
                    else {
                        Placement placement = this.findRoute(
                            routeNode, collisionZone, segments, requireAll
                        );
                        if (placement == null)
                            placeNode(routeNode, collisionZone);
                        else if (this.snapping)
                            applyRouteOffset(routeNode, placement);
                    }
                    // Runs even when placement failed, so the node may still be shifted into the
                    // zone.
                    if (this.snapping && !this.fixedLayout)
                        alignToBounds(routeNode, collisionZone);
                }
                cursorNodes.advance();
            }
        }

        if (this.tracker != null) {
            this.tracker.finish();
            this.tracker = null;
        }
    }

    /**
     * For each recorded center closer than 500 units to area (0 when inside it), adds one
     * horizontal and one vertical Candidate, each 10000 units long and centered on that point,
     * weighted by the truncated distance. For example, a center 120.7 units away gives two
     * candidates of weight 120. Whether equal candidates are kept depends on the target set's
     * ordering.
     */
    private void addLineSegments(Box2 area, SortedSet target, ChainList entries) {
        Cursor2 cursor = entries.newCursor();
        while (cursor.hasCurrent()) {
            Point2 point = (Point2) cursor.current();
            double distance = distanceToBox(area, point);
            if (distance < 500) {
                target.add(
                    new Candidate(
                        new Point2(point.x - 5000, point.y),
                        new Point2(point.x + 5000, point.y),
                        (int) distance
                    )
                );
                target.add(
                    new Candidate(
                        new Point2(point.x, point.y - 5000),
                        new Point2(point.x, point.y + 5000),
                        (int) distance
                    )
                );
            }
            cursor.advance();
        }
    }

    /**
     * Orders the list with a ScoreComparator that receives this instance.
     */
    void sortSegments(ChainList segments) {
        segments.sort(new ScoreComparator(this));
    }

    /**
     * Converts an AWT rectangle to a Box2 with the same origin and size, then measures as
     * distanceToBox does.
     */
    static double distanceToRect(Rectangle2D rect, Point2 point) {
        return distanceToBox(
            new Box2(
                rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()
            ),
            point
        );
    }

    /**
     * Returns 0 for a point inside the box, otherwise the smallest distance to its four sides,
     * built from corners a (origin), b (origin plus height), c (opposite corner) and d (origin
     * plus width). E.g. box (0,0,10,10) and point (13,4): side d–c at x = 10 is nearest, at
     * distance 3.
     */
    static double distanceToBox(Box2 box, Point2 point) {
        if (box.containsPoint(point.x, point.y))
            return 0;

        Point2 a = new Point2(box.getOriginX(), box.getOriginY());
        Point2 b = new Point2(a.x, a.y + box.getHeight());
        Point2 c = new Point2(b.x + box.getWidth(), b.y);
        Point2 d = new Point2(c.x, a.y);

        double minDistance = Double.MAX_VALUE;
        minDistance = Math.min(
            minDistance, segmentDistance(new LineSegment(a, b), point)
        );
        minDistance = Math.min(
            minDistance, segmentDistance(new LineSegment(d, c), point)
        );
        minDistance = Math.min(
            minDistance, segmentDistance(new LineSegment(a, d), point)
        );
        return Math.min(
            minDistance, segmentDistance(new LineSegment(b, c), point)
        );
    }

    /**
     * For each chosen candidate, moves the node so its center lies on the segment returned by
     * getOriginal: a vertical segment (equal x at both ends) shifts the node along x, any other
     * along y. Each shift is measured from the center taken before the loop; e.g. center (50,40)
     * and a vertical segment at x = 80 give a move of (30,0). Empty options leave the node in
     * place.
     */
    private void applyRouteOffset(RouteNode routeNode, Placement placement) {
        Box2 box = routeNode.getBox();
        Point2 center = new Point2(
            box.originX + 0.5 * box.width, box.originY + 0.5 * box.height
        );
        if (placement.options.isEmpty())
            return;

        Cursor2 cursor = placement.options.newCursor();
        while (cursor.hasCurrent()) {
            Candidate segment = (Candidate) cursor.current();
            LineSegment source = segment.getOriginal();
            if (source.start().getX() == source.end().getX())
                routeNode.moveBy(source.start().getX() - center.getX(), 0);
            else
                routeNode.moveBy(0, source.start().getY() - center.getY());
            cursor.advance();
        }
    }

    /**
     * Shifts a node whose box sticks out of the zone bounds, each axis on its own: a box wider
     * than the bounds is centered on them, otherwise the overhanging side is moved flush with the
     * bound. E.g. bounds x 0..100 with box x -20..30 gives a move of +20, and box x 80..130 gives
     * -30. Nothing happens without a zone, without bounds, for a fixed zone, or when the box
     * already fits.
     */
    private void alignToBounds(RouteNode routeNode, CollisionZone collisionZone) {
        if (collisionZone == null || collisionZone.bounds == null || collisionZone.fixed)
            return;

        Box2 bounds = collisionZone.bounds;
        Point2 boundsCenter = new Point2(
            bounds.originX + 0.5 * bounds.width, bounds.originY + 0.5 * bounds.height
        );
        Box2 box = routeNode.getBox();
        Point2 center = new Point2(
            box.originX + 0.5 * box.width, box.originY + 0.5 * box.height
        );

        if (bounds.containsRectangle(box))
            return;

        if (bounds.getWidth() < box.getWidth())
            routeNode.moveBy(boundsCenter.x - center.x, 0);
        else if (bounds.originX > box.originX)
            routeNode.moveBy(bounds.originX - box.originX, 0);
        else if (bounds.originX + bounds.width < box.originX + box.width)
            routeNode.moveBy(bounds.originX + bounds.width - box.originX - box.width, 0);

        if (bounds.getHeight() < box.getHeight())
            routeNode.moveBy(0, boundsCenter.y - center.y);
        else if (bounds.originY > box.originY)
            routeNode.moveBy(0, bounds.originY - box.originY);
        else if (bounds.originY + bounds.height < box.originY + box.height)
            routeNode.moveBy(0, bounds.originY + bounds.height - box.originY - box.height);
    }

    /**
     * Computes the distance from the point to the nearest point of the segment. If the point
     * projects before or onto the start, offset stays at point minus start and param stays 0,
     * giving the distance to the start. Otherwise offset becomes end minus point; a projection
     * past the end again leaves param 0, and in between param is the squared projection length,
     * which Pythagoras subtracts. E.g. (0,0)-(10,0) and (5,3): offset (5,-3), dot 50, param
     * 2500/100 = 25, then 25 + 9 - 25 = 9, so 3.
     */
    static double segmentDistance(LineSegment segment, Point2 point) {
        double x1 = segment.start().x;
        double x2 = segment.end().x;
        double y1 = segment.start().y;
        double y2 = segment.end().y;
        double px = point.getX();
        double py = point.getY();
        double dx = x2 - x1;
        double dy = y2 - y1;
        double offsetX = px - x1;
        double offsetY = py - y1;
        double param = 0;
        if (offsetX * dx + offsetY * dy > 0) {
            // the point lies past the start; measure from the end instead
            offsetX = dx - offsetX;
            offsetY = dy - offsetY;
            double distance = offsetX * dx + offsetY * dy;
            if (distance <= 0) {
                param = 0;
            }
            else {
                param = distance * distance / (dx * dx + dy * dy);
            }
        }

        // Rounding can make the difference slightly negative for a point on the segment, so it is
        // clamped to 0.
        double lengthSquared = offsetX * offsetX + offsetY * offsetY - param;
        if (lengthSquared < 0)
            return 0;
        return Math.sqrt(lengthSquared);
    }

    /**
     * Returns true while fewer than timeLimit milliseconds have passed since startTime; the
     * placement loops handle movable nodes only while it returns true.
     */
    private boolean isTimeUp() {
        return System.currentTimeMillis() - this.startTime < this.timeLimit;
    }

    /**
     * Tries to place a node onto guide segments. With adaptiveScale the cell size becomes
     * ceil(sqrt((h + 2·margin)(w + 2·margin) / 150)); a 100×50 box with margin 15 gives
     * sqrt(130·80/150) ≈ 8.33, so 9. The zone then reserves the box at that size, and a blocked
     * movable zone returns null. Obstacles come from all other nodes' edges, and the node's own
     * grid from its edges with ports padded by margin. On success the node moves by the grid
     * offset times gridSize.
     */
    private Placement findRoute(
        RouteNode routeNode,
        CollisionZone collisionZone,
        SortedSet segments,
        boolean requireAll
    ) {
        Box2 box = routeNode.getBox();
        // Saved so the adaptive cell size can be undone before the result is returned.
        double savedGridSize = this.gridSize;

        if (this.adaptiveScale) {
            double cellArea = (box.getHeight() + 2 * this.margin) * (box.getWidth() + 2 * this.margin) / orthogonal;
            this.gridSize = (int) Math.ceil(Math.sqrt(cellArea));
        }

        if (collisionZone != null) {
            collisionZone.reserveArea(box, this.gridSize);
            if (!this.fixedLayout && ((collisionZone == null) || !collisionZone.fixed) && collisionZone.isBlocked())
                return null;
        }

        Point2 center = new Point2(
            box.originX + 0.5 * box.width, box.originY + 0.5 * box.height
        );
        PlacementGrid visibleGrid = this.buildGrid(
            this.collectVisibleEdges(null, routeNode), false
        );
        PlacementGrid componentGrid = this.buildGrid(
            this.collectEdges(routeNode), true
        );

        // Cell holding the node center; e.g. center (95,42) with gridSize 10 is cell (9,4).
        int centerCellX = (int) Math.floor(center.x / this.gridSize);
        int centerCellY = (int) Math.floor(center.y / this.gridSize);
        // With minSpacing 10 and gridSize 9 this is ceil(1.11) = 2 cells, and it is never below 1.
        int searchRadius = (int) Math.max(
            1, Math.ceil(this.minSpacing / this.gridSize)
        );
        int limit = this.computeLimit(collisionZone);

        // Index 0 holds segments within the move limit and index 1 those within searchRange; only
        // the latter are merged by filterSegments.
        ChainList[] filteredSegments = this.collectSegments(
            limit, segments, centerCellX, centerCellY
        );
        ChainList segmentList = this.filterSegments(filteredSegments[1]);
        // The flag lets the grid move when neither the layout nor the zone is fixed and the
        // component grid covers fewer than 150 cells or adaptive scaling is on.
        Placement result = componentGrid.findPlacement(
            visibleGrid,
            centerCellX,
            centerCellY,
            searchRadius,
            limit,
            !this.fixedLayout && ((collisionZone == null) || !collisionZone.fixed)
                && ((componentGrid.width * componentGrid.height < orthogonal) || this.adaptiveScale),
            collisionZone,
            filteredSegments[0],
            segmentList,
            requireAll
        );

        if (result != null) {
            routeNode.moveBy(
                componentGrid.getOffsetX() * this.gridSize,
                componentGrid.getOffsetY() * this.gridSize
            );
        }

        if (this.adaptiveScale)
            this.gridSize = savedGridSize;
        return result;
    }

    /**
     * Converts each axis-parallel guide segment to cell coordinates and sorts it into two lists by
     * whether its cell bounding box overlaps a square around the center cell. List 0 uses half
     * side maxDistance (or takes every segment when unlimited), list 1 uses floor(searchRange /
     * gridSize). E.g. center (10,10) and maxDistance 3: a segment over cells x 12..20 at y 9
     * overlaps 7..13 on both axes and is kept. Any slanted segment throws.
     */
    private ChainList[] collectSegments(
        int maxDistance,
        SortedSet source,
        int centerX,
        int centerY
    ) {
        ChainList[] result = new ChainList[] { new ChainList(), new ChainList() };
        int verticalCount = 0;
        int horizontalCount = 0;

        for (Iterator it = source.iterator(); it.hasNext();) {
            LineSegment segment = (LineSegment) it.next();
            // A zero-length segment passes this test and is counted as vertical.
            if (segment.start().getX() == segment.end().getX()) {
                verticalCount++ ;
                // Segments past the cap are skipped in the set's iteration order, so the first
                // ones in sort order win.
                if (verticalCount >= maxSegmentCount)
                    continue;
            }
            else if (segment.start().getY() == segment.end().getY()) {
                horizontalCount++ ;
                if (horizontalCount >= maxSegmentCount)
                    continue;
            }
            else
                throw new RuntimeException("found non horizontal/vertical line segment!");

            LineSegment converted = toWeightedSegment(segment, this.gridSize);
            double minX = Math.min(converted.start().x, converted.end().x);
            double maxX = Math.max(converted.start().x, converted.end().x);
            double minY = Math.min(converted.start().y, converted.end().y);
            double maxY = Math.max(converted.start().y, converted.end().y);

            if (maxDistance < Integer.MAX_VALUE) {
                boolean inLimit = (centerX - maxDistance <= maxX) && (centerX + maxDistance >= minX)
                    && (centerY - maxDistance <= maxY) && (centerY + maxDistance >= minY);
                if (inLimit)
                    result[0].add(converted);
            }
            else {
                result[0].add(converted);
            }

            double searchDistance = Math.floor(this.searchRange / this.gridSize);
            boolean inRange = (centerX - searchDistance <= maxX) && (centerX + searchDistance >= minX)
                && (centerY - searchDistance <= maxY) && (centerY + searchDistance >= minY);
            if (inRange) {
                result[1].add(converted);
            }
        }

        return result;
    }

    /**
     * Sorts the list with a PairMerger and returns the merger's collected results rather than the
     * sorted list itself.
     */
    private ChainList filterSegments(ChainList segments) {
        PairMerger merger = new PairMerger(this);
        Sorter.sortWith(segments, merger);
        return merger.getResults();
    }

    /**
     * Places a node by free space alone, using the same adaptive cell size, zone reservation and
     * grids as findRoute, except that obstacles are limited to references touching the zone
     * bounds. If nothing fits and either the layout or the zone is fixed, it retries with an
     * unbounded move limit, unfiltered obstacles and the zone disabled for that call. Returns
     * whether a placement was found.
     */
    private boolean placeNode(RouteNode routeNode, CollisionZone collisionZone) {
        double savedGridSize = this.gridSize;
        Box2 box = routeNode.getBox();

        if (this.adaptiveScale) {
            double cellArea = (box.getHeight() + 2 * this.margin) * (box.getWidth() + 2 * this.margin) / orthogonal;
            this.gridSize = (int) Math.ceil(Math.sqrt(cellArea));
        }

        if (collisionZone != null) {
            collisionZone.reserveArea(box, this.gridSize);
            if (!this.fixedLayout && ((collisionZone == null) || !collisionZone.fixed) && collisionZone.isBlocked())
                return false;
        }

        Point2 center = new Point2(
            box.originX + 0.5 * box.width, box.originY + 0.5 * box.height
        );
        PlacementGrid visibleGrid = this.buildGrid(
            this.collectVisibleEdges(collisionZone, routeNode), false
        );
        PlacementGrid componentGrid = this.buildGrid(
            this.collectEdges(routeNode), true
        );

        int centerCellX = (int) Math.floor(center.x / this.gridSize);
        int centerCellY = (int) Math.floor(center.y / this.gridSize);
        int searchRadius = (int) Math.max(
            1, Math.ceil(this.minSpacing / this.gridSize)
        );
        // Same condition as the move flag passed to findPlacement in findRoute.
        boolean subtractHeight = !this.fixedLayout && ((collisionZone == null) || !collisionZone.fixed)
            && ((componentGrid.width * componentGrid.height < orthogonal) || this.adaptiveScale);

        boolean placed = componentGrid.tryPlacementRange(
            visibleGrid,
            centerCellX,
            centerCellY,
            searchRadius,
            this.computeLimit(collisionZone),
            collisionZone,
            subtractHeight
        );

        if (placed) {
            routeNode.moveBy(
                componentGrid.getOffsetX() * this.gridSize,
                componentGrid.getOffsetY() * this.gridSize
            );
        }
        else if (collisionZone != null && (this.fixedLayout || collisionZone.fixed)) {
            // retry without the zone restriction
            int fallbackLimit = this.computeLimit(null);
            PlacementGrid unlimitedGrid = this.buildGrid(
                this.collectVisibleEdges(null, routeNode), false
            );
            // The zone is disabled only around this one call and re-enabled right after, so later
            // nodes are still checked against it.
            collisionZone.setEnabled(false);
            placed = componentGrid.tryPlacementRange(
                unlimitedGrid,
                centerCellX,
                centerCellY,
                searchRadius,
                fallbackLimit,
                collisionZone,
                false
            );
            collisionZone.setEnabled(true);
            if (placed) {
                routeNode.moveBy(
                    componentGrid.getOffsetX() * this.gridSize,
                    componentGrid.getOffsetY() * this.gridSize
                );
            }
        }

        // Restores the cell size changed by adaptive scaling above.
        if (this.adaptiveScale)
            this.gridSize = savedGridSize;

        return placed;
    }

    /**
     * Returns a new list with each segment converted to cell coordinates by toWeightedSegment; the
     * source list is only read.
     */
    static ChainList scaleSegments(ChainList source, double scale) {
        ChainList result = new ChainList();
        Cursor2 cursor = source.newCursor();
        while (cursor.hasCurrent()) {
            LineSegment segment = (LineSegment) cursor.current();
            result.add(toWeightedSegment(segment, scale));
            cursor.advance();
        }
        return result;
    }

    /**
     * Floors both endpoints to cell indices and wraps them in a Candidate that keeps the given
     * segment as its original. The weight is copied from a Candidate input and is otherwise 100.
     * E.g. (25,7)-(25,-3) at scale 10 becomes (2,0)-(2,-1), since flooring rounds toward negative
     * infinity.
     */
    static Candidate toWeightedSegment(LineSegment segment, double scale) {
        int priority = 100;
        if (segment instanceof Candidate) {
            priority = ((Candidate) segment).getWeight();
        }
        Point2 start = segment.start();
        Point2 end = segment.end();
        Point2 cellStart = new Point2(
            (int) Math.floor(start.x / scale),
            (int) Math.floor(start.y / scale)
        );
        Point2 cellEnd = new Point2(
            (int) Math.floor(end.x / scale),
            (int) Math.floor(end.y / scale)
        );
        return new Candidate(cellStart, cellEnd, priority, segment);
    }

    /**
     * Gathers edge references of every RouteNode except ownerNode, selecting kinds by the enabled,
     * debugMode and forceRoute flags as collectEdges does. With a zone that has bounds, only
     * references touching those bounds are kept, and each reference is added at most once.
     */
    private ChainList collectVisibleEdges(CollisionZone collisionZone, RouteNode ownerNode) {
        ChainList result = new ChainList();
        Box2 zoneBounds = (collisionZone == null) ? null : collisionZone.bounds;
        Cursor2 cursor = this.nodes.newCursor();

        while (cursor.hasCurrent()) {
            RouteNode routeNode = (RouteNode) cursor.current();
            if (routeNode != ownerNode) {
                Cursor2 edgeCursor = routeNode.getEdges().newCursor();
                while (edgeCursor.hasCurrent()) {
                    RouteEdgeRef reference = (RouteEdgeRef) edgeCursor.current();

                    // The first matching branch decides, so a reference dropped by the bounds test
                    // here is not looked at by the later branches.
                    if (!this.isEnabled() && reference.isPort()) {
                        if (zoneBounds == null || reference.touches(zoneBounds))
                            result.add(reference);
                    }
                    else if (!this.isDebugMode() && (reference.kind == KIND_LINK)) {
                        if (zoneBounds == null || reference.touches(zoneBounds))
                            result.add(reference);
                    }
                    else if (((!this.isForceRoute() && (reference.kind == KIND_PORT))
                        && ((zoneBounds == null) || reference.touches(zoneBounds)))) {
                        result.add(reference);
                    }

                    edgeCursor.advance();
                }
            }
            cursor.advance();
        }
        return result;
    }

    /**
     * Applies the same kind selection as collectVisibleEdges to the owner's own references,
     * without any bounds test.
     */
    private ChainList collectEdges(RouteNode ownerNode) {
        ChainList result = new ChainList();
        Cursor2 cursor = ownerNode.getEdges().newCursor();
        while (cursor.hasCurrent()) {
            RouteEdgeRef reference = (RouteEdgeRef) cursor.current();
            if ((!this.isEnabled() && reference.isPort())
                || (!this.isDebugMode() && (reference.kind == KIND_LINK))
                || (!this.isForceRoute() && (reference.kind == KIND_PORT)))
                result.add(reference);
            cursor.advance();
        }
        return result;
    }

    /**
     * Builds an occupancy grid in two passes over the same references. The first finds the cell
     * range covered by link paths, by port boxes (padded by margin when initialize is set) and by
     * other references' bounds. The second pass marks those cells. The range is padded by two
     * cells on each side, so a single box over cells 3..5 yields a grid starting at cell 1 with
     * size 6.
     */
    private PlacementGrid buildGrid(ChainList edges, boolean initialize) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        Rectangle2D.Double rect = new Rectangle2D.Double();

        // first pass: bounding cell range of all elements
        Cursor2 cursor = edges.newCursor();
        while (cursor.hasCurrent()) {
            RouteEdgeRef reference = (RouteEdgeRef) cursor.current();
            if (reference.kind == KIND_LINK) {
                AreaIterator it = this.graph.pathOf((Edge) reference.edge).segments();
                while (it.hasNext()) {
                    LineSegment segment = it.next();
                    minX = Math.min(minX, (int) Math.floor(segment.start().x / this.gridSize));
                    maxX = Math.max(maxX, (int) Math.floor(segment.start().x / this.gridSize));
                    minY = Math.min(minY, (int) Math.floor(segment.start().y / this.gridSize));
                    maxY = Math.max(maxY, (int) Math.floor(segment.start().y / this.gridSize));
                    minX = Math.min(minX, (int) Math.floor(segment.end().x / this.gridSize));
                    maxX = Math.max(maxX, (int) Math.floor(segment.end().x / this.gridSize));
                    minY = Math.min(minY, (int) Math.floor(segment.end().y / this.gridSize));
                    maxY = Math.max(maxY, (int) Math.floor(segment.end().y / this.gridSize));
                    it.advance();
                }
            }
            else if (initialize && (reference.kind == KIND_PORT)) {
                Box2 portBox = reference.getBounds();
                rect.setFrame(
                    portBox.getOriginX() - this.margin,
                    portBox.getOriginY() - this.margin,
                    portBox.getWidth() + 2 * this.margin,
                    portBox.getHeight() + 2 * this.margin
                );
                minX = Math.min((int) Math.floor(rect.x / this.gridSize), minX);
                minY = Math.min((int) Math.floor(rect.y / this.gridSize), minY);
                maxX = Math.max((int) Math.floor((rect.x + rect.width) / this.gridSize), maxX);
                maxY = Math.max((int) Math.floor((rect.y + rect.height) / this.gridSize), maxY);
            }
            else {
                Box2 bounds = reference.getBounds();
                rect.setFrame(
                    bounds.getOriginX(),
                    bounds.getOriginY(),
                    bounds.getWidth(),
                    bounds.getHeight()
                );
                minX = Math.min((int) Math.floor(rect.x / this.gridSize), minX);
                minY = Math.min((int) Math.floor(rect.y / this.gridSize), minY);
                maxX = Math.max((int) Math.floor((rect.x + rect.width) / this.gridSize), maxX);
                maxY = Math.max((int) Math.floor((rect.y + rect.height) / this.gridSize), maxY);
            }

            cursor.advance();
        }

        // Two spare cells on each side leave room around the outermost occupied cells.
        minX -= 2;
        minY -= 2;
        maxX += 2;
        maxY += 2;

        // The grid origin is the padded minimum cell; width and height are the differences between
        // the padded extremes.
        PlacementGrid grid = new PlacementGrid(this, minX, minY, maxX - minX, maxY - minY);

        // second pass: mark the occupied cells
        cursor = edges.newCursor();
        while (cursor.hasCurrent()) {
            RouteEdgeRef reference = (RouteEdgeRef) cursor.current();
            int kind = reference.kind;
            if (kind == KIND_LINK) {
                AreaIterator it = this.graph.pathOf((Edge) reference.edge).segments();
                while (it.hasNext()) {
                    LineSegment segment = it.next();
                    markSegmentCells(
                        grid,
                        segment.start().x,
                        segment.start().y,
                        segment.end().x,
                        segment.end().y,
                        this.gridSize
                    );
                    it.advance();
                }
            }
            else if (initialize && (reference.kind == KIND_PORT)) {
                Box2 portBox = reference.getBounds();
                rect.setFrame(
                    portBox.getOriginX() - this.margin,
                    portBox.getOriginY() - this.margin,
                    portBox.getWidth() + 2 * this.margin,
                    portBox.getHeight() + 2 * this.margin
                );
                // The far cell index is passed plus one, the same form markSegmentCells uses for a
                // single column (x and x + 1).
                grid.fillRows(
                    (int) Math.floor(rect.x / this.gridSize),
                    (int) Math.floor(rect.y / this.gridSize),
                    1 + (int) Math.floor((rect.x + rect.width) / this.gridSize),
                    1 + (int) Math.floor((rect.y + rect.height) / this.gridSize)
                );
            }
            else {
                Box2 bounds = reference.getBounds();
                rect.setFrame(
                    bounds.getOriginX(),
                    bounds.getOriginY(),
                    bounds.getWidth(),
                    bounds.getHeight()
                );
                grid.fillRows(
                    (int) Math.floor(rect.x / this.gridSize),
                    (int) Math.floor(rect.y / this.gridSize),
                    1 + (int) Math.floor((rect.x + rect.width) / this.gridSize),
                    1 + (int) Math.floor((rect.y + rect.height) / this.gridSize)
                );
            }
            cursor.advance();
        }

        // Span data is computed only when orthogonalFlag is cleared.
        if (!this.orthogonalFlag) {
            grid.computeSpans();
        }
        return grid;
    }

    // Marks every grid cell crossed by the segment from (startX, startY) to (endX, endY).
    static void markSegmentCells(
        PlacementGrid grid,
        double startX,
        double startY,
        double endX,
        double endY,
        double gridSize
    ) {
        // The tolerance starts at 0.1, drops by a factor of 10 for each decimal digit of 1 +
        // round(gridSize), and is then capped at 1e-5. gridSize 10 gives 11, two digits, so 0.001,
        // capped to 1e-5. Deltas below it count as axis-parallel.
        double dx = endX - startX;
        double dy = endY - startY;
        double dxTolerance = 0.1;
        if (gridSize > 1) {
            int steps = 1 + (int) Math.rint(gridSize);
            while (steps > 0) {
                dxTolerance /= 10;
                steps /= 10;
            }
        }
        dxTolerance = Math.min(dxTolerance, 1E-5);

        double dyTolerance = 0.1;
        if (gridSize > 1) {
            int steps = 1 + (int) Math.rint(gridSize);
            while (steps > 0) {
                dyTolerance /= 10;
                steps /= 10;
            }
        }
        dyTolerance = Math.min(dyTolerance, 1E-5);

        // Endpoint cells; a span of 0 on either axis selects the straight column or row fill
        // below.
        int startCellX = (int) Math.floor(startX / gridSize);
        int startCellY = (int) Math.floor(startY / gridSize);
        int endCellX = (int) Math.floor(endX / gridSize);
        int endCellY = (int) Math.floor(endY / gridSize);
        int spanX = endCellX - startCellX;
        int spanY = endCellY - startCellY;

        // Vertical or nearly vertical: fills the single column between the two row indices,
        // whichever order they come in.
        if ((spanX == 0) || (Math.abs(dx) < dxTolerance))
            grid.fillRows(
                startCellX,
                Math.min(startCellY, endCellY),
                startCellX + 1,
                Math.max(startCellY, endCellY) + 1
            );
        else if ((spanY == 0) || (Math.abs(dy) < dyTolerance))
            grid.fillRows(
                Math.min(startCellX, endCellX),
                startCellY,
                Math.max(startCellX, endCellX) + 1,
                startCellY + 1
            );
        else if (Math.abs(dx) > Math.abs(dy)) {
            // Mostly horizontal: walks one column at a time, advancing the y estimate by
            // gridSize·slope per column. It marks the cell at the column's entering y, plus the
            // next y's cell when that differs, so diagonal steps leave no gap.
            double slope = dy / dx;
            // Right-to-left segments are walked from the end cell toward the start cell, so the
            // loop always counts upward.
            if (startCellX > endCellX) {
                double prevY = endY;
                double nextY = (Math.floor(endX / gridSize) + 1 - endCellX) * slope + endY;
                double delta = gridSize * slope;
                for (int cellX = endCellX; cellX < startCellX; cellX++) {
                    int cellY = (int) Math.floor(prevY / gridSize);
                    int nextCellY = (int) Math.floor(nextY / gridSize);
                    grid.setCell(cellX, cellY, true);
                    if (cellY != nextCellY && cellX < startCellX) {
                        grid.setCell(cellX, nextCellY, true);
                    }
                    prevY = nextY;
                    nextY += delta;
                }
                // The last column is marked explicitly, together with the endpoint's own cell when
                // the walk ended in another row.
                int lastCellY = (int) Math.floor(prevY / gridSize);
                grid.setCell(startCellX, lastCellY, true);
                if (lastCellY != startCellY)
                    grid.setCell(startCellX, startCellY, true);
                return;
            }

            double prevY = startY;
            double nextY = (Math.floor(startX / gridSize) + 1 - startCellX) * slope + startY;
            double delta = gridSize * slope;
            for (int cellX = startCellX; cellX < endCellX; cellX++) {
                int cellY = (int) Math.floor(prevY / gridSize);
                int nextCellY = (int) Math.floor(nextY / gridSize);
                grid.setCell(cellX, cellY, true);
                if (cellY != nextCellY) {
                    grid.setCell(cellX, nextCellY, true);
                }
                prevY = nextY;
                nextY += delta;
            }
            int lastCellY = (int) Math.floor(prevY / gridSize);
            grid.setCell(endCellX, lastCellY, true);
            if (lastCellY != endCellY)
                grid.setCell(endCellX, endCellY, true);
        }
        else if (startCellY > endCellY) {
            // Mostly vertical with the end in a smaller row index than the start: the same walk
            // with x and y swapped, running from the end row up to the start row.
            double slope = dx / dy;
            double prevX = endX;
            double nextX = (Math.floor(endY / gridSize) + 1 - endCellY) * slope + endX;
            double delta = gridSize * slope;
            for (int cellY = endCellY; cellY < startCellY; cellY++) {
                int cellX = (int) Math.floor(prevX / gridSize);
                int nextCellX = (int) Math.floor(nextX / gridSize);
                grid.setCell(cellX, cellY, true);
                if (cellX != nextCellX) {
                    grid.setCell(nextCellX, cellY, true);
                }
                prevX = nextX;
                nextX += delta;
            }
            int lastCellX = (int) Math.floor(prevX / gridSize);
            grid.setCell(lastCellX, startCellY, true);
            if (lastCellX != startCellX)
                grid.setCell(startCellX, startCellY, true);
        }
        else {
            // Mostly vertical with the start row at or below the end row index: walks rows from
            // start to end, marking the extra column whenever x crosses into another cell.
            double slope = dx / dy;
            double prevX = startX;
            double nextX = (Math.floor(startY / gridSize) + 1 - startCellY) * slope + startX;
            double delta = gridSize * slope;
            for (int cellY = startCellY; cellY < endCellY; cellY++) {
                int cellX = (int) Math.floor(prevX / gridSize);
                int nextCellX = (int) Math.floor(nextX / gridSize);
                grid.setCell(cellX, cellY, true);
                if (cellX != nextCellX) {
                    grid.setCell(nextCellX, cellY, true);
                }
                prevX = nextX;
                nextX += delta;
            }
            int lastCellX = (int) Math.floor(prevX / gridSize);
            grid.setCell(lastCellX, endCellY, true);
            if (lastCellX != endCellX)
                grid.setCell(endCellX, endCellY, true);
        }
    }

    // Accessors for the helper classes of this package
    static double gridSizeOf(Feature feature) {
        // Returns the current cell size, which during findRoute or placeNode is the adaptive one.
        return feature.gridSize;
    }

    static Diagram graphOf(Feature feature) {
        return feature.graph;
    }

    /**
     * Exposes isTimeUp's result to helper classes.
     */
    static boolean isTimeUpOf(Feature feature) {
        return feature.isTimeUp();
    }

    static int searchRangeOf(Feature feature) {
        return feature.searchRange;
    }
}
