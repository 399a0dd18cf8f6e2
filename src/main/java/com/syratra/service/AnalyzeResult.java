package com.syratra.service;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 文档分析结果
 */
@Data
@AllArgsConstructor
public class AnalyzeResult {
    private String type;
    private Double confidence;
    private Map<String, Object> metadata;
    private List<String> suggestions;
}
