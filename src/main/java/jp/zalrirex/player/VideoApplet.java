/*
 * Hosts the video player as an applet. init resolves and preloads the loading, spinner and
 * not-found images, then builds the StreamPlayer, ViewTracker and control panels around one shared
 * EventBroadcaster and lays out the preview area. start and stop drive the StreamPlayer's running
 * flag and the tracking reports. paint and drawVideo put the latest decoded frame on screen and
 * release threads waiting on Throttle.instance. The public getters and playClip read and steer the
 * player through StreamPlayer fields and ReaderEvents. loadMetaFile reads a clip list into a
 * SearchIndex and the playlist, and receiveEvent keeps the video size in step with VIDEO_FORMAT
 * events.
 */
package jp.zalrirex.player;

import java.applet.Applet;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;

public class VideoApplet extends Applet implements EventReceiver {

//  INSTANCE VARIABLES

    // Track the current graphics context (backBuffer or defaultBuffer)
    Graphics currentGraphics;

    // Componentry
    BasePanel channelControl;
    BasePanel motionControl;
    StreamPlayer videoPlayer;
    ViewTracker tracker;
    /**
     * Built at the end of arrangeComponents. mouseMove reads it, so layout must have run before
     * mouse events arrive.
     */
    private Rectangle previewBounds;

    // Display Images
    private Image loadingImage;     // loading placeholder image
    private Image spinnerImage;
    private Image notFoundImage;    // "not found" image
    private Image sourceImage;      // captured image from video 

    // Double buffering objects
    Image backBufferImage;
    /**
     * Created in init only when the Java vendor string contains "microsoft". Otherwise it is null
     * and paint draws straight into the screen context.
     */
    Graphics backBuffer;

    // State flags
    public boolean ready;
    /**
     * Together with performanceChecked, this decides whether paint fills the preview and shows the
     * loading image under the frame.
     */
    boolean initialized;
    private boolean performanceChecked;
    /**
     * Cleared by start when the preview has no width or height. drawVideo then skips repaint but
     * still wakes Throttle waiters and handles timed links.
     */
    boolean drawEnabled = true;
    public boolean showVideo;
    public boolean showNotFound;

    // Dimensions for the preview area
    private int channelX;
    private int channelY;
    private int channelWidth;
    private int channelHeight;
    private int motionX;
    private int motionY;
    private int motionWidth;
    private int motionHeight;
    private int previewLeft;
    private int previewTop;
    private int previewWidth;
    private int previewHeight;

    // Button hit areas
    Rectangle[] buttonRects;
    /**
     * Subtracted from the preview height wherever frames and button rectangles are placed. Nothing
     * in this class changes it from 0.
     */
    private int overlayHeight;

    // Performance tracking
    public int chunkLengthOffset;
    public long lastTime;
    public int warmupCount;
    public int performanceCount;
    private String statusMessage;

    // Clip index
    public SearchIndex clipList;

    // Messaging
    private EventBroadcaster eventQueue;

    // Video dimensions
    private int videoWidth;
    private int videoHeight;
    /**
     * Multiplies the video size when zoom is off. This class never changes it from 1, so centered
     * frames are drawn at their native size.
     */
    private int scale;

    // Global registry for video instance
    static SourceSwitcher playerRegistry;

    // Global enable
    public static boolean enabled;

    // Static access to message queue
    static EventBroadcaster getEventQueue( VideoApplet player ) {
      // Gives classes in the package the broadcaster that init creates; it returns null before
      // init.
      return player.eventQueue;
    }

//  INITIALIZATION

    static {
      playerRegistry = new SourceSwitcher();
      enabled = true;
    }

    public VideoApplet() {
      initialized = true;
      motionControl = null;
      channelControl = null;
      // The video size defaults to 160x112 until a VIDEO_FORMAT event reports the real size.
      videoWidth = 160;
      videoHeight = 112;
      backBufferImage = null;
      backBuffer = null;
      buttonRects = null;
      ready = false;
      previewBounds = null;
      motionX = motionY = motionWidth = motionHeight = 0;
      channelX = channelY = channelWidth = channelHeight = 0;
      previewLeft = previewTop = previewWidth = previewHeight = 0;
      unusedCounter = 0;
      overlayHeight = 0;
      loadingImage = null;
      sourceImage = null;
      spinnerImage = null;
      notFoundImage = null;
      eventQueue = null;
      scale = 1;
      showVideo = true;
      clipList = null;
      lastTime = 0;
      chunkLengthOffset = 0;
      warmupCount = -1;
      performanceCount = -1;
      performanceChecked = false;
      currentGraphics = null;
      showNotFound = false;
    }

