/*
 * Drives every /api/ai endpoint through MockMvc while a local HttpServer answers the service's
 * chat-completions calls. The server's handler thread and the tests share three static fields:
 * reply chooses the content returned, finish sets the finish_reason, and request keeps the last
 * body received so tests can inspect the prompts. Each test sets reply, calls an endpoint, then
 * checks both what the controller derived from the reply and what it sent. reset returns to echo
 * mode with finish stop before each test.
 */
package com.syratra.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import com.syratra.ApiTestSupport;
import com.syratra.service.AIService;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.*;

class AIControllerTest extends ApiTestSupport {

    /**
     * These are volatile because the handler thread reads and writes them while the test thread
     * does too.
     */
    private static volatile String reply;
    private static volatile String finish;
    private static volatile JsonNode request;

    @Autowired
    private AIService aiService;

    /** 模型替身：密钥不对答 401；reply 为 null 时原样回显用户消息 */
    @DynamicPropertySource
    static void model(DynamicPropertyRegistry registry) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            request = JSON.readTree(exchange.getRequestBody());
            // Only the exact bearer header gets 200. Any other key gets 401 with an error body,
            // which modelErrors relies on.
            boolean keyOk = "Bearer test-key".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // In echo mode the answer is the second message, the user turn, so tests such as chat
            // and smartFill can assert on what the service sent.
            String content = reply != null ? reply : request.at("/messages/1/content").asText();
            // Map.of rejects null values, so finish must be non-null on the success path; reset
            // guarantees stop.
            byte[] body = (keyOk ? JSON.writeValueAsString(Map.of("choices", List.of(Map.of(
                    "message", Map.of("content", content), "finish_reason", finish))))
                    : "{\"error\":{\"message\":\"Invalid API key\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(keyOk ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        registry.add("ai.base-url", () -> "http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
        registry.add("ai.api-key", () -> "test-key");
        registry.add("ai.max-input-chars", () -> 4);
    }

    @BeforeEach
    void reset() {
        reply = null;
        finish = "stop";
    }

    @Test
    void analyze() throws Exception {
        // The reply is wrapped in a fenced json block, so the analyze path must strip the fence
        // before parsing. The numeric confidence node prints as 0.8 in the joined string.
        reply = "```json\n{\"type\":\"报告\",\"confidence\":0.8,\"metadata\":{\"author\":\"张三\"},\"suggestions\":[\"补充结论\"]}\n```";
        JsonNode data = data("/api/ai/analyze", Map.of("fileId", upload("r.docx", paras("季度报告"))));
        assertEquals("报告 0.8 张三 补充结论", data.get("type").asText() + " " + data.get("confidence") + " "
                + data.at("/metadata/author").asText() + " " + data.at("/suggestions/0").asText());
        assertEquals("json_object", request.at("/response_format/type").asText());
        assertTrue(request.at("/messages/0/content").asText().contains("\"confidence\""));
        // A PNG upload is refused by analyze rather than answered with model output.
        assertTrue(msg("/api/ai/analyze", Map.of("fileId", upload("a.png", image(9, 9, Color.WHITE, "png")))).startsWith("AI分析支持"));
    }

    @Test
    void summary() throws Exception {
        reply = "{\"summary\":\"摘要内容\",\"keywords\":[\"增长\"]}";
        JsonNode result = post("/api/ai/summary", Map.of("fileId", upload("s.docx", paras("收入增长")),
                "config", Map.of("maxLength", 100, "style", "detailed")));
        assertEquals("detailed 增长", result.at("/data/style").asText() + " " + result.at("/data/keywords/0").asText());
        // The requested maxLength of 100 appears in the system prompt, and the summary becomes the
        // first paragraph of the written DOCX.
        assertTrue(request.at("/messages/0/content").asText().contains("100"));
        try (XWPFDocument doc = openOutput(result)) {
            assertEquals("摘要内容", doc.getParagraphs().get(0).getText());
        }
    }

