package com.syratra.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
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
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.XMLConstants;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.PackageRelationshipTypes;
import org.apache.poi.openxml4j.opc.internal.PackagePropertiesPart;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.usermodel.XWPFComments;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperties;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocProtect;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static com.syratra.service.WordService.bool;
import static com.syratra.service.WordService.str;
import static com.syratra.service.WordService.value;

/**
 * 文本、清理、域、修订、宏、元数据、保护与模板类操作
 */
final class WordTextJobs {

    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static final String WRONG_PASSWORD = "密码错误，无法解除保护";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([^{}]+)}}");
    private static final Pattern SPACES = Pattern.compile("([ \u3000])[ \u3000]+");
    private static final Pattern VBA_PART = Pattern.compile("(?i)(vbaProject\\.bin|vbaData\\.xml)$");
    /** 段落中使其不算空白的元素 */
    private static final String[] CONTENT = {"drawing", "pict", "object", "br", "fldChar", "fldSimple", "instrText",
            "sectPr"};
    /** 修订标记；拒绝属性修订时属性元素中保留的子元素 */
    private static final Set<String> MARKS = Set.of("ins", "del", "moveFrom", "moveTo");
    private static final Set<String> KEPT_PROPS = Set.of("ins", "del", "moveFrom", "moveTo", "rPr", "sectPr",
            "rPrChange", "pPrChange");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final WordService service;

    WordTextJobs(WordService service) {
        this.service = service;
    }

    // ==================== 查找替换与模板 ====================

    @SuppressWarnings("unchecked")
    Result<Map<String, Object>> modifyByRules(String fileId, Map<String, Object> config) {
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
            if (excelFileId == null || excelFileId.isBlank()) {
                throw new BusinessException("请上传Excel规则文件");
            }
            List<List<String>> rows = sheet(service.load(excelFileId));
            List<Map<String, Object>> rules = new ArrayList<>();
            for (int i = bool(config, "hasHeader", true) ? 1 : 0; i < rows.size(); i++) {
                if (!cell(rows.get(i), 0).isBlank()) {
                    rules.add(Map.of("searchText", cell(rows.get(i), 0), "replaceText", cell(rows.get(i), 1)));
                }
            }
            applyRules(document, rules, data);
        });
    }

    Result<Map<String, Object>> generateFromTemplate(String templateFileId, String dataJson, String dataFileId,
                                                     Map<String, Object> config) {
        return service.run("GENERATE_FROM_TEMPLATE", "生成", templateFileId, () -> {
            File template = service.load(templateFileId);
            List<Map<String, String>> records = records(dataJson, dataFileId);
            Map<String, Object> data = new LinkedHashMap<>();
            List<File> outputs = new ArrayList<>();
            for (Map<String, String> record : records) {
                try (XWPFDocument document = WordService.openDocx(template)) {
                    replace(document, PLACEHOLDER,
                            m -> Matcher.quoteReplacement(record.getOrDefault(m.group(1).trim(), m.group())));
                    String suffix = records.size() == 1 ? "生成" : "生成_" + (outputs.size() + 1);
                    outputs.add(service.saveDocx(document, template, suffix, data));
                }
            }
            if (outputs.size() > 1) {
                service.putArchive(data, template, "生成", outputs);
            }
            data.put("count", records.size());
            return data;
        });
    }

    private void applyRules(XWPFDocument document, List<Map<String, Object>> rules, Map<String, Object> data) {
        int ruleCount = 0;
        int replaced = 0;
        for (Map<String, Object> rule : rules) {
            String search = str(rule, "searchText", "");
            if (search.isEmpty()) {
                continue;
            }
            boolean regex = bool(rule, "useRegex", false);
            String replacement = str(rule, "replaceText", "");
            String template = regex ? replacement : Matcher.quoteReplacement(replacement);
            Pattern pattern;
            try {
                pattern = Pattern.compile(regex ? search : Pattern.quote(search),
                        bool(rule, "matchCase", true) ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            } catch (PatternSyntaxException e) {
                throw new BusinessException("正则表达式无效: " + search);
            }
            ruleCount++;
            replaced += replace(document, pattern, m -> template);
        }
        if (ruleCount == 0) {
            throw new BusinessException("请至少提供一条查找替换规则");
        }
        data.put("replacedCount", replaced);
        data.put("ruleCount", ruleCount);
    }

    /**
     * 在正文、表格、页眉页脚的每个段落中替换（匹配可跨越多个 run），替换文本放入匹配开始处的 run，沿用其格式；
     * template 给出 appendReplacement 所用的替换模板。返回替换次数
     */
    private static int replace(XWPFDocument document, Pattern pattern, Function<Matcher, String> template) {
        int count = 0;
        for (Node root : roots(document)) {
            Map<Node, List<Element>> paragraphs = new LinkedHashMap<>();
            for (Element t : all(root, "t")) {
                Node paragraph = t.getParentNode();
                while (paragraph != null && !isW(paragraph, "p")) {
                    paragraph = paragraph.getParentNode();
                }
                paragraphs.computeIfAbsent(paragraph, key -> new ArrayList<>()).add(t);
            }
            for (List<Element> texts : paragraphs.values()) {
                count += replace(texts, pattern, template);
            }
        }
        return count;
    }

    private static int replace(List<Element> nodes, Pattern pattern, Function<Matcher, String> template) {
        String[] texts = nodes.stream().map(WordTextJobs::content).toArray(String[]::new);
        int[] starts = new int[texts.length + 1];
        for (int i = 0; i < texts.length; i++) {
            starts[i + 1] = starts[i] + texts[i].length();
        }
        Matcher m = pattern.matcher(String.join("", texts));
        List<Object[]> edits = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();
        int last = 0;
        while (m.find()) {
            int before = buffer.length() + m.start() - last;
            m.appendReplacement(buffer, template.apply(m));
            if (m.end() > m.start()) {
                edits.add(new Object[]{m.start(), m.end(), buffer.substring(before)});
            }
            last = m.end();
        }
        // 从后往前改，前面各段的偏移保持不变
        for (int k = edits.size() - 1; k >= 0; k--) {
            int start = (int) edits.get(k)[0];
            int end = (int) edits.get(k)[1];
            int i = segment(starts, start);
            int j = segment(starts, end - 1);
            String tail = i == j ? texts[i].substring(end - starts[i]) : "";
            texts[i] = texts[i].substring(0, start - starts[i]) + edits.get(k)[2] + tail;
            for (int s = i + 1; s < j; s++) {
                texts[s] = "";
            }
            if (j > i) {
                texts[j] = texts[j].substring(end - starts[j]);
            }
        }
        for (int i = 0; i < texts.length; i++) {
            if (!texts[i].equals(content(nodes.get(i)))) {
                setText(nodes.get(i), texts[i]);
            }
        }
        return edits.size();
    }

    private static int segment(int[] starts, int position) {
        int i = 0;
        while (!(starts[i] <= position && position < starts[i + 1])) {
            i++;
        }
        return i;
    }

    /** 填充数据：dataJson（对象或对象数组），或 Excel（首行为键，之后每行一条记录） */
    private List<Map<String, String>> records(String dataJson, String dataFileId) throws Exception {
        List<Map<String, String>> records = new ArrayList<>();
        if (dataJson != null && !dataJson.isBlank()) {
            JsonNode root;
            try {
                root = JSON.readTree(dataJson);
            } catch (JsonProcessingException e) {
                throw new BusinessException("填充数据不是有效的JSON");
            }
            for (JsonNode item : root.isArray() ? root : List.of(root)) {
                if (!item.isObject()) {
                    throw new BusinessException("填充数据必须是JSON对象或对象数组");
                }
                Map<String, String> record = new LinkedHashMap<>();
                item.fields().forEachRemaining(field -> {
                    if (!field.getValue().isNull()) {
                        JsonNode v = field.getValue();
                        record.put(field.getKey(), v.isValueNode() ? v.asText() : v.toString());
                    }
                });
                records.add(record);
            }
        } else if (dataFileId != null && !dataFileId.isBlank()) {
            List<List<String>> rows = sheet(service.load(dataFileId));
            for (List<String> row : rows.subList(Math.min(1, rows.size()), rows.size())) {
                Map<String, String> record = new LinkedHashMap<>();
                for (int c = 0; c < rows.get(0).size(); c++) {
                    if (!rows.get(0).get(c).isBlank()) {
                        record.put(rows.get(0).get(c).trim(), cell(row, c));
                    }
                }
                if (record.values().stream().anyMatch(v -> !v.isBlank())) {
                    records.add(record);
                }
            }
        }
        if (records.isEmpty()) {
            throw new BusinessException("请提供填充数据");
        }
        return records;
    }

    // ==================== 清理 ====================

    Result<Map<String, Object>> deleteBlankContent(String fileId, Map<String, Object> config) {
        return service.editDocx("DELETE_BLANK", "删除空白", "删除空白", fileId, (document, data) -> {
            Node body = document.getDocument().getBody().getDomNode();
            int removed = 0;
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
            removed += removeBlank(body, bool(config, "removeBlankParagraphs", true),
                    bool(config, "removeBlankPages", true), false);
            data.put("removedCount", removed);
        });
    }

    /** 删除容器（正文或单元格）中的空白段落与紧随分页符之后的分页段落；单元格至少保留一个段落 */
    private static int removeBlank(Node container, boolean paragraphs, boolean pages, boolean cell) {
        int removed = 0;
        Element previous = null;
        for (Element child : children(container)) {
            if (isW(child, "tbl")) {
                for (Element row : children(child)) {
                    for (Element tc : children(row)) {
                        if (isW(tc, "tc")) {
                            removed += removeBlank(tc, paragraphs, pages, true);
                        }
                    }
                }
            }
            if (isW(child, "p") && text(child).isBlank()) {
                List<Element> content = all(child, CONTENT);
                boolean blank = paragraphs && content.isEmpty();
                boolean extraPage = pages && !content.isEmpty() && content.stream().allMatch(WordTextJobs::isPageBreak)
                        && previous != null && all(previous, "br").stream().anyMatch(WordTextJobs::isPageBreak);
                if ((blank || extraPage)
                        && (!cell || children(container).stream().filter(e -> isW(e, "p")).count() > 1)) {
                    container.removeChild(child);
                    removed++;
                    continue;
                }
            }
            previous = child;
        }
        return removed;
    }

    private static boolean isPageBreak(Element element) {
        return isW(element, "br") && "page".equals(element.getAttributeNS(W, "type"));
    }

    private static String text(Element element) {
        StringBuilder text = new StringBuilder();
        all(element, "t").forEach(t -> text.append(content(t)));
        return text.toString();
    }

    Result<Map<String, Object>> deleteComments(String fileId, Map<String, Object> config) {
        return service.editDocx("DELETE_COMMENTS", "删除批注", "删除批注", fileId, (document, data) -> {
            XWPFComments comments = document.getDocComments();
            int count = comments == null ? 0 : comments.getComments().size();
            for (int i = 0; i < count; i++) {
                comments.removeComment(0);
            }
            for (Node root : roots(document)) {
                remove(all(root, "commentRangeStart", "commentRangeEnd", "commentReference"));
            }
            data.put("removedCount", count);
        });
    }

    Result<Map<String, Object>> removeHyperlinks(String fileId, Map<String, Object> config) {
        return service.editDocx("REMOVE_LINKS", "取消超链接", "取消超链接", fileId, (document, data) -> {
            int count = 0;
            for (Node root : roots(document)) {
                for (Element link : all(root, "hyperlink")) {
                    unwrap(link);
                    count++;
                }
                count += fields(root, true, "unlink");
            }
            data.put("removedCount", count);
        });
    }

    // ==================== 域与修订 ====================

    Result<Map<String, Object>> manageFields(String fileId, Map<String, Object> config) {
        return service.editDocx("MANAGE_FIELDS", "域处理", "域处理", fileId, (document, data) -> {
            String action = str(config, "action", "unlink");
            if (!Set.of("unlink", "delete", "update").contains(action)) {
                throw new BusinessException("不支持的域处理方式: " + action + "，可选 unlink、delete、update");
            }
            int count = 0;
            for (Node root : roots(document)) {
                count += fields(root, false, action);
            }
            if (action.equals("update")) {
                document.enforceUpdateFields();
            }
            data.put("fieldCount", count);
            data.put("action", action);
        });
    }

    /** 一个复杂域：code 为域代码部分（含各 fldChar），result 为显示结果 */
    private static final class Field {
        final List<Node> code = new ArrayList<>();
        final List<Node> result = new ArrayList<>();
        final StringBuilder instruction = new StringBuilder();
        boolean separated;
    }

    /**
     * 处理复杂域与 fldSimple：unlink 只留显示结果，delete 连同结果删除，update 不改动；
     * hyperlinksOnly 时只处理 HYPERLINK 域。返回处理的域数
     */
    private static int fields(Node root, boolean hyperlinksOnly, String action) {
        Deque<Field> open = new ArrayDeque<>();
        List<Field> found = new ArrayList<>();
        for (Element run : all(root, "r")) {
            for (Element child : children(run)) {
                if (isW(child, "rPr")) {
                    continue;
                }
                String type = isW(child, "fldChar") ? child.getAttributeNS(W, "fldCharType") : "";
                if (type.equals("begin")) {
                    open.push(new Field());
                }
                Field own = type.isEmpty() ? null : open.peek();
                for (Field field : open) {
                    (field == own || !field.separated ? field.code : field.result).add(child);
                }
                if (isW(child, "instrText") && !open.isEmpty() && !open.peek().separated) {
                    open.peek().instruction.append(content(child));
                }
                if (own != null && type.equals("separate")) {
                    own.separated = true;
                } else if (own != null && type.equals("end")) {
                    found.add(open.pop());
                }
            }
        }
        int count = 0;
        List<Node> removed = new ArrayList<>();
        for (Field field : found) {
            if (selected(field.instruction.toString(), hyperlinksOnly)) {
                count++;
                if (!action.equals("update")) {
                    removed.addAll(field.code);
                }
                if (action.equals("delete")) {
                    removed.addAll(field.result);
                }
            }
        }
        for (Element simple : all(root, "fldSimple")) {
            if (selected(simple.getAttributeNS(W, "instr"), hyperlinksOnly)) {
                count++;
                if (action.equals("unlink")) {
                    unwrap(simple);
                } else if (action.equals("delete")) {
                    removed.add(simple);
                }
            }
        }
        remove(removed);
        return count;
    }

    private static boolean selected(String instruction, boolean hyperlinksOnly) {
        return !hyperlinksOnly || instruction.trim().toUpperCase(Locale.ROOT).startsWith("HYPERLINK");
    }

    Result<Map<String, Object>> manageRevisions(String fileId, Map<String, Object> config) {
        return service.editDocx("MANAGE_REVISIONS", "修订处理", "修订处理", fileId, (document, data) -> {
            String action = str(config, "action", "accept");
            if (!action.equals("accept") && !action.equals("reject")) {
                throw new BusinessException("不支持的修订处理方式: " + action + "，可选 accept、reject");
            }
            int count = 0;
            for (Node root : roots(document)) {
                count += revisions(root, action.equals("accept"));
            }
            document.setTrackRevisions(false);
            data.put("revisionCount", count);
            data.put("action", action);
        });
    }

    private static int revisions(Node root, boolean accept) {
        List<Element> changes = all(root, "rPrChange", "pPrChange");
        for (Element change : changes) {
            Node props = change.getParentNode();
            List<Element> old = children(change);
            if (!accept && !old.isEmpty()) {
                Node anchor = null;
                for (Element child : children(props)) {
                    if (!KEPT_PROPS.contains(child.getLocalName())) {
                        props.removeChild(child);
                    } else if (anchor == null && !MARKS.contains(child.getLocalName())) {
                        anchor = child;
                    }
                }
                for (Element child : children(old.get(0))) {
                    props.insertBefore(child, anchor);
                }
            }
            props.removeChild(change);
        }
        List<Element> marks = all(root, MARKS.toArray(String[]::new));
        for (Element mark : marks) {
            Node parent = mark.getParentNode();
            boolean drop = accept == (isW(mark, "del") || isW(mark, "moveFrom"));
            if (isW(parent, "rPr") || isW(parent, "trPr")) {
                // 段落标记或表格行上的修订
                parent.removeChild(mark);
                Node owner = parent.getParentNode();
                if (drop && isW(owner, "tr")) {
                    owner.getParentNode().removeChild(owner);
                } else if (drop) {
                    mergeWithNext(owner.getParentNode());
                }
            } else if (drop) {
                parent.removeChild(mark);
            } else {
                for (Element text : all(mark, "delText", "delInstrText")) {
                    rename(text, isW(text, "delText") ? "t" : "instrText");
                }
                unwrap(mark);
            }
        }
        remove(all(root, "moveFromRangeStart", "moveFromRangeEnd", "moveToRangeStart", "moveToRangeEnd"));
        return changes.size() + marks.size();
    }

    /** 段落标记被删除：把段落内容并入下一段开头 */
    private static void mergeWithNext(Node paragraph) {
        Node next = paragraph.getNextSibling();
        while (next != null && !(next instanceof Element)) {
            next = next.getNextSibling();
        }
        if (!isW(paragraph, "p") || !isW(next, "p")) {
            return;
        }
        Node anchor = children(next).stream().filter(e -> !isW(e, "pPr")).findFirst().orElse(null);
        for (Element child : children(paragraph)) {
            if (!isW(child, "pPr")) {
                next.insertBefore(child, anchor);
            }
        }
        paragraph.getParentNode().removeChild(paragraph);
    }

    // ==================== 宏与元数据 ====================

    Result<Map<String, Object>> deleteMacros(String fileId, Map<String, Object> config) {
        return service.run("DELETE_MACROS", "删除宏", fileId, () -> {
            File input = service.load(fileId);
            String name = input.getName().toLowerCase(Locale.ROOT);
            if (!name.endsWith(".docx") && !name.endsWith(".docm")) {
                throw new BusinessException(WordService.DOCX_ONLY);
            }
            File output = service.outputFile(input, "删除宏", ".docx");
            int removed = 0;
            try (InputStream in = new FileInputStream(input); OPCPackage pkg = OPCPackage.open(in)) {
                for (PackagePart part : pkg.getParts()) {
                    if (VBA_PART.matcher(part.getPartName().getName()).find()) {
                        pkg.removePart(part);
                        removed++;
                    }
                }
                PackagePart main = pkg.getPartsByRelationshipType(PackageRelationshipTypes.CORE_DOCUMENT).get(0);
                List<String> links = new ArrayList<>();
                for (PackageRelationship relation : main.getRelationships()) {
                    if (VBA_PART.matcher(relation.getTargetURI().toString()).find()) {
                        links.add(relation.getId());
                    }
                }
                links.forEach(main::removeRelationship);
                pkg.replaceContentType(main.getContentType(), XWPFRelation.DOCUMENT.getContentType());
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
            Collection<?> only = value(config, "fields") instanceof Collection<?> list ? list : null;
            List<String> cleared = new ArrayList<>();
            properties(document).forEach((key, property) -> {
                String current = property.get.get();
                if ((only == null || only.contains(key)) && current != null && !current.isEmpty()) {
                    property.set.accept(null);
                    cleared.add(key);
                }
            });
            CTProperties custom = document.getProperties().getCustomProperties().getUnderlyingProperties();
            for (int i = 0; i < custom.sizeOfPropertyArray(); i++) {
                String key = custom.getPropertyArray(i).getName();
                if (only == null || only.contains(key)) {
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
            for (String key : List.of("title", "subject", "author", "keywords", "description", "category",
                    "lastModifiedBy", "company", "manager")) {
                if (config != null && config.containsKey(key)) {
                    String text = str(config, key, "");
                    properties.get(key.equals("author") ? "creator" : key).set.accept(text.isBlank() ? null : text);
                    updated.add(key);
                }
            }
            if (updated.isEmpty()) {
                throw new BusinessException("请至少填写一项元数据");
            }
            data.put("updatedFields", updated);
        });
    }

    /** 一项文档属性的读写；写入 null 表示清空 */
    private record Property(Supplier<String> get, Consumer<String> set) {
    }

    private static Map<String, Property> properties(XWPFDocument document) {
        PackagePropertiesPart core = document.getProperties().getCoreProperties().getUnderlyingProperties();
        var extended = document.getProperties().getExtendedProperties().getUnderlyingProperties();
        Map<String, Property> map = new LinkedHashMap<>();
        map.put("title", new Property(() -> core.getTitleProperty().orElse(null), core::setTitleProperty));
        map.put("subject", new Property(() -> core.getSubjectProperty().orElse(null), core::setSubjectProperty));
        map.put("creator", new Property(() -> core.getCreatorProperty().orElse(null), core::setCreatorProperty));
        map.put("keywords", new Property(() -> core.getKeywordsProperty().orElse(null), core::setKeywordsProperty));
        map.put("description", new Property(() -> core.getDescriptionProperty().orElse(null),
                core::setDescriptionProperty));
        map.put("category", new Property(() -> core.getCategoryProperty().orElse(null), core::setCategoryProperty));
        map.put("contentStatus", new Property(() -> core.getContentStatusProperty().orElse(null),
                core::setContentStatusProperty));
        map.put("lastModifiedBy", new Property(() -> core.getLastModifiedByProperty().orElse(null),
                core::setLastModifiedByProperty));
        map.put("revision", new Property(() -> core.getRevisionProperty().orElse(null), core::setRevisionProperty));
        map.put("company", new Property(extended::getCompany, text -> {
            if (text != null) {
                extended.setCompany(text);
            } else if (extended.isSetCompany()) {
                extended.unsetCompany();
            }
        }));
        map.put("manager", new Property(extended::getManager, text -> {
            if (text != null) {
                extended.setManager(text);
            } else if (extended.isSetManager()) {
                extended.unsetManager();
            }
        }));
        return map;
    }

    // ==================== 保护 ====================

    Result<Map<String, Object>> removeProtection(String fileId, String password) {
        return service.run("REMOVE_PROTECTION", "解除保护", fileId, () -> {
            File input = service.load(fileId);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("action", "remove");
            if (FileMagic.valueOf(input) == FileMagic.OLE2) {
                try (POIFSFileSystem fs = new POIFSFileSystem(input, true)) {
                    if (!fs.getRoot().hasEntry("EncryptionInfo")) {
                        throw new BusinessException(WordService.DOCX_ONLY);
                    }
                    Decryptor decryptor = Decryptor.getInstance(new EncryptionInfo(fs));
                    if (password == null || !decryptor.verifyPassword(password)) {
                        throw new BusinessException(WRONG_PASSWORD);
                    }
                    File output = service.outputFile(input, "解除保护", ".docx");
                    try (InputStream in = decryptor.getDataStream(fs)) {
                        Files.copy(in, output.toPath());
                    }
                    WordService.putOutput(data, output);
                }
                return data;
            }
            try (XWPFDocument document = WordService.openDocx(input)) {
                if (!document.isEnforcedProtection()) {
                    throw new BusinessException("文档未设置保护");
                }
                CTDocProtect protect = document.getSettings().getCTSettings().getDocumentProtection();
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
        boolean open = "open".equals(protectionType);
        return service.run("SET_PROTECTION", open ? "加密" : "文档保护", fileId, () -> {
            if (!open && protectionType != null && !protectionType.equals("edit")) {
                throw new BusinessException("不支持的保护类型: " + protectionType + "，可选 edit、open");
            }
            File input = service.load(fileId);
            Map<String, Object> data = new LinkedHashMap<>();
            if (open) {
                if (!input.getName().toLowerCase(Locale.ROOT).endsWith(".docx")) {
                    throw new BusinessException(WordService.DOCX_ONLY);
                }
                if (password == null || password.isBlank()) {
                    throw new BusinessException("请设置打开密码");
                }
                Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
                encryptor.confirmPassword(password);
                File output = service.outputFile(input, "加密", ".docx");
                try (POIFSFileSystem fs = new POIFSFileSystem()) {
                    try (OutputStream out = encryptor.getDataStream(fs)) {
                        Files.copy(input.toPath(), out);
                    }
                    try (OutputStream out = new FileOutputStream(output)) {
                        fs.writeFilesystem(out);
                    }
                }
                WordService.putOutput(data, output);
                data.put("protectionType", "open");
                return data;
            }
            String restriction = editRestriction == null || editRestriction.isBlank() ? "readOnly" : editRestriction;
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
            data.put("protectionType", "edit");
            return data;
        });
    }

    // ==================== DOM 工具 ====================

    /** 正文、页眉、页脚的根元素 */
    private static List<Node> roots(XWPFDocument document) {
        List<Node> roots = new ArrayList<>();
        roots.add(document.getDocument().getBody().getDomNode());
        document.getHeaderList().forEach(header -> roots.add(header._getHdrFtr().getDomNode()));
        document.getFooterList().forEach(footer -> roots.add(footer._getHdrFtr().getDomNode()));
        return roots;
    }

    private static boolean isW(Node node, String name) {
        return node instanceof Element && W.equals(node.getNamespaceURI()) && name.equals(node.getLocalName());
    }

    /** root 的后代中给定名称的 w: 元素，按文档顺序 */
    private static List<Element> all(Node root, String... names) {
        List<Element> found = new ArrayList<>();
        collect(root, Set.of(names), found);
        return found;
    }

    private static void collect(Node node, Set<String> names, List<Element> found) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element e && W.equals(e.getNamespaceURI()) && names.contains(e.getLocalName())) {
                found.add(e);
            }
            collect(child, names, found);
        }
    }

    private static List<Element> children(Node node) {
        List<Element> list = new ArrayList<>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element e) {
                list.add(e);
            }
        }
        return list;
    }

    /** 用元素的子节点替换元素本身 */
    private static void unwrap(Element element) {
        Node parent = element.getParentNode();
        while (element.getFirstChild() != null) {
            parent.insertBefore(element.getFirstChild(), element);
        }
        parent.removeChild(element);
    }

    /** 删除节点，并删除因此变空的 run */
    private static void remove(List<? extends Node> nodes) {
        Set<Node> runs = new LinkedHashSet<>();
        for (Node node : nodes) {
            Node parent = node.getParentNode();
            if (parent != null) {
                parent.removeChild(node);
                if (isW(parent, "r")) {
                    runs.add(parent);
                }
            }
        }
        for (Node run : runs) {
            if (run.getParentNode() != null && children(run).stream().allMatch(e -> isW(e, "rPr"))) {
                run.getParentNode().removeChild(run);
            }
        }
    }

    private static void rename(Element element, String name) {
        Element renamed = element.getOwnerDocument().createElementNS(W, "w:" + name);
        setText(renamed, content(element));
        element.getParentNode().replaceChild(renamed, element);
    }

    /** 元素直接包含的文本（XmlBeans 的 DOM 不支持 getTextContent） */
    private static String content(Node node) {
        StringBuilder text = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE) {
                text.append(child.getNodeValue());
            }
        }
        return text.toString();
    }

    private static void setText(Element t, String text) {
        while (t.getFirstChild() != null) {
            t.removeChild(t.getFirstChild());
        }
        t.appendChild(t.getOwnerDocument().createTextNode(text));
        t.setAttributeNS(XMLConstants.XML_NS_URI, "xml:space", "preserve");
    }

    // ==================== Excel ====================

    /** 第一个工作表的各行（按显示文本） */
    private static List<List<String>> sheet(File file) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            Sheet sheet = workbook.getSheetAt(0);
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                List<String> cells = new ArrayList<>();
                for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                    cells.add(formatter.formatCellValue(row.getCell(c), evaluator));
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    private static String cell(List<String> row, int index) {
        return index < row.size() ? row.get(index) : "";
    }
}
