/*
 * Accepts multipart uploads, stores each file through the storage service and returns one id, name
 * and size entry for every stored file. Files are handled one by one, so an empty or failing file
 * is recorded as an error without stopping the rest. The final result is a failure when nothing
 * was stored, a success whose message lists the errors when only some files were stored, and a
 * plain success otherwise. Every step is also recorded through the operation logger. A separate
 * health endpoint reports status and the current time.
 */
package com.syratra.api.controller;

import com.syratra.api.logging.OperationLogger;
import com.syratra.common.result.Result;
import com.syratra.common.util.UserFacingMessages;
import com.syratra.infra.storage.FileStorageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传控制器
 * 接收上传文件并存储，返回文件信息列表
 */
@Slf4j
@RestController
@RequestMapping("/api/word")
@RequiredArgsConstructor
public class UploadController {

    private final FileStorageService fileStorageService;
    private final OperationLogger operationLogger;

    @PostMapping("/upload")
    public Result<List<Map<String, Object>>> upload(
            @RequestParam(value = "files", required = false) MultipartFile[] files) {

        // The parameter is optional, so a request with no "files" part arrives here as null and is
        // counted as 0.
        int fileCount = files == null ? 0 : files.length;
        log.info("Received upload request, file count: {}", fileCount);
        operationLogger.step("UPLOAD", "START", operationLogger.details("fileCount", fileCount));

        if (files == null || files.length == 0) {
            operationLogger.step("UPLOAD", "VALIDATION_FAILED", operationLogger.details("reason", "empty_files"));
            return Result.fail("未选择任何文件，请选择文件后重试");
        }

        List<Map<String, Object>> result = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (MultipartFile file : files) {
            // Empty parts add a generic error without a file name and do not reach the storage
            // service.
            if (file == null || file.isEmpty()) {
                operationLogger.step("UPLOAD", "FILE_SKIPPED", operationLogger.details("reason", "empty_file"));
                errors.add("上传的文件为空");
                continue;
            }
            try {
                // The returned id is what clients later use to refer to the stored file, and it is
                // sent back as the "id" field.
                String fileId = fileStorageService.store(file);
                operationLogger.step("UPLOAD", "FILE_STORED", operationLogger.details(
                        "fileId", fileId,
                        "fileName", file.getOriginalFilename(),
                        "fileSize", file.getSize()));
                Map<String, Object> fileInfo = new HashMap<>();
                fileInfo.put("id", fileId);
                fileInfo.put("name", file.getOriginalFilename());
                fileInfo.put("size", file.getSize());
                result.add(fileInfo);
            } catch (Exception e) {
                // Any exception is turned into a user-facing message, with the given text as the
                // fallback, and prefixed with the original name or a placeholder when that name is
                // null.
                String reason = UserFacingMessages.friendly(e, "文件上传失败，请检查文件格式和大小后重试。");
                String fileName = file.getOriginalFilename() != null ? file.getOriginalFilename() : "未知文件";
                errors.add(fileName + ": " + reason);
                operationLogger.failure("UPLOAD", operationLogger.details("fileName", fileName), e);
                log.error("File upload failed: {}", file.getOriginalFilename(), e);
            }
        }

        // No file was stored, so all collected reasons are joined with the full-width semicolon
        // into a single failure message.
        if (result.isEmpty()) {
            String message = errors.isEmpty() ? "文件上传失败" : "文件上传失败：" + String.join("；", errors);
            operationLogger.step("UPLOAD", "END", operationLogger.details("status", "failed", "errorCount", errors.size()));
            return Result.fail(message);
        }

        if (!errors.isEmpty()) {
            operationLogger.success("UPLOAD", operationLogger.details(
                    "uploadedCount", result.size(), "errorCount", errors.size(), "partial", true));
            // Partial success still returns success with the stored entries, but the message names
            // every file that failed.
            return Result.success("成功上传 " + result.size() + " 个文件；部分文件失败：" + String.join("；", errors), result);
        }

        operationLogger.success("UPLOAD", operationLogger.details(
                "uploadedCount", result.size(), "errorCount", 0, "partial", false));
        return Result.success("成功上传 " + result.size() + " 个文件", result);
    }

    @GetMapping("/health")
    public Result<Map<String, Object>> health() {
        Map<String, Object> data = new HashMap<>();
        data.put("status", "ok");
        // Milliseconds since the epoch, taken from the server clock when the request is handled.
        data.put("timestamp", System.currentTimeMillis());
        return Result.success(data);
    }
}
