package com.syratra.infra.storage;

import com.syratra.common.exception.BusinessException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ThreadLocalRandom;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 上传文件与输出文件的本地存储
 */
@Slf4j
@Service
public class FileStorageService {

    private static final String NOT_FOUND = "文件不存在或已过期，请重新上传";

    private final Path uploadDir;
    private final Path outputDir;

    public FileStorageService(@Value("${app.storage.upload-dir}") String uploadDir,
                              @Value("${app.storage.output-dir}") String outputDir) {
        this.uploadDir = Path.of(uploadDir).toAbsolutePath().normalize();
        this.outputDir = Path.of(outputDir).toAbsolutePath().normalize();
    }

    public void init() throws IOException {
        Files.createDirectories(uploadDir);
        Files.createDirectories(outputDir);
        log.info("上传目录: {}，输出目录: {}", uploadDir, outputDir);
    }

    /**
     * 保存上传文件，返回 "原名_时间戳_8位十六进制.扩展名" 作为 fileId
     */
    public String store(MultipartFile file) throws IOException {
        if (file == null || file.isEmpty()) {
            throw new BusinessException("上传的文件为空");
        }
        String original = file.getOriginalFilename();
        String name = original == null ? "" : original.replaceAll("^.*[\\\\/]", "")
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
        if (name.isEmpty() || name.matches("\\.+")) {
            throw new BusinessException("上传的文件没有文件名");
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileId = String.format("%s_%d_%08x%s", base, System.currentTimeMillis(),
                ThreadLocalRandom.current().nextInt(), extension);
        Files.createDirectories(uploadDir);
        try (InputStream in = file.getInputStream()) {
            Files.copy(in, uploadDir.resolve(fileId), StandardCopyOption.REPLACE_EXISTING);
        }
        return fileId;
    }

    public File load(String fileId) {
        return resolve(uploadDir, fileId, NOT_FOUND);
    }

    public String getOutputDir() {
        return outputDir.toString();
    }

    public File loadOutput(String filename) {
        return resolve(outputDir, filename, "输出文件不存在: " + filename);
    }

    public File loadOutput(String outputDir, String filename) {
        try {
            Path dir = Path.of(outputDir).toAbsolutePath().normalize();
            if (!dir.startsWith(this.outputDir)) {
                throw new BusinessException("输出目录无效: " + outputDir);
            }
            return resolve(dir, filename, "输出文件不存在: " + filename);
        } catch (InvalidPathException e) {
            throw new BusinessException("输出目录无效: " + outputDir);
        }
    }

    private File resolve(Path dir, String name, String message) {
        if (name == null || name.isBlank() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            throw new BusinessException(message);
        }
        try {
            File file = dir.resolve(name).toFile();
            if (!file.isFile()) {
                throw new BusinessException(message);
            }
            return file;
        } catch (InvalidPathException e) {
            throw new BusinessException(message);
        }
    }
}
