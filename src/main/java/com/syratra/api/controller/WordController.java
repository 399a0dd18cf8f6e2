/*
 * Exposes Word document operations as POST endpoints under /api/word, each of which reads file ids
 * and an optional config from the request, logs, and returns the Result from WordService
 * unchanged. Most handlers bind a typed WordProcessRequest. A few bind a raw Map and cast each
 * value, and image replacement reads multipart form fields instead. Only two handlers make a
 * decision themselves: format conversion picks a default target format, and protection management
 * chooses between two service calls. The injected service is the only shared state, so handlers
 * hold nothing between requests.
 */
package com.syratra.api.controller;

import com.syratra.api.dto.WordProcessRequest;
import com.syratra.common.result.Result;
import com.syratra.service.WordService;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Word 文档处理 API 控制器（接口层）
 * 职责：接收 HTTP 请求，调用 Service 层，返回响应
 */
@Slf4j
@RestController
@RequestMapping("/api/word")
@RequiredArgsConstructor
public class WordController {

    /**
     * Final, so the Lombok-generated constructor takes it as its single argument and Spring
     * injects it there; every handler delegates to this one instance.
     */
    private final WordService wordService;

    // ==================== 基础功能 ====================

    @PostMapping("/modify-rules")
    public Result<Map<String, Object>> modifyByRules(@RequestBody WordProcessRequest request) {
        log.info("按规则修改文档，fileId: {}", request.getFileId());
        // The config is forwarded as received, possibly null; interpreting the rules it holds is
        // left entirely to the service.
        return wordService.modifyByRules(request.getFileId(), request.getConfig());
    }

    @PostMapping("/modify-excel")
    public Result<Map<String, Object>> modifyByExcel(@RequestBody Map<String, Object> request) {
        // The raw map is used because the body carries two file ids; a missing key yields null,
        // while a non-string value such as a JSON number 12 fails this cast with
        // ClassCastException.
        String fileId = (String) request.get("fileId");
        String excelFileId = (String) request.get("excelFileId");
        // Generics are erased, so this cast only checks that the value is a Map at runtime; a JSON
        // array under "config" fails here, but the key and value types inside the map are never
        // checked.
        @SuppressWarnings("unchecked")
        Map<String, Object> config = (Map<String, Object>) request.get("config");
        log.info("按Excel规则修改文档，fileId: {}, excelFileId: {}", fileId, excelFileId);
        return wordService.modifyByExcel(fileId, excelFileId, config);
    }

    @PostMapping("/delete-images")
    public Result<Map<String, Object>> deleteImages(@RequestBody WordProcessRequest request) {
        log.info("删除图片，fileId: {}", request.getFileId());
        // Deletion options, if any, travel in config; the controller does not inspect them.
        return wordService.deleteImages(request.getFileId(), request.getConfig());
    }

    /**
     * This is a multipart form rather than JSON because images are uploaded, so config arrives as
     * a JSON string for the service to parse. fileId is required, and Spring rejects a form
     * without it before this method runs; either image part may be absent and is then passed as
     * null.
     */
    @PostMapping("/replace-images")
    public Result<Map<String, Object>> replaceImages(
            @RequestParam("fileId") String fileId,
            @RequestParam(value = "config", required = false) String configJson,
            @RequestParam(value = "targetImage", required = false) MultipartFile targetImage,
            @RequestParam(value = "sourceImage", required = false) MultipartFile sourceImage) {
        log.info("替换图片，fileId: {}", fileId);
        // Both uploaded parts go to the service together, which decides whether a missing target
        // or source image is acceptable.
        return wordService.replaceImagesWithFile(fileId, configJson, targetImage, sourceImage);
    }

    @PostMapping("/image-watermark")
    public Result<Map<String, Object>> addWatermarkToImages(@RequestBody WordProcessRequest request) {
        log.info("图片添加水印，fileId: {}", request.getFileId());
        // This adds watermarks to the images inside the document, which is distinct from the page
        // watermark endpoints further down.
        return wordService.addWatermarkToImages(request.getFileId(), request.getConfig());
    }

    // ==================== 文档清理 ====================

