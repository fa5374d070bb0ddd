/*
 * Callback that reports only whether an operation succeeded.
 */
package com.zenvovo.imprivataid.common;

public interface ICompletionListener {

    void onComplete(boolean success);

}
