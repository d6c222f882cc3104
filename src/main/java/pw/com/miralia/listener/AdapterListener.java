/*
 * Callback that an adapter uses to report a click on one item of type T.
 */
package pw.com.miralia.listener;

public interface AdapterListener<T> {
    void onClick(T item);
}
