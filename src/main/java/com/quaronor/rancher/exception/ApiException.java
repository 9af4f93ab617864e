/*
 * Checked exception that carries a result code, a message and data text; the message is also
 * passed to Exception through super.
 */
package com.quaronor.rancher.exception;

public class ApiException extends Exception {

    public String code;
    private String message;
    public String data;

    public ApiException(String code, String message, String data) {
        super(message);
        this.message = message;
        this.data = data;
        this.code = code;
    }
}
