/*
 * Keeps one current stream player; switching pauses the previous player if it is playing, then
 * waits briefly before taking the new one.
 */
package jp.zalrirex.player;

/**
 * Class SourceSwitcher handles switching between several players.
 */
class SourceSwitcher
{
	private StreamPlayer current = null; 

	public synchronized void switchTo(StreamPlayer playerToSwitch)
	{
		if(current == playerToSwitch)
			return;
		if(current != null)
		{
			if(current.playState > 0)
				current.pausePlayback();
			try
			{
				// Releases this monitor for up to 500 ms, so other synchronized calls can run
				// meanwhile.
				wait(500L);
			}
			catch(InterruptedException ie) { }
		}
		current = playerToSwitch;
	}
}
