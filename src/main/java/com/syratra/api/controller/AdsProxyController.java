/*
 * Proxies three POST endpoints to configurable external HTTP endpoints, sending form-encoded posts
 * and returning the upstream JSON body as a map. Each endpoint catches any failure, logs only the
 * exception message, and still answers 200 with a fallback body whose code is 0. For ads that body
 * holds an empty data list; for the other two it holds a data object with a configured default
 * URL. The external addresses and defaults come from properties that have built-in default values.
 */
package com.syratra.api.controller;

import java.util.Collections;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@Slf4j
@RestController
@RequestMapping("/api/ads")
public class AdsProxyController {

    @Value("${external.api.ads.url:https://api-web.vendor.example/soft_desktop/get_adv}")
    private String externalAdApi;

    @Value("${external.api.custom.url:https://api-web.vendor.example/soft_desktop/get_custom_url}")
    private String customUrlApi;

    @Value("${external.api.feedback.url:https://api-web.vendor.example/soft_desktop/get_feedback_url}")
    private String feedbackUrlApi;

    @Value("${external.custom.default-url:http://203.0.113.10:3088/user-center#/custom}")
    private String defaultCustomUrl;

    @Value("${external.feedback.default-url:https://www.vendor.example/feedback}")
    private String defaultFeedbackBaseUrl;

    /**
     * Created directly rather than injected, so it has the default RestTemplate settings and is
     * shared by every request.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    @PostMapping("/get_adv")
    public ResponseEntity<Map<String, Object>> getAdv(@RequestBody Map<String, String> request) {
        // Missing keys fall back to fixed values, so an empty JSON object still yields a complete
        // form.
        String softNumber = request.getOrDefault("soft_number", "10025");
        String advPosition = request.getOrDefault("adv_position", "adv_position_01");

        try {
            MultiValueMap<String, String> formParams = new LinkedMultiValueMap<>();
            formParams.add("soft_number", softNumber);
            formParams.add("adv_position", advPosition);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            HttpEntity<MultiValueMap<String, String>> entity = new HttpEntity<>(formParams, headers);
            // The raw Map.class target makes the converter parse the JSON reply into a generic
            // map, and that body is returned unchanged.
            ResponseEntity<Map> response = restTemplate.exchange(
                externalAdApi,
                HttpMethod.POST,
                entity,
                Map.class
            );

            return ResponseEntity.ok(response.getBody());
        } catch (Exception e) {
            log.error("[AdsProxy] get_adv failed: {}", e.getMessage());
            // Answering 200 with code 0 and an empty list means callers see an upstream failure
            // the same way as having no ads, not as an error status.
            return ResponseEntity.ok(Map.of("code", 0, "data", Collections.emptyList()));
        }
    }

    @PostMapping("/get_custom_url")
    public ResponseEntity<Map<String, Object>> getCustomUrl() {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            // The post carries only the content-type header and has no body.
            HttpEntity<Void> entity = new HttpEntity<>(null, headers);
            ResponseEntity<Map> response = restTemplate.exchange(
                customUrlApi,
                HttpMethod.POST,
                entity,
                Map.class
            );

            return ResponseEntity.ok(response.getBody());
        } catch (Exception e) {
            log.error("[AdsProxy] get_custom_url failed: {}", e.getMessage());
            // On failure the configured default custom URL is returned in the same shape as a
            // success, under data.url.
            return ResponseEntity.ok(Map.of("code", 0, "data", Map.of("url", defaultCustomUrl)));
        }
    }

    @PostMapping("/get_feedback_url")
    public ResponseEntity<Map<String, Object>> getFeedbackUrl(@RequestBody(required = false) Map<String, String> request) {
        // The body is optional here, so a missing body is checked for null before soft_number is
        // read.
        String softNumber = request == null ? "10025" : request.getOrDefault("soft_number", "10025");

        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            HttpEntity<Void> entity = new HttpEntity<>(null, headers);
            ResponseEntity<Map> response = restTemplate.exchange(
                feedbackUrlApi,
                HttpMethod.POST,
                entity,
                Map.class
            );

            return ResponseEntity.ok(response.getBody());
        } catch (Exception e) {
            log.error("[AdsProxy] get_feedback_url failed: {}", e.getMessage());
            // With no body this gives the default feedback base followed by ?soft_number=10025.
            String defaultUrl = defaultFeedbackBaseUrl + "?soft_number=" + softNumber;
            return ResponseEntity.ok(Map.of("code", 0, "data", Map.of("url", defaultUrl)));
        }
    }
}