    public void init() {

      // Image references
      Image tempImage1;
      Image tempImage2;
      Image tempImage3;
      URL urlRef;
      MediaTracker mediaTracker;
      String loadingImageUrl;
      String baseUrl;

      // Determine loading image URL
      loadingImageUrl = getParameter( "loading" );
      if( loadingImageUrl == null ) {
        loadingImageUrl = getParameter( "image" );
      }

      // Fall back to default loading image
      if( loadingImageUrl == null ) {
        loadingImageUrl = getCodeBase() + "jp/zalrirex/img/loading_blog.gif";

        // Resolve relative paths
      } else if( loadingImageUrl.indexOf( "http://" ) != 0 && loadingImageUrl.indexOf( "https://" ) != 0 ) {
        baseUrl = getCodeBase().toString();
        // A file: code base keeps its full string as the base. Other code bases are cut down to
        // protocol, host and any explicit port.
        if( baseUrl.toLowerCase().indexOf( "file" ) != 0 ) {
          baseUrl = getCodeBase().getProtocol() + "://" + getCodeBase().getHost();
          if( getCodeBase().getPort() != -1 ) {
            baseUrl += ":" + getCodeBase().getPort();
          }
        }

        if( loadingImageUrl.indexOf( "." ) == 0 ) {
          loadingImageUrl = baseUrl + "/" + loadingImageUrl.substring( 1 );
        } else if( loadingImageUrl.indexOf( "/" ) == 0 ) {
          loadingImageUrl = baseUrl + loadingImageUrl;
        } else {
          loadingImageUrl = baseUrl + "/" + loadingImageUrl;
        }
      }  

      // Load the images
      try {
        // waitForAll blocks init until all three images finish loading. Any exception leaves all
        // three null, and paint then skips the loading image.
        mediaTracker = new MediaTracker( this );
  
        tempImage1 = getImage( new URL( loadingImageUrl ) );
        tempImage2 = getImage( new URL( getCodeBase().toString() + "jp/zalrirex/img/b.gif" ) );
        tempImage3 = getImage( new URL( getCodeBase().toString() + "jp/zalrirex/img/notfound.gif" ) );
  
        mediaTracker.addImage( tempImage1, 0 );
        mediaTracker.addImage( tempImage2, 1 );
        mediaTracker.addImage( tempImage3, 2 );
        mediaTracker.waitForAll();

        loadingImage = tempImage1;
        spinnerImage = tempImage2;
        notFoundImage = tempImage3;

      } catch( Exception e ) {
        loadingImage = null;
        spinnerImage = null;
        notFoundImage = null;
      }

      // Set up event broadcasting
      eventQueue = new EventBroadcaster();

      // Create the player
      videoPlayer = new StreamPlayer( this, eventQueue );
      // Makes this instance's player the current one in the shared registry.
      playerRegistry.switchTo( videoPlayer );

      // With no layout manager, the panels stay exactly where arrangeComponents reshapes them.
      setLayout( null );

      // Set up tracking, always present
      tracker = new ViewTracker( this );

      // This needs videoPlayer and eventQueue already set: it reads the player's size and control
      // bar position and hands the queue to each panel's init.
      arrangeComponents();

      // Create back buffer for Microsoft JVM
      if( videoPlayer.javaVendor.toLowerCase().indexOf( "microsoft" ) >= 0 ) {
        // The back buffer is sized to the preview, so it can only be made after arrangeComponents
        // has computed that size.
        backBufferImage = createImage( previewWidth, previewHeight );
        backBuffer = backBufferImage.getGraphics();
      }

      // Register listeners
      eventQueue.addListener( this );
      if( motionControl != null ) {
        eventQueue.addListener( motionControl );
      }
      if( channelControl != null ) {
        eventQueue.addListener( channelControl );
      }

      repaint();

      // Set last, so getStatus returns -1 until setup has finished.
      ready = true;
    }

//  LIFECYCLE METHODS

