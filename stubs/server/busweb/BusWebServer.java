// Stand-in for the bus web services that the app calls (the arrivals and vehicle API, and the
// stop-search site), which can't be reached here. One HTTP server on this machine answers for both
// hosts, told apart by the Host header; the app reaches it unchanged through Java's proxy settings.
// Its answers are computed from busweb.txt and the current time.
package busweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class BusWebServer {
    private static final String API_HOST = "api.thebus.org";
    private static final String SEARCH_HOST = "hea.thebus.org";
    private static final int PAGE = 10;
    private static final Charset SHIFT_JIS = Charset.forName("Shift_JIS");
    private static HttpServer server;

    /** code to name, in the file's order */
    private final Map<String, String> stops = new LinkedHashMap<>();
    /** route fields: ROUTE, HEADSIGN, VEHICLE, SHAPE, LAT, LON, EVERY, STOP:MINUTE,... */
    private final List<String[]> routes = new ArrayList<>();

    private BusWebServer() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BusWebServer.class.getResourceAsStream("/busweb.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\\|");
                if (f[0].equals("stop")) stops.put(f[1], f[2]);
                if (f[0].equals("route")) routes.add(Arrays.copyOfRange(f, 1, f.length));
            }
        }
    }

    /**
     * Starts the server on a free port of 127.0.0.1, once per JVM, and points Java's HTTP proxy at
     * it. Returns the port.
     */
    public static synchronized int start() throws IOException {
        if (server == null) {
            BusWebServer answers = new BusWebServer();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", answers::handle);
            server.start();
        }
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        return port;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = null;
        String type = "text/xml; charset=UTF-8";
        if (host.equals(API_HOST) && path.startsWith("/arrivals")) {
            body = arrivals(query.getOrDefault("stop", "")).getBytes(StandardCharsets.UTF_8);
        } else if (host.equals(API_HOST) && path.startsWith("/vehicle")) {
            body = vehicle(query.getOrDefault("num", "")).getBytes(StandardCharsets.UTF_8);
        } else if (host.equals(SEARCH_HOST)) {
            int start = Integer.parseInt(query.getOrDefault("start", "0"));
            body = search(URLDecoder.decode(query.getOrDefault("q", ""), SHIFT_JIS), start).getBytes(SHIFT_JIS);
            type = "text/html; charset=Shift_JIS";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new TreeMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    /** The next two buses of each route that serves the stop, from now on. */
    private String arrivals(String stop) {
        LocalTime now = LocalTime.now();
        int minuteNow = now.getHour() * 60 + now.getMinute();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stopTimes><stop>")
                .append(stop).append("</stop><timestamp>")
                .append(now.format(DateTimeFormatter.ofPattern("h:mm:ss a", Locale.US))).append("</timestamp>\n");
        for (String[] r : routes) {
            int every = Integer.parseInt(r[6]);
            for (String stopMinute : r[7].split(",")) {
                String[] sm = stopMinute.split(":");
                if (!sm[0].equals(stop)) continue;
                int offset = Integer.parseInt(sm[1]) % every;
                int next = minuteNow + Math.floorMod(offset - minuteNow, every);
                for (int t = next; t < next + 2 * every; t += every) {
                    LocalTime at = LocalTime.of(t / 60 % 24, t % 60);
                    xml.append("<arrival><route>").append(r[0]).append("</route><headsign>").append(r[1])
                            .append("</headsign><vehicle>").append(r[2]).append("</vehicle><stopTime>")
                            .append(at.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)))
                            .append("</stopTime><latitude>").append(r[4]).append("</latitude><longitude>")
                            .append(r[5]).append("</longitude><shape>").append(r[3]).append("</shape></arrival>\n");
                }
            }
        }
        return xml.append("</stopTimes>\n").toString();
    }

    /** The vehicle's position; no vehicle element for a number that no route has. */
    private String vehicle(String number) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<vehicles>");
        for (String[] r : routes) {
            if (r[2].equals(number)) {
                xml.append("<vehicle><number>").append(number).append("</number><latitude>").append(r[4])
                        .append("</latitude><longitude>").append(r[5]).append("</longitude></vehicle>");
            }
        }
        return xml.append("</vehicles>\n").toString();
    }

    /** One page of the stops whose name holds the word, PAGE hits from start, the word in bold. */
    private String search(String word, int start) {
        List<String> hits = new ArrayList<>();
        String upper = word.toUpperCase(Locale.US);
        for (Map.Entry<String, String> stop : stops.entrySet()) {
            if (!word.isEmpty() && stop.getValue().contains(upper)) {
                hits.add("<a href='/stop/?s=" + stop.getKey() + "'>"
                        + stop.getValue().replace(upper, "<b>" + upper + "</b>") + "<br>");
            }
        }
        StringBuilder html = new StringBuilder("<html><body>\n");
        for (int i = start; i < Math.min(start + PAGE, hits.size()); i++) {
            html.append(hits.get(i)).append('\n');
        }
        if (start + PAGE < hits.size()) {
            html.append("<a href='/?start=").append(start + PAGE).append("&q=").append(word).append("'>More Stops</a>\n");
        }
        return html.append("</body></html>\n").toString();
    }
}
