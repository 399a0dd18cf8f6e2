/*
 * Checks the controllers that forward ads, custom and feedback URLs, and sign-in calls to external
 * services, by pointing every external.api URL at paths on one local HttpServer. The handler picks
 * a payload by path, using the form body, the token header and signedIn. It wraps the payload as
 * code 1 with data, or as code 0 when the payload is null. Setting down makes every reply a 503 to
 * drive the fallbacks; reset clears it before each test, while signedIn is set only by the tests
 * that need it.
 */
package com.syratra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.syratra.ApiTestSupport;

import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

/** 上游由测试内的 HttpServer 应答（JSON 以单引号书写）。 */
class ProxyControllersTest extends ApiTestSupport {

    /**
     * Volatile because the server's handler thread reads both fields.
     */
    static volatile boolean down;
    /**
     * Holds the nonce the /token path treats as signed in; it is not reset between tests.
     */
    static volatile String signedIn;

    @DynamicPropertySource
    static void upstream(DynamicPropertyRegistry registry) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            String path = ex.getRequestURI().getPath();
            boolean token = "tok".equals(ex.getRequestHeaders().getFirst("token"));
            String data = switch (path) {
                // Echoes the forwarded form body so tests can see which fields the controller
                // sent.
                case "/adv" -> "['" + form + "']";
                case "/need" -> "{'is_need_auth_code':1,'auth_code_url':'" + form + "'}";
                case "/valid" -> "{'auth_code_status':0}";
                case "/login" -> "{'login_url':'http://portal/login'}";
                // A token is granted only when the query ends with the signed-in nonce. Otherwise
                // the reply is code 0, which poll treats as pending.
                case "/token" -> ex.getRequestURI().getQuery().endsWith("client_nonce=" + signedIn) ? "{'token':'tok'}" : null;
                case "/check" -> form.equals("token=tok") ? "{}" : null;
                // User info and logout need the token header tok, whereas the login check above
                // expects the token in the form body.
                case "/user" -> token ? "{'user_info':{'nickname':'demo'}}" : null;
                case "/logout" -> token ? "{}" : null;
                default -> "{'url':'" + path + "'}";
            };
            // Single quotes become double quotes after assembly, so /valid sends
            // {"code":1,"data":{"auth_code_status":0}}.
            byte[] body = (data == null ? "{'code':0}" : "{'code':1,'data':" + data + "}").replace('\'', '"').getBytes(UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            // When down, the body is still sent, but with status 503.
            ex.sendResponseHeaders(down ? 503 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Each suffix is registered lazily as base plus its path.
        Map.of("ads.url", "/adv", "custom.url", "/custom", "feedback.url", "/feedback", "auth.login-url", "/login",
                        "auth.token-url", "/token", "auth.check-login-url", "/check", "auth.user-info-url", "/user",
                        "auth.logout-url", "/logout", "auth.check-need-auth-code-url", "/need", "auth.check-auth-code-url", "/valid")
                .forEach((key, path) -> registry.add("external.api." + key, () -> base + path));
        registry.add("external.api.auth.sign-secret", () -> "test-secret");
        registry.add("external.custom.default-url", () -> "http://default/custom");
        registry.add("external.feedback.default-url", () -> "http://default/feedback");
    }

    @BeforeEach
    void reset() {
        down = false;
    }

    /**
     * Sends no body and parses whatever comes back, whatever the status.
     */
    private JsonNode call(HttpMethod method, String url) throws Exception {
        return JSON.readTree(mvc.perform(request(method, url)).andReturn().getResponse().getContentAsString());
    }

    private static String at(JsonNode node, String pointer) {
        return node.at(pointer).asText();
    }

    @Test
    void adList() throws Exception {
        JsonNode r = post("/api/ads/get_adv", Map.of("soft_number", "10025", "adv_position", "adv_position_02"));
        // The forwarded form lists soft_number before adv_position.
        assertEquals("soft_number=10025&adv_position=adv_position_02", at(r, "/data/0"));
    }

    @Test
    void customAndFeedbackUrls() throws Exception {
        // These paths fall to the default branch, which echoes the path back as url.
        assertEquals("/custom", at(post("/api/ads/get_custom_url", Map.of()), "/data/url"));
        assertEquals("/feedback", at(post("/api/ads/get_feedback_url", Map.of()), "/data/url"));
    }

    @Test
    void vendorDownGivesTheFallbacks() throws Exception {
        down = true;
        // With the upstream failing, the ad list degrades to an empty array with code 0. The
        // feedback default URL gains soft_number as a query parameter.
        assertEquals(JSON.readTree("{\"code\":0,\"data\":[]}"), post("/api/ads/get_adv", Map.of()));
        assertEquals("http://default/custom", at(post("/api/ads/get_custom_url", Map.of()), "/data/url"));
        assertEquals("http://default/feedback?soft_number=7", at(post("/api/ads/get_feedback_url", Map.of("soft_number", "7")), "/data/url"));
    }

    @Test
    void authCodeIsNeeded() throws Exception {
        // is_need_auth_code 1 becomes true, and the form sent upstream carries device_id and
        // soft_number. A blank deviceId is refused.
        assertEquals(JSON.readTree("{\"isNeedAuthCode\":true,\"authCodeUrl\":\"device_id=d1&soft_number=YOUR_SOFT_NUMBER\"}"),
                call(GET, "/api/auth/check-need-auth-code?deviceId=d1").path("data"));
        assertEquals("deviceId is required", at(call(GET, "/api/auth/check-need-auth-code?deviceId= "), "/message"));
    }

    @Test
    void authCodeCheckIsRefused() throws Exception {
        JsonNode r = post("/api/auth/check-auth-code", Map.of("authCode", "C1", "deviceId", "d1"));
        // Status 0 from upstream still makes the call succeed but marks the code invalid. A
        // missing authCode is refused.
        assertEquals("true false", at(r, "/success") + " " + at(r, "/data/isValid"));
        assertEquals("authCode and deviceId are required", at(post("/api/auth/check-auth-code", Map.of("deviceId", "d1")), "/message"));
    }

    @Test
    void desktopSignIn() throws Exception {
        JsonNode start = post("/api/auth/start", Map.of()).path("data");
        // start returns a nonce and the upstream login URL with client_type=desktop and that nonce
        // appended.
        String nonce = at(start, "/client_nonce");
        assertEquals("http://portal/login?client_type=desktop&client_nonce=" + nonce, at(start, "/login_url"));
        // Until signedIn holds the nonce, the token call gets code 0 and poll reports pending.
        // Afterwards poll returns the token and the user info fetched with it.
        assertEquals("pending", at(post("/api/auth/poll", Map.of("client_nonce", nonce)), "/status"));
        signedIn = nonce;
        JsonNode done = post("/api/auth/poll", Map.of("client_nonce", nonce));
        assertEquals("success tok demo", at(done, "/status") + " " + at(done, "/data/token") + " " + at(done, "/data/user_info/nickname"));
        assertEquals("client_nonce is required", at(post("/api/auth/poll", Map.of("client_nonce", "")), "/message"));
    }

    @Test
    void loginUrlCarriesASignedNonce() throws Exception {
        JsonNode r = call(GET, "/api/auth/login-url?redirectUri=http://app/c b");
        String nonce = at(r, "/encodedNonce");
        // The redirect URI is form-encoded, the space becoming + and the colon and slashes
        // becoming percent escapes.
        assertEquals("true http://portal/login?client_type=desktop&client_nonce=" + nonce + "&redirect_uri=http%3A%2F%2Fapp%2Fc+b",
                at(r, "/success") + " " + at(r, "/url"));
        // encodedNonce is URL-safe Base64 of a JSON payload. Its signature is standard Base64 of
        // HMAC-SHA256 over nonce|timestamp, keyed with the configured sign secret, and is
        // recomputed here.
        JsonNode payload = JSON.readTree(Base64.getUrlDecoder().decode(nonce));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("test-secret".getBytes(UTF_8), "HmacSHA256"));
        byte[] sign = mac.doFinal((at(payload, "/nonce") + "|" + at(payload, "/timestamp")).getBytes(UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(sign), at(payload, "/signature"));
        // The web login URL is passed through with no nonce or client type.
        assertEquals("http://portal/login", at(post("/api/auth/get_web_login_url", Map.of()), "/data/login_url"));
    }

    @Test
    void tokenForASignedInNonce() throws Exception {
        signedIn = "n1";
        // Three routes reach the same token path; client_type=web on the desktop route still
        // yields the token.
        assertEquals("tok", at(call(GET, "/api/auth/token?encodedNonce=n1"), "/data/token"));
        assertEquals("tok", at(call(POST, "/api/auth/desktop_get_token?client_type=web&client_nonce=n1"), "/data/token"));
        assertEquals("tok", at(call(POST, "/api/auth/web_get_token?client_nonce=n1"), "/data/token"));
    }

    @Test
    void userInfo() throws Exception {
        assertEquals("demo", at(call(GET, "/api/auth/user-info?token=tok"), "/data/user_info/nickname"));
        assertEquals("demo", at(call(POST, "/api/auth/get_user_info?token=tok"), "/data/user_info/nickname"));
    }

    @Test
    void loginCheckAndLogout() throws Exception {
        assertEquals("1", at(call(GET, "/api/auth/check-login?token=tok"), "/code"));
        // An unknown token gets code 0 passed through from upstream.
        assertEquals("0", at(call(GET, "/api/auth/check-login?token=old"), "/code"));
        assertEquals("1", at(call(POST, "/api/auth/check_login?token=tok"), "/code"));
        assertEquals("1", at(call(POST, "/api/auth/logout?token=tok"), "/code"));
    }
}
