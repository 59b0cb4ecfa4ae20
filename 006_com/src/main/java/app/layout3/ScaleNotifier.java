package app.layout3;

import app.transform.Stepper;

/**
 * Gives notification that a elments scale has changed
 */
class ScaleNotifier implements Stepper
{
    private final Stepper delegate;
    private final MoveAnimation m;

    ScaleNotifier(MoveAnimation m)
    {
        // Scale steps go to a ScaleStepper on the animation's zoomer.
        this.m = m;
        delegate = new ScaleStepper(m.zoomer);
    }

    /**
     * Moves scale forward
     */
    public void forward(double step)
    {
        // The delegate steps first, so changed() sees the new scale.
        delegate.forward(step);
        if (m.listener != null) 
            m.listener.changed();
    }

    /**
     * Moves scale backward
     */
    public void backward(double step)
    {
        delegate.backward(step);
        if (m.listener != null) 
            m.listener.changed();
    }
}
