package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a browser's Java plug-in: reads an HTML page (a path or an http URL) and, for
 * each applet tag in it, creates the class that "code" names, gives it an AppletStub and an
 * AppletContext (parameters from its param tags, codebase and document base from the page),
 * shows it in a window of the tag's width and height and calls init() and start(). Closing a
 * window calls stop() and destroy(). showDocument prints the URL and target a browser would open.
 * A page named on standard input opens in the same host, as a second page in a browser.
 */
public class AppletHost implements AppletContext
{
	private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w,-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	private final Vector applets = new Vector();
	private final Vector frames = new Vector();

	private static Hashtable attributes(String text)
	{
		Hashtable table = new Hashtable();
		Matcher m = ATTRIBUTE.matcher(text);
		while (m.find())
		{
			String value = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
			table.put(m.group(1).toLowerCase(), value);
		}
		return table;
	}

	/** Opens each applet of the page in a window of its own and starts it. */
	public Vector open(URL page) throws Exception
	{
		InputStream in = page.openStream();
		String html = new String(in.readAllBytes(), "UTF-8");
		in.close();
		Matcher m = APPLET.matcher(html);
		while (m.find())
		{
			final Hashtable tag = attributes(m.group(1));
			final Hashtable params = new Hashtable();
			Matcher p = PARAM.matcher(m.group(2));
			while (p.find())
			{
				Hashtable param = attributes(p.group(1));
				if (param.get("name") != null && param.get("value") != null)
					params.put(((String) param.get("name")).toLowerCase(), param.get("value"));
			}
			String base = tag.get("codebase") != null ? (String) tag.get("codebase") : ".";
			final URL codeBase = new URL(page, base.endsWith("/") ? base : base + "/");
			final URL documentBase = page;
			String code = (String) tag.get("code");
			if (code.endsWith(".class"))
				code = code.substring(0, code.length() - 6);
			final Applet applet = (Applet) Class.forName(code.replace('/', '.')).getDeclaredConstructor().newInstance();
			final int width = Integer.parseInt((String) tag.get("width"));
			final int height = Integer.parseInt((String) tag.get("height"));
			final AppletContext context = this;
			applet.setStub(new AppletStub()
			{
				public boolean isActive()
				{
					return true;
				}

				public URL getDocumentBase()
				{
					return documentBase;
				}

				public URL getCodeBase()
				{
					return codeBase;
				}

				public String getParameter(String name)
				{
					if (name.equalsIgnoreCase("width") && !params.containsKey("width"))
						return (String) tag.get("width");
					if (name.equalsIgnoreCase("height") && !params.containsKey("height"))
						return (String) tag.get("height");
					return (String) params.get(name.toLowerCase());
				}

				public AppletContext getAppletContext()
				{
					return context;
				}

				public void appletResize(int w, int h)
				{
				}
			});
			final Frame frame = new Frame(page + " : " + code);
			frame.setLayout(null);
			applet.setVisible(false);
			frame.add(applet);
			frame.addNotify();
			frame.setSize(width + frame.getInsets().left + frame.getInsets().right,
					height + frame.getInsets().top + frame.getInsets().bottom);
			applet.setBounds(frame.getInsets().left, frame.getInsets().top, width, height);
			frame.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent e)
				{
					applet.stop();
					applet.destroy();
					frame.dispose();
					frames.removeElement(frame);
					if (frames.isEmpty())
						System.exit(0);
				}
			});
			frame.setLocation(20 + 40 * applets.size(), 20 + 40 * applets.size());
			frame.setVisible(true);
			applets.addElement(applet);
			frames.addElement(frame);
			applet.init();
			applet.setVisible(true);
			applet.start();
		}
		return applets;
	}

	public AudioClip getAudioClip(URL url)
	{
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().createImage(url);
	}

	public Applet getApplet(String name)
	{
		for (int i = 0; i < applets.size(); i++)
		{
			Applet a = (Applet) applets.elementAt(i);
			if (name.equals(a.getParameter("name")))
				return a;
		}
		return null;
	}

	public Enumeration getApplets()
	{
		return applets.elements();
	}

	public void showDocument(URL url)
	{
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target)
	{
		System.out.println("showDocument: " + url + " target=" + target);
	}

	public void showStatus(String status)
	{
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream)
	{
	}

	public InputStream getStream(String key)
	{
		return null;
	}

	public Iterator getStreamKeys()
	{
		return new Vector().iterator();
	}

	private static URL page(String name) throws Exception
	{
		return name.indexOf("://") > 0 ? new URL(name) : new File(name).getAbsoluteFile().toURI().toURL();
	}

	/** Usage: AppletHost page.html | http://host:port/page.html; each page typed after it opens too. */
	public static void main(String[] args) throws Exception
	{
		AppletHost host = new AppletHost();
		host.open(page(args[0]));
		BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
		for (String line = typed.readLine(); line != null; line = typed.readLine())
			if (line.trim().length() > 0)
				host.open(page(line.trim()));
	}
}
