package app.layout3;

import app.geom.Angles;
import app.geom.Circle;
import app.geom.Point2;
import app.linked.ListCell;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 *	Path manipulation routines for edge paths.
 *
 *	Provides clipping of path ends at nodes, ports and handles,
 *	shortening for arrows, arc creation and smoothing of bent lines.
 */

class ConnectorRouter {

	private static final byte CURVE_END = 1;
	private static final byte ROUTE_END = 2;
	private static final byte ARROW_END = 3;


	private ConnectorRouter(){
	}


	/**
	 *	clipPathPair flattens inPath, clips it at the source and target ends,
	 *	shortens it for the arrows and writes the result to outPath.
	 *	Returns flags indicating which ends were shortened (4: source, 8: target).
	 */
	public static byte clipPathPair( EdgeRealizer edge, GeneralPath inPath, GeneralPath outPath, Point2D startPoint, Point2D endPoint){
		final boolean debug = NodeRealizer.debugFlag;
		float lineWidth = edge.getLineStyle().getLineWidth();

		// A width of exactly 1 is kept; other widths are damped to 1 + (w-1)/8, e.g. 9 becomes 2.
		if(lineWidth!=1.0){
			lineWidth = 1+(lineWidth-1.0f)/8;
		}

		// The flattened iterator yields only straight segments, so two coordinates per point are
		// enough.
		PathIterator pathIt = inPath.getPathIterator(null,0.5);

		NodeRealizer sourceNode = edge.sourceNode();
		NodeRealizer targetNode = edge.targetNode();

		// Determine clip settings
		PortCandidate sourceCandidate = sourceNode.findConnectorByValue(edge.sourceConnector);
		PortCandidate targetCandidate = targetNode.findConnectorByValue(edge.targetConnector);
		
		boolean sourceOnPort = false;
		if(sourceCandidate!=null){
			final double distance = Point2.distance(PortCandidate.getOffset(sourceCandidate), edge.getSourcePoint());
			// The end counts as on the port only when the edge's stored end point matches the port
			// offset to within 1e-12.
			sourceOnPort = distance < 1.e-12;
			if(debug){
				sourceOnPort=false;
			}
		}	

		boolean targetOnPort = false;
		if(targetCandidate!=null){
			final double distance = Point2.distance(PortCandidate.getOffset(targetCandidate), edge.getTargetPoint());
			targetOnPort = distance < 1.e-12;
			if(debug){
				targetOnPort=false;
			}
		}

		// Preserve starting point
		Point2 point = resolveEnd(sourceOnPort, sourceOnPort?sourceCandidate:edge.sourceHandle(), sourceNode);
		float xNext = (float)point.getX();
		float yNext = (float)point.getY();
		float[] coords = new float[2];
		// Seeds the clip line with the first path point; if the path is empty the resolved end
		// location remains.
		if (!pathIt.isDone()) {
			pathIt.currentSegment(coords);
			xNext = coords[0];
			yNext = coords[1];
		}

		Point2D.Double scratch = new Point2D.Double();

		// Clip source
		byte whichSegments = 0;
		int type = sourceOnPort?CURVE_END:ARROW_END;
		Object hint = sourceOnPort?(Object)sourceCandidate:sourceNode;
		boolean intersects;
		// Skips leading points that lie inside the source shape, keeping the last inside point in
		// xNext/yNext as the inner end of the clip line.
		while (true) {
			if (pathIt.isDone()){
				break;
			}
			pathIt.currentSegment(coords);
			pathIt.next();
			intersects = hitTestEnd(sourceOnPort, hint, coords[0], coords[1]);
			if(debug){
				break;
			}
			if (intersects) {
				xNext = coords[0];
				yNext = coords[1];
			} else {
				break;
			}
		}

		int bendCount = 32;
		
		float[] nodePoints = new float[bendCount];
		int nodePointsIndex = 0;
		
		// Clips the first outside segment against the source shape; coords holds the first point
		// outside it.
		if(findEndIntersection((byte)type, hint, sourceNode, xNext, yNext,
		 coords[0], coords[1], scratch)) {
			nodePoints[nodePointsIndex++] = (float)scratch.getX();
			nodePoints[nodePointsIndex++] = (float)scratch.getY();
			startPoint.setLocation(scratch);
			nodePoints[nodePointsIndex++] = coords[0];
			nodePoints[nodePointsIndex++] = coords[1];
			if(debug){
				nodePoints[nodePointsIndex++] = coords[0];
				nodePoints[nodePointsIndex++] = coords[1];
				startPoint.setLocation(coords[0], coords[1]);
			}
		} else {
			// Use the unclipped first point
			nodePoints[nodePointsIndex++] = coords[0];
			nodePoints[nodePointsIndex++] = coords[1];
			startPoint.setLocation(coords[0], coords[1]);
		}

		// Build path coordinate array
		point = resolveEnd(targetOnPort, targetOnPort?targetCandidate: edge.targetHandle(), targetNode);
		xNext = (float)point.getX();
		yNext = (float)point.getY();
		
		// Defaults for an exhausted iterator, so the target clip still starts from the resolved
		// target end.
		coords[0] = xNext; 
		coords[1] = yNext;
		
		while (true) {
			if (pathIt.isDone()){
				break;
			}
			pathIt.currentSegment(coords);
			pathIt.next();
			if(debug){
				break;
			}
			// Doubles capacity before each pair is appended; 32 floats hold 16 points initially.
			if (nodePointsIndex==nodePoints.length) {
				float[] newNodePoints = new float[2*nodePoints.length];
				System.arraycopy(nodePoints, 0, newNodePoints, 0, nodePoints.length);
				nodePoints = newNodePoints;
			}
			nodePoints[nodePointsIndex++] = coords[0];
			nodePoints[nodePointsIndex++] = coords[1];
		}

		xNext = coords[0];
		yNext = coords[1];

		// Clip target
		boolean hasIntersection = false;
		type = targetOnPort?CURVE_END:ARROW_END;
		hint = targetOnPort?(Object)targetCandidate:targetNode;
		int insertPos = nodePointsIndex;
		// Walks backwards from the last stored pair; "insertPos > 1" stops once the first pair
		// (indices 0 and 1) has been tested, so the source end is never dropped here.
		while (insertPos > 1){
			coords[1] = nodePoints[--insertPos];
			coords[0] = nodePoints[--insertPos];
			hasIntersection = hitTestEnd(targetOnPort,hint, coords[0], coords[1]);
			if(debug){
				break;
			}
			if (hasIntersection) {
				xNext = coords[0];
				yNext = coords[1];
				continue;
			} else if(findEndIntersection((byte)type, hint, targetNode, xNext, yNext,
				coords[0], coords[1], scratch)) {
				// Re-advance past the pair just tested so it stays in the path, then append the
				// clip point behind it as the new last pair.
				insertPos++;
				// Insert "new" last point
				// Make room if needed
				if (insertPos + 2 > nodePoints.length) {
					// Grows to exactly insertPos+4, which leaves room for the two coordinates
					// written below plus one more pair for the target width padding's tiny
					// segment.
					float[] newNodePoints = new float[insertPos+4];
					System.arraycopy(nodePoints, 0, newNodePoints, 0, nodePoints.length);
					nodePoints = newNodePoints;
				}
				insertPos++;
				nodePoints[insertPos] = (float)scratch.x;
				insertPos++;
				nodePoints[insertPos] = (float)scratch.y;
				endPoint.setLocation(scratch);
			} else {
				// Use the unclipped last point
				insertPos++;
				endPoint.setLocation(xNext, yNext);
			}
			break;
		}

		// insertPos now identifies the last coordinate
		int firstPos = 0; // index of first coordinate
		// lastPos indexes the x of the final pair, so the path spans nodePoints[firstPos ..
		// lastPos+1].
		int lastPos = insertPos-1; // index of last coordinate

		// +++ Add source arrow padding
		if (firstPos < lastPos) {
			float arrowLength = (float)edge.getSourceArrow().getLength();
			if (arrowLength > 0) {
				float usedLength = 0;
				// advance to shortening start location
				while (firstPos < lastPos) {
					// Three-way compare of consumed length against arrow length; only a negative
					// result continues walking the polyline.
					int sign = (usedLength<arrowLength)?-1:(usedLength==arrowLength)?0:1;
					if(debug){
						break;
					}
					if(sign<0){
						// compute length of current segment
						float x0 = nodePoints[firstPos];
						float y0 = nodePoints[firstPos+1];
						float x1 = nodePoints[firstPos+2];
						float y1 = nodePoints[firstPos+3];
						float dx = x1 - x0;
						float dy = y1 - y0;
						float len = (float)Math.sqrt(dx*dx + dy*dy);
						usedLength += len;
						if (usedLength > arrowLength) {
							// Moves the segment start back from its end by the overshoot, so the
							// remaining path begins exactly arrowLength from the original start.
							// Example: arrowLength 10, segments of length 6 then 8: usedLength
							// reaches 14, overshoot 4, so the new start lies 4 units before the
							// end of the second segment.
							nodePoints[firstPos] = x1 - (usedLength-arrowLength) * dx / len;
							nodePoints[firstPos+1] = y1 - (usedLength-arrowLength) * dy / len;
							break;
						}
						// The whole segment lies under the arrow, so drop its start point.
						firstPos += 2;
					} else {
						break;
					}
				}
			}
		}


		// +++ Add target arrow padding
		if (firstPos < lastPos) {
			float arrowLength = (float)edge.getTargetArrow().getLength();
			if (arrowLength > 0) {
				float usedLength = 0;
				// advance to shortening start location
				while (firstPos < lastPos) {
					int sign = (usedLength<arrowLength)?-1:(usedLength==arrowLength)?0:1;
					if(debug){
						break;
					}
					if(sign<0){
						// compute length of current segment
						float x0 = nodePoints[lastPos];
						float y0 = nodePoints[lastPos+1];
						// Mirrors the source case: the segment runs from the last pair back toward
						// its predecessor.
						float x1 = nodePoints[lastPos-2];
						float y1 = nodePoints[lastPos-1];
						float dx = x1 - x0;
						float dy = y1 - y0;
						float len = (float)Math.sqrt(dx*dx + dy*dy);
						usedLength += len;
						if (usedLength > arrowLength) {
							nodePoints[lastPos] = x1 - (usedLength-arrowLength) * dx / len;
							nodePoints[lastPos+1] = y1 - (usedLength-arrowLength) * dy / len;
							break;
						}
						// The whole last segment lies under the arrow, so drop its end point.
						lastPos -= 2;
					} else {
						break;
					}
				}
			}
		}



		// +++ Add source width padding
		if (firstPos < lastPos){
			// Arrow width scaled by the damped line width. Example: width 6 at line width 9 gives
			// a factor 2 and padding 12.
			float lineWidthPadding = ((float)edge.getSourceArrow().getWidth() * lineWidth);
			if (lineWidthPadding > 0.0f) {
				float x2 = nodePoints[firstPos];
				float y2 = nodePoints[firstPos+1];
				// Squared radius, compared against squared distances to avoid square roots per
				// segment.
				float dSq = lineWidthPadding * lineWidthPadding;
				while (firstPos < lastPos) {
					if(debug){
						break;
					}
					// compute distance to the current segment start
					float x0 = nodePoints[firstPos] - x2;
					float y0 = nodePoints[firstPos+1] - y2;
					float s0Sq = x0*x0 + y0*y0;
					// compute distance to the current segment end
					float x1 = nodePoints[firstPos+2] - x2;
					float y1 = nodePoints[firstPos+3] - y2;
					float s1Sq = x1*x1 + y1*y1;
					// The first segment whose far end leaves the circle of radius lineWidthPadding
					// around the start is the one the circle boundary crosses.
					if (s1Sq >= dSq) {
						// Check if intersect spot is inside current segment
						float j = nodePoints[firstPos+2] - nodePoints[firstPos];
						float k = nodePoints[firstPos+3] - nodePoints[firstPos+1];
						float a = j*j + k*k;
						// Solves |p0 + u*(p1-p0) - center|^2 = r^2 for u; the larger root is the
						// exit point on the segment. A zero-length segment gives a = 0 and a
						// division by zero.
						float b = 2 * (x0*j + y0*k);
						float c = x0*x0 + y0*y0 - dSq;
						float d = b*b - 4*a*c;
						float u;
						if (d >= 0) {
							u = (-b + (float)Math.sqrt(d)) / (2*a);
							if (u <= 1.0f && u >= 0.0f) {
								// modify intersecting segment
								nodePoints[firstPos] += u * j;
								nodePoints[firstPos+1] += u * k;
								// attach a tiny segment at the beginning, if possible
								if (s0Sq > 0.0f && firstPos >= 2) {
									float s0 = (float)Math.sqrt(s0Sq);
									// Places a 0.1-unit stub in the reused slot before firstPos,
									// pointing back along the original direction, so the line
									// keeps the orientation it had at the start.
									nodePoints[firstPos-2] = nodePoints[firstPos] - x0 * 0.1f / s0;
									nodePoints[firstPos-1] = nodePoints[firstPos+1] - y0 * 0.1f / s0;
									// include tiny segment in path
									firstPos -= 2;
								}
							}
							// else: the start point lies inside the circle and we
							//       simply don't clip
						}
						// Bit 4 is set once the padding circle is crossed, even when u falls
						// outside 0..1 and nothing is moved.
						whichSegments |= 4;
						break;
					}
					firstPos += 2;
				}
			}
		}


		// +++ Add target width padding
		if (firstPos < lastPos){
			float lineWidthPadding = ((float)edge.getTargetArrow().getWidth()*lineWidth);
			if (lineWidthPadding > 0.00f) {
				float x2 = nodePoints[lastPos];
				float y2 = nodePoints[lastPos + 1];
				float dSq = lineWidthPadding * lineWidthPadding;
				while (firstPos < lastPos) {
					if(debug){
						break;
					}
					// compute distance to the current segment start
					float x0 = nodePoints[lastPos] - x2;
					float y0 = nodePoints[lastPos+1] - y2;
					float s0Sq = x0*x0 + y0*y0;
					// compute distance to the current segment end
					float x1 = nodePoints[lastPos-2] - x2;
					float y1 = nodePoints[lastPos-1] - y2;
					float s1Sq = x1*x1 + y1*y1;
					// Same circle test as the source side, walking backwards from the end.
					if (s1Sq >= dSq) {
						// Check if intersect spot is inside current segment
						float j = nodePoints[lastPos-2] - nodePoints[lastPos];
						float k = nodePoints[lastPos-1] - nodePoints[lastPos+1];
						float a = j*j + k*k;
						float b = 2 * (x0*j + y0*k);
						float c = x0*x0 + y0*y0 - dSq;
						float d = b*b - 4*a*c;
						float u;
						if (d >= 0) {
							u = (-b + (float)Math.sqrt(d)) / (2*a);
							if (u <= 1.0f && u >= 0.0f) {
								// modify intersecting segment
								nodePoints[lastPos] += u * j;
								nodePoints[lastPos+1] += u * k;
								// attach a tiny segment at the end, if possible
								if (s0Sq > 0.0f && lastPos < nodePoints.length + 3) {
									float s0 = (float)Math.sqrt(s0Sq);
									nodePoints[lastPos + 2] = nodePoints[lastPos] - x0 * 0.1f / s0;
									nodePoints[lastPos + 3] = nodePoints[lastPos + 1] - y0 * 0.1f / s0;
									// include tiny segment in path
									lastPos += 2;
								}
							}
							// else: the end point lies inside the circle and we
							//       simply don't clip
						}
						// Bit 8 marks the target end as handled by width padding.
						whichSegments |= 8;
						break;
					}
					lastPos -= 2;
				}
			}
		}


		outPath.reset();
		// With fewer than two pairs left, outPath stays empty after reset.
		if (firstPos < lastPos)  {
			// Post-increments read x then y in order, since Java evaluates arguments left to
			// right.
			outPath.moveTo(nodePoints[firstPos++],nodePoints[firstPos++]);
			while (firstPos <= lastPos) {
				outPath.lineTo(nodePoints[firstPos++], nodePoints[firstPos++]);
				if(debug){
					break;
				}
			}
		}

		return whichSegments;
	}


