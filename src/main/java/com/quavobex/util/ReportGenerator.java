package com.quavobex.util;

import com.quavobex.ai.AIResponse;
import com.quavobex.config.PluginConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;

/**
 * Saves analysis results as text reports under the plugin's data folder.
 */
public final class ReportGenerator {

    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS");

    private final File reportsFolder;
    private final PluginConfig config;
    private final Logger logger;

    public ReportGenerator(File dataFolder, PluginConfig config, Logger logger) {
        this.reportsFolder = new File(dataFolder, "reports");
        this.config = config;
        this.logger = logger;
    }

    /**
     * Saves the full report. With reports.include-timestamp each report gets its own file named by
     * the time; without it, report.txt holds the latest one.
     *
     * @param response The analysis result
     * @return The saved file's path, or null if it could not be written
     */
    public String saveReport(AIResponse response) {
        String fileName = config.isIncludeTimestamp()
                ? "report-" + LocalDateTime.now().format(FILE_TIME) + ".txt"
                : "report.txt";
        File file = new File(reportsFolder, fileName);
        try {
            Files.createDirectories(reportsFolder.toPath());
            Files.writeString(file.toPath(), formatReport(response, true), StandardCharsets.UTF_8);
            return file.getPath();
        } catch (IOException e) {
            logger.warning("Failed to save report " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The result as text under the system prompt's headings: the summary and the issues, and with
     * full also the other four sections. Empty sections are left out.
     */
    public static String formatReport(AIResponse response, boolean full) {
        StringBuilder sb = new StringBuilder();
        appendSection(sb, "Summary", response.getSummary());
        if (!response.getIssues().isEmpty()) {
            sb.append("## Detected Issues\n");
            for (AIResponse.DetectedIssue issue : response.getIssues()) {
                sb.append("- [").append(issue.getSeverity()).append("] ").append(issue.getTitle());
                if (!issue.getDescription().isEmpty()) {
                    sb.append(": ").append(issue.getDescription());
                }
                sb.append("\n");
            }
            sb.append("\n");
        }
        if (full) {
            appendSection(sb, "Evidence", response.getEvidence());
            appendSection(sb, "Recommended Fixes", response.getRecommendedFixes());
            appendSection(sb, "Risk if Ignored", response.getRisksIfIgnored());
            appendSection(sb, "Assumptions", response.getAssumptions());
        }
        return sb.toString().trim() + "\n";
    }

    private static void appendSection(StringBuilder sb, String heading, String text) {
        if (!text.isBlank()) {
            sb.append("## ").append(heading).append("\n").append(text).append("\n\n");
        }
    }
}
