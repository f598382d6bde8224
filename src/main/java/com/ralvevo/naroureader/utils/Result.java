/*
 * Holds either a Success with data or an Error with an exception, built by the two factories;
 * data() and error() return null for the other variant.
 */
package com.ralvevo.naroureader.utils;

public class Result<R> {

    public static class Success<R> extends Result<R> {
        public final R data;
        public Success(R data) {
            this.data = data;
        }
    }

    public static class Error<R> extends Result<R> {
        public final Exception exception;
        public Error(Exception exception) {
            this.exception = exception;
        }
    }

    public static <R> Success<R> success(R data) {
        return new Success<>(data);
    }

    public static <R> Error<R> error(Exception exception) {
        return new Error<>(exception);
    }

    /**
     * True for a Success, whose class equals Success; it is false for an Error, because Error is
     * not a supertype of Success.
     */
    public boolean isSuccess() {
        return getClass().isAssignableFrom(Success.class);
    }

    public R data() {
        return isSuccess() ? ((Success<R>) this).data : null;
    }

    public Exception error() {
        return isSuccess() ? null : ((Error<R>) this).exception;
    }

    /**
     * Prints the single field of the matching variant.
     */
    @Override
    public String toString() {
        if (getClass().isAssignableFrom(Success.class))
            return "Success[data=" + ((Success<R>) this).data + "]";
        else if (getClass().isAssignableFrom(Error.class))
            return "Error[exception=" + ((Error<R>) this).exception + "]";
        else
            return super.toString();
    }
}
