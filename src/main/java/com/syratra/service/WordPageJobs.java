package com.syratra.service;

import com.syratra.common.result.Result;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 页面、拆分与合并类操作
 */
final class WordPageJobs {

    private final WordService service;

    WordPageJobs(WordService service) {
        this.service = service;
    }

    Result<Map<String, Object>> getPageCount(String fileId) {
        throw new UnsupportedOperationException("getPageCount");
    }

    Result<Map<String, Object>> extractPages(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("extractPages");
    }

    Result<Map<String, Object>> managePages(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("managePages");
    }

    Result<Map<String, Object>> insertPages(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("insertPages");
    }

    Result<Map<String, Object>> replacePagesMapped(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("replacePagesMapped");
    }

    Result<Map<String, Object>> splitDocument(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("splitDocument");
    }

    Result<Map<String, Object>> mergeDocuments(List<String> fileIds, Map<String, Object> config) {
        throw new UnsupportedOperationException("mergeDocuments");
    }
}
