/*
 * Yields one candidate URL for each suffix character in the rows of AppInfo.suffixChars that also
 * appears in the playlist's supportedChars, walking each row in order and moving to the next row
 * until AppInfo.versions.length rows are done.
 */
package jp.zalrirex.player;

import java.util.Enumeration;

class UrlEnumeration implements Enumeration
{
	private int charIndex;
	private int streamIndex = 0;
	private Playlist list;
	
	private boolean isSupported(char ch)
	{
		if (list.supportedChars == null)
			throw new IllegalStateException("No supported streams registered");
		
		char[] chars = list.supportedChars;
		
		for (int i = 0; i < chars.length; i++)
			if (ch == chars[i]) return true;
	
		return false;
	}
	
	public boolean hasMoreElements()
	{
		return streamIndex != -1;
	}
	
	public Object nextElement()
	{
		if (streamIndex == -1) return null;
		
		if (streamIndex >= AppInfo.versions.length)
		{
			streamIndex = -1;
			return null;
		
		}
    
		// Unsupported characters are skipped, so a call can return null even after
		// hasMoreElements() reported true; the last character is still returned after the index
		// has been set to -1.
		for (;streamIndex != -1;)
		{
			char ch = AppInfo.suffixChars[streamIndex][charIndex++];
			  
			if (charIndex >= AppInfo.suffixChars[streamIndex].length)
			{
				streamIndex++;
				charIndex = 0;
				
				if (streamIndex >= AppInfo.versions.length)
				{
					streamIndex = -1;
				}
			}
			  
			if (!isSupported(ch)) continue;
			  
			String url;
			  
			if ((url = list.getSingleUrl()) == null)
				return list.getBasePath() + list.getCurrentName() + "." + String.valueOf(ch);
			  
			// Absolute http and https URLs are kept; a leading dot is resolved against the media
			// root, anything else against the root URL, adding a slash when missing.
			if (url.indexOf("http://") != 0 && url.indexOf("https://") != 0)
			{
				if (url.indexOf(".") == 0)
					url = list.getMediaRoot() + url;
				else
				if (url.indexOf("/") == 0)
					url = list.getRootUrl() + url;
				else
					url = list.getRootUrl() + "/" + url;
			}
			return url + "." + String.valueOf(ch);
		}
		return null;
	}
	
	public UrlEnumeration(Playlist list)
	{
		this.list = list;
		// An empty playlist yields no elements.
		streamIndex = list.size() == 0 ? -1 : 0;
		charIndex = 0;
	}
}
