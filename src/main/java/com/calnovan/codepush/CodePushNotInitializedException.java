package com.calnovan.codepush;

/**
 * Unchecked: thrown by CodePush.getJSBundleFile before a CodePush has been made.
 */
public class CodePushNotInitializedException extends RuntimeException {
    public CodePushNotInitializedException(String message) {
        super(message);
    }
}