	/**
	 *	clipPath builds the edge's path from its bends into inPath, clipping
	 *	off the source and target ends.
	 *
	 *	Returns flags indicating which ends were shortened (eg. to
	 *	fit arrows): 4 for the source, 8 for the target.
	 */
	public static byte clipPath(EdgeRealizer edge, GeneralPath inPath, Point2D startPoint, Point2D endPoint)
	{
		final boolean debug = NodeRealizer.debugFlag;

		byte wasShortened = 0;

		BendList ptList = edge.bends;

		// shared scratch point receiving intersection results
		Point2D.Double scratch = Scratch.instance().point;
		scratch.y = scratch.x = 0;

		NodeRealizer realizerS = edge.sourceNode();
		NodeRealizer realizerT = edge.targetNode();
		EdgeHandle hIndexS = edge.sourceHandle();
		EdgeHandle hIndexT = edge.targetHandle();

		boolean intersects = false;
		ListCell cellThis;
		int numPoints;

		inPath.reset();

		// Find end intersection. Initial search direction is opposite of start end.
		PortCandidate candS = realizerS.findConnectorByValue(edge.sourceConnector);
		PortCandidate candT = realizerT.findConnectorByValue(edge.targetConnector);
		
		boolean startOnPin = false;
		if(candS!=null){
			final double distance = Point2.distance(PortCandidate.getOffset(candS), edge.getSourcePoint());
			startOnPin = distance < 1.e-12;
			if(debug){
				startOnPin=false;
			}
		}
		
		boolean endOnPin = false;
		if(candT!=null){
			final double distance = Point2.distance(PortCandidate.getOffset(candT), edge.getTargetPoint());
			endOnPin = distance < 1.e-12;
			if(debug){
				endOnPin=false;
			}
		}
		
		// temp bend variables
		Bend ptReuse;
		double firstX, firstY;
		double nextX, nextY;
		double startX,startY;
		double endX, endY;
		double lastX, lastY;
		double skipX, skipY;

		Object realizerTest = startOnPin?(Object)candS:(Object)hIndexS;
		int handleType;
		Point2 point = resolveEnd(startOnPin, realizerTest,realizerS);
		startX = point.getX();
		startY = point.getY();

		realizerTest = endOnPin?(Object)candT:(Object)hIndexT;
		point = resolveEnd(endOnPin, realizerTest, realizerT);
		endX = point.getX();
		endY = point.getY();

		cellThis = ptList.getFirst();
		firstX = startX;
		firstY = startY;

		
		// Find first bend that is not inside start handle
		int firstIndex = 0;
		realizerTest =  startOnPin?(Object)candS:(Object)realizerS;
		// Bends are only skipped when the start end itself lies inside the source shape.
		if (hitTestEnd(startOnPin,realizerTest, startX, startY)) {

			handleType = startOnPin?CURVE_END:ROUTE_END;
			realizerTest = startOnPin?(Object)candS:(Object)hIndexS; 
			
			while (true) {
				if (cellThis == null){
					break;
				}
				ptReuse = (Bend)cellThis.getData();
				nextX = ptReuse.getX();
				nextY = ptReuse.getY();
				// Tests each link from the current point toward the next bend until one crosses
				// the start handle boundary; firstIndex counts the bends consumed.
				intersects = findEndIntersection((byte)handleType, realizerTest, realizerS,
					firstX, firstY, nextX, nextY, scratch);
				if(debug){
					break;
				}
				if (intersects) {
					// >> startpoint is _strong_ if it lies on link "startpoint -> bend1"
					firstX = scratch.x;
					firstY = scratch.y;
					break;
				} else {
					// >> startpoint is _weak_ if it doesn't touch link line
					firstX = nextX;
					firstY = nextY;
				}
				cellThis = cellThis.next();
				firstIndex++;
				if(debug){
					break;
				}	
			}
			
			// Every bend lay inside, so test the direct link to the end point as a last resort.
			if (cellThis == null && !intersects) {
				// >> use end handle as additional intersection test
				intersects = findEndIntersection(
					(byte)handleType, realizerTest, realizerS, firstX, firstY, endX, endY,
					scratch);
				if (intersects) {
					// >> startpoint is _strong_ if it lies on link "first -> end"
					firstX = scratch.x;
					firstY = scratch.y;
				}
			}
			
			if (!intersects){
				// >> leave path untouched if no intersection can be found
				return wasShortened;
			}
		}

		// => firstX/firstY is first visible bend or "second" endpoint
		startPoint.setLocation(firstX, firstY);


		// Walk the bends from last to first: lastX/lastY are then
		// freely settable.

		ListCell cellNext;

		intersects = false;

		// Ignore bends inside the endpoint if needed

		realizerTest =  endOnPin?(Object)candT:(Object)realizerT;
		
		double lastOuterX, lastOuterY;
		numPoints = ptList.size();
		cellNext = ptList.getLast();
		lastX = endX;
		lastY = endY;

		if (hitTestEnd(endOnPin,realizerTest, endX, endY)) {

			// >> end point lies within end handle.
			// --> make sure the result is the lastmost bend that is
			// non-intersecting or an "edge" in the path that intersects

			realizerTest = endOnPin?(Object)candT:(Object) hIndexT ; 
			handleType = endOnPin?CURVE_END:ROUTE_END;
			
			lastOuterX = lastX;
			lastOuterY = lastY;

			while (cellNext != null) {
				// When the start consumed every remaining bend, the only candidate link is the one
				// back to firstX/firstY.
				if (firstIndex == numPoints) {
					// all remaining bends were consumed by the start: test the link to the start point
					intersects = findEndIntersection((byte)handleType, realizerTest, realizerT,
						lastOuterX, lastOuterY, firstX, firstY, scratch);
					if (intersects) {
						lastX = scratch.x;
						lastY = scratch.y;
						break;
					}
					inPath.reset();
					return wasShortened;
				}

				ptReuse = (Bend)cellNext.getData();
				nextX = ptReuse.getX();
				nextY = ptReuse.getY();

				intersects = findEndIntersection((byte)handleType, realizerTest, realizerT,
					lastOuterX, lastOuterY, nextX, nextY, scratch);
					
				if(intersects) {
					// The last point in the path that must be adjusted.
					lastX = scratch.x;
					lastY = scratch.y;
					break;
				}
				// This point is not visible and must be withheld.
				lastOuterX = nextX;
				lastOuterY = nextY;
				cellNext = cellNext.prev();
				// numPoints shrinks with each hidden bend, so firstIndex == numPoints means no
				// visible bends remain between the ends.
				numPoints--;
				if(debug){
					break;
				}
			}

			if (!intersects) {
				// not visible,
				// does it intersect with a "phantom" start link?
				intersects = findEndIntersection((byte)handleType, realizerTest, realizerT, lastOuterX, lastOuterY, firstX, firstY, scratch);
				if (intersects) {
					// A phantom crossing that lies inside the source shape does not count as
					// visible.
					if(hitTestEnd(startOnPin,startOnPin?(Object)candS:realizerS, scratch.x, scratch.y)){
						intersects = false;
					}
					lastX = scratch.x;
					lastY = scratch.y;
				}
			}

			if (!intersects){
				// >> leave path untouched
				return wasShortened;
			}
		}

		// => cellNext is the last visible bend (or NULL for the "edge" in the
		// currently considered segment of the path.
		// => lastX/lastY is the other "point" of the "edge".

		// >> update with crossing point  on lastmost edge/phantom link
		endPoint.setLocation(lastX, lastY);

		// *** Now for the actual shortening part: shorten path depending on arrow
		//  lengths where applicable

		double scale = edge.getScale();


		final double sourceArrow =  edge.getSourceArrow().getLength();
		if(sourceArrow > 0.0){
			
			// Without visible bends the first segment runs straight to the clipped end point.
			if (firstIndex == numPoints) {
				// no bends left: the next point is the end point
				nextX = lastX;
				nextY = lastY;
			} else {
				ptReuse = (Bend)cellThis.getData();
				nextX = ptReuse.getX();
				nextY = ptReuse.getY();
			}
			skipX = nextX - firstX;
			skipY = nextY - firstY;

			double len = Math.sqrt(skipX * skipX + skipY * skipY);
			// Short-circuit: the arrow fits in the first segment, so move along it by sourceArrow.
			// Example: segment length 40, arrow 10 moves the start a quarter of the way.
			if (len > sourceArrow) {
				len = sourceArrow / len;
				firstX += skipX * len;
				firstY += skipY * len;
			} else {	
				if (firstIndex >= numPoints) {
					// The arrow is at least as long as the whole remaining edge, so nothing is
					// drawn.
					return wasShortened; 
				}
				
				if (firstIndex < numPoints){
					double tmpX = firstX;
					double tmpY = firstY;
					double traveled = 0;
					while (true) {
						if(firstIndex<numPoints){
							final int sign = (traveled<sourceArrow)?-1:(traveled==sourceArrow)?0:1;
							if(debug){
								break;
							}
							if(sign<0){
								final Bend bend = (Bend)cellThis.getData();
								double dx = bend.getX() - tmpX;
								double dy = bend.getY() - tmpY;
	
								double computedLength =  Math.sqrt(dx * dx + dy * dy);
								traveled+=computedLength;
	
								if (traveled >= sourceArrow) {
									// Backs off from the bend by the overshoot so the start lies
									// exactly sourceArrow along the polyline.
									firstX = bend.getX() - dx * (traveled-sourceArrow) / computedLength;
									firstY = bend.getY() - dy * (traveled-sourceArrow) / computedLength;
									break;
								}
								tmpX = bend.getX();
								tmpY = bend.getY();
								// skip bends covered by the arrow
								cellThis = cellThis.next();
								firstIndex++;
								continue;
							}
						} 
						if ((firstIndex == numPoints) && traveled < sourceArrow) {
							double dx = lastX - tmpX;
							double dy = lastY - tmpY;
	
							double computedLength = Math.sqrt(dx * dx + dy * dy);
							traveled+=computedLength;
	
							if (traveled >= sourceArrow) {
								firstX = lastX - dx * (traveled-sourceArrow) / computedLength;
								firstY = lastY - dy * (traveled-sourceArrow) / computedLength;
								break;
							}
							// The arrow covers the whole path, so inPath stays empty.
							return wasShortened;
						}														
						break;
					}
				}
			}
		}



		final double targetArrow = edge.getTargetArrow().getLength();
		if(targetArrow > 0.0){
			// Uses the shared firstIndex/numPoints counters, so bends consumed by the source arrow
			// are no longer available here.
			if (firstIndex == numPoints) {
				// no bends left: the previous point is the start point
				nextX = firstX;
				nextY = firstY;
			} else {
				ptReuse = (Bend)cellNext.getData();
				nextX = ptReuse.getX();
				nextY = ptReuse.getY();
			}
			skipX = nextX - lastX;
			skipY = nextY - lastY;

			double len = Math.sqrt(skipX * skipX + skipY * skipY);
			if (len > targetArrow) {
				len = targetArrow / len;
				lastX += skipX * len;
				lastY += skipY * len;
			} else {
				if (firstIndex >= numPoints) {
					return wasShortened;
				}

				if(firstIndex != numPoints){
					double tmpx = lastX;
					double tmpy = lastY;
					double traveled = 0;
	
					while (true) {
						if (firstIndex<numPoints) {
							final int sign = (traveled<targetArrow)?-1:(traveled==targetArrow)?0:1;
							if(debug){
								break;
							}
							if(sign<0){
								final Bend bend = (Bend)cellNext.getData();
	
								double dx = bend.getX() - tmpx;
								double dy = bend.getY() - tmpy;
								final double len1 = Math.sqrt(dx * dx + dy * dy);
								traveled+=len1;
	
								if (traveled >= targetArrow) {
									lastX = bend.getX() - dx * (traveled-targetArrow) / len1;
									lastY = bend.getY() - dy * (traveled-targetArrow) / len1;
									break;
								}
								tmpx = bend.getX();
								tmpy = bend.getY();
								// skip bends covered by the arrow
								numPoints--;
								cellNext = cellNext.prev();
								continue;
							}
						}
						if (firstIndex == numPoints && traveled < targetArrow){
							double dx = firstX - tmpx;
							double dy = firstY - tmpy;
							final double len1 = Math.sqrt(dx * dx + dy * dy);
							traveled+=len1;
							if (traveled >= targetArrow) {
								lastX = firstX - (traveled-targetArrow) * dx / len1;
								lastY = firstY - (traveled-targetArrow) * dy / len1;
								break;
							}
							return wasShortened;
						} 
						break;
					}
				}
			}
		}


		// Unlike clipPathPair, width here is scaled by edge.getScale(), not by line width.
		final double sourceWidth =  edge.getSourceArrow().getWidth() * scale;
		if(sourceWidth > 0){
			double curX = firstX;
			double curY = firstY;
			
			if (cellThis == null) {
				nextX = lastX;
				nextY = lastY;
			} else {
				ptReuse = (Bend)cellThis.getData();
				nextX = ptReuse.getX();
				nextY = ptReuse.getY();
			}

			double dx = nextX - curX;
			double dy = nextY - curY;
			double len = Math.sqrt(dx * dx + dy * dy);
			
			// Width padding is only applied when the segment is longer than the padding; otherwise
			// the end stays where the arrow shortening left it and no flag bit is set.
			if ((len > sourceWidth)) {
				firstX += dx * sourceWidth / len;
				firstY += dy * sourceWidth / len;
				wasShortened |= 4;
			}
		}
		
		
		final double targetWidth = edge.getTargetArrow().getWidth() * scale;
		if( targetWidth > 0 ){
			double curX = lastX;
			double curY = lastY;
	
			if (cellNext == null) {
				nextX = firstX;
				nextY = firstY;
			} else {
				ptReuse = (Bend)cellNext.getData();
				nextX = ptReuse.getX();
				nextY = ptReuse.getY();
			}
				
			double dx = nextX - curX;
			double dy = nextY - curY;
			double len = Math.sqrt(dx * dx + dy * dy);
			if (len > targetWidth) {
				lastX += dx * targetWidth / len;
				lastY += dy * targetWidth / len;
				wasShortened |= 8;
			}
		}

		inPath.moveTo((float)firstX, (float)firstY);

		// No bend list on either side: the path is the single segment between the clipped ends.
		if ((cellNext==null)||(cellThis==null)) {
			inPath.lineTo((float)lastX, (float)lastY);
			return wasShortened;
		}

		if (firstIndex < numPoints) {
			// cellNext is advanced past the last visible bend so the loop stops after emitting it.
			cellNext= cellNext.next();
			while (true) {
				
				if (cellThis == cellNext){
					break;
				}
				ptReuse = (Bend)cellThis.getData();
				inPath.lineTo((float)ptReuse.getX(), (float)ptReuse.getY());
				cellThis = cellThis.next();	
				if(debug){
					return wasShortened;
				}	
			}
		}

		inPath.lineTo((float)lastX,(float) lastY);
		return wasShortened;
	}


	
	
