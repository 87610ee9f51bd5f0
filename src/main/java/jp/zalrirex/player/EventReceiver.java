/*
 * Callback interface through which an EventListener receives any java.util EventObject.
 */
package jp.zalrirex.player;

import java.util.EventListener;
import java.util.EventObject;

public
interface EventReceiver extends EventListener
{
	abstract void receiveEvent (EventObject event);

}
