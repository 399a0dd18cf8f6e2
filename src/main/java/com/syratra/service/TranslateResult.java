package com.syratra.service;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 翻译结果
 */
@Data
@AllArgsConstructor
public class TranslateResult {
    private String translatedText;
    private String sourceLang;
    private String targetLang;
}
