package com.lorvera.platform.cluster.dto;

/**
 * A controller voter as reported by the KRaft quorum. The host/port are taken from the static
 * {@code controller.quorum.voters} config when available.
 */
public record ControllerInfo(int id, String host, Integer port, boolean leader) {
}
