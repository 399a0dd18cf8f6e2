/*
 * Runs once after the Spring context has started, as a CommandLineRunner, to prepare file storage
 * through the injected service, with a log line before and after.
 */
package com.syratra.api.config;

import com.syratra.infra.storage.FileStorageService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class AppInitializer implements CommandLineRunner {

    /**
     * Injected through the constructor that Lombok generates for final fields.
     */
    private final FileStorageService fileStorageService;

    @Override
    public void run(String... args) throws Exception {
        log.info("========== 应用启动中 ==========");

        // 初始化文件存储
        fileStorageService.init();

        log.info("========== 应用启动完成 ==========");
    }

}