    public synchronized void start() {

      videoPlayer.running = true;

      initialized = true;

      // A tracking session restarts on each start, and an account report is queued right away.
      if( videoPlayer.trackingEnabled ) {
        tracker.startSession();
        tracker.sendAccount();
      }

      videoPlayer.playlist.resetToDefault();

      if( previewWidth <= 0 || previewHeight <= 0 ) {
        drawEnabled = false;
      }

      // The applet is resized to the player's configured size, whatever size the page gave it.
      reshape( 0, 0, videoPlayer.width, videoPlayer.height );

      repaint();

      showStatus( videoPlayer.statusText );

      // The rest of the startup work is handed to a separate thread so that start returns at once.
      new EventPostThread( this, "startThread" ).start();
    }

    public synchronized void stop() {

      // Polls every 10 ms until no start, stop or pause transition is still in progress, then
      // stops the player. The track report is queued only after the player has fully stopped.
      while( videoPlayer.starting || videoPlayer.stopping || videoPlayer.pausing ) {
        try {
          Thread.sleep( 10 );
        } catch( Exception e ) {}
      }

      videoPlayer.stopAndWait();

      if( videoPlayer.trackingEnabled ) {
        tracker.sendTrack();
      }

      videoPlayer.running = false;
    }

    public void destroy() {
      ready = false;
    }

    public void pressPlayButton() {
    }

    public void pressPauseButton() {
    }

    public void pressStopButton() {
    }

    public void pressMuteButton() {
    }

    public void setPlayMode( int mode ) {
    }

    public int getStatus() {
      // Returns -1 until init has finished and again after destroy.
      if( ready ) {
        return videoPlayer.playState;
      }
      return -1;
    }

    public boolean isReady() {
      return ready;
    }

    public long getTotalTime() {
      return videoPlayer.durationMs;
    }

    public long getCurrentTime() {
      return videoPlayer.playbackClock.getPosition();
    }

    public int getTotalFrames() {
      return videoPlayer.endPosition;
    }

    public int getFPS() {
      return videoPlayer.frameRate;
    }

    public int getFPSScale() {
      return 1000;
    }

    public long getUsedBPS() {
      return videoPlayer.usedKbps;
    }

    public long getDetectedBPS() {
      return videoPlayer.detectedKbps;
    }

    public String getClipID() {
      return videoPlayer.getCurrentUrl();
    }

    public String getCID() {
      return videoPlayer.category;
    }

    public String getMID() {
      return videoPlayer.clipId;
    }

    public String getUID() {
      return videoPlayer.accountLabel;
    }

    public void playClip( int index ) {

      // index is 1-based: it must be between 1 and the playlist size, or the call does nothing.
      // For example, index 3 on a three-entry playlist selects entry 2.
      if( index <= 0 || videoPlayer.playlist.size() < index ) {
        return;
      }

      videoPlayer.playlist.setCurrentIndex( index - 1 );
      videoPlayer.playlist.setFlags( 0 );
      videoPlayer.autoPlay = true;

      // When status is 0 the clip starts at once. Otherwise pendingAction is set to 2 and PAUSE is
      // fired instead of START.
      if( getStatus() == 0 ) {
        eventQueue.fireEvent( new ReaderEvent( this, ReaderEvent.START ) );
      } else {
        videoPlayer.pendingAction = 2;
        eventQueue.fireEvent( new ReaderEvent( this, ReaderEvent.PAUSE ) );
      }
    }

    public void playClip( int index, String name ) {

      // Uses the same 1-based bounds as playClip(int).
      if( index <= 0 || videoPlayer.playlist.size() < index ) {
        return;
      }

      videoPlayer.startChapterName = name;
      videoPlayer.playlist.setFlags( 0 );
      videoPlayer.autoPlay = true;

      // There are three outcomes. With status 0, the clip starts with chapter seeking allowed. If
      // the requested clip is already current, only SEEK_CHAPTER is fired. Otherwise the index
      // changes and pendingAction is set to 8, and no event is fired.
      if( getStatus() == 0 ) {
        videoPlayer.playlist.setCurrentIndex( index - 1 );
        videoPlayer.allowChapterSeek = true;
        eventQueue.fireEvent( new ReaderEvent( this, ReaderEvent.START ) );
      } else if( videoPlayer.playlist.getCurrentIndex() == index - 1 ) {
        videoPlayer.playlist.setCurrentIndex( index - 1 );
        eventQueue.fireEvent( new ReaderEvent( this, ReaderEvent.SEEK_CHAPTER ) );
      } else {
        videoPlayer.playlist.setCurrentIndex( index - 1 );
        videoPlayer.allowChapterSeek = true;
        videoPlayer.pendingAction = 8;
      }
    }

