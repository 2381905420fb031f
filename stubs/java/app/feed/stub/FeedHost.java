package app.feed.stub;

import com.appyet.metadata.Metadata;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the feed publishers' web servers: the smallest HTTP host, serving the files of
 * stubs/data (sample feeds and media) at the address of the feed links in the metadata asset.
 */
public class FeedHost
{
	public static HttpServer server;

	/** Starts the host once; a host already listening there (started from another class loader) is kept. */
	public static synchronized void start() throws IOException
	{
		if (server != null)
			return;
		Metadata metadata;
		try (Reader reader = new FileReader("src/main/assets/" + Metadata.ASSET))
		{
			metadata = new Gson().fromJson(reader, Metadata.class);
		}
		URI uri = URI.create(metadata.MetadataModuleFeeds.get(0).Link);
		try
		{
			server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		}
		catch (BindException ex)
		{
			return;
		}
		server.createContext("/", FeedHost::serve);
		server.start();
	}

	static void serve(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		File file = new File("stubs/data", path);
		if (!file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/xml" : path.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
