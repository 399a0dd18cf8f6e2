/*
 * Runs the /api/word document jobs on uploaded DOCX files and inspects what they write under
 * outputs. report() builds a two-page fixture so that each job meets every kind of body element.
 * It holds run text with an inline picture, a body-level content control, a one-row table whose
 * second cell has two paragraphs, a page break and a closing paragraph. call uploads fresh bytes
 * as report.docx for each request and posts the new fileId with a config map. message reads the
 * error text, and pdfPages counts the pages of the written PDF.
 */
package com.syratra.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratra.ApiTestSupport;

import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WordConversionJobsTest extends ApiTestSupport {

    private static byte[] report() throws Exception {
        return docx(doc -> {
            XWPFRun run = doc.createParagraph().createRun();
            run.setText("Alpha 第一页");
            run.addPicture(new java.io.ByteArrayInputStream(image(9, 9, java.awt.Color.RED, "png")),
                    XWPFDocument.PICTURE_TYPE_PNG, "p.png", 9999, 9999);
            // Built through the XML beans, so the content control sits in the body between the
            // first paragraph and the table.
            doc.getDocument().getBody().addNewSdt().addNewSdtContent().addNewP().addNewR().addNewT().setStringValue("Sdt");
            XWPFTable table = doc.createTable(1, 2);
            table.getRow(0).getCell(0).setText("Cell1");
            table.getRow(0).getCell(1).setText("Cell2");
            table.getRow(0).getCell(1).addParagraph().createRun().setText("Two");
            // The break stands in its own paragraph, so Omega starts page 2. The PDF job expects 2
            // pages, and the image job can render page 2.
            doc.createParagraph().createRun().addBreak(BreakType.PAGE);
            doc.createParagraph().createRun().setText("Omega 第二页");
        });
    }

    private JsonNode call(String endpoint, byte[] docx, Map<String, Object> config) throws Exception {
        return post("/api/word/" + endpoint, Map.of("fileId", upload("report.docx", docx), "config", config));
    }

    private String message(String endpoint, byte[] docx, Map<String, Object> config) throws Exception {
        return call(endpoint, docx, config).at("/message").asText();
    }

    private static int pdfPages(JsonNode result) throws Exception {
        try (PDDocument pdf = Loader.loadPDF(output(result.at("/data/outputName").asText()).toFile())) {
            return pdf.getNumberOfPages();
        }
    }

    @Test
    void convertFormat() throws Exception {
        for (String format : new String[]{"txt", "html"}) {
            // The format is sent upper case and reported lower case. HTML embeds the picture as a
            // data URI, while text output keeps the run text.
            JsonNode result = call("convert-format", report(), Map.of("targetFormat", format.toUpperCase()));
            assertEquals(format, result.at("/data/targetFormat").asText());
            String text = Files.readString(output(result.at("/data/outputName").asText()));
            assertTrue(text.contains(format.equals("html") ? "data:image" : "Alpha") && text.contains("Cell2")
                    && text.contains("Omega"), text);
        }
        assertEquals("不支持的目标格式: xyz", message("convert-format", report(), Map.of("targetFormat", "xyz")));
    }

    @Test
    void convertToPdf() throws Exception {
        assertEquals(2, pdfPages(call("convert-to-pdf", report(), Map.of())));
    }

    @Test
    void convertToImage() throws Exception {
        // Asking for page 2 of a 2-page document yields one image. It is named from the upload's
        // base name, report, rather than the stored name, plus the page number.
        JsonNode result = call("convert-to-image", report(), Map.of("pages", "2", "dpi", 50));
        String name = result.at("/data/files/0/name").asText();
        assertEquals("2 1 report_第2页.png", result.at("/data/pageCount") + " " + result.at("/data/count") + " " + name);
        assertNotNull(ImageIO.read(output(name).toFile()));
    }

    @Test
    void extractContent() throws Exception {
        JsonNode text = call("extract-content", report(), Map.of());
        // Each block ends with a newline, and table cells and the paragraphs inside them are
        // tab-separated. The page-break paragraph leaves whitespace before Omega.
        assertTrue(text.at("/data/preview").asText().matches("Alpha 第一页\nSdt\nCell1\tCell2\tTwo\n\\s+Omega 第二页\n"));
        JsonNode tables = call("extract-content", report(), Map.of("type", "tables"));
        assertEquals(1, tables.at("/data/tableCount").asInt());
        try (XSSFWorkbook book = new XSSFWorkbook(output(tables.at("/data/outputName").asText()).toFile())) {
            // The tables export is an xlsx workbook. A cell's two paragraphs share one spreadsheet
            // cell, joined by a newline.
            assertEquals("Cell2\nTwo", book.getSheetAt(0).getRow(0).getCell(1).getStringCellValue());
        }
        byte[] plain = docx(doc -> doc.createParagraph().createRun().setText("x"));
        assertEquals("文档中没有表格", message("extract-content", plain, Map.of("type", "tables")));
    }

    @Test
    void setHeaderFooter() throws Exception {
        JsonNode result = call("set-header-footer", report(),
                Map.of("headerText", "Head", "footerText", "Foot", "pageNumber", true, "alignment", "right"));
        try (XWPFDocument doc = openOutput(result)) {
            // The header text carries a trailing newline. The footer XML must have the right
            // alignment and Foot before a PAGE field.
            assertEquals("Head\n", doc.getHeaderFooterPolicy().getDefaultHeader().getText());
            String footer = doc.getHeaderFooterPolicy().getDefaultFooter()._getHdrFtr().xmlText();
            assertTrue(footer.matches("(?s).*right.*Foot.*PAGE.*"), footer);
        }
        // A page number alone is enough to create a footer, while an empty config is refused.
        try (XWPFDocument doc = openOutput(call("set-header-footer", report(), Map.of("pageNumber", true)))) {
            assertTrue(doc.getFooterArray(0)._getHdrFtr().xmlText().contains("PAGE"));
        }
        assertEquals("请填写页眉或页脚内容", message("set-header-footer", report(), Map.of()));
    }

    @Test
    void deleteHeaderFooter() throws Exception {
        byte[] docx = docx(doc -> {
            doc.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("H");
            doc.createFooter(HeaderFooterType.FIRST).createParagraph().createRun().setText("F");
        });
        JsonNode result = call("delete-header-footer", docx, Map.of());
        // One default header and one first-page footer give removedCount 2, and no header or
        // footer reference remains in the section properties.
        assertEquals(2, result.at("/data/removedCount").asInt());
        try (XWPFDocument doc = openOutput(result)) {
            assertTrue(doc.getHeaderList().isEmpty() && doc.getFooterList().isEmpty());
            assertFalse(doc.getDocument().getBody().getSectPr().xmlText().contains("Reference"));
        }
        // Both flags off is refused even when footer is given as the string false rather than a
        // boolean.
        assertTrue(message("delete-header-footer", docx, Map.of("header", false, "footer", "false")).startsWith("请"));
    }

    @Test
    void setContentStyle() throws Exception {
        byte[] docx = docx(doc -> {
            doc.createParagraph().setStyle("Heading1");
            doc.getParagraphs().get(0).createRun().setText("Title");
            doc.createParagraph().createRun().setText("Body");
            doc.createTable(1, 1).getRow(0).getCell(0).setText("Cell");
        });
        JsonNode result = call("set-content-style", docx,
                Map.of("fontFamily", "宋体", "fontSize", "14", "alignment", "justify", "firstLineIndent", 2));
        assertEquals(2, result.at("/data/paragraphCount").asInt());
        try (XWPFDocument doc = openOutput(result)) {
            XWPFParagraph body = doc.getParagraphs().get(1);
            XWPFRun run = body.getRuns().get(0);
            // fontSize 14 arrives as a string and is stored as 14.0 points, and justify maps to
            // BOTH. A first-line indent of 2 becomes 560 twips: 2 × 14 pt × 20 twips per point.
            assertEquals("宋体 14.0 BOTH 560", run.getFontFamily(XWPFRun.FontCharRange.eastAsia) + " "
                    + run.getFontSizeAsDouble() + " " + body.getAlignment() + " " + body.getIndentationFirstLine());
        }
        assertEquals("请至少设置一项样式", message("set-content-style", docx, Map.of()));
    }

    @Test
    void setPageStyle() throws Exception {
        JsonNode result = call("set-page-style", report(),
                Map.of("paperSize", "a5", "orientation", "landscape", "marginTop", 2));
        try (XWPFDocument doc = openOutput(result)) {
            CTSectPr section = doc.getDocument().getBody().getSectPr();
            // A5 is 8391 by 11906 twips upright, so landscape swaps them to 11906 wide by 8391
            // high. A top margin of 2 becomes 1134 twips, at about 567 twips per centimetre, and
            // the paper size is reported upper case.
            assertEquals("A5 11906x8391 landscape 1134", result.at("/data/paperSize").asText() + " "
                    + section.getPgSz().getW() + "x" + section.getPgSz().getH() + " " + section.getPgSz().getOrient()
                    + " " + section.getPgMar().getTop());
        }
        // A0 is not among the accepted paper sizes.
        assertTrue(message("set-page-style", report(), Map.of("paperSize", "A0")).startsWith("不支持的纸张大小"));
    }
}
