/*
 * Drives the image endpoints against one shared fixture with four pictures: a red PNG in a body
 * paragraph, a blue PNG in a table cell, a green PNG referenced through VML imagedata inside a
 * text box, and a grey JPEG in the default header. Each test posts a job, opens the output and
 * inspects one of three things: the raw body and header XML through xml, the first body picture
 * through first, or the produced file itself. Watermark tests chain jobs by uploading one job's
 * output again through reupload.
 */
package com.syratra.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratra.ApiTestSupport;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.poi.common.usermodel.PictureType;
import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.xmlbeans.XmlObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

class WordPictureJobsTest extends ApiTestSupport {

    /** 正文红图、表格蓝图、文本框中的 VML 绿图、页眉 JPEG */
    private String fixture() throws Exception {
        return upload("图.docx", docx(doc -> {
            picture(doc.createParagraph(), png(Color.RED), PictureType.PNG);
            picture(doc.createTable(1, 1).getRow(0).getCell(0).getParagraphs().get(0), png(Color.BLUE), PictureType.PNG);
            String rel = doc.addPictureData(png(Color.GREEN), PictureType.PNG);
            // The same relationship id appears in both the Choice and the Fallback branch, yet
            // every count test expects four pictures, so the pair is expected to count once.
            // TEXTBOXKEEP shows whether the text box survives, and the extent cx of 9 shows
            // whether layout changes leave it alone.
            doc.createParagraph().createRun().getCTR().addNewDrawing().set(XmlObject.Factory.parse(
                    "<xml-fragment xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\""
                            + " xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\">"
                            + "<wp:inline><wp:extent cx=\"9\" cy=\"9\"/><w:txbxContent><w:p><w:r><w:t>TEXTBOXKEEP</w:t><mc:AlternateContent><mc:Choice><w:pict>"
                            + "<v:shape style=\"width:40pt;height:20pt\"><v:imagedata r:id=\"" + rel + "\"/></v:shape></w:pict></mc:Choice><mc:Fallback><w:pict><v:imagedata r:id=\"" + rel + "\"/></w:pict></mc:Fallback></mc:AlternateContent></w:r></w:p></w:txbxContent></wp:inline></xml-fragment>"));
            // The header picture is a 60×30 JPEG, so it differs from the body images in both
            // format and size.
            picture(doc.createHeader(HeaderFooterType.DEFAULT).createParagraph(), image(60, 30, Color.GRAY, "jpeg"), PictureType.JPEG);
        }));
    }

    private static void picture(XWPFParagraph paragraph, byte[] bytes, PictureType type) throws Exception {
        // Every picture is placed at 40×20 points, matching the 2:1 shape of the generated PNGs.
        paragraph.createRun().addPicture(new ByteArrayInputStream(bytes), type, "p", Units.toEMU(40), Units.toEMU(20));
    }

    private static byte[] png(Color color) throws Exception {
        return image(40, 20, color, "png");
    }

    private JsonNode call(String endpoint, String id, Map<String, Object> config) throws Exception {
        return post("/api/word/" + endpoint, Map.of("fileId", id, "config", config));
    }

    /**
     * The XML of each header is appended to the body XML so assertions also see the header JPEG.
     */
    private static String xml(XWPFDocument doc) {
        StringBuilder xml = new StringBuilder(doc.getDocument().xmlText());
        doc.getHeaderList().forEach(header -> xml.append(header._getHdrFtr().xmlText()));
        return xml.toString();
    }

    /**
     * This is the fixture's first body picture, the red PNG unless a job replaced it.
     */
    private static XWPFPicture first(XWPFDocument doc) {
        return doc.getParagraphs().get(0).getRuns().get(0).getEmbeddedPictures().get(0);
    }

