package com.syratra.service;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 智能排版结果
 */
@Data
@AllArgsConstructor
public class FormatResult {
    private String formattedContent;
    private String style;
    private Integer changesCount;
}
