/*
 * Runs a JDK HttpServer on a free local port for each test and drives a RestTemplate against it.
 * Each test then checks the headers the server received and the steps in the thread's trace
 * context. The first test covers the default wrapping mode, and the second covers interceptor
 * mode, switched on through WeaveConf's static flags, which stop resets so the tests stay
 * independent.
 */
package org.springframework.web.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.client.support.InterceptingHttpAccessor;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStep;
import valvadex.spring3_2.ValvadexRestTemplateInterceptor;
import valvadex.spring3_2.WeaveConf;

/** Spring's RestTemplate as the agent, started by surefire with -javaagent, weaves it. */
class RestTemplateWeavingTest {
    HttpServer server;
    Headers received;
    String base;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Keeps only the most recent request's headers, so each assertion reads the headers of
            // the last call.
            received = exchange.getRequestHeaders();
            byte[] body = ("got " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            // Paths under /items answer 200 and all others 404, and the body echoes the request
            // URI.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/items") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
        // Unbinds the thread's context so that the next test starts without one.
        TraceContextManager.endTrace();
        WeaveConf.trace_resttemplate_interceptor_enabled = false;
        WeaveConf.trace_resttemplate_query_string_enabled = false;
    }

    static RestOperations template() {
        return (RestOperations) (Object) new RestTemplate();
    }

    @Test
    void wrapModeSendsTraceHeadersAndRecordsEachCall() {
        RestOperations template = template();
        // The call works without a context but sends no traceparent.
        assertEquals("got /items/7?q=1", template.getForObject(base + "/items/{id}?q=1", String.class, "7"));
        assertNull(received.getFirst(ConfMTrace._trace_mtrace_traceparent_key), "no context, no header");

        TraceContext ctx = TraceContextManager.startTrace("/wrap");
        assertEquals("got /items/7?q=1", template.getForObject(base + "/items/{id}?q=1", String.class, "7"));
        assertNotNull(received.getFirst(ConfMTrace._trace_mtrace_poid_key));
        assertNotNull(received.getFirst(ConfMTrace._trace_mtrace_spec_key1));
        assertNotNull(received.getFirst(ConfMTrace._trace_mtrace_caller_key));
        String traceparent = received.getFirst(ConfMTrace._trace_mtrace_traceparent_key);
        assertEquals(1, ctx.profile.size());
        HttpcStep step = (HttpcStep) ctx.profile.get(0);
        assertEquals("RestTemplate", step.driver);
        assertEquals("127.0.0.1", step.host);
        assertEquals(server.getAddress().getPort(), step.port);
        // The url keeps the template's placeholder and drops the query, while the expanded
        // variable goes into parameter.
        assertEquals("/items/{id}", step.url);
        assertEquals("7", step.parameter);
        assertEquals(200, step.status);
        // With the default mtrace_rate of 100, every draw passes, so ctx.mtid is set; the
        // traceparent sent carries it, with the step id as the parent id.
        assertEquals(String.format("00-%032x-%016x-01", ctx.mtid, step.stepId), traceparent);

        // A 404 throws, yet the step is still recorded, with the exception in error.
        assertThrows(HttpClientErrorException.class, () -> template.getForObject(base + "/missing", String.class));
        HttpcStep failed = (HttpcStep) ctx.profile.get(1);
        assertEquals("/missing", failed.url);
        assertInstanceOf(HttpClientErrorException.class, failed.error);
    }

    @Test
    void interceptorModeRegistersOnceAndRecordsQueryAndReason() {
        // Set before the template is built, and reset again in stop.
        WeaveConf.trace_resttemplate_interceptor_enabled = true;
        WeaveConf.trace_resttemplate_query_string_enabled = true;
        RestOperations template = template();
        TraceContext ctx = TraceContextManager.startTrace("/intercept");
        template.getForObject(base + "/items/{id}?q=1", String.class, "7");
        assertThrows(HttpClientErrorException.class, () -> template.getForObject(base + "/missing", String.class));

        List<?> interceptors = ((InterceptingHttpAccessor) template).getInterceptors();
        // After two calls, the template still holds exactly one agent interceptor.
        assertEquals(1, interceptors.stream().filter(i -> i instanceof ValvadexRestTemplateInterceptor).count());
        assertNotNull(received.getFirst(ConfMTrace._trace_mtrace_traceparent_key));
        assertEquals(2, ctx.profile.size());
        HttpcStep ok = (HttpcStep) ctx.profile.get(0);
        // In this mode the url is expanded and, because the query-string flag is on, includes the
        // query.
        assertEquals("/items/7?q=1", ok.url);
        assertEquals(200, ok.status);
        assertNull(ok.reason);
        HttpcStep missing = (HttpcStep) ctx.profile.get(1);
        assertEquals(404, missing.status);
        // The reason phrase is recorded for the failed call, while the 200 step keeps null.
        assertEquals("Not Found", missing.reason);
    }
}
