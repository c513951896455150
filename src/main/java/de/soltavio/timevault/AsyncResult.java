package de.soltavio.timevault;

/**
 * The outcome of a background task: either a value or the error that prevented it.
 */
public class AsyncResult<T> {
    private final T value;
    private final Throwable error;

    public AsyncResult(T value) {
        this.value = value;
        this.error = null;
    }

    public AsyncResult(Throwable error) {
        this.value = null;
        this.error = error;
    }

    public T getValue() {
        return value;
    }

    public Throwable getError() {
        return error;
    }
}
