/*
 * Holds an offset reset's outcome: a dry-run flag and the listed offset changes.
 */
package com.lorvera.platform.consumer.dto;

import java.util.List;

public record ResetOffsetsResult(boolean dryRun, List<OffsetChange> changes) {}
