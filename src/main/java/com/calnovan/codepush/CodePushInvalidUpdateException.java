/*
 * Unchecked exception that carries a message describing an invalid update.
 */
package com.calnovan.codepush;

public class CodePushInvalidUpdateException extends RuntimeException {
    public CodePushInvalidUpdateException(String message) {
        super(message);
    }
}
