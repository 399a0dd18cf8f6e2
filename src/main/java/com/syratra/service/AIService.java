package com.syratra.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratra.common.exception.BusinessException;
import com.syratra.infra.storage.FileStorageService;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * AI 能力服务：通过 OpenAI 兼容的 chat completions 接口调用模型，OCR 调用本机 tesseract
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AIService {

    private static final Set<String> OCR_TYPES = Set.of("png", "jpg", "jpeg", "bmp", "tif", "tiff", "gif");
    private static final String INVALID_REPLY = "AI服务返回格式无效，请稍后重试";
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() {
    };

    private final FileStorageService fileStorageService;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private RestTemplate restTemplate;

    @Value("${ai.base-url}")
    private String baseUrl;

    @Value("${ai.api-key}")
    private String apiKey;

    @Value("${ai.model}")
    private String model;

    @Value("${ai.timeout-seconds}")
    private int timeoutSeconds;

    @Value("${ai.max-input-chars}")
    private int maxInputChars;

    @Value("${ai.ocr.command:tesseract}")
    private String ocrCommand;

    @PostConstruct
    void init() {
        Duration timeout = Duration.ofSeconds(timeoutSeconds);
        // JDK HttpClient：401 时仍能读到响应体（HttpURLConnection 在流式模式下读不到）
        JdkClientHttpRequestFactory factory = new JdkClientHttpRequestFactory(HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1).connectTimeout(timeout).build());
        factory.setReadTimeout(timeout);
        restTemplate = new RestTemplate(factory);
    }

    public AnalyzeResult analyzeDocument(String content, String fileName) {
        JsonNode reply = askJson("你是文档分析助手。判断文档类型（合同、报告、简历、论文、通知、其他等），"
                        + "给出0到1之间的置信度，提取标题、作者、日期等元数据，并给出改进建议。", """
                        {"type": "文档类型", "confidence": 0.9, "metadata": {"title": "标题", "author": "作者", "date": "日期"}, "suggestions": ["改进建议"]}""",
                "文件名：" + fileName + "\n" + cut(content, maxInputChars));
        return new AnalyzeResult(reply.path("type").asText("其他").strip(), reply.path("confidence").asDouble(0),
                map(reply.path("metadata")), texts(reply.path("suggestions")));
    }

    public SummaryResult generateSummary(String content, int maxLength, String style) {
        JsonNode reply = askJson("你是文档摘要助手。按" + style + "风格（concise 简洁、detailed 详细等）为文档写一段不超过"
                        + maxLength + "个字的摘要，并提取关键词。", """
                        {"summary": "摘要", "keywords": ["关键词"]}""",
                cut(content, maxInputChars));
        return new SummaryResult(reply.path("summary").asText("").strip(), texts(reply.path("keywords")), style);
    }

    public TranslateResult translate(String content, String targetLang, Map<String, Object> config) {
        Object source = config == null ? null : config.get("sourceLang");
        String sourceLang = source == null || String.valueOf(source).isBlank() ? "auto" : String.valueOf(source);
        String system = "你是专业翻译。把用户发送的文本" + ("auto".equals(sourceLang) ? "" : "从" + sourceLang + "语言")
                + "翻译成目标语言（" + targetLang + "）。逐行翻译：每个非空输入行对应一个输出行，行数和顺序不变，"
                + "不合并、不拆分、不加编号或说明，只输出译文。";
        return new TranslateResult(ask(system, content, false).strip(), sourceLang, targetLang);
    }

    public FormatResult smartFormat(String content, String style, Map<String, Object> config) {
        String formatted = ask("你是文档排版助手。按" + style + "风格整理用户发送的文本：修正错别字和标点，统一标题与正文层级，每段一行。"
                + "形如 [IMAGE:n] 的行是图片位置，必须原样保留在原来的位置。不要使用Markdown符号，不要添加说明，只输出整理后的全文。",
                content, false).strip();
        List<String> before = lines(content);
        List<String> after = lines(formatted);
        int changes = 0;
        for (int i = 0; i < after.size(); i++) {
            if (i >= before.size() || !after.get(i).equals(before.get(i))) {
                changes++;
            }
        }
        return new FormatResult(formatted, style, changes);
    }

    public String detectDocumentType(String content) {
        return ask("判断用户发送的文档属于哪种类型，只回答类型名称，例如：合同、报告、简历、论文、通知、其他。",
                cut(content, maxInputChars), false).strip();
    }

    public String chat(String message, String context) {
        if (message == null || message.isBlank()) {
            throw new BusinessException("AI服务需要您先输入问题内容，请输入后重试");
        }
        String system = "你是Word文档工具箱的智能助手，用简洁的中文回答用户的问题。"
                + (context == null || context.isBlank() ? "" : "\n参考上下文：\n" + cut(context, maxInputChars));
        return ask(system, message, false).strip();
    }

    public List<Map<String, Object>> suggestActions(String content, String fileName) {
        JsonNode reply = askJson("你是文档处理顾问。根据文档内容，从 summary（摘要）、translate（翻译）、format（排版）、"
                        + "analyze（分析）、extract（内容提取）、compare（对比）中推荐适合的操作，并说明理由。", """
                        {"suggestions": [{"action": "summary", "title": "操作名称", "reason": "推荐理由"}]}""",
                "文件名：" + fileName + "\n" + cut(content, maxInputChars));
        List<Map<String, Object>> suggestions = new ArrayList<>();
        reply.path("suggestions").forEach(item -> {
            if (item.isObject()) {
                suggestions.add(map(item));
            }
        });
        return suggestions;
    }

    public String ocrExtract(File image, String language) throws IOException, InterruptedException {
        String name = image.getName().toLowerCase(Locale.ROOT);
        if (!OCR_TYPES.contains(name.substring(name.lastIndexOf('.') + 1))) {
            throw new BusinessException("AI服务OCR仅支持PNG、JPG、JPEG、BMP、TIF、TIFF、GIF格式的图片，请上传图片后重试");
        }
        String langs = switch (language == null ? "auto" : language) {
            case "auto" -> "chi_sim+eng";
            case "zh" -> "chi_sim";
            case "en" -> "eng";
            default -> language;
        };
        Process process = new ProcessBuilder(ocrCommand, image.getAbsolutePath(), "stdout", "-l", langs)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("tesseract 退出码 " + exitCode + "，语言：" + langs);
        }
        if (text.isEmpty()) {
            throw new BusinessException("未识别到有效文字内容");
        }
        return text;
    }

    public String smartFill(String templateId, Map<String, Object> data, String context) throws IOException {
        File template = fileStorageService.load(templateId);
        String name = template.getName().toLowerCase(Locale.ROOT);
        String text;
        if (name.endsWith(".docx")) {
            try (FileInputStream in = new FileInputStream(template);
                 XWPFDocument document = new XWPFDocument(in);
                 XWPFWordExtractor extractor = new XWPFWordExtractor(document)) {
                text = extractor.getText();
            }
        } else if (name.endsWith(".txt")) {
            text = readText(template);
        } else {
            throw new BusinessException("AI服务智能填充仅支持DOCX或TXT模板，请重新上传模板");
        }
        String user = "模板：\n" + text.strip()
                + "\n\n填充数据（JSON）：\n" + objectMapper.writeValueAsString(data == null ? Map.of() : data)
                + (context == null || context.isBlank() ? "" : "\n\n补充说明：\n" + context);
        return ask("你是文档填充助手。用填充数据和补充说明填写模板中的占位符和空白处，模板其余文字保持不变，只输出填充后的全文。",
                user, false).strip();
    }

    public Map<String, Object> extractContent(String content, List<String> fields) {
        boolean salient = fields == null || fields.isEmpty();
        Map<String, String> template = new LinkedHashMap<>();
        if (salient) {
            template.put("标题", "内容");
            template.put("日期", "内容");
            template.put("要点", "内容");
        } else {
            fields.forEach(field -> template.put(field, "内容"));
        }
        Map<String, Object> reply = map(askJson(salient
                        ? "你是信息提取助手。提取文档中最重要的字段（如标题、日期、当事人、金额、要点），字段名用中文，找不到的字段省略。"
                        : "你是信息提取助手。从文档中提取下列每个字段的内容，找不到的字段填空字符串。",
                json(template), cut(content, maxInputChars)));
        if (salient) {
            return reply;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        fields.forEach(field -> result.put(field, reply.getOrDefault(field, "")));
        return result;
    }

    public Map<String, String> batchRename(List<Map<String, Object>> files, String namingStyle) {
        Map<String, String> template = new LinkedHashMap<>();
        StringBuilder user = new StringBuilder();
        int share = maxInputChars / Math.max(1, files.size());
        for (Map<String, Object> file : files) {
            String id = String.valueOf(file.get("id"));
            template.put(id, "新文件名.docx");
            user.append("文件ID：").append(id)
                    .append("\n原文件名：").append(file.get("originalName"))
                    .append("\n内容：\n").append(cut((String) file.get("content"), share)).append("\n\n");
        }
        JsonNode reply = askJson("你是文件命名助手。按" + namingStyle + "命名风格（smart 按内容智能命名、date 以日期开头、topic 按主题等）"
                + "为每个文件起一个简短、互不重复的中文文件名，以 .docx 结尾。键为文件ID，值为新文件名。", json(template), user.toString());
        Map<String, String> names = new LinkedHashMap<>();
        reply.properties().forEach(entry -> {
            if (entry.getValue().isTextual() && !entry.getValue().asText().isBlank()) {
                names.put(entry.getKey(), entry.getValue().asText().strip());
            }
        });
        return names;
    }

    public Map<String, Object> compareDocuments(String content1, String content2) {
        return map(askJson("你是文档对比助手。比较两份文档，给出0到100的相似度、对比结论、两份文档各自的内容说明、相同点和不同点。", """
                        {"similarity": 80, "comparison": {"conclusion": "对比结论", "document1Summary": "文档一内容说明", "document2Summary": "文档二内容说明", "similarities": ["相同点"], "differences": ["不同点"]}}""",
                "文档一：\n" + cut(content1, maxInputChars / 2) + "\n\n文档二：\n" + cut(content2, maxInputChars / 2)));
    }

    /**
     * 结构化调用：系统消息附上期望的 JSON 模板，回复去掉 ```json 围栏后解析为对象
     */
    private JsonNode askJson(String instruction, String template, String user) {
        String reply = ask(instruction + "\n只输出一个JSON对象，不要其他文字，格式如下：\n" + template, user, true)
                .strip()
                .replaceFirst("^```(?:json)?\\s*", "")
                .replaceFirst("\\s*```$", "");
        try {
            JsonNode node = objectMapper.readTree(reply);
            if (node != null && node.isObject()) {
                return node;
            }
        } catch (JsonProcessingException e) {
            log.warn("AI返回的JSON无法解析: {}", e.getOriginalMessage());
        }
        throw new BusinessException(INVALID_REPLY);
    }

    /**
     * 调用 chat completions，返回 choices[0].message.content；HTTP 错误以 RestTemplate 的异常原样抛出。
     * 请求体先序列化为字符串，以 Content-Length 发送（不用分块传输）
     */
    private String ask(String system, String user, boolean jsonReply) {
        if (baseUrl == null || baseUrl.isBlank() || apiKey == null || apiKey.isBlank()) {
            throw new BusinessException("AI服务未配置，请联系管理员设置 ai.base-url 和 ai.api-key");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("messages", List.of(
                Map.of("role", "system", "content", system),
                Map.of("role", "user", "content", user)));
        body.put("temperature", 0.3);
        if (jsonReply) {
            body.put("response_format", Map.of("type", "json_object"));
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(apiKey);
        JsonNode response = restTemplate.postForObject(baseUrl.replaceFirst("/+$", "") + "/chat/completions",
                new HttpEntity<>(json(body), headers), JsonNode.class);
        JsonNode choice = response == null ? objectMapper.missingNode() : response.path("choices").path(0);
        if ("length".equals(choice.path("finish_reason").asText())) {
            throw new BusinessException("AI服务返回内容被截断（finish_reason=length）");
        }
        JsonNode content = choice.path("message").path("content");
        if (!content.isTextual()) {
            throw new BusinessException(INVALID_REPLY);
        }
        return content.asText();
    }

    private String json(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> map(JsonNode node) {
        return node.isObject() ? objectMapper.convertValue(node, MAP) : new LinkedHashMap<>();
    }

    private static List<String> texts(JsonNode node) {
        List<String> values = new ArrayList<>();
        node.forEach(item -> values.add(item.asText()));
        return values;
    }

    private static List<String> lines(String text) {
        return text.lines().map(String::strip).filter(line -> !line.isEmpty()).toList();
    }

    private static String cut(String text, int limit) {
        String value = text == null ? "" : text;
        return value.length() <= limit ? value : value.substring(0, limit);
    }

    private static String readText(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, Charset.forName("GBK"));
        }
    }
}
