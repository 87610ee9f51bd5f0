/*
 * Runs a streamed clip from applet parameters to drawn frames. The constructor sets defaults and
 * reads the applet parameters, falling back to a per-site config file for many of them. It then
 * builds the playlist, creates the frame queue and clock, and registers itself and the queue with
 * the broadcaster. ReaderEvents reach receiveEvent, which either calls startPlayback or
 * togglePlayPause directly, or records a pendingAction and calls pausePlayback so the player
 * thread in run leaves its render loop. On leaving the loop, run stops everything and acts on
 * pendingAction to restart, change clip or seek. playState, pendingAction, seekPosition and
 * seekTarget are shared by the event path and the player thread, and the bodies of start, stop and
 * toggle run under lock.
 */
package jp.zalrirex.player;

import java.awt.Color;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import jp.zalrirex.decoder.StreamDecoder;

/**
 * Drives video playback: reads the applet parameters, opens the
 * stream, starts the audio and video decoders, buffers frames and
 * renders them in step with the playback clock, and reacts to
 * player events.
 */
public class StreamPlayer implements Runnable, EventReceiver
{
    /**
     * Host applet: source of parameters, callbacks, repaint and drawing, tracking and the meta
     * clip list.
     */
    VideoApplet applet;

    /**
     * Index of the open stream; startPlayback reads duration, rates and buffer sizes from it, and
     * resolveTimestamp searches its time and offset arrays.
     */
    public VideoIndex   streamInfo;
    /**
     * Queue of decoded frames, sized by videoBufferSize and colorDepth in the constructor;
     * renderFrameAt takes frames from it and hands them back after drawing.
     */
    public FrameQueue   frameBuffer;
    Playlist     playlist;
    StreamDecoder videoReader;
    EventBroadcaster broadcaster;

    /**
     * Monitor held by togglePlayPause, stopPlayback and startPlayback so that a start, stop or
     * pause does not interleave with another.
     */
    public Object lock;

    /**
     * Follow-up that run performs after its loop ends: 1 previous or restart, 2 restart, 3 next
     * clip, 4 seek, 5 seek to a range, 6 previous meta clip, 7 chapter seek, 8 restart then
     * chapter seek; 0 means none.
     */
    public int pendingAction;

    /**
     * Link kind most recently passed to openLink.
     */
    int    clipIndex;
    String linkUrl;
    String linkLabel;

    /**
     * Random session number, with its sign flipped when negative, handed to the Playlist
     * constructor.
     */
    public int sessionId;

    boolean controlsEnabled;

    String frameTarget;
    public String baseUrl;
    String fileName;
    String dataRoot;
    String category;
    String clipId;
    String clipGroup;
    String reserved;
    String accountLabel;
    String javaVersion;
    public String menuUrl;
    public String streamName;
    public String startChapterName;

    public String proxyLink;

    /**
     * Skip step in milliseconds: 15000 by default, or the "skipinterval" parameter.
     */
    public long  skipInterval;
    /**
     * Time in milliseconds that a seek aims at; it is passed to startPlayback as the end location
     * and starts at -1.
     */
    public long  seekTarget;

    public int   startClip;
    /**
     * Frame rate in thousandths of a frame per second, so 15 fps is 15000 and frame index =
     * frameRate * ms / 1000000.
     */
    public int   frameRate;
    /**
     * Frame count from the index; run ends the clip once the clock's frame index reaches it.
     */
    public int   endPosition;
    /**
     * Callback progress: 0 before the ready callback, 1 after it, 2 once playback has started
     * (pause and stop callbacks need this), and 3 while run handles a finished clip.
     */
    private int   callbackState;

    /**
     * One-shot permission for the automatic seek on DECODER_STARTED; cleared the first time that
     * seek is set up.
     */
    public boolean allowChapterSeek;
    public boolean usingProxy;

    /**
     * Names of page methods called at playback events; the constructor fills each slot from a
     * "callback,..." parameter.
     */
    public String[] callbacks;

    private int     colorDepth;
    /**
     * Frames held by the frame queue; 30 by default, and rounded up to an even count when
     * colorDepth is 16.
     */
    private int     videoBufferSize;
    /**
     * 0 stopped, 1 playing, 3 paused by the user, 2 started but held until the first play request;
     * negative values block startPlayback.
     */
    int     playState;
    int     width;
    int     height;

    /**
     * Video bytes that must be readable before waitForBuffer may return; set per clip from the
     * index.
     */
    int     bufferMin = 0;
    /**
     * Audio buffer fill that waitForBuffer needs when useAudioSync is on.
     */
    int     bufferAhead = 0;
    /**
     * Preroll time in seconds from the index; startPlayback turns it into a frame count for the
     * first buffer wait.
     */
    int     bufferFrames = 0;

    /**
     * Bandwidth reported by the index; a value below 50 selects the index's low buffer sizes.
     */
    int     detectedKbps;
    int     usedKbps;

    /**
     * Millisecond start position from the "starttime" parameter or a chapter offset, used by the
     * automatic seeks in receiveEvent.
     */
    private long    startTime;

    Color           linkColor;
    Color           backColor;
    Color           textColor;

    String mediaTag;
    String statusText;
    String baseFileName;
    String outputMode;
    String helpUrl;
    String linkTarget;
    String accountUrl;
    String trackingRoot;
    String trackUrl;
    String redirectUrl;
    String clipInfoBaseUrl;
    String controlBarPosition;
    String controlBarMode;
    String metaUrl;

    boolean trackingEnabled;
    private boolean animated;
    boolean autoPlay;
    boolean firstPlay;
    boolean endOfStream;

    String  osVersion;
    String  osArch;
    String  osName;
    private String  osCode;

    String  javaVendor;
    Vector  keys;

    boolean zoomEnabled;
    boolean clickEnabled;
    private boolean muted;
    boolean controlBarVisible;
    private boolean buffering;
    private boolean useAudioSync;
    boolean running;
    private boolean playing;
    boolean pauseOnStart;
    boolean paused;
    boolean stopping;
    boolean pausing;
    boolean starting;

    /**
     * Bits from the "display" parameter: 1 left, 2 default, 4 right, 8 roll, 16 ctime, 32 ttime;
     * updateDisplayText does nothing when it is zero.
     */
    byte    displayFlags;

    /**
     * Bit 0 is set for "standalone" and bit 1 for "test"; bit 1 turns on the diagnostic prints in
     * readParameters.
     */
    int     modeFlags;

    private Random         random;
    private MediaPlayer    audioOutput;
    private StreamLoader   audioDecoder;

    VideoStreamLoader streamConnection;

    /**
     * Start location for the next startPlayback when a seek is pending; usually an offset from
     * resolveTimestamp, but the raw event value for SEEK.
     */
    long    seekPosition;
    /**
     * Clock position in milliseconds as last read by run; also used for link lookups and the
     * three-second rule for "previous".
     */
    long    playTime;
    long    durationMs = 0;

    private Thread  playerThread;
    /**
     * True while run executes; stopAndWait polls it to learn when the player thread has finished.
     */
    private boolean threadActive;
    /**
     * key=value pairs from the config file, looked up whenever the matching applet parameter is
     * absent.
     */
    Hashtable params;
    private MemoryImageSource imageSource;
    private InputStream audioStream;
    private InputStream videoStream;
    /**
     * Timed, click and stop links for the current clip, taken from the control file or from the
     * meta clip list; null when none could be loaded.
     */
    SearchIndex linkTable;
    Vector pendingList;

    /**
     * Clock that run polls for the position and that pausing stops and starts; it follows the
     * audio output when useAudioSync is on.
     */
    PlaybackClock playbackClock;
    private static boolean securityOverride = true;

    // Fires the text between the first two "&&" markers of the current
    // meta entry as a display event, if any display mode is enabled.
    public void updateDisplayText()
    {
        if( displayFlags != 0 )
        {
            String url = null;
            if( applet.clipList != null )
                url = applet.clipList.lookup(SearchIndex.KIND_MAIN, playTime, playlist.getCurrentName());
            if( url != null )
            {
                String text;
                try
                {
                    // The text sits between the first two "&&" markers: "x&&Hello&&y" gives
                    // "Hello". If no closing marker is found, substring throws and the method
                    // returns without firing an event.
                    String temp = url.substring(url.indexOf("&&") + 2);
                    text = temp.substring(0, temp.indexOf("&&"));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    return;
                }
                broadcaster.fireEvent(new ReaderEvent(this, ReaderEvent.MESSAGE, 0L, text));
            }
        }
    }

