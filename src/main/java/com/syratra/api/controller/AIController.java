/*
 * Exposes the AI features under /api/ai as a Spring REST controller. Each endpoint loads a stored
 * file by id, extracts its text from DOCX, DOC, Markdown or TXT, passes it to AIService and
 * returns the result as a map inside Result. Most endpoints also write a DOCX into the storage
 * output directory and return its name and download URL. Translation and smart formatting write
 * the AI lines back into the source DOCX paragraphs by position, so extraction and write-back must
 * collect paragraphs in the same order. Batch rename copies files under AI-suggested names and
 * zips them. All failures pass through failAiOperation, which turns AI service errors into
 * user-facing messages.
 */
package com.syratra.api.controller;

import com.syratra.api.dto.WordProcessRequest;
import com.syratra.api.logging.OperationLogger;
import com.syratra.common.result.Result;
import com.syratra.common.util.FileUtils;
import com.syratra.infra.storage.FileStorageService;
import com.syratra.service.AIService;
import com.syratra.service.AnalyzeResult;
import com.syratra.service.FormatResult;
import com.syratra.service.SummaryResult;
import com.syratra.service.TranslateResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFComment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * AI能力 Controller
 */
@Slf4j
@RestController
@RequestMapping("/api/ai")
@RequiredArgsConstructor
public class AIController {

    /**
     * The leading bytes that hasOle2Header compares against the start of a file. A match makes
     * isDocFile true and isDocxFile false, whatever the file extension says.
     */
    private static final byte[] DOC_OLE_HEADER = new byte[]{
            (byte) 0xD0, (byte) 0xCF, (byte) 0x11, (byte) 0xE0,
            (byte) 0xA1, (byte) 0xB1, (byte) 0x1A, (byte) 0xE1
    };

    /**
     * Injected through the Lombok constructor. aiService does all model work, fileStorageService
     * resolves file ids and supplies the output directory, and operationLogger records step traces
     * for translate and batch rename.
     */
    private final AIService aiService;
    private final FileStorageService fileStorageService;
    private final OperationLogger operationLogger;

    /**
     * 分析文档
     */
    @PostMapping("/analyze")
    public Result<Map<String, Object>> analyzeDocument(@RequestBody WordProcessRequest request) {
        log.info("AI分析文档，fileId: {}", request.getFileId());

        try {
            File inputFile = fileStorageService.load(request.getFileId());
            // Analyze rejects unsupported types up front with a fixed message. The other endpoints
            // rely on extractTextForAi throwing an IOException, which then ends in their fallback
            // message.
            if (!isSupportedAiInput(inputFile)) {
                return Result.fail("AI分析支持DOCX、Markdown、TXT文件，请上传可读取的文档后重试");
            }
            String content = extractTextForAi(inputFile);

            AnalyzeResult result = aiService.analyzeDocument(content, inputFile.getName());

            Map<String, Object> data = new HashMap<>();
            data.put("type", result.getType());
            data.put("confidence", result.getConfidence());
            // The AI metadata is merged with the display file name and the DOCX page count. The
            // values computed here take precedence over any AI-supplied title, fileName or pages.
            data.put("metadata", enrichAnalyzeMetadata(result.getMetadata(), inputFile));
            data.put("suggestions", result.getSuggestions());

            return Result.success(data);
        } catch (Exception e) {
            log.error("文档分析失败", e);
            return failAiOperation(e, "分析失败，请确认文件可正常打开后重试");
        }
    }

    /**
     * 生成摘要
     */
    @PostMapping("/summary")
    public Result<Map<String, Object>> generateSummary(@RequestBody WordProcessRequest request) {
        log.info("AI生成摘要，fileId: {}", request.getFileId());

        try {
            File inputFile = fileStorageService.load(request.getFileId());
            String content = extractTextForAi(inputFile);

            Map<String, Object> config = request.getConfig() != null ? request.getConfig() : new HashMap<>();
            // maxLength defaults to 500 and style defaults to "concise". A key that is present but
            // holds null, or a value of another JSON type, fails the cast or the unboxing, and the
            // request then ends in the generic failure message.
            int maxLength = config.containsKey("maxLength") ? (Integer) config.get("maxLength") : 500;
            String style = config.containsKey("style") ? (String) config.get("style") : "concise";

            SummaryResult result = aiService.generateSummary(content, maxLength, style);

            Map<String, Object> data = new HashMap<>();
            data.put("summary", result.getSummary());
            data.put("keywords", result.getKeywords());
            data.put("style", result.getStyle());
            // Both counts are String.length() values, so they count UTF-16 characters, not words.
            data.put("originalWords", content != null ? content.length() : 0);
            data.put("summaryWords", result.getSummary() != null ? result.getSummary().length() : 0);

            // saveTextAsDocx returns null for an empty summary or when the write fails. In that
            // case the download fields are left out and the summary is still returned.
            String docxName = saveTextAsDocx(result.getSummary(), inputFile.getName(), "摘要");
            if (docxName != null) {
                data.put("outputName", docxName);
                data.put("downloadUrl", "/api/word/download/" + docxName);
            }

            return Result.success(data);
        } catch (Exception e) {
            log.error("生成摘要失败", e);
            return failAiOperation(e, "生成摘要失败，请确认文件内容可读取后重试");
        }
    }

    /**
     * 翻译文档
     */
    @PostMapping("/translate")
    public Result<Map<String, Object>> translateDocument(@RequestBody WordProcessRequest request) {
        log.info("AI翻译文档，fileId: {}", request.getFileId());
        // START is logged before the file is loaded, so a failed load still leaves a trace. The
        // config is reported only by its key set.
        operationLogger.step("AI_TRANSLATE", "START", operationLogger.details(
                "fileId", request.getFileId(),
                "configKeys", request.getConfig() != null ? request.getConfig().keySet() : "none"));

        try {
            File inputFile = fileStorageService.load(request.getFileId());
            operationLogger.step("AI_TRANSLATE", "LOAD_FILE", operationLogger.details(
                    "fileId", request.getFileId(),
                    "fileName", inputFile.getName(),
                    "fileSize", inputFile.length()));
            Map<String, Object> config = request.getConfig() != null ? request.getConfig() : new HashMap<>();
            // Comments are included only when translateComments is the literal Boolean true. A
            // string such as "true" leaves them out.
            boolean translateComments = Boolean.TRUE.equals(config.get("translateComments"));
            // For DOCX the text is built with extractStructuredText, one line per non-blank
            // paragraph, in the same order that saveTextInSourceDocx later uses to put translated
            // lines back. Plain extraction would break that line-to-paragraph match.
            String content = isDocxFile(inputFile)
                    ? extractStructuredText(inputFile, translateComments)
                    : extractTextForAi(inputFile);
            String targetLang = config.containsKey("targetLang") ? (String) config.get("targetLang") : "en";
            operationLogger.step("AI_TRANSLATE", "EXTRACT_TEXT", operationLogger.details(
                    "fileName", inputFile.getName(),
                    "contentLength", content != null ? content.length() : 0,
                    "targetLang", targetLang,
                    "translateComments", translateComments));

            operationLogger.step("AI_TRANSLATE", "CALL_AI", operationLogger.details("targetLang", targetLang));
            TranslateResult result = aiService.translate(content, targetLang, config);

            Map<String, Object> data = new HashMap<>();
            data.put("translatedText", result.getTranslatedText());
            data.put("sourceLang", result.getSourceLang());
            data.put("targetLang", result.getTargetLang());
            data.put("originalPreview", previewText(content));

            // Formatting is preserved by default and is turned off only by an explicit false. It
            // also requires a DOCX source, because the write-back edits the source package.
            boolean preserveFormatting = !Boolean.FALSE.equals(config.get("preserveFormatting"))
                    && isDocxFile(inputFile);
            // The in-place path throws when the translated line count cannot be matched to the
            // paragraphs, which fails the whole request. The plain-text path returns null on an
            // I/O failure instead.
            String docxName = preserveFormatting
                    ? saveTextInSourceDocx(inputFile, result.getTranslatedText(), "翻译", translateComments)
                    : saveTextAsDocx(result.getTranslatedText(), inputFile.getName(), "翻译");
            if (docxName != null) {
                data.put("outputName", docxName);
                data.put("downloadUrl", "/api/word/download/" + docxName);
            }
            operationLogger.success("AI_TRANSLATE", operationLogger.details(
                    "fileId", request.getFileId(),
                    "targetLang", targetLang,
                    "preserveFormatting", preserveFormatting,
                    "outputName", docxName,
                    "translatedLength", result.getTranslatedText() != null ? result.getTranslatedText().length() : 0));

            return Result.success(data);
        } catch (Exception e) {
            operationLogger.failure("AI_TRANSLATE", operationLogger.details("fileId", request.getFileId()), e);
            log.error("翻译文档失败", e);
            return failAiOperation(e, "翻译失败，请确认文件内容可读取后重试");
        }
    }

