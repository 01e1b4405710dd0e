/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.jalritor.cloud.app.common.exception;

/**
 * 框架内部异常
 */
public class InnerException extends RuntimeException {

    public InnerException(String message) {
        super(message);
    }
}
