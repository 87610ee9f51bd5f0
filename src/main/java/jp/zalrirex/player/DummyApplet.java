package jp.zalrirex.player;

import java.applet.Applet;

public class DummyApplet extends Applet
{
	public void init()
	{
		System.out.println("Copyright 2000-2003, Sample Vendor Ltd. All rights reserved.");
	}
}
