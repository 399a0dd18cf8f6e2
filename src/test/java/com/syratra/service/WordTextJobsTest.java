/*
 * Checks the text, cleanup and document-level endpoints for .docx files: replacement by rules,
 * spreadsheet or template, blank removal, comments, links and fields, tracked revisions, macros,
 * metadata and protection. Each test builds a small document in code and uploads it. It then posts
 * jobs against the same uploaded id, so each job starts from the unmodified fixture, and reads
 * results back through openOutput. The helpers text and xml reduce an output to its first body
 * paragraph's text, or to the body XML plus the first footnote.
 */
package com.syratra.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratra.ApiTestSupport;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;

import static org.assertj.core.api.Assertions.assertThat;

class WordTextJobsTest extends ApiTestSupport {

    @Test
    void replacesAcrossRunsByRulesExcelAndTemplate() throws Exception {
        // "Hello" and "{{name}}" are each split across runs, and only the first run is bold, so
        // matches must span run boundaries.
        String id = upload("r.docx", docx(d -> {
            XWPFParagraph p = d.createParagraph();
            XWPFRun bold = p.createRun();
            bold.setBold(true);
            bold.setText("Hel");
            p.createRun().setText("lo {{na");
            p.createRun().setText("me}} 42");
        }));
        // The top-level searchText and replaceText pair uses a regex and counts as a rule next to
        // the list, giving ruleCount 2. The listed rule matches "hello" against "Hello" because
        // case is ignored.
        JsonNode r = post("/api/word/modify-rules", Map.of("fileId", id, "config", Map.of("searchText", "\\d+",
                "replaceText", "N", "useRegex", "true", "rules", List.of(Map.of("searchText", "hello",
                        "replaceText", "Hi", "matchCase", false)))));
        assertThat(r.at("/data/ruleCount").asInt()).isEqualTo(2);
        try (XWPFDocument out = openOutput(r)) {
            // "Hel" plus "lo" becomes "Hi" and 42 becomes N, while the placeholder is left as it
            // is.
            assertThat(out.getParagraphs().get(0).getText()).isEqualTo("Hi {{name}} N");
            // The replacement lands in the first run, which keeps its bold formatting.
            assertThat(out.getParagraphs().get(0).getRuns().get(0).isBold()).isTrue();
        }
        assertThat(post("/api/word/modify-rules", Map.of("fileId", id, "config", Map.of("rules", List.of())))
                .at("/message").asText()).isEqualTo("请至少提供一条查找替换规则");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            // Only row 1 is created, with the search text in column 0 and its replacement in
            // column 1. Row 0 is absent.
            var row = workbook.createSheet().createRow(1);
            row.createCell(0).setCellValue("Hello");
            row.createCell(1).setCellValue("Bye");
            workbook.write(xlsx);
        }
        r = post("/api/word/modify-excel", Map.of("fileId", id, "excelFileId", upload("x.xlsx", xlsx.toByteArray())));
        // This job runs on the original upload, so the earlier regex rule does not apply and 42
        // stays.
        assertThat(text(r)).isEqualTo("Bye {{name}} 42");

