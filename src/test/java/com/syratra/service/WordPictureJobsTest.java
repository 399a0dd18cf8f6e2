package com.syratra.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratra.ApiTestSupport;
import com.syratra.api.ApiApplication;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.poi.common.usermodel.PictureType;
import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.xmlbeans.XmlObject;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

/** 启动类在 com.syratra.api，本包向上查找不到，故显式指定 */
@SpringBootTest(classes = ApiApplication.class)
class WordPictureJobsTest extends ApiTestSupport {

    /** 正文红图、表格蓝图、VML 绿图，页眉 JPEG：共4张 */
    private String fixture() throws Exception {
        return upload("图.docx", docx(doc -> {
            picture(doc.createParagraph(), png(Color.RED), PictureType.PNG);
            picture(doc.createTable(1, 1).getRow(0).getCell(0).getParagraphs().get(0), png(Color.BLUE), PictureType.PNG);
            String rel = doc.addPictureData(png(Color.GREEN), PictureType.PNG);
            doc.createParagraph().createRun().getCTR().addNewPict().set(XmlObject.Factory.parse(
                    "<xml-fragment xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
                            + "<v:shape style=\"width:40pt;height:20pt\"><v:imagedata r:id=\"" + rel + "\"/></v:shape></xml-fragment>"));
            picture(doc.createHeader(HeaderFooterType.DEFAULT).createParagraph(), image(60, 30, Color.GRAY, "jpeg"), PictureType.JPEG);
        }));
    }

    private static void picture(XWPFParagraph paragraph, byte[] bytes, PictureType type) throws Exception {
        paragraph.createRun().addPicture(new ByteArrayInputStream(bytes), type, "p", Units.toEMU(40), Units.toEMU(20));
    }

    private static byte[] png(Color color) throws IOException {
        return image(40, 20, color, "png");
    }

    private static String xml(XWPFDocument doc) {
        StringBuilder xml = new StringBuilder(doc.getDocument().xmlText());
        doc.getHeaderList().forEach(header -> xml.append(header._getHdrFtr().xmlText()));
        return xml.toString();
    }

    private static byte[] firstPicture(XWPFDocument doc) {
        return doc.getParagraphs().get(0).getRuns().get(0).getEmbeddedPictures().get(0).getPictureData().getData();
    }

