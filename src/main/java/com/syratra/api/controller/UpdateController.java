/*
 * Answers update checks by comparing a client-reported version with the server's configured
 * version. The map it returns carries update details only when the server version is newer. A
 * missing or empty client version falls back to the server's own version, so the comparison finds
 * no update.
 */
package com.syratra.api.controller;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 软件更新控制器
 */
@Slf4j
@RestController
@RequestMapping("/api/update")
@RequiredArgsConstructor
public class UpdateController {

    /**
     * 当前应用版本
     */
    @Value("${app.version:1.0.9}")
    private String currentVersion = "1.0.9";
    
    /**
     * 更新下载URL
     */
    @Value("${app.update-download-url:http://updates.example:8000}")
    private String updateDownloadUrl;

    /**
     * 检查更新
     * @param clientVersion 客户端版本号
     * @return 更新信息
     */
    @GetMapping("/check")
    public Map<String, Object> checkUpdate(@RequestParam(value = "currentVersion", required = false) String clientVersion) {
        // The value being logged is the raw query parameter, which may be null.
        log.info("检查更新请求，当前版本: {}", clientVersion);
        // 使用客户端版本号或服务器端版本号
        String versionToCompare = clientVersion != null && !clientVersion.isEmpty() ? clientVersion : currentVersion;
        
        // 比对版本号
        boolean hasUpdate = isNewVersionAvailable(versionToCompare, currentVersion);
        
        Map<String, Object> result = new HashMap<>();
        result.put("has_update", hasUpdate);
        result.put("version", currentVersion);
        result.put("update_log", hasUpdate ? "修复问题，优化体验" : "");
        result.put("download_url", hasUpdate ? updateDownloadUrl : "");
        // Size, download URL, log text and release date are filled only when an update exists;
        // otherwise they are zero or empty strings.
        result.put("package_size", hasUpdate ? 270176610 : 0);
        result.put("package_hash", "");
        result.put("is_mandatory", false);
        result.put("release_date", hasUpdate ? "2026-03-14" : "");
        
        return result;
    }
    
    /**
     * 比对版本号，判断是否有新版本
     * @param current 当前版本
     * @param latest 最新版本
     * @return true 表示有新版本
     */
    private boolean isNewVersionAvailable(String current, String latest) {
        // Compares part by part after removing every character other than digits and dots, reading
        // a missing or empty part as 0. For example, "v1.2" against "1.10" becomes [1,2] against
        // [1,10], and 10 > 2 gives true, while "1.0" equals "1".
        try {
            // 移除版本号中的非数字字符，只保留数字和点
            String cleanCurrent = current.replaceAll("[^0-9.]", "");
            String cleanLatest = latest.replaceAll("[^0-9.]", "");
            
            // 拆分版本号
            String[] currentParts = cleanCurrent.split("\\.");
            String[] latestParts = cleanLatest.split("\\.");
            
            // 比对每个部分
            int maxLength = Math.max(currentParts.length, latestParts.length);
            
            for (int i = 0; i < maxLength; i++) {
                // A part too large for an int throws NumberFormatException, which the catch below
                // turns into "no update".
                int currentPart = i < currentParts.length && !currentParts[i].isEmpty() ? Integer.parseInt(currentParts[i]) : 0;
                int latestPart = i < latestParts.length && !latestParts[i].isEmpty() ? Integer.parseInt(latestParts[i]) : 0;
                
                if (latestPart > currentPart) {
                    return true;
                } else if (latestPart < currentPart) {
                    return false;
                }
            }
            
            // 版本号完全相同
            return false;
        } catch (Exception e) {
            log.error("版本比较出错: {}", e.getMessage());
            // 出错时返回没有更新
            return false;
        }
    }
}
