package com.welneria.framework.gui.layout.split;

import com.welneria.framework.gui.layout.LayoutAlgorithm;
import com.welneria.framework.gui.layout.LayoutBox;
import com.welneria.framework.gui.layout.LayoutNode;

import java.util.Vector;

/**
 * Lays out nodes by splitting off a leading group along the shorter side, sized to keep its aspect
 * ratio near 1, then recursing on the rest. The origin and size fields carry state from
 * layoutChildren into split, so instances are not reentrant.
 */
public class RatioLayout extends LayoutAlgorithm {
	/**
	 * First child
	 */
	private int firstWidth;
	private int firstHeight;

	private int originX;
	private int originY;
	private int width; 
	private int height;


	/**
	 * Second child
	 */
	private int secondX;
	private int secondY;
	private int secondWidth;
	private int secondHeight;


	@Override
	public void split(Vector<LayoutNode> node, Vector<LayoutNode> subset1, Vector<LayoutNode> subset2) {
		// This needs a non-empty input; get(0) throws on an empty vector. layoutChildren only
		// calls it with more than two nodes.
		int child = 0;
		double totalWeight       = weight(node);
		double numerator         = node.get(child).getBox().weight / totalWeight;
		double denominator       = numerator;

		if (width < height) {
			/*
			 * Determine # of children to put into the first split (subset1)
			 */
			while (child < node.size()) {
				// Keeps adding children while the first strip's aspect penalty does not grow, and
				// stops at the first one that would make it worse.
				double penaltyPrevious = aspectPenalty(height, width, numerator, denominator);
				double childWeight     = node.get(child).getBox().weight / totalWeight;
				double penaltyWith     = aspectPenalty(height, width, numerator, denominator + childWeight);

				// Grab previous configuration
				if (penaltyWith > penaltyPrevious) {
					break;
				}

				++child;
				denominator += childWeight;
			}

			/*
			 * Assign children to vector
			 */
			int i = 0;

			// The <= bound puts child index `child` into subset1 too, although its weight was not
			// added to denominator. This holds even when the loop broke on it.
			for (; i <= child && i < node.size(); ++i) {
				subset1.add(node.get(i));
			}
			for (; i < node.size(); ++i) {
				subset2.add(node.get(i));
			}

			// With height 200 and denominator 0.4, firstHeight is 80, and the second part starts
			// 80 lower with height 120.
			firstHeight  = (int) (Math.round(height * denominator));
			firstWidth   = width;

			secondX      = originX;
			secondY      = (int) (Math.round(originY + (height * denominator)));
			secondWidth  = width;
			secondHeight = height - firstHeight;
		}

		else {
			/*
			 * Determine # of children to put into the first split (subset1)
			 */
			while (child < node.size()) {
				double penaltyPrevious = aspectPenalty(width, height, numerator, denominator);
				double childWeight     = node.get(child).getBox().weight / totalWeight;
				double penaltyWith     = aspectPenalty(width, height, numerator, denominator + childWeight);

				// Grab previous configuration
				if (penaltyWith > penaltyPrevious) {
					break;
				}

				++child;
				denominator += childWeight;
			}


			/*
			 * Assign children to vector
			 */
			int i = 0;

			for (; i <= child && i < node.size(); ++i) {
				subset1.add(node.get(i));
			}
			for (; i < node.size(); ++i) {
				subset2.add(node.get(i));
			}

			firstHeight = (int) (height);
			firstWidth  = (int) (Math.round(width * denominator));

			secondX      = (int) (Math.round(originX + (width * denominator)));
			secondY      = originY;
			secondWidth  = width - firstWidth;
			secondHeight = height;
		}
	}

