/*
 * Stand-in for the download host, which can't be had here: a loopback HTTP file server that serves
 * the files given to it and honours Range requests ("bytes=a-b", "bytes=a-") as the downloader
 * sends them. It can fail a path's next request with 500 and hold its answers back.
 */
package downloadhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadHost implements AutoCloseable {
    /** The body goes out in pieces of this size, 10 ms apart, as over a real network. */
    private static final int PIECE = 16 * 1024;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Paths whose next request is answered 500. */
    public final Set<String> failOnce = ConcurrentHashMap.newKeySet();
    /** Answers wait until this is counted down (at most a minute). */
    public volatile CountDownLatch hold = new CountDownLatch(0);
    /** How many requests came in. */
    public final AtomicInteger requests = new AtomicInteger();

    public DownloadHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
    }

    /** Serves the content under the name and returns its URL. */
    public String put(String name, byte[] content) {
        files.put("/" + name, content);
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/" + name;
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try {
            hold.await(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body = files.get(path);
        if (body == null || failOnce.remove(path)) {
            exchange.sendResponseHeaders(body == null ? 404 : 500, -1);
            exchange.close();
            return;
        }
        int from = 0;
        int to = body.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range);
        boolean partial = m.matches();
        if (partial) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        exchange.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = from; at <= to; at += PIECE) {
                out.write(body, at, Math.min(PIECE, to + 1 - at));
                out.flush();
                pause();
            }
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        hold.countDown();
        server.stop(0);
    }
}
