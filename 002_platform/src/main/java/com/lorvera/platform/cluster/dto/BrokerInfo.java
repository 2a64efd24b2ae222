package com.lorvera.platform.cluster.dto;

/** A broker as reported in the cluster metadata. */
public record BrokerInfo(int id, String host, int port, String rack, boolean controller) {
}
