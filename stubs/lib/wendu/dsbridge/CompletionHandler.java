/*
 * dsbridge stand-in (no registry serves it): hands the result of an asynchronous bridge method
 * back to the page's callback.
 */
package wendu.dsbridge;

/**
 * This version declares only complete(T), while dsbridge's own CompletionHandler also declares
 * complete() and setProgressData(T).
 */
public interface CompletionHandler<T> {
    void complete(T retValue);
}