    @Test
    void translate() throws Exception {
        reply = "Hello\nWorld";
        byte[] source = docx(doc -> {
            // Bold is set on the first run before its text. The output must keep that run bold
            // after its text is replaced by the translation.
            doc.createParagraph().createRun().setBold(true);
            doc.getParagraphs().get(0).getRuns().get(0).setText("你好");
            doc.createParagraph().createRun().setText("世界");
        });
        JsonNode result = post("/api/ai/translate", Map.of("fileId", upload("t.docx", source), "config", Map.of("targetLang", "en")));
        // A config without sourceLang reports auto. The paragraphs reach the model joined by a
        // newline, and the reply's lines map back in order: Hello to the first paragraph, World to
        // the second.
        assertEquals("auto", result.at("/data/sourceLang").asText());
        assertEquals("你好\n世界", request.at("/messages/1/content").asText());
        try (XWPFDocument doc = openOutput(result)) {
            assertTrue(doc.getParagraphs().get(0).getRuns().get(0).isBold());
            assertEquals("Hello World", doc.getParagraphs().get(0).getText() + " " + doc.getParagraphs().get(1).getText());
        }
    }

    @Test
    void format() throws Exception {
        byte[] source = docx(doc -> {
            doc.createParagraph().createRun().setText("第一段");
            // An extent of 381000 by 190500 EMU is 40 by 20 pixels at 9525 EMU per pixel, matching
            // the image.
            doc.createParagraph().createRun().addPicture(new ByteArrayInputStream(image(40, 20, Color.RED, "png")),
                    Document.PICTURE_TYPE_PNG, "p.png", 381000, 190500);
            doc.createParagraph().createRun().setText("第二段");
        });
        JsonNode result = post("/api/ai/format", Map.of("fileId", upload("f.docx", source), "config", Map.of("addPageNumbers", true)));
        // In echo mode the picture reaches the model as the placeholder [IMAGE:1] and comes back
        // unchanged. So changesCount is 0 and the output still holds one picture, while
        // addPageNumbers adds a footer.
        assertEquals("第一段\n[IMAGE:1]\n第二段", request.at("/messages/1/content").asText());
        assertEquals(0, result.at("/data/changesCount").asInt());
        assertTrue(result.at("/data/previewHtml").asText().contains("第二段"));
        try (XWPFDocument doc = openOutput(result)) {
            assertEquals(1, doc.getAllPictures().size());
            assertFalse(doc.getFooterList().isEmpty());
        }
    }

    @Test
    void detectType() throws Exception {
        // The surrounding space and the newline are trimmed from the detected type.
        reply = " 合同\n";
        assertEquals("合同", data("/api/ai/detect-type", Map.of("fileId", upload("c.txt", bytes("甲方")))).get("type").asText());
    }

    @Test
    void chat() throws Exception {
        assertEquals("你好", data("/api/ai/chat", Map.of("message", "你好", "context", "背景资料")).get("response").asText());
        assertTrue(request.at("/messages/0/content").asText().contains("背景资料"));
        // A message of only whitespace is refused.
        assertTrue(msg("/api/ai/chat", Map.of("message", " ")).startsWith("AI服务"));
    }

    @Test
    void suggest() throws Exception {
        reply = "{\"suggestions\":[{\"action\":\"translate\",\"title\":\"翻译\",\"reason\":\"英文\"}]}";
        assertEquals("translate", data("/api/ai/suggest", Map.of("fileId", upload("g.md", bytes("# 标题"))))
                .at("/suggestions/0/action").asText());
    }

    @Test
    void ocr() throws Exception {
        // Large bold black text on white gives the OCR step something to read; the second image,
        // plain white, has no text at all.
        BufferedImage picture = new BufferedImage(700, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 700, 160);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
        g.drawString("HELLO WORLD", 20, 110);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        String text = data("/api/ai/ocr", Map.of("fileId", upload("o.png", png.toByteArray()))).get("text").asText();
        assertTrue(text.contains("HELLO WORLD"), text);
        String blank = msg("/api/ai/ocr", Map.of("fileId", upload("b.png", image(200, 100, Color.WHITE, "png"))));
        // The refusal names the stored file, whose name starts with the original base name and an
        // underscore, here b_.
        assertTrue(blank.startsWith("该 b_") && blank.endsWith("文件并没有可提取的文字"), blank);
    }

    @Test
    void smartFill() throws Exception {
        String filled = data("/api/ai/smart-fill", Map.of("templateId", upload("m.docx", paras("尊敬的【姓名】：")),
                "data", Map.of("姓名", "张三"), "context", "会议通知")).get("filledContent").asText();
        // Echo mode makes filledContent the user turn. So this checks that the prompt carried the
        // template text, the data as compact JSON and the context.
        assertTrue(filled.contains("尊敬的【姓名】") && filled.contains("\"姓名\":\"张三\"") && filled.contains("会议通知"), filled);
    }

