/*
 * Holds one topic configuration value with its source name and its default, sensitive and
 * read-only flags.
 */
package com.lorvera.platform.topic.dto;

public record TopicConfigEntry(
        String name, String value, String source, boolean isDefault, boolean sensitive, boolean readOnly
) {
}
