/*
 * Carries a word-processing request's inputs as a bean whose accessors, equals and toString Lombok
 * generates; each reference field stays null unless set.
 */
package com.syratra.api.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class WordProcessRequest {
    private String fileId;
    private String excelFileId;
    /**
     * A list of file identifiers, held apart from the single fileId above.
     */
    private List<String> fileIds;
    /**
     * Free-form settings with values of any type.
     */
    private Map<String, Object> config;
    
    private String action;
    private String targetFormat;
    private String pages;
    private String protectionType;
    private String password;
    
    private String splitMode;
    private Integer paragraphsPerFile; // Paragraphs per output file
    
    private String format;
    private String templateFileId;
    private String dataJson;
    
    private String searchText;
    private String replaceText;
}
