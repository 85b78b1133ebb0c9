/*
 * Stand-in for the time server the one-time-password screen syncs with (the real one can't be
 * had): a local HTTP server that answers every request with an empty 204 whose Date header holds
 * this machine's clock. Point the app at it with the setting "OTP.TimeServer" =
 * "http://127.0.0.1:PORT/". Run alone: java stubs/engine/java/timeserver/TimeServer.java [port]
 */
package timeserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeServer {

    /**
     * Serves on 127.0.0.1:port (0 picks a free port; getAddress().getPort() tells which).
     */
    public static HttpServer start(int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("Date", format.format(new Date()));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        final HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("time server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
