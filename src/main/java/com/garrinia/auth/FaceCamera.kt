/*
 * launch either opens the camera at once or goes through the permission launcher, whose callback
 * calls open when access is granted. open empties the single cache file for this purpose and hands
 * its FileProvider URI to the capture launcher. The capture callback encodes that file, then
 * deletes it in every case, and reports exactly one of onPhoto or onError.
 */
package com.garrinia.auth

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max

/**
 * Takes a check-in photo with the camera app, asking for the camera permission
 * first if needed, and hands the result to [onPhoto] as a Base64 JPEG or a
 * user-facing message to [onError].
 *
 * The photo is written to a cache file named after [purpose] and shared through
 * the app's "<package>.photos" FileProvider. Must be created before the activity
 * is started, since it registers activity result launchers.
 */
class FaceCamera(
    private val activity:    ComponentActivity,
    private val purpose:     String,
    private val onPhoto:     (base64Jpeg: String) -> Unit,
    private val onError:     (description: String) -> Unit,
) {
    private val imageFile: File get() = File(activity.cacheDir, "check-in-photos/$purpose.jpg")

    private val capture = activity.registerForActivityResult(
        object : ActivityResultContracts.TakePicture() {
            // Ask the camera app to start with the front camera.
            override fun createIntent(context: Context, input: Uri): Intent =
                super.createIntent(context, input)
                    .putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
                    .putExtra("android.intent.extras.CAMERA_FACING", 1)
        }
    ) { saved ->
        val photo = if (saved) runCatching { encodePhoto() }.getOrNull() else null
        // Deleted before reporting, on success and failure alike, so no photo stays in the cache.
        imageFile.delete()
        if (photo != null) onPhoto(photo)
        else onError(if (saved) "The photo could not be read. Retake it." else "No photo was captured.")
    }

    private val permission = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) open() else onError("Allow camera access to take a check-in photo.")
    }

    fun launch() {
        when {
            // The permission launcher is used only when access is missing; its callback then opens
            // the camera or reports the refusal.
            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED -> open()
            else -> permission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun open() {
        runCatching {
            // Creates the check-in-photos folder on first use.
            imageFile.parentFile?.mkdirs()
            // Removes any earlier photo, so the file holds only what this capture writes.
            imageFile.delete()
            // Any exception here, from the provider lookup or from launching the camera app, ends
            // in the single "No camera is available." message.
            capture.launch(
                FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.photos",
                    imageFile,
                )
            )
        }.onFailure {
            onError("No camera is available.")
        }
    }

    /**
     * Downsamples to at most 1400 px on the longer side, applies the EXIF
     * orientation, then recompresses at falling quality until the JPEG fits
     * in 600,000 bytes.
     */
    private fun encodePhoto(): String? {
        // Reads only the image dimensions, without allocating pixels, to choose the sample size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(imageFile.path, bounds)
        // Non-positive dimensions mean the file could not be parsed as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sample = 1
        // Doubles the power-of-two sample until the longer side fits; for 4000x3000 the sample
        // goes 1, 2, 4, giving 1000x750.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 1_400) sample *= 2
        val decoded = BitmapFactory.decodeFile(
            imageFile.path,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null

        // A missing tag falls back to normal, leaving the matrix as the identity.
        val orientation = ExifInterface(imageFile.path).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
        val matrix = Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                // Transpose and transverse are a rotation followed by a horizontal mirror.
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    setRotate(90f)
                    postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    setRotate(270f)
                    postScale(-1f, 1f)
                }
            }
        }
        // Applies the matrix with filtering so rotated or flipped pixels are smoothed.
        val bitmap = Bitmap.createBitmap(
            decoded,
            0,
            0,
            decoded.width,
            decoded.height,
            matrix,
            true,
        )
        // One buffer serves every attempt; reset clears the bytes of the previous quality.
        val jpeg = ByteArrayOutputStream()
        for (quality in listOf(88, 72, 55)) {
            jpeg.reset()
            // Qualities are tried from 88 down to 55, and the first JPEG within 600,000 bytes is
            // Base64-encoded without line breaks.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg) && jpeg.size() <= 600_000) {
                return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
            }
        }
        // If even quality 55 exceeds the limit, null leads to the "could not be read" error.
        return null
    }
}