    public void pressZoomButton() {
    }

    public void drawLastVideo() {
      // The final frame is queued for drawing before ENDED reaches the listeners.
      drawVideo();
      eventQueue.fireEvent( new ReaderEvent( this, ReaderEvent.ENDED ) );
    }

    private int unusedCounter;

//  LAYOUT AND DRAWING

    // Assembles the components for display
    private void arrangeComponents() {

      // A zero size, for example before the page has given one, falls back to the player's
      // configured size.
      Dimension d = size();

      if( d.width == 0 || d.height == 0 ) {
        d.width = videoPlayer.width;
        d.height = videoPlayer.height;
      }

      // Single player mode (no channel control)
      if( getParameter( "channel" ) == null ) {
        previewLeft = 0;
        previewTop = 0;
        previewWidth = d.width;
        previewHeight = d.height;

        if( videoPlayer.controlBarPosition.compareTo( "false" ) != 0 ) {

          motionControl = (BasePanel)ObjectFactory.createInstance( "jp.zalrirex.player.MotionControl2" );

          add( motionControl );
          motionControl.init( this, eventQueue );

          int panelWidth = motionControl.size().width;
          int panelHeight = motionControl.size().height;

          // For example, a 320x240 applet with a 20-pixel-high panel at the bottom puts the panel
          // at y=220 and leaves a 320x220 preview. An unknown position value leaves the panel with
          // a size of zero.
          if( videoPlayer.controlBarPosition.compareTo( "true" ) == 0 ||
              videoPlayer.controlBarPosition.compareTo( "bottom" ) == 0 ) {

            motionY = d.height - panelHeight;
            motionWidth = d.width;
            motionHeight = panelHeight;
            previewHeight = d.height - panelHeight;

          } else if( videoPlayer.controlBarPosition.compareTo( "right" ) == 0 ) {

            motionX = d.width - panelWidth;
            motionWidth = panelWidth;
            motionHeight = d.height;
            previewWidth = d.width - panelWidth;

          } else if( videoPlayer.controlBarPosition.compareTo( "left" ) == 0 ) {

            motionWidth = panelWidth;
            motionHeight = d.height;
            previewLeft = panelWidth;
            previewWidth = d.width - panelWidth;

          } else if( videoPlayer.controlBarPosition.compareTo( "top" ) == 0 ) {

            motionWidth = d.width;
            motionHeight = panelHeight;
            previewTop = panelHeight;
            previewHeight = d.height - panelHeight;
          }
        }

        if( motionControl != null ) {
          motionControl.reshape( motionX, motionY, motionWidth, motionHeight );
        }
        
      // Multi player mode (with channel control)
      } else {

        channelControl = (BasePanel)ObjectFactory.createInstance( "jp.zalrirex.player.ChannelControl" );

        channelControl.init( this, eventQueue );

        add( channelControl );

        motionControl = (BasePanel)ObjectFactory.createInstance( "jp.zalrirex.player.MotionControl2" );

        if( channelControl.getPosition().compareTo( "right" ) == 0 ||
            channelControl.getPosition().compareTo( "left" ) == 0 ) {

          // The offset must be set before init, so that a side channel panel's width is already
          // known when the motion panel sets itself up.
          motionControl.setOffset( channelControl.getRect().width );  
        }

        add( motionControl );
        motionControl.init( this, eventQueue );

        // For example, a 400x300 applet with an 80-wide left channel and a 20-high motion bar
        // gives a 320x280 preview at (80,0) and a motion bar at (80,280).
        if( channelControl.getPosition().compareTo( "left" ) == 0 ) {

          channelX = 0;
          channelY = 0;
          channelWidth = channelControl.getRect().width;
          channelHeight = d.height;

          previewLeft = channelWidth;
          previewTop = 0;
          previewWidth = d.width - channelControl.getRect().width;
          previewHeight = d.height - motionControl.getRect().height;

          motionX = channelWidth;
          motionY = d.height - motionControl.getRect().height;
          motionWidth = d.width - channelControl.getRect().width;
          motionHeight = motionControl.getRect().height;

        } else if( channelControl.getPosition().compareTo( "right" ) == 0 ) {
      
          channelX = d.width - channelControl.getRect().width;
          channelY = 0;

          channelWidth = channelControl.getRect().width;
          channelHeight = d.height;

          previewLeft = 0;
          previewTop = 0;
          previewWidth = d.width - channelControl.getRect().width;
          previewHeight = d.height - motionControl.getRect().height;

          motionX = 0;
          motionY = d.height - motionControl.getRect().height;
          motionWidth = d.width - channelControl.getRect().width;
          motionHeight = motionControl.getRect().height;

        } else if( channelControl.getPosition().compareTo( "top" ) == 0 ) {

          channelX = 0;
          channelY = 0;
          channelWidth = d.width;
          channelHeight = channelControl.getRect().height;

          previewLeft = 0;
          previewTop = channelControl.getRect().height;
          previewWidth = d.width;
          previewHeight = d.height - motionControl.getRect().height - channelControl.getRect().height;

          motionX = 0;
          motionY = d.height - motionControl.getRect().height;
          motionWidth = d.width;
          motionHeight = motionControl.getRect().height;

        } else {

          // Any position other than left, right or top puts the channel panel at the bottom, with
          // the motion bar stacked directly above it.
          channelX = 0;
          channelY = d.height - channelControl.getRect().height;
          channelWidth = d.width;
          channelHeight = channelControl.getRect().height;

          previewLeft = 0;
          previewTop = 0;
          previewWidth = d.width;
          previewHeight = d.height - motionControl.getRect().height - channelControl.getRect().height;

          motionX = 0;
          motionY = d.height - motionControl.getRect().height - channelControl.getRect().height;
          motionWidth = d.width;
          motionHeight = motionControl.getRect().height;
        }

        channelControl.reshape( channelX, channelY, channelWidth, channelHeight );

        motionControl.reshape( motionX, motionY, motionWidth, motionHeight );
      }

      previewBounds = new Rectangle( previewLeft, previewTop, previewWidth, previewHeight );

      // Initialize button rectangles for the overlay
      if( buttonRects == null ) {
        buttonRects = new Rectangle[3];
        buttonRects[ 0 ] = new Rectangle( previewWidth - 50, previewHeight - overlayHeight - 15, 50, 15 );
        buttonRects[ 1 ] = new Rectangle( previewWidth - 50, previewHeight - overlayHeight - 30, 50, 15 );
        buttonRects[ 2 ] = new Rectangle( previewWidth - 50, previewHeight - overlayHeight - 45, 50, 15 );
      }

      repaint();
    }

