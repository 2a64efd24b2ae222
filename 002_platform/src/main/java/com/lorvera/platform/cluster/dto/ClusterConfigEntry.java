package com.lorvera.platform.cluster.dto;

/** A single broker static-config entry, with its effective source. */
public record ClusterConfigEntry(
        String name,
        String value,
        String source,
        boolean isDefault,
        boolean sensitive,
        boolean readOnly
) {
}
