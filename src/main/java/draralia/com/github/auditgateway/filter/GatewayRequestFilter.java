/*
 * Registers a gateway-wide filter that records request bodies on Brave tracing spans before the
 * request is routed. For JSON, plain text, XML and small multipart bodies, it configures a
 * ModifyRequestBodyGatewayFilterFactory whose rewrite function logs the body and passes it on
 * unchanged. Every other request goes straight down the chain. The logging step opens a "request"
 * span, tags it with content type, client IP headers, masked headers, query parameters and a
 * masked body, then finishes the span whether tagging succeeds or fails.
 */
package draralia.com.github.auditgateway.filter;

import brave.Span;
import brave.Tracer;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.filter.factory.rewrite.ModifyRequestBodyGatewayFilterFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Component
public class GatewayRequestFilter {

    @Autowired
    private Tracer tracer;

    /**
     * Uses the same order value, -2, that the response filter returns from getOrder.
     */
    @Order(-2)
    @Bean
    public GlobalFilter apply() {
        return (exchange, chain) -> {

            // The content type is null when the header is absent, so every branch checks for null
            // and such requests fall to the pass-through branch.
            MediaType contentType = exchange.getRequest().getHeaders().getContentType();

            ModifyRequestBodyGatewayFilterFactory.Config modifyRequestConfig = new ModifyRequestBodyGatewayFilterFactory.Config();

            // includes compares type and subtype only, so application/json;charset=UTF-8 also
            // takes this branch.
            if (contentType != null && contentType.includes(MediaType.APPLICATION_JSON)) {
                // Object.class lets the factory decode JSON generically; prepareRequestBody later
                // casts it to a Map, so a top-level JSON array fails that cast and auditLog
                // records it as a span error.
                modifyRequestConfig
                        .setRewriteFunction(Object.class, Object.class, (webExchange, body) -> {
                            auditLog(webExchange, body);
                            // justOrEmpty turns a null body into an empty Mono, so a request sent
                            // without a body is forwarded without one.
                            return Mono.justOrEmpty(body);
                        });
            } else if (contentType != null && (contentType.includes(MediaType.TEXT_PLAIN) || contentType.includes(MediaType.APPLICATION_XML))) {
                modifyRequestConfig.setRewriteFunction(String.class, String.class,
                        (webExchange, body) -> {
                            auditLog(webExchange, body);
                            return Mono.justOrEmpty(body);
                        });
            } else if (contentType != null && (contentType.includes(MediaType.MULTIPART_FORM_DATA))) {
                // getContentLength() is -1 when no Content-Length header is sent, so such uploads
                // are passed through unread; a 2500-byte body is logged, a 3000-byte body is not.
                ServerHttpRequest request = exchange.getRequest();
                // Only multipart bodies of a declared length under 3000 bytes are read and logged.
                // They are read as bytes, so binary parts are forwarded unchanged.
                if (request.getHeaders().getContentLength() >= 0 && request.getHeaders().getContentLength() < 3000) {
                    modifyRequestConfig.setRewriteFunction(byte[].class, byte[].class,
                            (webExchange, body) -> {
                                auditLog(webExchange, body == null ? null : new String(body, StandardCharsets.UTF_8));
                                return Mono.justOrEmpty(body);
                            });
                } else {
                    return chain.filter(exchange);
                }
            } else {
                return chain.filter(exchange);
            }

            // The factory and filter are built per request because the config's body type depends
            // on this request's content type.
            GatewayFilter filter = new ModifyRequestBodyGatewayFilterFactory().apply(modifyRequestConfig);
            return filter.filter(exchange, chain);
        };
    }

    private void auditLog(ServerWebExchange exchange, Object originalRequestBody) {

        // nextSpan makes a child of the span in scope, if there is one, so the audit span joins
        // the request's trace.
        Span span = tracer.nextSpan().name("request");
        // Failures while tagging are caught and recorded on the span, so an audit problem does not
        // stop the request from being forwarded.
        try {
            Map<String, Object> headers = prepareHeaders(exchange);
            // The query map prints in the form {key=[v1, v2]}.
            String queryParam = exchange.getRequest().getQueryParams().toString();
            MediaType contentType = exchange.getRequest().getHeaders().getContentType();
            // Only the first value of each client IP header is tagged.
            List<String> realIp = exchange.getRequest().getHeaders().get("X-Real-IP");
            List<String> forwardIp = exchange.getRequest().getHeaders().get("X-Forwarded-For");

            if (contentType != null) {
                span.tag("content-type", contentType.toString());
            }
            if (realIp != null && !realIp.isEmpty()) {
                span.tag("X-Real-IP", realIp.get(0));
            }
            if (forwardIp != null && !forwardIp.isEmpty()) {
                span.tag("X-Forwarded-For", forwardIp.get(0));
            }
            span.tag("headers", headers.toString());
            span.tag("query-param", queryParam);
            span.tag("request-body", prepareRequestBody(contentType, originalRequestBody));
        } catch (Exception e) {
            span.error(e);
        } finally {
            span.finish();
        }
    }

    private String prepareRequestBody(MediaType contentType, Object originalRequestBody) {
        if (contentType != null && contentType.includes(MediaType.APPLICATION_JSON)) {
            // A copy is masked, so the routed service still gets the body as sent.
            LinkedHashMap<String, Object> body = new LinkedHashMap<>((Map<String, Object>) originalRequestBody);
            // Matching is a case-insensitive substring test on top-level keys only, so
            // "userPassword" is masked but a password inside a nested object is not.
            body.forEach((key, value) -> {
                if (key.toLowerCase().contains("client_secret") ||
                        key.toLowerCase().contains("password") ||
                        key.toLowerCase().contains("refresh_token")) {
                    // Replacing the value of an existing key during forEach does not change the
                    // map's structure, so the iteration is not disturbed.
                    body.put(key, "***");
                }
            });
            return body.toString();
        } else {
            // Text and XML bodies arrive as Strings, and multipart bodies as UTF-8-decoded
            // Strings.
            return originalRequestBody.toString();
        }
    }

    private Map<String, Object> prepareHeaders(ServerWebExchange exchange) {
        // The case-insensitive map finds "Authorization" under "authorization" and prints headers
        // sorted alphabetically; put keeps the original key spelling and replaces only the value.
        TreeMap<String, Object> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(exchange.getRequest().getHeaders());
        if (headers.containsKey("authorization")) {
            headers.put("authorization", "***");
        }
        return headers;
    }
}
