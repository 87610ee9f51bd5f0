/*
 * Keeps an ordered list of media names with titles, plus a parallel copy that shuffle() reorders,
 * and reads from the copy while flag bit 0x2 is set. next() and previous() step the current index
 * with wraparound and redraw the shuffled order on each wrap; flag bit 0x4 (cycling) decides
 * whether a wrapped step still yields an index. The constructor derives the path and query string
 * that getControlUrl() and UrlEnumeration put in front of the current name, and addSource()
 * appends to all four vectors so they keep the same length and stay in step.
 */
package jp.zalrirex.player;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

class Playlist
{
	/**
	 * Only the low three bits are kept by setFlags(); 0x2 selects the shuffled vectors and 0x4
	 * enables cycling.
	 */
	private int flags;
	
	/**
	 * Indexes urls or shuffledUrls depending on flag 0x2; setCurrentIndex() does no range check,
	 * and getControlUrl() relies on the index being in range.
	 */
	private int currentIndex;
	
	private int bitsPerSecond;
	
	private int level;
	
	private boolean repeat;
	
	/** index restored by resetToDefault() */
	private int defaultIndex;
	
	private Vector urls;
	
	/**
	 * Holds the same entries as urls, reordered in place by shuffle(); shuffledTitles is swapped
	 * in step so each title stays paired with its URL.
	 */
	private Vector shuffledUrls;
	
	private Vector titles;
	
	private Vector shuffledTitles;
	
	private String rootUrl;
	
	private String mediaRoot;

	private String queryString = null;
	
	/**
	 * Empty for file: roots; otherwise basePath plus clipId and a slash when clipId is given.
	 * getBasePath() returns rootUrl plus this, not the basePath field.
	 */
	private String subPath;
	
	private String basePath;
	
	/**
	 * Suffix characters accepted by UrlEnumeration, which throws IllegalStateException while this
	 * is null.
	 */
	char[] supportedChars;

	/** single file URL */
	private String fileName = null;
	
	public static final char MARKER_V = 'v';
	
	public static final char MARKER_W = 'w';
	
