package com.novell.security.sso;

/**
 * Thrown when a secret store operation fails: either the service answered with an error code, or
 * the operation failed underneath (the root), such as a lost connection.
 */
public class SSException extends RuntimeException {
    static final long serialVersionUID = 2469011306217364466L;
    private int errorCode;

    public SSException(int code) {
        this(generateMessage(code), code);
    }

    public SSException(String message, int code) {
        super(message);
        errorCode = code;
    }

    public SSException(Throwable root) {
        super(root.toString(), root);
    }

    public SSException(Throwable root, String message) {
        super(message, root);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasRoot() {
        return getCause() != null;
    }

    public Throwable getRoot() {
        return getCause();
    }

    public static String generateMessage(int code) {
        return "Secret store error " + code;
    }
}
