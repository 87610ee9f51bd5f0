/*
 * Checked exception that can be thrown with a message text or with none.
 */
package jp.zalrirex.player;

public
class StreamException extends Exception
{
	public
	StreamException (String text)
	{
		super (text);
	}
	public
	StreamException ()
	{
		super ();
	}
}
