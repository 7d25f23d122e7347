/*
 * Starts a local reactor-netty server that echoes each request's method, URI, query, parameters
 * and the four trace headers. It then makes three RestTemplate calls inside one context: two are
 * answered 200 and /missing is answered 404. Next it puts trace headers on a Kafka record, ends
 * that context, reads the same headers into a second context, and prints both contexts' ids and
 * steps so the link between them can be compared.
 */
package valvadex.example;

import java.util.Collections;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

import io.netty.handler.codec.http.HttpResponseStatus;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.http.reactor.RequestReact;
import valvadex.lang.step.HttpcStep;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.Step;
import valvadex.spring3_2.KafkaProfile;

/**
 * Plays the host's part that is not in this module: it starts and ends the trace contexts, builds
 * RequestReact in a reactor-netty handler and hands Kafka record headers to KafkaProfile.
 * Run it under the agent: mvn -q exec:exec
 */
public class ExampleApp {
    public static void main(String[] args) {
        // Port 0 picks a free port, and server.port() below reads the one actually bound.
        DisposableServer server = HttpServer.create().host("127.0.0.1").port(0).handle((req, res) -> {
            RequestReact request = new RequestReact(req);
            StringBuilder sb = new StringBuilder(request.getMethod()).append(' ').append(request.getRequestURI())
                    .append(" query=").append(request.getQueryString());
            // getParameterNames returns a raw Enumeration, hence the cast of each name.
            for (Object name : Collections.list(request.getParameterNames())) {
                sb.append(' ').append(name).append('=').append(request.getParameter((String) name));
            }
            for (String key : new String[] { ConfMTrace._trace_mtrace_poid_key, ConfMTrace._trace_mtrace_spec_key1,
                    ConfMTrace._trace_mtrace_caller_key, ConfMTrace._trace_mtrace_traceparent_key }) {
                // A header the client did not send prints as null.
                sb.append("\n    ").append(key).append(": ").append(request.getHeader(key));
            }
            // /missing answers 404, so that call throws a RestClientException, which is caught
            // below.
            return res.status(req.uri().startsWith("/missing") ? HttpResponseStatus.NOT_FOUND : HttpResponseStatus.OK)
                    .sendString(reactor.core.publisher.Mono.just(sb.toString()));
        }).bindNow();
        String base = "http://127.0.0.1:" + server.port();
        RestOperations rest = (RestOperations) (Object) new RestTemplate();

        // The calls below are recorded only while this thread has a context.
        TraceContext producer = TraceContextManager.startTrace("/example");
        System.out.println("response: " + rest.getForObject(base + "/items/{id}?q=blue", String.class, "7"));
        System.out.println("response: " + rest.getForObject(base + "/health", String.class));
        try {
            rest.getForObject(base + "/missing", String.class);
        } catch (RestClientException e) {
            System.out.println("response: " + e.getClass().getSimpleName());
        }
        ProducerRecord<String, String> record = new ProducerRecord<>("orders", "order-1");
        // The record's headers go to KafkaProfile while the producer context is still bound; the
        // returned step id is printed later beside the consumer's caller step id.
        long stepId = KafkaProfile.sendKafkaHeader(record.headers());
        // Ending unbinds the context, but the producer reference keeps its profile readable for
        // printSteps.
        TraceContextManager.endTrace();
        server.disposeNow();
        printSteps(producer);

        TraceContext consumer = TraceContextManager.startTrace("/orders");
        // No broker is involved: the consumer context reads the headers of the same record the
        // producer side wrote.
        KafkaProfile.recvKafkaHeader(consumer, "orders", record.headers());
        TraceContextManager.endTrace();
        System.out.printf("kafka producer: mtid=%d stepId=%d%n", producer.mtid, stepId);
        System.out.printf("kafka consumer: mtid=%d caller stepId=%d caller poid=%s%n", consumer.mtid, consumer.mcaller_stepId, consumer.mcaller_poid);
        printSteps(consumer);
    }

    /**
     * Prints HttpcStep and MessageStep entries and skips every other step type; an error shows as
     * its simple class name.
     */
    static void printSteps(TraceContext ctx) {
        for (Step step : ctx.profile) {
            if (step instanceof HttpcStep h) {
                System.out.printf("step %s %s:%d %s param=%s status=%d reason=%s stepId=%d error=%s%n", h.driver, h.host, h.port,
                        h.url, h.parameter, h.status, h.reason, h.stepId, h.error == null ? null : h.error.getClass().getSimpleName());
            } else if (step instanceof MessageStep m) {
                System.out.println("step KAFKA-HEADERS\n" + m.desc);
            }
        }
    }
}