    public void setImageSource( MemoryImageSource imageSource ) {
      // Each new source replaces the image that paint draws as the current frame.
      sourceImage = Toolkit.getDefaultToolkit().createImage( imageSource );
    }

    public int getVideoHeight() {
      return videoHeight;
    }

    public int getVideoWidth() {
      return videoWidth;
    }

    public int getPreviewHeight() {
      return previewHeight;
    }

    public int getPreviewWidth() {
      return previewWidth;
    }

    public StreamPlayer getVideoPlayer() {
      return videoPlayer;
    }

    public ViewTracker getTracking() {
      return tracker;
    }

//  INPUT HANDLING

    // Cursor management
    public boolean mouseMove( Event evt, int x, int y ) {
      // Shows a hand cursor over the preview area and the default cursor elsewhere.
      if( previewBounds.contains( x, y ) ) {
        try {
          setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        } catch( Exception e ) {}
      } else {
        setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
      }
      return super.mouseMove( evt, x, y );
    }

    public boolean mouseDown( Event evt, int x, int y ) {

      // When clicks are disabled the event is still reported as handled, so nothing else acts on
      // it.
      if( !videoPlayer.clickEnabled ) {
        return true;
      }

      // A click link for the current position takes priority; otherwise the click toggles pause.
      if( videoPlayer.isLinkAvailable( SearchIndex.KIND_CLICK_LINK ) ) {
        videoPlayer.openLink( SearchIndex.KIND_CLICK_LINK );
      } else {
        eventQueue.fireEvent( new ReaderEvent( this, ReaderEvent.TOGGLE_PAUSE ) );
      }

      return true;
    }

    // Prevent default repaint
    public void update( Graphics g ) {
      // Calls paint directly, skipping the background clear, so frames don't flicker.
      paint( g );
    }

