package com.lorvera.platform.common.error;

/** The requested resource doesn't exist. */
public class NotFoundException extends ApiException {

    public NotFoundException(String message) {
        super(ErrorCode.NOT_FOUND, message);
    }

    /** For example {@code of("Cluster", id)}: "Cluster not found: id". */
    public static NotFoundException of(String what, Object id) {
        return new NotFoundException(what + " not found: " + id);
    }
}
