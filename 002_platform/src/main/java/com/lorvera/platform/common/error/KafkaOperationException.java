package com.lorvera.platform.common.error;

/** A failure while talking to a Kafka cluster. */
public class KafkaOperationException extends ApiException {

    public KafkaOperationException(String message, Throwable cause) {
        super(ErrorCode.KAFKA_OPERATION_ERROR, message, cause);
    }

    public KafkaOperationException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    /** Connection could not be established. */
    public static KafkaOperationException connection(String message, Throwable cause) {
        return new KafkaOperationException(ErrorCode.KAFKA_CONNECTION_ERROR, message, cause);
    }

    /** An operation to the broker timed out. */
    public static KafkaOperationException timeout(String message, Throwable cause) {
        return new KafkaOperationException(ErrorCode.KAFKA_TIMEOUT, message, cause);
    }
}
