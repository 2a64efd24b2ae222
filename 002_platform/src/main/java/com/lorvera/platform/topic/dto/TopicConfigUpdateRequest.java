package com.lorvera.platform.topic.dto;

import java.util.List;
import java.util.Map;

/** Incrementally updates topic config: set new/changed values, revert keys to cluster defaults. */
public record TopicConfigUpdateRequest(Map<String, String> set, List<String> reset) {
}