    public void stopAndWait()
    {
        // pendingAction is cleared first so that run, once it leaves its loop, starts nothing new.
        // Playback is paused, which ends that loop, and the method waits in 30 ms steps for the
        // thread to finish before clearing the index. If no player thread is running, it returns
        // at once.
        pendingAction = 0;
        pausePlayback();
        while(threadActive == true){
            try{
                Thread.sleep(30);
            }
            catch(Exception ex){ }
        }
        streamInfo.clearIndex();
    }

    public long resolveTimestamp(long time)
    {
        // Maps a time in ms to a stream offset. If any of the four arrays is missing, the result
        // is 0.
        if( streamInfo.frameTimes == null || streamInfo.frameOffsets == null ||
            streamInfo.keyTimes == null || streamInfo.keyOffsets == null )
            return 0;

        // Finds the first frame entry and the first key entry at or after the time; a time past
        // all entries falls back to the last entry of that table.
        int imin = 0;
        while(imin < streamInfo.frameTimes.length)
        {
            if( time <= streamInfo.frameTimes[imin] ) break;
            imin++;
        }

        int imin2 = 0;
        while(imin2 < streamInfo.keyTimes.length)
        {
            if( time <= streamInfo.keyTimes[imin2] ) break;
            imin2++;
        }

        if( imin == streamInfo.frameTimes.length ) imin--;
        if( imin2 == streamInfo.keyTimes.length ) imin2--;

        // The smaller offset wins. For example, frame times {0,400,800} with offsets
        // {0,3000,6000}, key times {0,1000} with offsets {0,7500}, and time 700 select 6000 over
        // 7500.
        if( streamInfo.frameOffsets[imin] < streamInfo.keyOffsets[imin2] )
            return streamInfo.frameOffsets[imin];

        return streamInfo.keyOffsets[imin2];
    }

    public long percentToOffset(long amount)
    {
        // amount is a percentage of the clip, multiplied before dividing to keep precision: a
        // duration of 120000 ms and 25 give time 30000, which is then mapped to an offset.
        return resolveTimestamp( (streamInfo.getDuration() * amount) / 100 );
    }

    private boolean readParameters()
    {
        String temp;

        temp = applet.getParameter("width");
        if( temp != null ) width = Integer.parseInt(temp);

        temp = applet.getParameter("height");
        if( temp != null ) height = Integer.parseInt(temp);

        temp = applet.getParameter("id");
        if( temp != null ) {
            // "id" is a comma list of category, clip id, account label and group, e.g.
            // "news,c12,acct,3". If there is no token at all, nextToken throws and the system
            // defaults are used. With only one token, clipId becomes null and the category alone
            // becomes the playlist source.
            StringTokenizer stoken = new StringTokenizer(temp, ",");
            try
            {
                temp = stoken.nextToken();
                if( temp != null && temp.trim().length() != 0) category = temp;
            }
            catch(NoSuchElementException nse)
            {
                category = "system";
                clipId = "error002";
            }
            if( stoken.hasMoreTokens() )
                clipId = stoken.nextToken();
            else
                clipId = null;
            if( stoken.hasMoreTokens() )
                accountLabel = stoken.nextToken();
            if( stoken.hasMoreTokens() )
                clipGroup = stoken.nextToken();
        }
        temp = applet.getParameter("file");
        // "file" is preferred, and "dfile" is read only when "file" is absent.
        if( temp == null )
          temp = applet.getParameter("dfile");
        if( temp != null ) fileName = temp;

        // One-digit OS family code for the playlist, matched by substring in the order win, mac,
        // sun, linux; 9 when none match.
        this.osCode = "9";
        if (osName.toLowerCase().indexOf("win") > -1) {
            this.osCode = "0";
        } else if (osName.toLowerCase().indexOf("mac") > -1) {
            this.osCode = "1";
        } else if (osName.toLowerCase().indexOf("sun") > -1) {
            this.osCode = "2";
        } else if (osName.toLowerCase().indexOf("linux") > -1) {
            this.osCode = "3";
        }

        temp = applet.getParameter("dataroot");
        if( temp != null ) dataRoot = temp;

        temp = applet.getParameter("ctrl");
        if( temp != null ) controlsEnabled = temp.toLowerCase().equals("true");

        // Access meta file
        temp = applet.getParameter("meta");
        if( temp != null ) metaUrl = temp;

        // The playlist is built before the config file is read, so file values never reach its
        // constructor. params and keys are created just before loadConfig because loadConfig
        // writes into them.
        playlist = new Playlist(baseUrl, applet.getCodeBase().toString(), dataRoot, this.sessionId, category, clipId,accountLabel, osCode, clipGroup, fileName);
        params = new Hashtable();
        keys = new Vector();
        loadConfig(baseUrl + dataRoot + "/.mvrc");

        // Source choice: an explicit file becomes the single source. A meta URL alone adds no
        // source here. Without a clip id, the category is the single source. Otherwise clips come
        // from the comma list in "clip" or from clip1, clip2 and so on, each with its titleN,
        // falling back to a source named "clip".
        if( fileName != null || metaUrl != null )
        {
            if( fileName != null ) playlist.addSource(fileName, null);
        }
        else if( clipId == null )
        {
            playlist.addSource( category, applet.getParameter("title1") );
            playlist.shuffle();
        }
        else
        {
            temp = applet.getParameter("clip");
            if( temp != null )
            {
                StringTokenizer stoken = new StringTokenizer(temp, ",");
                int i = 1;
                while(stoken.hasMoreTokens())
                {
                    playlist.addSource( stoken.nextToken(), applet.getParameter("title" + i));
                    i++;
                }
            }
            else
            {
                int i = 1;
                while((temp = applet.getParameter("clip" + i)) != null)
                {
                    playlist.addSource(temp, applet.getParameter("title" + i));
                    i++;
                }
                if(playlist.size() == 0) playlist.addSource("clip", applet.getParameter("title1"));
            }
            playlist.shuffle();
        }

        // Bit 0 is always set, and "random" and "loop" add 2 and 4. With "auto,loop,mute",
        // autoPlay and muted become true and flags becomes 5. Without a "play" value, the
        // constructor defaults stay in place.
        int flags = 1;
        temp = applet.getParameter("play");
        if( params != null && temp == null ) temp = (String)params.get("play");
        if( temp != null )
        {
            temp = temp.toLowerCase();
            if( temp.indexOf("auto") >= 0 )
                autoPlay = true;
            else
                autoPlay = false;

            if( temp.indexOf("zoom") >= 0 )
                zoomEnabled = true;
            else
                zoomEnabled = false;

            if( temp.indexOf("mute") >= 0 )
                muted = true;
            else
                muted = false;

            if( temp.indexOf("random") >= 0 )
                flags |= 2;

            if( temp.indexOf("loop") >= 0 )
                flags |= 4;

            if( temp.indexOf("pause") >= 0 )
                pauseOnStart = true;
            else
                pauseOnStart = false;

            // The substring test means "noclick" disables clicks, while any other value leaves
            // them enabled.
            if( temp.indexOf("noclick") >= 0 )
                clickEnabled = false;
            else
                clickEnabled = true;
        }
        playlist.setFlags(flags);

        temp = applet.getParameter("ctrlpanel");
        if( temp == null ) temp = applet.getParameter("ctrlbar");
        if( params != null && temp == null ) temp = (String)params.get("ctrlpanel");
        if( params != null && temp == null ) temp = (String)params.get("ctrlbar");
        if( temp != null )
        {
            // Format is position, mode, help URL, link target. For example "top,false" puts the
            // bar at the top and hides it, while a mode of "true" or "default" shows it with the
            // default mode (null).
            StringTokenizer stoken = new StringTokenizer(temp, ",");
            controlBarPosition = stoken.nextElement().toString().toLowerCase();
            if( stoken.hasMoreTokens() )
            {
                controlBarMode = stoken.nextElement().toString().toLowerCase();
                if( controlBarMode.equals("false") )
                {
                        controlBarVisible = false;
                        controlBarMode = null;
                }
                else
                {
                    controlBarVisible = true;
                    if(controlBarMode.equals("true") || controlBarMode.equals("default"))
                        controlBarMode = null;
                }
            }
            if( stoken.hasMoreTokens() )
                helpUrl = stoken.nextElement().toString();
            if( stoken.hasMoreTokens() )
                linkTarget = stoken.nextElement().toString();
        }
        playlist.size();

        temp = applet.getParameter("display");
        if( params != null && temp == null ) temp = (String)params.get("display");
        // Only one of left, right or roll is applied, checked in that order, and any other value
        // gets the default bit 2. "ctime,right" gives 16 | 4 = 20.
        displayFlags = 0;
        if( temp != null )
        {
            if( temp.indexOf("ctime") >= 0 ) displayFlags |= 16;
            if( temp.indexOf("ttime") >= 0 ) displayFlags |= 32;

            if( temp.indexOf("left") >= 0 )
                displayFlags |= 1;
            else if( temp.indexOf("right") >= 0 )
                displayFlags |= 4;
            else if( temp.indexOf("roll") >= 0 )
                displayFlags |= 8;
            else
                displayFlags |= 2;
        }
        temp = applet.getParameter("status");
        if( params != null && temp == null ) temp = (String)params.get("status");
        // A missing "status" value falls back to a fixed version string.
        if( temp != null )
            statusText = temp;
        else
            statusText = "mediaplay v3.8.0.41";

        temp = applet.getParameter("startclip");
        if( temp != null )
        {
            // The parameter counts from one and is stored from zero: "3" selects index 2.
            int i = Integer.parseInt(temp);
            playlist.setDefaultIndex(i - 1);
            startClip = i - 1;
        }

        temp = applet.getParameter("color");
        if( params != null && temp == null ) temp = (String)params.get("color");
        if( temp != null )
        {
            // Six comma-separated integers: background red, green, blue, then text red, green,
            // blue. Fewer than six tokens make nextElement throw NoSuchElementException.
            StringTokenizer stoken = new StringTokenizer(temp, ",");
            backColor = new Color(Integer.parseInt(stoken.nextElement().toString()),
                                  Integer.parseInt(stoken.nextElement().toString()),
                                  Integer.parseInt(stoken.nextElement().toString()));

            textColor = new Color(Integer.parseInt(stoken.nextElement().toString()),
                                  Integer.parseInt(stoken.nextElement().toString()),
                                  Integer.parseInt(stoken.nextElement().toString()));
        }
        temp = applet.getParameter("key");
        // The parameter key is added to any "key=" lines already collected from the config file;
        // isAuthorized checks all of them.
        if( temp != null ) keys.addElement(temp);

        // "mode": standalone sets bit 0, test sets bit 1.
        if( params != null ) {
            // Only the config file supplies "mode"; there is no applet parameter for it.
            temp = (String)params.get("mode") ;
            if( temp != null ) {
                if( temp.toLowerCase().indexOf("standalone") >= 0 )
                    modeFlags = 1 ;
                else
                    modeFlags = 0 ;
                if( temp.toLowerCase().indexOf("test") >= 0 )
                    modeFlags |= 2;
            }
        }

        temp = applet.getParameter("trkroot");
        if( params != null && temp == null ) temp = (String)params.get("trkroot");
        // The three service URLs below default to paths under trackingRoot as it stands at this
        // point. For "red" and "clipinfo", the value "false" turns the URL off by setting it to
        // null.
        if( temp != null ) trackingRoot = temp;
        else trackingRoot = "/liveMail/servlet";

        temp = applet.getParameter("acc");
        if( params != null && temp == null ) temp = (String)params.get("acc");
        if(temp != null) accountUrl = temp;
        else accountUrl = trackingRoot + "/acc";

        temp = applet.getParameter("trk");
        if( params != null && temp == null ) temp = (String)params.get("trk");
        if(temp != null) trackUrl = temp;
        else trackUrl = trackingRoot + "/trk";

        temp = applet.getParameter("red");
        if( params != null && temp == null ) temp = (String)params.get("red");
        if(temp != null) {
            if (temp.compareTo("false") == 0) {
                redirectUrl = null;
            } else {
                redirectUrl = temp;
            }
        }else redirectUrl = trackingRoot + "/red";

        temp = applet.getParameter("clipinfo");
        if( params != null && temp == null ) temp = (String)params.get("clipinfo");

        if(temp != null) {
            if (temp.compareTo("false") == 0) {
                clipInfoBaseUrl = null;
            } else {
                clipInfoBaseUrl = temp;
            }
        }else clipInfoBaseUrl = trackingRoot + "/clipinfo";

        temp = applet.getParameter("menu");
        if( params != null && temp == null ) temp = (String)params.get("menu");

        if(temp != null) {
            menuUrl = temp;
        } else {
            menuUrl = null;
        }

        temp = applet.getParameter("mono");
        if( params != null && temp == null ) temp = (String)params.get("mono") ;
        if(temp != null) playlist.setRepeat(temp.toLowerCase().equals("true"));

        temp = applet.getParameter("strm");
        if( params != null && temp == null ) temp = (String)params.get("strm");
        if(temp != null) streamName = temp;

        if ( (modeFlags & 2) != 0 )
            System.out.println("strm = " + streamName);


        temp = applet.getParameter("usingProxy") ;
        if (params != null) {
            if(temp == null) {
                temp = (String)params.get("usingProxy");
            }
        }
        if (temp != null) {
            temp = temp.toLowerCase();
            // Matched case-insensitively, so "TRUE" counts; any other text, or no value, means
            // false.
            this.usingProxy = (temp.compareTo("true") == 0);
        } else {
            this.usingProxy = false;
        }

        temp = applet.getParameter("Java1ProxyLink") ;
        if (params !=null) {
              if(temp == null) {
                  temp = (String)params.get("Java1ProxyLink");
              }
        }

        if(temp != null) this.proxyLink = temp;

        if( this.proxyLink.indexOf("http://") != 0 )
          this.proxyLink = this.baseUrl + this.proxyLink;

        if ( (modeFlags & 2) != 0 )
            System.out.println("Java1ProxyLink = " + this.proxyLink);

        temp = applet.getParameter("colordepth");
        if( params != null && temp == null ) temp = (String)params.get("colordepth");
        if( temp != null )
        {
            // Only 16 and 32 are kept; any other number becomes 32. This is read before "vbufsize"
            // because the rounding below depends on it.
            colorDepth = Integer.parseInt(temp);
            if( colorDepth != 16 && colorDepth != 32 ) colorDepth = 32;
        }

        temp = applet.getParameter("vbufsize");
        if( params != null && temp == null ) temp = (String)params.get("vbufsize");
        if( temp != null )
        {
            videoBufferSize = Integer.parseInt(temp);
            // With 16-bit colour, an odd buffer size is raised by one, so 31 becomes 32.
            if( colorDepth == 16 && videoBufferSize % 2 != 0 )
              videoBufferSize++;
        }

        temp = applet.getParameter("bps");
        if(temp != null) playlist.setBitsPerSecond( Integer.parseInt(temp) );
        temp = applet.getParameter("streamid");
        if(temp != null) playlist.setLevel( Integer.parseInt(temp) );

        temp = applet.getParameter("starttime");
        // Parsed by parseTime, so "00:01:30.5" gives 90500 ms.
        if(temp != null) startTime = parseTime(temp);

        temp = applet.getParameter("startchapname");
        if(temp != null) startChapterName = temp;

        temp = applet.getParameter("skipinterval");
        if(temp != null) skipInterval = Integer.parseInt(temp);

        return true;
    }

