/*
 * Stand-in for the notify server that InstallReferrerNotifier's NOTIFY_URL names, which can't be
 * reached here: a JDK HttpServer on a loopback port serving /it.php. It records each request's
 * query parameters and answers 200 when lat, long, advid and sig are there, 400 otherwise.
 */
package notifyserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NotifyServer {
    private final HttpServer server;
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public NotifyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/it.php", exchange -> {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            requests.add(query);
            boolean complete = true;
            for (String name : new String[] {"lat", "long", "advid", "sig"}) {
                complete &= query.get(name) != null && !query.get(name).isEmpty();
            }
            exchange.sendResponseHeaders(complete ? 200 : 400, -1);
            exchange.close();
        });
        server.start();
    }

    /** The address to give the notify.url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/it.php";
    }

    public List<Map<String, String>> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }
}
