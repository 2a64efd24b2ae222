package com.lorvera.agent.lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Tells the user about something that went wrong but didn't stop the agent. The agent has no
 * window: notices go to the log.
 */
@Component
public class AgentNotices {

    private static final Logger log = LoggerFactory.getLogger(AgentNotices.class);

    public void warn(String title, String text) {
        log.warn("{}. {}", title, text);
    }
}
