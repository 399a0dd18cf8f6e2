/*
 * Exercises the page endpoints end to end through the helpers inherited from ApiTestSupport. Each
 * test uploads a generated .docx, posts a job with a config map, opens the output and compares the
 * text of every page. The fixtures fourPages and twoPages set page boundaries with hard page
 * breaks, pageBreakBefore and a section break, so the expected lists also fix where
 * WordPageJobs.pages splits a body. The texts helpers reduce a document to one trimmed string per
 * page, which is why a page holding a heading and a table reads as "P3T3". Failures go through
 * fails, which expects code 500 and a message fragment.
 */
package com.syratra.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratra.ApiTestSupport;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.xmlbeans.XmlCursor;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WordPageJobsTest extends ApiTestSupport {

    /** 四页：硬分页或分节符；第 2 页有图片，第 3 页有表格（P3 为一级标题），P4 为超链接、列表项 */
    private static byte[] fourPages() throws Exception {
        // The break after P1 ends page 1, and the break after P2 and its 8×8 red PNG ends page 2.
        // The paragraph carrying the inline sectPr closes page 3, so P4 with its footnote,
        // hyperlink, style and numbering is alone on page 4.
        return docx(d -> {
            XWPFRun run = d.createParagraph().createRun();
            run.setText("P1");
            run.addBreak(BreakType.PAGE);
            run = d.createParagraph().createRun();
            run.setText("P2");
            run.addPicture(new ByteArrayInputStream(image(8, 8, Color.RED, "png")), Document.PICTURE_TYPE_PNG,
                    "red.png", Units.toEMU(8), Units.toEMU(8));
            run.addBreak(BreakType.PAGE);
            d.createParagraph().createRun().setText("P3");
            d.getParagraphs().get(2).setStyle("Heading1");
            d.createTable(1, 1).getRow(0).getCell(0).setText("T3");
            // This empty paragraph holds the section properties that end page 3. Its width of
            // 16838 differs from the body's final 11906, so a test can tell which section's
            // settings end up last.
            var sect = d.createParagraph().getCTP().addNewPPr().addNewSectPr();
            sect.addNewPgSz().setW(BigInteger.valueOf(16838));
            // The default header belongs to the inner section, so a merged output must keep it
            // attached to that same paragraph.
            new XWPFHeaderFooterPolicy(d, sect).createHeader(XWPFHeaderFooterPolicy.DEFAULT).createParagraph().createRun().setText("H3");
            var p4 = d.createParagraph();
            d.createFootnote().createParagraph().createRun().setText("N4");
            p4.addFootnoteReference(d.getFootnotes().get(0));
            run = p4.createHyperlinkRun("http://a.b");
            run.setText("P4");
            run.setStyle("Blue");
            // The Blue style is registered so the run's style id resolves, which lets the merge
            // test check that styles are copied.
            var style = new XWPFStyle(CTStyle.Factory.newInstance());
            style.setStyleId("Blue");
            d.createStyles().addStyle(style);
            p4.setNumID(d.createNumbering().addNum(d.getNumbering().addAbstractNum(new XWPFAbstractNum(null))));
            d.getDocument().getBody().addNewSectPr().addNewPgSz().setW(BigInteger.valueOf(11906));
        });
    }

    private static byte[] twoPages() throws Exception {
        return docx(d -> {
            XWPFRun run = d.createParagraph().createRun();
            run.setText("Q1");
            run.addBreak(BreakType.PAGE);
            d.createParagraph().createRun().setText("Q2");
        });
    }

    /**
     * Each page element is read through an XmlCursor, which yields the text of all its
     * descendants. A table therefore contributes its cell text, while a paragraph with only
     * section properties adds nothing. The pieces are joined and trimmed into one string per page.
     */
    private static List<String> texts(XWPFDocument document) {
        return WordPageJobs.pages(document).stream().map(page -> page.stream().map(element -> {
            try (XmlCursor cursor = element.newCursor()) {
                return cursor.getTextValue();
            }
        }).collect(Collectors.joining()).trim()).toList();
    }

    /**
     * Success is asserted before opening the output, and the whole response serves as the failure
     * message, so a rejected request shows its reason.
     */
    private List<String> texts(JsonNode result) throws Exception {
        assertEquals(200, result.path("code").asInt(), result.toString());
        try (XWPFDocument document = openOutput(result)) {
            return texts(document);
        }
    }

    private JsonNode call(String path, String fileId, Map<String, Object> config) throws Exception {
        return post("/api/word/" + path, Map.of("fileId", fileId, "config", config));
    }

    /**
     * Both must hold: the response carries code 500, and its message contains the given fragment.
     */
    private void fails(JsonNode result, String message) {
        assertTrue(result.path("message").asText().contains(message) && result.path("code").asInt() == 500,
                result.toString());
    }

    @Test
    void pageCountFollowsThePageModel() throws Exception {
        // Paragraphs are A, then B with pageBreakBefore, then C in the paragraph that ends a
        // section, then D, giving pages [A], [B, C], [D].
        String model = upload("model.docx", docx(d -> {
            d.createParagraph().createRun().setText("A");
            d.createParagraph().setPageBreak(true);
            d.getParagraphs().get(1).createRun().setText("B");
            d.createParagraph().getCTP().addNewPPr().addNewSectPr();
            d.getParagraphs().get(2).createRun().setText("C");
            d.createParagraph().createRun().setText("D");
        }));
        assertEquals(3, call("page-count", model, Map.of()).at("/data/pageCount").asInt());
        // Pages may be a comma string in any order. "3,2" yields page 3 then page 2, and B and C
        // merge into "BC" because they share a page.
        assertEquals(List.of("D", "BC"), texts(call("extract-pages", model, Map.of("pages", "3,2"))));
    }

    @Test
    void extractPages() throws Exception {
        String id = upload("four.docx", fourPages());
        JsonNode result = call("extract-pages", id, Map.of("pages", List.of(4, 3)));
        assertEquals(List.of("P4", "P3T3"), texts(result));
        try (XWPFDocument out = openOutput(result)) {
            // Output paragraphs are P4, P3 and the former section-break paragraph, so index 2 is
            // that paragraph. Its inline sectPr must be gone, and its 16838 width must now be in
            // the body sectPr, because page 3 comes last.
            assertTrue(!out.getParagraphs().get(2).getCTP().getPPr().isSetSectPr());
            assertEquals(16838, ((BigInteger) out.getDocument().getBody().getSectPr().getPgSz().getW()).intValue());
        }
        fails(call("extract-pages", id, Map.of("pages", "1,x")), "格式不正确");
    }

    @Test
    void managePages() throws Exception {
        String id = upload("four.docx", fourPages());
        // Without an action the listed pages are deleted, so removing page 1 leaves pages 2 to 4.
        assertEquals(List.of("P2", "P3T3", "P4"), texts(call("manage-pages", id, Map.of("pages", "1"))));
        assertEquals(List.of("P4", "P3T3", "P2", "P1"),
                texts(call("manage-pages", id, Map.of("action", "reorder", "order", "4,3,2,1"))));
        // A reorder must name every page exactly once. Here page 1 appears twice and page 4 is
        // missing.
        fails(call("manage-pages", id, Map.of("action", "reorder", "order", "1,1,2,3")), "各列出一次");
        // Ranges such as "1-4" are accepted in the list, but one that covers every page is
        // refused.
        fails(call("manage-pages", id, Map.of("pages", "1-4")), "不能删除全部页面");
        fails(call("manage-pages", id, Map.of("action", "move")), "不支持");
    }

    @Test
    void insertPages() throws Exception {
        String id = upload("four.docx", fourPages());
        String source = upload("two.docx", twoPages());
        // Position 2 places both source pages after the second target page.
        assertEquals(List.of("P1", "P2", "Q1", "Q2", "P3T3", "P4"),
                texts(call("insert-pages", id, Map.of("position", 2, "sourceFileId", source))));
        // With no sourceFileId the result gains one empty page, and position 0 puts it before page
        // 1.
        assertEquals(List.of("", "P1", "P2", "P3T3", "P4"), texts(call("insert-pages", id, Map.of("position", "0"))));
    }

    @Test
    void replacePagesMapped() throws Exception {
        String id = upload("four.docx", fourPages());
        String source = upload("two.docx", twoPages());
        assertEquals(List.of("Q2", "P2", "P3T3", "P4"),
                texts(call("replace-pages-mapped", id, Map.of("sourceFileId", source, "mapping", "1:2"))));
        // The source has only two pages, so a mapping to page 3 is out of range.
        fails(call("replace-pages-mapped", id, Map.of("sourceFileId", source, "mapping", "1:3")), "超出范围");
        fails(call("replace-pages-mapped", id, Map.of("sourceFileId", source, "mapping", List.of())), "mapping");
    }

    @Test
    void splitDocument() throws Exception {
        String id = upload("four.docx", fourPages());
        assertEquals(List.of("P1", "P2", "P3T3", "P4"), parts(call("split", id, Map.of())));
        // Two paragraphs per file gives three files, with the table staying together with P3.
        assertEquals(List.of("P1P2", "P3T3", "P4"),
                parts(call("split", id, Map.of("splitMode", "paragraph", "paragraphsPerFile", 2))));
        // Heading mode starts a new file at the Heading1 paragraph P3, so pages 3 and 4 end up in
        // one file.
        assertEquals(List.of("P1P2", "P3T3P4"), parts(call("split", id, Map.of("splitMode", "heading"))));
        fails(call("split", id, Map.of("splitMode", "chapter")), "不支持的拆分方式");
    }

    /** 每个拆分文件的全部文字 */
    private List<String> parts(JsonNode result) throws Exception {
        assertEquals(200, result.path("code").asInt(), result.toString());
        List<String> texts = new ArrayList<>();
        for (JsonNode file : result.at("/data/files")) {
            try (InputStream in = new FileInputStream(output(file.path("name").asText()).toFile());
                 XWPFDocument document = new XWPFDocument(in)) {
                texts.add(String.join("", texts(document)));
            }
        }
        assertEquals(texts.size(), result.at("/data/count").asInt());
        return texts;
    }

    @Test
    void mergeDocumentsCopiesPictures() throws Exception {
        String id = upload("four.docx", fourPages());
        String first = upload("two.docx", twoPages());
        // The order of fileIds sets the order of content, so the two-page document comes first.
        JsonNode result = post("/api/word/merge", Map.of("fileIds", List.of(first, id)));
        assertEquals(List.of("Q1", "Q2", "P1", "P2", "P3T3", "P4"), texts(result));
        try (XWPFDocument out = openOutput(result)) {
            // After Q1 and Q2 the four-page content starts at index 2, so index 3 is P2, whose
            // first run holds the picture. Its bytes must equal a freshly generated red PNG.
            XWPFPicture picture = out.getParagraphs().get(3).getRuns().get(0).getEmbeddedPictures().get(0);
            assertArrayEquals(image(8, 8, Color.RED, "png"), picture.getPictureData().getData());
            var p4 = out.getParagraphs().get(6);
            // The hyperlink's relationship id in the copied P4 must resolve in the merged package
            // to the same address.
            assertEquals("http://a.b", out.getHyperlinkByID(p4.getCTP().getHyperlinkArray(0).getId()).getURL());
            assertTrue(out.getStyles().styleExist("Blue"));
            assertTrue(out.getNumbering().numExist(p4.getNumID()));
            assertTrue(p4.getFootnoteText().contains("N4"));
            // Index 5 is the copied section-break paragraph, and its own sectPr must still lead to
            // a default header reading H3.
            assertEquals("H3\n", new XWPFHeaderFooterPolicy(out, out.getParagraphs().get(5).getCTP().getPPr().getSectPr()).getDefaultHeader().getText());
        }
        fails(post("/api/word/merge", Map.of("fileIds", List.of(id))), "请至少选择两个文件进行合并");
    }
}
