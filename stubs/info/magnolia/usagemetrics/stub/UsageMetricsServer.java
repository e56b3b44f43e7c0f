// Stands in for the maker's usage-metrics server: HTTPS on port 443, prints each report it receives and answers 200.
package info.magnolia.usagemetrics.stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class UsageMetricsServer {

    /**
     * Listens on this machine with the key store named by javax.net.ssl.keyStore; adds each report to the list.
     */
    public static HttpsServer start(List<String> reports) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(report);
            reports.add(report);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(new CopyOnWriteArrayList<>());
        System.out.println("Usage-metrics server stand-in listening on https://usage-metrics.vendor.example/");
    }
}