    @PostMapping("/delete-blank")
    public Result<Map<String, Object>> deleteBlankContent(@RequestBody WordProcessRequest request) {
        log.info("删除空白内容，fileId: {}", request.getFileId());
        return wordService.deleteBlankContent(request.getFileId(), request.getConfig());
    }

    @PostMapping("/delete-comments")
    public Result<Map<String, Object>> deleteComments(@RequestBody WordProcessRequest request) {
        log.info("删除批注，fileId: {}", request.getFileId());
        return wordService.deleteComments(request.getFileId(), request.getConfig());
    }

    @PostMapping("/remove-links")
    public Result<Map<String, Object>> removeHyperlinks(@RequestBody WordProcessRequest request) {
        log.info("取消超链接，fileId: {}", request.getFileId());
        return wordService.removeHyperlinks(request.getFileId(), request.getConfig());
    }

    @PostMapping("/manage-fields")
    public Result<Map<String, Object>> manageFields(@RequestBody WordProcessRequest request) {
        log.info("管理域，fileId: {}", request.getFileId());
        // Fields, revisions and macros below all use the same shape: fileId plus an opaque config
        // map.
        return wordService.manageFields(request.getFileId(), request.getConfig());
    }

    @PostMapping("/manage-revisions")
    public Result<Map<String, Object>> manageRevisions(@RequestBody WordProcessRequest request) {
        log.info("管理修订，fileId: {}", request.getFileId());
        return wordService.manageRevisions(request.getFileId(), request.getConfig());
    }

    @PostMapping("/delete-macros")
    public Result<Map<String, Object>> deleteMacros(@RequestBody WordProcessRequest request) {
        log.info("删除宏，fileId: {}", request.getFileId());
        return wordService.deleteMacros(request.getFileId(), request.getConfig());
    }

    // ==================== 水印管理 ====================

    @PostMapping("/add-watermark")
    public Result<Map<String, Object>> addWatermark(@RequestBody WordProcessRequest request) {
        log.info("添加水印，fileId: {}", request.getFileId());
        return wordService.addWatermark(request.getFileId(), request.getConfig());
    }

    @PostMapping("/delete-watermark")
    public Result<Map<String, Object>> deleteWatermark(@RequestBody WordProcessRequest request) {
        log.info("删除水印，fileId: {}", request.getFileId());
        return wordService.deleteWatermark(request.getFileId(), request.getConfig());
    }

    @PostMapping("/delete-watermark-scoped")
    public Result<Map<String, Object>> deleteWatermarkScoped(@RequestBody WordProcessRequest request) {
        log.info("Scoped watermark deletion, fileId: {}", request.getFileId());
        // This is a separate service method from plain watermark deletion, and any scope settings
        // are expected inside config.
        return wordService.deleteWatermarkScoped(request.getFileId(), request.getConfig());
    }

    // ==================== 合并、拆分 ====================

    @PostMapping("/merge")
    public Result<Map<String, Object>> mergeDocuments(@RequestBody Map<String, Object> request) {
        @SuppressWarnings("unchecked")
        List<String> fileIds = (List<String>) request.get("fileIds");
        @SuppressWarnings("unchecked")
        Map<String, Object> config = (Map<String, Object>) request.get("config");
        log.info("合并文档，fileIds: {}", fileIds);
        // A missing "fileIds" key reaches the service as null rather than an empty list.
        return wordService.mergeDocuments(fileIds, config);
    }

    @PostMapping("/split")
    public Result<Map<String, Object>> splitDocument(@RequestBody WordProcessRequest request) {
        log.info("拆分文档，fileId: {}", request.getFileId());
        return wordService.splitDocument(request.getFileId(), request.getConfig());
    }

    // ==================== 页面管理 ====================

    @PostMapping("/manage-pages")
    public Result<Map<String, Object>> managePages(@RequestBody WordProcessRequest request) {
        log.info("管理页面，fileId: {}", request.getFileId());
        return wordService.managePages(request.getFileId(), request.getConfig());
    }