	@Override
	protected void layoutChildren(int x, int y, int w, int h, double weight,
	Vector<LayoutNode> children) {

		/*
		 * Prep children to partition
		 */
		Vector<LayoutNode> copy = new Vector<>(children);
		// Sorting is done on a copy, so the caller's vector keeps its order.
		sortByWeight(copy);

		// Two or fewer nodes are placed directly. This also ends the recursion, since each split
		// moves at least one node into subset1.
		if(copy.size() <= 2) {
			// The w and h arguments go into allocate's h and w parameters, so the proportional
			// orientation test is flipped relative to this method's own width and height.
			ProportionalLayout.allocate(x, y, w, h, copy, weight(copy));
			insetChildren(copy);
		} else {

			/*
			 * LayoutNodes to store created children
			 */	
			Vector<LayoutNode> subset1 = new Vector<>();
			Vector<LayoutNode> subset2 = new Vector<>();

			// split reads these fields, so they have to be set before it is called.
			originX = x;
			originY = y;
			width   = w;
			height  = h;


			split(copy, subset1, subset2);

			// These are copied before the recursive call, because the call overwrites the shared
			// fields.
			int x1 = secondX; 
			int y1 = secondY; 
			int w1 = secondWidth; 
			int h1 = secondHeight; 

			/*
			 * Allocate the first subset
			 */	
			ProportionalLayout.allocate(x, y, firstWidth, firstHeight, subset1, weight(subset1));
			insetChildren(subset1);

			/*
			 * Recurse on the second subset
			 */
			layoutChildren(x1, y1, w1, h1, weight(subset2), subset2);
		}
	}

	/**
	 * Helper method for split that computes the ratio of a rectangle's sides
	 *
	 * @param weight_now the accumulated weight share at the current iteration
	 * @param weight_total the first child's share of the total weight
	 * @param width the width of the given container
	 * @param height the height of the given container
	 * @return the first split's ratio
	 *
	 */
	private double computeRatio(double width, double height, double weight_total,
	double weight_now) {

		// This simplifies to width*now^2/(height*total). With width 100, height 50, total 0.5 and
		// now 0.5 it gives 1.
		double ratio = (width * weight_now) /
		              ((height * weight_total) / weight_now);

		return ratio;
	}



	/**
	 * Shrinks leaves by the current inset, clamped at 0. Non-hidden inner nodes get an inset
	 * reduced by 2, or by 1 at inset 1, and are recursed into, then the shared inset is restored.
	 */
	private void insetChildren(Vector<LayoutNode> children) {
		for (LayoutNode childNode : children) {
			LayoutBox childBox =  childNode.getBox();

			if (childNode.isLeaf()) {
				childBox.x += LayoutNode.getInset();
				childBox.y += LayoutNode.getInset();
				
				int newHeight = childBox.height - LayoutNode.getInset();
				if(newHeight < 0){
					newHeight = 0;
				}
				
				int newWidth = childBox.width - LayoutNode.getInset();
				if(newWidth < 0){
					newWidth = 0;
				}
				
				childBox.width = newWidth;
				childBox.height = newHeight;
			}
			else {
				int insetChange = 0;
				if(LayoutNode.getInset() > 1){
					insetChange = 2;
				}
				else if(LayoutNode.getInset() == 1){
					insetChange = 1;
				}
				
				int newHeight = childBox.height - insetChange;
				if(newHeight < 0){
					newHeight = 0;
				}
				
				int newWidth = childBox.width - insetChange;
				if(newWidth < 0){
					newWidth = 0;
				}
				
				// This must be undone after the recursion, because the inset is static and shared.
				LayoutNode.setInset(LayoutNode.getInset() - insetChange);
				
				if(!childNode.isHidden()){
					layoutChildren(childBox.x + insetChange, childBox.y + insetChange, newHeight, newWidth, childBox.weight, childNode.getChildren());
				}

				LayoutNode.setInset(LayoutNode.getInset() + insetChange);
			}
		}
	}

	/**
	 * The penalty is the ratio folded to be 1 or more, so 0.5 and 2 count as equally bad.
	 */
	private double aspectPenalty(double width, double height, double weightTotal,
	double weightNow) {
		double ratio = computeRatio(width, height, weightTotal, weightNow);

		// Force ratio to be greater than 1
		if (ratio < 1) {
			ratio = 1.0 / ratio;
		}

		return ratio;
	}
}
