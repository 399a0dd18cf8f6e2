/*
 * Exposes /api/auth endpoints that relay a desktop login flow to a configured upstream
 * authentication service. Each call goes out through one shared RestTemplate, sending form data,
 * query parameters or a token header, and the JSON reply is reshaped on the way back. A login
 * starts at login-url or start, which fetch the upstream login page URL through getWebLoginUrl and
 * append a freshly signed client_nonce. The client then repeats token or poll with that nonce
 * until a token is issued, and user-info, check-login and logout take that token. Upstream success
 * means a "code" field equal to 1, read leniently by asInt, while asMap turns missing or non-map
 * fields into empty maps. Every handler answers HTTP 200, and a failed upstream call is caught,
 * logged and reported in the body as code 0 or success false.
 */
package com.syratra.api.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
@RestController
@RequestMapping("/api/auth")
public class AuthProxyController {

    /**
     * Each upstream endpoint is set under external.api.auth.*, and the text after the first colon
     * is used when the property is unset.
     */
    @Value("${external.api.auth.login-url:https://api.auth-portal.example/soft_desktop/get_web_login_url}")
    private String loginApi;

    @Value("${external.api.auth.token-url:https://api.auth-portal.example/user/desktop_get_token}")
    private String tokenApi;

    @Value("${external.api.auth.check-login-url:https://api.auth-portal.example/user/check_login}")
    private String checkLoginApi;

    @Value("${external.api.auth.user-info-url:https://api.auth-portal.example/soft_desktop/get_user_info}")
    private String userInfoApi;

    @Value("${external.api.auth.logout-url:https://api.auth-portal.example/logout}")
    private String logoutApi;

    @Value("${external.api.auth.check-need-auth-code-url:https://api.auth-portal.example/soft_desktop/check_get_auth_code}")
    private String checkNeedAuthCodeApi;

    @Value("${external.api.auth.check-auth-code-url:https://api.auth-portal.example/soft_desktop/check_auth_code_valid}")
    private String checkAuthCodeApi;

    /**
     * Sent as soft_number on every upstream call that needs one, unless a request body supplies
     * its own value to start or get_web_login_url.
     */
    @Value("${external.api.auth.soft-number:YOUR_SOFT_NUMBER}")
    private String softNumber;

    /**
     * UTF-8 bytes of this value form the HMAC-SHA256 key used in generateSignedClientNonce.
     */
    @Value("${external.api.auth.sign-secret:YOUR_SIGN_SECRET}")
    private String signSecret;

    /**
     * One RestTemplate, ObjectMapper and SecureRandom are built per controller instance and shared
     * by all requests, and no per-request state is kept in them.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Asks the upstream whether this device must enter an authorization code, posting device_id
     * and soft_number as a form. On blank input or any failure it answers isNeedAuthCode true with
     * an empty authCodeUrl, so errors lean toward requiring a code.
     */
    @GetMapping("/check-need-auth-code")
    public ResponseEntity<Map<String, Object>> checkNeedAuthCode(@RequestParam String deviceId) {
        if (deviceId == null || deviceId.isBlank()) {
            return ResponseEntity.ok(Map.of(
                    "success", false,
                    "message", "deviceId is required",
                    "data", Map.of("isNeedAuthCode", true, "authCodeUrl", "")
            ));
        }

        try {
            MultiValueMap<String, String> formParams = new LinkedMultiValueMap<>();
            formParams.add("device_id", deviceId);
            formParams.add("soft_number", softNumber);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(formParams, headers);
            ResponseEntity<Map> response = restTemplate.exchange(
                    checkNeedAuthCodeApi,
                    HttpMethod.POST,
                    entity,
                    Map.class
            );

            // A null body becomes an empty map, so every lookup below falls to its default:
            // success false, isNeedAuthCode false, authCodeUrl empty.
            Map<String, Object> body = response.getBody() == null ? Map.of() : response.getBody();
            Map<String, Object> data = asMap(body.get("data"));

            // Code 1, 1.0 and "1" all count as success through asInt, while null or unparsable
            // values become 0 and count as failure.
            boolean upstreamSuccess = Integer.valueOf(1).equals(asInt(body.get("code")));
            boolean isNeedAuthCode = Integer.valueOf(1).equals(asInt(data.get("is_need_auth_code")));
            Object authCodeUrlValue = data.get("auth_code_url");
            String authCodeUrl = authCodeUrlValue == null ? "" : authCodeUrlValue.toString();

            // The message prefers the upstream "msg" key, then "message", then an empty string.
            return ResponseEntity.ok(Map.of(
                    "success", upstreamSuccess,
                    "message", String.valueOf(body.getOrDefault("msg", body.getOrDefault("message", ""))),
                    "data", Map.of(
                            "isNeedAuthCode", isNeedAuthCode,
                            "authCodeUrl", authCodeUrl
                    )
            ));
        } catch (Exception e) {
            // Only the exception message is logged here, while login-url, start and poll log the
            // full stack trace.
            log.error("[AuthProxy] check-need-auth-code failed: {}", e.getMessage());
            return ResponseEntity.ok(Map.of(
                    "success", false,
                    "message", "Failed to check authorization code requirement",
                    "data", Map.of("isNeedAuthCode", true, "authCodeUrl", "")
            ));
        }
    }

