package com.syratra.common.util;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 输出文件命名工具
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * 生成 "原名_后缀.扩展名"，重名时追加 (2)、(3)…；原名会去掉扩展名和存储时追加的 "_时间戳_随机串"
     */
    public static String resolveUniqueOutputFileName(Path dir, String originalName, String suffix, String extension) {
        String name = originalName == null ? "" : Path.of(originalName).getFileName().toString();
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name).replaceAll("_[0-9]{10,}_[0-9a-fA-F]{6,}$", "");
        if (base.isBlank()) {
            base = "document";
        }
        return resolveUniqueFileName(dir, base + "_" + suffix + extension);
    }

    /**
     * 文件名在目录中已存在时追加 (2)、(3)…
     */
    public static String resolveUniqueFileName(Path dir, String fileName) {
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        String candidate = fileName;
        for (int i = 2; Files.exists(dir.resolve(candidate)); i++) {
            candidate = base + "(" + i + ")" + extension;
        }
        return candidate;
    }
}
