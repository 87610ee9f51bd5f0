package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser's JavaScript bridge (the Java plug-in's netscape.javascript.JSObject).
 * No page script runs here: each call prints its method name on standard output.
 */
public class JSObject
{
	public static JSObject getWindow(Applet applet)
	{
		return new JSObject();
	}

	public Object call(String methodName, Object[] args)
	{
		System.out.println("JavaScript call: " + methodName);
		return null;
	}
}
