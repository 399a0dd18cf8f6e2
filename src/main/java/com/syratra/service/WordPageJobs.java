/*
 * Page-level editing of Word (.docx) bodies: counting, extracting, deleting, reordering,
 * inserting, replacing, splitting and merging pages. Each operation cuts the body into pages with
 * pages(), builds a list of Part values (a document plus its body elements), and passes them to
 * compose(). compose() appends copies after the old body and then removes the old elements. Copies
 * from another document go through copy(), which moves relationship ids, list numbering, notes,
 * comments and styles into the target. One ids map per composed result makes sure each source item
 * is added only once. Page boundaries come from explicit breaks and lastRenderedPageBreak marks in
 * the XML, not from a layout.
 */
package com.syratra.service;

import com.syratra.common.exception.BusinessException;
import com.syratra.common.result.Result;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.ooxml.util.POIXMLUnits;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.xwpf.usermodel.XWPFAbstractFootnoteEndnote;
import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFComment;
import org.apache.poi.xwpf.usermodel.XWPFComments;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNum;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTComment;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFtnEdn;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;

/**
 * 页面、拆分与合并类操作
 */
final class WordPageJobs {

    /**
     * WordprocessingML main namespace, used for element paths and for the w:id attribute.
     */
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    /**
     * Prefix for selectPath queries so that the w: prefix resolves inside the XPath.
     */
    private static final String NS = "declare namespace w='" + W + "' ";
    /**
     * Relationships namespace; relink treats every attribute in it (r:id, r:embed and so on) as a
     * relationship id.
     */
    private static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    /**
     * The w:id attribute on footnote, endnote and comment references, which copy renumbers.
     */
    private static final QName W_ID = new QName(W, "id");
    /**
     * Compared against styleKey output, so the style id or name "Heading 1" matches as "heading1".
     */
    private static final Set<String> HEADING_1 = Set.of("heading1", "标题1");

    /**
     * Supplies loading, saving, the run/editDocx wrappers that build the Result, and config
     * parsing.
     */
    private final WordService service;

    WordPageJobs(WordService service) {
        this.service = service;
    }

    /** 一页内容及其所在文档；page 为空表示空白页 */
    private record Part(XWPFDocument source, List<XmlObject> page) {
    }

