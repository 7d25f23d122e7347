/*
 * Carries multi-trace context across Kafka messages. On receipt, recvKafkaHeader decodes the
 * record headers into a string map, optionally records them as a profile message step, and hands
 * the map to recvMtrace. recvMtrace copies the traceparent, caller and custom trace values into
 * the TraceContext and falls back to a sampled new id. On send, sendKafkaHeader writes the
 * matching headers as bytes and returns the step id they carry.
 */
package valvadex.spring3_2;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {
	/**
	 * Shared budget for traceparent parse logs; messages print while it is at or above zero, so at
	 * most 31 appear.
	 */
	static int mtraceErrorCount = 30;

	/**
	 * When Kafka consumer receives message
	 */
	public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {
		if (ctx == null)
			return;

		Configure conf = Configure.getInstance();
		boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);

		if (!trace_kafka_header_enabled && !ConfMTrace.mtrace_enabled) {
			return;
		}

		Map<String,String> mapHeader = new HashMap<>();
		if (headers != null) {
			headers.forEach(h ->  {
				int len = 0;
				try {
					byte[] b = h.value();
					// Values are decoded with the platform charset: null becomes "null", values
					// over 1024 bytes keep their first 1024, a decode failure stores a marker like
					// "byte[2048]", and a repeated key keeps its last value.
					if (b == null) {
						mapHeader.put(h.key(), "null");						
					} else {
						len = b.length;
						if (len > 1024) {
							mapHeader.put(h.key(), new String(b, 0, 1024));
						} else {
							mapHeader.put(h.key(), new String(b));
						}
					}
				} catch (Exception e) {
					mapHeader.put(h.key(), "byte[" + len + "]");
				}
			});
		}

		if (trace_kafka_header_enabled) {
			int start_time = ctx.getElapsedTime();
			int hash = HashUtil.hash("KAFKA-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");
			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;
			
			StringBuilder vb = new StringBuilder();
			// Each header becomes a "key=value" line capped at 1024 characters, with "#" in place
			// of the value when the key is in trace_http_header_ignore_keys.
			for (String key : mapHeader.keySet()) {
				vb.append(key).append("=");
				if (!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
					vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
				} else {
					vb.append("#\n");
				}
			}
			step.desc = vb.toString();
			ctx.profile.add(step);
		}
		if (ConfMTrace.mtrace_enabled) {
			try {
				recvMtrace(ctx, mapHeader);
			} catch (Throwable t) {
				Logger.println("KafkaMTrace", 10, t);
			}
		}
	}
	
	
	private static void recvMtrace(TraceContext ctx, Map<String,String> mapHeader) {
		
		String parentKey = mapHeader.get(ConfMTrace._trace_mtrace_traceparent_key);
		boolean hasTraceparentKey = false;
		long traceparentStepId = 0;
		long traceparentMtid = 0;
		if (parentKey != null ) {
			hasTraceparentKey = true;
			String[] parts = parentKey.trim().split("-");
			// Reads version-traceid-parentid-flags: the last 16 hex digits of the trace id become
			// mtid and the parent id becomes the caller step. A trace id ending in
			// 000000000000abcd gives mtid 43981, and parent 00000000000000ff gives step 255.
			if (parts.length >= 4 ) {
				String mcallerTraceIdValue = parts[1];
				ctx.mcallerTraceparentValue = mcallerTraceIdValue;
				
				try {
					String mtidHex = mcallerTraceIdValue.substring(16);
					traceparentMtid = Long.parseUnsignedLong(mtidHex,16);
					ctx.mtid = traceparentMtid;
					// A zero mtid leaves the id unbuilt, so createId may supply one at the end.
					if (ctx.mtid != 0) {
						ctx.mtid_build_checked = true;
					}
				} catch(Throwable e) {
					if (mtraceErrorCount-- >= 0) {
						Logger.println("traceparent", e);
					}
				}
				
				try {
					traceparentStepId = Long.parseUnsignedLong(parts[2], 16);
					ctx.mcaller_stepId = traceparentStepId;
				} catch (Throwable e) {
					if (mtraceErrorCount-- >= 0) {
						Logger.println("traceparent", e);
					}
				}
			}
		}
		
		boolean hasCallerTx = false;
		String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key); 
		// Caller transaction and spec headers are read only when a POID header arrived.
		if (poid != null) {
			ctx.setCallerPOID(poid);
			if (ConfMTrace.mtid_mtrace_enabled) {
				String callerTx = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
				if (callerTx != null) {
					ctx.setTransferMTID_CALLERTX(callerTx);
					hasCallerTx = true;
				}
			}
			if (ConfMTrace.stat_mtrace_enabled) {
				String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
				if (val != null && val.length() > 0) {
					ctx.setTransferSPEC_URL1(val);
				}
			}
		}
		
		if (hasTraceparentKey) {
			MTraceHelper.applyTraceparentCaller(ctx, traceparentStepId, traceparentMtid);
		}
		
		if (ConfMTrace._custom_trace_header_enabled) {
			MTraceHelper.applyCustomTrace(ctx, mapHeader.get(ConfMTrace.custom_trace_header_key), hasCallerTx, traceparentMtid);
		}
		
		// Reached when no header supplied a non-zero id; createId can still return 0.
		if (ctx.mtid_build_checked == false) {
			ctx.mtid = createId();
			ctx.mtid_build_checked = true;
		}
	}
	
	static long createId() {
		if (ConfMTrace.mtrace_rate <=0) {
			return 0;
		}

		if (ConfMTrace.mtrace_alltx_enabled) {
			return KeyGen.next();
		}

		long next = KeyGen.next();

		// Samples on the hundreds and thousands digits: for 123456, 1234 % 100 is 34, so the id is
		// kept only when mtrace_rate exceeds 34; a rate of 100 or more keeps every id.
		if (Math.abs(next / 100 % 100) < ConfMTrace.mtrace_rate) {
			return next;
		}

		return 0;
	}
	
	/**
	 * When Kafka producer sends message
	 */
	
	public static long sendKafkaHeader(Headers headers) {
		// Stays 0 without a context or while mtrace_enabled is off.
		long stepId = 0;
		try {
			if (ConfMTrace.mtrace_enabled) {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {
					TraceHttpc.setRatedMtraceKey(ctx);
					// Values go out as bytes in the platform charset, the form recvKafkaHeader
					// decodes.
					headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID().getBytes());
					if (ConfMTrace.stat_mtrace_enabled) {
						headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1().getBytes());
					}
					// Drawn before the caller and traceparent headers so that both carry the same
					// step id.
					stepId = TraceContext.getNextCallerStepId();
					if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
						headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId).getBytes());
					}
					if (ConfMTrace.mtrace_traceparent_enabled) {
						String traceparent = ctx.transferMTID_TRACEPARENT(stepId);
						if (traceparent != null) {
							headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent.getBytes());
						}
					}
				}
			}
		} catch (Throwable e) {
			// On failure, the step id drawn so far, or 0, is still returned.
			Logger.println("A134", 10, e);
		}
		return stepId;
	}
}