    /**
     * Accepts camelCase or snake_case keys. The camelCase key is looked up first, so it wins when
     * both are present.
     */
    @PostMapping("/check-auth-code")
    public ResponseEntity<Map<String, Object>> checkAuthCode(@RequestBody Map<String, String> request) {
        String authCode = request == null ? "" : request.getOrDefault("authCode", request.getOrDefault("auth_code", ""));
        String deviceId = request == null ? "" : request.getOrDefault("deviceId", request.getOrDefault("device_id", ""));

        if (authCode.isBlank() || deviceId.isBlank()) {
            return ResponseEntity.ok(Map.of(
                    "success", false,
                    "message", "authCode and deviceId are required",
                    "data", Map.of("isValid", false)
            ));
        }

        try {
            MultiValueMap<String, String> formParams = new LinkedMultiValueMap<>();
            formParams.add("device_id", deviceId);
            formParams.add("soft_number", softNumber);
            formParams.add("auth_code", authCode);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(formParams, headers);
            ResponseEntity<Map> response = restTemplate.exchange(
                    checkAuthCodeApi,
                    HttpMethod.POST,
                    entity,
                    Map.class
            );

            Map<String, Object> body = response.getBody() == null ? Map.of() : response.getBody();
            Map<String, Object> data = asMap(body.get("data"));
            boolean upstreamSuccess = Integer.valueOf(1).equals(asInt(body.get("code")));
            // isValid needs both an upstream code of 1 and an auth_code_status of 1, so a reply
            // with code 0 and status 1 still gives false.
            boolean isValid = upstreamSuccess && Integer.valueOf(1).equals(asInt(data.get("auth_code_status")));

            return ResponseEntity.ok(Map.of(
                    "success", upstreamSuccess,
                    "message", String.valueOf(body.getOrDefault("msg", body.getOrDefault("message", ""))),
                    "data", Map.of("isValid", isValid)
            ));
        } catch (Exception e) {
            log.error("[AuthProxy] check-auth-code failed: {}", e.getMessage());
            return ResponseEntity.ok(Map.of(
                    "success", false,
                    "message", "Failed to validate authorization code",
                    "data", Map.of("isValid", false)
            ));
        }
    }