    private void loadConfig(String urlText)
    {
        // Reads key=value lines from the config URL. Lines that are blank, start with "#" or have
        // no "=" are skipped. Text is split at the first "=" and trimmed. "key" lines accumulate
        // in keys, and any other name overwrites an earlier value in params. Any failure is
        // ignored, keeping what was read so far.
        URL url;
        URLConnection conn;
        BufferedReader in = null;
        String s;
        int i;

        try {
            url = new URL(urlText);
            conn = url.openConnection();
            conn.setUseCaches(true);
            // getInputStream is retried up to three times, but only for NullPointerException; the
            // third one, and every other exception, ends in the outer catch.
            for(int j=0;j<3;j++){
                try{
                    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    break;
                } catch(NullPointerException npe) {
                    if(j==2) throw npe;
                }
            }

            String pExpr = null;
            while( (s = in.readLine()) != null )
            {
                if( s.length() > 0 && s.substring(0,1).compareTo("#") != 0 && s.indexOf("=") >= 0 )
                {
                    i = s.indexOf("=");
                    pExpr = s.substring(0, i).trim();
                    if( pExpr.compareTo("key") == 0 )
                        keys.addElement( s.substring(i+1).trim() );
                    else
                        params.put( pExpr, s.substring(i+1).trim() );
                }
            }
            in.close();
        }
        catch(Exception e){ }
    }

    public String encodeWithAlphabet(byte[] stream, String alphabet, String padding)
    {
        // Base64-style encoding with a caller-supplied 64-character alphabet and padding string.
        String resultStr = "";

        int pad = stream.length % 3;
        // Input is processed in groups of three bytes, and a short final group is filled with zero
        // bytes: 4 input bytes give maxLength 6 and two groups.
        int maxLength = (pad > 0) ? (stream.length - pad + 3) : stream.length;

        for(int i = 0; i < maxLength; i += 3)
        {
            int buff = 0;
            for(int j = 0; j < 3; j++)
            {
                // Negative bytes are lifted to 0..255, then each group packs into 24 bits and
                // yields four 6-bit indexes, highest bits first.
                int r = ((i + j) >= stream.length) ? 0 : stream[i + j];
                if(r < 0) r += 256;
                buff = (buff << 8) | r;
            }
            for(int j = 18; j >= 0; j -= 6)
                resultStr += alphabet.charAt((buff >> j) & 63);
        }
        // The tail that came only from filler bytes is swapped for padding. With 4 input bytes,
        // pad is 1: 8 chars are cut to 6 and padding.substring(1) adds two characters. With 5
        // bytes, pad is 2: one character is replaced.
        if(pad != 0)
          resultStr = resultStr.substring(0, resultStr.length() - 3 + pad)
                    + padding.substring(pad);
        return resultStr;
    }

