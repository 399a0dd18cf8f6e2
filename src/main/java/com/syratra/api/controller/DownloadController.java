/*
 * Serves generated output files over HTTP, either one file at a time or several packed into a ZIP
 * archive. A single download first looks in an optional caller-supplied directory, then in the
 * default output location, and streams the file from disk without loading it into memory. A batch
 * download resolves every requested name up front, drops missing ones, and writes the archive
 * lazily while the response is sent. The helpers keep the caller's directory inside the storage
 * service's output root, make ZIP entry names unique, and choose a content type from the file name
 * suffix.
 */
package com.syratra.api.controller;

import com.syratra.api.dto.DownloadBatchRequest;
import com.syratra.common.exception.BusinessException;
import com.syratra.infra.storage.FileStorageService;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 文件下载控制器
 * 使用 FileSystemResource 减少内存占用，支持大文件下载
 */
@Slf4j
@RestController
@RequestMapping("/api")
@RequiredArgsConstructor
public class DownloadController {

    /**
     * Used for both lookup paths and as the source of the output root that any caller-supplied
     * directory must lie under.
     */
    private final FileStorageService fileStorageService;

    /**
     * 下载输出文件
     * @param filename 文件名
     * @param outputDir 输出目录（可选，须位于程序输出目录之内），如果提供则从该目录查找文件
     */
    @GetMapping("/word/download/{filename}")
    public ResponseEntity<Resource> download(@PathVariable String filename,
                                             @RequestParam(required = false) String outputDir) {
        log.info("下载请求: {}, outputDir: {}", filename, outputDir);
        try {
            // Stays null until a lookup succeeds, so each later stage can check null to decide
            // whether to try the next source.
            java.io.File file = null;
            
            // 如果提供了 outputDir，尝试从该目录查找文件
            if (outputDir != null && !outputDir.isEmpty()) {
                try {
                    // The storage service is asked first, and a BusinessException from it is
                    // treated as "not found here" rather than as an error.
                    file = fileStorageService.loadOutput(outputDir, filename);
                } catch (BusinessException e) {
                    file = resolveLocalOutputFile(outputDir, filename);
                }
                if (file == null) {
                    // 存储服务未找到时，直接在指定目录中解析文件
                    file = resolveLocalOutputFile(outputDir, filename);
                }
            }
            
            // 如果没有从 outputDir 找到，从默认目录查找
            if (file == null) {
                try {
                    // Unlike the outputDir branch, a BusinessException from the default lookup
                    // ends the request with 404 at once.
                    file = fileStorageService.loadOutput(filename);
                } catch (BusinessException e) {
                    log.warn("文件不存在: {}", filename);
                    return ResponseEntity.notFound().build();
                }
            }
            
            // Catches a null returned without an exception, a path that has vanished, or a path
            // that is a directory.
            if (file == null || !file.exists() || !file.isFile()) {
                return ResponseEntity.notFound().build();
            }

            HttpHeaders headers = new HttpHeaders();
            // Both the attachment name and the content type come from the requested filename, not
            // from the file found on disk, and the UTF-8 charset keeps non-ASCII names such as
            // Chinese ones intact.
            headers.setContentDisposition(ContentDisposition.attachment()
                    .filename(filename, StandardCharsets.UTF_8).build());

            // 使用 FileSystemResource 流式传输，不占用内存
            FileSystemResource resource = new FileSystemResource(file);

            return ResponseEntity.ok()
                    .headers(headers)
                    .contentType(guessMediaType(filename))
                    .contentLength(file.length())
                    .body(resource);
        } catch (Exception e) {
            // Any other failure is also reported as 404, so the client sees the same answer as for
            // a missing file.
            log.error("下载失败: {}", filename, e);
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * 批量打包下载输出文件
     */
    @PostMapping("/word/download-batch")
    public ResponseEntity<StreamingResponseBody> downloadBatch(@RequestBody DownloadBatchRequest request) {
        if (request == null || request.getFilenames() == null || request.getFilenames().isEmpty()) {
            throw new BusinessException("未提供可下载的文件列表");
        }

        // Each name goes through the single-argument lookup only, so no per-request directory
        // applies here; failed or missing names become null, are filtered out, and request order
        // is kept.
        List<java.io.File> files = request.getFilenames().stream()
                .map(name -> {
                    try {
                        return fileStorageService.loadOutput(name);
                    } catch (BusinessException e) {
                        log.warn("批量下载时文件不存在: {}", name);
                        return null;
                    }
                })
                .filter(file -> file != null && file.exists() && file.isFile())
                .toList();

        if (files.isEmpty()) {
            throw new BusinessException("没有可下载的有效文件");
        }

        String archiveName = request.getArchiveName();
        // A blank name becomes a timestamped default, and the suffix test ignores case, so
        // "Reports.ZIP" is kept as is while "reports" becomes "reports.zip".
        if (archiveName == null || archiveName.isBlank()) {
            archiveName = "word-batch-" + java.time.LocalDateTime.now()
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".zip";
        } else if (!archiveName.toLowerCase().endsWith(".zip")) {
            archiveName = archiveName + ".zip";
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.parseMediaType("application/zip"));
        headers.setContentDisposition(ContentDisposition.attachment()
                .filename(archiveName, StandardCharsets.UTF_8)
                .build());

        // This lambda runs after the method has returned, while the response is being written, and
        // it reads the already resolved file list; closing the ZipOutputStream also closes the
        // response stream.
        StreamingResponseBody responseBody = outputStream -> {
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)) {
                byte[] buffer = new byte[8192];
                // Normalized absolute paths catch the same file requested twice under different
                // spellings, so its bytes are written only once.
                java.util.Set<Path> writtenFiles = new HashSet<>();
                // Shared with uniqueZipEntryName for this one archive, so two different files with
                // the same base name get distinct entries.
                java.util.Map<String, Integer> entryNameCounts = new HashMap<>();
                for (java.io.File file : files) {
                    Path filePath = file.toPath().toAbsolutePath().normalize();
                    if (!writtenFiles.add(filePath)) {
                        log.info("批量下载时跳过重复文件: {}", file.getName());
                        continue;
                    }
                    ZipEntry entry = new ZipEntry(uniqueZipEntryName(file.getName(), entryNameCounts));
                    zipOutputStream.putNextEntry(entry);
                    // Each file is copied through the shared 8 KB buffer, and its stream is closed
                    // before the entry is closed.
                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            zipOutputStream.write(buffer, 0, len);
                        }
                    }
                    zipOutputStream.closeEntry();
                }
                zipOutputStream.finish();
            }
        };

        return ResponseEntity.ok()
                .headers(headers)
                .body(responseBody);
    }

    /**
     * Fallback lookup that accepts only a plain file name located directly inside outputDir, and
     * only when outputDir lies under the storage service's output root; returns null for every
     * rejected or missing case.
     */
    private java.io.File resolveLocalOutputFile(String outputDir, String filename) {
        try {
            // Names with separators, or the names "." and "..", could point outside the base after
            // resolution, so they are refused before any path is built.
            if (filename == null || filename.isBlank()
                    || filename.contains("/") || filename.contains("\\")
                    || ".".equals(filename) || "..".equals(filename)) {
                return null;
            }

            Path base = Path.of(outputDir).toAbsolutePath().normalize();
            Path candidate = base.resolve(filename).normalize();
            // The candidate must stay under the base and have the base as its direct parent, and
            // the base itself must sit under the configured output directory.
            if (!candidate.startsWith(base) || !base.equals(candidate.getParent())
                    || !base.startsWith(fileStorageService.getOutputDir())) {
                return null;
            }

            java.io.File file = candidate.toFile();
            return file.exists() && file.isFile() ? file : null;
        } catch (InvalidPathException ignored) {
            return null;
        }
    }

    /**
     * Counts how many times each name has been seen in this archive and adds the count before the
     * extension on repeats. For example, "report.docx" three times gives "report.docx",
     * "report_2.docx" and "report_3.docx", and a blank name is counted under "file".
     */
    private String uniqueZipEntryName(String fileName, java.util.Map<String, Integer> entryNameCounts) {
        String safeName = (fileName == null || fileName.isBlank()) ? "file" : fileName;
        int count = entryNameCounts.getOrDefault(safeName, 0) + 1;
        entryNameCounts.put(safeName, count);
        if (count == 1) {
            return safeName;
        }

        int dotIndex = safeName.lastIndexOf('.');
        // An index of 0 means a leading dot, as in ".env", which is treated as having no extension
        // and becomes ".env_2".
        if (dotIndex > 0) {
            return safeName.substring(0, dotIndex) + "_" + count + safeName.substring(dotIndex);
        }
        return safeName + "_" + count;
    }

    /**
     * Only the lowercased suffix is checked, so ".docx" does not match the ".doc" test; unknown or
     * null names fall back to application/octet-stream.
     */
    private MediaType guessMediaType(String filename) {
        if (filename == null) return MediaType.APPLICATION_OCTET_STREAM;
        String lowerName = filename.toLowerCase();
        if (lowerName.endsWith(".pdf")) return MediaType.APPLICATION_PDF;
        if (lowerName.endsWith(".doc"))  return MediaType.parseMediaType("application/msword");
        if (lowerName.endsWith(".docx")) return MediaType.parseMediaType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        if (lowerName.endsWith(".xls"))  return MediaType.parseMediaType("application/vnd.ms-excel");
        if (lowerName.endsWith(".xlsx")) return MediaType.parseMediaType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        if (lowerName.endsWith(".png"))  return MediaType.IMAGE_PNG;
        if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) return MediaType.IMAGE_JPEG;
        if (lowerName.endsWith(".gif"))  return MediaType.IMAGE_GIF;
        if (lowerName.endsWith(".zip")) return MediaType.parseMediaType("application/zip");
        return MediaType.APPLICATION_OCTET_STREAM;
    }
}
