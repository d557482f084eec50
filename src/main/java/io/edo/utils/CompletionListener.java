/*
 * Callback that receives a single result of the generic type when an operation finishes.
 */
package io.edo.utils;

public interface CompletionListener<Result> {
    void onComplete(Result data);
}
