/*
 * Runs picture and watermark operations on DOCX packages through Apache POI and raw XML cursors.
 * Each public operation hands a lambda to WordService.editDocx or WordService.run. pictures()
 * lists every picture as a Pic, in order: body first, then headers, then footers. copies() finds
 * the matching mc:Fallback duplicates, so deletes and replacements keep both renderings in step.
 * rewrite() decodes each picture part once, lets a Redraw callback produce new bytes and writes
 * them back into the package. Watermarks work on header XML: addWatermark copies POI-generated VML
 * paragraphs into headers, and deleteWatermarks removes drawings that watermarkKind classifies.
 */
package com.syratra.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratra.common.exception.BusinessException;
import com.syratra.common.result.Result;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.xml.namespace.QName;

import org.apache.poi.common.usermodel.PictureType;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.ooxml.util.POIXMLUnits;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHdrFtrRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHdrFtr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.springframework.web.multipart.MultipartFile;

/**
 * 图片与水印类操作
 */
final class WordPictureJobs {

    /**
     * Namespace URIs from which the QNames below are built, used to match WordprocessingML, VML,
     * DrawingML and relationship elements and attributes.
     */
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static final String V = "urn:schemas-microsoft-com:vml";
    private static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";
    private static final String WP = "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing";
    private static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final QName W_DRAWING = new QName(W, "drawing"), W_PICT = new QName(W, "pict");
    private static final QName A_BLIP = new QName(A, "blip"), A_EXT = new QName(A, "ext");
    private static final QName WP_EXTENT = new QName(WP, "extent"), WP_ANCHOR = new QName(WP, "anchor");
    private static final QName V_SHAPE = new QName(V, "shape"), V_IMAGEDATA = new QName(V, "imagedata"),
            V_TEXTPATH = new QName(V, "textpath");
    private static final QName R_EMBED = new QName(R, "embed"), R_ID = new QName(R, "id");
    private static final String MC = "http://schemas.openxmlformats.org/markup-compatibility/2006";
    private static final QName MC_FALLBACK = new QName(MC, "Fallback"), MC_ALTERNATE = new QName(MC, "AlternateContent");
    /**
     * These QNames have no namespace, matching the unprefixed cx/cy attributes of wp:extent and
     * a:ext and the style attribute of VML shapes.
     */
    private static final QName CX = new QName("cx"), CY = new QName("cy"), STYLE = new QName("style");

    /** 可重绘的图片类型及其 ImageIO 格式名 */
    private static final Map<PictureType, String> FORMATS = Map.of(
            PictureType.PNG, "png", PictureType.JPEG, "jpeg", PictureType.GIF, "gif", PictureType.BMP, "bmp");
    /**
     * Used as the fixed quality for stamped JPEGs and as the default imageQuality in optimize; it
     * only affects the jpeg writer.
     */
    private static final float JPEG_QUALITY = 0.75f;
    /**
     * One centimetre is 360000 EMU, so a width of 5 cm becomes 1800000 EMU.
     */
    private static final long EMU_PER_CM = 360000;
    /**
     * A twip is 1/20 pt and a point is 12700 EMU, hence 635 EMU per twip.
     */
    private static final long EMU_PER_TWIP = 635;
    /**
     * The three header kinds that receive a watermark paragraph.
     */
    private static final STHdrFtr.Enum[] HEADER_TYPES = {
            XWPFHeaderFooterPolicy.DEFAULT, XWPFHeaderFooterPolicy.FIRST, XWPFHeaderFooterPolicy.EVEN};
    private static final ObjectMapper JSON = new ObjectMapper();

    private final WordService service;

    WordPictureJobs(WordService service) {
        this.service = service;
    }

    /**
     * Removes every picture together with its fallback copies and reports how many pictures were
     * found.
     */
    Result<Map<String, Object>> deleteImages(String fileId, Map<String, Object> config) {
        return service.editDocx("DELETE_IMAGES", "删除图片", "删除图片", fileId, (doc, data) -> {
            List<Pic> pics = pictures(doc);
            for (Pic pic : pics) {
                // Copies are removed before the picture itself, because copies() walks up from
                // pic.node() to its mc:AlternateContent and needs the node still attached.
                copies(pic).forEach(copy -> remove(copy.node()));
                remove(pic.node());
            }
            // Counts primary pictures only; removed fallback copies are not added.
            data.put("removedCount", pics.size());
        });
    }

