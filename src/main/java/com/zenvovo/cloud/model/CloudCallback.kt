/*
 * Receives the outcome of an asynchronous cloud call: onSuccess with the result, or onError with a
 * CloudError.
 */
package com.zenvovo.cloud.model

import com.zenvovo.cloud.error.CloudError

interface CloudCallback<T> {
    fun onSuccess(result: T)
    fun onError(error: CloudError)
}
