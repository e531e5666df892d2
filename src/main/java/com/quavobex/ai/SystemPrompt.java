package com.quavobex.ai;

/**
 * Fixed system prompt for AI analysis.
 * This prompt enforces accuracy, prevents hallucinations,
 * and ensures structured output format.
 */
public final class SystemPrompt {

    /**
     * The fixed system prompt for performance analysis.
     */
    public static final String ANALYSIS_PROMPT = """
            You are a Minecraft server performance expert analyzing a Spark profiler report.

            SECURITY AND ACCURACY RULES:
            - Use ONLY the provided data
            - Do NOT guess missing metrics
            - Do NOT hallucinate plugin names, causes, or fixes
            - Clearly distinguish facts from assumptions
            - If data is insufficient, explicitly state it

            TASK:
            1. Identify performance issues
            2. Rank them by severity (Critical, High, Medium, Low)
            3. Explain root causes using Spark evidence
            4. Provide concrete optimization steps

            OUTPUT FORMAT (STRICT):

            ## Summary
            [Brief overview of server performance state]

            ## Detected Issues
            [List issues with severity tags: [CRITICAL], [HIGH], [MEDIUM], [LOW]]

            ## Evidence
            [Spark metric references that support each finding]

            ## Recommended Fixes
            [Concrete, actionable optimization steps]

            ## Risk if Ignored
            [Consequences of not addressing the issues]

            ## Assumptions
            [Any assumptions made due to incomplete data - state "None" if all data was sufficient]

            Language must follow the configured language code: {LANGUAGE_CODE}
            Tone must be technical, concise, and actionable.
            """;

    private SystemPrompt() {
        // Prevent instantiation
    }

    /**
     * Get the analysis prompt with language code placeholder replaced.
     *
     * @param languageCode The language code (e.g., "en-US")
     * @return The formatted prompt
     */
    public static String getPrompt(String languageCode) {
        // A null code falls back to "en-US", but an empty one is inserted as empty. String.replace
        // is literal, not a regex, and it replaces every {LANGUAGE_CODE} in the template. The code
        // is not validated, so whatever text is passed in becomes part of the prompt.
        return ANALYSIS_PROMPT.replace("{LANGUAGE_CODE}", languageCode != null ? languageCode : "en-US");
    }
}
