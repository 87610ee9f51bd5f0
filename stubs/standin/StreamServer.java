package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Stand-in for the web server and the streaming servlet the player's media come from.
 * On a loopback port it serves a folder's files over HTTP/1.1 with Content-Length and byte
 * ranges (206), and answers the streaming servlet's request
 * ?o=category&m=clipId&c=name&sv=380&sid=level&offset=byte with the level file
 * storage/category/clipId/name.w&lt;level&gt; from that offset. It also answers requests made
 * to it as a proxy, for any host. Each request is printed.
 */
public class StreamServer extends Thread
{
	private final ServerSocket socket;
	private final File root;
	private final File storage;

	public StreamServer(File root, File storage, int port) throws IOException
	{
		super("StreamServer");
		this.root = root;
		this.storage = storage;
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public int getPort()
	{
		return socket.getLocalPort();
	}

	public void close() throws IOException
	{
		socket.close();
	}

	public void run()
	{
		while (!socket.isClosed())
		{
			try
			{
				final Socket client = socket.accept();
				new Thread()
				{
					public void run()
					{
						answer(client);
					}
				}.start();
			}
			catch (IOException e)
			{
			}
		}
	}

	private void answer(Socket client)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			OutputStream out = client.getOutputStream();
			String request = in.readLine();
			String range = null;
			String line;
			while ((line = in.readLine()) != null && line.length() > 0)
				if (line.toLowerCase().startsWith("range:"))
					range = line.substring(6).trim();
			System.out.println("request: " + request + (range != null ? " Range: " + range : ""));
			StringTokenizer words = new StringTokenizer(request, " ");
			String method = words.nextToken();
			String target = words.nextToken();
			// a request through a proxy names the whole URL
			if (target.startsWith("http://"))
				target = target.substring(target.indexOf('/', 7));
			String path = URLDecoder.decode(target.indexOf('?') >= 0 ? target.substring(0, target.indexOf('?')) : target, "UTF-8");
			Hashtable query = new Hashtable();
			if (target.indexOf('?') >= 0)
			{
				StringTokenizer pairs = new StringTokenizer(target.substring(target.indexOf('?') + 1), "&");
				while (pairs.hasMoreTokens())
				{
					String pair = pairs.nextToken();
					int eq = pair.indexOf('=');
					if (eq > 0)
						query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			File file;
			long from = 0;
			if (query.get("sv") != null && query.get("sid") != null)
			{
				file = new File(storage, query.get("o") + "/" + query.get("m") + "/" + query.get("c") + ".w" + query.get("sid"));
				from = Long.parseLong((String) query.get("offset"));
			}
			else
			{
				file = new File(root, path);
			}
			if (path.indexOf("..") >= 0 || !file.isFile())
			{
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
			}
			else
			{
				long length = file.length();
				String status = "200 OK";
				String extra = "";
				if (range != null && range.startsWith("bytes="))
				{
					// Only the range's first byte is read, so the body always runs to the end of
					// the file and a suffix range such as bytes=-500 starts at byte 0, whereas a
					// server following the HTTP standard sends just the bytes asked for, there the
					// last 500.
					String first = range.substring(6, range.indexOf('-')).trim();
					from = first.length() > 0 ? Long.parseLong(first) : 0;
					status = "206 Partial Content";
					extra = "Content-Range: bytes " + from + "-" + (length - 1) + "/" + length + "\r\n";
				}
				String type = path.endsWith(".html") ? "text/html" : path.endsWith(".gif") ? "image/gif" : "application/octet-stream";
				// A range that starts past the end gets a 206 with an empty body here, where a
				// server following the HTTP standard answers 416 Range Not Satisfiable.
				if (from > length)
					from = length;
				out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + (length - from) + "\r\n" + extra
						+ "Content-Type: " + type + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				if (!method.equals("HEAD"))
				{
					RandomAccessFile data = new RandomAccessFile(file, "r");
					data.seek(from);
					byte[] buffer = new byte[8192];
					int n;
					while ((n = data.read(buffer)) > 0)
						out.write(buffer, 0, n);
					data.close();
				}
			}
			out.flush();
			client.close();
		}
		catch (Exception e)
		{
			try
			{
				client.close();
			}
			catch (IOException closing)
			{
			}
		}
	}

	/** Usage: StreamServer folder [port [servlet storage folder]] */
	public static void main(String[] args) throws Exception
	{
		File root = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		File storage = args.length > 2 ? new File(args[2]) : root;
		StreamServer server = new StreamServer(root, storage, port);
		System.out.println("serving " + root + " on http://127.0.0.1:" + server.getPort() + "/");
		server.run();
	}
}
