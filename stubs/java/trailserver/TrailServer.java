/*
 * Stand-in for the app's trail server (https://trails.example/Android/), which cannot be reached
 * here: a small HTTP server on the JDK's com.sun.net.httpserver. Under /Android/ it serves the
 * tracks of its store (one plain text file a track in stubs/tracks, named by the track's id),
 * their pictures by id (stubs/pictures) and the positions riders share, kept in memory.
 */
package trailserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TrailServer
{
	private static final String TRACKS = "##$$%%";
	private static final String FIELDS = "#$%";

	// Track id to its file's lines, grouped by key: "punct" to every point, and so on.
	private final Map<Integer, Map<String, List<String>>> tracks = new TreeMap<Integer, Map<String, List<String>>>();
	// Device id to the latest {track id, nickname, latitude, longitude} it sent.
	private final Map<String, String[]> positions = new LinkedHashMap<String, String[]>();
	private final File pictures;

	/**
	 * Reads the store in the folder stubs and serves it on 127.0.0.1 at port, or at a free port
	 * when port is 0. The app's base URL is then http://127.0.0.1:PORT/Android/.
	 */
	public static HttpServer start(File stubs, int port) throws IOException
	{
		TrailServer trails = new TrailServer(stubs);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/Android/", trails::handle);
		server.start();
		return server;
	}

	TrailServer(File stubs) throws IOException
	{
		for (File file : new File(stubs, "tracks").listFiles())
		{
			Map<String, List<String>> track = new HashMap<String, List<String>>();
			for (String line : Files.readAllLines(file.toPath(), UTF_8))
			{
				int eq = line.indexOf('=');
				if (eq > 0)
					track.computeIfAbsent(line.substring(0, eq), key -> new ArrayList<String>()).add(line.substring(eq + 1));
			}
			tracks.put(Integer.valueOf(file.getName().replace(".txt", "")), track);
		}
		pictures = new File(stubs, "pictures");
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&"))
			{
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
			}

		int status = 200;
		byte[] body;
		try
		{
			switch (exchange.getRequestURI().getPath())
			{
			case "/Android/traseu_list.php":
				body = trackList().getBytes(UTF_8);
				break;
			case "/Android/traseu_data.php":
				body = trackData(query.get("id")).getBytes(UTF_8);
				break;
			case "/Android/add_user_pos.php":
				body = addPosition(query).getBytes(UTF_8);
				break;
			case "/Android/poza.php":
				body = Files.readAllBytes(new File(pictures, Integer.parseInt(query.get("id")) + ".png").toPath());
				break;
			default:
				throw new IOException("not found");
			}
		}
		catch (IOException | RuntimeException ex)
		{
			status = 404;
			body = new byte[0];
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	// id#$%name#$%judet#$%length#$%time#$%difficulty of every track, joined by ##$$%%
	private String trackList()
	{
		List<String> list = new ArrayList<String>();
		for (Map.Entry<Integer, Map<String, List<String>>> track : tracks.entrySet())
		{
			Map<String, List<String>> t = track.getValue();
			list.add(String.join(FIELDS, track.getKey().toString(), one(t, "nume"), one(t, "judet"), one(t, "lungime"), one(t, "timp"), one(t, "dificultate")));
		}
		return String.join(TRACKS, list);
	}

	// The 17 fields of a track joined by ##$$%%; empty for an unknown id
	private String trackData(String id)
	{
		Map<String, List<String>> t = tracks.get(Integer.valueOf(id));
		if (t == null)
			return "";
		return String.join(TRACKS, groups(t, "punct"), one(t, "nume"), one(t, "lungime"), one(t, "altmin"), one(t, "altmax"),
				one(t, "dificultate"), one(t, "potrivit"), one(t, "data"), one(t, "timp"), one(t, "localitati"),
				one(t, "descriere"), one(t, "informatii"), groups(t, "carosabil"), groups(t, "zona"),
				groups(t, "culoare_carosabil"), groups(t, "culoare_zona"), groups(t, "poza"));
	}

	// Keeps the sender's position and answers nick#$%lat#$%lon##$$%% for every other device on its track
	private String addPosition(Map<String, String> query)
	{
		String device = query.get("id_device");
		String track = query.get("id_traseu");
		positions.put(device, new String[] {track, query.get("user_name"), query.get("lat"), query.get("lon")});
		StringBuilder others = new StringBuilder();
		for (Map.Entry<String, String[]> position : positions.entrySet())
		{
			String[] p = position.getValue();
			if (!position.getKey().equals(device) && p[0].equals(track))
				others.append(p[1]).append(FIELDS).append(p[2]).append(FIELDS).append(p[3]).append(TRACKS);
		}
		return others.toString();
	}

	private static String one(Map<String, List<String>> track, String key)
	{
		return track.getOrDefault(key, Collections.singletonList("")).get(0);
	}

	// Every value of key, each in brackets: [a][b]
	private static String groups(Map<String, List<String>> track, String key)
	{
		StringBuilder s = new StringBuilder();
		for (String value : track.getOrDefault(key, Collections.<String>emptyList()))
			s.append('[').append(value).append(']');
		return s.toString();
	}
}
