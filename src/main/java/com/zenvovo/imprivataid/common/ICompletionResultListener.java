/*
 * Generic callback that hands back a result of type T when an operation completes.
 */
package com.zenvovo.imprivataid.common;

public interface ICompletionResultListener<T> {

    void onComplete(T result);

}
