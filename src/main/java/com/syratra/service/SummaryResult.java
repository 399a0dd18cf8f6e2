package com.syratra.service;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 摘要结果
 */
@Data
@AllArgsConstructor
public class SummaryResult {
    private String summary;
    private List<String> keywords;
    private String style;
}