    @PostMapping("/replace-pages-mapped")
    public Result<Map<String, Object>> replacePagesMapped(@RequestBody WordProcessRequest request) {
        log.info("Mapped page replacement, fileId: {}", request.getFileId());
        // Page mapping details are read only by the service, so the controller accepts any config
        // shape.
        return wordService.replacePagesMapped(request.getFileId(), request.getConfig());
    }

    @PostMapping("/insert-pages")
    public Result<Map<String, Object>> insertPages(@RequestBody WordProcessRequest request) {
        log.info("插入页面，fileId: {}", request.getFileId());
        return wordService.insertPages(request.getFileId(), request.getConfig());
    }

    @PostMapping("/page-count")
    public Result<Map<String, Object>> getPageCount(@RequestBody WordProcessRequest request) {
        log.info("获取页数，fileId: {}", request.getFileId());
        // Only the file id is used; any config in the body is ignored for page counting.
        return wordService.getPageCount(request.getFileId());
    }

    @PostMapping("/extract-pages")
    public Result<Map<String, Object>> extractPages(@RequestBody WordProcessRequest request) {
        log.info("提取页面，fileId: {}", request.getFileId());
        return wordService.extractPages(request.getFileId(), request.getConfig());
    }

    // ==================== 提取 ====================

    @PostMapping("/extract-images")
    public Result<Map<String, Object>> extractImages(@RequestBody WordProcessRequest request) {
        log.info("提取图片，fileId: {}", request.getFileId());
        return wordService.extractImages(request.getFileId(), request.getConfig());
    }

    @PostMapping("/extract-content")
    public Result<Map<String, Object>> extractContent(@RequestBody WordProcessRequest request) {
        log.info("提取内容，fileId: {}", request.getFileId());
        return wordService.extractContent(request.getFileId(), request.getConfig());
    }

    // ==================== 格式转换 ====================

    @PostMapping("/convert-format")
    public Result<Map<String, Object>> convertFormat(@RequestBody WordProcessRequest request) {
        // The target format has a two-level fallback. With no config, the result is "pdf". With a
        // config lacking the key, getOrDefault also gives "pdf". With {"targetFormat":"docx"}, it
        // gives "docx". A non-string value fails the cast.
        String targetFormat = request.getConfig() != null
                ? (String) request.getConfig().getOrDefault("targetFormat", "pdf")
                : "pdf";
        log.info("格式转换，fileId: {}, targetFormat: {}", request.getFileId(), targetFormat);
        // The whole config is still passed along so the service can read conversion options beyond
        // the target format.
        return wordService.convert(request.getFileId(), targetFormat, request.getConfig());
    }

    @PostMapping("/convert-to-pdf")
    public Result<Map<String, Object>> convertToPdf(@RequestBody WordProcessRequest request) {
        log.info("转换为PDF，fileId: {}", request.getFileId());
        // This is a fixed-target shortcut and passes no config, so the body needs only fileId.
        return wordService.convertToPdf(request.getFileId());
    }

    @PostMapping("/convert-to-image")
    public Result<Map<String, Object>> convertToImage(@RequestBody WordProcessRequest request) {
        log.info("\u675e\ue101\u5d32\u6d93\u54c4\u6d58\u9417\u56f7\u7d1dfileId: {}", request.getFileId());
        // Unlike the PDF shortcut, the config is forwarded, so image output options can be
        // supplied.
        return wordService.convertToImage(request.getFileId(), request.getConfig());
    }

    // ==================== 模板生成 ====================

    @PostMapping("/generate-from-template")
    public Result<Map<String, Object>> generateFromTemplate(@RequestBody Map<String, Object> request) {
        String templateFileId = (String) request.get("templateFileId");
        // Template data can come inline as a JSON string or as the id of an uploaded data file.
        // Both are read and forwarded, either may be null, and the controller does not check that
        // at least one is set.
        String dataJson = (String) request.get("dataJson");
        String dataFileId = (String) request.get("dataFileId");
        @SuppressWarnings("unchecked")
        Map<String, Object> config = (Map<String, Object>) request.get("config");
        log.info("模板生成，templateFileId: {}", templateFileId);
        return wordService.generateFromTemplate(templateFileId, dataJson, dataFileId, config);
    }

    // ==================== 元数据 ====================

