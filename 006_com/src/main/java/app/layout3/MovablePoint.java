package app.layout3;

import app.tween.Animatable;
import app.tween.LayerAlgorithm;

/**
 * Lets one object serve both as a LayerAlgorithm and an Animatable, such as the end points of
 * ShapeTransformer.
 */
interface MovablePoint extends LayerAlgorithm, Animatable {
   // A readable point whose value follows the animation progress.
}
