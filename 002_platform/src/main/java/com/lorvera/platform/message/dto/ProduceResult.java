package com.lorvera.platform.message.dto;

/** Acknowledgement of a produced record. */
public record ProduceResult(int partition, long offset, long timestamp) {}
