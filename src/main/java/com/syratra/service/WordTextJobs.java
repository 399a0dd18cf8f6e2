/*
 * Text-level DOCX operations: find and replace by rules or an Excel sheet, template filling,
 * removal of blanks, comments, hyperlinks and macros, field and revision handling, metadata, and
 * protection. Most operations hand a lambda to service.editDocx and change the document through
 * the DOM view of its XML. They collect w: elements with all and children, then unwrap, remove or
 * rewrite them using the shared helpers near the end. Operations that work on the package or
 * encryption layer, or that produce several files, call service.run directly and write outputs
 * through outputFile, saveDocx, putOutput and putArchive. Excel inputs are read as displayed cell
 * text by sheet.
 */
package com.syratra.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratra.common.exception.BusinessException;
import com.syratra.common.result.Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.XMLConstants;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageRelationshipTypes;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static com.syratra.service.WordService.bool;
import static com.syratra.service.WordService.str;
import static com.syratra.service.WordService.value;

/**
 * 文本、清理、域、修订、宏、元数据、保护与模板类操作；XML 经 XmlBeans 的 DOM 视图修改（不支持 getTextContent）
 */
final class WordTextJobs {

    /**
     * Elements are matched by this namespace URI and never by prefix, so documents that bind a
     * different prefix to it are still handled.
     */
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    /**
     * Lets CONTENT name Office Math elements with an m: prefix, which collect maps to this
     * namespace.
     */
    private static final String MATH = "http://schemas.openxmlformats.org/officeDocument/2006/math";
    private static final String WRONG_PASSWORD = "密码错误，无法解除保护";
    /**
     * Matches {{key}} where the key contains no braces. The key is trimmed before lookup, so {{
     * name }} and {{name}} read the same record entry.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([^{}]+)}}");
    /**
     * Matches a space or ideographic space followed by one or more of either. Replacing with $1
     * keeps only the first, e.g. "a   b" becomes "a b" and counts as one removal.
     */
    private static final Pattern SPACES = Pattern.compile("([ \u3000])[ \u3000]+");
    /**
     * Matched case-insensitively against the end of each part name, so the parts are found
     * whatever folder holds them.
     */
    private static final Pattern VBA_PART = Pattern.compile("(?i)(vbaProject\\.bin|vbaData\\.xml)$");
    private static final String VBA_RELATION = "http://schemas.microsoft.com/office/2006/relationships/vbaProject";
    /** 使段落不算空白的元素（t 只在文字非空白时算） */
    private static final String[] CONTENT = {"drawing", "pict", "object", "br", "fldChar", "fldSimple", "instrText",
            "sectPr", "delText", "sym", "m:oMath", "t"};
    /**
     * Revision wrappers for inserted, deleted and moved content. revisions handles them whether
     * they wrap runs or sit inside rPr or trPr.
     */
    private static final Set<String> MARKS = Set.of("ins", "del", "moveFrom", "moveTo");
    /** 拒绝属性修订时，属性元素中不被旧属性替换的子元素 */
    private static final Set<String> KEPT_PROPS = Set.of("ins", "del", "moveFrom", "moveTo", "rPr", "sectPr",
            "rPrChange", "pPrChange");
    /**
     * One mapper is shared by all calls; ObjectMapper is thread-safe once configured, and this
     * private instance is only used for readValue.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Back-reference used for loading inputs and for running, saving and reporting. It must not be
     * used from the constructor, which runs during WordService field initialization.
     */
    private final WordService service;

    WordTextJobs(WordService service) {
        this.service = service;
    }

    // ==================== 查找替换与模板 ====================

    @SuppressWarnings("unchecked")
    Result<Map<String, Object>> modifyByRules(String fileId, Map<String, Object> config) {
        // Rules come from config.rules, where non-map entries are silently ignored, and then
        // config itself is appended, so a single rule may be sent as top-level
        // searchText/replaceText. A config without searchText adds nothing, because applyRules
        // skips empty searches.
        return service.editDocx("MODIFY_RULES", "规则修改", "规则修改", fileId, (document, data) -> {
            List<Map<String, Object>> rules = new ArrayList<>();
            if (value(config, "rules") instanceof List<?> list) {
                list.stream().filter(Map.class::isInstance).forEach(rule -> rules.add((Map<String, Object>) rule));
            }
            if (config != null) {
                rules.add(config);
            }
            applyRules(document, rules, data);
        });
    }

    Result<Map<String, Object>> modifyByExcel(String fileId, String excelFileId, Map<String, Object> config) {
        return service.editDocx("MODIFY_EXCEL", "Excel修改", "Excel修改", fileId, (document, data) -> {
            // Checked inside the edit, so a missing file is reported and logged like any other
            // failure; the main document has already been loaded and opened by then.
            if (excelFileId == null || excelFileId.isBlank()) {
                throw new BusinessException("请上传Excel规则文件");
            }
            // Column A holds the search text and column B the replacement. Excel rules always use
            // literal, case-sensitive matching, because they set neither useRegex nor matchCase.
            List<List<String>> rows = sheet(service.load(excelFileId));
            List<Map<String, Object>> rules = new ArrayList<>();
            // With hasHeader (default true) the first row is skipped. Math.min keeps subList valid
            // for an empty sheet, where the loop then runs zero times.
            for (List<String> row : rows.subList(bool(config, "hasHeader", true) ? Math.min(1, rows.size()) : 0,
                    rows.size())) {
                // Rows whose search cell is blank are skipped. A missing replacement cell gives an
                // empty replacement, which deletes the matched text.
                if (!cell(row, 0).isBlank()) {
                    rules.add(Map.of("searchText", cell(row, 0), "replaceText", cell(row, 1)));
                }
            }
            applyRules(document, rules, data);
        });
    }

