/*
 * Tests how KafkaProfile carries multi-transaction trace data across Kafka record headers. A
 * producer trace writes headers with sendKafkaHeader, and a consumer context reads them with
 * recvKafkaHeader. The tests then check the shared trace id, the caller fields and the optional
 * header-listing step. Tests change static ConfTrace and ConfMTrace fields and a system property,
 * so they stay independent only because reset restores those values after each one.
 */
package valvadex.spring3_2;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.StringSet;

class KafkaProfileTest {
    @AfterEach
    void reset() {
        // Ends the thread's current trace so a context started by one test is not still current in
        // the next.
        TraceContextManager.endTrace();
        System.clearProperty("trace_kafka_header_enabled");
        // Puts back the shared static settings the tests change, so each test starts from the same
        // ignore list, rate and flags.
        ConfTrace.trace_http_header_ignore_keys = new StringSet("");
        ConfMTrace.mtid_mtrace_enabled = true;
        ConfMTrace.mtrace_rate = 100;
        ConfMTrace.mtrace_alltx_enabled = false;
    }

    /**
     * lastHeader returns null for an absent key, so calling this on a missing header throws
     * instead of yielding a string.
     */
    static String text(Headers headers, String key) {
        return new String(headers.lastHeader(key).value(), StandardCharsets.UTF_8);
    }

    @Test
    void consumerTakesTheProducersTraceFromRecordHeaders() {
        TraceContext producer = TraceContextManager.startTrace("/orders/send");
        Headers headers = new RecordHeaders();
        long stepId = KafkaProfile.sendKafkaHeader(headers);
        // The producer trace must end first, or startTrace below would not give the consumer its
        // own context.
        TraceContextManager.endTrace();
        assertEquals(TraceContext.transferPOID(), text(headers, ConfMTrace._trace_mtrace_poid_key));
        assertNotNull(headers.lastHeader(ConfMTrace._trace_mtrace_spec_key1));
        assertTrue(text(headers, ConfMTrace._trace_mtrace_caller_key).endsWith("," + stepId));
        // Expected layout: version 00, mtid as 32 hex digits, step id as 16 hex digits, flags 01.
        // For example, mtid 255 becomes 30 zeros followed by ff.
        assertEquals(String.format("00-%032x-%016x-01", producer.mtid, stepId), text(headers, ConfMTrace._trace_mtrace_traceparent_key));

        TraceContext consumer = TraceContextManager.startTrace("/orders/recv");
        KafkaProfile.recvKafkaHeader(consumer, "orders", headers);
        assertNotEquals(0, producer.mtid);
        assertEquals(producer.mtid, consumer.mtid);
        assertEquals(stepId, consumer.mcaller_stepId);
        assertEquals(TraceContext.transferPOID(), consumer.mcaller_poid);
        assertEquals(producer.txid, consumer.mcaller_txid);
        assertEquals("/orders/send", consumer.mcaller_spec);
        // The property is cleared in reset, so recvKafkaHeader adds no step to the profile here.
        assertTrue(consumer.profile.isEmpty(), "no header step while trace_kafka_header_enabled is off");
    }

    @Test
    void headerStepListsHeadersWithIgnoredLongAndNullValues() {
        System.setProperty("trace_kafka_header_enabled", "true");
        // The ignore list is parsed from comma-separated text and holds secret and token.
        ConfTrace.trace_http_header_ignore_keys = new StringSet("secret, token");
        Headers headers = new RecordHeaders();
        headers.add("secret", "pw".getBytes());
        headers.add("long", "x".repeat(1500).getBytes());
        headers.add("empty", null);
        headers.add("plain", "v".getBytes());
        TraceContext ctx = new TraceContext("/consume");
        KafkaProfile.recvKafkaHeader(ctx, "orders", headers);

        // Only one header-listing step is added for all four headers.
        assertEquals(1, ctx.profile.size());
        MessageStep step = (MessageStep) ctx.profile.get(0);
        assertEquals("KAFKA-HEADERS", DataTextAgent.MESSAGE.get(step.hash));
        // An ignored key keeps its name but its value is shown as #.
        assertTrue(step.desc.contains("secret=#\n"));
        assertTrue(step.desc.contains("long=" + "x".repeat(1024) + "\n"));
        assertTrue(step.desc.contains("empty=null\n"));
        assertTrue(step.desc.contains("plain=v\n"));
        // Each header gives exactly one line, so the 1500-character value is cut to 1024
        // characters and not split.
        assertEquals(4, step.desc.split("\n").length);
    }

    @Test
    void shortTraceparentIsOnlyNotedAndAMissingIdFollowsTheRate() {
        Headers shortParent = new RecordHeaders();
        shortParent.add(ConfMTrace._trace_mtrace_traceparent_key, "00-abc".getBytes());
        TraceContext noted = new TraceContext("/a");
        KafkaProfile.recvKafkaHeader(noted, "orders", shortParent);
        // "00-abc" is too short to parse, so no caller value or step id is set, yet the id build
        // is still marked as checked.
        assertNull(noted.mcallerTraceparentValue);
        assertEquals(0, noted.mcaller_stepId);
        assertTrue(noted.mtid_build_checked);

        // With rate 0 and no headers at all, the context keeps mtid 0.
        ConfMTrace.mtrace_rate = 0;
        TraceContext unrated = new TraceContext("/b");
        KafkaProfile.recvKafkaHeader(unrated, "orders", new RecordHeaders());
        assertEquals(0, unrated.mtid);
        assertTrue(unrated.mtid_build_checked);

        ConfMTrace.mtrace_rate = 1;
        ConfMTrace.mtrace_alltx_enabled = true;
        for (int i = 0; i < 20; i++) {
            // With rate 1 and all-transaction tracing on, none of twenty createId draws returns 0.
            assertNotEquals(0, KafkaProfile.createId());
        }
    }

    @Test
    void traceparentCarriesAStepIdWithoutTheCallerHeader() {
        // With this flag off, the caller header is not written, yet the traceparent still carries
        // the step id to the consumer.
        ConfMTrace.mtid_mtrace_enabled = false;
        TraceContext producer = TraceContextManager.startTrace("/send");
        Headers headers = new RecordHeaders();
        long stepId = KafkaProfile.sendKafkaHeader(headers);
        assertNotEquals(0, stepId);
        assertNull(headers.lastHeader(ConfMTrace._trace_mtrace_caller_key));
        assertEquals(String.format("00-%032x-%016x-01", producer.mtid, stepId), text(headers, ConfMTrace._trace_mtrace_traceparent_key));

        TraceContext consumer = new TraceContext("/recv");
        KafkaProfile.recvKafkaHeader(consumer, "orders", headers);
        assertEquals(producer.mtid, consumer.mtid);
        assertEquals(stepId, consumer.mcaller_stepId);
    }
}
