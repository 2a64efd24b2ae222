/*
 * Maps GET /agent/results to a Server-Sent Events stream, delegating each request to the injected
 * ResultChannel's subscribe call.
 */
package com.lorvera.agent.result;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/** Exposes the result stream as a Server-Sent Events endpoint. */
@RestController
@RequestMapping("/agent")
public class ResultController {

    private final ResultChannel channel;

    public ResultController(ResultChannel channel) {
        this.channel = channel;
    }

    @GetMapping(value = "/results", produces = "text/event-stream")
    public SseEmitter results() {
        // Returning the SseEmitter keeps the HTTP response open, so events later sent through it
        // reach this client.
        return channel.subscribe();
    }
}