    Result<Map<String, Object>> generateFromTemplate(String templateFileId, String dataJson, String dataFileId,
                                                     Map<String, Object> config) {
        // Uses run instead of editDocx because one template can yield many files; the logged
        // fileId is the template's.
        return service.run("GENERATE_FROM_TEMPLATE", "生成", templateFileId, () -> {
            File template = service.load(templateFileId);
            // Records are read before any output is written, so bad data fails the whole operation
            // with nothing saved.
            List<Map<?, ?>> records = records(dataJson, dataFileId);
            Map<String, Object> data = new LinkedHashMap<>();
            List<File> outputs = new ArrayList<>();
            for (Map<?, ?> record : records) {
                // The template is reopened for each record, so every output starts from unfilled
                // placeholders.
                try (XWPFDocument document = WordService.openDocx(template)) {
                    replace(document, PLACEHOLDER, m -> {
                        // A placeholder whose key is absent or maps to null stays as written.
                        // Other values are stringified, e.g. 3 becomes "3", and quoted so that a $
                        // or \ in the data is inserted literally.
                        Object filled = record.get(m.group(1).trim());
                        return Matcher.quoteReplacement(filled == null ? m.group() : String.valueOf(filled));
                    });
                    // One record gives suffix 生成; three records give 生成_1, 生成_2 and 生成_3, numbered
                    // from the count of outputs saved so far.
                    String suffix = records.size() == 1 ? "生成" : "生成_" + (outputs.size() + 1);
                    outputs.add(service.saveDocx(document, template, suffix, data));
                }
            }
            // With several outputs, the zip replaces the last single file as outputName and
            // downloadUrl, and files lists each one. With one output, that file's own name stays.
            if (outputs.size() > 1) {
                service.putArchive(data, template, "生成", outputs);
            }
            // count is the number of records, which equals the number of saved files.
            data.put("count", records.size());
            return data;
        });
    }

