package com.calnovan.codepush;

/**
 * A failure of an update that is neither an I/O error nor an invalid package.
 */
public class CodePushUnknownException extends Exception {
    public CodePushUnknownException(String message, Throwable cause) {
        super(message, cause);
    }
}
