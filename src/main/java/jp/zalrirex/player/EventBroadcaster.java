/*
 * Holds a list of listeners and hands each event, in insertion order, to every stored
 * EventReceiver; addListener first drops earlier listeners whose class name matches the new one's.
 */
package jp.zalrirex.player;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

public class
EventBroadcaster {
  protected Vector listeners;

  public void fireEvent(EventObject event) {

    Vector targets = listeners;
    int cnt = targets.size();
    for (int i = 0; i < cnt; i++) {
      EventReceiver sink = (EventReceiver) targets.elementAt(i);
      sink.receiveEvent(event);
    }
  }

  public void addListener(EventListener l)
  {
    //
    // 既存リスナは置き換え
    //
    int s = listeners.size();
    for (int i = 0; i < s; i++) {
        if (listeners.elementAt(i).getClass().getName()
            == l.getClass().getName()) {
            // Stepping i and s back after removal stops the loop from skipping the element that
            // shifts into slot i.
            listeners.removeElementAt(i);
            i--;
            s--;
        }
    }

    if (l != null && ! listeners.contains(l)) {
        // Only EventReceiver instances are stored, so the cast in fireEvent holds.
        if (l instanceof EventReceiver) {
            listeners.addElement(l);
        }
    }

  }

  public EventBroadcaster() {
    listeners = new Vector();
  }
}
