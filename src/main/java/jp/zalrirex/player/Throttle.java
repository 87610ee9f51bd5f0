/*
 * Stalls callers while the shared paused flag is set, waiting on the singleton up to five seconds
 * per call; otherwise it just yields.
 */
package jp.zalrirex.player;

public class Throttle {
	
	public static Throttle instance = new Throttle();

	public static void waitIfPaused() {
		if (instance.paused) {
			try{
				synchronized (instance) {
					instance.wait(5000);//5s timeout
				}
			}catch(InterruptedException e){
			}
		} else {
			Thread.yield();			
		}
	}

	public volatile boolean paused = false;
}