    @Test
    void extractContent() throws Exception {
        // The reply adds 备注 and lacks 日期. The result keeps only the requested fields, in request
        // order, with an empty string for the missing one.
        reply = "{\"甲方\":\"A公司\",\"备注\":\"x\"}";
        JsonNode data = data("/api/ai/extract-content", Map.of("fileId", upload("e.txt", bytes("合同")), "fields", List.of("甲方", "日期")));
        assertEquals("{\"甲方\":\"A公司\",\"日期\":\"\"}", data.toString());
    }

    @Test
    void batchRename() throws Exception {
        String first = upload("x.docx", paras("合同"));
        String second = upload("y.txt", bytes("报告"));
        // The reply maps each fileId to a new name; the txt source still comes out as 报告B.docx.
        reply = JSON.writeValueAsString(Map.of(first, "合同A.docx", second, "报告B"));
        // A file already named 合同A.docx makes the rename pick 合同A(2).docx instead of overwriting
        // it.
        Files.writeString(output("合同A.docx"), "old");
        JsonNode data = data("/api/ai/batch-rename", Map.of("files", List.of(Map.of("fileId", first), Map.of("fileId", second))));
        assertTrue(Files.isRegularFile(output("合同A(2).docx")) && Files.isRegularFile(output("报告B.docx")));
        // Besides the renamed files, an archive is written under outputs and named in
        // data.archive.
        assertTrue(Files.isRegularFile(output(data.at("/archive/outputName").asText())));
        assertEquals("请提供要重命名的文件列表", msg("/api/ai/batch-rename", Map.of("files", List.of())));
        // With an outputDir of / and no file list, the reply is about the directory, so the
        // directory is checked before the list.
        assertTrue(msg("/api/ai/batch-rename", Map.of("outputDir", "/")).startsWith("输出目录"));
    }

    @Test
    void compare() throws Exception {
        reply = "{\"similarity\":75,\"comparison\":{\"conclusion\":\"基本一致\"}}";
        JsonNode result = post("/api/ai/compare", Map.of("fileId1", upload("p.txt", bytes("一")), "fileId2", upload("q.txt", bytes("二"))));
        try (XWPFDocument doc = openOutput(result)) {
            // Paragraph 3 holds the similarity with a percent sign, and paragraph 5 holds the
            // conclusion.
            assertEquals("相似度：75%", doc.getParagraphs().get(3).getText());
            assertEquals("基本一致", doc.getParagraphs().get(5).getText());
        }
        assertEquals("请提供两个对比的文件ID", msg("/api/ai/compare", Map.of("fileId1", "x")));
    }

    @Test
    void modelErrors() throws Exception {
        Map<String, String> chat = Map.of("message", "你好");
        // The service bean lives in a cached context shared with other tests, so finally restores
        // the key. An empty key gives the not-configured message, while a wrong key draws a 401
        // that maps to the invalid-key message.
        try {
            ReflectionTestUtils.setField(aiService, "apiKey", "");
            assertTrue(msg("/api/ai/chat", chat).startsWith("AI服务未配置"));
            ReflectionTestUtils.setField(aiService, "apiKey", "wrong-key");
            assertEquals("AI服务密钥无效或未配置，请联系管理员", msg("/api/ai/chat", chat));
        } finally {
            ReflectionTestUtils.setField(aiService, "apiKey", "test-key");
        }
        // A finish_reason of length is reported as truncation even though content arrives. A
        // non-JSON reply where suggest expects JSON gives the invalid-format message.
        finish = "length";
        assertEquals("AI返回内容过长被截断，请缩短文档或减少单次处理范围后重试", msg("/api/ai/chat", chat));
        finish = "stop";
        reply = "这不是JSON";
        assertEquals("AI服务返回格式无效，请稍后重试", msg("/api/ai/suggest", Map.of("fileId", upload("u.txt", bytes("内容")))));
    }

    /**
     * Unwraps the data member of the response envelope; msg below reads its message member
     * instead.
     */
    private JsonNode data(String path, Object body) throws Exception {
        return post(path, body).get("data");
    }

    private String msg(String path, Object body) throws Exception {
        return post(path, body).get("message").asText();
    }

    private static byte[] paras(String text) throws Exception {
        return docx(doc -> doc.createParagraph().createRun().setText(text));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
