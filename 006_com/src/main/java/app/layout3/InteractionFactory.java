package app.layout3;

/**
   Provides access to interactions.
*/
public interface InteractionFactory
{
    /**
       Creates an interaction for a point and its hit,
       or returns null if there is none.
    */
    Interaction create ( Canvas    view, 
                         double    x, 
                         double    y,
                         Hit hit );
}
