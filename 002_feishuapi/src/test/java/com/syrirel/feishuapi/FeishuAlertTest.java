/*
 * Runs the whole application on a random port and points the feishu.webhook.url property at a
 * local HTTP server that records the content.text of each JSON message posted to it. The endpoint
 * tests call /test/msg/demo and /test/msg/demo2 through TestRestTemplate and check the alert text,
 * including the active profile it reports. One test builds a separate context with no active
 * profile and then restores the profile held by SendFeiShuMessageUtil, because that state outlives
 * the test. The remaining tests cover stack-trace truncation, trace-id generation and the absence
 * of any alert outside a request.
 */
package com.syrirel.feishuapi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.IoUtil;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpServer;
import com.syrirel.feishuapi.config.ProfileConfig;
import com.syrirel.feishuapi.utils.SendFeiShuMessageUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FeishuAlertTest {

    /** content.text of each message the webhook received. */
    static final List<String> received = new CopyOnWriteArrayList<>();

    static HttpServer webhook;

    /**
     * Spring calls this before the application context is built, so the server is bound and
     * running before any bean reads the webhook URL.
     */
    @DynamicPropertySource
    static void webhookUrl(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 asks the operating system for a free port, which is read back below through
        // getAddress().
        webhook = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The root context matches every path, so posts to /hook land here; a body that is not
        // JSON makes parseObj throw inside the handler and nothing is recorded.
        webhook.createContext("/", exchange -> {
            String json = IoUtil.readUtf8(exchange.getRequestBody());
            received.add(JSONUtil.parseObj(json).getByPath("content.text", String.class));
            // A length of -1 answers 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        webhook.start();
        registry.add("feishu.webhook.url", () -> "http://localhost:" + webhook.getAddress().getPort() + "/hook");
    }

    @AfterAll
    static void stopWebhook() {
        webhook.stop(0);
    }

    @Autowired
    TestRestTemplate rest;

    @BeforeEach
    void clear() {
        // Emptied before each test so checks such as assertEquals(1, received.size()) and
        // received.get(0) see only the current test's messages.
        received.clear();
    }

    @Test
    void demoReportsQueryStringAndActiveProfile() {
        // A null entity sends no headers and no body; the endpoint must answer true and post
        // exactly one alert.
        assertTrue(rest.postForObject("/test/msg/demo?id=1&name=a", null, Boolean.class));

        assertEquals(1, received.size());
        String text = received.get(0);
        // These labels carry two spaces after the colon, and every check matches that spacing
        // exactly; the profile is expected to be dev.
        assertTrue(text.contains("当前运行环境:  dev"), text);
        // The trailing newline pins the path to /test/msg/demo, because a line reading
        // /test/msg/demo2 would not match.
        assertTrue(text.contains("/test/msg/demo\n"), text);
        assertTrue(text.contains("请求参数:  id=1&name=a"), text);
        assertTrue(text.contains("请求方式:  POST"), text);
        assertTrue(text.contains("java.lang.NullPointerException"), text);
    }

    @Test
    void startsWithoutActiveProfileAndReportsDefault() {
        try {
            // Builds a bare context holding only ProfileConfig, with no active profile set, and
            // requires it to start without failing.
            new ApplicationContextRunner().withUserConfiguration(ProfileConfig.class)
                    .run(context -> assertThat(context).hasNotFailed());
            // The first recorded message is read right after this call, so the test expects
            // delivery to finish before sendMessage returns, with the profile reported as default.
            SendFeiShuMessageUtil.sendMessage("boom", "url", null, "POST", "t1");
            assertTrue(received.get(0).contains("当前运行环境:  default"), received.get(0));
        } finally {
            // The profile lives in static state of SendFeiShuMessageUtil and survives this test;
            // restoring dev keeps the demo test's dev check passing whatever order the tests run
            // in.
            SendFeiShuMessageUtil.setProfileActive("dev");
        }
    }

    @Test
    void demo2ReportsJsonBody() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String body = "{\"id\":2,\"name\":\"b\"}";
        assertTrue(rest.postForObject("/test/msg/demo2", new HttpEntity<>(body, headers), Boolean.class));

        assertEquals(1, received.size());
        String text = received.get(0);
        assertTrue(text.contains("/test/msg/demo2"), text);
        assertTrue(text.contains("\"id\":2") && text.contains("\"name\":\"b\""), text);
        assertTrue(text.contains("java.lang.NullPointerException"), text);
    }

    @Test
    void getThrowMsgKeepsFirstTenLines() {
        Exception e = new IllegalStateException("boom");
        // Twenty frames make the truncation observable: with ten lines kept, the header line plus
        // frames m0 to m8 survive and m9 to m19 are dropped.
        StackTraceElement[] frames = new StackTraceElement[20];
        for (int i = 0; i < frames.length; i++) {
            // A null file name and line number -1 print as Frame.mN(Unknown Source), so the checks
            // match only up to the opening parenthesis.
            frames[i] = new StackTraceElement("Frame", "m" + i, null, -1);
        }
        e.setStackTrace(frames);

        String msg = SendFeiShuMessageUtil.getThrowMsg(e);
        assertTrue(msg.startsWith("java.lang.IllegalStateException: boom"), msg);
        assertTrue(msg.contains("Frame.m8("), msg);
        assertFalse(msg.contains("Frame.m9("), msg);
    }

    @Test
    void findTraceIdGeneratesIdWhenHeaderMissingOrEmpty() {
        // The trace id is looked up on a response here; a missing header and an empty one must
        // both give a generated id of 45 characters.
        assertEquals(45, SendFeiShuMessageUtil.findTraceId(new MockHttpServletResponse()).length());
        MockHttpServletResponse response = new MockHttpServletResponse();
        response.setHeader(SendFeiShuMessageUtil.TRACE_ID, "");
        assertEquals(45, SendFeiShuMessageUtil.findTraceId(response).length());
    }

    @Test
    void autoNotifyOutsideRequestSendsNothing() {
        // Called with no HTTP request in progress, so the webhook is expected to receive nothing.
        SendFeiShuMessageUtil.autoNotifyErrorMessage(new NullPointerException());
        assertTrue(received.isEmpty());
    }
}