    /**
     * Rules run in order on the same document, so a later rule sees text already changed by
     * earlier ones. replacedCount sums matches over all rules.
     */
    private static void applyRules(XWPFDocument document, List<Map<String, Object>> rules, Map<String, Object> data) {
        int ruleCount = 0;
        int replaced = 0;
        for (Map<String, Object> rule : rules) {
            String search = str(rule, "searchText", "");
            boolean regex = bool(rule, "useRegex", false);
            String replacement = str(rule, "replaceText", "");
            // Rules with an empty search are skipped and not counted, which also drops a top-level
            // config that only carried options.
            if (search.isEmpty()) {
                continue;
            }
            Pattern pattern;
            try {
                // A literal search is quoted, so characters such as . or ( match themselves.
                // matchCase defaults to true, and case-insensitive matching adds UNICODE_CASE so
                // letters beyond ASCII fold too.
                pattern = Pattern.compile(regex ? search : Pattern.quote(search),
                        bool(rule, "matchCase", true) ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            } catch (PatternSyntaxException e) {
                throw new BusinessException("正则表达式无效: " + search);
            }
            ruleCount++;
            // In regex mode the replacement is used as an appendReplacement template, so $1
            // inserts the first group. In literal mode it is quoted, so $ and \ stay as typed.
            replaced += replace(document, pattern, m -> regex ? replacement : Matcher.quoteReplacement(replacement));
        }
        // Throwing aborts the edit, so no output is saved when every rule had an empty search.
        if (ruleCount == 0) {
            throw new BusinessException("请至少提供一条查找替换规则");
        }
        data.put("replacedCount", replaced);
        data.put("ruleCount", ruleCount);
    }

    /** 逐段替换（匹配可跨 run），替换文本放入匹配开始处的 run；template 为 appendReplacement 的模板 */
    private static int replace(XWPFDocument document, Pattern pattern, Function<Matcher, String> template) {
        int count = 0;
        // Only the body, headers and footers are searched; footnotes, endnotes and comments stay
        // unchanged.
        for (Node root : roots(document)) {
            Map<Node, List<Element>> paragraphs = new LinkedHashMap<>();
            // Text nodes are grouped by their nearest enclosing w:p, so a match may span runs
            // within one paragraph but never crosses a paragraph boundary. t elements outside any
            // paragraph share the null key.
            for (Element t : all(root, "t")) {
                Node paragraph = t.getParentNode();
                while (paragraph != null && !isW(paragraph, "p")) {
                    paragraph = paragraph.getParentNode();
                }
                paragraphs.computeIfAbsent(paragraph, key -> new ArrayList<>()).add(t);
            }
            for (List<Element> nodes : paragraphs.values()) {
                count += replace(nodes, pattern, template);
            }
        }
        return count;
    }

    private static int replace(List<Element> nodes, Pattern pattern, Function<Matcher, String> template) {
        String[] texts = nodes.stream().map(WordTextJobs::content).toArray(String[]::new);
        // starts holds each node's offset in the joined text, followed by the total length; e.g.
        // texts ab and cde give starts 0, 2, 5.
        int[] starts = new int[texts.length + 1];
        for (int i = 0; i < texts.length; i++) {
            starts[i + 1] = starts[i] + texts[i].length();
        }
        Matcher m = pattern.matcher(String.join("", texts));
        List<Object[]> edits = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();
        int last = 0;
        while (m.find()) {
            // before is where this match's replacement will begin in buffer. appendReplacement
            // first copies the text between the previous match and this one, then the expanded
            // replacement, so buffer.substring(before) is exactly the replacement with any $
            // groups resolved.
            int before = buffer.length() + m.start() - last;
            m.appendReplacement(buffer, template.apply(m));
            // Zero-length matches, such as those of x*, are ignored and not counted, so a pattern
            // that can match empty never inserts text between characters.
            if (m.end() > m.start()) {
                // Positions stay relative to the original joined text. buffer is never completed
                // with appendTail, because only the replacement pieces are needed.
                edits.add(new Object[]{m.start(), m.end(), buffer.substring(before)});
            }
            last = m.end();
        }
        // 从后往前改，前面的偏移不变
        for (int k = edits.size() - 1; k >= 0; k--) {
            int start = (int) edits.get(k)[0];
            int end = (int) edits.get(k)[1];
            int first = segment(starts, start);
            // Touched segments are walked from last to first. The first keeps its text before the
            // match plus the replacement, middle ones become empty, and the last keeps its text
            // after the match. starts is never updated; this stays correct because each later edit
            // changed text only at or after its own start. Example: texts ab and cde with starts
            // 0, 2, 5, and bc (start 1, end 3) replaced by X: segment 1 becomes de, then segment 0
            // becomes aX.
            for (int s = segment(starts, end - 1); s >= first; s--) {
                String head = s == first ? texts[s].substring(0, start - starts[s]) + edits.get(k)[2] : "";
                texts[s] = head + (end < starts[s + 1] ? texts[s].substring(end - starts[s]) : "");
            }
        }
        // Only t elements whose text actually changed are rewritten, so untouched runs keep their
        // exact content. Emptied t elements stay in place with empty text.
        for (int i = 0; i < texts.length; i++) {
            if (!texts[i].equals(content(nodes.get(i)))) {
                setText(nodes.get(i), texts[i]);
            }
        }
        // Returns the number of non-empty matches in this paragraph.
        return edits.size();
    }

    /**
     * Returns the segment containing position, i.e. the last i with starts[i] <= position; with
     * starts 0, 2, 5, position 2 gives 1. position must be below the total length. Callers pass
     * start and end - 1 of a non-empty match.
     */
    private static int segment(int[] starts, int position) {
        int i = 0;
        while (position >= starts[i + 1]) {
            i++;
        }
        return i;
    }

    /** 填充数据：dataJson（对象或对象数组），或 Excel（首行为键，之后每行一条记录） */
    private List<Map<?, ?>> records(String dataJson, String dataFileId) throws Exception {
        List<Map<?, ?>> records = new ArrayList<>();
        // JSON takes priority: dataFileId is read only when dataJson is absent or blank.
        if (dataJson != null && !dataJson.isBlank()) {
            Object parsed;
            try {
                parsed = JSON.readValue(dataJson, Object.class);
            } catch (JsonProcessingException e) {
                throw new BusinessException("填充数据不是有效的JSON");
            }
            // A single object becomes one record and an array gives one per element:
            // [{"a":1},{"a":2}] gives two records, while [1] is rejected.
            for (Object item : parsed instanceof List<?> list ? list : List.of(parsed)) {
                if (!(item instanceof Map<?, ?> map)) {
                    throw new BusinessException("填充数据必须是JSON对象或对象数组");
                }
                records.add(map);
            }
        } else if (dataFileId != null && !dataFileId.isBlank()) {
            // The first row names the keys. Columns with a blank header are ignored, and keys are
            // trimmed, so a header " name " fills {{name}}.
            List<List<String>> rows = sheet(service.load(dataFileId));
            // Math.min avoids an invalid range on an empty sheet, where the loop body, including
            // its reads of the header row, never runs.
            for (List<String> row : rows.subList(Math.min(1, rows.size()), rows.size())) {
                Map<String, String> record = new LinkedHashMap<>();
                for (int c = 0; c < rows.get(0).size(); c++) {
                    if (!rows.get(0).get(c).isBlank()) {
                        record.put(rows.get(0).get(c).trim(), cell(row, c));
                    }
                }
                // Rows whose values are all blank are skipped, so trailing empty rows in the sheet
                // add no documents.
                if (record.values().stream().anyMatch(v -> !v.isBlank())) {
                    records.add(record);
                }
            }
        }
        // An empty JSON array, a header-only sheet or no data source at all ends up here.
        if (records.isEmpty()) {
            throw new BusinessException("请提供填充数据");
        }
        return records;
    }

    // ==================== 清理 ====================

    Result<Map<String, Object>> deleteBlankContent(String fileId, Map<String, Object> config) {
        return service.editDocx("DELETE_BLANK", "删除空白", "删除空白", fileId, (document, data) -> {
            // Only the body is processed; headers, footers and notes keep their blank paragraphs.
            Node body = document.getDocument().getBody().getDomNode();
            int removed = 0;
            // Off by default. Each run of two or more spaces inside one t counts as one removal,
            // and runs split across t elements are not joined.
            if (bool(config, "removeExtraSpaces", false)) {
                for (Element t : all(body, "t")) {
                    Matcher m = SPACES.matcher(content(t));
                    int found = (int) m.results().count();
                    if (found > 0) {
                        setText(t, m.replaceAll("$1"));
                        removed += found;
                    }
                }
            }
            // Blank paragraphs and blank pages are both removed by default. removedCount adds
            // these paragraph removals to the space runs collapsed above.
            removed += removeBlank(body, bool(config, "removeBlankParagraphs", true),
                    bool(config, "removeBlankPages", true));
            data.put("removedCount", removed);
        });
    }

    /** 删除空白段落，以及与上一个分页符之间只隔着空白内容的分页段落 */
    private static int removeBlank(Node container, boolean paragraphs, boolean pages) {
        // previous is the last child that was kept, and afterBreak says whether the last content
        // seen ended with a page break; removed children update neither.
        int removed = 0;
        Element previous = null;
        boolean afterBreak = false;
        // children returns a snapshot list, so removing the current child does not disturb the
        // loop.
        for (Element child : children(container)) {
            // Table cells, including those of nested tables, are processed recursively with the
            // same rules. The table element itself is never removed.
            if (isW(child, "tbl")) {
                for (Element row : children(child)) {
                    for (Element tc : children(row)) {
                        removed += isW(tc, "tc") ? removeBlank(tc, paragraphs, pages) : 0;
                    }
                }
            }
            // Content means any CONTENT element under this child, with t counted only when its
            // text is not blank; a paragraph holding only spaces therefore has no content.
            List<Element> content = all(child, CONTENT).stream().filter(e -> !isW(e, "t") || !content(e).isBlank())
                    .toList();
            if (isW(child, "p")) {
                boolean blank = paragraphs && content.isEmpty();
                // A paragraph whose only content is page breaks would produce an empty page when
                // it follows content that already ended with a page break. For example, text with
                // a page break followed by a paragraph holding just another page break loses the
                // second paragraph.
                boolean extraPage = pages && !content.isEmpty() && content.stream().allMatch(WordTextJobs::isPageBreak)
                        && afterBreak;
                // 正文与单元格须以段落结尾，单元格至少留一段
                Node next = nextElement(child);
                // A final paragraph, followed by nothing or by the body sectPr, is kept when the
                // kept element before it is not a paragraph, such as a table. Inside a cell the
                // one remaining paragraph is kept; the count uses the current children, so
                // removals earlier in the loop are seen.
                boolean keep = (next == null || isW(next, "sectPr")) && !isW(previous, "p")
                        || isW(container, "tc") && children(container).stream().filter(e -> isW(e, "p")).count() == 1;
                if ((blank || extraPage) && !keep) {
                    container.removeChild(child);
                    removed++;
                    continue;
                }
            }
            previous = child;
            // Children without content leave afterBreak unchanged, so blank paragraphs between a
            // break and a break-only paragraph do not hide the empty page.
            afterBreak = content.isEmpty() ? afterBreak : isPageBreak(content.get(content.size() - 1));
        }
        return removed;
    }

    /**
     * Only w:br with type page counts; plain line breaks and column breaks do not.
     */
    private static boolean isPageBreak(Element element) {
        return isW(element, "br") && "page".equals(element.getAttributeNS(W, "type"));
    }

    Result<Map<String, Object>> deleteComments(String fileId, Map<String, Object> config) {
        return service.editDocx("DELETE_COMMENTS", "删除批注", "删除批注", fileId, (document, data) -> {
            // getDocComments is null when the document has no comments part; then count is 0 and
            // only stray anchors are removed.
            var comments = document.getDocComments();
            int count = comments == null ? 0 : comments.getComments().size();
            // Removing index 0 repeatedly deletes them all, since the list shifts after each
            // removal.
            for (int i = 0; i < count; i++) {
                comments.removeComment(0);
            }
            // Range markers and references are removed from the body, headers, footers and notes.
            // remove also deletes runs left holding only rPr, such as the run that carried a
            // reference.
            for (Node root : rootsWithNotes(document)) {
                remove(all(root, "commentRangeStart", "commentRangeEnd", "commentReference"));
            }
            // The count is of comments in the comments part, not of anchors removed.
            data.put("removedCount", count);
        });
    }

    Result<Map<String, Object>> removeHyperlinks(String fileId, Map<String, Object> config) {
        return service.editDocx("REMOVE_LINKS", "取消超链接", "取消超链接", fileId, (document, data) -> {
            int count = 0;
            for (Node root : rootsWithNotes(document)) {
                // Each w:hyperlink is replaced by its runs, so text and formatting stay while the
                // link goes. all builds the full list before any unwrap, so unwrapping does not
                // disturb the iteration.
                for (Element link : all(root, "hyperlink")) {
                    unwrap(link);
                    count++;
                }
                // HYPERLINK field codes are also unlinked, leaving only their displayed text.
                // removedCount adds those fields to the w:hyperlink elements.
                count += fields(root, "HYPERLINK", "unlink");
            }
            data.put("removedCount", count);
        });
    }

    // ==================== 域与修订 ====================

    Result<Map<String, Object>> manageFields(String fileId, Map<String, Object> config) {
        return service.editDocx("MANAGE_FIELDS", "域处理", "域处理", fileId, (document, data) -> {
            // unlink is the default. Any other action than unlink, delete or update fails before
            // the document is touched.
            String action = str(config, "action", "unlink");
            if (!Set.of("unlink", "delete", "update").contains(action)) {
                throw new BusinessException("不支持的域处理方式: " + action + "，可选 unlink、delete、update");
            }
            int count = 0;
            for (Node root : roots(document)) {
                // An empty prefix matches every field, so all complex and simple fields in the
                // body, headers and footers are handled; notes are not searched.
                count += fields(root, "", action);
            }
            if (action.equals("update")) {
                // update leaves the XML as is and sets the updateFields flag in the settings, so
                // the application refreshes fields when the file is next opened.
                document.enforceUpdateFields();
            }
            data.put("fieldCount", count);
            data.put("action", action);
        });
    }

    /** 域代码以 prefix 开头的域：unlink 只留显示结果，delete 连同结果删除，update 不改动。返回域数 */
    private static int fields(Node root, String prefix, String action) {
        // Non-rPr children of all runs under root are flattened into one document-order list. A
        // complex field's begin, code, separate, result and end usually live in different runs.
        List<Element> nodes = new ArrayList<>();
        for (Element run : all(root, "r")) {
            children(run).stream().filter(e -> !isW(e, "rPr")).forEach(nodes::add);
        }
        int count = 0;
        List<Node> removed = new ArrayList<>();
        // A stack pairs nested fields: begin pushes {beginIndex, -1}, separate records its index
        // on the innermost open field, and end pops that field. Unmatched separate or end markers
        // are ignored.
        Deque<int[]> open = new ArrayDeque<>();
        for (int i = 0; i < nodes.size(); i++) {
            String type = isW(nodes.get(i), "fldChar") ? nodes.get(i).getAttributeNS(W, "fldCharType") : "";
            if (type.equals("begin")) {
                open.push(new int[]{i, -1});
            } else if (type.equals("separate") && !open.isEmpty()) {
                open.peek()[1] = i;
            } else if (type.equals("end") && !open.isEmpty()) {
                int[] field = open.pop();
                // Without a separate marker, the code runs up to end and the result is empty; e.g.
                // begin at 3 and end at 7 treat nodes 3 to 6 as code.
                int separate = field[1] < 0 ? i : field[1];
                StringBuilder code = new StringBuilder();
                // The code is the concatenated instrText between begin and separate; for an outer
                // field this also includes the codes of fields nested in it.
                nodes.subList(field[0], separate).stream().filter(e -> isW(e, "instrText"))
                        .forEach(e -> code.append(content(e)));
                // The code is compared trimmed and upper-cased, so a code written in lower case
                // with leading spaces still matches HYPERLINK.
                if (code.toString().trim().toUpperCase(Locale.ROOT).startsWith(prefix)) {
                    count++;
                    if (!action.equals("update")) {
                        // unlink and delete both drop begin through separate, plus end, which
                        // leaves the result for unlink. With no separate, this range already
                        // includes end; the duplicate does no harm because remove skips nodes
                        // already detached.
                        removed.addAll(nodes.subList(field[0], separate + 1));
                        removed.add(nodes.get(i));
                    }
                    if (action.equals("delete")) {
                        // delete also drops the result between separate and end. Nodes of nested
                        // fields already queued by an outer field are skipped the same way.
                        removed.addAll(nodes.subList(separate, i));
                    }
                }
            }
        }
        // Simple fields keep their code in the instr attribute. unlink keeps the child runs in
        // place, delete drops the whole element, and update only counts it.
        for (Element simple : all(root, "fldSimple")) {
            if (simple.getAttributeNS(W, "instr").trim().toUpperCase(Locale.ROOT).startsWith(prefix)) {
                count++;
                if (action.equals("unlink")) {
                    unwrap(simple);
                } else if (action.equals("delete")) {
                    removed.add(simple);
                }
            }
        }
        // Complex-field nodes are removed together at the end, so indices into nodes stay valid
        // during the scan.
        remove(removed);
        return count;
    }

    Result<Map<String, Object>> manageRevisions(String fileId, Map<String, Object> config) {
        return service.editDocx("MANAGE_REVISIONS", "修订处理", "修订处理", fileId, (document, data) -> {
            // accept is the default; only accept and reject are allowed.
            String action = str(config, "action", "accept");
            if (!action.equals("accept") && !action.equals("reject")) {
                throw new BusinessException("不支持的修订处理方式: " + action + "，可选 accept、reject");
            }
            int count = 0;
            // Revisions are handled in the body, headers, footers, footnotes and endnotes.
            for (Node root : rootsWithNotes(document)) {
                count += revisions(root, action.equals("accept"));
            }
            // Tracking is turned off, so the resulting document does not record new revisions as
            // it is edited.
            document.setTrackRevisions(false);
            data.put("revisionCount", count);
            data.put("action", action);
        });
    }

    private static int revisions(Node root, boolean accept) {
        // Formatting changes come first. Each rPrChange or pPrChange sits inside the properties
        // element it describes and holds the earlier properties as its first child.
        List<Element> changes = all(root, "rPrChange", "pPrChange");
        for (Element change : changes) {
            Node props = change.getParentNode();
            List<Element> old = children(change);
            // On reject, the current properties are replaced by the old ones; children named in
            // KEPT_PROPS stay, including the change element, which is removed just after. On
            // accept, or when no old properties are recorded, only the change element goes.
            if (!accept && !old.isEmpty()) {
                Node anchor = null;
                for (Element child : children(props)) {
                    if (!KEPT_PROPS.contains(child.getLocalName())) {
                        props.removeChild(child);
                    } else if (anchor == null && !MARKS.contains(child.getLocalName())) {
                        // anchor is the first kept child that is not a revision mark, such as rPr,
                        // sectPr or the change element itself, so it always exists. Restored
                        // properties are inserted before it and after any ins or del marks.
                        anchor = child;
                    }
                }
                // children returns a snapshot, so moving each old child out of old.get(0) skips
                // none.
                for (Element child : children(old.get(0))) {
                    props.insertBefore(child, anchor);
                }
            }
            props.removeChild(change);
        }
        // Marks are collected in document order, including those nested in rPr or trPr, which
        // record changes to paragraph marks or table rows.
        List<Element> marks = all(root, MARKS.toArray(String[]::new));
        for (Element mark : marks) {
            Node parent = mark.getParentNode();
            // drop is true for content that must disappear: accept drops del and moveFrom, and
            // reject drops ins and moveTo.
            boolean drop = accept == (isW(mark, "del") || isW(mark, "moveFrom"));
            if (isW(parent, "rPr") || isW(parent, "trPr")) {
                // 段落标记或表格行的修订：删去的行去掉，删去段落标记则并入下一段
                parent.removeChild(mark);
                // For a row mark, owner is the w:tr and is removed entirely when dropped. For a
                // paragraph-mark revision, owner is the pPr and its parent is the paragraph, which
                // is joined with the next one.
                Node owner = parent.getParentNode();
                if (drop && isW(owner, "tr")) {
                    owner.getParentNode().removeChild(owner);
                } else if (drop) {
                    mergeWithNext(owner.getParentNode());
                }
            } else if (drop) {
                // A dropped inline mark is removed together with the runs it wraps.
                parent.removeChild(mark);
            } else {
                // When deleted text is kept, as on reject, each delText becomes a w:t with the
                // same text so it displays again; for ins this finds nothing.
                for (Element text : all(mark, "delText")) {
                    Element t = text.getOwnerDocument().createElementNS(W, "w:t");
                    setText(t, content(text));
                    text.getParentNode().replaceChild(t, text);
                }
                // The wrapper is then replaced by its runs.
                unwrap(mark);
            }
        }
        // Move range markers are removed in both modes.
        remove(all(root, "moveFromRangeStart", "moveFromRangeEnd", "moveToRangeStart", "moveToRangeEnd"));
        // Returns the count of changed property elements plus revision marks; e.g. two rPrChange
        // and three ins give 5. Range markers are not counted.
        return changes.size() + marks.size();
    }

    /**
     * Moves this paragraph's content, except pPr, to the start of the next paragraph after that
     * paragraph's pPr, then deletes this one, so the joined paragraph keeps the next paragraph's
     * properties. Nothing happens unless both are w:p siblings, e.g. when a table follows.
     */
    private static void mergeWithNext(Node paragraph) {
        Node next = nextElement(paragraph);
        if (isW(paragraph, "p") && isW(next, "p")) {
            // anchor is the next paragraph's first non-pPr child; it is null when that paragraph
            // has no other content, and insertBefore then appends.
            Node anchor = children(next).stream().filter(e -> !isW(e, "pPr")).findFirst().orElse(null);
            for (Element child : children(paragraph)) {
                if (!isW(child, "pPr")) {
                    next.insertBefore(child, anchor);
                }
            }
            paragraph.getParentNode().removeChild(paragraph);
        }
    }

    // ==================== 宏与元数据 ====================

    Result<Map<String, Object>> deleteMacros(String fileId, Map<String, Object> config) {
        // Works on the raw package rather than on XWPFDocument, so parts can be removed and the
        // content type changed.
        return service.run("DELETE_MACROS", "删除宏", fileId, () -> {
            File input = service.load(fileId);
            // Accepts .docx and .docm names case-insensitively; anything else fails with
            // DOCX_ONLY.
            if (!input.getName().toLowerCase(Locale.ROOT).matches(".*\\.doc[xm]")) {
                throw new BusinessException(WordService.DOCX_ONLY);
            }
            // The output is always named .docx, even for a .docm input.
            File output = service.outputFile(input, "删除宏", ".docx");
            int removed = 0;
            try (InputStream in = new FileInputStream(input); OPCPackage pkg = OPCPackage.open(in)) {
                for (var part : pkg.getParts()) {
                    // removedCount counts the removed parts, so a file without macros is still
                    // saved, with 0.
                    if (VBA_PART.matcher(part.getPartName().getName()).find()) {
                        pkg.removePart(part);
                        removed++;
                    }
                }
                // The main document is the target of the officeDocument relationship. get(0)
                // throws if the package has none, and run reports that as a failure.
                var main = pkg.getPartsByRelationshipType(PackageRelationshipTypes.CORE_DOCUMENT).get(0);
                // Relationships of the VBA type are dropped from the main part, so nothing points
                // at the removed project.
                for (var relation : main.getRelationshipsByType(VBA_RELATION)) {
                    main.removeRelationship(relation.getId());
                }
                // The main part gets the ordinary document content type, turning a macro-enabled
                // package into a plain DOCX one.
                pkg.replaceContentType(main.getContentType(), XWPFRelation.DOCUMENT.getContentType());
                // The package is saved to the new file; the input is left as it was.
                pkg.save(output);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            WordService.putOutput(data, output);
            data.put("removedCount", removed);
            return data;
        });
    }

    Result<Map<String, Object>> clearMetadata(String fileId, Map<String, Object> config) {
        return service.editDocx("CLEAR_METADATA", "清除元数据", "清除元数据", fileId, (document, data) -> {
            // A fields collection limits clearing to the listed keys; these use the names from
            // properties, such as creator rather than author, plus custom property names. Without
            // it, everything is cleared.
            Collection<?> only = value(config, "fields") instanceof Collection<?> list ? list : null;
            List<String> cleared = new ArrayList<>();
            properties(document).forEach((key, property) -> {
                // Only properties with a non-empty value are cleared and reported, so
                // clearedFields lists what actually changed.
                if ((only == null || only.contains(key)) && property.get.get().filter(v -> !v.isEmpty()).isPresent()) {
                    // null clears a core property; company and manager are set to an empty string
                    // instead.
                    property.set.accept(null);
                    cleared.add(key);
                }
            });
            var custom = document.getProperties().getCustomProperties().getUnderlyingProperties();
            for (int i = 0; i < custom.sizeOfPropertyArray(); i++) {
                String key = custom.getPropertyArray(i).getName();
                if (only == null || only.contains(key)) {
                    // Custom properties are removed regardless of value; i-- keeps the index on
                    // the element that shifts into the removed slot.
                    custom.removeProperty(i--);
                    cleared.add(key);
                }
            }
            data.put("clearedFields", cleared);
        });
    }

    Result<Map<String, Object>> modifyMetadata(String fileId, Map<String, Object> config) {
        return service.editDocx("MODIFY_METADATA", "修改元数据", "修改元数据", fileId, (document, data) -> {
            Map<String, Property> properties = properties(document);
            List<String> updated = new ArrayList<>();
            // Only these keys are read. author is stored as creator, and contentStatus and
            // revision cannot be set here.
            for (String key : List.of("title", "subject", "author", "keywords", "description", "category",
                    "lastModifiedBy", "company", "manager")) {
                // A key that is present but blank clears the property and is still reported; e.g.
                // {"title": ""} clears the title and returns title in updatedFields.
                if (config != null && config.containsKey(key)) {
                    String text = str(config, key, "");
                    properties.get(key.equals("author") ? "creator" : key).set.accept(text.isBlank() ? null : text);
                    updated.add(key);
                }
            }
            // Fails when the config names none of these keys, even if it carries other entries.
            if (updated.isEmpty()) {
                throw new BusinessException("请至少填写一项元数据");
            }
            data.put("updatedFields", updated);
        });
    }

    /** 一项文档属性的读写；写入 null 表示清空 */
    private record Property(Supplier<Optional<String>> get, Consumer<String> set) {
    }

    /**
     * Maps setting names to getter/setter pairs over the core and extended properties; the
     * insertion order fixes the order of clearedFields.
     */
    private static Map<String, Property> properties(XWPFDocument document) {
        var core = document.getProperties().getCoreProperties().getUnderlyingProperties();
        var extended = document.getProperties().getExtendedProperties().getUnderlyingProperties();
        Map<String, Property> map = new LinkedHashMap<>();
        map.put("title", new Property(core::getTitleProperty, core::setTitleProperty));
        map.put("subject", new Property(core::getSubjectProperty, core::setSubjectProperty));
        map.put("creator", new Property(core::getCreatorProperty, core::setCreatorProperty));
        map.put("keywords", new Property(core::getKeywordsProperty, core::setKeywordsProperty));
        map.put("description", new Property(core::getDescriptionProperty, core::setDescriptionProperty));
        map.put("category", new Property(core::getCategoryProperty, core::setCategoryProperty));
        map.put("contentStatus", new Property(core::getContentStatusProperty, core::setContentStatusProperty));
        map.put("lastModifiedBy", new Property(core::getLastModifiedByProperty, core::setLastModifiedByProperty));
        map.put("revision", new Property(core::getRevisionProperty, core::setRevisionProperty));
        // Extended properties are read as nullable values and written with an empty string in
        // place of null.
        map.put("company", new Property(() -> Optional.ofNullable(extended.getCompany()),
                text -> extended.setCompany(text == null ? "" : text)));
        map.put("manager", new Property(() -> Optional.ofNullable(extended.getManager()),
                text -> extended.setManager(text == null ? "" : text)));
        return map;
    }

    // ==================== 保护 ====================

    Result<Map<String, Object>> removeProtection(String fileId, String password) {
        return service.run("REMOVE_PROTECTION", "解除保护", fileId, () -> {
            File input = service.load(fileId);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("action", "remove");
            // An OLE2 container here is either an encrypted OOXML file or a legacy binary
            // document; only the former has an EncryptionInfo entry.
            if (FileMagic.valueOf(input) == FileMagic.OLE2) {
                // The file system is opened read-only, so the input is not changed.
                try (POIFSFileSystem fs = new POIFSFileSystem(input, true)) {
                    if (!fs.getRoot().hasEntry("EncryptionInfo")) {
                        throw new BusinessException(WordService.DOCX_ONLY);
                    }
                    var decryptor = Decryptor.getInstance(new EncryptionInfo(fs));
                    // A missing password is treated the same as a wrong one.
                    if (password == null || !decryptor.verifyPassword(password)) {
                        throw new BusinessException(WRONG_PASSWORD);
                    }
                    File output = service.outputFile(input, "解除保护", ".docx");
                    // The decrypted stream is the plain package, copied byte for byte into a new
                    // .docx. Files.copy throws if that file already exists.
                    try (InputStream in = decryptor.getDataStream(fs)) {
                        Files.copy(in, output.toPath());
                    }
                    WordService.putOutput(data, output);
                }
                return data;
            }
            // Otherwise the protection is an editing restriction stored in the settings, and
            // openDocx still requires a .docx name.
            try (XWPFDocument document = WordService.openDocx(input)) {
                if (!document.isEnforcedProtection()) {
                    throw new BusinessException("文档未设置保护");
                }
                var protect = document.getSettings().getCTSettings().getDocumentProtection();
                // A password is required only when the protection stores a hash, either the legacy
                // hash or hashValue. Protection without one is removed with no password.
                if ((protect.isSetHash() || protect.isSetHashValue())
                        && (password == null || !document.validateProtectionPassword(password))) {
                    throw new BusinessException(WRONG_PASSWORD);
                }
                document.removeProtectionEnforcement();
                service.saveDocx(document, input, "解除保护", data);
            }
            return data;
        });
    }

    Result<Map<String, Object>> setProtection(String fileId, String protectionType, String password,
                                              String editRestriction) {
        // open means encrypting with a password needed to open the file; edit, or null, means an
        // editing restriction stored in the document.
        boolean open = "open".equals(protectionType);
        return service.run("SET_PROTECTION", open ? "加密" : "文档保护", fileId, () -> {
            // Validation happens inside run, so an unknown type is logged and returned as a failed
            // Result.
            if (!open && protectionType != null && !protectionType.equals("edit")) {
                throw new BusinessException("不支持的保护类型: " + protectionType + "，可选 edit、open");
            }
            File input = service.load(fileId);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("protectionType", open ? "open" : "edit");
            if (open) {
                // The name is checked here because this path copies the file bytes directly
                // without opening them as DOCX.
                if (!input.getName().toLowerCase(Locale.ROOT).endsWith(".docx")) {
                    throw new BusinessException(WordService.DOCX_ONLY);
                }
                if (password == null || password.isBlank()) {
                    throw new BusinessException("请设置打开密码");
                }
                // Uses agile encryption; confirmPassword derives the key from the password before
                // any data is written.
                var encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
                encryptor.confirmPassword(password);
                File output = service.outputFile(input, "加密", ".docx");
                try (POIFSFileSystem fs = new POIFSFileSystem(); OutputStream file = new FileOutputStream(output)) {
                    // The encrypting stream must close before writeFilesystem, so the encrypted
                    // data and encryption info are complete in fs when it is written out.
                    try (OutputStream out = encryptor.getDataStream(fs)) {
                        Files.copy(input.toPath(), out);
                    }
                    fs.writeFilesystem(file);
                }
                WordService.putOutput(data, output);
                return data;
            }
            // readOnly is the default restriction; the others must be comments, trackedChanges or
            // forms.
            String restriction = editRestriction == null || editRestriction.isBlank() ? "readOnly" : editRestriction;
            // An empty password is passed as null; a non-empty one is hashed with SHA-512.
            String hashed = password == null || password.isEmpty() ? null : password;
            try (XWPFDocument document = WordService.openDocx(input)) {
                switch (restriction) {
                    case "readOnly" -> document.enforceReadonlyProtection(hashed, HashAlgorithm.sha512);
                    case "comments" -> document.enforceCommentsProtection(hashed, HashAlgorithm.sha512);
                    case "trackedChanges" -> document.enforceTrackedChangesProtection(hashed, HashAlgorithm.sha512);
                    case "forms" -> document.enforceFillingFormsProtection(hashed, HashAlgorithm.sha512);
                    default -> throw new BusinessException("不支持的编辑限制: " + restriction
                            + "，可选 readOnly、comments、trackedChanges、forms");
                }
                service.saveDocx(document, input, "文档保护", data);
            }
            return data;
        });
    }

    // ==================== DOM 与 Excel 工具 ====================

    /** 正文、页眉、页脚的根元素 */
    private static List<Node> roots(XWPFDocument document) {
        List<Node> roots = new ArrayList<>();
        roots.add(document.getDocument().getBody().getDomNode());
        document.getHeaderList().forEach(header -> roots.add(header._getHdrFtr().getDomNode()));
        document.getFooterList().forEach(footer -> roots.add(footer._getHdrFtr().getDomNode()));
        return roots;
    }

    /** 正文、页眉、页脚、脚注、尾注的根元素 */
    private static List<Node> rootsWithNotes(XWPFDocument document) {
        // Extends the list from roots in place, adding each footnote and endnote element.
        List<Node> roots = roots(document);
        document.getFootnotes().forEach(note -> roots.add(note.getCTFtnEdn().getDomNode()));
        document.getEndnotes().forEach(note -> roots.add(note.getCTFtnEdn().getDomNode()));
        return roots;
    }

    /**
     * instanceof also makes this false for null, so callers can pass a missing sibling or parent
     * without checking.
     */
    private static boolean isW(Node node, String name) {
        return node instanceof Element && W.equals(node.getNamespaceURI()) && name.equals(node.getLocalName());
    }

    /** root 之下给定名称的 w: 元素（带 m: 的名称为公式元素），按文档顺序 */
    private static List<Element> all(Node root, String... names) {
        List<Element> found = new ArrayList<>();
        collect(root, Set.of(names), found);
        return found;
    }

    /**
     * Depth-first and pre-order, so elements come in document order and each precedes its own
     * descendants. root itself is never included, and the search continues below matching
     * elements.
     */
    private static void collect(Node node, Set<String> names, List<Element> found) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element e && (W.equals(e.getNamespaceURI()) && names.contains(e.getLocalName())
                    || MATH.equals(e.getNamespaceURI()) && names.contains("m:" + e.getLocalName()))) {
                found.add(e);
            }
            collect(child, names, found);
        }
    }

    /**
     * Returns a snapshot of the element children, skipping text and whitespace nodes, so callers
     * may remove or move children while looping.
     */
    private static List<Element> children(Node node) {
        List<Element> list = new ArrayList<>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element e) {
                list.add(e);
            }
        }
        return list;
    }

    /**
     * Skips text nodes such as whitespace between elements; returns null when no element follows.
     */
    private static Node nextElement(Node node) {
        Node next = node.getNextSibling();
        while (next != null && !(next instanceof Element)) {
            next = next.getNextSibling();
        }
        return next;
    }

    /** 用元素的子节点替换元素本身 */
    private static void unwrap(Element element) {
        // Children are moved one at a time in order before the element, so their sequence is kept.
        Node parent = element.getParentNode();
        while (element.getFirstChild() != null) {
            parent.insertBefore(element.getFirstChild(), element);
        }
        parent.removeChild(element);
    }

    /** 删除节点，以及因此只剩 rPr 的 run */
    private static void remove(List<? extends Node> nodes) {
        // Parents of the removed nodes are gathered, and any that is a run left with nothing but
        // rPr is removed too, e.g. a run whose only child was a commentReference. Nodes already
        // detached or queued twice are skipped because their parent is null.
        Set<Node> runs = new LinkedHashSet<>();
        for (Node node : nodes) {
            Node parent = node.getParentNode();
            if (parent != null) {
                parent.removeChild(node);
                runs.add(parent);
            }
        }
        for (Node run : runs) {
            if (isW(run, "r") && run.getParentNode() != null && children(run).stream().allMatch(e -> isW(e, "rPr"))) {
                run.getParentNode().removeChild(run);
            }
        }
    }

    /**
     * Concatenates direct text-node children only; nested elements contribute nothing.
     */
    private static String content(Node node) {
        StringBuilder text = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE) {
                text.append(child.getNodeValue());
            }
        }
        return text.toString();
    }

    /**
     * Replaces all children with one text node and sets xml:space=preserve, so leading and
     * trailing spaces survive.
     */
    private static void setText(Element t, String text) {
        while (t.getFirstChild() != null) {
            t.removeChild(t.getFirstChild());
        }
        t.appendChild(t.getOwnerDocument().createTextNode(text));
        t.setAttributeNS(XMLConstants.XML_NS_URI, "xml:space", "preserve");
    }

    /** 第一个工作表各行的显示文本 */
    private static List<List<String>> sheet(File file) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        // Opened read-only without a password. Formulas are evaluated and every cell is formatted
        // as displayed, so a numeric 1 reads 1, not 1.0.
        try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
            DataFormatter formatter = new DataFormatter();
            var evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            var sheet = workbook.getSheetAt(0);
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                // A missing row becomes an empty list, keeping indices aligned with sheet rows.
                // getLastCellNum is one past the last cell and negative for a row without cells,
                // in which case none are read.
                var row = sheet.getRow(r);
                List<String> cells = new ArrayList<>();
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    // Missing cells inside a row format as empty strings.
                    cells.add(formatter.formatCellValue(row.getCell(c), evaluator));
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    /**
     * Columns past the end of a short row read as empty.
     */
    private static String cell(List<String> row, int index) {
        return index < row.size() ? row.get(index) : "";
    }
}