	/**
	 * type selects how obj is cast: CURVE_END expects a PortCandidate, ROUTE_END an EdgeHandle,
	 * ARROW_END a NodeRealizer; any other value throws IllegalArgumentException.
	 */
	private static boolean findEndIntersection(final byte type, Object obj, NodeRealizer nr, double apx, double apy, double cpx, double cpy, Point2D.Double scratch) {
		switch(type){
			case CURVE_END: {
				return ((PortCandidate)obj).intersects(apx, apy, cpx, cpy, scratch);
			} 
			
			case ROUTE_END: {
				return ((EdgeHandle)obj).findHandleIntersection(nr, apx, apy,
					cpx, cpy, scratch);
			} 
			
			case ARROW_END: {
				return ((NodeRealizer)obj).findEdgeIntersection(apx, apy, cpx, cpy, scratch);	
			}
			
			default:{
				throw new IllegalArgumentException("Invalid type: "+type);
			}
		}
	}
	
	/**
	 * obj must be a PortCandidate when onPin is true and a NodeRealizer otherwise.
	 */
	private static boolean hitTestEnd(final boolean onPin, final Object obj, final double x, final double y) {
		if(onPin){
			return ((PortCandidate)obj).containsPoint(x, y);
		} else {
			return ((NodeRealizer)obj).containsPoint(x, y);
		}
	}
	
