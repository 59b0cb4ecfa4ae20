package app.layout3;

import app.geom.Point2;
import app.layout.GraphLayout;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Node3;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;

/**
 * Moves the nodes of a canvas's graph to the places of a computed layout in a short animation;
 * edges lose their bends while the nodes move and get the layout's bends at the end, when the
 * canvas takes over the new bounds.
 */
public class LayoutMorpher implements ActionListener {

    /** Length of the animation in milliseconds. */
    private static final int DURATION = 300;
    /** Time between two frames in milliseconds. */
    private static final int FRAME = 25;

    private final Canvas view;
    private final GraphLayout layout;
    private Node3[] nodes;
    private double[] startX;
    private double[] startY;
    private double[] endX;
    private double[] endY;
    private long startTime;
    private Timer timer;

    public LayoutMorpher(Canvas view, GraphLayout layout) {
        this.view = view;
        this.layout = layout;
    }

    /**
     * Starts the animation; it runs on the event dispatch thread.
     */
    public void execute() {
        Graph graph = view.getGraph();
        nodes = graph.getNodeArray();
        startX = new double[nodes.length];
        startY = new double[nodes.length];
        endX = new double[nodes.length];
        endY = new double[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            NodeRealizer r = graph.getNodeRealizer(nodes[i]);
            startX[i] = endX[i] = r.getX();
            startY[i] = endY[i] = r.getY();
            Point2 p = layout.getNodeLocation(nodes[i]);
            if (p != null) {
                endX[i] = p.getX();
                endY[i] = p.getY();
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.hasCurrent(); ec.advance()) {
            if (layout.getEdgeBends(ec.edge()) != null) {
                graph.getEdgeRealizer(ec.edge()).clear();
            }
        }
        startTime = System.currentTimeMillis();
        timer = new Timer(FRAME, this);
        timer.setInitialDelay(0);
        timer.start();
    }

    public void actionPerformed(ActionEvent e) {
        Graph graph = view.getGraph();
        double t = Math.min(1.0, (System.currentTimeMillis() - startTime) / (double) DURATION);
        // Ease in and out, so the nodes start and stop slowly.
        double f = t * t * (3 - 2 * t);
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].getGraph() == graph) {
                graph.getNodeRealizer(nodes[i]).setLocation(startX[i] + (endX[i] - startX[i]) * f,
                        startY[i] + (endY[i] - startY[i]) * f);
            }
        }
        if (t >= 1.0) {
            timer.stop();
            finish(graph);
        }
        view.updateView();
    }

    private void finish(Graph graph) {
        for (EdgeCursor ec = graph.edges(); ec.hasCurrent(); ec.advance()) {
            Edge edge = ec.edge();
            List bends = layout.getEdgeBends(edge);
            if (bends != null) {
                EdgeRealizer er = graph.getEdgeRealizer(edge);
                er.clear();
                for (int i = 0; i < bends.size(); i++) {
                    er.addPoint((Point2) bends.get(i));
                }
            }
        }
        view.commit();
    }
}