    /**
     * 智能排版
     */
    @PostMapping("/format")
    public Result<Map<String, Object>> smartFormat(@RequestBody WordProcessRequest request) {
        log.info("AI智能排版，fileId: {}", request.getFileId());

        try {
            File inputFile = fileStorageService.load(request.getFileId());
            // DOCX input is flattened with [IMAGE:n] anchor lines, so the AI can keep pictures in
            // place and saveFormattedSourceDocx can put them back.
            String content = isDocxFile(inputFile) ? extractStructuredTextForFormat(inputFile) : extractTextForAi(inputFile);

            Map<String, Object> config = request.getConfig() != null ? request.getConfig() : new HashMap<>();
            String style = config.containsKey("style") ? (String) config.get("style") : "standard";

            FormatResult result = aiService.smartFormat(content, style, config);
            // Markdown markers and AI commentary lines are removed before the text is used
            // anywhere, so the response and the DOCX carry the same cleaned text.
            String formattedContent = cleanFormattedContentForDocx(result.getFormattedContent());

            Map<String, Object> data = new HashMap<>();
            data.put("formattedContent", formattedContent);
            data.put("style", result.getStyle());
            data.put("changesCount", result.getChangesCount());

            // The change list is filled only by saveFormattedSourceDocx. The non-DOCX path leaves
            // it empty.
            List<String> changes = new ArrayList<>();

            String docxName = isDocxFile(inputFile)
                    ? saveFormattedSourceDocx(inputFile, formattedContent, style, config, changes)
                    : saveTextAsDocx(formattedContent, inputFile.getName(), "format");
            if (docxName != null) {
                data.put("outputName", docxName);
                data.put("downloadUrl", "/api/word/download/" + docxName);
                // The preview is rendered from the DOCX that was just written, not from the AI
                // text, so it shows what the download will contain.
                File outputFile = new File(fileStorageService.getOutputDir(), docxName);
                data.put("previewHtml", buildFormattedPreviewHtml(outputFile, style, config));
            }
            data.put("changes", changes);

            return Result.success(data);
        } catch (Exception e) {
            log.error("智能排版失败", e);
            return failAiOperation(e, "排版失败，请确认文件内容可读取后重试");
        }
    }

    /**
     * Turns raw AI output into plain lines. It drops Markdown markers and known commentary lines,
     * merges runs of blank lines into one, and trims blank lines at the end. Null or blank input
     * gives "".
     */
    private String cleanFormattedContentForDocx(String content) {
        if (content == null || content.isBlank()) {
            return "";
        }
        List<String> cleanedLines = new ArrayList<>();
        String normalized = content.replace("\r\n", "\n").replace("\r", "\n");
        for (String rawLine : normalized.lines().toList()) {
            String trimmedLine = rawLine == null ? "" : rawLine.trim();
            // Anchor lines skip the cleanup below, which would otherwise strip the leading "[" as
            // punctuation and stop the line from being recognised as an anchor.
            if (isImageAnchor(trimmedLine)) {
                cleanedLines.add(trimmedLine);
                continue;
            }

            // Removes bold, italic and code markers, heading hashes, quote marks (ASCII or
            // full-width) and any leading punctuation, symbols or spaces. For example "> - 要点"
            // becomes "要点", and "（一）标题" becomes "一）标题".
            String line = trimmedLine.replace("**", "")
                    .replace("__", "")
                    .replace("`", "")
                    .replaceAll("^#+\\s*", "")
                    .replaceAll("^[>＞]+\\s*", "")
                    .replaceAll("^[\\p{P}\\p{S}\\s]+", "");
            // A blank line is kept only when the previous kept line is not blank, so several empty
            // lines in a row become one paragraph break.
            if (line.isBlank()) {
                if (!cleanedLines.isEmpty() && !cleanedLines.get(cleanedLines.size() - 1).isBlank()) {
                    cleanedLines.add("");
                }
                continue;
            }
            // Noise is tested on the line with all whitespace removed, so spacing inside a line
            // does not change the result.
            String compact = line.replaceAll("\\s+", "");
            if (isFormattedContentNoise(compact)) {
                continue;
            }
            cleanedLines.add(line);
        }
        // Trailing blank entries would otherwise become empty paragraphs at the end of the DOCX.
        while (!cleanedLines.isEmpty() && cleanedLines.get(cleanedLines.size() - 1).isBlank()) {
            cleanedLines.remove(cleanedLines.size() - 1);
        }
        return String.join("\n", cleanedLines).trim();
    }

    /**
     * Returns true for "---" separators, for page-number markers such as 【页码：3】 or [页码:3], and for
     * lines that begin with one of the fixed lead phrases. The phrases are checked both on the
     * compact line and on the line with its leading punctuation and symbols removed, so a prefix
     * like "※" does not hide them.
     */
    private boolean isFormattedContentNoise(String compactLine) {
        String stripped = compactLine.replaceAll("^[\\p{P}\\p{S}]+", "");
        return compactLine.equals("---")
                || compactLine.matches("(?i)^【?页码[:：]\\d+】?$")
                || compactLine.matches("(?i)^\\[?页码[:：]\\d+\\]?$")
                || compactLine.startsWith("以下为")
                || compactLine.startsWith("严格遵循您的要求")
                || compactLine.startsWith("仅执行")
                || compactLine.startsWith("优化建议")
                || compactLine.startsWith("处理说明")
                || compactLine.startsWith("图片布局优化建议")
                || compactLine.startsWith("修正错别字")
                || compactLine.startsWith("给出图片布局优化建议")
                || compactLine.startsWith("统一标题与正文样式层级")
                || compactLine.startsWith("保留页码需求标记")
                || compactLine.startsWith("保留页码")
                || stripped.startsWith("以下为")
                || stripped.startsWith("严格遵循您的要求")
                || stripped.startsWith("仅执行")
                || stripped.startsWith("优化建议")
                || stripped.startsWith("处理说明")
                || stripped.startsWith("图片布局优化建议")
                || stripped.startsWith("修正错别字")
                || stripped.startsWith("给出图片布局优化建议")
                || stripped.startsWith("统一标题与正文样式层级")
                || stripped.startsWith("保留页码需求标记")
                || stripped.startsWith("保留页码");
    }

    /**
     * 文档类型识别
     */
    @PostMapping("/detect-type")
    public Result<Map<String, Object>> detectDocumentType(@RequestBody WordProcessRequest request) {
        log.info("AI检测文档类型，fileId: {}", request.getFileId());

        try {
            File inputFile = fileStorageService.load(request.getFileId());
            // Unsupported file types make extractTextForAi throw an IOException, and the endpoint
            // answers with the fallback message.
            String content = extractTextForAi(inputFile);

            String docType = aiService.detectDocumentType(content);

            Map<String, Object> data = new HashMap<>();
            data.put("type", docType);

            return Result.success(data);
        } catch (Exception e) {
            log.error("检测文档类型失败", e);
            return failAiOperation(e, "检测失败，请确认文件内容可读取后重试");
        }
    }

    /**
     * AI对话
     */
    @PostMapping("/chat")
    public Result<Map<String, Object>> chat(@RequestBody Map<String, Object> request) {
        // A non-string message fails the cast before the try block. Context of any type is turned
        // into a string, so maps or lists arrive as their toString() form.
        String message = (String) request.get("message");
        String context = normalizeContext(request.get("context"));
        log.info("AI对话: {}", message);

        try {
            String response = aiService.chat(message, context);

            Map<String, Object> data = new HashMap<>();
            data.put("response", response);

            return Result.success(data);
        } catch (Exception e) {
            log.error("对话失败", e);
            return failAiOperation(e, "对话失败，请稍后重试");
        }
    }

    /**
     * 获取智能建议
     */
    @PostMapping("/suggest")
    public Result<Map<String, Object>> suggestActions(@RequestBody WordProcessRequest request) {
        log.info("AI智能建议，fileId: {}", request.getFileId());

        try {
            File inputFile = fileStorageService.load(request.getFileId());
            String content = extractTextForAi(inputFile);

            List<Map<String, Object>> suggestions = aiService.suggestActions(content, inputFile.getName());

            Map<String, Object> data = new HashMap<>();
            data.put("suggestions", suggestions);

            return Result.success(data);
        } catch (Exception e) {
            log.error("获取建议失败", e);
            return failAiOperation(e, "获取建议失败，请确认文件内容可读取后重试");
        }
    }

    /**
     * OCR 识别图片中的文字
     */
    @PostMapping("/ocr")
    public Result<Map<String, Object>> ocrExtract(@RequestBody WordProcessRequest request) {
        log.info("AI OCR识别，fileId: {}", request.getFileId());
        // Starts as the raw file id, so the no-text message still names something if the failure
        // happens before the display name is resolved.
        String displayFileName = request.getFileId();

        try {
            File inputFile = fileStorageService.load(request.getFileId());
            Map<String, Object> config = request.getConfig() != null ? request.getConfig() : new HashMap<>();
            String language = config.containsKey("language") ? (String) config.get("language") : "auto";
            String outputFormat = config.containsKey("outputFormat") ? (String) config.get("outputFormat") : "text";
            // Prefers the fileName given in config, then the stored file's name, then the id. The
            // result is reduced to its last path segment.
            displayFileName = resolveOcrDisplayFileName(config.get("fileName"), inputFile, request.getFileId());

            String ocrText = aiService.ocrExtract(inputFile, language);

            Map<String, Object> data = new HashMap<>();
            data.put("text", ocrText);
            data.put("language", language);
            data.put("format", outputFormat);

            return Result.success(data);
        } catch (Exception e) {
            log.error("OCR识别失败", e);
            // An OCR result with no text gets its own message naming the file, ahead of the
            // general AI error mapping.
            if (isNoExtractableOcrText(e)) {
                return Result.fail("该 " + displayFileName + " 文件并没有可提取的文字");
            }
            return failAiOperation(e, "OCR识别失败，请确认图片清晰且文件可读取后重试");
        }
    }

    /**
     * Picks the first non-blank candidate from: configured name, stored file name, fallback id,
     * then "图片". Backslashes are changed to slashes so one lastIndexOf covers both separators. For
     * example "C:\scans\a.png" becomes "a.png".
     */
    private String resolveOcrDisplayFileName(Object configuredFileName, File inputFile, String fallbackFileId) {
        String candidate = configuredFileName == null ? "" : String.valueOf(configuredFileName).trim();
        if (candidate.isBlank() && inputFile != null) {
            candidate = inputFile.getName();
        }
        if (candidate.isBlank()) {
            candidate = fallbackFileId == null ? "图片" : fallbackFileId;
        }
        candidate = candidate.replace('\\', '/');
        int lastSlash = candidate.lastIndexOf('/');
        return lastSlash >= 0 ? candidate.substring(lastSlash + 1) : candidate;
    }