    public void paint( Graphics g ) {

      // Painting runs under the Throttle lock. Clearing paused and calling notifyAll releases any
      // thread waiting for this frame to be drawn.
      synchronized( Throttle.instance ) {

        Throttle.instance.paused = false;
        Throttle.instance.notifyAll();

        if( drawEnabled ) {

          // Decide which buffer to use based on browser
          if( backBuffer != null ) {
            currentGraphics = backBuffer;
          } else {
            currentGraphics = g.create( previewLeft, previewTop, previewWidth, previewHeight );
          }

          // "Video not found" placeholder
          if( showNotFound ) {
            currentGraphics.setColor( videoPlayer.textColor );
            currentGraphics.fillRect( 0, 0, previewWidth, previewHeight );
            currentGraphics.drawImage( notFoundImage,
                ( size().width - notFoundImage.getWidth( this ) ) / 2,
                ( size().height - notFoundImage.getHeight( this ) ) / 2, this );
            return;
          }

          // Loading screen
          if( performanceChecked && initialized && loadingImage != null ) {
            currentGraphics.setColor( videoPlayer.textColor );
            currentGraphics.fillRect( 0, 0, previewWidth, previewHeight );
            currentGraphics.drawImage( loadingImage,
                    ( size().width - loadingImage.getWidth( this ) ) / 2,
                    ( size().height - loadingImage.getHeight( this ) ) / 2, this );
          }

          if( sourceImage != null && showVideo ) {
            // Zoom stretches the frame to fill the preview. Otherwise it is centered: a 160x112
            // video at scale 1 in a 320x220 preview is drawn at (80,54).
            if( videoPlayer.zoomEnabled ) {
              currentGraphics.drawImage( sourceImage, 0, 0,
                previewWidth,
                previewHeight - overlayHeight, null );
            } else {
              // Constant size, centered
              currentGraphics.drawImage( sourceImage,
                (previewWidth - ( videoWidth * scale ) ) / 2,
                (previewHeight - overlayHeight - ( videoHeight * scale )) / 2,
                videoWidth * scale, videoHeight * scale, null );
            }
   
            // A back buffer only collects the drawing, so it has to be copied to the screen at the
            // preview's origin.
            if( backBufferImage != null ) {
              g.drawImage( backBufferImage, previewLeft, previewTop, this );
            }
          }
        }

        // Handle a pending link
        if( videoPlayer.isLinkAvailable( SearchIndex.KIND_TIMED_LINK ) ) {
          videoPlayer.openLink( SearchIndex.KIND_TIMED_LINK );
        }

        videoPlayer.updateDisplayText();
      }
    }

    public void drawVideo() {

      if( drawEnabled ) {
        // repaint leads to paint, which does the Throttle wake-up and link handling itself; the
        // else branch does the same work without drawing.
        repaint();
      } else {
        synchronized( Throttle.instance ) {
          Throttle.instance.paused = false;
          Throttle.instance.notifyAll();

          // Handle a pending link
          if( videoPlayer.isLinkAvailable( SearchIndex.KIND_TIMED_LINK ) ) {
            videoPlayer.openLink( SearchIndex.KIND_TIMED_LINK );
          }

          videoPlayer.updateDisplayText();
        }
      }
    }

    public void checkPerformance() {

      // Runs the measurement only once, because both counts end at 0 or more afterwards.
      if( warmupCount < 0 ) {

        long startTime = System.currentTimeMillis();
        long elapsed = 0;

        // The first 300 ms loop counts how many fill-and-draw passes fit; the second counts how
        // many 7000-step arithmetic loops fit.
        do {
          ++warmupCount;
          getGraphics().setColor( videoPlayer.textColor );
          getGraphics().fillRect( 0, 0, previewWidth, previewHeight );
          getGraphics().drawImage( spinnerImage, 0, 0, 320, 240, this );
          elapsed = System.currentTimeMillis() - startTime;
        } while( elapsed < 300 );

        startTime = System.currentTimeMillis();
        elapsed = 0;

        do {

          // Burn some CPU time
          for( int i = 1; i <= 7000; i++ ) {
            int j = ( ( ( i * i ) + i ) / i << 8 );
          }

          elapsed = System.currentTimeMillis() - startTime;
          ++performanceCount;
        } while( elapsed < 300 );
      }

      // Setting this lets paint show the loading image from now on.
      performanceChecked = true;
      repaint();
    }

