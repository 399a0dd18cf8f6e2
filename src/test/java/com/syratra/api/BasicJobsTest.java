/*
 * Covers the endpoints that involve no model: multipart upload, health and update check, single
 * and batch download, and the single-page app routes with the favicon. Every test works on real
 * files under the shared temporary root from ApiTestSupport and creates the directories it needs
 * itself.
 */
package com.syratra.api;

import com.syratra.ApiTestSupport;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class BasicJobsTest extends ApiTestSupport {

    @Test
    void uploadStoresEachFileAndRefusesAnEmptyRequest() throws Exception {
        String first = upload("报告.docx", "a".getBytes());
        // The stored name keeps the original base name and extension, with an underscore, digits,
        // another underscore and eight lowercase hex characters between them. The bytes land
        // unchanged under uploads.
        assertThat(first).matches("报告_\\d+_[0-9a-f]{8}\\.docx");
        assertThat(ROOT.resolve("uploads").resolve(first)).hasContent("a");

        // Several parts may share the name files. data keeps their order and reports each size in
        // bytes, 2 for b.txt.
        mvc.perform(multipart("/api/word/upload")
                        .file(new MockMultipartFile("files", "a.txt", "text/plain", "1".getBytes()))
                        .file(new MockMultipartFile("files", "b.txt", "text/plain", "22".getBytes())))
                .andExpect(jsonPath("$.message").value("成功上传 2 个文件"))
                .andExpect(jsonPath("$.data[1].name").value("b.txt"))
                .andExpect(jsonPath("$.data[1].size").value(2));
        // With no parts, the error comes back in the body as code 500.
        mvc.perform(multipart("/api/word/upload"))
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.message").value("未选择任何文件，请选择文件后重试"));
    }

    @Test
    void healthAndUpdateCheck() throws Exception {
        mvc.perform(get("/api/word/health")).andExpect(jsonPath("$.data.status").value("ok"));
        // The answer depends on the version the client sends: 1.0.1 is told an update exists,
        // 1.0.9 is not.
        mvc.perform(get("/api/update/check").param("currentVersion", "1.0.1"))
                .andExpect(jsonPath("$.has_update").value(true));
        mvc.perform(get("/api/update/check").param("currentVersion", "1.0.9"))
                .andExpect(jsonPath("$.has_update").value(false));
    }

    @Test
    void downloadStreamsOutputFilesAndAnswers404ForMissingOnes() throws Exception {
        // x.png is written both in a subdirectory of outputs and in ROOT itself, so the test can
        // show which outputDir values download accepts.
        Path other = Files.createDirectories(output("other"));
        Files.writeString(output("结果.pdf"), "pdf");
        Files.writeString(other.resolve("x.png"), "png");
        Files.writeString(ROOT.resolve("x.png"), "png");

        // The content type follows the .pdf extension, and the file is sent as an attachment.
        mvc.perform(get("/api/word/download/结果.pdf"))
                .andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.APPLICATION_PDF))
                .andExpect(header().string("Content-Disposition", containsString("attachment")))
                .andExpect(content().string("pdf"));
        mvc.perform(get("/api/word/download/x.png").param("outputDir", other.toString()))
                .andExpect(content().contentType(MediaType.IMAGE_PNG))
                .andExpect(content().string("png"));
        // ROOT as outputDir answers 404 even though x.png exists there, while the subdirectory of
        // outputs above was served.
        mvc.perform(get("/api/word/download/x.png").param("outputDir", ROOT.toString())).andExpect(status().isNotFound());
    }

    @Test
    void batchDownloadZipsTheFilesAndRefusesAnEmptyList() throws Exception {
        // An empty name resolves to the outputs directory itself, created in case no earlier test
        // made it.
        Files.createDirectories(output(""));
        Files.writeString(output("a.txt"), "A");
        Files.writeString(output("b.txt"), "B");
        // Batch download is asynchronous: this first perform only starts it, and asyncDispatch
        // below completes the request and yields the zip.
        var pending = mvc.perform(MockMvcRequestBuilders.post("/api/word/download-batch").contentType(MediaType.APPLICATION_JSON)
                        .content(JSON.writeValueAsString(Map.of("filenames", new String[]{"a.txt", "b.txt"}, "archiveName", "x"))))
                .andReturn();
        byte[] zip = mvc.perform(asyncDispatch(pending))
                .andExpect(header().string("Content-Disposition", containsString("x.zip")))
                .andReturn().getResponse().getContentAsByteArray();
        // Entries follow the order of filenames, and the archive name x gains a .zip extension.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertThat(in.getNextEntry().getName()).isEqualTo("a.txt");
            assertThat(in.getNextEntry().getName()).isEqualTo("b.txt");
        }

        // An empty list is refused synchronously with status 400.
        mvc.perform(MockMvcRequestBuilders.post("/api/word/download-batch").contentType(MediaType.APPLICATION_JSON).content("{\"filenames\":[]}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("未提供可下载的文件列表"));
    }

    @Test
    void spaRoutesServeIndexAndFavicon() throws Exception {
        Path staticDir = Files.createDirectories(ROOT.resolve("static"));
        Files.writeString(staticDir.resolve("index.html"), "<html>app</html>");
        // The root, the index file and an unknown route such as /home all serve index.html.
        for (String path : new String[]{"/", "/index.html", "/home"}) {
            mvc.perform(get(path)).andExpect(content().string("<html>app</html>"));
        }
        // favicon.ico answers 404 until a favicon.png exists in the static directory, and then
        // serves it as PNG.
        mvc.perform(get("/favicon.ico")).andExpect(status().isNotFound());
        Files.write(staticDir.resolve("favicon.png"), new byte[]{1, 2});
        mvc.perform(get("/favicon.ico")).andExpect(content().contentType(MediaType.IMAGE_PNG));
    }
}
