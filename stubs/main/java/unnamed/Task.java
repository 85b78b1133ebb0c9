/*
 * Stand-in for the Google Play services Task type (com.google.android.gms.tasks.Task), which the
 * app imports under the package "unnamed". Plain stand-in: it holds a result or an exception.
 */
package unnamed;

public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (exception != null) {
            if (type.isInstance(exception))
                throw type.cast(exception);
            throw new IllegalStateException(exception);
        }
        return result;
    }
}
