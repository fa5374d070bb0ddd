/*
 * Converts strings to and from a compact text form made of raw deflate output encoded as Base64,
 * and percent-encodes or decodes strings by RFC 3986 rules built on the form-style URL encoder and
 * decoder. unBase64AndDecompress reverses the steps of compressAndBase64, and decodeRFC3986 undoes
 * the character swaps of encodeRFC3986 before decoding.
 */
package com.zenvovo.epcs_mobile.utils

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

fun String.compressAndBase64(): String {
    // raw deflate, without zlib header and checksum
    val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
    // Kotlin's toByteArray encodes the string as UTF-8.
    deflater.setInput(toByteArray())
    deflater.finish()

    val buffer = ByteArray(1024)
    val output = ByteArrayOutputStream()
    // Each deflate call fills at most 1024 bytes, so the loop drains output until finished turns
    // true, which needs the earlier finish call.
    while (!deflater.finished()) {
        val compressedDataLength = deflater.deflate(buffer)
        output.write(buffer, 0, compressedDataLength)
    }
    // Frees the deflater's native memory; it cannot be used afterwards.
    deflater.end()
    val compressedByteArray = output.toByteArray()

    // NO_WRAP keeps the Base64 text on one line with no line breaks.
    val base64 = Base64.encode(compressedByteArray, Base64.NO_WRAP)
    return String(base64, StandardCharsets.UTF_8)
}

fun String.unBase64AndDecompress(): String {
    val decodedByteArray = Base64.decode(this, Base64.NO_WRAP)

    val inflater = Inflater(true)
    inflater.setInput(decodedByteArray)

    val buffer = ByteArray(1024)
    try {
        ByteArrayOutputStream().use { stream ->
            while (!inflater.finished()) {
                val bytes = inflater.inflate(buffer)
                // Producing no bytes while needing more input or a dictionary means the data
                // stopped early; without this check the loop would never end.
                if (bytes == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw DataFormatException("Unexpected end of compressed data")
                }
                stream.write(buffer, 0, bytes)
            }

            // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
            return stream.toString()
        }
    } catch (ex: DataFormatException) {
        // Checked exceptions are rethrown wrapped in an unchecked RuntimeException.
        throw RuntimeException(ex)
    } catch (ex: IOException) {
        throw RuntimeException(ex)
    } finally {
        // Runs on success and failure alike, so the inflater's native memory is always released.
        inflater.end()
    }
}

/**
 * URLEncoder writes a space as + and escapes !'()~, so the replacements give RFC 3986 form, e.g.
 * "a b!" becomes "a+b%21" and then "a%20b!".
 */
@Throws(UnsupportedEncodingException::class)
fun String.encodeRFC3986(): String = URLEncoder.encode(this, "UTF-8")
    .replace("+", "%20")
    .replace("%21", "!")
    .replace("%27", "'")
    .replace("%28", "(")
    .replace("%29", ")")
    .replace("%7E", "~")

/**
 * Turns %20 back into + and re-escapes the literal marks so that URLDecoder reads them, e.g.
 * "a%20b!" becomes "a+b%21" and then "a b!".
 */
fun String.decodeRFC3986(): String = try {
    URLDecoder.decode(
        this
            .replace("%20", "+")
            .replace("!", "%21")
            .replace("'", "%27")
            .replace("(", "%28")
            .replace(")", "%29")
            .replace("~", "%7E"),
        "UTF-8"
    )
} catch (ex: UnsupportedEncodingException) {
    throw java.lang.RuntimeException(ex)
}
