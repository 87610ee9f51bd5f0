/*
 * Drains the tracker's shared URL queue in FIFO order on a background thread, sending one uncached
 * request per URL, then clears the tracker's sender-thread reference once the queue is empty.
 */
package jp.zalrirex.player;

import java.net.URL;
import java.net.URLConnection;

// Thread for sending tracking requests
class TrackQueueThread extends Thread {

  private final ViewTracker tracker;

  TrackQueueThread( ViewTracker tracker, String s ) {
    super( s );
    this.tracker = tracker;
  }

  public void run() {

    while( !ViewTracker.getUrlQueue( tracker ).isEmpty() ) {

      // FIFO processing
      String trackUrl = ViewTracker.getUrlQueue( tracker ).elementAt( 0 ).toString();

      // The head is removed before the request, so a failing URL is dropped rather than retried.
      ViewTracker.getUrlQueue( tracker ).removeElementAt( 0 );

      // Any exception is swallowed, so one bad URL never stops the loop from draining the rest.
      try {
        URLConnection urlConnection = ( new URL( trackUrl ) ).openConnection();
        urlConnection.setUseCaches( false );
        urlConnection.connect();
        // Reading a header makes the connection fetch the response, so the request completes; the
        // value itself is unused.
        urlConnection.getContentEncoding();
        Thread.sleep( 10 );
      } catch( Exception e ) {
      }
    }

    ViewTracker.setSenderThread( tracker, null );
  }
}