    /**
     * Opens the document only to measure it; an empty body still reports 1 page, because pages()
     * always returns at least one page.
     */
    Result<Map<String, Object>> getPageCount(String fileId) {
        return service.run("PAGE_COUNT", "获取页数", fileId, () -> {
            File input = service.load(fileId);
            try (XWPFDocument document = WordService.openDocx(input)) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("pageCount", pages(document).size());
                data.put("fileName", input.getName());
                return data;
            }
        });
    }

    /**
     * Pages are kept in the order given, and duplicates are allowed: "2,2" yields two copies of
     * page 2, and extractedCount is 2.
     */
    Result<Map<String, Object>> extractPages(String fileId, Map<String, Object> config) {
        return service.editDocx("EXTRACT_PAGES", "提取页面", "提取页面", fileId, (document, data) -> {
            List<List<XmlObject>> pages = pages(document);
            List<Integer> numbers = pageList(WordService.value(config, "pages"), pages.size(), "pages");
            compose(document, parts(document, pages, numbers));
            data.put("extractedCount", numbers.size());
        });
    }

    /**
     * The action defaults to delete and is matched case-insensitively after trimming.
     */
    Result<Map<String, Object>> managePages(String fileId, Map<String, Object> config) {
        return service.editDocx("MANAGE_PAGES", "页面管理", "页面管理", fileId, (document, data) -> {
            List<List<XmlObject>> pages = pages(document);
            String action = WordService.str(config, "action", "delete").trim().toLowerCase(Locale.ROOT);
            List<Integer> numbers = new ArrayList<>();
            if (action.equals("delete")) {
                // Turning the list into a set makes "1,1" delete page 1 only once; the size check
                // then refuses to delete every page.
                Set<Integer> deleted = new HashSet<>(pageList(WordService.value(config, "pages"), pages.size(), "pages"));
                if (deleted.size() == pages.size()) {
                    throw new BusinessException("不能删除全部页面，请至少保留一页");
                }
                // The kept pages stay in their original order, e.g. 5 pages with "2,4" deleted
                // gives [1, 3, 5].
                for (int n = 1; n <= pages.size(); n++) {
                    if (!deleted.contains(n)) {
                        numbers.add(n);
                    }
                }
            } else if (action.equals("reorder")) {
                // The order must be a permutation: with 3 pages "3,1,2" passes, while "1,1,2"
                // fails because its set has only 2 members.
                numbers = pageList(WordService.value(config, "order"), pages.size(), "order");
                if (numbers.size() != pages.size() || new HashSet<>(numbers).size() != pages.size()) {
                    throw new BusinessException("参数 order 必须把全部 " + pages.size() + " 页各列出一次，例如 3,1,2");
                }
            } else {
                throw new BusinessException("不支持的页面操作: " + action + "，可选 delete 或 reorder");
            }
            // The document is rebuilt from its own old elements; compose removes those only after
            // every part has been copied.
            compose(document, parts(document, pages, numbers));
            data.put("pageCount", numbers.size());
            data.put("action", action);
        });
    }

    /**
     * The position is the number of existing pages placed before the insert: 0 inserts at the
     * front, and the default pages.size() appends at the end.
     */
    Result<Map<String, Object>> insertPages(String fileId, Map<String, Object> config) {
        return service.editDocx("INSERT_PAGES", "插入页面", "插入页面", fileId, (document, data) -> {
            List<List<XmlObject>> pages = pages(document);
            int position = WordService.integer(config, "position", pages.size());
            if (position < 0 || position > pages.size()) {
                throw new BusinessException("插入位置 position 应在 0 到 " + pages.size() + " 之间");
            }
            String sourceId = WordService.str(config, "sourceFileId", "");
            List<Part> inserted = new ArrayList<>();
            // try-with-resources accepts a null resource. The source must stay open until compose
            // has copied from it.
            try (XWPFDocument source = sourceId.isBlank() ? null : WordService.openDocx(service.load(sourceId))) {
                if (source != null) {
                    List<List<XmlObject>> from = pages(source);
                    Object wanted = WordService.value(config, "sourcePages");
                    // A missing or blank sourcePages value takes every page of the source, in
                    // order.
                    if (wanted == null || String.valueOf(wanted).isBlank()) {
                        from.forEach(page -> inserted.add(new Part(source, page)));
                    } else {
                        inserted.addAll(parts(source, from, pageList(wanted, from.size(), "sourcePages")));
                    }
                } else {
                    // Without a source, count blank pages are inserted (default 1). appendPage
                    // turns each empty Part into one empty paragraph.
                    for (int i = positive(config, "count", 1); i > 0; i--) {
                        inserted.add(new Part(document, List.of()));
                    }
                }
                List<Part> parts = new ArrayList<>();
                pages.forEach(page -> parts.add(new Part(document, page)));
                // Example: pages [A, B, C] with position 1 give A, the inserted pages, B, C.
                parts.addAll(position, inserted);
                compose(document, parts);
            }
            data.put("insertedCount", inserted.size());
            // The page count is worked out from the inputs rather than measured again after
            // composing.
            data.put("pageCount", pages.size() + inserted.size());
        });
    }

    /**
     * The mapping pairs a target page with a source page. Target pages that are not mapped keep
     * their own content.
     */
    Result<Map<String, Object>> replacePagesMapped(String fileId, Map<String, Object> config) {
        return service.editDocx("REPLACE_PAGES", "替换页面", "替换页面", fileId, (document, data) -> {
            String sourceId = WordService.str(config, "sourceFileId", "");
            if (sourceId.isBlank()) {
                throw new BusinessException("请选择提供替换内容的源文档（sourceFileId）");
            }
            try (XWPFDocument source = WordService.openDocx(service.load(sourceId))) {
                List<List<XmlObject>> pages = pages(document);
                List<List<XmlObject>> from = pages(source);
                Map<Integer, Integer> mapping = mapping(WordService.value(config, "mapping"), pages.size(), from.size());
                List<Part> parts = new ArrayList<>();
                // Each target page n is either kept or swapped for source page mapping.get(n);
                // both lists are 0-based, hence the n - 1 and sourcePage - 1.
                for (int n = 1; n <= pages.size(); n++) {
                    Integer sourcePage = mapping.get(n);
                    parts.add(sourcePage == null ? new Part(document, pages.get(n - 1))
                            : new Part(source, from.get(sourcePage - 1)));
                }
                compose(document, parts);
                // Counts distinct target pages, since a repeated target page overwrote its earlier
                // mapping entry.
                data.put("replacedCount", mapping.size());
            }
        });
    }

    /**
     * splitMode is page (the default), paragraph or heading; groups() rejects any other value.
     */
    Result<Map<String, Object>> splitDocument(String fileId, Map<String, Object> config) {
        return service.run("SPLIT_DOCUMENT", "拆分", fileId, () -> {
            File input = service.load(fileId);
            String mode = WordService.str(config, "splitMode", "page").trim().toLowerCase(Locale.ROOT);
            List<File> outputs = new ArrayList<>();
            // 每一份都从原文档重新打开，只保留该份的内容；份数在第一次分组后得知
            for (int n = 0, total = 1; n < total; n++) {
                try (XWPFDocument document = WordService.openDocx(input)) {
                    List<List<XmlObject>> groups = groups(document, mode, config);
                    total = groups.size();
                    compose(document, List.of(new Part(document, groups.get(n))));
                    // Pieces are saved with a 1-based suffix such as 拆分_1, 拆分_2.
                    outputs.add(service.saveDocx(document, input, "拆分_" + (n + 1), new LinkedHashMap<>()));
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("count", outputs.size());
            // All piece files are handed to putArchive together under the 拆分 label.
            service.putArchive(data, input, "拆分", outputs);
            return data;
        });
    }

    /**
     * The first file is the base that is saved. The others are appended to it in list order.
     */
    Result<Map<String, Object>> mergeDocuments(List<String> fileIds, Map<String, Object> config) {
        return service.run("MERGE_DOCUMENTS", "合并", String.valueOf(fileIds), () -> {
            if (fileIds == null || fileIds.size() < 2) {
                throw new BusinessException("请至少选择两个文件进行合并");
            }
            // With pageBreak (default true), each appended file starts on a new page; otherwise
            // its content follows directly after the previous content.
            boolean pageBreak = WordService.bool(config, "pageBreak", true);
            File input = service.load(fileIds.get(0));
            try (XWPFDocument document = WordService.openDocx(input)) {
                List<XmlObject> own = flatten(pages(document));
                // last is the element that appendPage checks to decide whether a page break must
                // be added before the next file.
                XmlObject last = own.isEmpty() ? null : own.get(own.size() - 1);
                for (String id : fileIds.subList(1, fileIds.size())) {
                    try (XWPFDocument source = WordService.openDocx(service.load(id))) {
                        List<XmlObject> elements = flatten(pages(source));
                        // A fresh ids map for each source, because numId keys are plain source
                        // numbers that could clash between different source files.
                        Map<Object, Object> ids = new HashMap<>();
                        XmlObject copied = pageBreak ? appendPage(document, last, source, elements, ids)
                                : copy(document, source, elements, ids);
                        // copy returns null for a source with no body elements, so the previous
                        // last element is kept.
                        last = copied == null ? last : copied;
                    }
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("mergedCount", fileIds.size());
                service.saveDocx(document, input, "合并", data);
                return data;
            }
        });
    }

    // ==================== 分页 ====================

    /**
     * 分页：正文元素（不含最后的 sectPr）按页边界分组。硬分页符或分节符所在段落结束本页；
     * 段前分页或首个 run 带 lastRenderedPageBreak 的段落开始新页。空文档算一页。
     */
    static List<List<XmlObject>> pages(XWPFDocument document) {
        // page collects the current page's elements; it is closed either before a paragraph that
        // starts a new page or after one that ends it.
        List<List<XmlObject>> pages = new ArrayList<>();
        List<XmlObject> page = new ArrayList<>();
        // Direct children of w:body in document order: paragraphs, tables and any other body-level
        // elements.
        for (XmlObject element : document.getDocument().getBody().selectPath("./*")) {
            // The body's final sectPr is not content; compose leaves it in place.
            if (element instanceof CTSectPr) {
                continue;
            }
            // The !page.isEmpty() check stops a break on the very first element, or right after a
            // page ended, from creating an empty page.
            if (element instanceof CTP p && (breakBefore(p) || p.sizeOfRArray() > 0
                    && p.getRArray(0).sizeOfLastRenderedPageBreakArray() > 0) && !page.isEmpty()) {
                pages.add(page);
                page = new ArrayList<>();
            }
            page.add(element);
            // The break-carrying paragraph stays on the page it ends. Example: P1, P2 (page
            // break), P3 gives [[P1, P2], [P3]].
            if (endsPage(element)) {
                pages.add(page);
                page = new ArrayList<>();
            }
        }
        // Trailing elements form the last page, and an empty body still yields one empty page.
        if (!page.isEmpty() || pages.isEmpty()) {
            pages.add(page);
        }
        return pages;
    }

    private static boolean breakBefore(XmlObject element) {
        // parseOnOff reads the on/off value, so w:pageBreakBefore set to off does not count as a
        // break.
        return element instanceof CTP p && p.isSetPPr() && p.getPPr().isSetPageBreakBefore()
                && POIXMLUnits.parseOnOff(p.getPPr().getPageBreakBefore());
    }

    /**
     * Only paragraphs can end a page, through a paragraph-level sectPr (section break) or a w:br
     * of type page in any run; column and line breaks do not count.
     */
    private static boolean endsPage(XmlObject element) {
        if (!(element instanceof CTP p)) {
            return false;
        }
        if (p.isSetPPr() && p.getPPr().isSetSectPr()) {
            return true;
        }
        for (CTR run : p.getRList()) {
            for (CTBr br : run.getBrList()) {
                if (br.getType() == STBrType.PAGE) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<XmlObject> flatten(List<List<XmlObject>> pages) {
        // Joins the pages back into body order as an unmodifiable list.
        return pages.stream().flatMap(List::stream).toList();
    }

    private static List<Part> parts(XWPFDocument source, List<List<XmlObject>> pages, List<Integer> numbers) {
        // Turns 1-based page numbers into Parts; pageList has already checked that each number is
        // in range.
        return numbers.stream().map(n -> new Part(source, pages.get(n - 1))).toList();
    }

    /** 拆分分组：每份的正文元素；至少一份 */
    private static List<List<XmlObject>> groups(XWPFDocument document, String mode, Map<String, Object> config) {
        List<List<XmlObject>> pages = pages(document);
        List<List<XmlObject>> groups = new ArrayList<>();
        if (mode.equals("page")) {
            // Example: 7 pages with pagesPerFile 3 give groups of pages 1-3, 4-6 and 7.
            int size = positive(config, "pagesPerFile", 1);
            for (int i = 0; i < pages.size(); i += size) {
                groups.add(flatten(pages.subList(i, Math.min(i + size, pages.size()))));
            }
            return groups;
        }
        if (!mode.equals("paragraph") && !mode.equals("heading")) {
            throw new BusinessException("不支持的拆分方式: " + mode + "，可选 page、paragraph 或 heading");
        }
        // size 0 marks heading mode, where only level-1 headings start a group.
        int size = mode.equals("paragraph") ? positive(config, "paragraphsPerFile", 10) : 0;
        List<XmlObject> group = new ArrayList<>();
        // The first group exists from the start, so content before the first heading forms its own
        // piece.
        groups.add(group);
        int counted = 0;
        for (XmlObject element : flatten(pages)) {
            boolean block = element instanceof CTP || element instanceof CTTbl;
            // In paragraph mode, a new group starts at the block after size blocks have been
            // counted, e.g. size 10 puts the 11th paragraph or table into group 2. Other body
            // elements join the current group without counting.
            boolean start = size > 0 ? block && counted == size
                    : element instanceof CTP p && heading1(p, document.getStyles());
            // A heading that is the first element goes into the existing empty group instead of
            // leaving an empty piece before it.
            if (start && !group.isEmpty()) {
                group = new ArrayList<>();
                groups.add(group);
                counted = 0;
            }
            group.add(element);
            counted += block ? 1 : 0;
        }
        return groups;
    }

    /** 一级标题：样式为 Heading 1 / 标题 1，或大纲级别为 0 */
    private static boolean heading1(CTP p, XWPFStyles styles) {
        // A paragraph without properties can't be a heading here.
        CTPPr ppr = p.getPPr();
        if (ppr == null) {
            return false;
        }
        // A direct outline level of 0 makes the paragraph a level-1 heading whatever its style.
        if (ppr.isSetOutlineLvl() && ppr.getOutlineLvl().getVal().intValue() == 0) {
            return true;
        }
        if (!ppr.isSetPStyle()) {
            return false;
        }
        String id = ppr.getPStyle().getVal();
        // Only the directly named style is checked, by its id, its name or its own outline level.
        // Its basedOn chain is not followed.
        XWPFStyle style = styles == null ? null : styles.getStyle(id);
        CTPPrGeneral stylePr = style == null ? null : style.getCTStyle().getPPr();
        return HEADING_1.contains(styleKey(id)) || style != null && HEADING_1.contains(styleKey(style.getName()))
                || stylePr != null && stylePr.isSetOutlineLvl() && stylePr.getOutlineLvl().getVal().intValue() == 0;
    }

    private static String styleKey(String name) {
        // Removes spaces and lowercases, e.g. "Heading 1" to "heading1" and "标题 1" to "标题1". null
        // becomes "", which matches no entry in HEADING_1.
        return name == null ? "" : name.replace(" ", "").toLowerCase(Locale.ROOT);
    }

    // ==================== 组装 ====================

    /**
     * 正文换成 parts 中的各页（每页从新页开始），保留最后的 sectPr；末页不留硬分页符，
     * 末段带分节符时改作最后的 sectPr，以免其后多出空白页，末页版式不变
     */
    private static void compose(XWPFDocument target, List<Part> parts) throws InvalidFormatException, IOException {
        // The old elements are recorded before anything is appended, because parts from the target
        // point at them. They are removed only after every part has been copied.
        List<XmlObject> old = flatten(pages(target));
        XmlObject last = null;
        // One ids map for the whole result, so a note, list or part used on several copied pages
        // is added to the target only once.
        Map<Object, Object> ids = new HashMap<>();
        for (Part part : parts) {
            // Each call returns the last appended element, which tells the next call whether a
            // break is already in place.
            last = appendPage(target, last, part.source(), part.page(), ids);
        }
        if (last instanceof CTP p) {
            // The last page's own section break becomes the body's final sectPr. This keeps its
            // layout without a section break that would open an empty page.
            if (p.isSetPPr() && p.getPPr().isSetSectPr()) {
                target.getDocument().getBody().setSectPr(p.getPPr().getSectPr());
                p.getPPr().unsetSectPr();
            }
            // Removes trailing hard page breaks from the final paragraph so the document does not
            // end with a blank page; a table at the end is left as it is.
            for (CTR run : p.getRList()) {
                for (int i = run.sizeOfBrArray() - 1; i >= 0; i--) {
                    if (run.getBrArray(i).getType() == STBrType.PAGE) {
                        run.removeBr(i);
                    }
                }
            }
        }
        for (XmlObject element : old) {
            // removeXml deletes each old element along with its content from the body.
            try (XmlCursor cursor = element.newCursor()) {
                cursor.removeXml();
            }
        }
    }

    /** 追加一页，与前文之间没有页边界时补分页符；空页追加一个空段落。返回最后追加的元素 */
    private static XmlObject appendPage(XWPFDocument target, XmlObject last, XWPFDocument source,
                                        List<XmlObject> page, Map<Object, Object> ids)
            throws InvalidFormatException, IOException {
        // A break is needed only when the previous element does not already end a page and the new
        // page does not begin with pageBreakBefore. lastRenderedPageBreak is not considered here.
        CTBody body = target.getDocument().getBody();
        if (last != null && !endsPage(last) && (page.isEmpty() || !breakBefore(page.get(0)))) {
            (last instanceof CTP p ? p : body.addNewP()).addNewR().addNewBr().setType(STBrType.PAGE);
        }
        // An empty page becomes one empty paragraph, so two breaks in a row still enclose a blank
        // page.
        return page.isEmpty() ? body.addNewP() : copy(target, source, page, ids);
    }

    /**
     * 内容复制：把 source 的正文元素追加到 target 正文末尾（最后的 sectPr 之前），
     * 图片数据和外部链接加入 target，页眉页脚、图表、嵌入对象等其他部件整个复制一次，各 r: 属性改指向它们；
     * target 缺少的段落、字符和表格样式一并复制；所用列表定义、脚注、尾注和批注以新编号加入 target
     * （ids 记下已加入的 source 编号或关系 id → 新编号或关系 id）。返回最后追加的元素
     */
    private static XmlObject copy(XWPFDocument target, XWPFDocument source, List<XmlObject> elements,
                                  Map<Object, Object> ids) throws InvalidFormatException, IOException {
        // copy holds the element appended last; it stays null if elements is empty.
        CTBody body = target.getDocument().getBody();
        XmlObject copy = null;
        for (XmlObject element : elements) {
            // Copies go in front of the body's final sectPr. Without one, the cursor moves to the
            // body's end token so copies land as its last children.
            try (XmlCursor at = (body.isSetSectPr() ? body.getSectPr() : body).newCursor();
                 XmlCursor from = element.newCursor()) {
                if (!body.isSetSectPr()) {
                    at.toEndToken();
                }
                // copyXml inserts the copy just before the cursor, and toPrevSibling then lands on
                // the new element.
                from.copyXml(at);
                at.toPrevSibling();
                copy = at.getObject();
            }
            // Copies within one document keep relationships, notes and numbering that are already
            // valid there.
            if (source != target) {
                relink(copy, source, target, ids);
            }
            for (XmlObject ref : source == target ? new XmlObject[0] : copy.selectPath(NS + ".//w:footnoteReference"
                    + "|.//w:endnoteReference|.//w:commentRangeStart|.//w:commentRangeEnd|.//w:commentReference")) {
                try (XmlCursor cursor = ref.newCursor()) {
                    // The element name reduces to footnote, endnote or comment. commentRangeStart,
                    // commentRangeEnd and commentReference all share the key "comment <id>", so
                    // all three get the same new id.
                    String kind = cursor.getName().getLocalPart().replaceAll("Range.*|Reference", "");
                    String id = cursor.getAttributeText(W_ID);
                    if (!ids.containsKey(kind + " " + id)) {
                        // A null result is stored as well, so a missing note is not searched for
                        // again and its reference keeps the old id.
                        ids.put(kind + " " + id, addNote(target, source, kind, id, ids));
                    }
                    Object note = ids.get(kind + " " + id);
                    if (note != null) {
                        cursor.setAttributeText(W_ID, note.toString());
                    }
                }
            }
            for (XmlObject ref : source == target ? new XmlObject[0] : copy.selectPath(NS + ".//w:numPr/w:numId")) {
                // The numId map key is the source BigInteger. HashMap.computeIfAbsent stores
                // nothing when addNum returns null, so an unresolved numId is retried each time
                // and left unchanged.
                BigInteger numId = (BigInteger) ids.computeIfAbsent(((CTDecimalNumber) ref).getVal(),
                        id -> addNum(target, source, (BigInteger) id));
                if (numId != null) {
                    ((CTDecimalNumber) ref).setVal(numId);
                }
            }
            XWPFStyles styles = source.getStyles();
            for (XmlObject styleRef : styles == null ? new XmlObject[0]
                    : copy.selectPath(NS + ".//w:pStyle|.//w:rStyle|.//w:tblStyle")) {
                XWPFStyle style = styles.getStyle(((CTString) styleRef).getVal());
                // getUsedStyleList gives the referenced style along with the styles it depends on,
                // so dependent styles are brought over as well.
                for (XWPFStyle used : style == null ? List.<XWPFStyle>of() : styles.getUsedStyleList(style)) {
                    XWPFStyles own = target.createStyles();
                    // A style id that already exists in the target keeps the target's definition;
                    // the source version is not copied.
                    if (!own.styleExist(used.getStyleId())) {
                        own.addStyle(used);
                    }
                }
            }
        }
        return copy;
    }

    /** 把 source 中 numId 所用的列表定义以新编号加入 target，返回新的 numId；source 没有该定义时返回 null */
    private static BigInteger addNum(XWPFDocument target, XWPFDocument source, BigInteger numId) {
        XWPFNumbering numbering = source.getNumbering();
        // The numId leads to a num, which leads to its abstract list definition; a gap at either
        // step returns null.
        XWPFNum num = numbering == null ? null : numbering.getNum(numId);
        XWPFAbstractNum list = num == null ? null
                : numbering.getAbstractNum(num.getCTNum().getAbstractNumId().getVal());
        if (list == null) {
            return null;
        }
        XWPFNumbering own = target.createNumbering();
        CTAbstractNum abstractNum = (CTAbstractNum) list.getCTAbstractNum().copy();
        // Both new ids are one above the target's current maximum. Example: abstract ids 0-2 and
        // numIds 1-4 give abstract id 3 and numId 5.
        abstractNum.setAbstractNumId(next(own.getAbstractNums().stream()
                .map(a -> a.getCTAbstractNum().getAbstractNumId())));
        CTNum copy = (CTNum) num.getCTNum().copy();
        copy.setNumId(next(own.getNums().stream().map(n -> n.getCTNum().getNumId())));
        // The copied num is pointed at the id that addAbstractNum returns, linking the new pair
        // together.
        copy.getAbstractNumId().setVal(own.addAbstractNum(new XWPFAbstractNum(abstractNum, own)));
        return own.addNum(new XWPFNum(copy, own));
    }

    /** 把 source 中编号为 id 的脚注、尾注或批注（kind 为 footnote、endnote 或 comment）以新编号加入 target，返回新编号；source 没有时返回 null */
    private static BigInteger addNote(XWPFDocument target, XWPFDocument source, String kind, String id,
                                      Map<Object, Object> ids) throws InvalidFormatException, IOException {
        if (kind.equals("comment")) {
            XWPFComment comment = source.getDocComments() == null ? null : source.getDocComments().getCommentByID(id);
            if (comment == null) {
                return null;
            }
            XWPFComments own = target.createComments();
            // Comment ids in the target are parsed as numbers; the new id is one above the largest
            // (1 when there are none).
            BigInteger newId = next(own.getComments().stream().map(c -> new BigInteger(c.getId())));
            CTComment copy = own.createComment(newId).getCtComment();
            // set() copies the whole comment, including its old id, so the new id is written back
            // afterwards.
            copy.set(comment.getCtComment());
            copy.setId(newId);
            // Relationship ids in the comment body refer to the comments part, so relinking goes
            // from the source comments part to the target's.
            relink(copy, comment.getComments(), own, ids);
            return newId;
        }
        boolean footnote = kind.equals("footnote");
        XWPFAbstractFootnoteEndnote note = footnote ? source.getFootnoteByID(Integer.parseInt(id))
                : source.getEndnoteByID(Integer.parseInt(id));
        if (note == null) {
            return null;
        }
        XWPFAbstractFootnoteEndnote own = footnote ? target.createFootnote() : target.createEndnote();
        CTFtnEdn copy = own.getCTFtnEdn();
        // createFootnote or createEndnote allocated this id. set() overwrites it with the
        // source's, so it is saved first and restored after.
        BigInteger newId = copy.getId();
        copy.set(note.getCTFtnEdn());
        copy.setId(newId);
        // Relinks against the notes parts, whose relationships are separate from those of the main
        // document part.
        relink(copy, note.getPart(), own.getPart(), ids);
        return newId;
    }

    /**
     * copy 中的 r: 属性从 from 部件的关系改指向 to 部件的新关系：图片数据（to 为正文时）和外部链接加入 to，
     * 其他部件整个复制一次（ids 按 from 部件和关系 id 记下新关系 id）
     */
    private static void relink(XmlObject copy, POIXMLDocumentPart from, POIXMLDocumentPart to, Map<Object, Object> ids)
            throws InvalidFormatException, IOException {
        // end marks the copied element's close, so the token walk stays inside it.
        try (XmlCursor cursor = copy.newCursor(); XmlCursor end = copy.newCursor()) {
            end.toEndToken();
            while (!cursor.toNextToken().isNone() && cursor.isLeftOf(end)) {
                // Only attributes in the relationships namespace carry ids; every other token is
                // skipped.
                String id = cursor.isAttr() && R.equals(cursor.getName().getNamespaceURI()) ? cursor.getTextValue() : null;
                PackageRelationship link = id == null ? null : from.getPackagePart().getRelationship(id);
                // Pictures are added again through the document API only when the destination is
                // the main document. In comments and notes they fall through to copying the part.
                if (link != null && to instanceof XWPFDocument doc && from.getRelationById(id) instanceof XWPFPictureData data) {
                    cursor.setTextValue(doc.addPictureData(data.getData(), data.getPictureType()));
                } else if (link != null && link.getTargetMode() == TargetMode.EXTERNAL) {
                    cursor.setTextValue(to.getPackagePart()
                            .addExternalRelationship(link.getTargetURI().toString(), link.getRelationshipType())
                            .getId());
                } else if (link != null) {
                    // The key pairs the source part with its relationship id, so a part referenced
                    // more than once from the same source part is copied only once.
                    List<Object> key = List.of(from, id);
                    if (!ids.containsKey(key)) {
                        PackagePartName part = copyPart(to.getPackagePart().getPackage(), from.getPackagePart().getRelatedPart(link));
                        ids.put(key, to.getPackagePart().addRelationship(part, TargetMode.INTERNAL,
                                link.getRelationshipType()).getId());
                    }
                    cursor.setTextValue((String) ids.get(key));
                }
            }
        }
    }

    /** 把 part 连同它引用的部件以空闲名称复制到 target 包（内容类型、字节和关系 id 不变），返回新部件名 */
    private static PackagePartName copyPart(OPCPackage target, PackagePart part) throws InvalidFormatException, IOException {
        PackagePartName name = null;
        // Trailing digits before the extension are replaced with n until the name is free: with
        // /word/header1.xml taken, /word/header2.xml becomes /word/header2.xml at n=2, and
        // image.png is tried as image1.png.
        for (int n = 1; name == null || target.containPart(name); n++) {
            name = PackagingURIHelper.createPartName(part.getPartName().getName().replaceFirst("\\d*(\\.\\w+)?$", n + "$1"));
        }
        // The content type is kept as it is, and the stream below copies the bytes unchanged.
        PackagePart copy = target.createPart(name, part.getContentType());
        try (InputStream in = part.getInputStream(); OutputStream out = copy.getOutputStream()) {
            in.transferTo(out);
        }
        // Relationship ids are reused so the copied XML's r: attributes stay valid. Each internal
        // target is copied recursively on every call, with no record of earlier copies.
        for (PackageRelationship rel : part.getRelationships()) {
            if (rel.getTargetMode() == TargetMode.EXTERNAL) {
                copy.addExternalRelationship(rel.getTargetURI().toString(), rel.getRelationshipType(), rel.getId());
            } else {
                copy.addRelationship(copyPart(target, part.getRelatedPart(rel)), TargetMode.INTERNAL,
                        rel.getRelationshipType(), rel.getId());
            }
        }
        return name;
    }

    /** 比已有编号都大的下一个编号 */
    private static BigInteger next(Stream<BigInteger> ids) {
        // Starts from zero, so an empty stream gives 1; existing ids {0, 3} give 4.
        return ids.reduce(BigInteger.ZERO, BigInteger::max).add(BigInteger.ONE);
    }

    // ==================== 参数 ====================

    /** 页码列表："1,3-5" 或数字数组；越界或格式错误时失败 */
    static List<Integer> pageList(Object value, int pageCount, String key) {
        List<Integer> numbers = new ArrayList<>();
        // items() has split strings on commas, while list elements arrive as they are.
        for (Object item : items(value)) {
            // Only a string with exactly one hyphen is a range. "1-2-3" splits into three pieces
            // and then fails in page() as a bad number.
            String[] range = item instanceof String text ? text.split("-", -1) : new String[0];
            if (range.length == 2) {
                int from = page(range[0], pageCount);
                int to = page(range[1], pageCount);
                // Ranges must ascend: "3-5" adds 3, 4, 5, while "5-3" is rejected.
                if (from > to) {
                    throw new BusinessException("页码范围格式不正确: " + item);
                }
                for (int n = from; n <= to; n++) {
                    numbers.add(n);
                }
            } else {
                numbers.add(page(item, pageCount));
            }
        }
        // A null, blank or empty value is an error; duplicates and the order given are kept.
        if (numbers.isEmpty()) {
            throw new BusinessException("请填写参数 " + key + "，例如 1,3-5");
        }
        return numbers;
    }

    /** 页面映射：[{targetPage, sourcePage}] 或 "2:1,5:3"，目标页 → 源页 */
    private static Map<Integer, Integer> mapping(Object value, int targetCount, int sourceCount) {
        Map<Integer, Integer> mapping = new LinkedHashMap<>();
        for (Object item : items(value)) {
            Object target;
            Object source;
            // Structured input comes as maps with targetPage and sourcePage; anything else is read
            // as text of the form "target:source".
            if (item instanceof Map<?, ?> pair) {
                target = pair.get("targetPage");
                source = pair.get("sourcePage");
            } else {
                String[] pair = String.valueOf(item).split(":", -1);
                if (pair.length != 2) {
                    throw new BusinessException("页面映射格式不正确: " + item + "，应为 目标页:源页，例如 2:1,5:3");
                }
                target = pair[0];
                source = pair[1];
            }
            // Both sides are checked against their own document's page count. A repeated target
            // page overwrites its earlier source, e.g. "2:1,2:3" maps 2 to 3.
            mapping.put(page(target, targetCount), page(source, sourceCount));
        }
        if (mapping.isEmpty()) {
            throw new BusinessException("请填写页面映射 mapping，例如 2:1,5:3");
        }
        return mapping;
    }

    private static List<?> items(Object value) {
        if (value instanceof List<?> list) {
            return list;
        }
        // The -1 limit keeps empty pieces, so "1,,2" yields an empty item that page() rejects.
        return value == null || String.valueOf(value).isBlank() ? List.of() : List.of(String.valueOf(value).split(",", -1));
    }

    private static int page(Object value, int pageCount) {
        // Whole-valued numbers such as 3.0 become "3"; 3.5 keeps its decimal point and fails the
        // digit check below.
        String text = value instanceof Number number && number.doubleValue() == number.intValue()
                ? String.valueOf(number.intValue()) : String.valueOf(value).trim();
        // At most six digits, so parseInt cannot overflow.
        if (!text.matches("\\d{1,6}")) {
            throw new BusinessException("页码格式不正确: " + value);
        }
        int page = Integer.parseInt(text);
        // Page numbers are 1-based and must lie within the document, e.g. 0 or 6 in a 5-page
        // document fails.
        if (page < 1 || page > pageCount) {
            throw new BusinessException("页码 " + page + " 超出范围，文档共 " + pageCount + " 页");
        }
        return page;
    }

    private static int positive(Map<String, Object> config, String key, int defaultValue) {
        // Values below 1, such as a count of 0, are rejected with the key and its value in the
        // message.
        int value = WordService.integer(config, key, defaultValue);
        if (value < 1) {
            throw new BusinessException("参数 " + key + " 必须是正整数，当前值: " + value);
        }
        return value;
    }
}
