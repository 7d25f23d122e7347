/*
 * Traces outbound RestTemplate calls in one of two modes, chosen per call by
 * WeaveConf.trace_resttemplate_interceptor_enabled. In interceptor mode, execute only registers
 * ValvadexRestTemplateInterceptor on the instance, and that interceptor does the tracing.
 * Otherwise, when a trace context exists, execute builds an HttpCallSpec from the URL and wraps
 * two objects. The wrapped request callback adds propagation headers through $$transfer and starts
 * the call, and the wrapped response extractor captures the status. The finally block ends the
 * call.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URL;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.ref.INT;
import valvadex.lang.ref.OBJECT;
import valvadex.spring3_2.WeaveConf;
import valvadex.spring3_2.ValvadexRestTemplateInterceptor;
import valvadex.util.StringUtil;

@Weaving
public class RestTemplate {
    /**
     * Lets later calls on this instance skip registration; registerInterceptor also checks the
     * list for an existing instance.
     */
    private volatile boolean valvadex_interceptor_added = false;

    @Nullable
    public <T> T execute(String url, HttpMethod method, @Nullable RequestCallback requestCallback, @Nullable ResponseExtractor<T> responseExtractor, Object... uriVariables) throws RestClientException {
        // These mutable holders let the anonymous callbacks, which may capture only effectively
        // final locals, pass the call context, status and reason to the finally block.
        OBJECT<HttpcContext> hctxRef = new OBJECT<>();
        RestClientException thr = null;
        INT status = new INT();
        OBJECT<String> reason = new OBJECT<>();
        boolean interceptorMode = WeaveConf.trace_resttemplate_interceptor_enabled;
        try {
            if (interceptorMode) {
                if (!valvadex_interceptor_added) {
                    ValvadexRestTemplateInterceptor.registerInterceptor(this);
                    valvadex_interceptor_added = true;
                }
            } else {
                TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {
                    HttpCallSpec spec = new HttpCallSpec();
                    spec.driver = "RestTemplate";
                    try {
                        // Only the path is kept: an https URL with path /users/7, a query and no
                        // port records url /users/7 and, since getPort returns -1, port 443.
                        URL urlObj = new URL(url);
                        spec.url = urlObj.getPath();
                        if (StringUtil.isEmpty(spec.url)) {
                            spec.url = "/";
                        }
                        spec.host = urlObj.getHost();
                        spec.port = urlObj.getPort();
                        if (spec.port <= 0) {
                            if ("https".equals(urlObj.getProtocol())) {
                                spec.port = 443;
                            } else {
                                spec.port = 80;
                            }
                        }
                    } catch (Exception e) {
                        // A URL that fails to parse, such as one with no scheme, records an empty
                        // url and host.
                        spec.url = "";
                        spec.host = "";
                    }
                    // Variables are joined in order with commas, so ("7", "x") gives "7,x".
                    if (uriVariables != null && uriVariables.length > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < uriVariables.length; i++) {
                            if (i > 0) {
                                sb.append(",");
                            }
                            sb.append(uriVariables[i]);
                        }
                        spec.parameter = sb.toString();
                    }
                    RequestCallback requestCallbackOrg = requestCallback;
                    requestCallback = new RequestCallback() {
                        public void doWithRequest(ClientHttpRequest request) throws IOException {
                            // Runs when the request is prepared, so the headers reach the outgoing
                            // request; if it never runs, hctxRef.value stays null for endHttpCall.
                            spec.stepId = RestTemplate.$$transfer(request.getHeaders(), ctx);
                            hctxRef.value = TxHttpC.startHttpCall(spec);
                            if (requestCallbackOrg != null) {
                                requestCallbackOrg.doWithRequest(request);
                            }
                        }
                    };
                    ResponseExtractor<T> responseExtractorOrg = responseExtractor;
                    responseExtractor = new ResponseExtractor<T>() {
                        public T extractData(ClientHttpResponse response) throws IOException {
                            try {
                                // Failures reading the status are swallowed so extraction still
                                // runs; reason is kept only for non-200 codes.
                                status.value = response.getStatusCode().value();
                                reason.value = status.value == 200 ? null : response.getStatusText();
                            } catch (Throwable e) {}
                            return responseExtractorOrg == null ? null : responseExtractorOrg.extractData(response);
                        }
                    };
                }
            }
            // OriginMethod supplies the result; the callback and extractor were reassigned before
            // this call.
            return OriginMethod.callRestClientException();
        } catch (RestClientException e) {
            // Only RestClientException is recorded; other exceptions reach endHttpCall with thr
            // still null.
            thr = e;
            throw e;
        } finally {
            // Skipped in interceptor mode, where the interceptor ends its own call; endHttpCall
            // errors are swallowed so they cannot replace the result or exception.
            if (!interceptorMode) {
                try {
                    TxHttpC.endHttpCall(hctxRef.value, status.value, reason.value, thr);
                } catch (Throwable e) {}
            }
        }
    }

    static long $$transfer(HttpHeaders headers, TraceContext ctx) {
        try {
            // Returns 0 when multi-trace is off and on any failure, possibly after some headers
            // were already added.
            if (!ConfMTrace.mtrace_enabled) {
                return 0L;
            }
            TraceHttpc.setRatedMtraceKey(ctx);
            headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
            if (ConfMTrace.stat_mtrace_enabled) {
                headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
            }
            // One step id feeds both the caller header and the traceparent and is returned for
            // spec.stepId; the caller header is sent only when mtid is non-zero.
            long stepId = TraceContext.getNextCallerStepId();
            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0L) {
                headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
            }
            if (ConfMTrace.mtrace_traceparent_enabled) {
                String traceparent = ctx.transferMTID_TRACEPARENT(stepId);
                if (traceparent != null) {
                    headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
                }
            }
            return stepId;
        } catch (Throwable e) {
            return 0L;
        }
    }
}
