package com.zenvovo.epcs_mobile.controller

import android.content.Context
import com.zenvovo.appstorage.AppStorage
import com.zenvovo.appstorage.dao.EpcsBundleDAO
import com.zenvovo.appstorage.models.EpcsBundle
import com.zenvovo.cloud.Cloud
import com.zenvovo.common.interfaces.IImprSignOperations
import com.zenvovo.logger.Log
import com.zenvovo.logger.Workflow
import java.io.File
import java.io.FileWriter
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EpcsBundleController(
    private val currentCloud: Cloud,
    context: Context,
    epcsBundleFileName: String = "applex-client.bundle.js",
    var signDelegate: IImprSignOperations = AppStorage.getStorageDelegate() as IImprSignOperations
) {

    internal val bundleFilePath: String = File(context.cacheDir, epcsBundleFileName).absolutePath
    private var bundleCallback: ((String?) -> Unit)? = null
    private val epcsBundleCoroutineScope = CoroutineScope(Dispatchers.IO)
    internal var onComplete: (() -> Unit)? = null

    fun getBundleContent(authPresenterCallback: (String?) -> Unit) {
        epcsBundleCoroutineScope.launch {
            getBundleFileUrlInBackground(authPresenterCallback)
        }
    }

    fun readBundleData(): EpcsBundle? {
        return EpcsBundleDAO.getBundle()
    }

    fun saveBundleData(eTag: String, signature: String) {
        EpcsBundleDAO.saveBundle(eTag, signature)
    }

    private suspend fun callbackWithContent(content: String?) {
        withContext(Dispatchers.Main) {
            // The callback is taken and cleared in one step on the main thread, so it fires at
            // most once per request. Any later call finds null and delivers nothing.
            val callback = bundleCallback
            bundleCallback = null
            callback?.let { callbackFunction ->
                callbackFunction(content)
            }
        }
    }

    private suspend fun getBundleFileUrlInBackground(callback: (String?) -> Unit) {
        bundleCallback = callback

        val file = File(bundleFilePath)
        var eTag = ""

        if (file.exists()) {
            val bundleData = readBundleData()
            val savedSignature = bundleData?.signature ?: ""

            // Reading the current content of the file as a String.
            val strContent = file.readText()

            // Calculating the signature for the current file content and compare it with the saved signature.
            if (getSignatureForBundleContent(strContent) == savedSignature) {
                // The saved eTag is reused only when the cached file verifies against its stored
                // signature. Otherwise the download starts with an empty eTag.
                eTag = bundleData?.eTag ?: ""
                Log.i(Workflow.epcs, "EpcsBundle is valid")

                // Using the `callbackWithContent` method to provide the current file content.
                callbackWithContent(strContent)
            } else {
                // If the signature does not match, clearing the bundle record.
                Log.i(Workflow.epcs, "EpcsBundle is not valid")
                // Clearing the record keeps a stale eTag and signature from being paired with a
                // file that no longer matches them.
                saveBundleData("", "")
            }
        } else {
            Log.i(Workflow.epcs, "EpcsBundle doesn't exist")
        }

        // Downloading the bundle JS file with the previously read eTag.
        Log.i(Workflow.epcs, "About to start downloading Bundle js")
        // The result is handed back into the IO scope because handling it suspends, signs content
        // and touches files.
        currentCloud.s3Bucket.downloadJS(eTag) { strContent, newETag ->
            epcsBundleCoroutineScope.launch {
                handleDownloadResult(eTag, strContent, newETag)
            }
        }
    }

    suspend fun handleDownloadResult(
        savedEtag: String,
        downloadedContent: String?,
        downloadedEtag: String?
    ) {
        if (downloadedEtag != null) {
            Log.i(Workflow.epcs, "Handle download result call to save bundle")
            // if the eTags match, we have the current bundle version
            if (downloadedEtag == savedEtag) {
                // When reached from the download, a non-empty saved eTag means the cached file
                // already verified and was already passed to the callback.
                Log.i(Workflow.epcs, "No new bundle version.")
                // if the eTags don't match, we have a new version
            } else {
                val signature = downloadedContent?.let {
                    // If the content was downloaded, saving it to the cache file.
                    try {
                        // Calculating the signature
                        val newSignature = getSignatureForBundleContent(it)
                        // Saving the Data in a File
                        saveInFile(it, bundleFilePath)
                        newSignature
                    } catch (e: IOException) {
                        Log.e(Workflow.epcs, "Error saving downloaded file: ${e.message}")
                        // An unwritable cache file ends the request with null content and leaves
                        // the record untouched.
                        callbackWithContent(null)
                        return
                    }
                } ?: run {
                    // Can't calculate or save the signature
                    ""
                }

                // Reading the current content of the file as a String.
                val bundleFile = File(bundleFilePath)
                // Re-reading the file checks what actually reached disk rather than the downloaded
                // string.
                val strContent = bundleFile.readText()

                // Calculating the signature for the current file content
                val currentSignature = getSignatureForBundleContent(strContent)
                // If the two values match, we save the bundle record to the database.
                if (currentSignature == signature) {
                    // The record is written only after the file on disk verifies, so the stored
                    // eTag and signature describe that file.
                    saveBundleData(downloadedEtag, currentSignature)
                    Log.i(Workflow.epcs, "Bundle received.")
                    callbackWithContent(strContent)
                } else {
                    // If the signature does not match, it throws exception.
                    throw RuntimeException("Signature mismatch")
                }
            }
        } else {
            Log.e(Workflow.epcs, "Error downloading Bundle")
            callbackWithContent(null)
        }
        // This runs after the no-change, stored and failed-download paths alike.
        onComplete?.invoke()
    }

    internal fun getSignatureForBundleContent(content: String): String {
        Log.d(Workflow.epcs, "Start getting signature")

        // Convert data to UTF-8 format
        val contentData = content.toByteArray(Charsets.UTF_8)
        // Perform the signature
        val signatureData = signDelegate.signWithImprKey(contentData)
        Log.d(Workflow.epcs, "Signature calculated!")

        // Encoding the Signature as lowercase hex
        return signatureData.joinToString(separator = "") { "%02x".format(it) }
    }

    private suspend fun saveInFile(dataStr: String, bundleFilePath: String) {
        Log.i(Workflow.epcs, "Start saving JS to file")
        val file = File(bundleFilePath)

        withContext(Dispatchers.IO) {
            // Wrap the FileWriter in a use block, ensuring it will be closed properly
            FileWriter(file).use { writer ->
                writer.write(dataStr)
                writer.close()
                Log.i(Workflow.epcs, "File saved successfully")
            }
        }
    }
}
