/*
 * Unchecked, message-only exception for failed PC-session context switches.
 */
package kd.bos.kingscript.console;

public class RequestContextChangeException extends RuntimeException {
    public RequestContextChangeException(String message) {
        super(message);
    }
}