	public boolean isRepeat()
	{
		return repeat;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	/** 
	 * @see #getLevel()
	 */
	public void setLevel(int level)
	{
		this.level = level;
	}

	/** 
	 * @see #setLevel(int)
	 */
	public int getLevel()
	{
		return level;
	}

	/** 
	 * @see #getBitsPerSecond()
	 */
	public void setBitsPerSecond(int bitsPerSecond)
	{
		this.bitsPerSecond = bitsPerSecond;
	}

	/** 
	 * @see #setBitsPerSecond(int)
	 */
	public int getBitsPerSecond()
	{
		return bitsPerSecond;
	}
	
	/**
	 * Moves to the previous file in the list, wrapping around and shuffling at the start.
	 * @return index of the file to play in the list, or -1 if there is none
	 */
	public int previous()
	{
		boolean shuffle = false;
		
		// With more than one entry the index always moves, even when -1 is returned. Example with
		// three entries, index 0 and cycling off: the index wraps to 2, the shuffled order is
		// redrawn and -1 is returned; with cycling on, 2 is returned.
		int cur = getCurrentIndex();
		if(size() > 1){
			cur--;
			if(cur < 0){
				cur = size() - 1;
				shuffle = true;
				shuffle();
			}
			setCurrentIndex(cur);
			// This reduces to a wrap with cycling off.
			if(shuffle && !(shuffle && ((flags & 0x4) != 0)))
				return -1;
			return cur;
		}
		// With zero or one entry the index stays put, and cycling decides between returning it
		// again and -1.
		if((flags & 0x4) != 0)
			return cur;
		else
			return -1;

	}
	
	/**
	 * Moves to the next file in the list, wrapping around and shuffling at the end.
	 * @return index of the file to play in the list, or -1 if there is none
	 */
	public int next()
	{
		boolean shuffle = false;
		
		int cur = getCurrentIndex();
		if(size() > 1){
			cur++;
			// Wrapping past the last entry restarts at 0 and redraws the shuffled order, as in
			// previous().
			if(cur >= size())
			{
				cur = 0;
				shuffle = true;
				shuffle();
			}
			setCurrentIndex(cur);
			if(shuffle && !(shuffle && ((flags & 0x4) != 0)))
				return -1;
			return cur;
		}
		if((flags & 0x4) != 0)
			return cur;
		else
			return -1;
	}
	
	/**
	 * Returns true if previous is available.
	 */
	public boolean hasPrevious()
	{
		
		// With cycling on, any list of two or more entries has a previous entry; a single entry
		// never has one.
		if(size() > 1){
			if((flags & 0x4) != 0)
				return true;
			return getCurrentIndex() > 0;
		}
		return false;
	}
	
	/**
	 * Returns true if next is available.
	 */
	public boolean hasNext()
	{
		
		if(size() > 1){
			if((flags & 0x4) != 0)
				return true;
			return getCurrentIndex() < size() - 1;
		}
		return false;
	}
	
	/**
	 * Returns if cycling is enabled.
	 */
	public boolean isCycling()
	{
		return (flags & 0x4) != 0;
	}

	public boolean isRandom()
	{
		return (flags & 0x2) != 0;
	}
	
	public void setFlags(int flags)
	{
		this.flags = flags & 0x7;
	}
	
	public void resetToDefault()
	{
		currentIndex = defaultIndex;
	}
	public void setDefaultIndex(int defaultIndex)
	{
		this.defaultIndex = defaultIndex;
	}
	
	/**
	 * Returns the URL of the info file for the current file specified by index.
	 */
	public String getControlUrl()
	{
		// The name is taken from the shuffled or plain list by flag 0x2 at the current index,
		// which must be in range or elementAt throws.
		if (fileName != null)
			return fileName + ".ctl";
		else if ((flags & 2) != 0)
			return rootUrl + subPath + shuffledUrls.elementAt(currentIndex) + ".ctl";
		else
			return rootUrl + subPath + urls.elementAt(currentIndex) + ".ctl";
	}
	
	public void setCurrentIndex(int currentIndex)
	{
		this.currentIndex = currentIndex;
	}
	
	public int getCurrentIndex()
	{
		return currentIndex;
	}
	
	public String getCurrentTitle()
	{
		// Bounds are checked against urls, which has the same length as the other list vectors
		// because addSource() appends to all of them.
		if((currentIndex < 0) || (currentIndex >= urls.size()))
			return null;
		if((flags & 2) != 0)
			return (String)shuffledTitles.elementAt(currentIndex);
		return (String)titles.elementAt(currentIndex);
	}
	
	public String getCurrentName()
	{
		if((currentIndex < 0) || (currentIndex >= urls.size()))
			return null;
		if((flags & 2) != 0)
			return (String)shuffledUrls.elementAt(currentIndex);
		return (String)urls.elementAt(currentIndex);
	}
	
	public void shuffle()
	{
		Random r = new Random();
		// Performs size() swaps of two randomly picked positions, exchanging URL and title
		// together; an empty or one-entry list is left unchanged.
		for(int z = 0; z < shuffledUrls.size(); z++)
		{
			int x = r.nextInt();
			if(x < 0)
				x = -x;
			x %= shuffledUrls.size();
			int y = r.nextInt();
			if(y < 0)
				y = -y;
			y %= shuffledUrls.size();
			String tmp = (String)shuffledUrls.elementAt(y);
			String tmpTitle = (String)shuffledTitles.elementAt(y);
			shuffledUrls.setElementAt(shuffledUrls.elementAt(x), y);
			shuffledTitles.setElementAt(shuffledTitles.elementAt(x), y);
			shuffledUrls.setElementAt(tmp, x);
			shuffledTitles.setElementAt(tmpTitle, x);
		}
	}
	
	public void addSource(String url, String title)
	{
		if(url == null || url.length() == 0)
			return;
		int size = urls.size();
		// Duplicates are matched by exact string comparison against the plain list, so a repeated
		// URL keeps its first title.
		for(int i = 0; i < size; i++)
			if(urls.elementAt(i).toString().compareTo(url) == 0)
				return;

		urls.addElement(url);
		shuffledUrls.addElement(url);
		titles.addElement(title);
		shuffledTitles.addElement(title);
	}
	
	public int size()
	{
		return urls.size();
	}
	
	public void setSupportedChars(char[] chars)
	{
		supportedChars = chars;		
	}
	
	public Enumeration enumerate()
	{
	    return new UrlEnumeration(this);
	}
	
	public String getQueryString()
	{
		return queryString;
	}
	
	public String getBasePath()
	{
		return rootUrl + subPath;
	}
	
	public String getMediaRoot()
	{
		return mediaRoot;
	}
	
	public String getRootUrl()
	{
		return rootUrl;
	}
	
	public String getSingleUrl()
	{
		return fileName;
	}
	
	public Playlist(String rootUrl, String mediaRoot, String dataRoot, int sessionId, String category, String clipId, String account, String osCode, String group, String fileName)
	{
		this.rootUrl = "";
		this.mediaRoot = "";
		subPath = "";
		basePath = "";
		urls = null;
		shuffledUrls = null;
		titles = null;
		shuffledTitles = null;
		supportedChars = null;
		currentIndex = 0;
		defaultIndex = 0;
		flags = 0;
		bitsPerSecond = 0;
		level = 0;
		this.fileName = null;
		repeat = false;
		this.fileName = fileName;
		this.rootUrl = rootUrl;
		this.mediaRoot = mediaRoot;
		// The scheme test ignores case and needs a non-null rootUrl. Example for a non-file root
		// with dataRoot "d", category "c" and clipId "k": basePath becomes "d/c/" and subPath
		// "d/c/k/".
		if(rootUrl.toLowerCase().indexOf("file:") > -1)
			queryString = "";
		else
		{
			basePath = dataRoot + "/" + category + "/";
			if(clipId != null)
				subPath = basePath + clipId + "/";
			else
				subPath = basePath;
			// A null clipId is written as the text null, and osCode and group are joined with no
			// separator.
			queryString = "?f=" + sessionId + "&o=" + category + "&m=" + clipId + "&u=" + account + "&i=" + osCode + group;
		}
		currentIndex = 0;
		urls = new Vector();
		shuffledUrls = new Vector();
		titles = new Vector();
		shuffledTitles = new Vector();
	}
}
