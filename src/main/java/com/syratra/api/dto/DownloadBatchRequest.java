/*
 * Carries the filenames to bundle and the archive name; Lombok generates the accessors.
 */
package com.syratra.api.dto;

import java.util.List;

import lombok.Data;

@Data
public class DownloadBatchRequest {
    private List<String> filenames;
    private String archiveName;
}