    /**
     * Walks the whole cause chain, so a no-text message wrapped inside another exception is still
     * recognised. Chinese phrases are matched exactly, English ones without regard to case.
     */
    private boolean isNoExtractableOcrText(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            String message = current.getMessage();
            if (message == null) {
                continue;
            }
            String lower = message.toLowerCase();
            if (message.contains("未识别到有效文字内容")
                    || message.contains("未提取到文字")
                    || message.contains("没有可提取")
                    || message.contains("返回格式无效")
                    || lower.contains("no text")
                    || lower.contains("no readable text")
                    || lower.contains("invalid format")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 智能填充
     */
    @PostMapping("/smart-fill")
    public Result<Map<String, Object>> smartFill(@RequestBody Map<String, Object> request) {
        log.info("AI智能填充");

        try {
            String templateId = (String) request.get("templateId");
            // The cast is unchecked. A missing "data" key passes null on to smartFill.
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) request.get("data");
            String context = normalizeContext(request.get("context"));

            String filledContent = aiService.smartFill(templateId, data, context);

            Map<String, Object> result = new HashMap<>();
            result.put("filledContent", filledContent);
            result.put("templateId", templateId);

            return Result.success(result);
        } catch (Exception e) {
            log.error("智能填充失败", e);
            return failAiOperation(e, "智能填充失败，请确认模板和填充数据完整后重试");
        }
    }

    /**
     * 智能内容提取
     */
    @PostMapping("/extract-content")
    public Result<Map<String, Object>> extractContent(@RequestBody Map<String, Object> request) {
        log.info("AI智能内容提取");

        try {
            String fileId = (String) request.get("fileId");
            @SuppressWarnings("unchecked")
            List<String> fields = request.containsKey("fields") ? (List<String>) request.get("fields") : null;

            File inputFile = fileStorageService.load(fileId);
            String content = extractTextForAi(inputFile);

            Map<String, Object> result = aiService.extractContent(content, fields);

            return Result.success(result);
        } catch (Exception e) {
            log.error("内容提取失败", e);
            return failAiOperation(e, "内容提取失败，请确认文件内容可读取后重试");
        }
    }

    /**
     * AI 批量重命名
     */
    @PostMapping("/batch-rename")
    public Result<Map<String, Object>> batchRename(@RequestBody Map<String, Object> request) {
        log.info("AI批量重命名");
        // The start log uses pattern matching instead of casts, so a malformed request is still
        // logged without throwing before validation.
        operationLogger.step("AI_BATCH_RENAME", "START", operationLogger.details(
                "fileCount", request.get("files") instanceof List<?> list ? list.size() : 0,
                "namingStyle", request.getOrDefault("namingStyle", "smart"),
                "hasOutputDir", request.get("outputDir") instanceof String value && !value.isBlank()));

        try {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> files = (List<Map<String, Object>>) request.get("files");
            String namingStyle = String.valueOf(request.getOrDefault("namingStyle", "smart"));
            // A non-string or blank outputDir falls back to the storage output directory.
            String outputDir = request.get("outputDir") instanceof String configuredOutputDir
                    ? configuredOutputDir
                    : fileStorageService.getOutputDir();
            if (outputDir == null || outputDir.isBlank()) {
                outputDir = fileStorageService.getOutputDir();
            }
            // The directory is made absolute and normalized before the check, so
            // "out/../elsewhere" is resolved first. Path.startsWith compares whole name elements,
            // so "/out2" is not treated as inside "/out".
            if (!Path.of(outputDir).toAbsolutePath().normalize().startsWith(fileStorageService.getOutputDir())) {
                return Result.fail("输出目录须位于程序的输出目录之内");
            }

            if (files == null || files.isEmpty()) {
                return Result.fail("请提供要重命名的文件列表");
            }

            // 读取每个文件的内容用于 AI 分析
            List<Map<String, Object>> filesWithContent = new ArrayList<>();
            // Entries without a fileId are left out of the AI input. An entry whose file cannot be
            // read is still sent with empty content, so the AI sees every id that was given.
            for (Map<String, Object> file : files) {
                String fileId = (String) file.get("fileId");
                if (fileId != null) {
                    try {
                        File inputFile = fileStorageService.load(fileId);
                        String content = extractTextForAi(inputFile);
                        Map<String, Object> fileInfo = new HashMap<>();
                        fileInfo.put("id", fileId);
                        fileInfo.put("originalName", file.get("originalName"));
                        fileInfo.put("content", content);
                        filesWithContent.add(fileInfo);
                    } catch (Exception e) {
                        log.warn("读取文件内容失败: {}", fileId);
                        Map<String, Object> fileInfo = new HashMap<>();
                        fileInfo.put("id", fileId);
                        fileInfo.put("originalName", file.get("originalName"));
                        fileInfo.put("content", "");
                        filesWithContent.add(fileInfo);
                    }
                }
            }

            operationLogger.step("AI_BATCH_RENAME", "CALL_AI", operationLogger.details(
                    "fileCount", filesWithContent.size(),
                    "namingStyle", namingStyle));
            Map<String, String> renameMap = aiService.batchRename(filesWithContent, namingStyle);

            List<Map<String, Object>> fileResults = new ArrayList<>();
            // Copies each file under its new name into outputDir and adds one result map per file
            // to fileResults. Any exception here fails the whole request.
            List<String> outputNames = createRenameFiles(files, renameMap, fileResults, outputDir);

            Map<String, Object> result = new HashMap<>();
            result.put("renameMap", renameMap);
            result.put("total", files.size());
            // Counts the result entries marked success. This is the "processed" figure reported
            // next to the total number of input files.
            long processed = fileResults.stream().filter(item -> Boolean.TRUE.equals(item.get("success"))).count();
            result.put("processed", processed);
            result.put("results", fileResults);
            result.put("outputNames", outputNames);
            result.put("outputDir", outputDir);

            // Null when no file succeeded, in which case the response has no "archive" key.
            Map<String, Object> archiveResult = createRenameArchive(fileResults, outputDir);
            if (archiveResult != null) {
                result.put("archive", archiveResult);
            }
            operationLogger.success("AI_BATCH_RENAME", operationLogger.details(
                    "total", files.size(),
                    "processed", processed,
                    "outputDir", outputDir,
                    "archive", archiveResult != null ? archiveResult.get("outputName") : "-"));

            return Result.success(result);
        } catch (Exception e) {
            operationLogger.failure("AI_BATCH_RENAME", operationLogger.details("operation", "batchRename"), e);
            log.error("批量重命名失败", e);
            return failAiOperation(e, "批量重命名失败，请确认文件内容可读取后重试");
        }
    }

    /**
     * AI 文档比对
     */
    @PostMapping("/compare")
    public Result<Map<String, Object>> compareDocuments(@RequestBody Map<String, Object> request) {
        log.info("AI文档比对");

        try {
            String fileId1 = (String) request.get("fileId1");
            String fileId2 = (String) request.get("fileId2");

            if (fileId1 == null || fileId2 == null) {
                return Result.fail("请提供两个对比的文件ID");
            }

            File file1 = fileStorageService.load(fileId1);
            File file2 = fileStorageService.load(fileId2);
            if (!isSupportedAiInput(file1) || !isSupportedAiInput(file2)) {
                return Result.fail("文档对比仅支持 DOC、DOCX、Markdown、TXT 文件");
            }

            String content1 = extractTextForAi(file1);
            String content2 = extractTextForAi(file2);

            Map<String, Object> rawResult = aiService.compareDocuments(content1, content2);
            // Both maps are copied, so the service's return value is not modified when outputName
            // and downloadUrl are added.
            Map<String, Object> result = rawResult == null ? new HashMap<>() : new HashMap<>(rawResult);
            @SuppressWarnings("unchecked")
            Map<String, Object> comparison = result.get("comparison") instanceof Map<?, ?> map
                    ? new HashMap<>((Map<String, Object>) map)
                    : new HashMap<>();
            // The report is named after the first file. A null name (directory or write failure)
            // leaves the comparison result without download fields.
            String reportName = saveComparisonReportAsDocx(file1.getName(), file2.getName(), result, comparison);
            if (reportName != null) {
                result.put("outputName", reportName);
                result.put("downloadUrl", "/api/word/download/" + reportName);
            }

            return Result.success(result);
        } catch (Exception e) {
            log.error("文档比对失败", e);
            return failAiOperation(e, "文档比对失败，请确认两个文件都可正常读取后重试");
        }
    }

    /**
     * Uses the mapped AI service message when one is found in the exception chain, and the
     * endpoint's own fallback text otherwise.
     */
    private Result<Map<String, Object>> failAiOperation(Exception error, String fallbackMessage) {
        String message = friendlyAiOperationMessage(error);
        return Result.fail(message != null ? message : fallbackMessage);
    }

    /**
     * Collects the exception and all its causes from the outermost inward. The first message that
     * isAiServiceMessage accepts is mapped by sanitizeAiServiceMessage, and null means none was
     * recognised.
     */
    private String friendlyAiOperationMessage(Throwable error) {
        List<Throwable> chain = new ArrayList<>();
        Throwable current = error;
        while (current != null) {
            chain.add(current);
            current = current.getCause();
        }

        for (Throwable item : chain) {
            String message = item.getMessage();
            if (message == null || !isAiServiceMessage(message)) {
                continue;
            }
            return sanitizeAiServiceMessage(message);
        }
        return null;
    }

    /**
     * Decides whether an exception message comes from the AI backend. The extra terms that
     * sanitizeAiServiceMessage checks (such as "401", "429" or "network") only refine a message
     * already accepted here.
     */
    private boolean isAiServiceMessage(String message) {
        String lower = message.toLowerCase();
        return message.contains("AI服务")
                || message.contains("AI模型")
                || message.contains("截断")
                || lower.contains("payment required")
                || lower.contains("account balance")
                || lower.contains("insufficient")
                || lower.contains("quota")
                || lower.contains("too many requests")
                || lower.contains("api key")
                || lower.contains("finish_reason")
                || lower.contains("model disabled")
                || lower.contains("model not found")
                || lower.contains("truncated")
                || lower.contains("timed out")
                || lower.contains("connection refused");
    }

    /**
     * The order of the checks decides the result. Truncation is tested first, then messages
     * already marked as AI service or AI model text are returned unchanged, then key, model,
     * quota, timeout and connection errors. For example "Read timed out" gives the timeout text,
     * and "insufficient quota" gives the quota text. Anything else gets a generic unavailable
     * message.
     */
    private String sanitizeAiServiceMessage(String message) {
        String lower = message.toLowerCase();
        if (message.contains("截断") || lower.contains("finish_reason") || lower.contains("truncated")) {
            return "AI返回内容过长被截断，请缩短文档或减少单次处理范围后重试";
        }
        if (message.contains("AI服务") || message.contains("AI模型")) {
            return message;
        }
        if (lower.contains("api key") || lower.contains("unauthorized") || lower.contains("401")) {
            return "AI服务密钥无效或未配置，请联系管理员";
        }
        if (lower.contains("model disabled") || lower.contains("model not found") || lower.contains("model does not exist")) {
            return "当前AI模型不可用，请联系管理员更换模型";
        }
        if (lower.contains("payment required") || lower.contains("account balance") || lower.contains("insufficient") || lower.contains("quota")
                || lower.contains("too many requests") || lower.contains("429")) {
            return "AI服务额度不足或请求过于频繁，请稍后重试";
        }
        if (lower.contains("timed out") || lower.contains("timeout")) {
            return "AI服务响应超时，请稍后重试";
        }
        if (lower.contains("connection refused") || lower.contains("network")) {
            return "无法连接AI服务，请检查网络后重试";
        }
        return "AI服务暂时不可用，请稍后重试";
    }

    /**
     * The LinkedHashMap keeps fileName and pages first in the JSON. AI entries that are null or
     * blank, or that would replace title, fileName or pages, are skipped.
     */
    private Map<String, Object> enrichAnalyzeMetadata(Map<String, Object> source, File inputFile) {
        Map<String, Object> metadata = new java.util.LinkedHashMap<>();
        String displayName = cleanDisplayBaseName(inputFile != null ? inputFile.getName() : null, "未命名文档");
        metadata.put("fileName", displayName);

        int pages = readDocxPageCount(inputFile);
        if (pages > 0) {
            metadata.put("pages", pages);
        }
        if (source != null) {
            for (Map.Entry<String, Object> entry : source.entrySet()) {
                String key = entry.getKey();
                if ("title".equals(key) || "fileName".equals(key) || "pages".equals(key)) {
                    continue;
                }
                Object value = entry.getValue();
                if (value == null || String.valueOf(value).isBlank()) {
                    continue;
                }
                metadata.put(key, value);
            }
        }
        return metadata;
    }

    /**
     * Reads the page count stored in the DOCX extended properties, as last saved by the authoring
     * program, so it can be stale. Non-DOCX input, a missing property part or any read error gives
     * 0, and the caller then leaves pages out.
     */
    private int readDocxPageCount(File inputFile) {
        if (!isDocxFile(inputFile)) {
            return 0;
        }
        try (FileInputStream in = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(in)) {
            int pages = document.getProperties()
                    .getExtendedProperties()
                    .getUnderlyingProperties()
                    .getPages();
            return Math.max(0, pages);
        } catch (Exception e) {
            log.debug("读取DOCX页数失败: {}", e.getMessage());
            return 0;
        }
    }

    /**
     * Strips the directory, a Word, Markdown or text extension, and storage-style suffixes, then
     * replaces characters not allowed in file names. For example
     * "uploads/report_1700000000123_a1b2c3d4.docx" becomes "report". Each pattern only sees what
     * the earlier ones left, so the order matters.
     */
    private String cleanDisplayBaseName(String originalFileName, String fallback) {
        String name = originalFileName == null ? "" : originalFileName;
        name = name.replaceAll("^.*[\\\\/]", "");
        name = name.replaceAll("(?i)\\.(docx?|doc|md|markdown|txt)$", "");
        name = name.replaceAll("_[0-9]{10,}_[0-9a-fA-F]{6,}$", "");
        name = name.replaceAll("_[0-9]{10,}$", "");
        name = name.replaceAll("_[0-9a-fA-F]{8,}$", "");
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return name.isBlank() ? fallback : name;
    }

    /**
     * Writes a fixed-layout DOCX report into the output directory. The conclusion falls back to
     * "summary" and then to fixed text. Any exception is logged and gives null, so a report
     * failure never fails the compare request.
     */
    private String saveComparisonReportAsDocx(String fileName1, String fileName2, Map<String, Object> result, Map<String, Object> comparison) {
        String outputDir = fileStorageService.getOutputDir();
        File outDir = new File(outputDir);
        if (!outDir.exists() && !outDir.mkdirs()) {
            log.warn("无法创建输出目录: {}", outputDir);
            return null;
        }

        String outputName = FileUtils.resolveUniqueOutputFileName(outDir.toPath(), fileName1, "对比报告", ".docx");
        File outputFile = new File(outDir, outputName);
        try (XWPFDocument doc = new XWPFDocument();
             FileOutputStream out = new FileOutputStream(outputFile)) {
            addReportParagraph(doc, "文档对比报告", true);
            addReportParagraph(doc, "文档一：" + cleanDisplayBaseName(fileName1, "文档1"), false);
            addReportParagraph(doc, "文档二：" + cleanDisplayBaseName(fileName2, "文档2"), false);
            addReportParagraph(doc, "相似度：" + result.getOrDefault("similarity", 0) + "%", false);
            addReportParagraph(doc, "对比结论", true);
            addReportParagraph(doc, String.valueOf(comparison.getOrDefault("conclusion", comparison.getOrDefault("summary", "未生成结论"))), false);
            addReportParagraph(doc, "文档一内容说明", true);
            addReportParagraph(doc, String.valueOf(comparison.getOrDefault("document1Summary", "未生成说明")), false);
            addReportParagraph(doc, "文档二内容说明", true);
            addReportParagraph(doc, String.valueOf(comparison.getOrDefault("document2Summary", "未生成说明")), false);
            addReportList(doc, "相似点", comparison.get("similarities"));
            addReportList(doc, "不同点", comparison.get("differences"));
            doc.write(out);
            return outputName;
        } catch (Exception e) {
            log.warn("保存文档对比报告失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Creates one paragraph with a single run. Headings are bold at 14 pt and body text is 11 pt,
     * both in the same font.
     */
    private void addReportParagraph(XWPFDocument doc, String text, boolean heading) {
        XWPFParagraph paragraph = doc.createParagraph();
        XWPFRun run = paragraph.createRun();
        run.setText(text == null ? "" : text);
        run.setFontFamily("Microsoft YaHei");
        run.setFontSize(heading ? 14 : 11);
        run.setBold(heading);
    }

    /**
     * Writes the title as a heading, then one bullet paragraph per item. A missing, non-list or
     * empty value writes "无明显" plus the title instead.
     */
    private void addReportList(XWPFDocument doc, String title, Object value) {
        addReportParagraph(doc, title, true);
        if (value instanceof List<?> list && !list.isEmpty()) {
            for (Object item : list) {
                addReportParagraph(doc, "• " + item, false);
            }
        } else {
            addReportParagraph(doc, "无明显" + title, false);
        }
    }

    /**
     * Writes each line of the text as its own paragraph in a new DOCX, so blank lines become empty
     * paragraphs. Null or empty content returns null without creating a file. Only IOException is
     * caught and turned into null, and the returned name is relative to the output directory.
     */
    private String saveTextAsDocx(String content, String originalFileName, String suffix) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        String outputDir = fileStorageService.getOutputDir();
        File outDir = new File(outputDir);
        if (!outDir.exists() && !outDir.mkdirs()) {
            log.warn("无法创建输出目录: {}", outputDir);
            return null;
        }
        String outputName = FileUtils.resolveUniqueOutputFileName(outDir.toPath(), originalFileName, suffix, ".docx");
        String outputPath = outputDir + File.separator + outputName;
        try (XWPFDocument doc = new XWPFDocument();
             FileOutputStream out = new FileOutputStream(outputPath)) {
            String[] paragraphs = content.split("\\n");
            for (String p : paragraphs) {
                XWPFParagraph para = doc.createParagraph();
                para.createRun().setText(p != null ? p : "");
            }
            doc.write(out);
            log.info("AI结果已保存为DOCX: {}", outputName);
            return outputName;
        } catch (IOException e) {
            log.warn("保存AI结果为DOCX失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 从DOCX文件中提取文本
     */
    private String extractTextFromDocx(File file) throws IOException {
        // Reads only the document's top-level body paragraphs. Text in tables, headers and footers
        // is not included here, unlike collectDocumentParagraphs, and blank paragraphs are
        // skipped.
        StringBuilder content = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(file);
             org.apache.poi.xwpf.usermodel.XWPFDocument document = new org.apache.poi.xwpf.usermodel.XWPFDocument(fis)) {
            
            for (org.apache.poi.xwpf.usermodel.XWPFParagraph paragraph : document.getParagraphs()) {
                String text = paragraph.getText();
                if (text != null && !text.trim().isEmpty()) {
                    content.append(text).append("\n");
                }
            }
        }
        return content.toString();
    }

    /**
     * AI extraction supports DOC, DOCX, Markdown and TXT files.
     */
    private String extractTextForAi(File file) throws IOException {
        // The text-extension check runs first, so a .txt or .md file is read as text even if its
        // bytes start like a Word file. The DOC check runs before the DOCX check because
        // isDocxFile rejects OLE2 content anyway.
        if (isTextLikeFile(file)) {
            return readTextFileWithFallback(file);
        }
        if (isDocFile(file)) {
            return extractTextFromDoc(file);
        }
        if (isDocxFile(file)) {
            return extractTextFromDocx(file);
        }
        throw new IOException("Unsupported AI input file type");
    }

    private boolean isSupportedAiInput(File file) {
        return isDocxFile(file) || isDocFile(file) || isTextLikeFile(file);
    }

    /**
     * An OLE2 header rules a file out. Otherwise a zip with the two Word entries counts as DOCX
     * whatever its name, and a ".docx" name counts even if the content does not check out, in
     * which case POI fails later when it opens the file.
     */
    private boolean isDocxFile(File file) {
        if (file == null) {
            return false;
        }
        if (hasOle2Header(file)) {
            return false;
        }
        return hasDocxPackage(file) || lowerFileName(file).endsWith(".docx");
    }

    /**
     * Either an OLE2 header or a ".doc" extension is enough. The extra ".docx" test excludes names
     * ending in ".docx".
     */
    private boolean isDocFile(File file) {
        if (file == null) {
            return false;
        }
        String name = lowerFileName(file);
        return hasOle2Header(file) || (name.endsWith(".doc") && !name.endsWith(".docx"));
    }

    private String extractTextFromDoc(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file);
             WordExtractor extractor = new WordExtractor(input)) {
            return extractor.getText();
        }
    }

    /**
     * Decided by extension only: .md, .markdown or .txt, compared without regard to case.
     */
    private boolean isTextLikeFile(File file) {
        if (file == null || file.getName() == null) {
            return false;
        }
        String name = lowerFileName(file);
        return name.endsWith(".md") || name.endsWith(".markdown") || name.endsWith(".txt");
    }

    private String lowerFileName(File file) {
        return file == null || file.getName() == null ? "" : file.getName().toLowerCase(Locale.ROOT);
    }

    /**
     * Files shorter than the signature, directories and missing files give false without being
     * opened. A short read or an I/O error also gives false, and the error is logged.
     */
    private boolean hasOle2Header(File file) {
        if (file == null || !file.isFile() || file.length() < DOC_OLE_HEADER.length) {
            return false;
        }
        byte[] header = new byte[DOC_OLE_HEADER.length];
        try (FileInputStream input = new FileInputStream(file)) {
            int read = input.read(header);
            if (read != DOC_OLE_HEADER.length) {
                return false;
            }
            for (int i = 0; i < DOC_OLE_HEADER.length; i++) {
                if (header[i] != DOC_OLE_HEADER[i]) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            log.warn("Failed to inspect OLE2 header for AI input: {}", file.getName(), e);
            return false;
        }
    }

    /**
     * Requires both the content-types entry and word/document.xml. A file that cannot be opened as
     * a zip makes ZipFile throw, and that gives false.
     */
    private boolean hasDocxPackage(File file) {
        if (file == null || !file.isFile() || file.length() < 4) {
            return false;
        }
        try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(file)) {
            return zipFile.getEntry("[Content_Types].xml") != null
                    && zipFile.getEntry("word/document.xml") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Tries strict UTF-8 first, where malformed or unmappable bytes throw. It then falls back to
     * GBK, which decodes with replacement characters and does not throw.
     */
    private String readTextFileWithFallback(File file) throws IOException {
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                    .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                    .decode(java.nio.ByteBuffer.wrap(bytes))
                    .toString();
        } catch (Exception ignored) {
            return Charset.forName("GBK")
                    .decode(java.nio.ByteBuffer.wrap(bytes))
                    .toString();
        }
    }

    /**
     * Collapses all whitespace runs to single spaces and keeps the first 300 characters.
     */
    private String previewText(String content) {
        if (content == null || content.isBlank()) {
            return "";
        }
        String normalized = content.replaceAll("\\s+", " ").trim();
        return normalized.length() <= 300 ? normalized : normalized.substring(0, 300);
    }

    /**
     * Collects paragraphs with the same includeComments flag as extractStructuredText, so
     * translated line i lands in the paragraph that produced source line i. The output file is
     * written only after every paragraph has been replaced, so a count mismatch leaves no partial
     * file.
     */
    private String saveTextInSourceDocx(File inputFile, String content, String suffix, boolean includeComments) throws IOException {
        String outputName = buildAiOutputName(inputFile.getName(), suffix);
        File outputFile = new File(fileStorageService.getOutputDir(), outputName);
        try (FileInputStream in = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(in)) {
            List<XWPFParagraph> paragraphs = collectDocumentParagraphs(document, includeComments);
            List<String> translated = alignTranslatedLines(content, paragraphs);
            if (paragraphs.size() != translated.size()) {
                throw new IllegalStateException("翻译结果段落数与原文不一致，已停止生成以避免破坏文档格式");
            }
            for (int i = 0; i < paragraphs.size(); i++) {
                replaceParagraphText(paragraphs.get(i), translated.get(i));
            }
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                document.write(out);
            }
        }
        return outputName;
    }

    /**
     * Drops blank lines, then matches the line count to the paragraph count. Extra lines are
     * joined into the last slot: 3 paragraphs and lines a–e give [a, b, "c\nd\ne"]. Too few lines
     * throws. With no paragraphs the lines are returned as they are, and the caller's size check
     * then fails if any lines exist.
     */
    private List<String> alignTranslatedLines(String content, List<XWPFParagraph> paragraphs) {
        int expectedCount = paragraphs == null ? 0 : paragraphs.size();
        List<String> lines = content == null ? new ArrayList<>() : new ArrayList<>(
                content.lines()
                        .map(String::trim)
                        .filter(line -> !line.isEmpty())
                        .toList());
        if (expectedCount > 0 && lines.size() != expectedCount) {
            if (lines.size() > expectedCount) {
                String tail = String.join("\n", lines.subList(expectedCount - 1, lines.size()));
                List<String> aligned = new ArrayList<>(lines.subList(0, expectedCount - 1));
                aligned.add(tail);
                return aligned;
            }
            throw new IllegalStateException("AI服务翻译结果不完整，已停止生成以避免原文混入译文");
        }
        return lines;
    }

    /**
     * Style and image sizing are applied before any text is written, and replaceParagraphText
     * reuses the existing runs, so that formatting stays in place. The branch is chosen by how the
     * AI lines fit: equal counts replace text in place, anchors rebuild the body around copied
     * picture paragraphs, pictures without anchors are kept by position, and otherwise a
     * plain-text DOCX is built.
     */
    private String saveFormattedSourceDocx(File inputFile, String formattedContent, String style,
                                           Map<String, Object> config, List<String> changes) throws IOException {
        String outputName = buildAiOutputName(inputFile.getName(), "格式优化");
        File outputFile = new File(fileStorageService.getOutputDir(), outputName);
        try (FileInputStream in = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(in)) {
            applyDocumentStyle(document, style, config);
            changes.add("已应用" + style + "版式");

            int optimizedImages = optimizeDocumentImages(document);
            if (optimizedImages > 0) {
                changes.add("已优化图片尺寸与版面位置");
            }

            List<XWPFParagraph> paragraphs = collectDocumentParagraphs(document, false);
            List<String> formattedLines = formattedContent == null ? List.of() : formattedContent.lines()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty())
                    .toList();
            if (!formattedLines.isEmpty()) {
                if (paragraphs.size() == formattedLines.size()) {
                    for (int i = 0; i < paragraphs.size(); i++) {
                        replaceParagraphText(paragraphs.get(i), formattedLines.get(i));
                    }
                    changes.add("已应用AI排版文本");
                } else if (hasImageAnchors(formattedLines)) {
                    applyFormattedLinesWithImageAnchors(document, formattedLines);
                    changes.add("AI format text applied with image anchors");
                } else if (hasDocumentPictures(document)) {
                    applyFormattedLinesPreservingMedia(document, paragraphs, formattedLines);
                    changes.add("AI format text applied while preserving source document pictures");
                } else {
                    changes.add("AI结果段落结构变化较大，已按查看变更内容生成新文档");
                    // This branch returns a different file: a new text DOCX that is reopened,
                    // styled and written back under the same name. The unifyStyle label and page
                    // numbers below are not applied to it, and outputName is never written.
                    String textDocxName = saveTextAsDocx(formattedContent, inputFile.getName(), "格式优化");
                    if (textDocxName != null) {
                        try (FileInputStream textIn = new FileInputStream(new File(fileStorageService.getOutputDir(), textDocxName));
                             XWPFDocument textDoc = new XWPFDocument(textIn)) {
                            applyDocumentStyle(textDoc, style, config);
                            try (FileOutputStream textOut = new FileOutputStream(new File(fileStorageService.getOutputDir(), textDocxName))) {
                                textDoc.write(textOut);
                            }
                        }
                    }
                    return textDocxName;
                }
            }
            // Only the change label depends on an explicit true here. The run font unification
            // itself already ran in applyDocumentStyle, where it is on unless set to false.
            if (Boolean.TRUE.equals(config.get("unifyStyle"))) {
                changes.add("已统一正文样式");
            }
            if (Boolean.TRUE.equals(config.get("addPageNumbers"))) {
                addPageNumber(document);
                changes.add("已添加页码");
            }

            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                document.write(out);
            }
        }
        return outputName;
    }

    /**
     * Checks package-level picture parts first, then pictures embedded in runs of any collected
     * paragraph.
     */
    private boolean hasDocumentPictures(XWPFDocument document) {
        if (!document.getAllPictures().isEmpty()) {
            return true;
        }
        return collectDocumentParagraphs(document, false).stream()
                .flatMap(paragraph -> paragraph.getRuns().stream())
                .anyMatch(run -> !run.getEmbeddedPictures().isEmpty());
    }

    private boolean hasImageAnchors(List<String> formattedLines) {
        return formattedLines.stream().anyMatch(this::isImageAnchor);
    }

    /**
     * Matches exactly "[IMAGE:<digits>]" after trimming, with no extra text on the line.
     */
    private boolean isImageAnchor(String line) {
        return line != null && line.trim().matches("\\[IMAGE:[0-9]+\\]");
    }

    /**
     * Converts the 1-based anchor number to a list index: "[IMAGE:2]" gives 1, and "[IMAGE:0]"
     * gives -1. A number too large for int throws NumberFormatException and also gives -1. The
     * caller ignores negative indexes.
     */
    private int imageAnchorIndex(String line) {
        String value = line == null ? "" : line.trim();
        int colon = value.indexOf(':');
        int end = value.indexOf(']');
        if (colon < 0 || end < 0 || end <= colon + 1) {
            return -1;
        }
        try {
            return Integer.parseInt(value.substring(colon + 1, end)) - 1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Pairs lines with paragraphs by position. With 5 paragraphs and 3 lines, paragraphs 4 and 5
     * keep their runs, and so their pictures, but lose their text. With more lines than
     * paragraphs, the extra lines are appended as unstyled paragraphs at the end of the body.
     */
    private void applyFormattedLinesPreservingMedia(XWPFDocument document, List<XWPFParagraph> paragraphs,
                                                    List<String> formattedLines) {
        int paragraphCount = paragraphs.size();
        for (int i = 0; i < paragraphCount; i++) {
            XWPFParagraph paragraph = paragraphs.get(i);
            if (i < formattedLines.size()) {
                replaceParagraphText(paragraph, formattedLines.get(i));
            } else {
                clearParagraphText(paragraph);
            }
        }
        for (int i = paragraphCount; i < formattedLines.size(); i++) {
            document.createParagraph().createRun().setText(formattedLines.get(i));
        }
    }

    /**
     * Rebuilds the body paragraphs from the formatted lines. Anchors are numbered against
     * top-level picture paragraphs, which matches the numbering in extractStructuredTextForFormat.
     * The picture paragraphs are copied before the body is replaced because setPArray discards the
     * originals. A picture the AI did not reference is appended at the end so none is lost, and a
     * repeated anchor inserts a second copy.
     */
    private void applyFormattedLinesWithImageAnchors(XWPFDocument document, List<String> formattedLines) {
        List<CTP> imageParagraphs = document.getParagraphs().stream()
                .filter(this::hasParagraphPictures)
                .map(paragraph -> (CTP) paragraph.getCTP().copy())
                .toList();
        boolean[] usedImages = new boolean[imageParagraphs.size()];
        List<CTP> outputParagraphs = new ArrayList<>();

        for (String line : formattedLines) {
            if (isImageAnchor(line)) {
                int index = imageAnchorIndex(line);
                if (index >= 0 && index < imageParagraphs.size()) {
                    outputParagraphs.add((CTP) imageParagraphs.get(index).copy());
                    usedImages[index] = true;
                }
                continue;
            }
            outputParagraphs.add(createTextParagraph(line));
        }

        for (int i = 0; i < imageParagraphs.size(); i++) {
            if (!usedImages[i]) {
                outputParagraphs.add((CTP) imageParagraphs.get(i).copy());
            }
        }
        // The new text paragraphs carry no paragraph or run properties, so the styling applied
        // earlier reaches only the copied picture paragraphs.
        document.getDocument().getBody().setPArray(outputParagraphs.toArray(new CTP[0]));
    }

    private CTP createTextParagraph(String text) {
        CTP paragraph = CTP.Factory.newInstance();
        paragraph.addNewR().addNewT().setStringValue(text == null ? "" : text);
        return paragraph;
    }

    private boolean hasParagraphPictures(XWPFParagraph paragraph) {
        return paragraph.getRuns().stream().anyMatch(run -> !run.getEmbeddedPictures().isEmpty());
    }

    /**
     * unifyStyle, autoIndent and autoLineWrap are on unless the config holds an explicit false.
     * Each collected paragraph, including table cells, headers and footers, gets heading or body
     * spacing, alignment and font size according to isLikelyHeading.
     */
    private void applyDocumentStyle(XWPFDocument document, String style, Map<String, Object> config) {
        FormatLayout layout = layoutFor(style);
        applyPageLayout(document, layout);

        boolean unifyStyle = !Boolean.FALSE.equals(config.get("unifyStyle"));
        boolean autoIndent = !Boolean.FALSE.equals(config.get("autoIndent"));
        boolean autoLineWrap = !Boolean.FALSE.equals(config.get("autoLineWrap"));

        for (XWPFParagraph paragraph : collectDocumentParagraphs(document, false)) {
            String text = paragraph.getText() == null ? "" : paragraph.getText().trim();
            boolean heading = isLikelyHeading(text);

            paragraph.setSpacingBefore(heading ? layout.headingSpacingBefore : layout.spacingBefore);
            paragraph.setSpacingAfter(heading ? layout.headingSpacingAfter : layout.spacingAfter);
            paragraph.setSpacingBetween(layout.lineSpacing);
            paragraph.setAlignment(heading ? ParagraphAlignment.LEFT : ParagraphAlignment.BOTH);
            if (autoIndent && !heading) {
                paragraph.setIndentationFirstLine(layout.firstLineIndent);
            }
            if (autoLineWrap) {
                paragraph.setWordWrapped(true);
            }

            if (unifyStyle) {
                for (XWPFRun run : paragraph.getRuns()) {
                    run.setFontFamily(layout.font);
                    run.setFontSize(heading ? layout.headingFontSize : layout.bodyFontSize);
                    run.setBold(heading);
                }
            }
        }

    }

    /**
     * Maps a style name to a FormatLayout, with arguments in record-component order: font, body
     * size, heading size, line spacing, body spacing before and after, heading spacing before and
     * after, and first-line indent. Any other name, including "standard", gets the default layout.
     */
    private FormatLayout layoutFor(String style) {
        return switch (style) {
            case "simple" -> new FormatLayout("Microsoft YaHei", 11, 14, 1.35, 80, 120, 80, 100, 420);
            case "academic" -> new FormatLayout("SimSun", 11, 15, 1.5, 100, 140, 120, 120, 420);
            case "business" -> new FormatLayout("Microsoft YaHei", 11, 15, 1.4, 100, 140, 120, 120, 420);
            default -> new FormatLayout("Microsoft YaHei", 11, 15, 1.45, 100, 140, 120, 120, 420);
        };
    }

    /**
     * Creates the section, page-size and margin elements when they are missing. The same page size
     * and four equal margins are written for every style.
     */
    private void applyPageLayout(XWPFDocument document, FormatLayout layout) {
        CTSectPr sectPr = document.getDocument().getBody().isSetSectPr()
                ? document.getDocument().getBody().getSectPr()
                : document.getDocument().getBody().addNewSectPr();

        CTPageSz pageSize = sectPr.isSetPgSz() ? sectPr.getPgSz() : sectPr.addNewPgSz();
        pageSize.setW(java.math.BigInteger.valueOf(11906));
        pageSize.setH(java.math.BigInteger.valueOf(16838));

        CTPageMar margin = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        margin.setTop(java.math.BigInteger.valueOf(1440));
        margin.setBottom(java.math.BigInteger.valueOf(1440));
        margin.setLeft(java.math.BigInteger.valueOf(1440));
        margin.setRight(java.math.BigInteger.valueOf(1440));
    }

    /**
     * Treats text of up to 24 characters as a heading when it starts with Chinese numerals and a
     * separator ("一、概述"), a 第…章/节/篇 marker ("第三章 方法"), or dotted Arabic numbering followed by a
     * separator ("2.1 背景"). Longer lines never count, even when they are numbered.
     */
    private boolean isLikelyHeading(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }
        String trimmed = text.trim();
        return trimmed.length() <= 24
                && (trimmed.matches("^[一二三四五六七八九十]+[、.．].+")
                || trimmed.matches("^第[一二三四五六七八九十0-9]+[章节篇].*")
                || trimmed.matches("^[0-9]+(\\.[0-9]+)*[、.．\\s].+"));
    }

    /**
     * Centers each paragraph that holds a picture. The count includes only pictures that
     * resizePicture actually shrank, so centering alone does not add a change label.
     */
    private int optimizeDocumentImages(XWPFDocument document) {
        int count = 0;
        for (XWPFParagraph paragraph : collectDocumentParagraphs(document, false)) {
            for (XWPFRun run : paragraph.getRuns()) {
                if (!run.getEmbeddedPictures().isEmpty()) {
                    paragraph.setAlignment(ParagraphAlignment.CENTER);
                }
                for (org.apache.poi.xwpf.usermodel.XWPFPicture picture : run.getEmbeddedPictures()) {
                    if (resizePicture(run, picture)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Scales the picture to fit inside 420×520, in the units passed to Units.toEMU, and never
     * scales it up. For example 1000×500 gives a ratio of min(0.42, 1.04) = 0.42 and so 420×210.
     * The 80 and 60 minimums are applied after scaling, so a 50×40 image becomes 80×60. Images
     * ImageIO cannot decode are left unchanged.
     */
    private boolean resizePicture(XWPFRun run, org.apache.poi.xwpf.usermodel.XWPFPicture picture) {
        org.apache.poi.xwpf.usermodel.XWPFPictureData data = picture.getPictureData();
        if (data == null) {
            return false;
        }
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new ByteArrayInputStream(data.getData()));
            if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
                return false;
            }
            double maxWidth = 420;
            double maxHeight = 520;
            double width = image.getWidth();
            double height = image.getHeight();
            double ratio = Math.min(1.0, Math.min(maxWidth / width, maxHeight / height));
            int targetWidth = Math.max(80, (int) Math.round(width * ratio));
            int targetHeight = Math.max(60, (int) Math.round(height * ratio));
            long cx = org.apache.poi.util.Units.toEMU(targetWidth);
            long cy = org.apache.poi.util.Units.toEMU(targetHeight);

            // Only inline drawings are resized. The picture's own transform is updated as well, so
            // both size records agree.
            for (org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing drawing : run.getCTR().getDrawingList()) {
                for (org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTInline inline : drawing.getInlineList()) {
                    inline.getExtent().setCx(cx);
                    inline.getExtent().setCy(cy);
                }
            }
            if (picture.getCTPicture().getSpPr() != null && picture.getCTPicture().getSpPr().getXfrm() != null) {
                picture.getCTPicture().getSpPr().getXfrm().getExt().setCx(cx);
                picture.getCTPicture().getSpPr().getXfrm().getExt().setCy(cy);
            }
            // Reports a change only when the image was reduced. Clamping a small image up to the
            // minimum still rewrites the extents but counts as no change.
            return ratio < 1.0;
        } catch (Exception e) {
            log.debug("优化图片尺寸失败: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Reopens the written DOCX and renders it as simple HTML, wrapped in a div that uses the
     * layout's font, body size and line spacing. Any failure gives "" so the format request still
     * succeeds.
     */
    private String buildFormattedPreviewHtml(File docxFile, String style, Map<String, Object> config) {
        if (!isDocxFile(docxFile)) {
            return "";
        }
        FormatLayout layout = layoutFor(style);
        try (FileInputStream in = new FileInputStream(docxFile);
             XWPFDocument document = new XWPFDocument(in)) {
            StringBuilder html = new StringBuilder();
            html.append("<div class=\"word-preview-page\" style=\"font-family:")
                    .append(escapeHtml(layout.font))
                    .append(";font-size:").append(layout.bodyFontSize).append("pt;line-height:")
                    .append(layout.lineSpacing).append(";\">");
            for (IBodyElement element : document.getBodyElements()) {
                appendPreviewElement(html, element, layout);
            }
            html.append("</div>");
            return html.toString();
        } catch (Exception e) {
            log.warn("生成排版预览失败: {}", e.getMessage());
            return "";
        }
    }

    /**
     * Paragraphs and tables are rendered, with table cells handled recursively. Other body element
     * types add nothing.
     */
    private void appendPreviewElement(StringBuilder html, IBodyElement element, FormatLayout layout) {
        if (element instanceof XWPFParagraph paragraph) {
            appendPreviewParagraph(html, paragraph, layout);
            return;
        }
        if (element instanceof org.apache.poi.xwpf.usermodel.XWPFTable table) {
            html.append("<table class=\"word-preview-table\">");
            for (org.apache.poi.xwpf.usermodel.XWPFTableRow row : table.getRows()) {
                html.append("<tr>");
                for (org.apache.poi.xwpf.usermodel.XWPFTableCell cell : row.getTableCells()) {
                    html.append("<td>");
                    for (IBodyElement cellElement : cell.getBodyElements()) {
                        appendPreviewElement(html, cellElement, layout);
                    }
                    html.append("</td>");
                }
                html.append("</tr>");
            }
            html.append("</table>");
        }
    }

    /**
     * Uses the same heading test as applyDocumentStyle, so the preview matches the applied
     * styling. For picture paragraphs, "text-indent:0" comes after the indent and overrides it,
     * and each embedded picture becomes a placeholder span instead of the image.
     */
    private void appendPreviewParagraph(StringBuilder html, XWPFParagraph paragraph, FormatLayout layout) {
        String text = paragraph.getText() == null ? "" : paragraph.getText().trim();
        boolean heading = isLikelyHeading(text);
        boolean hasPicture = paragraph.getRuns().stream().anyMatch(run -> !run.getEmbeddedPictures().isEmpty());
        html.append("<p style=\"")
                .append(heading ? "font-weight:600;" : "text-indent:2em;")
                .append(hasPicture ? "text-align:center;text-indent:0;" : "text-align:justify;")
                .append("margin:").append(heading ? "10px 0 8px" : "6px 0 10px")
                .append(";\">");
        if (!text.isBlank()) {
            html.append(escapeHtml(text));
        }
        for (XWPFRun run : paragraph.getRuns()) {
            for (org.apache.poi.xwpf.usermodel.XWPFPicture ignored : run.getEmbeddedPictures()) {
                html.append("<span class=\"word-preview-image\">图片已按页面宽度优化排版</span>");
            }
        }
        html.append("</p>");
    }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped again.
     */
    private String escapeHtml(String value) {
        return value == null ? "" : value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Spreads the new text across the paragraph's existing text runs in proportion to their old
     * lengths, so each run keeps its formatting. For runs "Hello " (6) and "world" (5), with new
     * text "Bonjour le monde" (16), the first run ends at round(6/11×16) = 9 ("Bonjour l") and the
     * last run gets the rest ("e monde"). Runs without text, such as pictures or field codes, are
     * left alone.
     */
    private void replaceParagraphText(XWPFParagraph paragraph, String text) {
        List<XWPFRun> textRuns = paragraph.getRuns().stream()
                .filter(run -> run.text() != null && !run.text().isEmpty())
                .toList();
        // With no text runs, the text goes into a new run appended after any picture runs.
        if (textRuns.isEmpty()) {
            paragraph.createRun().setText(text);
            return;
        }

        int originalLength = textRuns.stream().mapToInt(run -> run.text().length()).sum();
        int offset = 0;
        for (int i = 0; i < textRuns.size(); i++) {
            XWPFRun run = textRuns.get(i);
            int end = i == textRuns.size() - 1
                    ? text.length()
                    : Math.min(text.length(), offset + Math.round((float) run.text().length() / Math.max(originalLength, 1) * text.length()));
            String segment = text.substring(offset, Math.max(offset, end));
            // XWPFRun.setText(String) appends a new text element, so the old ones must be removed
            // first or the original text would stay next to the new text.
            while (run.getCTR().sizeOfTArray() > 0) {
                run.getCTR().removeT(0);
            }
            run.setText(segment);
            offset = end;
        }
    }

    /**
     * Removes only the text elements, so the run, its properties and any embedded drawing stay in
     * place.
     */
    private void clearParagraphText(XWPFParagraph paragraph) {
        for (XWPFRun run : paragraph.getRuns()) {
            while (run.getCTR().sizeOfTArray() > 0) {
                run.getCTR().removeT(0);
            }
        }
    }

    /**
     * Joins the trimmed, non-blank paragraph texts with "\n", in collectDocumentParagraphs order.
     * This is the line order that saveTextInSourceDocx relies on.
     */
    private String extractStructuredText(File inputFile, boolean includeComments) throws IOException {
        try (FileInputStream in = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(in)) {
            return collectDocumentParagraphs(document, includeComments).stream()
                    .map(XWPFParagraph::getText)
                    .map(String::trim)
                    .filter(text -> !text.isEmpty())
                    .reduce((left, right) -> left + "\n" + right)
                    .orElse("");
        }
    }

    /**
     * Walks the top-level body in order. A paragraph's text is emitted before its [IMAGE:n]
     * anchor, numbered from 1, and table cell text is added without anchors. For example a
     * paragraph "图1 示意" holding a picture gives "图1 示意" and then "[IMAGE:1]". Headers and footers
     * are not included, so the line count can differ from collectDocumentParagraphs.
     */
    private String extractStructuredTextForFormat(File inputFile) throws IOException {
        try (FileInputStream in = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(in)) {
            List<String> lines = new ArrayList<>();
            int imageIndex = 1;
            for (IBodyElement element : document.getBodyElements()) {
                if (element instanceof XWPFParagraph paragraph) {
                    String text = paragraph.getText() == null ? "" : paragraph.getText().trim();
                    if (!text.isEmpty()) {
                        lines.add(text);
                    }
                    if (hasParagraphPictures(paragraph)) {
                        lines.add("[IMAGE:" + imageIndex++ + "]");
                    }
                } else if (element instanceof org.apache.poi.xwpf.usermodel.XWPFTable table) {
                    for (org.apache.poi.xwpf.usermodel.XWPFTableRow row : table.getRows()) {
                        for (org.apache.poi.xwpf.usermodel.XWPFTableCell cell : row.getTableCells()) {
                            for (XWPFParagraph cellParagraph : cell.getParagraphs()) {
                                String text = cellParagraph.getText() == null ? "" : cellParagraph.getText().trim();
                                if (!text.isEmpty()) {
                                    lines.add(text);
                                }
                            }
                        }
                    }
                }
            }
            return String.join("\n", lines);
        }
    }

    /**
     * Collects paragraphs in a fixed order: body (descending into table cells), then headers, then
     * footers, then comment paragraphs when requested. Blank paragraphs are removed at the end, so
     * both extraction and write-back see the same non-blank sequence.
     */
    private List<XWPFParagraph> collectDocumentParagraphs(XWPFDocument document, boolean includeComments) {
        List<XWPFParagraph> paragraphs = new ArrayList<>();
        collectBodyElements(document.getBodyElements(), paragraphs);

        document.getHeaderList().forEach(header -> collectBodyElements(header.getBodyElements(), paragraphs));
        document.getFooterList().forEach(footer -> collectBodyElements(footer.getBodyElements(), paragraphs));
        if (includeComments && document.getDocComments() != null) {
            for (XWPFComment comment : document.getDocComments().getComments()) {
                paragraphs.addAll(comment.getParagraphs());
            }
        }

        return paragraphs.stream()
                .filter(paragraph -> !paragraph.getText().isBlank())
                .toList();
    }

    /**
     * Recurses into every cell's body elements, so paragraphs in nested tables are collected
     * depth-first in document order.
     */
    private void collectBodyElements(List<IBodyElement> elements, List<XWPFParagraph> paragraphs) {
        for (IBodyElement element : elements) {
            if (element instanceof XWPFParagraph paragraph) {
                paragraphs.add(paragraph);
            } else if (element instanceof org.apache.poi.xwpf.usermodel.XWPFTable table) {
                for (org.apache.poi.xwpf.usermodel.XWPFTableRow row : table.getRows()) {
                    for (org.apache.poi.xwpf.usermodel.XWPFTableCell cell : row.getTableCells()) {
                        collectBodyElements(cell.getBodyElements(), paragraphs);
                    }
                }
            }
        }
    }

    /**
     * Creates a default footer with "第 ", a PAGE field made of begin, instruction and end field
     * parts, and " 页". Word fills in the number when the document is displayed.
     */
    private void addPageNumber(XWPFDocument document) {
        org.apache.poi.xwpf.usermodel.XWPFFooter footer = document.createFooter(HeaderFooterType.DEFAULT);
        XWPFParagraph paragraph = footer.createParagraph();
        paragraph.setAlignment(ParagraphAlignment.CENTER);
        paragraph.createRun().setText("第 ");
        paragraph.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
        paragraph.createRun().getCTR().addNewInstrText().setStringValue("PAGE");
        paragraph.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.END);
        paragraph.createRun().setText(" 页");
    }

    /**
     * Names the output after the source file plus the suffix, with a .docx extension. Uniqueness
     * within the output directory is left to FileUtils.
     */
    private String buildAiOutputName(String originalFileName, String suffix) {
        return FileUtils.resolveUniqueOutputFileName(
                java.nio.file.Path.of(fileStorageService.getOutputDir()),
                originalFileName,
                suffix,
                ".docx"
        );
    }

    /**
     * Zips the copied files of every successful result under their new names, streaming from the
     * copies on disk. Entry names are deduplicated without regard to case through
     * uniqueArchiveName. Returns null when nothing succeeded. The download URL carries outputDir
     * only when it is not the default directory.
     */
    private Map<String, Object> createRenameArchive(List<Map<String, Object>> fileResults, String outputDir) throws IOException {
        List<Map<String, Object>> successfulResults = fileResults.stream()
                .filter(fileResult -> Boolean.TRUE.equals(fileResult.get("success")))
                .toList();
        if (successfulResults.isEmpty()) {
            return null;
        }

        Path outputPath = Path.of(outputDir != null && !outputDir.isBlank() ? outputDir : fileStorageService.getOutputDir());
        Files.createDirectories(outputPath);

        String archiveName = FileUtils.resolveUniqueFileName(outputPath, "ai-renamed.zip");
        Path archivePath = outputPath.resolve(archiveName);

        java.util.Set<String> usedNames = new java.util.HashSet<>();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(archivePath.toFile()))) {
            for (Map<String, Object> item : successfulResults) {
                String outputPathValue = String.valueOf(item.get("outputPath"));
                String newName = uniqueArchiveName(String.valueOf(item.get("newName")), usedNames);
                Path renamedPath = Path.of(outputPathValue);

                zip.putNextEntry(new java.util.zip.ZipEntry(newName));
                Files.copy(renamedPath, zip);
                zip.closeEntry();
            }
        }

        Map<String, Object> archive = new HashMap<>();
        archive.put("outputName", archiveName);
        archive.put("downloadUrl", buildDownloadUrl(archiveName, outputPath.toString()));
        archive.put("fileSize", Files.size(archivePath));
        archive.put("outputPath", archivePath.toAbsolutePath().toString());
        return archive;
    }

    /**
     * For each input file, picks the AI name or falls back to the original name, removes forbidden
     * characters, makes the name unique within the batch and on disk, then copies the stored file
     * there. Each entry added is marked success. An exception on any file ends the whole method,
     * and the final check throws when no entry succeeded.
     */
    private List<String> createRenameFiles(List<Map<String, Object>> files, Map<String, String> renameMap,
                                           List<Map<String, Object>> fileResults, String outputDir) throws IOException {
        Path outputPath = Path.of(outputDir != null && !outputDir.isBlank() ? outputDir : fileStorageService.getOutputDir());
        Files.createDirectories(outputPath);
        Set<String> usedNames = new java.util.HashSet<>();
        List<String> outputNames = new ArrayList<>();

        for (Map<String, Object> file : files) {
            String fileId = (String) file.get("fileId");
            String originalName = String.valueOf(file.getOrDefault("originalName", fileId));
            String suggestedName = resolveSuggestedRename(file, renameMap);
            if (suggestedName == null || suggestedName.isBlank()) {
                suggestedName = defaultRenameName(originalName);
            }

            Map<String, Object> item = new HashMap<>();
            item.put("fileId", fileId);
            item.put("originalName", originalName);

            String outputName = uniqueOutputName(outputPath, sanitizeDocumentName(suggestedName), usedNames);

            File inputFile = fileStorageService.load(fileId);
            File renamedFile = outputPath.resolve(outputName).toFile();
            Files.copy(inputFile.toPath(), renamedFile.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            item.put("success", true);
            item.put("newName", outputName);
            item.put("outputPath", renamedFile.getAbsolutePath());
            item.put("downloadUrl", buildDownloadUrl(outputName, outputPath.toString()));
            fileResults.add(item);
            outputNames.add(outputName);
        }

        if (fileResults.stream().noneMatch(item -> Boolean.TRUE.equals(item.get("success")))) {
            throw new IllegalStateException("没有文件成功生成新名称");
        }
        return outputNames;
    }

    /**
     * Replaces characters not allowed in file names with "_": "Q1/Q2:报告" becomes "Q1_Q2_报告". A
     * name that ends up blank becomes "renamed.docx".
     */
    private String sanitizeDocumentName(String name) {
        String sanitized = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return sanitized.isBlank() ? "renamed.docx" : sanitized;
    }

    /**
     * The "null" test catches the string that String.valueOf produces for a missing value. A .docx
     * suffix is added unless the name already ends in .doc or .docx, so "notes.txt" becomes
     * "notes.txt.docx".
     */
    private String defaultRenameName(String originalName) {
        String fallback = originalName == null || originalName.isBlank() || "null".equalsIgnoreCase(originalName)
                ? "renamed.docx"
                : originalName;
        return fallback.matches("(?i).*\\.docx?$") ? fallback : fallback + ".docx";
    }

    /**
     * Looks up the AI map by file id, then by original name, then by the name without its last
     * extension ("plan.v2.docx" gives "plan.v2"). It then falls back to the first key that
     * contains, or is contained in, the id, or that contains the base name. Blank suggestions are
     * skipped, and the fallback depends on the map's iteration order.
     */
    private String resolveSuggestedRename(Map<String, Object> file, Map<String, String> renameMap) {
        if (renameMap == null || renameMap.isEmpty()) {
            return null;
        }
        String fileId = String.valueOf(file.get("fileId"));
        String originalName = String.valueOf(file.getOrDefault("originalName", ""));
        String baseName = originalName.replaceFirst("\\.[^.]+$", "");

        for (String key : List.of(fileId, originalName, baseName)) {
            String value = renameMap.get(key);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }

        return renameMap.entrySet().stream()
                .filter(entry -> entry.getKey() != null
                        && (fileId.contains(entry.getKey())
                        || entry.getKey().contains(fileId)
                        || (!baseName.isBlank() && entry.getKey().contains(baseName))))
                .map(java.util.Map.Entry::getValue)
                .filter(value -> value != null && !value.isBlank())
                .findFirst()
                .orElse(null);
    }

    /**
     * usedNames holds lower-cased names, so "A.docx" and "a.docx" count as the same entry. A clash
     * is resolved with a suffix variant.
     */
    private String uniqueArchiveName(String name, Set<String> usedNames) {
        if (!name.matches("(?i).*\\.docx?$")) {
            name = name + ".docx";
        }
        if (usedNames.add(name.toLowerCase(Locale.ROOT))) {
            return name;
        }
        return semanticRenameVariant(name, usedNames);
    }

    /**
     * Makes the name unique within this batch first and then asks FileUtils for a name that is
     * free in the directory. A name repeated in the batch is recorded by semanticRenameVariant
     * when its variant is chosen.
     */
    private String uniqueOutputName(Path outputPath, String name, Set<String> usedNames) {
        if (!name.matches("(?i).*\\.docx?$")) {
            name = name + ".docx";
        }
        if (!usedNames.contains(name.toLowerCase(Locale.ROOT))) {
            usedNames.add(name.toLowerCase(Locale.ROOT));
            return FileUtils.resolveUniqueFileName(outputPath, name);
        }
        return FileUtils.resolveUniqueFileName(outputPath, semanticRenameVariant(name, usedNames));
    }

    /**
     * Keeps the extension as written, .doc or .docx, and otherwise uses .docx. A base of 10 or
     * more characters is cut to 9 before a suffix is added. It tries the eight suffixes in order,
     * so "项目周报.docx" becomes "项目周报稿.docx", then "项目周报篇.docx". When all eight are taken it throws,
     * which fails the whole batch.
     */
    private String semanticRenameVariant(String name, Set<String> usedNames) {
        String extension = name.matches("(?i).*\\.docx?$") ? name.substring(name.lastIndexOf('.')) : ".docx";
        String base = name.replaceFirst("(?i)\\.docx?$", "");
        String[] suffixes = {"稿", "篇", "版", "册", "录", "集", "案", "本"};
        for (String suffix : suffixes) {
            String candidateBase = base;
            if (candidateBase.length() >= 10) {
                candidateBase = candidateBase.substring(0, 9);
            }
            String candidate = candidateBase + suffix + extension;
            if (usedNames.add(candidate.toLowerCase(Locale.ROOT))) {
                return candidate;
            }
        }
        throw new IllegalStateException("无法生成不重复的语义文件名，请减少同批次内主题完全相同的文件数量");
    }

    /**
     * The default directory is recognised by exact string equality. Any other directory is sent as
     * a UTF-8 URL-encoded outputDir query parameter.
     */
    private String buildDownloadUrl(String outputName, String outputDir) {
        if (outputDir == null || outputDir.isBlank() || outputDir.equals(fileStorageService.getOutputDir())) {
            return "/api/word/download/" + outputName;
        }
        return "/api/word/download/" + outputName + "?outputDir="
                + java.net.URLEncoder.encode(outputDir, StandardCharsets.UTF_8);
    }

    private String normalizeContext(Object context) {
        if (context == null) {
            return "";
        }
        if (context instanceof String value) {
            return value;
        }
        return context.toString();
    }

    /**
     * Holds the layout values for one format style. Font sizes are in points, and the spacing and
     * indent values are passed unchanged to the POI paragraph setters.
     */
    private record FormatLayout(String font, int bodyFontSize, int headingFontSize, double lineSpacing,
                                int spacingBefore, int spacingAfter, int headingSpacingBefore,
                                int headingSpacingAfter, int firstLineIndent) {
    }
}
