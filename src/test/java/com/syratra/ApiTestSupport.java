/*
 * Gives the MockMvc integration tests a shared base. A static block creates one temporary
 * directory, and the DynamicPropertySource points the booted application's upload, output and
 * static directories beneath it, so every subclass's context reads and writes real files there.
 * The helpers drive the endpoints end to end: upload posts a multipart file and returns the stored
 * id, and post sends a JSON body and parses the reply. docx and image build fixture bytes in
 * memory, and output and openOutput find what a job wrote under outputs.
 */
package com.syratra;

import com.fasterxml.jackson.databind.JsonNode;
import com.syratra.api.ApiApplication;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

/**
 * Shared by the MockMvc tests: a temporary storage root, upload, JSON calls and fixture builders.
 */
@SpringBootTest(classes = ApiApplication.class)
@AutoConfigureMockMvc
public abstract class ApiTestSupport {

    protected static final Path ROOT;

    static {
        // A static initializer is used because createTempDirectory throws a checked IOException.
        // Wrapping it makes a failure abort class initialization instead of leaving ROOT
        // unassigned.
        try {
            ROOT = Files.createTempDirectory("word-api-test");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    protected MockMvc mvc;

    /**
     * These paths are registered before the context starts. output() below resolves the same
     * outputs subdirectory, so the two names must stay in step.
     */
    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) {
        registry.add("app.storage.upload-dir", () -> ROOT.resolve("uploads").toString());
        registry.add("app.storage.output-dir", () -> ROOT.resolve("outputs").toString());
        registry.add("app.static-path", () -> ROOT.resolve("static").toString());
    }

    /**
     * Unlike Consumer, build may throw checked exceptions, so fixture lambdas can call POI methods
     * that throw.
     */
    public interface DocBuilder {
        void build(XWPFDocument document) throws Exception;
    }

    /** Uploads one file and returns its fileId. */
    protected String upload(String name, byte[] content) throws Exception {
        // The part must be named files. The status is not checked, and if the body has no data
        // array the pointer yields a missing node whose text is an empty string.
        String body = mvc.perform(multipart("/api/word/upload")
                        .file(new MockMultipartFile("files", name, "application/octet-stream", content)))
                .andReturn().getResponse().getContentAsString();
        return JSON.readTree(body).at("/data/0/id").asText();
    }

    /** POSTs a JSON body and returns the parsed answer. */
    protected JsonNode post(String path, Object body) throws Exception {
        // The builder is fully qualified because this method's own name, post, hides a static
        // import of it. The HTTP status is ignored, so callers read code or message from the
        // returned tree.
        String answer = mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post(path).contentType(MediaType.APPLICATION_JSON)
                        .content(JSON.writeValueAsString(body)))
                .andReturn().getResponse().getContentAsString();
        return JSON.readTree(answer);
    }

    protected static byte[] docx(DocBuilder builder) throws Exception {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            builder.build(document);
            document.write(out);
            return out.toByteArray();
        }
    }

    protected static Path output(String name) {
        return ROOT.resolve("outputs").resolve(name);
    }

    /** Opens the DOCX that a Result names in data.outputName. */
    protected static XWPFDocument openOutput(JsonNode result) throws IOException {
        // The caller must close the returned document; the stream closes here once the constructor
        // has read the package.
        try (InputStream in = new FileInputStream(output(result.at("/data/outputName").asText()).toFile())) {
            return new XWPFDocument(in);
        }
    }

    /**
     * TYPE_INT_RGB has no alpha, so the image is opaque and one colour throughout. ImageIO.write
     * returns false and leaves the array empty when no writer exists for format.
     */
    protected static byte[] image(int width, int height, Color color, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    protected static XWPFDocument read(byte[] bytes) throws IOException {
        return new XWPFDocument(new ByteArrayInputStream(bytes));
    }
}
