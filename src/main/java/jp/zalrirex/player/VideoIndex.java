/*
 * Holds one video's header table and, after parseIndex, the frame and key-frame offset/time tables
 * for a single quality level. The constructor stores the header and bandwidth and takes the level
 * from the playlist, or picks one from the header's per-level rates when that level is 0. The
 * getters read header slots indexed by that level, and parseIndex uses it to pass over earlier
 * levels' chunks.
 */
package jp.zalrirex.player;

public class VideoIndex extends Object {

	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_BOTH  = 2;

	/**
	 * Entry j of frameOffsets and frameTimes comes from the same eight-byte record, and both
	 * arrays are sized from the chunk length.
	 */
	public int[] frameTimes;
	public int[] frameOffsets;
	public int[] keyTimes;
	public int[] keyOffsets;
	private int[] header;
	private int bandwidth = 0;
	private int levelIndex = 1;
	
	public byte[] rawBytes = null;
	public void clearIndex()
	{
		frameOffsets = keyOffsets = frameTimes = keyTimes = null;
	}
	
	public void parseIndex(byte[] sam)
	{
		int idx = 0;
		
		// Each chunk starts with a 4-byte tag and a 4-byte length that counts those 8 bytes, so
		// skipping adds num-8; for level 1 this loop skips nothing.
		for (int i=1;i<levelIndex;i++) {
			// Big-endian int read; each byte is masked because Java bytes sign-extend and would
			// otherwise set the upper bits.
			int size = (sam[idx] << 24) & 0xFF000000|((sam[idx+1] << 16) & 0x00FF0000)|((sam[idx+2] << 8) & 0x0000FF00)|(sam[idx+3]  & 0x000000FF); idx+=4;
			int num  = (sam[idx] << 24) & 0xFF000000|((sam[idx+1] << 16) & 0x00FF0000)|((sam[idx+2] << 8) & 0x0000FF00)|(sam[idx+3]  & 0x000000FF); idx+=4;
			idx+= (num - 8);
		}

		// parse last index track.
		int frameStss = (sam[idx] << 24) & 0xFF000000|((sam[idx+1] << 16) & 0x00FF0000)|((sam[idx+2] << 8) & 0x0000FF00)|(sam[idx+3]  & 0x000000FF); idx+=4;
		int num  = (sam[idx] << 24) & 0xFF000000|((sam[idx+1] << 16) & 0x00FF0000)|((sam[idx+2] << 8) & 0x0000FF00)|(sam[idx+3]  & 0x000000FF); idx+=4;

		// Each record is an offset plus a time, 8 bytes, so num 808 gives 800/2/4 = 100 frames.
		int frames = (num-8)/2 / 4;
		frameTimes = new int[frames];frameOffsets = new int[frames];

		for(int j=0;j<frames;j++){
			int a = (sam[idx  ] << 24) & 0xFF000000|((sam[idx+1] << 16) & 0x00FF0000)|((sam[idx+2] << 8) & 0x0000FF00)|(sam[idx+3] & 0x000000FF);idx+=4;
			frameOffsets[j]=a;
			int s = (sam[idx  ] << 24) & 0xFF000000|((sam[idx+1] << 16) & 0x00FF0000)|((sam[idx+2] << 8) & 0x0000FF00)|(sam[idx+3] & 0x000000FF); idx+=4;
			frameTimes[j]=s;
		}
		
		// skip chunks tagged 131072; the tag is only peeked, not consumed
		frameStss = (sam[idx] << 24) & 0xFF000000|((sam[idx+1] << 16) & 0x00FF0000)|((sam[idx+2] << 8) & 0x0000FF00)|(sam[idx+3] & 0x000000FF);
		while(frameStss == 131072){
			idx+=4;
			num  = (sam[idx] << 24) & 0xFF000000|((sam[idx+1] << 16) & 0x00FF0000)|((sam[idx+2] << 8) & 0x0000FF00)|(sam[idx+3]  & 0x000000FF); idx+=4;
			idx+=(num-8);
			frameStss = (sam[idx] << 24) & 0xFF000000|((sam[idx+1] << 16) & 0x00FF0000)|((sam[idx+2] << 8) & 0x0000FF00)|(sam[idx+3] & 0x000000FF);
		}

		// Passes over levelIndex-1 more chunks before the key-frame chunk, which has the same
		// record layout as the frame chunk.
		for (int i=1;i<levelIndex;i++) {
			int size = (sam[idx] << 24) & 0xFF000000|((sam[idx+1] << 16) & 0x00FF0000)|((sam[idx+2] << 8) & 0x0000FF00)|(sam[idx+3]  & 0x000000FF); idx+=4;
			num  = (sam[idx] << 24) & 0xFF000000|((sam[idx+1] << 16) & 0x00FF0000)|((sam[idx+2] << 8) & 0x0000FF00)|(sam[idx+3]  & 0x000000FF); idx+=4;
			idx+= (num - 8);
		}

		int keyNum  = (sam[idx] << 24) & 0xFF000000|((sam[idx+1] << 16) & 0x00FF0000)|((sam[idx+2] << 8) & 0x0000FF00)|(sam[idx+3]  & 0x000000FF); idx+=4;
		num  = (sam[idx] << 24) & 0xFF000000|((sam[idx+1] << 16) & 0x00FF0000)|((sam[idx+2] << 8) & 0x0000FF00)|(sam[idx+3]  & 0x000000FF); idx+=4;

		int keys = (num-8)/2 / 4;
		keyTimes = new int[keys];keyOffsets = new int[keys];
		
		for(int kc=0;kc<keys;kc++){
			int k = (sam[idx  ] << 24) & 0xFF000000|((sam[idx+1] << 16) & 0x00FF0000)|((sam[idx+2] << 8) & 0x0000FF00)|(sam[idx+3] & 0x000000FF);idx+=4;
			keyOffsets[kc]=k;
			
			int l = (sam[idx  ] << 24) & 0xFF000000|((sam[idx+1] << 16) & 0x00FF0000)|((sam[idx+2] << 8) & 0x0000FF00)|(sam[idx+3] & 0x000000FF); idx+=4;
			keyTimes[kc]=l;
		}

	}
	public int getVideoBufferSize() {
		// Level L's own values sit four slots apart at 22+L*4 to 25+L*4, as read here and by
		// getKbps, getFrameRate and getFrameCount.
		return header[24+levelIndex*4];
	
	}
	public int getAudioBufferSize() {
		return header[2+levelIndex] * header[17];
	}
	public int getLowVideoBufferSize() {
		return header[24]*header[24+levelIndex*4]/header[25];
	}
	public int getLowAudioBufferSize() {
		return header[2+levelIndex] * header[16];
	}
	public boolean preloadsAudio() {
		// True for every level up to the threshold in header[21].
		if (levelIndex <= header[21])return true;
		return false;
	}
	public int getTimeScale() {
		return header[24];
	}
	public int getLowPrerollSeconds() {
		return header[16];
	}
	public int getFrameCount() {
	    return header[25+levelIndex*4];
	}
	public long getDuration() {
		// A zero header[2] means the duration is derived: header[20]=300 and header[19]=10 give
		// 300*1000/10 = 30000.
		if (header[2] == 0) {
			return header[20] * 1000 / header[19];
		} else {
			return header[2];
		}
	}
	public int getFrameRate() {
	    int ret;
	    
	    // Stored values above 30 are scaled by 10 and others by 1000, so 25 gives 25000 and 2997
	    // gives 29970.
	    if (header[23+levelIndex*4] > 30) {
	    	ret = header[23+levelIndex*4] * 10;
	    } else {
	       ret = header[23+levelIndex*4] * 1000;
	    }
	    
	    return ret;
	}
	public int getAudioType() {
		return header[18];
	}
	public int getKbps() {
		// Adds 8*header[2+L]/1024 to the level's value: 300 and 4096 give 300 + 32 = 332; the
		// constructor ranks levels by this same sum.
		return header[22+levelIndex*4]+(8*header[2+levelIndex]/1024);
	}
	public int getBandwidthKbps() {
		return bandwidth / 1024;
	}

