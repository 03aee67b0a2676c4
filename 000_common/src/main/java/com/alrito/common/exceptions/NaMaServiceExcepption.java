/*
 * Wraps a cause in an unchecked exception, so callers need not declare it.
 */
package com.alrito.common.exceptions;

public class NaMaServiceExcepption extends RuntimeException {
    public NaMaServiceExcepption(Throwable cause) {
        super(cause);
    }
}
