/*
 * Unchecked counterpart of the importer's business exception, taking any Throwable as its cause.
 * The boolean passed to a constructor becomes Throwable's enableSuppression argument, and its
 * inverse becomes writableStackTrace. So true skips the stack trace and allows suppressed
 * exceptions. toString then returns just the localized message, which is null when the cause-only
 * constructor is used.
 */
package org.fenlalor.dams.content_importer.exceptions;

public class ContentImporterRuntimeException extends RuntimeException {

    private static final long serialVersionUID = -2514978541454274397L;

    private boolean suppressStacktrace;

    public ContentImporterRuntimeException(String message) {
        super(message);
    }

    public ContentImporterRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public ContentImporterRuntimeException(Throwable cause, boolean suppressStacktrace) {
        super(null, cause, suppressStacktrace, !suppressStacktrace);
        this.suppressStacktrace = suppressStacktrace;
    }

    public ContentImporterRuntimeException(String message, Throwable cause, boolean suppressStacktrace) {
        super(message, cause, suppressStacktrace, !suppressStacktrace);
        this.suppressStacktrace = suppressStacktrace;
    }

    public ContentImporterRuntimeException(String message, boolean suppressStacktrace) {
        super(message, null, suppressStacktrace, !suppressStacktrace);
        this.suppressStacktrace = suppressStacktrace;
    }

    /**
     * Without the flag this keeps the standard form of class name followed by the message.
     */
    @Override
    public String toString() {
        return this.suppressStacktrace ? getLocalizedMessage() : super.toString();
    }
}
