package com.syratra.service;

import com.syratra.common.result.Result;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 格式转换、内容提取、页眉页脚与样式类操作
 */
final class WordConversionJobs {

    private final WordService service;

    WordConversionJobs(WordService service) {
        this.service = service;
    }

    Result<Map<String, Object>> convert(String fileId, String targetFormat, Map<String, Object> config) {
        throw new UnsupportedOperationException("convert");
    }

    Result<Map<String, Object>> convertToPdf(String fileId) {
        throw new UnsupportedOperationException("convertToPdf");
    }

    Result<Map<String, Object>> convertToImage(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("convertToImage");
    }

    Result<Map<String, Object>> extractContent(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("extractContent");
    }

    Result<Map<String, Object>> setHeaderFooter(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("setHeaderFooter");
    }

    Result<Map<String, Object>> deleteHeaderFooter(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("deleteHeaderFooter");
    }

    Result<Map<String, Object>> setContentStyle(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("setContentStyle");
    }

    Result<Map<String, Object>> setPageStyle(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("setPageStyle");
    }
}
