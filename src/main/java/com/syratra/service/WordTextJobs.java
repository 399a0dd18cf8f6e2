package com.syratra.service;

import com.syratra.common.result.Result;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文本、清理、域、修订、宏、元数据、保护与模板类操作
 */
final class WordTextJobs {

    private final WordService service;

    WordTextJobs(WordService service) {
        this.service = service;
    }

    Result<Map<String, Object>> modifyByRules(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("modifyByRules");
    }

    Result<Map<String, Object>> modifyByExcel(String fileId, String excelFileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("modifyByExcel");
    }

    Result<Map<String, Object>> deleteBlankContent(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("deleteBlankContent");
    }

    Result<Map<String, Object>> deleteComments(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("deleteComments");
    }

    Result<Map<String, Object>> removeHyperlinks(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("removeHyperlinks");
    }

    Result<Map<String, Object>> manageFields(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("manageFields");
    }

    Result<Map<String, Object>> manageRevisions(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("manageRevisions");
    }

    Result<Map<String, Object>> deleteMacros(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("deleteMacros");
    }

    Result<Map<String, Object>> clearMetadata(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("clearMetadata");
    }

    Result<Map<String, Object>> modifyMetadata(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("modifyMetadata");
    }

    Result<Map<String, Object>> removeProtection(String fileId, String password) {
        throw new UnsupportedOperationException("removeProtection");
    }

    Result<Map<String, Object>> setProtection(String fileId, String protectionType, String password, String editRestriction) {
        throw new UnsupportedOperationException("setProtection");
    }

    Result<Map<String, Object>> generateFromTemplate(String templateFileId, String dataJson, String dataFileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("generateFromTemplate");
    }
}