    @PostMapping("/clear-metadata")
    public Result<Map<String, Object>> clearMetadata(@RequestBody WordProcessRequest request) {
        log.info("清空元数据，fileId: {}", request.getFileId());
        // Clearing and modifying metadata both pass config through without validating it.
        return wordService.clearMetadata(request.getFileId(), request.getConfig());
    }

    @PostMapping("/modify-metadata")
    public Result<Map<String, Object>> modifyMetadata(@RequestBody WordProcessRequest request) {
        log.info("修改元数据，fileId: {}", request.getFileId());
        return wordService.modifyMetadata(request.getFileId(), request.getConfig());
    }

    // ==================== 文档保护 ====================

    @PostMapping("/manage-protection")
    public Result<Map<String, Object>> manageProtection(@RequestBody Map<String, Object> request) {
        String fileId = (String) request.get("fileId");
        // The raw map lets one endpoint carry the inputs for both setting and removing protection.
        String protectionType = (String) request.get("protectionType");
        String password = (String) request.get("password");
        String action = (String) request.get("action");
        String editRestriction = (String) request.get("editRestriction");
        // The password is read but deliberately left out of this log line.
        log.info("文档保护，fileId: {}, action: {}, protectionType: {}", fileId, action, protectionType);
        // Calling equals on the literal avoids a NullPointerException when action is missing. The
        // match is case-sensitive, so "REMOVE", null or any other value falls through to
        // setProtection.
        if ("remove".equals(action)) {
            // Removal needs only the file and its password; protectionType and editRestriction are
            // ignored on this path.
            return wordService.removeProtection(fileId, password);
        }
        return wordService.setProtection(fileId, protectionType, password, editRestriction);
    }

    // ==================== 优化压缩 ====================

    @PostMapping("/optimize")
    public Result<Map<String, Object>> optimize(@RequestBody WordProcessRequest request) {
        log.info("优化压缩，fileId: {}", request.getFileId());
        // Both optimize routes call the same service method with the same arguments, so they
        // behave identically.
        return wordService.optimize(request.getFileId(), request.getConfig());
    }

    @PostMapping("/optimize-compress")
    public Result<Map<String, Object>> optimizeCompress(@RequestBody WordProcessRequest request) {
        log.info("优化与压缩，fileId: {}", request.getFileId());
        return wordService.optimize(request.getFileId(), request.getConfig());
    }

    // ==================== 版面设置 ====================

    @PostMapping("/set-header-footer")
    public Result<Map<String, Object>> setHeaderFooter(@RequestBody WordProcessRequest request) {
        log.info("设置页眉页脚，fileId: {}", request.getFileId());
        // Header and footer content and placement are carried in config.
        return wordService.setHeaderFooter(request.getFileId(), request.getConfig());
    }

    @PostMapping("/delete-header-footer")
    public Result<Map<String, Object>> deleteHeaderFooter(@RequestBody WordProcessRequest request) {
        log.info("删除页眉页脚，fileId: {}", request.getFileId());
        return wordService.deleteHeaderFooter(request.getFileId(), request.getConfig());
    }

    @PostMapping("/set-content-style")
    public Result<Map<String, Object>> setContentStyle(@RequestBody WordProcessRequest request) {
        log.info("设置内容样式，fileId: {}", request.getFileId());
        return wordService.setContentStyle(request.getFileId(), request.getConfig());
    }

    @PostMapping("/set-page-style")
    public Result<Map<String, Object>> setPageStyle(@RequestBody WordProcessRequest request) {
        log.info("设置页面样式，fileId: {}", request.getFileId());
        // Page style is kept separate from content style and calls its own service method.
        return wordService.setPageStyle(request.getFileId(), request.getConfig());
    }

    // ==================== 图片布局 ====================

    @PostMapping("/adjust-image-layout")
    public Result<Map<String, Object>> adjustImageLayout(@RequestBody WordProcessRequest request) {
        log.info("调整图片布局，fileId: {}", request.getFileId());
        // Layout parameters for the document's images come entirely from config, which may be
        // null.
        return wordService.adjustImageLayout(request.getFileId(), request.getConfig());
    }
}