	public int getVersion() {
		return header[0];
	}
	VideoIndex( int header[],int _bandwidth,VideoApplet app)
	{
		// The bit with value 2 in modeFlags turns on these diagnostic prints and the one after
		// level selection.
		if((app.videoPlayer.modeFlags & 2) != 0
				){
			System.out.println("Network "+(_bandwidth/1024)+"Kbps");
			System.out.println("Calc    "+app.performanceCount);
			System.out.println("Drawing "+app.warmupCount);
		}
		
		this.header = header;
		bandwidth = _bandwidth;
		levelIndex=app.videoPlayer.playlist.getLevel();
		
		// pick the level with the highest rate that fits the available bandwidth
		if (app.videoPlayer.playlist.getLevel()==0)
		{	String osName=System.getProperty("os.name");
			osName = osName.toLowerCase();
			String jnName=System.getProperty("java.vendor");
			jnName = jnName.toLowerCase();
			
			long reqBw = 4096;
			long actBw = (bandwidth/1024);
			// The usable rate is bandwidth/1024, capped at half the applet's performanceCount.
			long maxBw = app.videoPlayer.applet.performanceCount/2;
			
			if (osName.indexOf("mac") > 0) maxBw= (int)(0.6*maxBw);
			if (actBw > maxBw) actBw = maxBw;
			
			int maxIdx      = 1;               //Base Level Only
			int reqKbps  = 0;
			// Keeps the highest non-zero rate within both limits; with <= a later level of equal
			// rate wins, and level 1 stays if none fits. With a cap of 500 and rates 200, 350, 0,
			// 600, level 2 is chosen.
			for(int i=1; i<=9; i++){
	            int kbps = header[22+i*4]+(8*header[2+i]/1024);
	            if (kbps > 0          //Valid (Not Empty)
		            &&  kbps <= actBw
		            &&  kbps <= _bandwidth
		            &&  reqKbps <= kbps ) { //bitrate bigger
		              maxIdx    = i;
		              reqKbps = kbps ;
	            }
			}
			if((app.videoPlayer.modeFlags&2)!=0)
				System.out.println("Used/Max Bandwidth  = "+reqKbps+"/"+actBw+"Kbps");
			levelIndex = maxIdx;	
		}
		return;
	}
	public int getLevelIndex() {
		return levelIndex;
	}

}
