/*
 * Stand-in for the dsbridge library, which no registry serves: hands the result of an
 * asynchronous bridge method back to the page's callback.
 */
package wendu.dsbridge;

public interface CompletionHandler<T> {
    void complete(T retValue);

    void complete();
}
