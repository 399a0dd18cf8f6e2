package com.syratra.service;

import com.syratra.common.exception.BusinessException;
import com.syratra.common.result.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.LineSpacingRule;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtrRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.springframework.util.FileSystemUtils;

/**
 * 格式转换、内容提取、页眉页脚与样式类操作
 */
final class WordConversionJobs {

    /** 纸张纵向宽、高（毫米） */
    private static final Map<String, double[]> PAPER_SIZES = Map.of("A3", new double[]{297, 420},
            "A4", new double[]{210, 297}, "A5", new double[]{148, 210}, "B5", new double[]{182, 257},
            "Letter", new double[]{215.9, 279.4}, "Legal", new double[]{215.9, 355.6});
    private static final Map<String, BiConsumer<CTPageMar, Object>> MARGINS = Map.of("marginTop", CTPageMar::setTop,
            "marginBottom", CTPageMar::setBottom, "marginLeft", CTPageMar::setLeft, "marginRight", CTPageMar::setRight);

    private final WordService service;

    WordConversionJobs(WordService service) {
        this.service = service;
    }

    Result<Map<String, Object>> convert(String fileId, String targetFormat, Map<String, Object> config) {
        return service.run("CONVERT_FORMAT", "格式转换", fileId, () -> {
            String format = String.valueOf(targetFormat).trim().toLowerCase(Locale.ROOT);
            if (!format.matches("pdf|docx|doc|odt|rtf|txt|html")) {
                throw new BusinessException("不支持的目标格式: " + targetFormat);
            }
            File input = service.load(fileId);
            File output = service.outputFile(input, "转换", "." + format);
            Files.write(output.toPath(), office(input, format));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("targetFormat", format);
            WordService.putOutput(data, output);
            return data;
        });
    }

    Result<Map<String, Object>> convertToPdf(String fileId) {
        return convert(fileId, "pdf", null);
    }

    Result<Map<String, Object>> convertToImage(String fileId, Map<String, Object> config) {
        return service.run("CONVERT_TO_IMAGE", "转换为图片", fileId, () -> {
            String format = WordService.str(config, "format", "png").trim().toLowerCase(Locale.ROOT);
            if (!format.matches("png|jpg")) {
                throw new BusinessException("图片格式仅支持 png 或 jpg，当前值: " + format);
            }
            int dpi = WordService.integer(config, "dpi", 150);
            if (dpi < 1) {
                throw new BusinessException("参数 dpi 必须大于0");
            }
            File input = service.load(fileId);
            try (PDDocument document = Loader.loadPDF(office(input, "pdf"))) {
                PDFRenderer renderer = new PDFRenderer(document);
                List<File> outputs = new ArrayList<>();
                int pageCount = document.getNumberOfPages();
                Object pages = WordService.value(config, "pages");
                for (int page : new LinkedHashSet<>(pages == null || String.valueOf(pages).isBlank()
                        ? IntStream.rangeClosed(1, pageCount).boxed().toList()
                        : WordPageJobs.pageList(pages, pageCount, "pages"))) {
                    File output = service.outputFile(input, "第" + page + "页", "." + format);
                    ImageIO.write(renderer.renderImageWithDPI(page - 1, dpi, ImageType.RGB), format, output);
                    outputs.add(output);
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("pageCount", pageCount);
                data.put("count", outputs.size());
                service.putArchive(data, input, "图片", outputs);
                return data;
            }
        });
    }

    Result<Map<String, Object>> extractContent(String fileId, Map<String, Object> config) {
        return service.run("EXTRACT_CONTENT", "提取内容", fileId, () -> {
            String type = WordService.str(config, "type", "text").trim().toLowerCase(Locale.ROOT);
            if (!type.matches("text|tables")) {
                throw new BusinessException("不支持的提取类型: " + type + "，可选 text 或 tables");
            }
            File input = service.load(fileId);
            Map<String, Object> data = new LinkedHashMap<>();
            try (XWPFDocument document = WordService.openDocx(input)) {
                if (type.equals("text")) {
                    StringBuilder text = new StringBuilder();
                    for (IBodyElement element : document.getBodyElements()) {
                        if (element instanceof XWPFParagraph paragraph) {
                            text.append(paragraph.getText()).append('\n');
                        } else if (element instanceof XWPFTable table) {
                            text.append(table.getText());
                        } else if (element instanceof XWPFSDT sdt) {
                            text.append(sdt.getContent().getText()).append('\n');
                        }
                    }
                    File output = service.outputFile(input, "内容", ".txt");
                    Files.writeString(output.toPath(), text, StandardCharsets.UTF_8);
                    data.put("preview", text.substring(0, Math.min(300, text.length())));
                    WordService.putOutput(data, output);
                } else {
                    List<XWPFTable> tables = document.getTables();
                    if (tables.isEmpty()) {
                        throw new BusinessException("文档中没有表格");
                    }
                    File output = service.outputFile(input, "表格", ".xlsx");
                    try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(output)) {
                        for (XWPFTable table : tables) {
                            XSSFSheet sheet = workbook.createSheet("表格" + (workbook.getNumberOfSheets() + 1));
                            for (XWPFTableRow source : table.getRows()) {
                                XSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
                                List<XWPFTableCell> cells = source.getTableCells();
                                for (int c = 0; c < cells.size(); c++) {
                                    row.createCell(c).setCellValue(String.join("\n",
                                            cells.get(c).getParagraphs().stream().map(XWPFParagraph::getText).toList()));
                                }
                            }
                        }
                        workbook.write(out);
                    }
                    data.put("tableCount", tables.size());
                    WordService.putOutput(data, output);
                }
            }
            return data;
        });
    }

