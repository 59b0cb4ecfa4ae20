// Stand-in for the JDeveloper extension API, which only the JDeveloper host supplies.
package oracle.ide.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Something observers attach to for its update messages.
 */
public class Subject {
    private final List<Observer> observers = new ArrayList<>();

    public synchronized void attach(Observer observer) {
        observers.add(observer);
    }

    public synchronized void detach(Observer observer) {
        observers.remove(observer);
    }

    public void notifyObservers(Object source, UpdateMessage message) {
        Observer[] current;
        synchronized (this) {
            current = observers.toArray(new Observer[0]);
        }
        for (Observer observer : current) {
            observer.update(source, message);
        }
    }
}
