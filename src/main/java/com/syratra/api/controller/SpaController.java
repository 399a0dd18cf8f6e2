/*
 * Lets a single-page front end survive reloads and deep links by answering the root path and a
 * fixed set of client-side routes with the built index.html from a configurable static directory.
 * It also serves the favicon from the same directory. Each response is sent with no-store caching.
 */
package com.syratra.api.controller;

import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * SPA（单页应用）支持控制器
 * 处理前端路由刷新时的404问题
 */
@RestController
public class SpaController {

    /**
     * A relative default is resolved against the JVM's working directory by toAbsolutePath in
     * serveStaticFile.
     */
    @Value("${app.static-path:../client/dist}")
    private String staticPath;

    @GetMapping("/index.html")
    public ResponseEntity<Resource> getIndexHtml() {
        return serveStaticFile("index.html", "text/html");
    }

    @GetMapping("/")
    public ResponseEntity<Resource> root() {
        return serveStaticFile("index.html", "text/html");
    }

    // 处理前端路由，当用户刷新页面或直接访问路由时返回index.html
    @GetMapping({
            "/home",
            "/word-tools",
            "/profile",
            "/history",
            "/ai-tools",
            "/ai/{tool}",
            "/tool/{category}/{tool}"
    })
    public ResponseEntity<Resource> spaRoutes() {
        // Each listed path, including the ones with placeholder segments, gets the same
        // index.html, and the front-end router then chooses the view.
        return serveStaticFile("index.html", "text/html");
    }

    @GetMapping("/favicon.ico")
    public ResponseEntity<Resource> favicon() {
        return serveStaticFile("favicon.png", "image/png");
    }

    /**
     * Returns 200 with no-store caching when the file exists and is readable, 404 when it is
     * missing or unreadable, and 400 only when the path cannot be turned into a URL.
     */
    private ResponseEntity<Resource> serveStaticFile(String filename, String contentType) {
        try {
            Path filePath = Paths.get(staticPath, filename).toAbsolutePath().normalize();
            Resource resource = new UrlResource(filePath.toUri());
            if (resource.exists() && resource.isReadable()) {
                return ResponseEntity.ok()
                        .cacheControl(CacheControl.noStore())
                        .contentType(MediaType.parseMediaType(contentType))
                        .body(resource);
            }
        } catch (MalformedURLException e) {
            return ResponseEntity.badRequest().build();
        }
        return ResponseEntity.notFound().build();
    }
}