	/**
	 * obj must be a PortCandidate when onPin is true and an EdgeHandle otherwise; handle
	 * coordinates are resolved relative to nr.
	 */
	private static Point2 resolveEnd(final boolean onPin, final Object obj, final NodeRealizer nr) {
		if(onPin){
			return ((PortCandidate)obj).getLocation();
		} else {
			final EdgeHandle handle = (EdgeHandle)obj;
			return new Point2(handle.getX(nr), handle.getY(nr));
		}
	}
	
	
	/**
	 *	arcPath creates a circular arc from a single bend geometry.
	 */
	public static byte arcPath(EdgeRealizer edge, GeneralPath inPath, Point2D startPoint, Point2D endPoint) {
		double csx, csy, cx, cy, ex, ey, deg, r;
		NodeRealizer realizer = edge.sourceNode();
		
		Bend firstPt = edge.getBend(0);

		if (realizer.findConnectorByValue(edge.sourceConnector)!=null ||
		 realizer.findConnectorByValue(edge.targetConnector)!=null)
		{
			EdgeHandle hSrc = edge.sourceHandle();
			Point2 pA = new Point2(hSrc.getX(realizer), hSrc.getY(realizer));
			hSrc = edge.targetHandle();
			Point2 pE = new Point2(hSrc.getX(realizer), hSrc.getY(realizer) );
			Point2 pB = new Point2(firstPt.getX(), firstPt.getY());
			// Start, end and bend on one line allow no unique circle, so a full circle with the
			// start-to-bend segment as its diameter is used.
			if (Angles.isCollinear(pA, pE, pB)) {
				cx = pA.getX();
				cy = pA.getY();
				ex = ((pB.getX() + cx) * 0.5);
				ey = ((pB.getY() + cy) * 0.5);
				r = Point2D.distance(ex, ey, cx, cy);
				deg = 360.0;

				// if the end handle differs from the start handle,
				// use the straight polyline through the bend instead
				double dx = pE.getX() - cx;
				double dy = pE.getY() - cy;
				// Start and end handles that differ by more than 1e-12 in squared distance get the
				// straight polyline instead of a full circle.
				if (((dx*dx) + (dy*dy)) > 1e-12) {
					inPath.reset();
					inPath.moveTo((float)pA.getX(), (float)pA.getY());
					inPath.lineTo((float)pB.getX(), (float)pB.getY());
					inPath.lineTo((float)pE.getX(), (float)pE.getY());
					return clipPathPair(edge, inPath, inPath, startPoint, endPoint);
				}
			} else {
				// calculate center of a circle that passes these three points
				Circle circ = new Circle(pA, pE, pB);
				Point2 pCenter = circ.getCenter();
				ex = pCenter.getX();
				ey = pCenter.getY();
				r = circ.getRadius();
				cx = pA.getX();
				cy = pA.getY();
				final int o1 = Angles.orientation(pA, pB, pE);
				if (o1 == 0) {
					deg = 360;
				} else {
					// determine angle to be drawn starting from "pA" to "pE"
					final int o2 = Angles.orientation(pA, pCenter, pE);
					if (o2 == 0) {
						deg = 180;
					} else {
						final double x1 = pA.getX() - ex;
						final double y1 = pA.getY() - ey;
						final double x2 = pE.getX() - ex;
						final double y2 = pE.getY() - ey;
						deg = Angles.normalize(Math.acos((x1*x2 + y1*y2) /
						 (Math.sqrt((x1*x1)+(y1*y1)) * Math.sqrt((x2*x2)+(y2*y2)))));
						if (o2 == o1) {
							deg = 360 - deg;
						}
					}

					// the orientation gives the drawing direction
					deg = -o1 * deg;
				}
			}
		} else
		{
			// calculate center of circle on the directed line through the
			// source handle and the bend
			csx = (double)edge.sourceHandle().getX(realizer);
			csy = (double)edge.sourceHandle().getY(realizer);
			ex = ((firstPt.getX()+csx) / 2);
			ey = ((firstPt.getY()+csy) / 2);
			cx = csx;
			cy = csy;
			r = Point2D.distance(ex, ey, cx, cy);
			deg = 360;
		}

		// set rectangular area containing the circle
		Arc2D.Float arc = new Arc2D.Float(Arc2D.OPEN);
		// The corner at (ex-r, ey-r) with center (ex, ey) gives a frame of side 2r.
		arc.setFrameFromCenter(ex, ey, ex-r, ey-r);
		// note that we start at endpoint "A"
		arc.setAngleStart(new Point2D.Double(cx, cy));
		// "deg" is a signed angle for drawing the arc
		arc.setAngleExtent(deg);
		PathIterator pi = arc.getPathIterator(null, 0.2f);
		final GeneralPath circPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, 2);
		// note that we don't need "CloseSubpath"s
		circPath.append(pi, false);