    private JsonNode replace(String id, String config, byte[] target, byte[] source) throws Exception {
        MockMultipartHttpServletRequestBuilder request = multipart("/api/word/replace-images");
        if (target != null) {
            request.file(new MockMultipartFile("targetImage", "t.png", "image/png", target));
        }
        if (source != null) {
            request.file(new MockMultipartFile("sourceImage", "s.png", "image/png", source));
        }
        request.param("fileId", id);
        if (config != null) {
            request.param("config", config);
        }
        return JSON.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    @Test
    void deleteImages() throws Exception {
        JsonNode result = post("/api/word/delete-images", Map.of("fileId", fixture()));
        assertEquals(4, result.at("/data/removedCount").asInt());
        String xml = xml(openOutput(result));
        assertFalse(xml.contains("blip") || xml.contains("imagedata"));
    }

    @Test
    void replaceImages() throws Exception {
        byte[] yellow = image(10, 10, Color.YELLOW, "png");
        JsonNode result = replace(fixture(), null, null, yellow);
        assertEquals(4, result.at("/data/replacedCount").asInt());
        XWPFDocument doc = openOutput(result);
        assertArrayEquals(yellow, firstPicture(doc));
        assertEquals(40, doc.getParagraphs().get(0).getRuns().get(0).getEmbeddedPictures().get(0).getWidth(), 0.01);
    }

    @Test
    void replaceSelection() throws Exception {
        String id = fixture();
        byte[] yellow = image(10, 10, Color.YELLOW, "png");
        assertEquals(1, replace(id, null, png(Color.RED), yellow).at("/data/replacedCount").asInt());
        JsonNode byIndex = replace(id, "{\"imageIndexes\":[2,3]}", null, yellow);
        assertEquals(2, byIndex.at("/data/replacedCount").asInt());
        assertArrayEquals(png(Color.RED), firstPicture(openOutput(byIndex)));
        assertEquals("未找到要替换的图片", replace(id, "{\"imageIndexes\":[9]}", null, yellow).path("message").asText());
        assertEquals("请上传用于替换的图片", replace(id, null, null, null).path("message").asText());
    }

    @Test
    void imageWatermark() throws Exception {
        String id = fixture();
        JsonNode result = post("/api/word/image-watermark", Map.of("fileId", id, "config", Map.of("text", "WWW", "color", "#000000")));
        assertEquals(4, result.at("/data/watermarkedCount").asInt());
        var marked = ImageIO.read(new ByteArrayInputStream(firstPicture(openOutput(result))));
        assertTrue(marked.getRGB(20, 10) != Color.RED.getRGB() || marked.getRGB(15, 10) != Color.RED.getRGB());
        assertEquals("请输入水印文字", post("/api/word/image-watermark", Map.of("fileId", id, "config", Map.of("text", ""))).path("message").asText());
    }

    @Test
    void extractImages() throws Exception {
        JsonNode result = post("/api/word/extract-images", Map.of("fileId", fixture()));
        assertEquals(4, result.at("/data/count").asInt());
        try (ZipFile zip = new ZipFile(output(result.at("/data/outputName").asText()).toFile())) {
            assertEquals(4, zip.size());
            assertTrue(zip.getEntry("图_图片4.jpeg") != null && zip.getEntry("图_图片1.png") != null);
        }
    }

    @Test
    void adjustImageLayout() throws Exception {
        JsonNode result = post("/api/word/adjust-image-layout", Map.of("fileId", fixture(), "config", Map.of("alignment", "right")));
        assertEquals(4, result.at("/data/adjustedCount").asInt());
        XWPFDocument doc = openOutput(result);
        // 无 sectPr 时版心为 A4 减左右各 1800 twip，即 415.3pt
        assertEquals(415.3, doc.getParagraphs().get(0).getRuns().get(0).getEmbeddedPictures().get(0).getWidth(), 0.01);
        assertEquals(ParagraphAlignment.RIGHT, doc.getParagraphs().get(0).getAlignment());
        assertTrue(xml(doc).contains("width:415.30pt;height:207.65pt"));
    }

    @Test
    void optimize() throws Exception {
        String id = upload("大图.docx", docx(doc -> picture(doc.createParagraph(), image(3000, 1500, Color.RED, "png"), PictureType.PNG)));
        JsonNode result = post("/api/word/optimize-compress", Map.of("fileId", id));
        assertEquals(1, result.at("/data/optimizedImages").asInt());
        assertTrue(result.at("/data/savedBytes").asLong() > 0);
        assertEquals(1600, ImageIO.read(new ByteArrayInputStream(firstPicture(openOutput(result)))).getWidth());
    }

    @Test
    void addAndDeleteWatermark() throws Exception {
        String id = fixture();
        JsonNode added = post("/api/word/add-watermark", Map.of("fileId", id, "config", Map.of("text", "机密", "color", "#FF0000")));
        String header = new XWPFHeaderFooterPolicy(openOutput(added)).getDefaultHeader()._getHdrFtr().xmlText();
        assertTrue(header.contains("string=\"机密\"") && header.contains("fillcolor=\"#FF0000\"") && header.contains("blip"));
        JsonNode deleted = post("/api/word/delete-watermark", Map.of("fileId", upload("水印.docx", java.nio.file.Files.readAllBytes(output(added.at("/data/outputName").asText())))));
        assertEquals(3, deleted.at("/data/removedCount").asInt());
        assertFalse(xml(openOutput(deleted)).contains("textpath"));
        assertEquals("未检测到水印", post("/api/word/delete-watermark", Map.of("fileId", id)).path("message").asText());
    }

    @Test
    void deleteWatermarkScoped() throws Exception {
        String plain = upload("两节.docx", docx(doc -> {
            doc.createParagraph().getCTP().addNewPPr().addNewSectPr();
            doc.createParagraph();
        }));
        JsonNode added = post("/api/word/add-watermark", Map.of("fileId", plain, "config", Map.of("text", "草稿")));
        String id = upload("两节水印.docx", java.nio.file.Files.readAllBytes(output(added.at("/data/outputName").asText())));
        assertEquals("未检测到水印", post("/api/word/delete-watermark-scoped",
                Map.of("fileId", id, "config", Map.of("sections", "2", "type", "image"))).path("message").asText());
        JsonNode result = post("/api/word/delete-watermark-scoped", Map.of("fileId", id, "config", Map.of("sections", "2", "type", "text")));
        assertEquals(3, result.at("/data/removedCount").asInt());
        XWPFDocument doc = openOutput(result);
        XWPFHeader first = new XWPFHeaderFooterPolicy(doc, doc.getParagraphs().get(0).getCTP().getPPr().getSectPr()).getDefaultHeader();
        assertTrue(first._getHdrFtr().xmlText().contains("草稿"));
        assertFalse(new XWPFHeaderFooterPolicy(doc).getDefaultHeader()._getHdrFtr().xmlText().contains("草稿"));
    }
}