    Result<Map<String, Object>> replaceImagesWithFile(String fileId, String configJson, MultipartFile targetImage, MultipartFile sourceImage) {
        return service.editDocx("REPLACE_IMAGES", "替换图片", "替换图片", fileId, (doc, data) -> {
            if (sourceImage == null || sourceImage.isEmpty()) {
                throw new BusinessException("请上传用于替换的图片");
            }
            Map<String, Object> config = parseConfig(configJson);
            byte[] source = sourceImage.getBytes();
            // The format is taken from the magic bytes, not from the file name or content type.
            PictureType type = PictureType.valueOf(FileMagic.valueOf(source));
            if (!FORMATS.containsKey(type)) {
                throw new BusinessException("请上传PNG、JPEG、GIF或BMP格式的替换图片");
            }
            // With no target image uploaded, selection falls back to imageIndexes.
            byte[] target = targetImage == null || targetImage.isEmpty() ? null : targetImage.getBytes();
            List<Integer> indexes = numbers(config, "imageIndexes");
            List<Pic> pics = pictures(doc);
            int replaced = 0;
            for (int i = 0; i < pics.size(); i++) {
                Pic pic = pics.get(i);
                // With a target image, pictures whose bytes equal it exactly are replaced.
                // Otherwise the 1-based imageIndexes apply, and an absent list selects all. For
                // example, "2,3" picks the second and third pictures in the order body, headers,
                // footers.
                if (target != null ? Arrays.equals(pic.data().getData(), target) : indexes == null || indexes.contains(i + 1)) {
                    // Relationship ids are local to a part, so the new data is added to the
                    // header/footer or main document that owns this picture's relationship.
                    String relId = pic.part() instanceof XWPFHeaderFooter part ? part.addPictureData(source, type)
                            : ((XWPFDocument) pic.part()).addPictureData(source, type);
                    // copies() compares against the picture's current relationship id, so the
                    // copies must be updated before pic.blip is changed.
                    copies(pic).forEach(copy -> setAttr(copy.blip(), copy.relAttr(), relId));
                    setAttr(pic.blip(), pic.relAttr(), relId);
                    replaced++;
                }
            }
            // When no picture matched, the operation fails with an error instead of reporting
            // zero.
            if (replaced == 0) {
                throw new BusinessException("未找到要替换的图片");
            }
            data.put("replacedCount", replaced);
        });
    }

    Result<Map<String, Object>> addWatermarkToImages(String fileId, Map<String, Object> config) {
        return service.editDocx("IMAGE_WATERMARK", "图片水印", "图片水印", fileId, (doc, data) -> {
            String text = watermarkText(config);
            String position = WordService.str(config, "position", "center");
            if (!List.of("center", "bottomRight", "tile").contains(position)) {
                throw new BusinessException("参数 position 只能是 center、bottomRight 或 tile");
            }
            // Opacity defaults to 0.3, and a fontSize of 0 means stamp() derives the size from the
            // image width.
            float opacity = (float) WordService.num(config, "opacity", 0.3);
            int fontSize = WordService.integer(config, "fontSize", 0);
            if (opacity < 0 || opacity > 1 || fontSize < 0) {
                throw new BusinessException("参数 opacity 须在0到1之间，fontSize 不能为负数");
            }
            // color() has already enforced #RRGGBB, so Color.decode cannot fail on the format.
            Color color = Color.decode(color(config, "#808080"));
            // Each decodable picture part is stamped and re-encoded in its own format. Parts that
            // cannot be decoded are left unchanged and are not counted.
            data.put("watermarkedCount", rewrite(pictures(doc), (img, old) ->
                    encode(stamp(img, text, position, opacity, color, fontSize), img.format(), JPEG_QUALITY)));
        });
    }

