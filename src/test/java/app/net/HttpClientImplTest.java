package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.http.ApiResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The app backend client against a local server: the POST it sends, the body it returns, a refusal, a dated Retry-After. */
public class HttpClientImplTest {

    private static final String REFUSAL = "{\"Error\":{\"ErrorCode\":\"E104\",\"ErrorMessage\":\"No tickets left\"}}";
    private final List<String> seen = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("Authorization")
                    + " " + exchange.getRequestHeaders().getFirst("SessionID") + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/later")) {
                exchange.getResponseHeaders().set("Retry-After", "Wed, 21 Oct 2037 07:28:00 GMT");
            }
            byte[] out = (path.equals("/refused") ? REFUSAL : "{\"Message\":\"00AB\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/refused") ? 409 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void postsTheRequestAndReturnsTheBodyOrTheRefusal() throws Exception {
        HttpClientImpl client = new HttpClientImpl();
        client.setCredentials("tok-1", "sid-1");
        HttpRequest request = client.createRequest(base + "/remainingKeyCount");
        request.put("walletId", "00112233");
        ApiResponse response = client.execute(request);
        assertEquals(200, response.statusCode);
        assertEquals("{\"Message\":\"00AB\"}", response.body.getString());
        assertEquals("POST /remainingKeyCount Bearer tok-1 sid-1 application/json {\"walletId\":\"00112233\"}", seen.get(0));

        // nothing put: no body; a 200 with a dated Retry-After is still the answer
        assertEquals("{\"Message\":\"00AB\"}", client.execute(client.createRequest(base + "/later")).body.getString());
        assertEquals("POST /later Bearer tok-1 sid-1 application/json ", seen.get(1));

        try {
            client.execute(client.createRequest(base + "/refused"));
            fail("a refused request must throw");
        } catch (HttpException e) {
            assertEquals(409, e.errorCode);
            assertEquals(REFUSAL, e.getMessage());
        }
    }

    @Test
    public void theCmsClientKeepsTheRefusalStatus() throws Exception {
        app.http.HttpRequestSender sender = new app.http.HttpRequestSender();
        app.http.RequestBuilder request = sender.createRequest(base + "/refused");
        request.put("WalletId", "00112233");
        try {
            sender.execute(request);
            fail("a refused request must throw");
        } catch (app.http.ApiException e) {
            assertEquals(409, e.getErrorCode());
            assertEquals(REFUSAL, e.getMessage());
        }
    }
}
