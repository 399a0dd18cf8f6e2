package com.syratra.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratra.ApiTestSupport;
import com.syratra.api.ApiApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationshipTypes;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRunTrackChange;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(classes = ApiApplication.class)
class WordTextJobsTest extends ApiTestSupport {

    @Test
    void replacesAcrossRunsByRulesAndByExcel() throws Exception {
        String id = upload("r.docx", docx(d -> {
            XWPFParagraph p = d.createParagraph();
            XWPFRun bold = p.createRun();
            bold.setBold(true);
            bold.setText("Hel");
            p.createRun().setText("lo wor");
            p.createRun().setText("ld 42");
            d.createTable().getRow(0).getCell(0).setText("Hello");
        }));
        JsonNode r = post("/api/word/modify-rules", Map.of("fileId", id, "config", Map.of("searchText", "world",
                "replaceText", "Earth", "rules", List.of(Map.of("searchText", "hello", "replaceText", "Hi",
                        "matchCase", false), Map.of("searchText", "\\d+", "replaceText", "N", "useRegex", "true")))));
        assertThat(r.at("/data/replacedCount").asInt()).isEqualTo(4);
        assertThat(r.at("/data/ruleCount").asInt()).isEqualTo(3);
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.getParagraphs().get(0).getText()).isEqualTo("Hi Earth N");
            assertThat(out.getParagraphs().get(0).getRuns().get(0).isBold()).isTrue();
            assertThat(out.getTables().get(0).getRow(0).getCell(0).getText()).isEqualTo("Hi");
        }
        assertThat(post("/api/word/modify-rules", Map.of("fileId", id, "config", Map.of("rules", List.of())))
                .at("/message").asText()).isEqualTo("请至少提供一条查找替换规则");

        r = post("/api/word/modify-excel", Map.of("fileId", id,
                "excelFileId", upload("rules.xlsx", xlsx(List.of("find", "replace"), List.of("Hello", "Bye")))));
        assertThat(r.at("/data/replacedCount").asInt()).isEqualTo(2);
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.getParagraphs().get(0).getText()).isEqualTo("Bye world 42");
        }
    }

    @Test
    void generatesOneDocumentPerRecordFromJsonOrExcel() throws Exception {
        String id = upload("t.docx", docx(d -> {
            XWPFParagraph p = d.createParagraph();
            p.createRun().setText("Dear {{na");
            p.createRun().setText("me}}, {{missing}}");
        }));
        JsonNode r = post("/api/word/generate-from-template",
                Map.of("templateFileId", id, "dataJson", "[{\"name\":\"Ann\"},{\"name\":\"Bob\"}]"));
        assertThat(r.at("/data/count").asInt()).isEqualTo(2);
        assertThat(r.at("/data/outputName").asText()).endsWith("_生成.zip");
        try (XWPFDocument out = read(Files.readAllBytes(output(r.at("/data/files/1/name").asText())))) {
            assertThat(out.getParagraphs().get(0).getText()).isEqualTo("Dear Bob, {{missing}}");
        }
        r = post("/api/word/generate-from-template", Map.of("templateFileId", id,
                "dataFileId", upload("d.xlsx", xlsx(List.of("name"), List.of("Ann"), List.of("Bob")))));
        assertThat(r.at("/data/files").size()).isEqualTo(2);
        assertThat(post("/api/word/generate-from-template", Map.of("templateFileId", id)).at("/message").asText())
                .isEqualTo("请提供填充数据");
    }

    @Test
    void deletesBlankParagraphsRepeatedPageBreaksAndExtraSpaces() throws Exception {
        JsonNode r = post("/api/word/delete-blank", Map.of("fileId", upload("b.docx", docx(d -> {
            d.createParagraph().createRun().setText("a");
            d.createParagraph();
            d.createParagraph().createRun().setText("b  \u3000c");
            d.createParagraph().createRun().addBreak(org.apache.poi.xwpf.usermodel.BreakType.PAGE);
            d.createParagraph();
            d.createParagraph().createRun().getCTR().addNewBr().setType(STBrType.PAGE);
        })), "config", Map.of("removeExtraSpaces", true)));
        assertThat(r.at("/data/removedCount").asInt()).isEqualTo(4);
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.getParagraphs()).extracting(XWPFParagraph::getText).containsExactly("a", "b c", "\n");
        }
    }

    @Test
    void deletesComments() throws Exception {
        JsonNode r = post("/api/word/delete-comments", Map.of("fileId", upload("c.docx", docx(d -> {
            d.createComments().createComment(BigInteger.ONE).createParagraph().createRun().setText("note");
            XWPFParagraph p = d.createParagraph();
            p.getCTP().addNewCommentRangeStart().setId(BigInteger.ONE);
            p.createRun().setText("text");
            p.getCTP().addNewCommentRangeEnd().setId(BigInteger.ONE);
            p.createRun().getCTR().addNewCommentReference().setId(BigInteger.ONE);
        }))));
        assertThat(r.at("/data/removedCount").asInt()).isEqualTo(1);
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.getComments()).isEmpty();
            assertThat(out.getDocument().xmlText()).doesNotContain("comment");
            assertThat(out.getParagraphs().get(0).getRuns()).hasSize(1);
        }
    }

    @Test
    void removesHyperlinksAndHyperlinkFields() throws Exception {
        JsonNode r = post("/api/word/remove-links", Map.of("fileId", upload("l.docx", docx(d -> {
            XWPFParagraph p = d.createParagraph();
            p.createHyperlinkRun("https://example.com").setText("site ");
            field(p.getCTP(), " HYPERLINK \"https://example.com\" ", "click");
        }))));
        assertThat(r.at("/data/removedCount").asInt()).isEqualTo(2);
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.getParagraphs().get(0).getText()).isEqualTo("site click");
            assertThat(out.getDocument().xmlText()).doesNotContain("hyperlink", "fldChar", "instrText");
        }
    }

    @Test
    void unlinksDeletesOrUpdatesFields() throws Exception {
        String id = upload("f.docx", docx(d -> {
            CTP p = d.createParagraph().getCTP();
            field(p, " PAGE ", "1");
            var simple = p.addNewFldSimple();
            simple.setInstr(" DATE ");
            simple.addNewR().addNewT().setStringValue("today");
        }));
        JsonNode r = post("/api/word/manage-fields", Map.of("fileId", id));
        assertThat(r.at("/data/fieldCount").asInt()).isEqualTo(2);
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.getParagraphs().get(0).getText()).isEqualTo("1today");
            assertThat(out.getDocument().xmlText()).doesNotContain("fldChar", "fldSimple", "PAGE");
        }
        r = post("/api/word/manage-fields", Map.of("fileId", id, "config", Map.of("action", "delete")));
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.getParagraphs().get(0).getText()).isEmpty();
        }
        r = post("/api/word/manage-fields", Map.of("fileId", id, "config", Map.of("action", "update")));
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.isEnforcedUpdateFields()).isTrue();
            assertThat(out.getDocument().xmlText()).contains("fldChar", "fldSimple");
        }
        assertThat(post("/api/word/manage-fields", Map.of("fileId", id, "config", Map.of("action", "x")))
                .at("/message").asText()).startsWith("不支持的域处理方式");
    }

    @Test
    void acceptsOrRejectsRevisions() throws Exception {
        String id = upload("v.docx", docx(d -> {
            CTP p = d.createParagraph().getCTP();
            p.addNewR().addNewT().setStringValue("keep");
            CTRunTrackChange ins = p.addNewIns();
            ins.setId(BigInteger.ONE);
            ins.setAuthor("a");
            ins.addNewR().addNewT().setStringValue("new");
            CTRunTrackChange del = p.addNewDel();
            del.setId(BigInteger.TWO);
            del.setAuthor("a");
            del.addNewR().addNewDelText().setStringValue("old");
            CTR bold = p.addNewR();
            CTRPr pr = bold.addNewRPr();
            pr.addNewB();
            pr.addNewRPrChange().addNewRPr();
            bold.addNewT().setStringValue("B");
            d.setTrackRevisions(true);
        }));
        for (String action : List.of("accept", "reject")) {
            JsonNode r = post("/api/word/manage-revisions", Map.of("fileId", id, "config", Map.of("action", action)));
            assertThat(r.at("/data/revisionCount").asInt()).isEqualTo(3);
            try (XWPFDocument out = openOutput(r)) {
                XWPFParagraph p = out.getParagraphs().get(0);
                assertThat(p.getText()).isEqualTo(action.equals("accept") ? "keepnewB" : "keepoldB");
                assertThat(p.getRuns().get(p.getRuns().size() - 1).isBold()).isEqualTo(action.equals("accept"));
                assertThat(out.isTrackRevisions()).isFalse();
                assertThat(out.getDocument().xmlText()).doesNotContain("w:ins", "w:del", "Change");
            }
        }
    }

    @Test
    void deletesMacrosIntoDocx() throws Exception {
        ByteArrayOutputStream docm = new ByteArrayOutputStream();
        try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(docx(d -> d.createParagraph())))) {
            PackagePart main = pkg.getPartsByRelationshipType(PackageRelationshipTypes.CORE_DOCUMENT).get(0);
            PackagePartName name = PackagingURIHelper.createPartName("/word/vbaProject.bin");
            try (OutputStream o = pkg.createPart(name, "application/vnd.ms-office.vbaProject").getOutputStream()) {
                o.write(new byte[]{1, 2, 3});
            }
            main.addRelationship(name, TargetMode.INTERNAL,
                    "http://schemas.microsoft.com/office/2006/relationships/vbaProject");
            pkg.replaceContentType(main.getContentType(), "application/vnd.ms-word.document.macroEnabled.main+xml");
            pkg.save(docm);
        }
        JsonNode r = post("/api/word/delete-macros", Map.of("fileId", upload("m.docm", docm.toByteArray())));
        assertThat(r.at("/data/removedCount").asInt()).isEqualTo(1);
        try (ZipFile zip = new ZipFile(output(r.at("/data/outputName").asText()).toFile())) {
            assertThat(zip.stream().map(Object::toString)).noneMatch(n -> n.contains("vbaProject"));
            assertThat(new String(zip.getInputStream(zip.getEntry("[Content_Types].xml")).readAllBytes()))
                    .contains("wordprocessingml.document.main+xml").doesNotContain("macroEnabled");
        }
    }

    @Test
    void clearsAndModifiesMetadata() throws Exception {
        String id = upload("p.docx", docx(d -> {
            d.getProperties().getCoreProperties().setTitle("T");
            d.getProperties().getCoreProperties().setCreator("C");
            d.getProperties().getExtendedProperties().getUnderlyingProperties().setCompany("Co");
            d.getProperties().getCustomProperties().addProperty("k", "v");
        }));
        JsonNode r = post("/api/word/clear-metadata", Map.of("fileId", id));
        assertThat(r.at("/data/clearedFields").toString()).contains("title", "creator", "company", "k");
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.getProperties().getCoreProperties().getTitle()).isNull();
            assertThat(out.getProperties().getExtendedProperties().getCompany()).isNull();
            assertThat(out.getProperties().getCustomProperties().contains("k")).isFalse();
        }
        r = post("/api/word/modify-metadata", Map.of("fileId", id, "config", Map.of("title", "New", "author", "")));
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.getProperties().getCoreProperties().getTitle()).isEqualTo("New");
            assertThat(out.getProperties().getCoreProperties().getCreator()).isNull();
        }
        assertThat(post("/api/word/modify-metadata", Map.of("fileId", id)).at("/message").asText())
                .isEqualTo("请至少填写一项元数据");
    }

    @Test
    void setsThenRemovesEditAndOpenProtection() throws Exception {
        String id = upload("s.docx", docx(d -> d.createParagraph().createRun().setText("secret")));
        JsonNode r = post("/api/word/manage-protection", Map.of("fileId", id, "protectionType", "edit",
                "password", "pw", "editRestriction", "comments"));
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.isEnforcedCommentsProtection()).isTrue();
        }
        String edited = upload("e.docx", Files.readAllBytes(output(r.at("/data/outputName").asText())));
        assertThat(post("/api/word/manage-protection", Map.of("fileId", edited, "action", "remove", "password", "x"))
                .at("/message").asText()).isEqualTo("密码错误，无法解除保护");
        r = post("/api/word/manage-protection", Map.of("fileId", edited, "action", "remove", "password", "pw"));
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.isEnforcedProtection()).isFalse();
        }

        r = post("/api/word/manage-protection", Map.of("fileId", id, "protectionType", "open", "password", "pw"));
        byte[] encrypted = Files.readAllBytes(output(r.at("/data/outputName").asText()));
        assertThat(FileMagic.valueOf(encrypted)).isEqualTo(FileMagic.OLE2);
        r = post("/api/word/manage-protection",
                Map.of("fileId", upload("o.docx", encrypted), "action", "remove", "password", "pw"));
        try (XWPFDocument out = openOutput(r)) {
            assertThat(out.getParagraphs().get(0).getText()).isEqualTo("secret");
        }
    }

    /** 复杂域：begin、域代码、separate、结果、end 各占一个 run */
    private static void field(CTP p, String instruction, String result) {
        p.addNewR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
        p.addNewR().addNewInstrText().setStringValue(instruction);
        p.addNewR().addNewFldChar().setFldCharType(STFldCharType.SEPARATE);
        p.addNewR().addNewT().setStringValue(result);
        p.addNewR().addNewFldChar().setFldCharType(STFldCharType.END);
    }

    @SafeVarargs
    private static byte[] xlsx(List<String>... rows) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            var sheet = workbook.createSheet();
            for (int r = 0; r < rows.length; r++) {
                var row = sheet.createRow(r);
                for (int c = 0; c < rows[r].size(); c++) {
                    row.createCell(c).setCellValue(rows[r].get(c));
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }
}