    Result<Map<String, Object>> extractImages(String fileId, Map<String, Object> config) {
        // This operation only reads the document, so it uses run and never saves the docx.
        return service.run("EXTRACT_IMAGES", "提取图片", fileId, () -> {
            File input = service.load(fileId);
            try (XWPFDocument doc = WordService.openDocx(input)) {
                // Distinct picture parts are kept in first-appearance order, so a part referenced
                // several times is written once.
                Set<XWPFPictureData> parts = new LinkedHashSet<>();
                for (Pic pic : pictures(doc)) {
                    parts.add(pic.data());
                }
                if (parts.isEmpty()) {
                    throw new BusinessException("文档中没有图片");
                }
                List<File> files = new ArrayList<>();
                for (XWPFPictureData picture : parts) {
                    // Files are numbered from 1, with the extension POI suggests for the picture
                    // data.
                    File file = service.outputFile(input, "图片" + (files.size() + 1), "." + picture.suggestFileExtension());
                    Files.write(file.toPath(), picture.getData());
                    files.add(file);
                }
                Map<String, Object> data = new LinkedHashMap<>();
                service.putArchive(data, input, "提取图片", files);
                data.put("count", files.size());
                return data;
            }
        });
    }

    Result<Map<String, Object>> adjustImageLayout(String fileId, Map<String, Object> config) {
        return service.editDocx("ADJUST_IMAGE_LAYOUT", "图片布局", "图片布局", fileId, (doc, data) -> {
            String alignment = WordService.str(config, "alignment", "center");
            if (!List.of("left", "center", "right").contains(alignment)) {
                throw new BusinessException("参数 alignment 只能是 left、center 或 right");
            }
            // An explicit width in cm takes priority. At 0, widthPercent of the section's text
            // width is used instead.
            double widthCm = WordService.num(config, "width", 0);
            double percent = WordService.num(config, "widthPercent", 100);
            if (widthCm < 0 || percent <= 0) {
                throw new BusinessException("参数 width 与 widthPercent 必须大于0");
            }
            List<CTSectPr> sections = WordService.sections(doc);
            List<Pic> pics = pictures(doc);
            for (Pic pic : pics) {
                // For example, 8 cm gives 2880000 EMU. Without a width, a default A4 section has
                // (11906-3600)*635 = 5274310 EMU, and 50% gives 2637155 EMU.
                long width = widthCm > 0 ? Math.round(widthCm * EMU_PER_CM)
                        : Math.round(textWidth(sections.get(pic.section())) * percent / 100);
                resize(pic, width);
                // Sets the justification of the paragraph that holds the picture, not of the
                // picture element.
                align(pic.node(), STJc.Enum.forString(alignment));
            }
            data.put("adjustedCount", pics.size());
        });
    }

    Result<Map<String, Object>> optimize(String fileId, Map<String, Object> config) {
        return service.run("OPTIMIZE", "优化压缩", fileId, () -> {
            File input = service.load(fileId);
            try (XWPFDocument doc = WordService.openDocx(input)) {
                double quality = WordService.num(config, "imageQuality", JPEG_QUALITY);
                int maxWidth = WordService.integer(config, "maxImageWidth", 1600);
                if (quality <= 0 || quality > 1 || maxWidth <= 0) {
                    throw new BusinessException("参数 imageQuality 须在0到1之间，maxImageWidth 须大于0");
                }
                // Returning null keeps the original bytes. Images within maxWidth are skipped
                // unless they are JPEG, and JPEGs are always re-encoded so that the requested
                // quality applies.
                int count = rewrite(pictures(doc), (img, old) -> {
                    int width = img.image().getWidth();
                    if (width <= maxWidth && !img.format().equals("jpeg")) {
                        return null;
                    }
                    int newWidth = Math.min(width, maxWidth);
                    // The height scales with the width and is at least 1 pixel. For example,
                    // 3200x1800 with maxWidth 1600 becomes 1600x900.
                    int newHeight = (int) Math.max(1, Math.round((double) img.image().getHeight() * newWidth / width));
                    byte[] bytes = encode(copy(img.image(), newWidth, newHeight, img.format()), img.format(), (float) quality);
                    // New bytes are kept only when they are smaller than the old ones, so no
                    // single image grows.
                    return bytes.length < old.length ? bytes : null;
                });
                Map<String, Object> data = new LinkedHashMap<>();
                // The sizes are read after saving and compare the whole input and output files.
                // savedBytes can therefore be negative.
                File output = service.saveDocx(doc, input, "优化压缩", data);
                data.put("originalSize", input.length());
                data.put("optimizedSize", output.length());
                data.put("savedBytes", input.length() - output.length());
                data.put("optimizedImages", count);
                return data;
            }
        });
    }

