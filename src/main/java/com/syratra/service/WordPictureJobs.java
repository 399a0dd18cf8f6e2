package com.syratra.service;

import com.syratra.common.result.Result;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * 图片与水印类操作
 */
final class WordPictureJobs {

    private final WordService service;

    WordPictureJobs(WordService service) {
        this.service = service;
    }

    Result<Map<String, Object>> deleteImages(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("deleteImages");
    }

    Result<Map<String, Object>> replaceImagesWithFile(String fileId, String configJson, MultipartFile targetImage, MultipartFile sourceImage) {
        throw new UnsupportedOperationException("replaceImagesWithFile");
    }

    Result<Map<String, Object>> addWatermarkToImages(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("addWatermarkToImages");
    }

    Result<Map<String, Object>> extractImages(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("extractImages");
    }

    Result<Map<String, Object>> adjustImageLayout(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("adjustImageLayout");
    }

    Result<Map<String, Object>> optimize(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("optimize");
    }

    Result<Map<String, Object>> addWatermark(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("addWatermark");
    }

    Result<Map<String, Object>> deleteWatermark(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("deleteWatermark");
    }

    Result<Map<String, Object>> deleteWatermarkScoped(String fileId, Map<String, Object> config) {
        throw new UnsupportedOperationException("deleteWatermarkScoped");
    }
}
