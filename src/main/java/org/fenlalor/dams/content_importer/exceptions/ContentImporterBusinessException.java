/*
 * Checked exception for importer failures that can skip capturing a stack trace. The flag is
 * passed to Throwable as enableSuppression, and its negation as writableStackTrace. So true means
 * no stack trace is recorded and suppression is allowed, and false means the opposite. With the
 * flag set, toString returns only the message, which is null for the cause-only constructor.
 */
package org.fenlalor.dams.content_importer.exceptions;

public class ContentImporterBusinessException extends Exception {

    private boolean suppressStacktrace;

    private static final long serialVersionUID = -7452475693979677173L;

    public ContentImporterBusinessException(String message) {
        super(message);
    }
    
    public ContentImporterBusinessException(String message, Exception e) {
        super(message, e);
    }
    
    public ContentImporterBusinessException(Exception e, boolean suppressStacktrace) {
        super(null, e, suppressStacktrace, !suppressStacktrace);
        this.suppressStacktrace = suppressStacktrace;
    }

    public ContentImporterBusinessException(String message, Exception e, boolean suppressStacktrace) {
        super(message, e, suppressStacktrace, !suppressStacktrace);
        this.suppressStacktrace = suppressStacktrace;
    }

    public ContentImporterBusinessException(String message, boolean suppressStacktrace) {
        super(message, null, suppressStacktrace, !suppressStacktrace);
        this.suppressStacktrace = suppressStacktrace;
    }

    /**
     * The flag stays false for the two plain constructors, so they keep the default class-name
     * prefix.
     */
    @Override
    public String toString() {
        return this.suppressStacktrace ? getLocalizedMessage() : super.toString();
    }
}