        // Each object in the data array produces one file, and "{{name}}" is filled even though it
        // spans two runs.
        r = post("/api/word/generate-from-template", Map.of("templateFileId", id, "dataJson", "[{\"name\":\"A\"},"
                + "{\"name\":\"B\"}]"));
        // Entry 1 is the file for the second record, so the placeholder becomes B.
        try (XWPFDocument out = read(Files.readAllBytes(output(r.at("/data/files/1/name").asText())))) {
            assertThat(out.getParagraphs().get(0).getText()).isEqualTo("Hello B 42");
        }
        assertThat(post("/api/word/generate-from-template", Map.of("templateFileId", id)).at("/message").asText())
                .isEqualTo("请提供填充数据");
    }

    @Test
    void deletesBlankParagraphsRepeatedPageBreaksAndExtraSpaces() throws Exception {
        // In body order: text with two spaces and an ideographic space, an empty paragraph, a
        // table, two break-only paragraphs, a break followed by c, another lone break, a
        // symbol-only paragraph and a math-only paragraph.
        JsonNode r = post("/api/word/delete-blank", Map.of("fileId", upload("b.docx", docx(d -> {
            d.createParagraph().createRun().setText("a  \u3000b");
            d.createParagraph();
            d.createTable();
            d.createParagraph().createRun().addBreak(BreakType.PAGE);
            d.createParagraph().createRun().addBreak(BreakType.PAGE);
            XWPFRun run = d.createParagraph().createRun();
            run.addBreak(BreakType.PAGE);
            run.setText("c");
            d.createParagraph().createRun().addBreak(BreakType.PAGE);
            d.createParagraph().createRun().getCTR().addNewSym();
            d.createParagraph().getCTP().addNewOMath();
        })), "config", Map.of("removeExtraSpaces", true)));
        // Three removals are expected in total.
        assertThat(r.at("/data/removedCount").asInt()).isEqualTo(3);
        try (XWPFDocument out = openOutput(r)) {
            // The spaces collapse to one, and the empty paragraph and one of the two adjacent
            // break-only paragraphs are removed. The lone break after the c paragraph stays, and
            // so do the symbol and math paragraphs, although their text is empty.
            assertThat(out.getParagraphs()).extracting(XWPFParagraph::getText)
                    .containsExactly("a b", "\n", "\nc", "\n", "", "");
            // The empty paragraph inside the table cell is kept, since a cell must hold at least
            // one paragraph.
            assertThat(out.getTables().get(0).getRow(0).getCell(0).getParagraphs()).hasSize(1);
        }
    }

    @Test
    void removesCommentsHyperlinksAndFields() throws Exception {
        String id = upload("c.docx", docx(d -> {
            // Comment 1 wraps the body hyperlink and is referenced again from a hyperlink run in a
            // footnote, so removal must reach footnotes too.
            d.createComments().createComment(BigInteger.ONE).createParagraph().createRun().setText("note");
            XWPFParagraph p = d.createParagraph();
            p.getCTP().addNewCommentRangeStart().setId(BigInteger.ONE);
            p.createHyperlinkRun("https://example.com").setText("site ");
            p.getCTP().addNewCommentRangeEnd().setId(BigInteger.ONE);
            p.createRun().getCTR().addNewCommentReference().setId(BigInteger.ONE);
            // Besides the hyperlink run, the paragraph holds a HYPERLINK complex field, a PAGE
            // complex field and a simple DATE field.
            field(p.getCTP(), " HYPERLINK \"https://example.com\" ", "click ");
            field(p.getCTP(), " PAGE ", "1");
            p.getCTP().addNewFldSimple().setInstr(" DATE ");
            p.getCTP().getFldSimpleArray(0).addNewR().addNewT().setStringValue("today");
            p = d.createFootnote().createParagraph();
            p.createHyperlinkRun("https://example.com").getCTR().addNewCommentReference().setId(BigInteger.ONE);
        }));
        JsonNode r = post("/api/word/delete-comments", Map.of("fileId", id));
        assertThat(r.at("/data/removedCount").asInt()).isEqualTo(1);
        // No comment markup may remain in either the body or the footnote.
        assertThat(xml(r)).doesNotContain("comment");
        r = post("/api/word/remove-links", Map.of("fileId", id));
        // The three links are the body hyperlink run, the HYPERLINK field and the footnote
        // hyperlink. PAGE and DATE are not links and remain.
        assertThat(r.at("/data/removedCount").asInt()).isEqualTo(3);
        assertThat(xml(r)).doesNotContain("hyperlink", "HYPERLINK").contains("PAGE", "DATE");

        r = post("/api/word/manage-fields", Map.of("fileId", id));
        // This job also runs on the original upload, so all three fields are present again.
        assertThat(r.at("/data/fieldCount").asInt()).isEqualTo(3);
        // By default each field is replaced by its displayed result: "click ", "1" and "today"
        // follow the plain "site ".
        assertThat(text(r)).isEqualTo("site click 1today");
        assertThat(xml(r)).doesNotContain("fldChar", "fldSimple");
        r = post("/api/word/manage-fields", Map.of("fileId", id, "config", Map.of("action", "delete")));
        // Deleting fields removes their results too, leaving only the hyperlink run's text.
        assertThat(text(r)).isEqualTo("site ");
        r = post("/api/word/manage-fields", Map.of("fileId", id, "config", Map.of("action", "update")));
        try (XWPFDocument out = openOutput(r)) {
            // The update action is checked only through the document's enforced update-fields
            // setting.
            assertThat(out.isEnforcedUpdateFields()).isTrue();
        }
        assertThat(post("/api/word/manage-fields", Map.of("fileId", id, "config", Map.of("action", "x")))
                .at("/message").asText()).startsWith("不支持的域处理方式");
    }

    @Test
    void acceptsOrRejectsRevisions() throws Exception {
        String id = upload("v.docx", docx(d -> {
            CTP p = d.createParagraph().getCTP();
            // Four revisions are built: an insertion, a deletion, a formatting change whose
            // earlier properties are empty, and an insertion in a footnote. Tracking is switched
            // on too.
            p.addNewIns().addNewR().addNewT().setStringValue("new");
            p.addNewDel().addNewR().addNewDelText().setStringValue("old");
            CTR bold = p.addNewR();
            bold.addNewRPr().addNewB();
            bold.getRPr().addNewRPrChange().addNewRPr();
            bold.addNewT().setStringValue("B");
            d.createFootnote().createParagraph().getCTP().addNewIns().addNewR().addNewT().setStringValue("n");
            d.setTrackRevisions(true);
        }));
        for (String action : List.of("accept", "reject")) {
            JsonNode r = post("/api/word/manage-revisions", Map.of("fileId", id, "config", Map.of("action", action)));
            assertThat(r.at("/data/revisionCount").asInt()).isEqualTo(4);
            try (XWPFDocument out = openOutput(r)) {
                XWPFParagraph p = out.getParagraphs().get(0);
                assertThat(p.getText()).isEqualTo(action.equals("accept") ? "newB" : "oldB");
                // The last run is B. Accepting keeps it bold, while rejecting restores the empty
                // earlier properties and so drops the bold.
                assertThat(p.getRuns().get(p.getRuns().size() - 1).isBold()).isEqualTo(action.equals("accept"));
                assertThat(out.isTrackRevisions()).isFalse();
            }
        }
    }

    @Test
    void deletesMacrosIntoDocx() throws Exception {
        // An empty vbaProject part is added and linked from the main part, and the main part's
        // content type is switched to the macro-enabled one.
        byte[] docm = docx(d -> {
            PackagePartName name = PackagingURIHelper.createPartName("/word/vbaProject.bin");
            d.getPackage().createPart(name, "application/vnd.ms-office.vbaProject").getOutputStream().close();
            d.getPackagePart().addRelationship(name, TargetMode.INTERNAL,
                    "http://schemas.microsoft.com/office/2006/relationships/vbaProject");
            d.getPackage().replaceContentType(d.getPackagePart().getContentType(),
                    "application/vnd.ms-word.document.macroEnabled.main+xml");
        });
        JsonNode r = post("/api/word/delete-macros", Map.of("fileId", upload("m.docm", docm)));
        assertThat(r.at("/data/removedCount").asInt()).isEqualTo(1);
        try (ZipFile zip = new ZipFile(output(r.at("/data/outputName").asText()).toFile())) {
            assertThat(zip.getEntry("word/vbaProject.bin")).isNull();
            // The main part's content type must no longer be macro-enabled, so the result is an
            // ordinary .docx.
            assertThat(new String(zip.getInputStream(zip.getEntry("[Content_Types].xml")).readAllBytes()))
                    .doesNotContain("macroEnabled");
        }
    }

    @Test
    void clearsAndModifiesMetadata() throws Exception {
        String id = upload("p.docx", docx(d -> {
            d.getProperties().getCoreProperties().setTitle("T");
            d.getProperties().getExtendedProperties().getUnderlyingProperties().setCompany("Co");
            d.getProperties().getCustomProperties().addProperty("k", "v");
        }));
        JsonNode r = post("/api/word/clear-metadata", Map.of("fileId", id));
        // The cleared names come back in a fixed order, and creator is listed even though this
        // fixture never sets it.
        assertThat(r.at("/data/clearedFields").toString()).isEqualTo("[\"title\",\"creator\",\"company\",\"k\"]");
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.getProperties().getCoreProperties().getTitle()).isNull();
            assertThat(out.getProperties().getCustomProperties().contains("k")).isFalse();
        }
        // This runs on the original upload, and the author value is expected in the core creator
        // property.
        r = post("/api/word/modify-metadata", Map.of("fileId", id, "config", Map.of("author", "Me")));
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.getProperties().getCoreProperties().getCreator()).isEqualTo("Me");
        }
        assertThat(post("/api/word/modify-metadata", Map.of("fileId", id)).at("/message").asText())
                .isEqualTo("请至少填写一项元数据");
    }

    @Test
    void setsThenRemovesEditAndOpenProtection() throws Exception {
        String id = upload("s.docx", docx(d -> d.createParagraph().createRun().setText("secret")));
        // With no action or protectionType, the job adds edit protection under the given password.
        JsonNode r = post("/api/word/manage-protection", Map.of("fileId", id, "password", "pw"));
        String edit = upload("e.docx", Files.readAllBytes(output(r.at("/data/outputName").asText())));
        assertThat(post("/api/word/manage-protection", Map.of("fileId", edit, "action", "remove", "password", "x"))
                .at("/message").asText()).isEqualTo("密码错误，无法解除保护");
        r = post("/api/word/manage-protection", Map.of("fileId", edit, "action", "remove", "password", "pw"));
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.isEnforcedProtection()).isFalse();
        }

        r = post("/api/word/manage-protection", Map.of("fileId", id, "protectionType", "open", "password", "pw"));
        byte[] encrypted = Files.readAllBytes(output(r.at("/data/outputName").asText()));
        // Open protection encrypts the package, and an encrypted OOXML file is stored in an OLE2
        // container rather than a zip.
        assertThat(FileMagic.valueOf(encrypted)).isEqualTo(FileMagic.OLE2);
        r = post("/api/word/manage-protection",
                Map.of("fileId", upload("o.docx", encrypted), "action", "remove", "password", "pw"));
        // Removing open protection with the right password decrypts the file so its text can be
        // read again.
        assertThat(text(r)).isEqualTo("secret");
    }

    /**
     * A complex field is made of begin, instruction, separate, displayed result and end, each in
     * its own run appended to the paragraph.
     */
    private static void field(CTP p, String instruction, String result) {
        p.addNewR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
        p.addNewR().addNewInstrText().setStringValue(instruction);
        p.addNewR().addNewFldChar().setFldCharType(STFldCharType.SEPARATE);
        p.addNewR().addNewT().setStringValue(result);
        p.addNewR().addNewFldChar().setFldCharType(STFldCharType.END);
    }

    private static String text(JsonNode result) throws Exception {
        try (XWPFDocument out = openOutput(result)) {
            return out.getParagraphs().get(0).getText();
        }
    }

    /**
     * The first footnote's XML is appended because the comment and link tests also put content in
     * a footnote.
     */
    private static String xml(JsonNode result) throws Exception {
        try (XWPFDocument out = openOutput(result)) {
            return out.getDocument().xmlText() + out.getFootnotes().get(0).getCTFtnEdn();
        }
    }
}
