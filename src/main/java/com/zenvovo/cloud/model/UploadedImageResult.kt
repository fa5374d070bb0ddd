/*
 * Data holder pairing an uploaded image's id with its bio operation id.
 */
package com.zenvovo.cloud.model

data class UploadedImageResult(val id: String, val bioOperationId: String)