    Result<Map<String, Object>> addWatermark(String fileId, Map<String, Object> config) {
        return service.editDocx("ADD_WATERMARK", "添加水印", "添加水印", fileId, (doc, data) -> {
            String text = watermarkText(config);
            String color = color(config, "#C0C0C0");
            // 水印段落取自 createWatermark；它不改动已有页眉，故对已有页眉追加该段落
            Map<STHdrFtr.Enum, CTP> marks = new LinkedHashMap<>();
            // A throwaway document supplies the watermark markup: createWatermark builds a VML
            // text-shape header for each kind, and the first paragraph of each is copied out.
            try (XWPFDocument template = new XWPFDocument()) {
                XWPFHeaderFooterPolicy policy = new XWPFHeaderFooterPolicy(template);
                policy.createWatermark(text);
                for (STHdrFtr.Enum type : HEADER_TYPES) {
                    CTP mark = (CTP) policy.getHeader(type)._getHdrFtr().getPArray(0).copy();
                    XmlObject shape = first(mark, V_SHAPE);
                    setAttr(shape, new QName("fillcolor"), color);
                    // Sets the fill to the requested colour and appends rotation:315 to the
                    // shape's existing style.
                    setAttr(shape, STYLE, attr(shape, STYLE) + ";rotation:315");
                    marks.put(type, mark);
                }
            }
            // 没有自己页眉的节沿用前面节的页眉，故只为第1节缺少的类型新建页眉（其后各节沿用）
            Set<XWPFHeader> done = new LinkedHashSet<>();
            List<CTSectPr> sections = WordService.sections(doc);
            for (CTSectPr sectPr : sections) {
                XWPFHeaderFooterPolicy policy = new XWPFHeaderFooterPolicy(doc, sectPr);
                for (STHdrFtr.Enum type : HEADER_TYPES) {
                    XWPFHeader header = policy.getHeader(type);
                    if (header == null && sectPr == sections.get(0)) {
                        // Each new header receives its own copy, so the template paragraph in
                        // marks is never attached anywhere.
                        policy.createHeader(type, new XWPFParagraph[]{new XWPFParagraph((CTP) marks.get(type).copy(), doc)});
                    } else if (header != null && done.add(header)) {
                        // addNewP creates an empty paragraph, and set copies the template's
                        // content into it.
                        header._getHdrFtr().addNewP().set(marks.get(type));
                    }
                }
            }
            data.put("watermarkText", text);
        });
    }

    Result<Map<String, Object>> deleteWatermark(String fileId, Map<String, Object> config) {
        return deleteWatermarks("DELETE_WATERMARK", fileId, config, false);
    }

    Result<Map<String, Object>> deleteWatermarkScoped(String fileId, Map<String, Object> config) {
        return deleteWatermarks("DELETE_WATERMARK_SCOPED", fileId, config, true);
    }

    /** 删除页眉中的水印；scoped 时按 type 与 sections 筛选 */
    private Result<Map<String, Object>> deleteWatermarks(String operation, String fileId, Map<String, Object> config,
                                                         boolean scoped) {
        return service.editDocx(operation, "删除水印", "删除水印", fileId, (doc, data) -> {
            // Unscoped deletion ignores type and sections: it uses all header parts and every
            // watermark kind.
            String type = scoped ? WordService.str(config, "type", "all") : "all";
            if (!List.of("text", "image", "all").contains(type)) {
                throw new BusinessException("参数 type 只能是 text、image 或 all");
            }
            List<Integer> chosen = scoped ? numbers(config, "sections") : null;
            // Starts from all headers. A sections list replaces that set with the headers
            // referenced by the chosen 1-based sections. A section without its own header
            // references contributes none.
            Set<XWPFHeader> headers = new LinkedHashSet<>(doc.getHeaderList());
            if (chosen != null) {
                List<CTSectPr> sections = WordService.sections(doc);
                headers.clear();
                for (int n : chosen) {
                    // Every requested number is checked against the section count, and an
                    // out-of-range number fails the whole operation.
                    if (n < 1 || n > sections.size()) {
                        throw new BusinessException("参数 sections 超出范围，文档共" + sections.size() + "节");
                    }
                    headers.addAll(headers(doc, sections.get(n - 1)));
                }
            }
            int removed = 0;
            for (XWPFHeader header : headers) {
                // find does not descend into matched elements, so a w:pict nested in a w:drawing
                // is not visited twice.
                for (XmlObject node : find(header._getHdrFtr(), W_DRAWING, W_PICT)) {
                    String kind = watermarkKind(node);
                    // A null kind means the node is not a watermark, so it is never removed.
                    if (kind != null && (type.equals("all") || type.equals(kind))) {
                        remove(node);
                        removed++;
                    }
                }
            }
            // When nothing was removed, the operation fails with an error instead of reporting
            // zero.
            if (removed == 0) {
                throw new BusinessException("未检测到水印");
            }
            data.put("removedCount", removed);
        });
    }