    Result<Map<String, Object>> setHeaderFooter(String fileId, Map<String, Object> config) {
        return service.editDocx("SET_HEADER_FOOTER", "设置页眉页脚", "页眉页脚", fileId, (document, data) -> {
            String header = WordService.str(config, "headerText", "");
            String footer = WordService.str(config, "footerText", "");
            boolean pageNumber = WordService.bool(config, "pageNumber", false);
            if (header.isBlank() && footer.isBlank() && !pageNumber) {
                throw new BusinessException("请填写页眉或页脚内容");
            }
            ParagraphAlignment alignment = alignment(WordService.str(config, "alignment", "center"));
            if (!header.isBlank()) {
                replace(document, true, header, alignment, false);
            }
            if (!footer.isBlank() || pageNumber) {
                replace(document, false, footer, alignment, pageNumber);
            }
        });
    }

    Result<Map<String, Object>> deleteHeaderFooter(String fileId, Map<String, Object> config) {
        return service.run("DELETE_HEADER_FOOTER", "删除页眉页脚", fileId, () -> {
            boolean header = WordService.bool(config, "header", true);
            boolean footer = WordService.bool(config, "footer", true);
            if (!header && !footer) {
                throw new BusinessException("请至少选择删除页眉或页脚");
            }
            File input = service.load(fileId);
            if (!input.getName().toLowerCase(Locale.ROOT).endsWith(".docx")) {
                throw new BusinessException(WordService.DOCX_ONLY);
            }
            try (InputStream in = new FileInputStream(input); PartDocument document = new PartDocument(in)) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("removedCount", document.removeHeadersFooters(header, footer));
                service.saveDocx(document, input, "删除页眉页脚", data);
                return data;
            }
        });
    }

    Result<Map<String, Object>> setContentStyle(String fileId, Map<String, Object> config) {
        return service.editDocx("SET_CONTENT_STYLE", "设置内容样式", "内容样式", fileId, (document, data) -> {
            String font = present(config, "fontFamily") ? WordService.str(config, "fontFamily", null) : null;
            Double size = amount(config, "fontSize", true);
            Double lineSpacing = amount(config, "lineSpacing", true);
            Double indent = amount(config, "firstLineIndent", false);
            Double before = amount(config, "spaceBefore", false);
            Double after = amount(config, "spaceAfter", false);
            ParagraphAlignment alignment = present(config, "alignment")
                    ? alignment(WordService.str(config, "alignment", null)) : null;
            if (Stream.of(font, size, lineSpacing, indent, before, after, alignment).allMatch(Objects::isNull)) {
                throw new BusinessException("请至少设置一项样式");
            }
            boolean headings = WordService.bool(config, "includeHeadings", false);
            int count = 0;
            for (XWPFParagraph paragraph : paragraphs(document.getBodyElements(), new ArrayList<>())) {
                if (!headings && isHeading(document, paragraph)) {
                    continue;
                }
                for (XWPFRun run : paragraph.getRuns()) {
                    if (font != null) {
                        Arrays.stream(XWPFRun.FontCharRange.values()).forEach(range -> run.setFontFamily(font, range));
                    }
                    if (size != null) {
                        run.setFontSize(size);
                    }
                }
                if (lineSpacing != null) {
                    paragraph.setSpacingBetween(lineSpacing, LineSpacingRule.AUTO);
                }
                if (alignment != null) {
                    paragraph.setAlignment(alignment);
                }
                if (indent != null) {
                    // 字符数 × 字号（未设字号时取首个文字块的字号，默认 10.5 磅）
                    Double runSize = paragraph.getRuns().isEmpty() ? null : paragraph.getRuns().get(0).getFontSizeAsDouble();
                    paragraph.setIndentationFirstLine(twips(indent * (size != null ? size : runSize != null ? runSize : 10.5)));
                }
                if (before != null) {
                    paragraph.setSpacingBefore(twips(before));
                }
                if (after != null) {
                    paragraph.setSpacingAfter(twips(after));
                }
                count++;
            }
            data.put("paragraphCount", count);
        });
    }

    Result<Map<String, Object>> setPageStyle(String fileId, Map<String, Object> config) {
        return service.editDocx("SET_PAGE_STYLE", "页面设置", "页面设置", fileId, (document, data) -> {
            String paper = WordService.str(config, "paperSize", "A4").trim();
            String name = PAPER_SIZES.keySet().stream().filter(paper::equalsIgnoreCase).findFirst().orElseThrow(() ->
                    new BusinessException("不支持的纸张大小: " + paper + "，可选 A3、A4、A5、B5、Letter、Legal"));
            String orientation = WordService.str(config, "orientation", "portrait").trim().toLowerCase(Locale.ROOT);
            if (!orientation.matches("portrait|landscape")) {
                throw new BusinessException("不支持的纸张方向: " + orientation + "，可选 portrait 或 landscape");
            }
            boolean landscape = orientation.equals("landscape");
            double[] size = PAPER_SIZES.get(name);
            Map<String, Double> margins = new HashMap<>();
            for (String key : MARGINS.keySet()) {
                margins.put(key, amount(config, key, false));
            }
            for (CTSectPr section : WordService.sections(document)) {
                CTPageSz page = section.isSetPgSz() ? section.getPgSz() : section.addNewPgSz();
                page.setW(twips(size[landscape ? 1 : 0], 25.4));
                page.setH(twips(size[landscape ? 0 : 1], 25.4));
                page.setOrient(landscape ? STPageOrientation.LANDSCAPE : STPageOrientation.PORTRAIT);
                CTPageMar margin = section.isSetPgMar() ? section.getPgMar() : section.addNewPgMar();
                margins.forEach((key, cm) -> {
                    if (cm != null) {
                        MARGINS.get(key).accept(margin, twips(cm, 2.54));
                    }
                });
            }
            data.put("paperSize", name);
            data.put("orientation", orientation);
        });
    }

    /** 用 LibreOffice 把 input 转为 format，返回结果内容；每次调用使用独立的临时配置目录和输出目录 */
    private byte[] office(File input, String format) throws Exception {
        String name = input.getName();
        if (!name.toLowerCase(Locale.ROOT).matches(".*\\.(doc|docx|odt|rtf|txt)")) {
            throw new BusinessException("仅支持DOC、DOCX、ODT、RTF、TXT格式的文档");
        }
        Path profile = Files.createTempDirectory("office-profile");
        Path outDir = Files.createTempDirectory("office-out");
        try {
            Process process;
            try {
                process = new ProcessBuilder(service.officeCommand, "--headless",
                        "-env:UserInstallation=" + profile.toUri(), "--convert-to",
                        format.equals("html") ? "html:HTML (StarWriter):EmbedImages" : format,
                        "--outdir", outDir.toString(), input.getAbsolutePath())
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            } catch (IOException e) {
                throw new BusinessException("未找到 LibreOffice 程序（" + service.officeCommand + "），请先安装 LibreOffice");
            }
            if (!process.waitFor(service.officeTimeoutSeconds, TimeUnit.SECONDS)) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
                throw new BusinessException("文档转换超时，请稍后重试");
            }
            Path result = outDir.resolve(name.substring(0, name.lastIndexOf('.')) + "." + format);
            if (!Files.isRegularFile(result)) {
                throw new BusinessException("LibreOffice 未能生成 " + format.toUpperCase(Locale.ROOT)
                        + " 文件，请确认文件可正常打开后重试");
            }
            return Files.readAllBytes(result);
        } finally {
            FileSystemUtils.deleteRecursively(profile.toFile());
            FileSystemUtils.deleteRecursively(outDir.toFile());
        }
    }

    /** 各节默认页眉（或页脚）的内容换成 text；没有的节引用末节那一个 */
    private static void replace(XWPFDocument document, boolean header, String text, ParagraphAlignment alignment,
                                boolean pageNumber) {
        XWPFHeaderFooter shared = header ? document.createHeader(HeaderFooterType.DEFAULT)
                : document.createFooter(HeaderFooterType.DEFAULT);
        Set<XWPFHeaderFooter> filled = new HashSet<>();
        for (CTSectPr section : WordService.sections(document)) {
            List<CTHdrFtrRef> refs = header ? section.getHeaderReferenceList() : section.getFooterReferenceList();
            CTHdrFtrRef ref = refs.stream().filter(r -> r.getType() == STHdrFtr.DEFAULT)
                    .findFirst().orElse(null);
            XWPFHeaderFooter part = shared;
            if (ref == null) {
                ref = header ? section.addNewHeaderReference() : section.addNewFooterReference();
                ref.setType(STHdrFtr.DEFAULT);
                ref.setId(document.getRelationId(shared));
            } else {
                part = (XWPFHeaderFooter) document.getRelationById(ref.getId());
            }
            if (!filled.add(part)) {
                continue;
            }
            part.setHeaderFooter(CTHdrFtr.Factory.newInstance());
            if (!text.isBlank()) {
                XWPFParagraph paragraph = part.createParagraph();
                paragraph.setAlignment(alignment);
                paragraph.createRun().setText(text);
            }
            if (pageNumber) {
                // 与 AIController.addPageNumber 相同的页码段落
                XWPFParagraph paragraph = part.createParagraph();
                paragraph.setAlignment(alignment);
                paragraph.createRun().setText("第 ");
                paragraph.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.BEGIN);
                paragraph.createRun().getCTR().addNewInstrText().setStringValue("PAGE");
                paragraph.createRun().getCTR().addNewFldChar().setFldCharType(STFldCharType.END);
                paragraph.createRun().setText(" 页");
            }
        }
    }

    /** 正文和表格单元格（含嵌套表格）中的段落 */
    private static List<XWPFParagraph> paragraphs(List<IBodyElement> elements, List<XWPFParagraph> result) {
        for (IBodyElement element : elements) {
            if (element instanceof XWPFParagraph paragraph) {
                result.add(paragraph);
            } else if (element instanceof XWPFTable table) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        paragraphs(cell.getBodyElements(), result);
                    }
                }
            }
        }
        return result;
    }

    private static boolean isHeading(XWPFDocument document, XWPFParagraph paragraph) {
        String id = paragraph.getStyleID();
        XWPFStyle style = id == null || document.getStyles() == null ? null : document.getStyles().getStyle(id);
        String name = (style != null && style.getName() != null ? style.getName() : String.valueOf(id))
                .toLowerCase(Locale.ROOT);
        return name.startsWith("heading") || name.startsWith("标题");
    }

    private static ParagraphAlignment alignment(String value) {
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "left" -> ParagraphAlignment.LEFT;
            case "center" -> ParagraphAlignment.CENTER;
            case "right" -> ParagraphAlignment.RIGHT;
            case "justify" -> ParagraphAlignment.BOTH;
            default -> throw new BusinessException("不支持的对齐方式: " + value + "，可选 left、center、right、justify");
        };
    }

    private static boolean present(Map<String, Object> config, String key) {
        Object value = WordService.value(config, key);
        return value != null && !String.valueOf(value).isBlank();
    }

    /** 可选的数值配置：未设置时为 null */
    private static Double amount(Map<String, Object> config, String key, boolean positive) {
        if (!present(config, key)) {
            return null;
        }
        double value = WordService.num(config, key, 0);
        if (value < 0 || (positive && value == 0)) {
            throw new BusinessException("参数 " + key + (positive ? " 必须大于0" : " 不能为负数") + "，当前值: "
                    + WordService.value(config, key));
        }
        return value;
    }

    /** 磅转 twip（1/20 磅） */
    private static int twips(double points) {
        return (int) Math.round(points * 20);
    }

    /** 毫米或厘米（每英寸 perInch）转 twip */
    private static BigInteger twips(double length, double perInch) {
        return BigInteger.valueOf(Math.round(length / perInch * 1440));
    }

    /** 可删除页眉页脚部件的文档：POI 只在子类中开放 removeRelation */
    private static final class PartDocument extends XWPFDocument {

        PartDocument(InputStream in) throws IOException {
            super(in);
        }

        int removeHeadersFooters(boolean header, boolean footer) {
            for (CTSectPr section : WordService.sections(this)) {
                if (header) {
                    section.setHeaderReferenceArray(new CTHdrFtrRef[0]);
                }
                if (footer) {
                    section.setFooterReferenceArray(new CTHdrFtrRef[0]);
                }
            }
            List<XWPFHeaderFooter> parts = new ArrayList<>();
            if (header) {
                parts.addAll(headers);
                headers.clear();
            }
            if (footer) {
                parts.addAll(footers);
                footers.clear();
            }
            parts.forEach(this::removeRelation);
            return parts.size();
        }
    }
}
