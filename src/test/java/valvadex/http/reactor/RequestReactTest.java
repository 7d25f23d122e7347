/*
 * Serves three GET requests with reactor-netty, wraps each server request in RequestReact inside
 * the handler, and keeps the wrapper so the assertions can run after the server is gone. The
 * checks cover URL, parameters with empty and valueless entries, headers, content type, method and
 * remote address.
 */
package valvadex.http.reactor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;

class RequestReactTest {
    @Test
    void readsAReactorNettyRequest() {
        // Keyed by URI, "?" and query string; string concatenation turns a null query into "null",
        // which the bare lookup relies on.
        Map<String, RequestReact> seen = new ConcurrentHashMap<>();
        DisposableServer server = HttpServer.create().host("127.0.0.1").port(0)
                .handle((req, res) -> {
                    RequestReact request = new RequestReact(req);
                    seen.put(request.getRequestURI() + "?" + request.getQueryString(), request);
                    return res.sendString(Mono.just("ok"));
                }).bindNow();
        try {
            HttpClient client = HttpClient.create().baseUrl("http://127.0.0.1:" + server.port())
                    .headers(h -> h.add("Content-Type", "text/plain").add("X-Custom", "v1"));
            for (String uri : List.of("/api/items?a=1&b=&c=3", "/api/items", "/api/flags?flag&a=1&flag")) {
                // block waits for each response, so all three wrappers are stored by the time the
                // loop ends.
                client.get().uri(uri).responseContent().aggregate().asString().block();
            }
        } finally {
            server.disposeNow();
        }

        RequestReact full = seen.get("/api/items?a=1&b=&c=3");
        // Only the path comes back, without scheme, host or query.
        assertEquals("/api/items", full.getRequestURL().toString());
        assertEquals("1", full.getParameter("a"));
        // "b=" gives an empty string, not null.
        assertEquals("", full.getParameter("b"));
        assertEquals("3", full.getParameter("c"));
        // Sorted because the order of the names is not part of the check.
        assertEquals(List.of("a", "b", "c"), Collections.list(full.getParameterNames()).stream().sorted().toList());
        assertEquals("v1", full.getHeader("X-Custom"));
        assertTrue(Collections.list(full.getHeaderNames()).contains("X-Custom"));
        assertEquals("text/plain", full.getContentType());
        assertEquals("GET", full.getMethod());
        assertEquals("127.0.0.1", full.getRemoteAddr());

        RequestReact bare = seen.get("/api/items?null");
        assertNull(bare.getQueryString());
        // With no query there are no parameter names.
        assertFalse(bare.getParameterNames().hasMoreElements());

        RequestReact flag = seen.get("/api/flags?flag&a=1&flag");
        assertEquals("1", flag.getParameter("a"));
        // A name without "=" gives null even when it appears twice, while a=1 between its two
        // occurrences still parses.
        assertNull(flag.getParameter("flag"));
    }
}