		// clip newly created path; outPath is a scratch value
		final GeneralPath outPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, edge.getSampleCount() + 4);
		// Clipping into a separate path, since clipPathPair resets outPath before iterating
		// inPath.
		byte wasShortened = clipPathPair(edge, circPath,outPath, startPoint, endPoint);

		// copy the clipped path into inPath
		pi = outPath.getPathIterator(null);
		inPath.reset();
		inPath.append(pi, false);
		return wasShortened;
	}


	/**
	 *	clipAndSmooth call both clipPath() and smoothPath() in order of
	 *	appearance. Returns value from clipPath().
	 */
	public static byte clipAndSmooth(EdgeRealizer edge, GeneralPath inPath, Point2D startPoint, Point2D endPoint) {
		byte wasShortened = clipPath(edge, inPath, startPoint, endPoint);
		smoothPath(edge, inPath);
		return wasShortened;
	}


	/**
	 *	smoothPath adds extra curve points in order to make a path appear smooth.
	 *
	 *	The result replaces the contents of inPath.
	 */
	public static void smoothPath(EdgeRealizer edge, GeneralPath inPath) {
		final boolean debug = NodeRealizer.debugFlag;

		if (edge.getSampleCount() > 0) {
			PathIterator pi = inPath.getPathIterator(null);
			// An empty path is left unchanged. A path with a single point still calls
			// currentSegment on the exhausted iterator.
			if(pi.isDone()){
				return;
			}

			// Destination path
			GeneralPath outPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, edge.getSampleCount() + 2);

			float[] coords = new float[2];
			float[] temp;
			float[] p1 = new float[2];
			float[] p2 = new float[2];
			float[] p3 = new float[2];
			float[] lastOffset = new float[2];

			pi.currentSegment(p1);
			pi.next();
			outPath.moveTo(p1[0],p1[1]);

			pi.currentSegment(p2);
			pi.next();

			// Initialize last offset
			computeOffset(p1, p2, lastOffset);

			while ((!pi.isDone())&&!debug) {
				pi.currentSegment(p3);
				pi.next();

				// A repeated point is skipped and the offset zeroed, so the next bend gets no gap
				// before it.
				if ((p3[0] == p2[0]) && (p3[1] == p2[1])) {
					// Last point was a duplicate
					lastOffset[0] = lastOffset[1] = 0;
					continue;
				}

				// Shift
				temp = coords;
				coords = p1;
				p1 = p2;
				p2 = p3;
				p3 = temp;

				// Three collinear points need no rounding; only the offset for the next segment is
				// updated.
				if (Angles.orientation(coords[0], coords[1], p2[0], p2[1], p1[0], p1[1])  == 0) {
					// Don't draw quads on collinear segments
					computeOffset(p1, p2, lastOffset);
				} else {
					// p1 is a bend point--make sure there is a sufficient gap on the prior segment
					outPath.lineTo(p1[0] - lastOffset[0], p1[1] - lastOffset[1]);

					// Draw quad to round out the bend
					computeOffset(p1, p2, lastOffset);
					// The quad uses the bend as control point and ends the offset distance along
					// the next segment.
					outPath.quadTo(p1[0],p1[1], p1[0] + lastOffset[0],p1[1] + lastOffset[1]);
				}
			}
			outPath.lineTo(p2[0], p2[1]);
			inPath.reset();
			// Flattening with tolerance 1 turns the quads back into line segments.
			pi = outPath.getPathIterator(null,1);
			inPath.append(pi, false);

		}
	}


	/**
	 *	Compute appropriate offsets for use before and after each bend point.
	 */
	private static void computeOffset(float[] p1, float[] p2, float[] offset) {
		float length;
		offset[0] = p2[0] - p1[0];
		offset[1] = p2[1] - p1[1];
		length = (float)Math.sqrt(offset[0]*offset[0] + offset[1]*offset[1]);
		// Segments shorter than 20 get half their length as offset, longer ones a fixed 10 units.
		// Example: length 8 gives 4, length 50 gives 10.
		float factor = (length<20)?0.5f:10/length;
		offset[0] = factor * offset[0];
		offset[1] = factor * offset[1];
	}

	// whether the line from (x1, y1) to (x2, y2) intersects with the rectangle r
	public static boolean intersectsRect(Rectangle2D r, double x1, double y1, double x2, double y2) {
		double sx=r.getX();
		double bx=r.getX()+r.getWidth();
		double sy=r.getY();
		double by=r.getY()+r.getHeight();
		int f1=0;
		int f2=0;

		// Outcodes: bits 1/2 mark left/right of the rectangle, 4/8 above/below; points on the
		// border count as outside.
		if(x1<=sx) f1|=1;
		if(x1>=bx) f1|=2;
		if(y1<=sy) f1|=4;
		if(y1>=by) f1|=8;

		if(x2<=sx) f2|=1;
		if(x2>=bx) f2|=2;
		if(y2<=sy) f2|=4;
		if(y2>=by) f2|=8;

		// Both ends share an outside side, so the line cannot cross the rectangle.
		if((f1&f2)!=0) return false;
		if((f1|f2)==0) return true;

		// A vertical line gives an infinite slope; the first two tests then use x1, the last two
		// yield NaN and fail.
		double m=(y2-y1)/(x2-x1);

		double x;
		x=x1+(by-y1)/m;      if(x>sx&&x<bx) return true;
		x=x1+(sy-y1)/m;      if(x>sx&&x<bx) return true;

		double y;
			 y=y1+(sx-x1)*m; if(y>sy&&y<by) return true;
			 y=y1+(bx-x1)*m; if(y>sy&&y<by) return true;
		return false;
	}

	/**
	 * Creates a new path that follows the flattened specified
	 * {@link GeneralPath} with the order of the points reversed.
	 * <p>The returned <code>GeneralPath</code> uses the non-zero winding rule.
	 *
	 * @param path the specified <code>GeneralPath</code>
	 * @return a new <code>GeneralPath</code>, consisting of the points in
	 * the original <code>GeneralPath</code>, but in
	 * reverse order
	 */
	public static GeneralPath reversePath(GeneralPath path)
	{
		final boolean debug = NodeRealizer.debugFlag; 
		PathIterator pathIterator = path.getPathIterator(null,0.1);
		float[] coords = new float[60];
		int size = 0;
		float[] coordsTmp = new float [2]; 
		while(!pathIterator.isDone()){
			pathIterator.currentSegment(coordsTmp);
			coords[size++] = coordsTmp[0];
			coords[size++] = coordsTmp[1];
			if (size==coords.length) {
				// Growth is capped at 300 extra floats per step.
				float[] newCoords = new float[Math.min(2*coords.length, coords.length+300)];
				System.arraycopy(coords, 0, newCoords, 0, coords.length);
				coords = newCoords;
			}
			pathIterator.next();
			if(debug){
				break;
			}
		}

		GeneralPath outPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, 5+size/2);

		// The last point read is the start of the reversed path.
		outPath.moveTo(coordsTmp[0], coordsTmp[1]);
		// Skips the pair already used by moveTo and points size at the y of the second to last
		// pair.
		size -= 3;
		while (size >= 0) {
			final float y = coords[size--];
			final float x = coords[size--];
			outPath.lineTo(x,y);
			if(debug){
				break;
			}
		}

		return outPath;
	}
}
