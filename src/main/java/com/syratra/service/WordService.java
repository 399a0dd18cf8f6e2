/*
 * Entry point for Word operations: each public method forwards to one of four job objects, and
 * those jobs call back into the package-private helpers below. run wraps a job with START, SUCCESS
 * or FAILURE logging and turns its returned data map or thrown exception into a Result. editDocx
 * builds on run: it loads a stored file, opens it as DOCX, applies an edit and saves a suffixed
 * copy. outputFile, saveDocx, putOutput and putArchive place results in the storage output
 * directory and record outputName and downloadUrl in the data map. The static readers let jobs
 * take optional settings from a config map that may be null and may carry numbers or booleans as
 * strings.
 */
package com.syratra.service;

import com.syratra.api.logging.OperationLogger;
import com.syratra.common.exception.BusinessException;
import com.syratra.common.result.Result;
import com.syratra.common.util.FileUtils;
import com.syratra.common.util.UserFacingMessages;
import com.syratra.infra.storage.FileStorageService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Word 文档处理服务：WordController 的每个接口对应这里的一个公开方法。
 * 各领域的 DOCX 处理在同包的 Word*Jobs 类中，公共的加载、命名、日志与结果封装在本类。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class WordService {

    /**
     * Package-visible so job classes reuse the same wording when they reject an input that is not
     * a DOCX file.
     */
    static final String DOCX_ONLY = "仅支持DOCX格式的文档，请先转换为DOCX后重试";

    private final FileStorageService fileStorageService;
    private final OperationLogger operationLogger;

    /**
     * Not final, so the Lombok constructor leaves it out and Spring sets it by field injection
     * after construction. Defaults to soffice when app.office.command is not configured, and is
     * package-private so the job classes can read it.
     */
    @Value("${app.office.command:soffice}")
    String officeCommand;

    /**
     * Defaults to 120 seconds when app.office.timeout-seconds is absent, and is injected the same
     * way as officeCommand.
     */
    @Value("${app.office.timeout-seconds:120}")
    long officeTimeoutSeconds;

    /**
     * Field initializers run before the Lombok constructor assigns fileStorageService and
     * operationLogger, so each job receives a service whose dependencies are still null at that
     * moment. WordTextJobs only stores the reference, and service helpers may be called only
     * later, while handling a request.
     */
    private final WordTextJobs textJobs = new WordTextJobs(this);
    private final WordPictureJobs pictureJobs = new WordPictureJobs(this);
    private final WordPageJobs pageJobs = new WordPageJobs(this);
    private final WordConversionJobs conversionJobs = new WordConversionJobs(this);

    // ==================== 文本、清理、域、修订、宏、元数据、保护、模板 ====================

    public Result<Map<String, Object>> modifyByRules(String fileId, Map<String, Object> config) {
        // The public methods add nothing of their own: each returns the Result built by the
        // matching job object.
        return textJobs.modifyByRules(fileId, config);
    }

    public Result<Map<String, Object>> modifyByExcel(String fileId, String excelFileId, Map<String, Object> config) {
        return textJobs.modifyByExcel(fileId, excelFileId, config);
    }

    public Result<Map<String, Object>> deleteBlankContent(String fileId, Map<String, Object> config) {
        return textJobs.deleteBlankContent(fileId, config);
    }

    public Result<Map<String, Object>> deleteComments(String fileId, Map<String, Object> config) {
        return textJobs.deleteComments(fileId, config);
    }

    public Result<Map<String, Object>> removeHyperlinks(String fileId, Map<String, Object> config) {
        return textJobs.removeHyperlinks(fileId, config);
    }

    public Result<Map<String, Object>> manageFields(String fileId, Map<String, Object> config) {
        return textJobs.manageFields(fileId, config);
    }

    public Result<Map<String, Object>> manageRevisions(String fileId, Map<String, Object> config) {
        return textJobs.manageRevisions(fileId, config);
    }

    public Result<Map<String, Object>> deleteMacros(String fileId, Map<String, Object> config) {
        return textJobs.deleteMacros(fileId, config);
    }

    public Result<Map<String, Object>> clearMetadata(String fileId, Map<String, Object> config) {
        return textJobs.clearMetadata(fileId, config);
    }

    public Result<Map<String, Object>> modifyMetadata(String fileId, Map<String, Object> config) {
        return textJobs.modifyMetadata(fileId, config);
    }

    public Result<Map<String, Object>> removeProtection(String fileId, String password) {
        return textJobs.removeProtection(fileId, password);
    }

    public Result<Map<String, Object>> setProtection(String fileId, String protectionType, String password,
                                                     String editRestriction) {
        return textJobs.setProtection(fileId, protectionType, password, editRestriction);
    }

    public Result<Map<String, Object>> generateFromTemplate(String templateFileId, String dataJson, String dataFileId,
                                                            Map<String, Object> config) {
        return textJobs.generateFromTemplate(templateFileId, dataJson, dataFileId, config);
    }

    // ==================== 图片与水印 ====================

    public Result<Map<String, Object>> deleteImages(String fileId, Map<String, Object> config) {
        return pictureJobs.deleteImages(fileId, config);
    }

    public Result<Map<String, Object>> replaceImagesWithFile(String fileId, String configJson,
                                                             MultipartFile targetImage, MultipartFile sourceImage) {
        return pictureJobs.replaceImagesWithFile(fileId, configJson, targetImage, sourceImage);
    }

    public Result<Map<String, Object>> addWatermarkToImages(String fileId, Map<String, Object> config) {
        return pictureJobs.addWatermarkToImages(fileId, config);
    }

    public Result<Map<String, Object>> extractImages(String fileId, Map<String, Object> config) {
        return pictureJobs.extractImages(fileId, config);
    }

    public Result<Map<String, Object>> adjustImageLayout(String fileId, Map<String, Object> config) {
        return pictureJobs.adjustImageLayout(fileId, config);
    }

    public Result<Map<String, Object>> optimize(String fileId, Map<String, Object> config) {
        return pictureJobs.optimize(fileId, config);
    }

    public Result<Map<String, Object>> addWatermark(String fileId, Map<String, Object> config) {
        return pictureJobs.addWatermark(fileId, config);
    }

    public Result<Map<String, Object>> deleteWatermark(String fileId, Map<String, Object> config) {
        return pictureJobs.deleteWatermark(fileId, config);
    }

    public Result<Map<String, Object>> deleteWatermarkScoped(String fileId, Map<String, Object> config) {
        return pictureJobs.deleteWatermarkScoped(fileId, config);
    }

    // ==================== 页面、拆分、合并 ====================

    public Result<Map<String, Object>> getPageCount(String fileId) {
        return pageJobs.getPageCount(fileId);
    }

    public Result<Map<String, Object>> extractPages(String fileId, Map<String, Object> config) {
        return pageJobs.extractPages(fileId, config);
    }

    public Result<Map<String, Object>> managePages(String fileId, Map<String, Object> config) {
        return pageJobs.managePages(fileId, config);
    }

    public Result<Map<String, Object>> insertPages(String fileId, Map<String, Object> config) {
        return pageJobs.insertPages(fileId, config);
    }

    public Result<Map<String, Object>> replacePagesMapped(String fileId, Map<String, Object> config) {
        return pageJobs.replacePagesMapped(fileId, config);
    }

    public Result<Map<String, Object>> splitDocument(String fileId, Map<String, Object> config) {
        return pageJobs.splitDocument(fileId, config);
    }

    public Result<Map<String, Object>> mergeDocuments(List<String> fileIds, Map<String, Object> config) {
        return pageJobs.mergeDocuments(fileIds, config);
    }

    // ==================== 转换、提取、页眉页脚、样式 ====================

    public Result<Map<String, Object>> convert(String fileId, String targetFormat, Map<String, Object> config) {
        return conversionJobs.convert(fileId, targetFormat, config);
    }

    public Result<Map<String, Object>> convertToPdf(String fileId) {
        return conversionJobs.convertToPdf(fileId);
    }

    public Result<Map<String, Object>> convertToImage(String fileId, Map<String, Object> config) {
        return conversionJobs.convertToImage(fileId, config);
    }

    public Result<Map<String, Object>> extractContent(String fileId, Map<String, Object> config) {
        return conversionJobs.extractContent(fileId, config);
    }

    public Result<Map<String, Object>> setHeaderFooter(String fileId, Map<String, Object> config) {
        return conversionJobs.setHeaderFooter(fileId, config);
    }

    public Result<Map<String, Object>> deleteHeaderFooter(String fileId, Map<String, Object> config) {
        return conversionJobs.deleteHeaderFooter(fileId, config);
    }

    public Result<Map<String, Object>> setContentStyle(String fileId, Map<String, Object> config) {
        return conversionJobs.setContentStyle(fileId, config);
    }

    public Result<Map<String, Object>> setPageStyle(String fileId, Map<String, Object> config) {
        return conversionJobs.setPageStyle(fileId, config);
    }

    // ==================== 公共流程 ====================

    /**
     * 一次操作的主体：返回 data；抛出 BusinessException 表示可直接提示用户的失败
     */
    @FunctionalInterface
    interface Job {
        /**
         * The returned map becomes the data of a successful Result unchanged. Any exception,
         * checked or not, is caught by run, so implementations need no try/catch of their own for
         * reporting.
         */
        Map<String, Object> run() throws Exception;
    }

    /**
     * 对已打开的 DOCX 做修改，并把计数等写入 data
     */
    @FunctionalInterface
    interface DocxEdit {
        /**
         * Receives the open document and an empty ordered map. editDocx saves only after apply
         * returns normally, so throwing here leaves no output file; outputName and downloadUrl are
         * added after whatever keys the edit put.
         */
        void apply(XWPFDocument document, Map<String, Object> data) throws Exception;
    }

    /**
     * 记录 START/SUCCESS/FAILURE 日志，并把结果或异常封装成 Result
     */
    Result<Map<String, Object>> run(String operation, String action, String fileId, Job job) {
        // START is logged before the job body runs, so even a failure while loading the file has a
        // matching start entry.
        operationLogger.step(operation, "START", operationLogger.details("fileId", fileId));
        try {
            Map<String, Object> data = job.run();
            operationLogger.success(operation, data);
            // For example, action 规则修改 yields the message 规则修改完成.
            return Result.success(action + "完成", data);
        } catch (Exception e) {
            operationLogger.failure(operation, operationLogger.details("fileId", fileId), e);
            // A BusinessException carries a message already written for the user and is an
            // expected outcome, so only other exceptions also go to the error log with their stack
            // trace.
            if (!(e instanceof BusinessException)) {
                log.error("{}失败，fileId: {}", action, fileId, e);
            }
            // The fallback passed to friendly is specific to the action, e.g. 删除空白失败，请确认文件可正常打开后重试
            // for action 删除空白. Exceptions never propagate out of run; each becomes a failed
            // Result.
            return Result.fail(UserFacingMessages.friendly(e, action + "失败，请确认文件可正常打开后重试"));
        }
    }

    /**
     * 打开 DOCX，执行修改，另存为 "原名_后缀.docx"
     */
    Result<Map<String, Object>> editDocx(String operation, String action, String suffix, String fileId,
                                         DocxEdit edit) {
        // Everything runs inside run, so loading, the DOCX check, the edit and the save are all
        // logged and reported the same way.
        return run(operation, action, fileId, () -> {
            File input = load(fileId);
            // try-with-resources closes the document whether the edit succeeds or throws. The
            // input file itself is never written; only a new output is created.
            try (XWPFDocument document = openDocx(input)) {
                Map<String, Object> data = new LinkedHashMap<>();
                edit.apply(document, data);
                // Saving comes after apply, so counts the edit wrote are already in data; the save
                // then appends outputName and downloadUrl.
                saveDocx(document, input, suffix, data);
                return data;
            }
        });
    }

    File load(String fileId) {
        return fileStorageService.load(fileId);
    }

    static XWPFDocument openDocx(File file) throws IOException {
        // Only the name is checked, case-insensitively: report.DOCX passes, while report.doc and
        // report.docm fail with DOCX_ONLY before any bytes are read, whatever the real content.
        if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".docx")) {
            throw new BusinessException(DOCX_ONLY);
        }
        try (InputStream in = new FileInputStream(file)) {
            // XWPFDocument reads the package from the stream during construction, so the stream
            // can be closed as soon as the document is built.
            return new XWPFDocument(in);
        }
    }

    /**
     * 全部节属性：段落中的分节符和正文末尾的 sectPr（没有时新建）
     */
    static List<CTSectPr> sections(XWPFDocument document) {
        // Order matters: section properties carried by paragraphs come first in document order,
        // then the body-level one, so the last element always describes the final section.
        List<CTSectPr> sections = new ArrayList<>();
        // getParagraphs lists only body-level paragraphs, so a section break inside a table cell
        // is not picked up.
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            CTPPr properties = paragraph.getCTP().getPPr();
            if (properties != null && properties.isSetSectPr()) {
                sections.add(properties.getSectPr());
            }
        }
        CTBody body = document.getDocument().getBody();
        // When the body has no sectPr one is created, so calling this modifies the document and
        // the result is never empty.
        sections.add(body.isSetSectPr() ? body.getSectPr() : body.addNewSectPr());
        return sections;
    }

    /**
     * 输出目录中不重名的 "原名_后缀.扩展名"
     */
    File outputFile(File input, String suffix, String extension) {
        // Only the name is chosen here and nothing is created, so the caller must write to the
        // returned File itself.
        Path dir = Path.of(fileStorageService.getOutputDir());
        return dir.resolve(FileUtils.resolveUniqueOutputFileName(dir, input.getName(), suffix, extension)).toFile();
    }

    File saveDocx(XWPFDocument document, File input, String suffix, Map<String, Object> data) throws IOException {
        File output = outputFile(input, suffix, ".docx");
        // FileOutputStream creates the file or truncates an existing one. The stream is closed
        // before the name is recorded, so data points at a fully written file.
        try (OutputStream out = new FileOutputStream(output)) {
            document.write(out);
        }
        // Called once per saved file, so when several saves share one map the last save wins for
        // outputName and downloadUrl.
        putOutput(data, output);
        return output;
    }

    static void putOutput(Map<String, Object> data, File output) {
        // The download URL uses only the file name, e.g. an output named a_生成.docx gives
        // /api/word/download/a_生成.docx.
        data.put("outputName", output.getName());
        data.put("downloadUrl", "/api/word/download/" + output.getName());
    }

    /**
     * 多个输出：data.files 列出每个文件，outputName/downloadUrl 指向打包的 "原名_后缀.zip"
     */
    void putArchive(Map<String, Object> data, File input, String suffix, List<File> outputs) throws IOException {
        // Each output is both listed in files and copied into the zip under its own name. The
        // separate files are not deleted, so they can be fetched one by one or through the
        // archive.
        List<Map<String, Object>> files = new ArrayList<>();
        File archive = outputFile(input, suffix, ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (File output : outputs) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("name", output.getName());
                item.put("downloadUrl", "/api/word/download/" + output.getName());
                files.add(item);
                // Entry names are bare file names, so two outputs with the same name would make
                // putNextEntry throw ZipException.
                zip.putNextEntry(new ZipEntry(output.getName()));
                Files.copy(output.toPath(), zip);
                zip.closeEntry();
            }
        }
        // putOutput runs last so that outputName and downloadUrl point at the archive, replacing
        // any values an earlier saveDocx wrote for a single output.
        data.put("files", files);
        putOutput(data, archive);
    }

    // ==================== 配置读取（config 可为 null，数字与布尔值也可能以字符串传入） ====================

    static Object value(Map<String, Object> config, String key) {
        // Treats a null config as empty, so callers may pass null and every setting falls back to
        // its default.
        return config == null ? null : config.get(key);
    }

    static String str(Map<String, Object> config, String key, String defaultValue) {
        Object value = value(config, key);
        // Any non-null value is turned into text, e.g. 3 becomes "3" and true becomes "true". An
        // empty string is returned as is, not replaced by the default.
        return value == null ? defaultValue : String.valueOf(value);
    }

    static double num(Map<String, Object> config, String key, double defaultValue) {
        Object value = value(config, key);
        // A missing key or a blank string falls back to the default, so a form field left empty
        // behaves as if it were omitted.
        if (value == null || (value instanceof String text && text.isBlank())) {
            return defaultValue;
        }
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        try {
            // Strings are trimmed before parsing, e.g. " 2.5 " gives 2.5. Text such as abc fails
            // with a message that names the key.
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new BusinessException("参数 " + key + " 必须是数字，当前值: " + value);
        }
    }

    static int integer(Map<String, Object> config, String key, int defaultValue) {
        // Rounds rather than truncates: "2.5" gives 3 and 2.4 gives 2, while -2.5 gives -2 because
        // Math.round rounds halves upward.
        return (int) Math.round(num(config, key, defaultValue));
    }

    static boolean bool(Map<String, Object> config, String key, boolean defaultValue) {
        Object value = value(config, key);
        if (value == null || (value instanceof String text && text.isBlank())) {
            return defaultValue;
        }
        if (value instanceof Boolean flag) {
            return flag;
        }
        // Matching is case-insensitive after trimming, so TRUE, " 1 " and the number 1 are true,
        // and 0 or false are false. Anything else, such as yes or 2, is rejected with a message
        // that names the key.
        String text = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        if (text.equals("true") || text.equals("1")) {
            return true;
        }
        if (text.equals("false") || text.equals("0")) {
            return false;
        }
        throw new BusinessException("参数 " + key + " 必须是 true 或 false，当前值: " + value);
    }
}
