/*
 * Stand-in for the ad network's servers, not the real service: it serves the dispatch config, the
 * popup config, the files a config names and takes the log requests. It answers only from what its
 * caller gives it, on 127.0.0.1 and a free port.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers HTTP requests from state the caller fills in through its setters. /AxDispatch and
 * /AxCustomPopup look up the decoded axkey query value and fall back to an error_code 1 reply.
 * /files/ returns stored bytes, /log records the raw query and replies with an empty wrapped body,
 * and any other path gets 404. Each request is counted by path before any delay set for that path.
 */
public class StubAdServer {
	static final String UNKNOWN_KEY = "{\"error_code\":\"1\",\"error_msg\":\"unknown key\"}";

	final HttpServer server;
	final ExecutorService executor;
	final Map<String, String> dispatch = new ConcurrentHashMap<>();
	final Map<String, String> popup = new ConcurrentHashMap<>();
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	final Map<String, Long> delays = new ConcurrentHashMap<>();
	final Map<String, Integer> counts = new ConcurrentHashMap<>();
	final List<String> logs = new ArrayList<>();

	public StubAdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pool, so that a delayed answer does not hold up the others.
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-ad-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static String wrap(String bodyJson) {
		return "{\"error_code\":\"0\",\"error_msg\":\"\",\"body\":" + bodyJson + "}";
	}

	public void setServerConfig(String axKey, String bodyJson) {
		dispatch.put(axKey, wrap(bodyJson));
	}

	public void setServerConfigReply(String axKey, String rawReply) {
		dispatch.put(axKey, rawReply);
	}

	public void setPopupConfig(String axKey, String bodyJson) {
		popup.put(axKey, wrap(bodyJson));
	}

	public void putFile(String name, byte[] data) {
		files.put(name, data);
	}

	public void setDelay(String path, long millis) {
		delays.put(path, millis);
	}

	public List<String> getLogs() {
		synchronized (logs) {
			return new ArrayList<>(logs);
		}
	}

	public int getRequestCount(String path) {
		return counts.getOrDefault(path, 0);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		counts.merge(path, 1, Integer::sum);
		try {
			Long delay = delays.get(path);
			if (delay != null)
				Thread.sleep(delay);

			byte[] reply = null;
			if (path.equals("/AxDispatch"))
				reply = keyReply(dispatch, query);
			else if (path.equals("/AxCustomPopup"))
				reply = keyReply(popup, query);
			else if (path.startsWith("/files/"))
				reply = files.get(path.substring("/files/".length()));
			else if (path.equals("/log")) {
				synchronized (logs) {
					logs.add(query == null ? "" : query);
				}
				reply = wrap("{}").getBytes(StandardCharsets.UTF_8);
			}

			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, reply.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(reply);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			ex.close();
		}
	}

	static byte[] keyReply(Map<String, String> replies, String query) {
		String reply = replies.get(param(query, "axkey"));
		return (reply != null ? reply : UNKNOWN_KEY).getBytes(StandardCharsets.UTF_8);
	}

	static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).equals(name))
					return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}
}