    public String computeKeyHash(byte[] stream, int step)
    {
        // Runs step rounds of a nibble shift followed by encoding with this alphabet. A step of 0
        // returns null.
        String alphabet = "Pe2FEpLDhdBWUswGK+Tg14yZql5kMft8Ym0aibzn9Qv/6oSNVOxAHjCR73cJuIrX";
        String padding = "===";

        byte[] shiftedStream;
        String resultStr = null;

        for(int h = 0; h < step; h++)
        {
            shiftedStream = new byte[stream.length];
            for(int i = 0 ; i < stream.length; i++) {
                // Each byte is shifted left four bits and ORed with the next byte shifted right
                // four bits, the last byte wrapping to the first. For non-negative bytes, as in
                // every round after the first, this moves the whole array left by one nibble.
                if (i != stream.length - 1) shiftedStream[i] = (byte)((stream[i] << 4) | (stream[i + 1] >> 4));
                else shiftedStream[i] = (byte)((stream[i] << 4) | (stream[0] >> 4));
            }
            resultStr = encodeWithAlphabet(shiftedStream, alphabet, padding);
            // Each round feeds the ASCII bytes of its output into the next and grows the length by
            // about 4/3: a 9-byte input gives 12, 16, 24 and then 32 characters over four rounds.
            stream = resultStr.getBytes();
        }
        return resultStr;
    }

    // Milliseconds of a time written hh:mm:ss.t (in the starttime param, .ctl and meta files)
    static long parseTime(String time)
    {
        // Fixed character positions: "01:02:03.4" gives 3600000 + 120000 + 3000 + 400 = 3723400.
        // Only one tenths digit is read, and a shorter string throws.
        return 3600 * 1000 * Integer.parseInt(time.substring(0,2)) +
               60 * 1000 * Integer.parseInt(time.substring(3,5)) +
               1000 * Integer.parseInt(time.substring(6,8)) +
               Integer.parseInt(time.substring(9,10)) * 100;
    }

    private void loadTrackFile()
    {
        URL url;
        URLConnection conn;
        BufferedReader in = null;
        String s;

        try {
            // Builds linkTable from the clip's control file. Each line other than blanks and "#"
            // comments reads "type start end text". Types i, u, l and s map to the four
            // SearchIndex kinds, and other types are skipped. Entries are keyed by the current
            // clip name.
            linkTable = new SearchIndex();

            url = new URL(playlist.getControlUrl());
            conn = url.openConnection();
            conn.setUseCaches(true);
            for(int j=0;j<3;j++){
                try{
                    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    break;
                } catch(NullPointerException npe) {
                    if(j==2) throw npe;
                }
            }
            while( (s = in.readLine()) != null )
            {
                s = s.trim();
                if( (s.indexOf("#") != 0) && (s.length() != 0)) {
                    try
                    {
                        StringTokenizer stoken = new StringTokenizer(s, " ");
                        String type = stoken.nextElement().toString();
                        int itype = -1;
                        if( type.compareTo("i") == 0 )
                            itype = SearchIndex.KIND_MAIN;
                        else if( type.compareTo("u") == 0 )
                            itype = SearchIndex.KIND_TIMED_LINK;
                        else if( type.compareTo("l") == 0 )
                            itype = SearchIndex.KIND_CLICK_LINK;
                        else if( type.compareTo("s") == 0 )
                            itype = SearchIndex.KIND_STOP_LINK;

                        if( itype >= 0 )
                        {
                            String time1 = stoken.nextElement().toString();
                            long i = parseTime(time1);
                            time1 = stoken.nextElement().toString();
                            long j = parseTime(time1);

                            // Only the fourth space-separated token is kept, so the stored text
                            // cannot contain spaces; its "&&" fields are split later by openLink
                            // and updateDisplayText.
                            time1 = stoken.nextElement().toString();
                            linkTable.addEntry( itype, playlist.getCurrentName(), i, j, time1);
                        }
                    }
                    catch(NoSuchElementException nsee)
                    {
                        // A line with too few tokens drops the table. Any exception that reaches
                        // the outer catch also leaves linkTable null.
                        linkTable = null;
                    }
                }
            }
            in.close();
        }
        catch(Exception e){
            linkTable = null;
        }
    }

    public String getCurrentUrl()
    {
        return playlist.getCurrentName();
    }

    public void openLink(int i)
    {
        String url;

        // Does nothing when clicks are disabled or no entry of kind i covers the current playTime.
        if(!clickEnabled) return;

        url = null;

        clipIndex = i;
        if( linkTable != null )
        {
            url = linkTable.lookup(clipIndex, playTime, playlist.getCurrentName());

            if( url != null )
            {
                try
                {
                    // The entry holds "...&&label&&url": "x&&Shop&&/s.html" gives label "Shop" and
                    // URL baseUrl + "/s.html". A URL that already contains "://" is used as it is.
                    String temp = url.substring(url.indexOf("&&") + 2);
                    int start = temp.indexOf("&&");

                    linkLabel = temp.substring(0, start);
                    linkUrl = temp.substring(start + 2);
                    if(linkUrl.indexOf("://") < 0 ) linkUrl = baseUrl + linkUrl;

                    applet.tracker.openTrackingLink(linkUrl, linkLabel, clipIndex);
                }
                catch(Exception e){ }
            }
        }
    }

    public boolean isLinkAvailable(int i)
    {
      return linkTable != null && linkTable.hasEntries(i);
    }

    public void setMuted(boolean f)
    {
      // The flag is kept even when no audio output is open, and startPlayback applies it to the
      // next output it creates.
      this.muted = f;
      if( this.audioOutput != null && this.audioOutput.isOpen() )
        this.audioOutput.setMuted(this.muted);
    }

    public boolean isMuted(){
      // Reports false whenever there is no audio output, as after stopPlayback, whatever the
      // stored flag says.
      if( this.audioOutput == null )
        return false;
      return this.muted;
    }

    public boolean isClockPaused(){
      return this.playbackClock.isPaused();
    }

    public boolean isBuffering()
    {
        return this.buffering;
    }