    /** section：所在节序号，从0起，页眉页脚算最后一节 */
    private record Pic(POIXMLDocumentPart part, XmlObject node, XmlObject blip, QName relAttr, int section) {
        XWPFPictureData data() {
            // Resolves the relationship on every call, so it reflects any id written into the blip
            // since the Pic was built.
            return (XWPFPictureData) part.getRelationById(attr(blip, relAttr));
        }
    }

    /** 按文档顺序找出正文（含表格）、页眉、页脚中的全部图片 */
    private static List<Pic> pictures(XWPFDocument doc) {
        List<Pic> pics = new ArrayList<>();
        int section = 0;
        try (XmlCursor c = doc.getDocument().getBody().newCursor()) {
            // Top-level body children are scanned in order. A paragraph whose pPr holds a sectPr
            // ends a section, so the index rises only after that paragraph's pictures are
            // collected. Tables are covered because collect searches all descendants.
            for (boolean more = c.toFirstChild(); more; more = c.toNextSibling()) {
                XmlObject child = c.getObject();
                collect(doc, child, section, pics);
                if (child instanceof CTP p && p.isSetPPr() && p.getPPr().isSetSectPr()) {
                    section++;
                }
            }
        }
        // Headers and footers all get the final section count as their index.
        List<XWPFHeaderFooter> parts = new ArrayList<>(doc.getHeaderList());
        parts.addAll(doc.getFooterList());
        for (XWPFHeaderFooter part : parts) {
            collect(part, part._getHdrFtr(), section, pics);
        }
        return pics;
    }

    /**
     * 图片取离 a:blip / v:imagedata 最近的 w:drawing / w:pict（含图片的文本框不算图片），组合图形只算一次；
     * mc:Fallback 中是 mc:Choice 的副本，不算图片
     */
    private static void collect(POIXMLDocumentPart part, XmlObject root, int section, List<Pic> pics) {
        List<QName> holders = List.of(W_DRAWING, W_PICT);
        // MC_FALLBACK is listed so that find stops at each mc:Fallback without entering it, and
        // the loop then skips it. This is how fallback duplicates are excluded.
        for (XmlObject blip : find(root, A_BLIP, V_IMAGEDATA, MC_FALLBACK)) {
            try (XmlCursor c = blip.newCursor()) {
                if (MC_FALLBACK.equals(c.getName())) {
                    continue;
                }
                // DrawingML a:blip references its image through r:embed, and VML v:imagedata
                // through r:id.
                QName relAttr = A_BLIP.equals(c.getName()) ? R_EMBED : R_ID;
                boolean found = false;
                // Climbs to the nearest w:drawing or w:pict. If there is none, found stays false
                // and the blip is ignored.
                while (!found && c.toParent()) {
                    found = holders.contains(c.getName());
                }
                XmlObject node = c.getObject();
                // The identity check adds a group with several blips under one holder only once.
                // The relationship must resolve to picture data, which excludes other targets.
                if (found && pics.stream().noneMatch(pic -> pic.node() == node)
                        && part.getRelationById(attr(blip, relAttr)) instanceof XWPFPictureData) {
                    pics.add(new Pic(part, node, blip, relAttr, section));
                }
            }
        }
    }

    /** 图片所在 mc:AlternateContent 的 mc:Fallback 中指向同一关系的副本 */
    private static List<Pic> copies(Pic pic) {
        List<Pic> copies = new ArrayList<>();
        try (XmlCursor c = pic.node().newCursor()) {
            // The empty body only climbs the tree. Without an mc:AlternateContent the cursor ends
            // at the top, the loop below never runs, and the list stays empty.
            while (c.toParent() && !MC_ALTERNATE.equals(c.getName())) {
                // 向上找最近的 mc:AlternateContent
            }
            for (boolean more = MC_ALTERNATE.equals(c.getName()) && c.toFirstChild(); more; more = c.toNextSibling()) {
                if (MC_FALLBACK.equals(c.getName())) {
                    // find starts inside its root, so calling collect on the Fallback element
                    // itself gathers its blips instead of skipping it.
                    collect(pic.part(), c.getObject(), pic.section(), copies);
                }
            }
        }
        // Only copies that reference the same relationship id as the picture are returned.
        copies.removeIf(copy -> !attr(copy.blip(), copy.relAttr()).equals(attr(pic.blip(), pic.relAttr())));
        return copies;
    }