    /**
     * Builds the browser login URL by fetching the upstream base URL through getWebLoginUrl with
     * the configured soft number. It then appends client_type=desktop, a newly signed client_nonce
     * and, if given, redirect_uri. The nonce is also returned as encodedNonce so the client can
     * later pass it to token.
     */
    @GetMapping("/login-url")
    public ResponseEntity<Map<String, Object>> loginUrl(@RequestParam(required = false) String redirectUri) {
        try {
            ResponseEntity<Map<String, Object>> loginUrlResp = getWebLoginUrl(Map.of("soft_number", softNumber));
            Map<String, Object> loginBody = loginUrlResp.getBody();
            // getWebLoginUrl returns the raw upstream body, or a code-0 map on failure, so a
            // missing or non-1 code stops here. The reply carries the upstream msg when there is
            // one.
            if (loginBody == null || !Integer.valueOf(1).equals(asInt(loginBody.get("code")))) {
                return ResponseEntity.ok(Map.of(
                        "success", false,
                        "msg", loginBody == null ? "Failed to get login URL" : String.valueOf(loginBody.getOrDefault("msg", "Failed to get login URL"))
                ));
            }

            Map<String, Object> data = asMap(loginBody.get("data"));
            // Falls back to a fixed login page when the upstream data has no login_url.
            String baseLoginUrl = data.getOrDefault("login_url", "https://www.auth-portal.example/login").toString();
            String clientNonce = generateSignedClientNonce();

            String finalLoginUrl = UriComponentsBuilder.fromUriString(baseLoginUrl)
                    .queryParam("client_type", "desktop")
                    .queryParam("client_nonce", clientNonce)
                    .queryParamIfPresent("redirect_uri", (redirectUri != null && !redirectUri.isBlank()) ? Optional.of(URLEncoder.encode(redirectUri, StandardCharsets.UTF_8)) : Optional.empty())
                    .build(true)
                    .toUriString();

            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "url", finalLoginUrl,
                    "encodedNonce", clientNonce
            ));
        } catch (Exception e) {
            log.error("[AuthProxy] login-url failed", e);
            return ResponseEntity.ok(Map.of(
                    "success", false,
                    "msg", "Failed to get login URL"
            ));
        }
    }

    /**
     * Fetches the token issued for the nonce from login-url, sending the client type desktop
     * unchanged.
     */
    @GetMapping("/token")
    public ResponseEntity<Map<String, Object>> token(@RequestParam String encodedNonce) {
        return ResponseEntity.ok(getTokenBody("desktop", encodedNonce, false));
    }

    /**
     * GET counterpart of check_login that posts the token as a form field and passes the upstream
     * reply through untouched. Only a thrown exception produces the local code-0 body.
     */
    @GetMapping("/check-login")
    public ResponseEntity<Map<String, Object>> checkLoginGet(@RequestParam String token) {
        try {
            MultiValueMap<String, String> formParams = new LinkedMultiValueMap<>();
            formParams.add("token", token);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(formParams, headers);
            ResponseEntity<Map> response = restTemplate.exchange(checkLoginApi, HttpMethod.POST, entity, Map.class);
            return ResponseEntity.ok(response.getBody());
        } catch (Exception e) {
            log.error("[AuthProxy] check-login failed: {}", e.getMessage());
            return ResponseEntity.ok(Map.of("code", 0, "msg", "Failed to check login"));
        }
    }

    @GetMapping("/user-info")
    public ResponseEntity<Map<String, Object>> userInfo(@RequestParam String token) {
        return ResponseEntity.ok(getUserInfoBody(token));
    }

    /**
     * Same flow as login-url, but it replies with code/message/data and takes no redirect_uri. A
     * body soft_number overrides the configured one, and a missing body uses the configured value.
     */
    @PostMapping("/start")
    public ResponseEntity<Map<String, Object>> start(@RequestBody(required = false) Map<String, String> request) {
        String requestedSoftNumber = request != null ? request.getOrDefault("soft_number", softNumber) : softNumber;

        try {
            ResponseEntity<Map<String, Object>> loginUrlResp = getWebLoginUrl(Map.of("soft_number", requestedSoftNumber));
            Map<String, Object> loginBody = loginUrlResp.getBody();
            if (loginBody == null || !Integer.valueOf(1).equals(asInt(loginBody.get("code")))) {
                return ResponseEntity.ok(Map.of(
                        "code", 0,
                        "message", "Failed to get login URL"
                ));
            }

            Map<String, Object> data = asMap(loginBody.get("data"));
            String baseLoginUrl = data.getOrDefault("login_url", "https://www.auth-portal.example/login").toString();
            String clientNonce = generateSignedClientNonce();

            String finalLoginUrl = UriComponentsBuilder.fromUriString(baseLoginUrl)
                    .queryParam("client_type", "desktop")
                    .queryParam("client_nonce", clientNonce)
                    .build(true)
                    .toUriString();

            return ResponseEntity.ok(Map.of(
                    "code", 1,
                    "message", "success",
                    "data", Map.of(
                            "login_url", finalLoginUrl,
                            "client_nonce", clientNonce
                    )
            ));
        } catch (Exception e) {
            log.error("[AuthProxy] start failed", e);
            return ResponseEntity.ok(Map.of("code", 0, "message", "Failed to start login flow"));
        }
    }

    /**
     * Runs one polling step: it fetches the token for client_nonce and, once a token is issued,
     * fetches the user info in the same call. Any upstream code other than 1, including a failed
     * request that getTokenBody turned into code 0, is reported as status pending with code 1, so
     * the client keeps polling. Only a blank nonce or a thrown exception gives status error.
     */
    @PostMapping("/poll")
    public ResponseEntity<Map<String, Object>> poll(@RequestBody Map<String, String> request) {
        String clientNonce = request.getOrDefault("client_nonce", "");
        if (clientNonce.isBlank()) {
            return ResponseEntity.ok(Map.of("code", 0, "status", "error", "message", "client_nonce is required"));
        }

        try {
            Map<String, Object> tokenBody = getTokenBody("desktop", clientNonce, false);
            if (!Integer.valueOf(1).equals(asInt(tokenBody.get("code")))) {
                return ResponseEntity.ok(Map.of(
                        "code", 1,
                        "status", "pending",
                        "message", tokenBody.getOrDefault("msg", tokenBody.getOrDefault("message", "pending"))
                ));
            }

            Map<String, Object> tokenData = asMap(tokenBody.get("data"));
            String token = tokenData.getOrDefault("token", "").toString();
            // An upstream success that carries no token string still counts as pending.
            if (token.isBlank()) {
                return ResponseEntity.ok(Map.of("code", 1, "status", "pending", "message", "token not ready"));
            }

            // A failed user-info call does not stop the login: asMap turns its missing data into
            // an empty user_info, and the token is still returned as success.
            Map<String, Object> userInfoBody = getUserInfoBody(token);
            Map<String, Object> userInfoData = asMap(userInfoBody.get("data"));
            Map<String, Object> userInfo = asMap(userInfoData.get("user_info"));

            Map<String, Object> resultData = new HashMap<>();
            resultData.put("token", token);
            resultData.put("user_info", userInfo);

            return ResponseEntity.ok(Map.of(
                    "code", 1,
                    "status", "success",
                    "data", resultData
            ));
        } catch (Exception e) {
            log.error("[AuthProxy] poll failed", e);
            return ResponseEntity.ok(Map.of("code", 0, "status", "error", "message", "poll failed"));
        }
    }

    /**
     * Also called directly by login-url and start with a one-entry map, and a soft_number in the
     * body overrides the configured one. The upstream body is returned as is, so callers must
     * check its code themselves.
     */
    @PostMapping("/get_web_login_url")
    public ResponseEntity<Map<String, Object>> getWebLoginUrl(@RequestBody Map<String, String> request) {
        String requestedSoftNumber = request.getOrDefault("soft_number", softNumber);

        try {
            MultiValueMap<String, String> formParams = new LinkedMultiValueMap<>();
            formParams.add("soft_number", requestedSoftNumber);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(formParams, headers);
            ResponseEntity<Map> response = restTemplate.exchange(loginApi, HttpMethod.POST, entity, Map.class);
            return ResponseEntity.ok(response.getBody());
        } catch (Exception e) {
            log.error("[AuthProxy] get_web_login_url failed: {}", e.getMessage());
            return ResponseEntity.ok(Map.of("code", 0, "message", "Failed to get login URL"));
        }
    }

    /**
     * Passes mapWebToDesktop true, so a client_type of web in any letter case is sent upstream as
     * desktop, and other types pass through.
     */
    @PostMapping("/desktop_get_token")
    public ResponseEntity<Map<String, Object>> desktopGetToken(
            @RequestParam String client_type,
            @RequestParam String client_nonce) {
        return ResponseEntity.ok(getTokenBody(client_type, client_nonce, true));
    }

    /**
     * client_type defaults to web and, unlike desktop_get_token, is forwarded unchanged.
     */
    @PostMapping("/web_get_token")
    public ResponseEntity<Map<String, Object>> webGetToken(
            @RequestParam(defaultValue = "web") String client_type,
            @RequestParam String client_nonce) {
        return ResponseEntity.ok(getTokenBody(client_type, client_nonce, false));
    }

    /**
     * Posts the token as a form field and returns the upstream body unchanged. On an exception it
     * returns code 0 under the key "message" instead of "msg".
     */
    @PostMapping("/check_login")
    public ResponseEntity<Map<String, Object>> checkLogin(@RequestParam String token) {
        try {
            MultiValueMap<String, String> formParams = new LinkedMultiValueMap<>();
            formParams.add("token", token);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(formParams, headers);
            ResponseEntity<Map> response = restTemplate.exchange(checkLoginApi, HttpMethod.POST, entity, Map.class);
            return ResponseEntity.ok(response.getBody());
        } catch (Exception e) {
            log.error("[AuthProxy] check_login failed: {}", e.getMessage());
            return ResponseEntity.ok(Map.of("code", 0, "message", "Failed to check login"));
        }
    }

    @PostMapping("/get_user_info")
    public ResponseEntity<Map<String, Object>> getUserInfo(@RequestParam String token) {
        return ResponseEntity.ok(getUserInfoBody(token));
    }

    /**
     * The token travels as a request header named token with no body, as in getUserInfoBody, while
     * check_login sends it as a form field.
     */
    @PostMapping("/logout")
    public ResponseEntity<Map<String, Object>> logout(@RequestParam String token) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            headers.add("token", token);

            HttpEntity<Void> entity = new HttpEntity<>(null, headers);
            ResponseEntity<Map> response = restTemplate.exchange(logoutApi, HttpMethod.POST, entity, Map.class);
            return ResponseEntity.ok(response.getBody());
        } catch (Exception e) {
            log.error("[AuthProxy] logout failed: {}", e.getMessage());
            return ResponseEntity.ok(Map.of("code", 0, "message", "Failed to logout"));
        }
    }

    // When mapWebToDesktop is set, a "web" client type is sent upstream as "desktop".
    private Map<String, Object> getTokenBody(String clientType, String clientNonce, boolean mapWebToDesktop) {
        try {
            String upstreamClientType = (mapWebToDesktop && "web".equalsIgnoreCase(clientType)) ? "desktop" : clientType;
            // With encode() and URI template variables, the expanded values are fully
            // percent-encoded. Reserved characters such as & or + in a nonce therefore stay inside
            // their own query parameter. Both values go in the query string even though the
            // request is a POST with no body.
            URI url = UriComponentsBuilder.fromUriString(tokenApi)
                    .queryParam("client_type", "{clientType}")
                    .queryParam("client_nonce", "{clientNonce}")
                    .encode()
                    .buildAndExpand(upstreamClientType, clientNonce)
                    .toUri();
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            HttpEntity<Void> entity = new HttpEntity<>(null, headers);
            ResponseEntity<Map> response = restTemplate.exchange(url, HttpMethod.POST, entity, Map.class);
            // A null upstream body becomes a code-0 map, so callers can read code without a null
            // check.
            return response.getBody() == null ? Map.of("code", 0, "message", "empty response") : response.getBody();
        } catch (Exception e) {
            log.error("[AuthProxy] get_token failed: {}", e.getMessage());
            return Map.of("code", 0, "message", "Failed to get token");
        }
    }

    /**
     * Shared by user-info, get_user_info and poll. It returns the upstream body, or a code-0 map
     * when the reply is empty or an exception is thrown.
     */
    private Map<String, Object> getUserInfoBody(String token) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            headers.add("token", token);

            HttpEntity<Void> entity = new HttpEntity<>(null, headers);
            ResponseEntity<Map> response = restTemplate.exchange(userInfoApi, HttpMethod.POST, entity, Map.class);
            return response.getBody() == null ? Map.of("code", 0, "message", "empty response") : response.getBody();
        } catch (Exception e) {
            log.error("[AuthProxy] get_user_info failed: {}", e.getMessage());
            return Map.of("code", 0, "message", "Failed to get user info");
        }
    }

    // Base64url-encoded JSON of a random nonce, its timestamp and an HMAC-SHA256 signature over "nonce|timestamp".
    private String generateSignedClientNonce() throws Exception {
        // 24 hex characters carry 96 random bits drawn from 12 bytes.
        String randomNonce = randomHex(24);
        // Epoch seconds, and the same value appears both in the signed message and in the payload.
        long timestamp = Instant.now().getEpochSecond();
        String message = randomNonce + "|" + timestamp;

        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec keySpec = new SecretKeySpec(signSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        mac.init(keySpec);

        // Standard Base64 may contain +, / and =, but the whole JSON is base64url-encoded below,
        // so the returned nonce stays URL-safe. The 32-byte HMAC-SHA256 output gives a
        // 44-character signature.
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        Map<String, Object> payload = new HashMap<>();
        payload.put("nonce", randomNonce);
        payload.put("timestamp", timestamp);
        payload.put("signature", signature);

        // HashMap gives no fixed key order in the JSON, but the signature covers only the
        // "nonce|timestamp" string, so key order does not change it.
        String json = objectMapper.writeValueAsString(payload);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Draws ceil(length/2) random bytes, writes two hex digits for each, then trims to length. For
     * length 5 it draws 3 bytes, formats 6 digits and keeps the first 5.
     */
    private String randomHex(int length) {
        byte[] bytes = new byte[(length + 1) / 2];
        secureRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %x on a negative byte prints its unsigned value, so -1 becomes ff and every byte
            // yields exactly two digits.
            sb.append(String.format("%02x", b));
        }
        return sb.substring(0, length);
    }

    /**
     * Reads upstream fields leniently: null and unparsable text give 0, Numbers are truncated by
     * intValue so 1.9 gives 1, and text such as "1" is parsed.
     */
    private Integer asInt(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Integer i) {
            return i;
        }
        if (value instanceof Number n) {
            return n.intValue();
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Casts any Map unchecked and returns an immutable empty map for anything else, so chained
     * lookups such as data.get("user_info") never start from null. Keys are not checked to be
     * Strings.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> asMap(Object value) {
        if (value instanceof Map<?, ?> m) {
            return (Map<String, Object>) m;
        }
        return Map.of();
    }
}
