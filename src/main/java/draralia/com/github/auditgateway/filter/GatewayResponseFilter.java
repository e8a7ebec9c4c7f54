/*
 * Wraps each response in a decorator so that every body chunk written to the client is copied,
 * tagged on a new "response" span with a masked body, the headers and the status, and re-emitted
 * unchanged. Before handing the exchange on, it adds a correlation-id header holding the current
 * trace id. Masking is chosen by the request's content type. JSON is parsed and its token fields
 * masked, XML, HTML and plain text are logged as is, and anything else is logged as an empty
 * string.
 */
package draralia.com.github.auditgateway.filter;

import brave.Span;
import brave.Tracer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.reactivestreams.Publisher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Component
public class GatewayResponseFilter implements GlobalFilter, Ordered {

    @Autowired
    private Tracer tracer;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        ServerHttpResponse originalResponse = exchange.getResponse();
        DataBufferFactory bufferFactory = originalResponse.bufferFactory();
        // The decorator must be swapped into the exchange before the chain runs, because the
        // routing filter calls writeWith later, once the downstream response arrives.
        ServerHttpResponseDecorator decoratedResponse = new ServerHttpResponseDecorator(originalResponse) {
            @Override
            public Mono<Void> writeWith(final Publisher<? extends DataBuffer> body) {
                // Publishers that are not a Flux are written without being logged.
                if (body instanceof Flux) {
                    Flux<? extends DataBuffer> fluxBody = (Flux<? extends DataBuffer>) body;
                    // map runs once per DataBuffer, so a body split into several chunks yields one
                    // span per chunk, and each chunk is parsed on its own.
                    return super.writeWith(fluxBody.map(dataBuffer -> {

                        Span span = tracer.nextSpan().name("response");

                        // Reading drains the buffer, so the copied bytes are wrapped into a new
                        // buffer for the client, and the drained one is released.
                        byte[] responseContent = new byte[dataBuffer.readableByteCount()];
                        dataBuffer.read(responseContent);
                        DataBufferUtils.release(dataBuffer);

                        // The bytes are decoded as UTF-8 whatever charset the response declares.
                        String originalContent = new String(responseContent, StandardCharsets.UTF_8);

                        span.tag("response-body", prepareResponseBody(exchange, originalContent));
                        span.tag("headers", originalResponse.getHeaders().toString());
                        span.tag("status", String.valueOf(originalResponse.getStatusCode()));
                        span.finish();
                        return bufferFactory.wrap(responseContent);
                    }));
                }
                return super.writeWith(body);
            }
        };
        // Added before the chain runs so the header is set before the response is committed.
        exchange.getResponse().getHeaders().add("correlation-id", tracer.currentSpan().context().traceIdString());
        return chain.filter(exchange.mutate().response(decoratedResponse).build());
    }

    @Override
    public int getOrder() {
        return -2;
    }

    private String prepareResponseBody(ServerWebExchange exchange, String originalContent) {
        // The request's content type, not the response's, decides how the body is logged.
        MediaType contentType = exchange.getRequest().getHeaders().getContentType();
        if (contentType != null && contentType.includes(MediaType.APPLICATION_JSON)) {
            ObjectMapper objectMapper = new ObjectMapper();
            TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
            };
            try {
                HashMap<String, Object> responseBody = objectMapper.readValue(originalContent, typeRef);
                // Only top-level keys containing the underscore forms are masked; "accessToken"
                // would not match.
                responseBody.forEach((key, val) -> {
                    if (key.toLowerCase().contains("refresh_token") || key.toLowerCase().contains("access_token")) {
                        responseBody.put(key, "***");
                    }
                });
                return responseBody.toString();
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                return "";
            }
        } else if (contentType != null && (contentType.includes(MediaType.APPLICATION_XML) ||
                contentType.includes(MediaType.TEXT_HTML) ||
                contentType.includes(MediaType.TEXT_PLAIN))) {
            return originalContent;
        } else {
            return "";
        }
    }
}
