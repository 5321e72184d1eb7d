/*
 * Answers requests at weather_server_url's host, port and path with the forecast last given to the
 * constructor or serve(), as JSON.
 */
package standin;

import android.content.Context;

import com.brinedor.weather.widget.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the weather server: serves the forecast it is given over HTTP, at the address the
 * app's weather_server_url setting names.
 */
public final class WeatherServer implements AutoCloseable {
    private final HttpServer server;
    private volatile byte[] forecast;

    public WeatherServer(Context context, String forecast) throws IOException {
        URI address = URI.create(context.getString(R.string.weather_server_url));
        serve(forecast);
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext(address.getPath(), exchange -> {
            byte[] body = this.forecast;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void serve(String forecast) {
        this.forecast = forecast.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