    /**
     * Reads only this section's own header references and resolves each one as a header part of
     * the main document.
     */
    private static List<XWPFHeader> headers(XWPFDocument doc, CTSectPr sectPr) {
        List<XWPFHeader> headers = new ArrayList<>();
        for (CTHdrFtrRef ref : sectPr.getHeaderReferenceList()) {
            headers.add((XWPFHeader) doc.getRelationById(ref.getId()));
        }
        return headers;
    }

    /**
     * format is the ImageIO format name from FORMATS, and it is reused when encoding.
     */
    private record Img(String format, BufferedImage image) {
    }

    private interface Redraw {
        byte[] apply(Img img, byte[] old) throws IOException;
    }

    /** 每个图片部件只重绘一次并写回（redraw 返回 null 则保留），返回改动的图片数 */
    private static int rewrite(List<Pic> pics, Redraw redraw) throws IOException {
        Map<String, Boolean> changed = new LinkedHashMap<>();
        int count = 0;
        for (Pic pic : pics) {
            PackagePart part = pic.data().getPackagePart();
            String name = part.getPartName().getName();
            if (!changed.containsKey(name)) {
                byte[] old = pic.data().getData();
                Img img = decode(old);
                byte[] bytes = img == null ? null : redraw.apply(img, old);
                if (bytes != null) {
                    try (OutputStream out = part.getOutputStream()) {
                        out.write(bytes);
                    }
                }
                changed.put(name, bytes != null);
            }
            if (changed.get(name)) {
                count++;
            }
        }
        return count;
    }

    /** 解码 PNG/JPEG/GIF/BMP，其他格式或失败时为 null */
    private static Img decode(byte[] bytes) {
        // The format comes from the magic bytes. Types outside FORMATS give null without
        // attempting ImageIO.
        String format = FORMATS.get(PictureType.valueOf(FileMagic.valueOf(bytes)));
        try {
            BufferedImage image = format == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
            return image == null ? null : new Img(format, image);
        } catch (IOException e) {
            return null;
        }
    }