    private static BufferedImage firstImage(JsonNode result) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(first(openOutput(result)).getPictureData().getData()));
    }

    /**
     * targetImage and sourceImage are attached only when given, so a test can leave either out.
     * fileId and config are sent as form parameters, and the raw response body is parsed as JSON.
     */
    private JsonNode replace(String id, String config, byte[] target, byte[] source) throws Exception {
        var request = multipart("/api/word/replace-images");
        if (target != null) {
            request.file(new MockMultipartFile("targetImage", target));
        }
        if (source != null) {
            request.file(new MockMultipartFile("sourceImage", source));
        }
        return JSON.readTree(mvc.perform(request.param("fileId", id).param("config", config)).andReturn().getResponse().getContentAsString());
    }

    /**
     * The output file is uploaded again so that a later job works on the processed document.
     */
    private String reupload(JsonNode result) throws Exception {
        return upload("水印.docx", Files.readAllBytes(output(result.at("/data/outputName").asText())));
    }

    @Test
    void deleteImages() throws Exception {
        JsonNode result = call("delete-images", fixture(), Map.of());
        // All four pictures go, including the header JPEG and the VML image in the text box.
        assertEquals(4, result.at("/data/removedCount").asInt());
        String xml = xml(openOutput(result));
        assertFalse(xml.contains("blip") || xml.contains("imagedata"));
        assertTrue(xml.contains("TEXTBOXKEEP"));
    }

    @Test
    void replaceSelection() throws Exception {
        String id = fixture();
        // With no target image and an empty config, every picture is replaced.
        assertEquals(4, replace(id, "", null, png(Color.YELLOW)).at("/data/replacedCount").asInt());
        // Using the red PNG as target limits replacement to the one picture with identical bytes.
        JsonNode byImage = replace(id, "", png(Color.RED), png(Color.YELLOW));
        assertEquals(1, byImage.at("/data/replacedCount").asInt());
        assertArrayEquals(png(Color.YELLOW), first(openOutput(byImage)).getPictureData().getData());
        // Replacing by indexes 2 and 3 leaves the first body picture red, so neither index points
        // at it.
        JsonNode byIndex = replace(id, "{\"imageIndexes\":[2,3]}", null, png(Color.YELLOW));
        assertEquals(2, byIndex.at("/data/replacedCount").asInt());
        assertArrayEquals(png(Color.RED), first(openOutput(byIndex)).getPictureData().getData());
        // An index past the four pictures matches nothing and yields an error message instead of a
        // count.
        assertEquals("未找到要替换的图片", replace(id, "{\"imageIndexes\":[9]}", null, png(Color.YELLOW)).path("message").asText());
        assertEquals("请上传用于替换的图片", replace(id, "", null, null).path("message").asText());
    }

    @Test
    void imageWatermark() throws Exception {
        String id = fixture();
        JsonNode result = call("image-watermark", id, Map.of("text", "WWW", "fontSize", 20));
        assertEquals(4, result.at("/data/watermarkedCount").asInt());
        BufferedImage marked = firstImage(result);
        // The range 0 to 799 covers the whole 40×20 image, with i % 40 as column and i / 40 as
        // row, so i = 799 reads pixel (39, 19). One non-red pixel proves the text was drawn.
        assertTrue(IntStream.range(0, 800).anyMatch(i -> marked.getRGB(i % 40, i / 40) != Color.RED.getRGB()));
        assertEquals("请输入水印文字", call("image-watermark", id, Map.of("text", "")).path("message").asText());
    }

    @Test
    void extractImages() throws Exception {
        JsonNode result = call("extract-images", fixture(), Map.of());
        assertEquals(4, result.at("/data/count").asInt());
        try (ZipFile zip = new ZipFile(output(result.at("/data/outputName").asText()).toFile())) {
            // Entries use the upload's base name plus a running number and the picture's own
            // extension, so the fourth picture, the header JPEG, ends in .jpeg.
            assertTrue(zip.getEntry("图_图片1.png") != null && zip.getEntry("图_图片4.jpeg") != null);
        }
    }

    @Test
    void adjustImageLayout() throws Exception {
        JsonNode result = call("adjust-image-layout", fixture(), Map.of("alignment", "right"));
        assertEquals(4, result.at("/data/adjustedCount").asInt());
        XWPFDocument doc = openOutput(result);
        // 无 sectPr 时版心 = A4 - 2 × 1800 twip = 415.3pt
        assertEquals(415.3, first(doc).getWidth(), 0.01);
        // The height 207.65pt equals 415.3 × 20 / 40, which keeps the 2:1 ratio. The VML shape
        // style must carry the same size, and the paragraph must be right-justified.
        assertTrue(xml(doc).contains("width:415.30pt;height:207.65pt") && xml(doc).contains("<w:jc w:val=\"right\"/>"));
        assertTrue(xml(doc).contains("cx=\"9\""));
    }

    @Test
    void optimize() throws Exception {
        // The 3000×1500 picture is large enough for the job to reduce it.
        String id = upload("大图.docx", docx(doc -> picture(doc.createParagraph(), image(3000, 1500, Color.RED, "png"), PictureType.PNG)));
        JsonNode result = call("optimize-compress", id, Map.of());
        assertEquals(1, result.at("/data/optimizedImages").asInt());
        assertTrue(result.at("/data/savedBytes").asLong() > 0);
        // The expected width after reduction is 1600 pixels.
        assertEquals(1600, firstImage(result).getWidth());
    }

    @Test
    void addAndDeleteWatermark() throws Exception {
        String id = fixture();
        JsonNode added = call("add-watermark", id, Map.of("text", "机密", "color", "#FF0000"));
        String header = new XWPFHeaderFooterPolicy(openOutput(added)).getDefaultHeader()._getHdrFtr().xmlText();
        // The header must contain a VML text path with the given string and fill colour, and the
        // original header JPEG must remain.
        assertTrue(header.contains("string=\"机密\"") && header.contains("fillcolor=\"#FF0000\"") && header.contains("blip"));
        JsonNode deleted = call("delete-watermark", reupload(added), Map.of());
        // The expected removal count for the reuploaded watermarked document is 3.
        assertEquals(3, deleted.at("/data/removedCount").asInt());
        assertFalse(xml(openOutput(deleted)).contains("textpath"));
        // The untouched fixture has no watermark, so deletion reports an error.
        assertEquals("未检测到水印", call("delete-watermark", id, Map.of()).path("message").asText());
    }

    @Test
    void deleteWatermarkScoped() throws Exception {
        String plain = upload("两节.docx", docx(doc -> {
            // This paragraph's sectPr ends section 1, and the body's own section is section 2.
            doc.createParagraph().getCTP().addNewPPr().addNewSectPr();
            doc.createParagraph();
        }));
        String id = reupload(call("add-watermark", plain, Map.of("text", "草稿")));
        // The watermark added is text, so an image-only deletion in section 1 finds nothing.
        assertEquals("未检测到水印", call("delete-watermark-scoped", id, Map.of("sections", "1", "type", "image")).path("message").asText());
        // 第2节没有自己的页眉，沿用第1节新建的水印页眉
        assertEquals("未检测到水印", call("delete-watermark-scoped", id, Map.of("sections", "2", "type", "text")).path("message").asText());
        assertEquals(3, call("delete-watermark-scoped", id, Map.of("sections", "1", "type", "text")).at("/data/removedCount").asInt());
    }
}
