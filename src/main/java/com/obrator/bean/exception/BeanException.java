package com.obrator.bean.exception;

/**
 * Unchecked failure of the bean container: scanning, wiring or creating a component.
 */
public class BeanException extends RuntimeException {

    public BeanException(String message) {
        super(message);
    }

    public BeanException(String message, Throwable cause) {
        super(message, cause);
    }
}