    public boolean callMethod( String methodName ) {
      try {
        // A null name makes no call but still returns true. Any failure of the JavaScript call
        // returns false.
        if( methodName != null ) {
          JSObject.getWindow( this ).call( methodName, null );
        }
      } catch( Exception e ) {
        return false;
      }

      return true;
    }

    public void receiveEvent( EventObject event ) {
      
      if( !( event instanceof ReaderEvent ) ) {
        return;
      }

      ReaderEvent readerEvent = (ReaderEvent)event;

      // Only the width and height entries that are present are applied, so a payload that carries
      // just one of them changes only that size.
      if( readerEvent.code == ReaderEvent.VIDEO_FORMAT ) {

        Hashtable table = (Hashtable)readerEvent.payload;

        Object width = table.get( "width" );

        if( width != null ) {
          videoWidth = ( (Integer)width ).intValue();
        }

        Object height = table.get( "height" );

        if( height != null ) {
          videoHeight = ( (Integer)height ).intValue();
        }
      }
    }

    public void loadMetaFile( String url ) {

      BufferedReader reader;
      int tries;
      String line;
      URL u;
      URLConnection urlConnection;

      try {
        // When bit 0x02 of modeFlags is set, the meta URL is printed to standard output.
        if( ( videoPlayer.modeFlags & 0x02 ) != 0 ) {
          System.out.println( "meta=" + url );
        }

        // The url argument is appended directly to the playlist's root URL.
        u = new URL( videoPlayer.playlist.getRootUrl() + url );

        reader = null;
        urlConnection = u.openConnection();
        urlConnection.setUseCaches( true );
        tries = 0;

        while( tries < 3 ) {
          try {
            reader = new BufferedReader( new InputStreamReader( urlConnection.getInputStream() ) );
            break;
          } catch( NullPointerException e ) {
            if( tries == 3 ) {
              throw e;
            }
            ++tries;
          }
        }

        clipList = new SearchIndex();
        line = "";

        while ( ( line = reader.readLine() ) != null ) {

          line = line.trim();

          if( line.indexOf( "#" ) == 0 ) {
            continue;
          }

          if( line.length() == 0 ) {
            continue;
          }

          try {

            StringTokenizer items = new StringTokenizer( line, " " );

            // Each line holds five space-separated fields: kind, name, start time, end time and
            // source. Kinds i, u, l and s map to the SearchIndex kinds; lines of any other kind
            // are skipped.
            String entryType = items.nextElement().toString();
            int typeCode = -1;

            if( entryType.compareTo( "i" ) == 0 ) {
              typeCode = SearchIndex.KIND_MAIN;
            } else if( entryType.compareTo( "u" ) == 0 ) {
              typeCode = SearchIndex.KIND_TIMED_LINK;
            } else if( entryType.compareTo( "l" ) == 0 ) {
              typeCode = SearchIndex.KIND_CLICK_LINK;
            } else if( entryType.compareTo( "s" ) == 0 ) {
              typeCode = SearchIndex.KIND_STOP_LINK;
            }

            if( typeCode < 0  ) {
              continue;
            }

            String entryName = items.nextElement().toString();
            String sTime = items.nextElement().toString();

            long firstMs = StreamPlayer.parseTime( sTime );

            sTime = items.nextElement().toString();

            long lastMs = StreamPlayer.parseTime( sTime );

            String src = items.nextElement().toString();

            clipList.addEntry( typeCode, entryName, firstMs, lastMs, src );

            // StringTokenizer treats each '&' as a delimiter, so only the text before the first
            // '&' joins the playlist. For example, "a.mpg&&b.mpg" adds "a.mpg".
            StringTokenizer urls = new StringTokenizer( src, "&&" );

            videoPlayer.playlist.addSource( entryName, urls.nextElement().toString() );

          } catch( RuntimeException e ) {
            // a line with a field missing or a bad time is left out
            continue;
          }
        }

        reader.close();

        // Positioning at the start clip and shuffling happen only after every line has been read.
        // Any exception in the method leaves clipList null.
        clipList.jumpTo( videoPlayer.startClip );
        videoPlayer.playlist.shuffle();

      } catch( Exception e ) {
        clipList = null;
      }
    }
}
