package com.syratra.service;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * AI 能力服务（由 AI 相关任务实现）
 */
@Service
public class AIService {

    public AnalyzeResult analyzeDocument(String content, String fileName) {
        throw new UnsupportedOperationException("analyzeDocument");
    }

    public SummaryResult generateSummary(String content, int maxLength, String style) {
        throw new UnsupportedOperationException("generateSummary");
    }

    public TranslateResult translate(String content, String targetLang, Map<String, Object> config) {
        throw new UnsupportedOperationException("translate");
    }

    public FormatResult smartFormat(String content, String style, Map<String, Object> config) {
        throw new UnsupportedOperationException("smartFormat");
    }

    public String detectDocumentType(String content) {
        throw new UnsupportedOperationException("detectDocumentType");
    }

    public String chat(String message, String context) {
        throw new UnsupportedOperationException("chat");
    }

    public List<Map<String, Object>> suggestActions(String content, String fileName) {
        throw new UnsupportedOperationException("suggestActions");
    }

    public String ocrExtract(File image, String language) {
        throw new UnsupportedOperationException("ocrExtract");
    }

    public String smartFill(String templateId, Map<String, Object> data, String context) {
        throw new UnsupportedOperationException("smartFill");
    }

    public Map<String, Object> extractContent(String content, List<String> fields) {
        throw new UnsupportedOperationException("extractContent");
    }

    public Map<String, String> batchRename(List<Map<String, Object>> files, String namingStyle) {
        throw new UnsupportedOperationException("batchRename");
    }

    public Map<String, Object> compareDocuments(String content1, String content2) {
        throw new UnsupportedOperationException("compareDocuments");
    }
}
