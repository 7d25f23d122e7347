/*
 * Traces RestTemplate calls as a client interceptor. registerInterceptor adds one instance to a
 * template's interceptor list. intercept then builds an HttpCallSpec from the request URI, adds
 * multi-trace headers, starts the call, runs the rest of the chain and ends the call with its
 * status, reason and any exception.
 */
package valvadex.spring3_2;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.InterceptingHttpAccessor;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.util.StringUtil;

public class ValvadexRestTemplateInterceptor implements ClientHttpRequestInterceptor {
    public static void registerInterceptor(Object restTemplate) {
        try {
            InterceptingHttpAccessor accessor = (InterceptingHttpAccessor) restTemplate;
            List<ClientHttpRequestInterceptor> interceptors = accessor.getInterceptors();
            // A template that already holds an instance is left unchanged; one that is not an
            // InterceptingHttpAccessor fails the cast and is only logged.
            for (int i = 0; i < interceptors.size(); i++) {
                if (interceptors.get(i) instanceof ValvadexRestTemplateInterceptor) {
                    return;
                }
            }
            interceptors.add(new ValvadexRestTemplateInterceptor());
        } catch (Throwable t) {
            Logger.println("RestTemplate", 10, "registerInterceptor", t);
        }
    }

    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        TraceContext ctx = TraceContextManager.getLocalContext();
        // Without a trace context, the request passes through untraced.
        if (ctx == null) {
            return execution.execute(request, body);
        }
        
        HttpCallSpec spec = new HttpCallSpec();
        spec.driver = "RestTemplate";

        URI uri = request.getURI();
        if (uri != null) {
            spec.host = uri.getHost();
            spec.port = uri.getPort();
            spec.url = uri.getPath();
            if (StringUtil.isEmpty(spec.url)) {
                spec.url = "/";
            }
            if (WeaveConf.trace_resttemplate_query_string_enabled) {
                // The raw query stays encoded, so path /a with query x=1%202 records "/a?x=1%202".
                String query = uri.getRawQuery();
                if (query != null && query.length() > 0) {
                    spec.url = spec.url + "?" + query;
                }
            }
            // URI.getPort gives -1 when no port is present, so the port becomes 443 for https and
            // 80 for any other scheme.
            if (spec.port <= 0) {
                if ("https".equals(uri.getScheme())) {
                    spec.port = 443;
                } else {
                    spec.port = 80;
                }
            }
        }
        
        // Headers are added before startHttpCall, and their failures are swallowed so propagation
        // errors never stop the request.
        try {
            if (ConfMTrace.mtrace_enabled) {
                TraceHttpc.setRatedMtraceKey(ctx);
                request.getHeaders().add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
                if (ConfMTrace.stat_mtrace_enabled) {
                    request.getHeaders().add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
                }
                // The step id is assigned only with multi-trace on, and it is shared by the caller
                // header and the traceparent.
                spec.stepId = TraceContext.getNextCallerStepId();
                if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                    request.getHeaders().add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(spec.stepId));
                }
                if (ConfMTrace.mtrace_traceparent_enabled) {
                    String traceparent = ctx.transferMTID_TRACEPARENT(spec.stepId);
                    if (traceparent != null) {
                        request.getHeaders().add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
                    }
                }
            }
        } catch (Throwable e) {
        }
        
        HttpcContext hctx = TxHttpC.startHttpCall(spec);
        int status = 0;
        String reason = null;
        Throwable thr = null;
        ClientHttpResponse response;
        try {
            response = execution.execute(request, body);
            try {
                status = response.getStatusCode().value();
                // Reason is kept only for non-200 codes; a failure reading the status code leaves
                // status 0.
                reason = status == 200 ? null : response.getStatusText();
            } catch (Throwable e) {
            }
            return response;
        } catch (IOException e) {
            thr = e;
            throw e;
        } catch (RuntimeException e) {
            thr = e;
            throw e;
        } finally {
            try {
                // Runs on every path; its own errors are swallowed so they cannot hide the
                // response or exception.
                TxHttpC.endHttpCall(hctx, status, reason, thr);
            } catch (Throwable e) {
            }
        }
    }
}