    /** 复制（并缩放）图像，JPEG/BMP 及原本不透明的图像不带透明通道 */
    private static BufferedImage copy(BufferedImage source, int width, int height, String format) {
        // JPEG and BMP output, and any source without alpha, get an RGB image. Other sources keep
        // ARGB so that transparency survives.
        boolean opaque = format.equals("jpeg") || format.equals("bmp") || !source.getColorModel().hasAlpha();
        BufferedImage image = new BufferedImage(width, height, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        return image;
    }

    private static byte[] encode(BufferedImage image, String format, float jpegQuality) throws IOException {
        // Takes the first registered writer for the format. Explicit compression is set only for
        // jpeg; other formats use the writer's defaults.
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            ImageWriteParam param = writer.getDefaultWriteParam();
            if (format.equals("jpeg")) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(jpegQuality);
            }
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    /** 绘制文字水印；fontSize 为0时取图片宽度的1/12 */
    private static BufferedImage stamp(Img img, String text, String position, float opacity, Color color, int fontSize) {
        int width = img.image().getWidth();
        int height = img.image().getHeight();
        // Sizes are in pixels. A 1200-pixel-wide image with fontSize 0 gets a 100-pixel bold font.
        int size = fontSize > 0 ? fontSize : Math.max(1, width / 12);
        BufferedImage image = copy(img.image(), width, height, img.format());
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        g.setColor(color);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        FontMetrics metrics = g.getFontMetrics();
        int textWidth = metrics.stringWidth(text);
        switch (position) {
            // Places the text inset by half the font size from the right and bottom edges.
            case "bottomRight" -> g.drawString(text, width - textWidth - size / 2, height - metrics.getDescent() - size / 2);
            case "tile" -> {
                // Rows start at one font size and repeat every three font sizes. Columns repeat
                // every text width plus one font size. With size 100 and height 600, rows fall at
                // y=100 and y=400.
                for (int y = size; y < height + size; y += size * 3) {
                    for (int x = 0; x < width; x += textWidth + size) {
                        g.drawString(text, x, y);
                    }
                }
            }
            // A baseline at (height + ascent - descent)/2 centres the glyph box vertically.
            default -> g.drawString(text, (width - textWidth) / 2, (height + metrics.getAscent() - metrics.getDescent()) / 2);
        }
        g.dispose();
        return image;
    }

    /** 版心宽度（EMU）= 页宽 - 左右边距；未设置时按 A4、左右边距各 1800 twip */
    private static long textWidth(CTSectPr sectPr) {
        // parseLength yields EMU, matching the fallbacks: A4 width 11906 twip and 1800-twip
        // margins on each side give (11906-3600)*635 EMU.
        long page = sectPr.isSetPgSz() ? POIXMLUnits.parseLength(sectPr.getPgSz().xgetW()) : 11906 * EMU_PER_TWIP;
        return page - (sectPr.isSetPgMar() ? POIXMLUnits.parseLength(sectPr.getPgMar().xgetLeft())
                + POIXMLUnits.parseLength(sectPr.getPgMar().xgetRight()) : 3600 * EMU_PER_TWIP);
    }

    /** 宽度设为 width（EMU），高度按比例 */
    private static void resize(Pic pic, long width) {
        // DrawingML branch. wp:extent and every a:ext carrying cx get the same new size. For
        // example, cx 2000000 and cy 1000000 resized to 3000000 give cy 1500000.
        XmlObject extent = first(pic.node(), WP_EXTENT);
        if (extent != null) {
            long cx = Long.parseLong(attr(extent, CX));
            // A zero or negative cx cannot give a ratio, so the picture is left as is.
            if (cx <= 0) {
                return;
            }
            String height = String.valueOf(Math.round(Double.parseDouble(attr(extent, CY)) * width / cx));
            setAttr(extent, CX, String.valueOf(width));
            setAttr(extent, CY, height);
            for (XmlObject ext : find(pic.node(), A_EXT)) {
                if (attr(ext, CX) != null) {
                    setAttr(ext, CX, String.valueOf(width));
                    setAttr(ext, CY, height);
                }
            }
            return;
        }
        // VML branch. The shape is the parent of v:imagedata, and its style width and height are
        // rewritten in points.
        XmlObject shape;
        try (XmlCursor c = pic.blip().newCursor()) {
            c.toParent();
            shape = c.getObject();
        }
        String style = attr(shape, STYLE);
        double oldWidth = styleLength(style, "width");
        double oldHeight = styleLength(style, "height");
        if (oldWidth > 0) {
            // EMU are converted to points at 12700 per point. The height keeps the old
            // width:height ratio whatever units the style used.
            double points = width / 12700.0;
            setAttr(shape, STYLE, style
                    .replaceAll("(^|;)\\s*width\\s*:[^;]*", "$1width:" + String.format(Locale.ROOT, "%.2fpt", points))
                    .replaceAll("(^|;)\\s*height\\s*:[^;]*", "$1height:" + String.format(Locale.ROOT, "%.2fpt", points * oldHeight / oldWidth)));
        }
    }

    /** VML style 中 width/height 的数值，只用于求比例 */
    private static double styleLength(String style, String name) {
        // A missing style becomes the string "null", which never matches, so the result is 0 and
        // resize leaves the shape untouched.
        Matcher m = Pattern.compile("(?:^|;)\\s*" + name + "\\s*:\\s*(\\d+(?:\\.\\d+)?)").matcher(String.valueOf(style));
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    private static void align(XmlObject node, STJc.Enum jc) {
        try (XmlCursor c = node.newCursor()) {
            // Walks up to the nearest enclosing paragraph and creates pPr and jc if they are
            // missing.
            while (c.toParent()) {
                if (c.getObject() instanceof CTP p) {
                    CTPPr pPr = p.isSetPPr() ? p.getPPr() : p.addNewPPr();
                    (pPr.isSetJc() ? pPr.getJc() : pPr.addNewJc()).setVal(jc);
                    return;
                }
            }
        }
    }

    /** 水印类别：文字路径或 id 含 watermark 的形状为 text，衬于文字下方的图片为 image */
    private static String watermarkKind(XmlObject node) {
        // A DrawingML anchor counts only when behindDoc is "1" or "true", and then always as an
        // image. Inline drawings fall through to the VML checks, which find nothing in them.
        XmlObject anchor = first(node, WP_ANCHOR);
        if (anchor != null) {
            String behind = attr(anchor, new QName("behindDoc"));
            return "1".equals(behind) || "true".equals(behind) ? "image" : null;
        }
        if (first(node, V_TEXTPATH) != null) {
            return "text";
        }
        XmlObject shape = first(node, V_SHAPE);
        // String.valueOf turns a missing id into "null", so the check is safe on shapes without an
        // id.
        boolean named = String.valueOf(attr(shape, new QName("id"))).toLowerCase(Locale.ROOT).contains("watermark");
        // A negative z-index in the style places the shape behind the text.
        boolean behind = String.valueOf(attr(shape, STYLE)).matches("(?s).*z-index\\s*:\\s*-.*");
        if (first(node, V_IMAGEDATA) != null && (named || behind)) {
            return "image";
        }
        // A shape named as a watermark, with no image data and no text path, still counts as text.
        return named ? "text" : null;
    }

    private static String watermarkText(Map<String, Object> config) {
        String text = WordService.str(config, "text", "");
        if (text.isBlank()) {
            throw new BusinessException("请输入水印文字");
        }
        return text;
    }

    private static String color(Map<String, Object> config, String defaultValue) {
        String color = WordService.str(config, "color", defaultValue);
        // Only #RRGGBB with six hex digits is accepted, both for the VML fillcolor and for
        // Color.decode.
        if (!color.matches("#[0-9A-Fa-f]{6}")) {
            throw new BusinessException("参数 color 必须是 #RRGGBB 形式的颜色");
        }
        return color;
    }

    /** root 内名为 names 之一的元素（按文档顺序，不再深入匹配到的元素） */
    private static List<XmlObject> find(XmlObject root, QName... names) {
        // The cursor starts by stepping past root's own start token, so root itself never matches.
        // A matched element is skipped to its end, so nested matches inside it are not returned.
        List<QName> wanted = List.of(names);
        List<XmlObject> found = new ArrayList<>();
        try (XmlCursor c = root.newCursor(); XmlCursor end = root.newCursor()) {
            end.toEndToken();
            // Comparing against root's end token keeps the scan inside root's subtree.
            while (!c.toNextToken().isNone() && c.isLeftOf(end)) {
                if (c.isStart() && wanted.contains(c.getName())) {
                    found.add(c.getObject());
                    c.toEndToken();
                }
            }
        }
        return found;
    }

    private static XmlObject first(XmlObject root, QName name) {
        List<XmlObject> found = find(root, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String attr(XmlObject node, QName name) {
        // Returns null for a null node, so callers can chain first() and attr() without checks.
        if (node == null) {
            return null;
        }
        try (XmlCursor c = node.newCursor()) {
            return c.getAttributeText(name);
        }
    }

    private static void setAttr(XmlObject node, QName name, String value) {
        try (XmlCursor c = node.newCursor()) {
            c.setAttributeText(name, value);
        }
    }

    private static void remove(XmlObject node) {
        try (XmlCursor c = node.newCursor()) {
            c.removeXml();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseConfig(String json) {
        if (json == null || json.isBlank()) {
            return Map.of();
        }
        try {
            return JSON.readValue(json, Map.class);
        } catch (JsonProcessingException e) {
            throw new BusinessException("参数 config 不是有效的JSON");
        }
    }

    /** 序号列表：JSON 数组或 "1,3"；未给出时为 null */
    private static List<Integer> numbers(Map<String, Object> config, String key) {
        // Accepts a JSON list, or a comma string such as "1, 3", which gives [1, 3]. Numeric list
        // items are truncated with intValue. Numbers are not range-checked here; callers either
        // check them or simply match nothing.
        Object value = WordService.value(config, key);
        if (value == null || String.valueOf(value).isBlank()) {
            return null;
        }
        List<Integer> numbers = new ArrayList<>();
        try {
            for (Object item : value instanceof List<?> list ? list : Arrays.asList(String.valueOf(value).split(","))) {
                numbers.add(item instanceof Number n ? n.intValue() : Integer.parseInt(String.valueOf(item).trim()));
            }
        } catch (NumberFormatException e) {
            throw new BusinessException("参数 " + key + " 必须是从1开始的序号列表，例如 [1,3]");
        }
        return numbers;
    }
}
