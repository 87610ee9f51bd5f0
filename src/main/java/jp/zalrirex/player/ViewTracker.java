/*
 * Collects viewing statistics and turns them into report URLs. startSession, beginSegment,
 * addBytes and updateElapsed keep byte and time counters for the whole session and for the current
 * segment. sendAccount, sendTrack and sendInfo build query strings from those counters and the
 * StreamPlayer's fields. queueUrl adds each URL to a shared Vector and starts a TrackQueueThread
 * if none is set. openTrackingLink fills in the [CID], [MID] and [UID] tokens and opens the
 * resulting page through the applet context.
 */
package jp.zalrirex.player;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class ViewTracker {

  /**
   * Times are whole seconds since the epoch, truncated to int. startTime marks the session and
   * segmentStart the current segment.
   */
  private int startTime;
  StreamPlayer videoPlayer;
  VideoApplet applet;
  private int elapsedSeconds;
  private int totalBytes;
  private int maxChunkBytes;
  private int segmentCount;
  private int segmentStart;
  private int segmentElapsed;
  private int sessionBytes;
  private int peakSessionBytes;
  private Thread senderThread;
  private Vector urlQueue;

  // Package-private access
  static Vector getUrlQueue( ViewTracker tracker ) {
    return tracker.urlQueue;
  }

  // Sets the track sender thread
  static Thread setSenderThread( ViewTracker tracker, Thread t ) {
    tracker.senderThread = t;
    return t;
  }

//  CONSTRUCTOR

  public ViewTracker( VideoApplet applet ) {
    startTime = 0;
    elapsedSeconds = 0;
    totalBytes = 0;
    maxChunkBytes = 0;
    segmentCount = 0;
    segmentStart = 0;
    segmentElapsed = 0;
    sessionBytes = 0;
    peakSessionBytes = 0;
    senderThread = null;
    urlQueue = null;

    this.applet = applet;
    videoPlayer = applet.getVideoPlayer();
    urlQueue = new Vector();
  }

//  TRACKING AND LINK HANDLING

  public void openTrackingLink( String url, String target, int action ) {

    if( !videoPlayer.clickEnabled ) {
      return;
    }

    // Only the first occurrence of each token is replaced. For example, "x?c=[CID]" with category
    // 7 becomes "x?c=7".
    int tokenPos = url.indexOf( "[CID]" );

    if( tokenPos >= 0 ) {
      url = url.substring( 0, tokenPos ) + videoPlayer.category +
            url.substring( tokenPos + 5 );
    }

    tokenPos = url.indexOf( "[MID]" );

    if( tokenPos >= 0 ) {
      url = url.substring( 0, tokenPos ) + videoPlayer.clipId +
            url.substring( tokenPos + 5 );
    }

    tokenPos = url.indexOf( "[UID]" );

    if( tokenPos >= 0 ) {
      url = url.substring( 0, tokenPos ) + videoPlayer.accountLabel +
            url.substring( tokenPos + 5 );
    }

    String resolvedUrl = "";
    resolvedUrl = url;

    // A URL that can't be parsed is silently ignored.
    try {
      applet.getAppletContext().showDocument( new URL( resolvedUrl ), target );
    } catch( MalformedURLException e ) {}
  }

  public void sendAccount() {

    // When bit 0x01 of modeFlags is set, reports go to dataRoot + "/.mvrc" instead of the
    // configured URL. Only this report has its spaces encoded, for instance "Windows XP" becomes
    // "Windows%20XP".
    queueUrl( encodeSpaces( ( ( videoPlayer.modeFlags & 0x01 ) != 0 ?
              videoPlayer.dataRoot + "/.mvrc" :
              videoPlayer.accountUrl ) + 
              videoPlayer.playlist.getQueryString() +
              "&c=" + videoPlayer.getCurrentUrl() +
              "&on=" + videoPlayer.osName.trim() +
              "&oa=" + videoPlayer.osArch.trim() +
              "&ov=" + videoPlayer.osVersion.trim() +
              "&jn=" + videoPlayer.javaVendor.trim() +
              "&jv=" + videoPlayer.javaVersion.trim() +
              "&type=acc" ) );
  }

  public void sendTrack() {

    int detectedKbps = -1;
    int throughput = -1;

    // A rate of 1,000,000 or more is reported as -1.
    if( videoPlayer.detectedKbps < 1000000 ) {
      detectedKbps = videoPlayer.detectedKbps;
    }
    if( videoPlayer.usedKbps < 1000000 ) {
      throughput = videoPlayer.usedKbps;
    }

    String resolvedUrl = ( ( videoPlayer.modeFlags & 0x01 ) != 0 ?
                           videoPlayer.dataRoot + "/.mvrc" :
                           videoPlayer.trackUrl ) +
                           videoPlayer.playlist.getQueryString() +
                           "&c=" + videoPlayer.getCurrentUrl() +
                           "&e=" + elapsedSeconds +
                           "&t=" + totalBytes +
                           "&d=" + maxChunkBytes +
                           "&n=" + ( ( totalBytes == 0 ) ? 0 : segmentCount ) +
                           "&db=" + detectedKbps +
                           "&ub=" + throughput +
                           "&pjv=" + videoPlayer.javaVersion +
                           "&type=trk";

    queueUrl( resolvedUrl );
  }

  public void sendInfo() {

    int detectedKbps = -1;
    int throughput = -1;

    if( videoPlayer.detectedKbps < 1000000 ) {
      detectedKbps = videoPlayer.detectedKbps;
    }
    if( videoPlayer.usedKbps < 1000000 ) {
      throughput = videoPlayer.usedKbps;
    }

    // Reports per-segment figures, so the byte counts cover only what arrived since the last
    // beginSegment.
    String resolvedUrl = ( ( videoPlayer.modeFlags & 0x01 ) != 0 ?
                           videoPlayer.dataRoot + "/.mvrc" :
                           videoPlayer.clipInfoBaseUrl ) +
                           videoPlayer.playlist.getQueryString() +
                           "&c=" + videoPlayer.getCurrentUrl() +
                           "&sid=" + videoPlayer.streamInfo.getLevelIndex() +
                           "&e=" + segmentElapsed +
                           "&t=" + sessionBytes +
                           "&d=" + peakSessionBytes +
                           "&n=" + ( ( sessionBytes == 0 ) ? 0 : 1 ) +
                           "&db=" + detectedKbps +
                           "&ub=" + throughput +
                           "&pjv=" + videoPlayer.javaVersion +
                           "&type=info";

    queueUrl( resolvedUrl );
  }

  private void queueUrl( String url ) {

    if( ( videoPlayer.modeFlags & 0x02 ) != 0 ) {
      System.out.println( url );
    }

    // The URL is dropped when the OS name contains "mac" and the vendor contains "netscape"; every
    // other combination queues it.
    if( videoPlayer.osName.toLowerCase().indexOf( "mac" ) < 0 ||
        videoPlayer.javaVendor.toLowerCase().indexOf( "netscape" ) < 0 ) {

      urlQueue.addElement( videoPlayer.baseUrl + url );

      // A sender thread is started only while senderThread is null, so URLs queued after that rely
      // on the thread that is already set.
      if( senderThread == null ) {
        try {
          senderThread = new TrackQueueThread( this, "sendTrkThread" );
          senderThread.start();
        } catch( Exception e ) {}
      }
    }
  }

  public String encodeSpaces( String text ) {

    int spacePos = 0;
    String result = "";
    String segment;

    // Each space is replaced in turn, so "a b c" becomes "a%20b%20c". Other characters are left as
    // they are.
    while( ( spacePos = text.indexOf( " " ) ) >= 0 ) {
      segment = text.substring( 0, spacePos );
      text = text.substring( spacePos + 1 );
      result += segment + "%20";
    }

    return result + text;
  }

//  STATISTICS TRACKING

  // Records bytes received from the stream
  public void addBytes( int delta ) {

    totalBytes += delta;

    // Keeps the largest single delta both for the session and for the current segment.
    if( maxChunkBytes < delta ) {
      maxChunkBytes = delta;
    }

    sessionBytes += delta;

    if( peakSessionBytes < delta ) {
      peakSessionBytes = delta;
    }
  }

  // Updates time-related statistics
  public void updateElapsed() {

    // Before startSession has run, startTime is 0, so elapsedSeconds holds the full epoch seconds.
    elapsedSeconds = (int)(System.currentTimeMillis() / 1000L) - startTime;
    segmentElapsed = (int)(System.currentTimeMillis() / 1000L) - segmentStart;
  }

  // Starts a new segment
  public void beginSegment() {

    // The segment count only grows here and is cleared by startSession. The segment counters start
    // again at zero.
    ++segmentCount;
    segmentStart = (int)(System.currentTimeMillis() / 1000L);
    segmentElapsed = 0;
    sessionBytes = 0;
    peakSessionBytes = 0;
  }

  public void startSession() {

    // Resets only the session-wide counters; the segment fields keep their values until the next
    // beginSegment.
    startTime = (int)(System.currentTimeMillis() / 1000L);
    elapsedSeconds = 0;
    totalBytes = 0;
    maxChunkBytes = 0;
    segmentCount = 0;
  }
}
