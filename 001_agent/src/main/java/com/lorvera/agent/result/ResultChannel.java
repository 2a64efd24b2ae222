package com.lorvera.agent.result;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Fans operation results out to every connected renderer over Server-Sent Events.
 */
@Component
public class ResultChannel {

    private static final Logger log = LoggerFactory.getLogger(ResultChannel.class);

    /** No timeout — a subscriber stays until it completes or errors. Dead ones are pruned on send. */
    private static final long STREAM_TIMEOUT_MS = 0L;

    private final List<SseEmitter> subscribers = new CopyOnWriteArrayList<>();

    public SseEmitter subscribe() {
        var emitter = new SseEmitter(STREAM_TIMEOUT_MS);
        emitter.onCompletion(() -> subscribers.remove(emitter));
        emitter.onTimeout(() -> subscribers.remove(emitter));
        emitter.onError(t -> subscribers.remove(emitter));
        subscribers.add(emitter);
        return emitter;
    }

    public void emit(AgentResult result) {
        for (SseEmitter emitter : subscribers) {
            try {
                emitter.send(SseEmitter.event()
                        .name("result")
                        .id(result.requestId())
                        .data(result));
            } catch (IOException | RuntimeException e) {
                // A renderer went away without closing its stream. Drop it; it can reconnect.
                log.debug("Dropping dead result subscriber: {}", e.getMessage());
                subscribers.remove(emitter);
            }
        }
    }

    public int subscriberCount() {
        return subscribers.size();
    }
}
