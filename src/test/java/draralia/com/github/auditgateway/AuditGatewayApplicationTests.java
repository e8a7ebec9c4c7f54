/*
 * Drives the running application over HTTP with WebTestClient against a MockWebServer backend that
 * echoes each request. Each test checks two things apart: bodies reach the backend and come back
 * unchanged, while the spans named request and response carry masked or verbatim tags. Spans are
 * found through the correlation-id response header. The backend URL is supplied as the BACKEND_URL
 * property before the context starts. The TestSpanHandler bean holds every finished span across
 * all tests, so each lookup narrows by trace id. One test also calls GatewayResponseFilter
 * directly to check that a written Netty buffer is released.
 */
package draralia.com.github.auditgateway;

import static org.assertj.core.api.Assertions.assertThat;

import brave.Tracer;
import brave.handler.MutableSpan;
import brave.test.TestSpanHandler;

import draralia.com.github.auditgateway.filter.GatewayResponseFilter;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.NettyDataBufferFactory;
import org.springframework.http.MediaType;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.EntityExchangeResult;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.core.publisher.Flux;

/**
 * Runs the gateway as it starts for a user, routed to a backend that answers each request with
 * its own body and Content-Type, and catches the finished spans.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.zipkin.enabled=false")
class AuditGatewayApplicationTests {

    /**
     * Static so the dispatcher, the property source and the shutdown hook can all reach it outside
     * any test instance.
     */
    static final MockWebServer backend = new MockWebServer();

    static {
        // Set in the static initializer, so the echo behaviour is in place before the application
        // context sends anything.
        backend.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Echoes the raw request bytes, so binary bodies come back exactly as the backend
                // received them.
                MockResponse echo = new MockResponse().setBody(request.getBody());
                String contentType = request.getHeader("Content-Type");
                // Content-Type is copied only when the request had one; a bodiless or untyped
                // request gets no Content-Type set here.
                return contentType == null ? echo : echo.setHeader("Content-Type", contentType);
            }
        });
    }

    @TestConfiguration
    static class Spans {
        /**
         * Lets the test read back the spans recorded through this handler.
         */
        @Bean
        TestSpanHandler testSpanHandler() {
            return new TestSpanHandler();
        }
    }

    @Autowired
    TestSpanHandler spans;

    @Autowired
    WebTestClient client;

    @Autowired
    Tracer tracer;

    @Autowired
    GatewayResponseFilter responseFilter;

    @DynamicPropertySource
    static void backendUrl(DynamicPropertyRegistry registry) {
        // The value is the backend's base URL ending in "/", registered before the context is
        // built.
        registry.add("BACKEND_URL", () -> backend.url("/").toString());
    }

    @AfterAll
    static void stopBackend() throws IOException {
        // Runs once after every test, since the one backend is shared by all of them.
        backend.shutdown();
    }

    @Test
    void requestAuditMasksTheSpanOnlyAndRoutesTheBodyAsSent() {
        String body = "{\"user\":\"bob\",\"Password\":\"p\"}";
        EntityExchangeResult<String> result = client.post().uri("/login?a=1")
                .contentType(MediaType.APPLICATION_JSON)
                .header("Authorization", "Bearer xyz")
                .header("X-Real-IP", "1.2.3.4")
                .header("X-Forwarded-For", "5.6.7.8")
                .bodyValue(body)
                .exchange().expectStatus().isOk().expectBody(String.class).returnResult();

        // An unmasked echo proves the backend got the body as sent, while the span tag below shows
        // the masked form.
        assertThat(result.getResponseBody()).isEqualTo(body);
        MutableSpan request = spans(result, "request").get(0);
        assertThat(request.tags())
                .containsEntry("request-body", "{user=bob, Password=***}")
                .containsEntry("query-param", "{a=[1]}")
                .containsEntry("X-Real-IP", "1.2.3.4")
                .containsEntry("X-Forwarded-For", "5.6.7.8")
                .containsEntry("content-type", "application/json");
        // The raw token must not appear anywhere in the headers tag.
        assertThat(request.tag("headers")).contains("Authorization=***").doesNotContain("xyz");

        // ISO-8859-1 maps the characters U+00FF and U+00FE to single bytes 0xFF and 0xFE, which
        // are not valid UTF-8. An exact echo therefore shows the multipart body was passed on byte
        // for byte, not decoded as text.
        byte[] binary = "--b\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\n\u00ff\u00fe\r\n--b--\r\n"
                .getBytes(StandardCharsets.ISO_8859_1);
        client.post().uri("/upload").contentType(MediaType.parseMediaType("multipart/form-data; boundary=b"))
                .bodyValue(binary).exchange().expectStatus().isOk().expectBody(byte[].class).isEqualTo(binary);
    }

    @Test
    void responseAuditMasksTokensInTheSpanOnly() {
        String body = "{\"access_token\":\"t\",\"user\":\"bob\"}";
        EntityExchangeResult<String> result = post(MediaType.APPLICATION_JSON, body);

        assertThat(result.getResponseBody()).isEqualTo(body);
        MutableSpan response = spans(result, "response").get(0);
        assertThat(response.tags())
                .containsEntry("response-body", "{access_token=***, user=bob}")
                .containsEntry("status", "200 OK");
        assertThat(response.tag("headers")).contains("Content-Type");

        ByteBuf chunk = Unpooled.copiedBuffer(body, StandardCharsets.UTF_8);
        // The filter is called directly, outside a routed request, so a fresh span is put in scope
        // for the call.
        try (Tracer.SpanInScope scope = tracer.withSpanInScope(tracer.nextSpan())) {
            Flux<DataBuffer> written = Flux.just(new NettyDataBufferFactory(chunk.alloc()).wrap(chunk));
            // The chain stub writes the prepared Flux as the response. block() waits for the write
            // to finish before the reference count is checked.
            responseFilter.filter(MockServerWebExchange.from(MockServerHttpRequest.get("/")),
                    routed -> routed.getResponse().writeWith(written)).block();
        }
        // Zero means the wrapped chunk was released after being consumed, with no leaked Netty
        // buffer.
        assertThat(chunk.refCnt()).isZero();
    }

    @Test
    void correlationIdIsTheTraceIdOfBothAuditSpans() {
        EntityExchangeResult<String> result = post(MediaType.APPLICATION_JSON, "{}");

        assertThat(result.getResponseHeaders().getFirst("correlation-id")).isNotBlank();
        // Exactly one span of each name shares the trace id given back as correlation-id.
        assertThat(spans(result, "request")).hasSize(1);
        assertThat(spans(result, "response")).hasSize(1);
    }

    @Test
    void textIsLoggedVerbatim() {
        EntityExchangeResult<String> result = post(MediaType.TEXT_PLAIN, "ping <a>");

        // Plain text, angle brackets included, is tagged unchanged in both directions.
        assertThat(spans(result, "request").get(0).tag("request-body")).isEqualTo("ping <a>");
        assertThat(spans(result, "response").get(0).tag("response-body")).isEqualTo("ping <a>");
    }

    @Test
    void largeMultipartAndOtherTypesAreForwardedWithoutRequestSpan() {
        String large = "--b\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\n" + "x".repeat(4000) + "\r\n--b--\r\n";
        EntityExchangeResult<String> multipart = post(MediaType.parseMediaType("multipart/form-data; boundary=b"), large);
        assertThat(multipart.getResponseBody()).isEqualTo(large);
        // A multipart body of over 4000 characters still round-trips intact, yet no request span
        // is recorded for it.
        assertThat(spans(multipart, "request")).isEmpty();

        EntityExchangeResult<String> octets = post(MediaType.APPLICATION_OCTET_STREAM, "raw");
        assertThat(octets.getResponseBody()).isEqualTo("raw");
        assertThat(spans(octets, "request")).isEmpty();
        // The octet-stream response still gets a response span, but its body tag is empty; get(0)
        // would throw if that span were missing.
        assertThat(spans(octets, "response").get(0).tag("response-body")).isEmpty();
    }

    @Test
    void jsonRequestWithoutBodyIsForwarded() {
        // Only the 200 status is checked: a JSON-typed POST with no body must still be forwarded.
        client.post().uri("/empty").contentType(MediaType.APPLICATION_JSON).exchange().expectStatus().isOk();
    }

    private EntityExchangeResult<String> post(MediaType type, String body) {
        // The path is arbitrary because the backend answers every path the same way.
        return client.post().uri("/x").contentType(type).bodyValue(body)
                .exchange().expectStatus().isOk().expectBody(String.class).returnResult();
    }

    private List<MutableSpan> spans(EntityExchangeResult<String> result, String name) {
        // Spans from other tests stay in the shared handler, so matching on this response's trace
        // id and on the span name isolates this exchange.
        String traceId = result.getResponseHeaders().getFirst("correlation-id");
        return spans.spans().stream()
                .filter(span -> span.traceId().equals(traceId) && name.equals(span.name()))
                .collect(Collectors.toList());
    }
}
