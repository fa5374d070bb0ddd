package com.zenvovo.facial_biometric.ui

/**
 * How a wait for a biometric operation ended: the operation succeeded or failed, or the wait was
 * cancelled before the operation gave a result.
 */
enum class OperationState {
    Succeeded, Failed, Cancelled;

    fun hasResult(): Boolean = this != Cancelled
}