    public boolean isAuthorized(int i)
    {
        int j;
        String s = "";

        String key = null;
        // Decides whether code i is accepted for this page. A local file codebase accepts code 0,
        // or a four-digit code whose hash matches a key. Other codebases accept a listed domain,
        // code 0 on local or private hosts, a four-digit key with a warning, or a key derived from
        // the host.
        s += "" + i;

        if( baseUrl.toLowerCase().indexOf("file:") == 0 )
        {
            if( s.compareTo("0") == 0 )
                return true;
            if( s.length() != 4 )
                return false;
            // The key text starts with check digit j = (3 * digit sum) % 10, followed by each
            // digit with j after it. 1234 gives sum 10, j 0 and "010203040", which four hash
            // rounds turn into 32 characters.
            j = 0;
            for(int k = 0; k < 4; k++)
                j += Integer.parseInt(s.substring(k, k+1)) * 3;

            j %= 10;
            String keyText = "" + j;
            for(int k = 0; k < 4; k++)
                keyText += s.substring(k, k+1) + j;

            if( keys.size() == 0 )
                return false;

            for(int k = 0; k < keys.size(); k++)
            {
                String storedKey = keys.elementAt(k).toString();
                key = computeKeyHash(keyText.getBytes(), 4);
                if( key.compareTo(storedKey) == 0 )
                    return true;
            }

            return false;
        }

        String host = applet.getCodeBase().getHost().toLowerCase();
        int k = 0;

        for(k = 0; k < AppInfo.domainSuffixes.length; k++)
        {
            if( host.indexOf(AppInfo.domainSuffixes[k]) >= 0 )
                return true;
        }
        // For code 0, "localhost", the loopback address and the usual private-network prefixes are
        // accepted; a host that is not a dotted number fails parsing and falls through.
        if( Integer.parseInt(i + "") == 0 )
        {
            if( host.equalsIgnoreCase("localhost") )
                return true;

            String temp2 = host;
            int octets[] = new int[4];
            try
            {
                for(k = 0; k < 3; k++)
                {
                    int dot = temp2.indexOf(".");
                    octets[k] = Integer.parseInt(temp2.substring(0, dot));
                    temp2 = temp2.substring(dot + 1);
                }

                octets[3] = Integer.parseInt(temp2);
                if( (octets[0] == 127 && octets[1] == 0 && octets[2] == 0 && octets[3] == 1) ||
                    (octets[0] == 10) ||
                    (octets[0] == 172 && octets[1] == 16) ||
                    (octets[0] == 192 && octets[1] == 168) )
                    return true;
            }
            catch(Exception ex){ }
        }
        if( s.length() == 4 )
        {
            j = 0;
            for(k = 0; k < 4; k++)
                j += Integer.parseInt(s.substring(k, k+1)) * 3;

            j %= 10;
            String keyText = "" + j;
            for(k = 0; k < 4; k++)
                keyText += s.substring(k, k+1) + j;

            if( keys.size() == 0 )
                return false;

            for(k = 0; k < keys.size(); k++)
            {
                String storedKey = keys.elementAt(k).toString();
                if( computeKeyHash(keyText.getBytes(), 4).compareTo(storedKey) == 0 )
                {
                    System.out.println("Warning: You shouldn't use this key.");
                    return true;
                }
            }
        }
        try
        {
            byte hostBytes[] = new byte[9];
            int sum = 0;

            // The host is consumed octet by octet; on failure the rest is hashed below.
            for(k = 0; k < 4; k++)
            {
                int dot = host.indexOf(".");
                // Each octet is stored at an odd index, and the check digit is 3 * (octet sum) %
                // 10. A host with no dot left uses its whole remainder, and a name that does not
                // parse jumps to the catch.
                hostBytes[2 * k + 1] = (byte)(Integer.parseInt(host.substring(0, (dot < 0) ? host.length() : dot)));
                host = host.substring(host.indexOf(".") + 1);
                int octet = hostBytes[2 * k + 1];
                if( octet < 0 )
                    octet += 256;
                sum += 3 * octet;
            }

            int check = sum % 10;
            // Even positions hold the check digit.
            for(k = 0; k < 9; k++){
                // k advances twice per pass, so indexes 0, 2, 4, 6 and 8 get the check digit.
                // Octets 1, 2, 3 and 4 give sum 30, check 0 and bytes {0,1,0,2,0,3,0,4,0}.
                k += 1;
                hostBytes[k-1] = (byte)check;
            }

            key = computeKeyHash(hostBytes, 4);
        }
        catch(Exception ex)
        {
            k = 0;
            // For a non-numeric host, single rounds are applied to the text until the result
            // reaches 32 characters or four rounds have run: a 12-character seed goes 16, 24, 32
            // and stops after three.
            String seed = host;
            do
            {
                if( k >= 4 )
                    break;
                k++;
                key = computeKeyHash(seed.getBytes(), 1);
                if( key.length() < 32 )
                    seed = key;
                else
                    break;
            } while(true);
        }
        // With no stored keys or no derived key, the result is false.
        if( keys.size() != 0 && key != null )
        {
            for(k = 0; k < keys.size(); k++)
            {
                String storedKey = keys.elementAt(k).toString();
                if( key.compareTo(storedKey) == 0 )
                    return true;
            }
            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Pauses audio and the clock while the stream and audio buffers fill,
     * then resumes playback, or waits on the throttle when autoplay is off.
     *
     * @param chunkPos     the frame that must be available before continuing
     */
    void waitForBuffer(int chunkPos)
    {
        int pos;
        int i, count, delay;

        // The clock and audio are paused first so that position does not advance while data is
        // missing; buffering also makes start, stop and toggle requests return early.
        if( audioOutput != null )
            audioOutput.pause();
        playbackClock.setPaused(true);
        buffering = true;
        frameBuffer.disableSkipMode();

        try
        {
            pos = -1;
            delay = 1;
            count = 0;
            do
            {
                // The loop ends when the video bytes reach bufferMin, the audio fill reaches
                // bufferAhead (when syncing), and, while playing, frame chunkPos is decoded or
                // decoding is done. It also ends after 100 polls of 100 ms or at end of stream.
                if( videoStream.available() >= bufferMin &&
                    (!useAudioSync || audioOutput.getBufferSize() - audioOutput.getAvailable() >= bufferAhead) &&
                    (playState != 1 || (frameBuffer.isAvailable(chunkPos) || frameBuffer.isDone())) )
                    break;

                if(++count >= 100) break;

                i = videoStream.available();
                // Once the needed frame exists, one poll with no change in readable video bytes
                // also ends the wait; pos starts at -1 so the first poll never matches.
                if( frameBuffer.isAvailable(chunkPos) )
                {
                    if(pos == i)
                    {
                        delay--;
                        if(delay == 0) break;
                    }
                    else
                        delay = 1;

                    pos = i;
                }

                int wmin = bufferMin;

                if( useAudioSync )
                {
                    i += audioOutput.getBufferSize() - audioOutput.getAvailable();
                    wmin = bufferAhead;
                }

                int percent = 100 * i / wmin;
                if(percent > 100) percent = 100;
                Thread.sleep(100);

            }
            while( !endOfStream );
        }
        catch(Exception exception){ }

        frameBuffer.enableSkipMode();
        buffering = false;
        // Without autoplay, the clock and audio stay paused and the thread blocks on the throttle
        // after a repaint; with autoplay, both resume at once.
        if( !autoPlay )
        {
            synchronized( Throttle.instance )
            {
                if( applet != null )
                {
                    Throttle.instance.paused = true;
                    applet.repaint();
                    Throttle.waitIfPaused();
                }
            }
        }
        else
        {
            if( audioOutput != null )
                audioOutput.resume();
            playbackClock.setPaused(false);
        }
    }

    private synchronized void togglePlayPause()
    {
        // Ignored while another start, stop, pause or buffer wait is in progress, or when stopped.
        if( starting || stopping || pausing || buffering ) return;

        if( playState <= 0 ) return;
        synchronized( lock )
        {
            pausing = true;

            // State 1 pauses to 3, firing PLAY_STATE 3 and the pause callback once started. State
            // 2 is the first play of a held clip: it fires the start callback once, then the
            // clip-start callback, with no event. Any other state resumes to 1 with PLAY_STATE 1
            // and the resume callback.
            if( playState == 1 )
            {
                if( audioOutput != null )
                    audioOutput.pause();
                playbackClock.setPaused(true);
                playState = 3;

                broadcaster.fireEvent(new ReaderEvent(this, ReaderEvent.PLAY_STATE, 3L, null));
                if( callbackState > 1 && callbacks[3] != null )
                  applet.callMethod(callbacks[3]);
            }
            else if( playState == 2 )
            {
                autoPlay = true;
                if( audioOutput != null )
                    audioOutput.resume();
                playbackClock.setPaused(false);
                playState = 1;
                if( callbackState == 1 ) {
                    callbackState = 2;
                    if( callbacks[1] != null )
                      applet.callMethod(callbacks[1]);
                }
                if( callbacks[2] != null )
                  applet.callMethod(callbacks[2]);
            }
            else
            {
                autoPlay = true;
                if( audioOutput != null )
                    audioOutput.resume();
                playbackClock.setPaused(false);
                playState = 1;

                broadcaster.fireEvent(new ReaderEvent(this, ReaderEvent.PLAY_STATE, 1L, null));
                if( callbacks[4] != null )
                  applet.callMethod(callbacks[4]);
            }
            pausing = false;
        }
    }

    public void stopPlayback()
    {
        // Same guards as togglePlayPause. Tear-down order under lock: controls are locked,
        // endOfStream is set so buffer waits end, the clock stops, streams and decoders close, the
        // frame queue and audio output are released, and the loader stops. A stop link is opened
        // before playState returns to 0.
        if( starting || stopping || pausing || buffering ) return;

        if( playState <= 0 ) return;
        synchronized( lock )
        {
            stopping = true;
      broadcaster.fireEvent( new ReaderEvent(this, ReaderEvent.LOCK_CONTROL) );
      if( callbackState == 2 && callbacks[5] != null ) applet.callMethod(callbacks[5]);


            if( audioOutput != null && playbackClock.isPaused() ){
                audioOutput.pause();
            }

            if( trackingEnabled ) {
                // Tracking receives the clock position divided by 1000.
                applet.getTracking().addBytes((int)(playbackClock.getPosition()/1000L));
                applet.getTracking().updateElapsed();
                applet.getTracking().sendInfo();
            }

            endOfStream = true;
            playbackClock.stop();
            try{ videoStream.close(); }
            catch(Exception e){ }
            try{ if( audioDecoder != null )    audioDecoder.stop();
                 if( audioStream != null )    audioStream.close();
          } catch(Exception e){ }
            try{
                playbackClock.stop();
                frameBuffer.release();
                if( audioOutput != null )
                {
                    audioOutput.pause();
                    audioOutput.release();
                    // audioOutput is cleared here, so a later startPlayback creates a new output
                    // and isMuted reports false until then.
                    audioOutput = null;
                }
            }
            catch(Exception e){ }
            try{    videoReader.stop(); }
            catch(Exception e){ }

            streamConnection.stop();

            broadcaster.fireEvent(new ReaderEvent(this, ReaderEvent.LOCK_CONTROL));
            stopping = false;
            broadcaster.fireEvent(new ReaderEvent(this, ReaderEvent.STATE_CHANGED));
            if( isLinkAvailable(SearchIndex.KIND_STOP_LINK) ) openLink(SearchIndex.KIND_STOP_LINK);
            playState = 0;
            broadcaster.fireEvent(new ReaderEvent(this, ReaderEvent.STATE_CHANGED));
        }
    }

    public void pausePlayback()
    {
        // Only the first request per playback is taken; run clears paused when its loop ends.
        // Muting silences audio at once, and clearing playing makes run leave its loop on its next
        // check.
        if( paused || stopping ) return;
        paused = true;

        if( audioOutput != null && audioOutput.isOpen() )
          audioOutput.setMuted(true);

        playing = false;
    }

    private void startPlayback(long seekStartLocation, long seekEndLocation)
    {
        // In state 2 this is a first play request: togglePlayPause moves to 1 and the state check
        // below returns. Only a stopped player (0) goes on to open the stream.
        if( starting || stopping || pausing || buffering ) return;

        if( playState == 2 ) togglePlayPause();

        if( playState < 0 ) return;
        if( playState == 1 ) return;
        if( playState == 3 ) return;

        starting = true;
        seekTarget = seekEndLocation;
        synchronized( lock )
        {
      broadcaster.fireEvent( new ReaderEvent(this, ReaderEvent.CLIP_START, playlist.getCurrentIndex() + 1, null) );
      // The audio output class depends on java.version: FAP0 when it is unknown, FAP2 for 1.2 to
      // 1.4, and FAP1 otherwise.
      if( javaVersion == null )
                audioOutput = (MediaPlayer)ObjectFactory.createInstance("jp.zalrirex.player.FAP0SourceLine");
            else if( javaVersion.indexOf("1.2") == 0 ||
                     javaVersion.indexOf("1.3") == 0 ||
                     javaVersion.indexOf("1.4") == 0 )
                audioOutput = (MediaPlayer)ObjectFactory.createInstance("jp.zalrirex.player.FAP2SourceLine");
            else
                audioOutput = (MediaPlayer)ObjectFactory.createInstance("jp.zalrirex.player.FAP1SourceLine");

            char chars[] = new char[2];
            chars[0] = Playlist.MARKER_W;
            chars[1] = Playlist.MARKER_V;

            playlist.setSupportedChars(chars);

            // Clearing the image source makes renderFrameAt build a new one sized for this clip's
            // frames.
            imageSource = null;
            System.gc();
            if( trackingEnabled ) applet.getTracking().beginSegment();
            // Links come from the control file only without a meta URL and with controls enabled.
            // The meta file is loaded only while no clip list exists, and a clip list, when
            // present, replaces linkTable with this clip's entries.
            if( metaUrl == null && controlsEnabled )
              loadTrackFile();
            if( (metaUrl != null) && applet.clipList == null )
              applet.loadMetaFile(metaUrl);
            if( applet.clipList != null ){
              linkTable = applet.clipList.filterByKey( playlist.getCurrentName() );
            }

            try{
                streamConnection = new VideoStreamLoader(applet, broadcaster, seekStartLocation, seekEndLocation);

            }
            catch(StreamException e){
                // Each failure to open the stream prints a code and clears starting, leaving
                // playState at 0 with no thread started.
                System.out.println("ERROR-911: Bad Stream - Invalid Version");
                starting =  false;
                return;
            }
            catch (ConnectException ce){
                System.err.println("ERROR-912: Cannot access the server");
                starting = false;
                return;
            }
            catch (IOException ioe){
                System.err.println("ERROR-913: Stream file not found");
                starting = false;
                return;
            }
            catch(Exception ex) {
                starting =  false;
                return;
            }

            VideoIndex vi = streamInfo;

            String s = playlist.getCurrentName();

            // Builds a log line such as "name(2) -> 300Kbps, 15.0fps" from a version of 20005 and
            // frameRate 15000; versions of 10000 or more are shown divided by 10000.
            s += "(";
            int version = vi.getVersion();
            if ( version >= 10000 )
                s += ( version / 10000 );
            else
                s += version;
            s += ")";

            s += " -> ";

            detectedKbps = vi.getBandwidthKbps();
            usedKbps = vi.getKbps();
            s += usedKbps + "Kbps, ";

            durationMs = vi.getDuration();
            // The duration event is sent only for a fresh start, not for a seek.
            if ( seekStartLocation < 0 )
                broadcaster.fireEvent(new ReaderEvent(this, ReaderEvent.DURATION, this.durationMs, null));
            bufferFrames = vi.getLowPrerollSeconds();
            // Below 50 kbps of detected bandwidth, the smaller low audio and video buffer sizes
            // from the index are used.
            bufferAhead =  detectedKbps < 50 ? vi.getLowAudioBufferSize() : vi.getAudioBufferSize();
            endPosition = vi.getFrameCount();
            bufferMin = detectedKbps < 50 ? vi.getLowVideoBufferSize() : vi.getVideoBufferSize();

            try {
                frameRate = vi.getFrameRate();

                // A zero rate would be divided by in run and renderFrameAt, so the start is
                // abandoned here.
                if( frameRate == 0 )
                {
                    System.err.println("ERROR-917: Invalid FPS Parameter");
                    starting = false;
                    return;
                }
                s += frameRate / 1000;

                s += ".";
                s += (frameRate - (frameRate / 1000) * 1000);

                s += "fps";

          System.out.println(s);
                videoStream = streamConnection.getVideoStream();
            }
            catch(Exception e){
                try{
                    videoStream.close();
                }
                catch(Exception closeError){ }
                videoStream = null;
            }
            broadcaster.fireEvent(new ReaderEvent(this, ReaderEvent.FRAME_RATE, frameRate, null));
            if( videoStream == null ){
                starting = false;
                return;
            }
            // endOfStream is cleared before the reader and loader start so that an early
            // END_OF_STREAM event is not wiped out later.
            endOfStream = false;
            frameBuffer.allocateFrames();
            videoReader = new StreamDecoder();
      videoReader.setSource(videoStream, broadcaster);
            broadcaster.addListener(videoReader);

            streamConnection.start();
            videoReader.start();

            try {
                audioStream = streamConnection.getAudioStream();
                if( audioStream == null )
                {
                    starting = false;
                    return;
                }
                audioDecoder = null;
                switch( vi.getAudioType() )
                {
                case 1:
                    audioDecoder = (StreamLoader)ObjectFactory.createInstance("jp.zalrirex.fa1.FA1Decoder");
                    break;
                case 2:
                    audioDecoder = (StreamLoader)ObjectFactory.createInstance("jp.zalrirex.fa2.FA2Decoder");
                    break;
                default:
                    audioDecoder = null;
                }
                if( audioDecoder != null )
                {
                    audioDecoder.load(audioStream, audioOutput, vi.getAudioBufferSize());
                    audioDecoder.start();
                }
                else
                {
                    System.err.println("ERROR-920: Unsupported audio type.");
                    // nothing plays the sound: let the loader hand it on, so the picture goes on
                    final InputStream unplayed = audioStream;
                    // With no decoder, a thread reads the audio stream to its end so that the
                    // loader can keep supplying video.
                    new Thread()
                    {
                        public void run()
                        {
                            try{ unplayed.skip(Long.MAX_VALUE); }
                            catch(IOException e){ }
                        }
                    }.start();
                }

                if( audioDecoder != null ) audioDecoder.isLoaded();

                if( audioOutput != null )
                    audioOutput.setMuted(muted);
            }
            catch(Exception ex){ }

            // With audio sync the clock follows the audio output; otherwise it runs by itself.
            if( useAudioSync ) {
                playbackClock.start(audioOutput);
            } else {
                playbackClock.start(null);
            }

            // Buffers the preroll as a frame count, capped one below the queue size: 3 s at
            // frameRate 15000 is 45 frames, so a 30-frame queue waits for frame 29.
            this.waitForBuffer( (bufferFrames * frameRate  / 1000) < (videoBufferSize - 1) ?
                               (bufferFrames * frameRate  / 1000) : (videoBufferSize - 1));

            if( this.callbackState == 0 ) {
                this.callbackState = 1;
                if( this.callbacks[0] != null ) applet.callMethod(this.callbacks[0]);
            }
            try
            {
                // playing and playState are set before the thread starts, since run's loop needs
                // both to enter.
                playing = true;
                playState = 1;
                playerThread = new Thread(this);
                playerThread.setPriority(8);
                playerThread.start();
            }
            catch(Exception ex){ }

            applet.initialized = false;

            starting = false;

      broadcaster.fireEvent(new ReaderEvent(this, ReaderEvent.STATE_CHANGED));
        }
        // Without autoplay, playback pauses and is then marked 2, so the next toggle fires the
        // start callbacks. With pauseOnStart, a fresh start pauses the same way, except on the
        // very first clip of the first play.
        if( !autoPlay )
        {
            togglePlayPause();
            playState = 2;
        }
        else
        {
            if( pauseOnStart && seekStartLocation < 0L && (playlist.getCurrentIndex() > 0 || playlist.isCycling() && !firstPlay))
            {
                togglePlayPause();
                playState = 2;
            }
            if( this.callbackState == 1 ) {
                this.callbackState = 2;
                if( this.callbacks[1] != null ) applet.callMethod(this.callbacks[1]);
            }
            if( this.callbacks[2] != null ) applet.callMethod(this.callbacks[2]);
        }
        broadcaster.fireEvent(new ReaderEvent(this, ReaderEvent.UNLOCK_CONTROL));
        firstPlay = false;
    }

    public void run()
    {
        // Player thread body. The loop reads the clock, works out the frame index and renders when
        // the clock has moved at least one frame past the last rendered frame, polling every 10
        // ms.
        threadActive = true;
        try {
            int i = 0;
            // prepTime is one frame in ms: 1000000 / 15000 = 66.
            long oldtrackingTime = -1, prepTime = 1000000 / frameRate;
            while(playState != 0 && running && playing)
            {
                // Chapter seeks set by receiveEvent only record actions 7 and 8; the loop pauses
                // for them here.
                if (this.pendingAction == 7 || this.pendingAction == 8) {
                    pausePlayback();
                }

                playTime = playbackClock.getPosition();

                // Frame index from ms: frameRate 15000 and playTime 2000 give frame 30.
                i = (int)((frameRate * playTime) / 1000000L);

                // The clip ends at the last frame, past the duration, or when the frame is missing
                // and decoding has finished; the final frame is drawn first.
                if( i >= endPosition || (playTime > durationMs) || (!frameBuffer.isAvailable(i) && frameBuffer.isDone())) {
                    i = endPosition;
                    playTime = durationMs;
                    renderFrameAt(playTime);
                    applet.drawLastVideo();
                    break;
                }
                if(playTime > oldtrackingTime+prepTime){
                    oldtrackingTime = renderFrameAt(playTime);
                }
                Thread.sleep(10);
            }
        } catch(InterruptedException ie) { }

        if(this.callbacks[6] != null) {
          applet.callMethod(this.callbacks[6]);
        }
        // paused is cleared so that the next playback can be paused, then everything is stopped
        // before the follow-up is chosen.
        paused = false;
        stopPlayback();
        this.callbackState = 3;

        boolean doStop = false ;

        //Handle clip-specific end of playback actions
        if ( (this.pendingAction != 0) && (running) )
        {
            // Each follow-up, other than 8, resets pendingAction to 3 so a clip that ends on its
            // own moves to the next one. doStop marks that a new clip was started, which
            // suppresses the end callback and keeps callbackState at 2.
            if ( this.pendingAction == 3 )
            {
                if( playlist.next() >= 0 )
                {
                    this.callbackState = 2;
                    startPlayback(-1L, -1L);
                    doStop = true;
                }
            }
            else if ( this.pendingAction == 1 )
            {
                this.pendingAction = 3;
                // "Previous" goes back a clip only within the first 3000 ms and when one exists;
                // otherwise the current clip restarts.
                if( playTime <= 3000L && playlist.hasPrevious() ) {
                    if( playlist.previous() >= 0 )
                    {
                        this.callbackState = 2;
                        startPlayback(-1L, -1L);
                        doStop = true;
                    }
                } else {
                    this.callbackState = 2;
                    startPlayback(-1L, -1L);
                    doStop = true;
                }
            }
            else if ( this.pendingAction == 2 )
            {
                this.pendingAction = 3;
                this.callbackState = 2;
                startPlayback(-1L, -1L);
                doStop = true;
            }
            else if (this.pendingAction == 4 )
            {
                this.pendingAction = 3;
                this.callbackState = 2;

                startPlayback(seekPosition, -1L);
            }
            else if (this.pendingAction == 5 )
            {
                this.pendingAction = 3;
                this.callbackState = 2;
                startPlayback(seekPosition, seekTarget);
            }
            else if (this.pendingAction == 6 )
            {
                this.pendingAction = 3;
                if(applet.clipList.previous() != null)
                {
                    this.callbackState = 2;
                    startPlayback(-1L, -1L);
                    doStop = true;
                }
            }
            else if (this.pendingAction == 7 )
            {
                this.pendingAction = 3;
                this.callbackState = 2;
                this.startChapterName = null ;
                startPlayback(seekPosition, seekTarget);
            }
            else if (this.pendingAction == 8 )
            {
                // Restarts the clip with action 7 pending, which this loop turns into a chapter
                // seek on its next run.
                this.pendingAction = 7;
                this.callbackState = 2;
                startPlayback(-1L, -1L);
            }
        }

        //Handle default end of playback actions
        if( doStop == false && this.callbacks[7] != null ) applet.callMethod(this.callbacks[7]);

        // Without a new clip the state returns to 1, so the next start fires the start callback
        // again.
        if( doStop == false ) {
            this.callbackState = 1;
        }

        threadActive = false;
    }

    private long renderFrameAt(long playTime)
        throws InterruptedException
    {
        // Frame index for the given time, as in run, worked out in float.
        int i = (int)((float)frameRate / 1000F * ((float)playTime / 1000.0F));

        VideoFrame videoFrame = null;
        frameBuffer.advanceTo(i - 1);

        // While frame i is not decoded: if the clock runs, buffer up to a queue's worth ahead,
        // capped at endPosition; if paused, sleep up to val. 30 frames at frameRate 15000 give val
        // 2, capped at 10000.
        while(playState != 0 && !frameBuffer.isAvailable(i) && !frameBuffer.isDone()) {
            int val = 1000 * videoBufferSize / frameRate;
            if(val > 10000) val = 10000;
            if(!playbackClock.isPaused()) {
                int tt = i + frameBuffer.capacity - 1;
                if(tt >= endPosition) //Don't want to end up waiting for frames that don't exist.
                    tt = endPosition;
                waitForBuffer(tt);
                continue;
            }
            playbackClock.sleepWhilePaused(val);
        }
        videoFrame = frameBuffer.takeFrame();

        if( videoFrame != null )
        {
            // A frame later than requested is held until its time: frame 33 against 30 waits 3 /
            // frameRate.
            if( videoFrame.timestamp > i )
                playbackClock.sleepWhilePaused((videoFrame.timestamp - i) / frameRate);
            if (applet != null) {
                synchronized (Throttle.instance) {
                    // The first frame builds the image source; animation is off when os.name
                    // contains "win" and the vendor string matches the one tested. A non-animated
                    // MemoryImageSource ignores newPixels, so the source is handed to the applet
                    // again on each frame.
                    if (imageSource == null) {
                        imageSource = new MemoryImageSource(frameBuffer.width, frameBuffer.height, videoFrame.getColorModel(), videoFrame.pixels, 0, frameBuffer.scanWidth);
                        animated = !(osName.toLowerCase().indexOf("win") >= 0 && javaVendor.toLowerCase().indexOf("netscape") >= 0);
                        imageSource.setAnimated(animated);
                        applet.setImageSource(imageSource);
                    } else {
                        imageSource.newPixels(videoFrame.pixels, videoFrame.getColorModel(), 0, frameBuffer.scanWidth);
                        if (!animated) {
                            applet.setImageSource(imageSource);
                        }
                    }
                    broadcaster.fireEvent(new ReaderEvent(this, ReaderEvent.TIME, playTime, null));
                    // The throttle flag is set before drawVideo, and the thread waits on it before
                    // the frame is released.
                    Throttle.instance.paused = true;
                    applet.drawVideo();
                    Throttle.waitIfPaused();
                }
            }

            i = videoFrame.timestamp;
            frameBuffer.releaseFrame(videoFrame);
        }
        // Returns the drawn frame's time in ms, or the requested frame's time when no frame was
        // taken: frame 30 at 15000 gives 2000.
        return ( i * 1000000L / frameRate );
    }

    public void receiveEvent(EventObject eventobject)
    {
        if( !(eventobject instanceof ReaderEvent) ) return;

        ReaderEvent mev = (ReaderEvent)eventobject;

        if( mev.code == ReaderEvent.END_OF_STREAM )
        {
            endOfStream = true;
        }
        else if( mev.code == ReaderEvent.START )
        {
            startPlayback(-1L, -1L);
        }
        else if( mev.code == ReaderEvent.TOGGLE_PAUSE )
        {
            togglePlayPause();
        }
        else if( mev.code == ReaderEvent.PAUSE )
        {
            pausePlayback();
        }
        else if( mev.code == ReaderEvent.PREVIOUS )
        {
          // When stopped, "previous" starts playback. In random mode or without a clip list it
          // queues action 1, briefly muting and leaving the user pause so run can wind down.
          if(playState == 0) startPlayback(-1L, -1L);
          else {
            if((playlist.isRandom()) || applet.clipList == null) {
              pendingAction = 1 ;
              boolean wasMuted = isMuted() ;
              setMuted( true ) ;
              if (playState == 3) togglePlayPause();
              pausePlayback();
              setMuted( wasMuted ) ;
            } else {
              // With a clip list, the previous chapter offset is used: 0 or more seeks there
              // (action 5), and -2 moves to the previous meta clip (action 6).
              seekTarget = applet.clipList.previousOffset(mev.timestamp);
              if(seekTarget >= 0) {
                pendingAction = 5;
                pausePlayback();
                seekPosition = resolveTimestamp(seekTarget);
              } else if (seekTarget == -2) {
                pendingAction = 6;
                pausePlayback();
              }
            }
          }
        }
        else if( mev.code == ReaderEvent.NEXT )
        {
            if((playlist.isRandom()) || applet.clipList == null) {
              System.out.println( "2" ) ;
              pendingAction = 3 ;
              boolean wasMuted = isMuted() ;
              setMuted( true ) ;
              if (playState == 3) togglePlayPause();
              pausePlayback();
              setMuted( wasMuted ) ;
            } else {
              // A positive next-chapter offset seeks there. Zero means no later chapter, so the
              // next clip is queued (action 3). Negative offsets are ignored.
              seekTarget = applet.clipList.nextOffset(mev.timestamp);
              if( seekTarget > 0 )
              {
                pendingAction = 5;
                pausePlayback();
                seekPosition = resolveTimestamp(seekTarget);
              } else if( seekTarget == 0 ) {
                pendingAction = 3;
                pausePlayback();
                System.out.println( "1" ) ;
              }
            }
        }
        else if( mev.code == ReaderEvent.SEEK )
        {
            pendingAction = 4;
            pausePlayback();
            // The event timestamp is used as the start location without resolveTimestamp.
            seekPosition = mev.timestamp;
        }
        else if( mev.code == ReaderEvent.CLOCK_OFFSET )
        {
            playbackClock.setOffset(mev.timestamp);
        }
        else if( mev.code == ReaderEvent.MUTE )
        {
            setMuted( !isMuted() );
        }
        // Chapter range: seek once to the start chapter.
        else if ( mev.code == ReaderEvent.DECODER_STARTED )
        {
            // When the decoder starts, a one-shot seek is set up: to the start chapter's offset
            // when it is above 0 and play is not random, or else to the starttime parameter when
            // VideoApplet.enabled.
            String chapter = startChapterName;
            if ( chapter != null && applet.clipList != null )
            {
                startTime = applet.clipList.offsetOf( chapter );
                if( !playlist.isRandom() && allowChapterSeek == true )
                {
                    allowChapterSeek = false;
                    if( startTime > 0L )
                    {
                        seekTarget = startTime ;
                        pendingAction = 7 ;
                        seekPosition = resolveTimestamp(startTime);
                    }
                }
            }
            // No start chapter: seek once to the "starttime" param.
            else if ( allowChapterSeek == true && startTime > 0L && VideoApplet.enabled )
            {
                allowChapterSeek = false;
                seekTarget = startTime ;
                pendingAction = 7 ;
                seekPosition = resolveTimestamp(startTime);
            }
        }
        // Seek to the start chapter of the current clip.
        else if ( mev.code == ReaderEvent.SEEK_CHAPTER )
        {
            // Unlike the automatic seek, this accepts a start time of 0 and does not use
            // allowChapterSeek.
            if ( startChapterName != null && applet.clipList != null )
                startTime = applet.clipList.offsetOf( startChapterName );
            if( startTime >= 0L )
            {
                seekTarget = startTime ;
                pendingAction = 7 ;
                seekPosition = resolveTimestamp(startTime);
            }
        }
    }


    public StreamPlayer(VideoApplet va, EventBroadcaster mb)
    {
        // Defaults are set first and overridden by readParameters. baseUrl and the OS properties
        // must be set before that call, which reads them. The frame queue is created after it so
        // that vbufsize and colordepth apply.
        usedKbps = 1000000;
        detectedKbps = 1000000;
        lock = new Object();
        outputMode = "v";
        useAudioSync = true;
        videoBufferSize = 30;
        colorDepth = 32;
        width = 160;
        height = 130;
        category = "system";
        clipId = "error001";
        accountLabel = "NA";
        clipGroup = "1";
        reserved = null;
        frameTarget = "_blank";
        controlBarPosition = "bottom";
        autoPlay = true;
        controlBarVisible = true;
        helpUrl = "http://www.mediaplay.example/help/";
        linkTarget = "_blank";
        textColor = Color.black;
        backColor = Color.white;
        linkColor = Color.blue;
        clickEnabled = true;
        firstPlay = true;
        frameRate = 10;
        dataRoot = "";
        clipIndex = -1;

        callbackState = 0;

        System.out.println("mediaplay v3.8.0.41for Blogger");
        System.out.println("Copyright 2000-2004, mediaplay Corp. All rights reserved.");

        pendingAction = 3;

        running = false;
        trackingEnabled = true;

        playTime = 0L;

        linkTable = null;

        statusText = null;
        params = null;

        modeFlags = 0 ;

        trackingRoot = "/liveMail/servlet";
        accountUrl = "/acc";
        trackUrl = "/trk";
        redirectUrl = "/red";
        clipInfoBaseUrl = "/clipinfo";
        menuUrl = null;

        this.callbackState = 0;
        seekTarget = -1;
        startClip = 0;
        startTime = 0;
        allowChapterSeek = true;

        startChapterName = null;

        skipInterval = 15000; //15 seconds

        streamName = null;

        this.usingProxy = false;
        this.proxyLink = "/liveMail/faq.html#java1proxy";

        random = new Random();

        sessionId = random.nextInt();
        if (this.sessionId < 0) this.sessionId *= -1;

        applet = va;
        broadcaster = mb;
        osName = System.getProperty("os.name");
        osArch = System.getProperty("os.arch");
        osVersion = System.getProperty("os.version");
        javaVersion = System.getProperty("java.version");
        javaVendor = System.getProperty("java.vendor");

        // Callback method names, indexed by playback event.
        callbacks = new String[8];
        for (int i = 0; i < callbacks.length; i++)
            callbacks[i] = null;
        // Slots are filled in this order: ready (falling back to "method"), start, cstart, pause,
        // resume, stop, cend, end.
        callbacks[0] = applet.getParameter("callback,ready");
        if (callbacks[0] == null) callbacks[0] = applet.getParameter("method");
        callbacks[1] = applet.getParameter("callback,start");
        callbacks[2] = applet.getParameter("callback,cstart");
        callbacks[3] = applet.getParameter("callback,pause");
        callbacks[4] = applet.getParameter("callback,resume");
        callbacks[5] = applet.getParameter("callback,stop");
        callbacks[6] = applet.getParameter("callback,cend");
        callbacks[7] = applet.getParameter("callback,end");

        baseUrl = applet.getCodeBase().toString();
        if( baseUrl.toLowerCase().indexOf("file") == 0 )
        {
            trackingEnabled = false;
        }
        else
        {
            // Normalize the base url to protocol, host and port.
            trackingEnabled = false;
            baseUrl = applet.getCodeBase().getProtocol() + "://" + applet.getCodeBase().getHost();
            if(applet.getCodeBase().getPort() != -1) baseUrl = baseUrl + ":" + applet.getCodeBase().getPort();
            if(baseUrl.toLowerCase().indexOf("127.0.0.1") == 0 || baseUrl.toLowerCase().indexOf("localhost") == 0 ) trackingEnabled = false;
        }

        readParameters();

        frameBuffer = new FrameQueue(videoBufferSize, colorDepth);
        playbackClock = new PlaybackClock();

        // The frame queue and this player subscribe to broadcaster events; receiveEvent is how
        // ReaderEvents reach this object.
        this.broadcaster.addListener(frameBuffer);
        this.broadcaster.addListener(this);

        starting = pausing = stopping = false;

        playState = 0;
    }
}
