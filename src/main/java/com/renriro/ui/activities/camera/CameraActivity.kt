/*
 * Full-screen CameraX photo screen: it shows a live preview, lets the user pick a 1:1, 4:3 or 16:9
 * frame, switch lens and cycle flash, and returns one saved, resized photo to its caller. onCreate
 * reads filePath, deviceId and s3Key from the launching intent. Once camera permissions are
 * granted, a post on the viewfinder records the display id, wires the capture controls and calls
 * bindCamera. bindCamera rebuilds the preview, capture and analysis use cases from the shared
 * aspectRatio, lensFacing and flashMode fields, and runs again whenever the ratio or lens changes.
 * A capture writes a JPEG to the cache directory; imageSaveCallback resizes it through DiskUtil,
 * appends its path suffix to s3Key, sets RESULT_OK with both values and finishes.
 */
package com.renriro.ui.activities.camera

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraX
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.renriro.general.DeviceStatisticLogger
import com.renriro.general.DiskUtil
import com.mikepenz.google_material_typeface_library.GoogleMaterial
import com.mikepenz.iconics.IconicsDrawable
import com.brarinix.zoemob.api.util.Logger
import com.zlifecare.R
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * AppCompatActivity is already a LifecycleOwner; bindCamera casts this to it so the bound use
 * cases start and stop with this activity.
 */
class CameraActivity : AppCompatActivity(), LifecycleOwner {
    /**
     * Use cases replaced by every bindCamera run; they stay null until the first provider
     * callback, so a capture tap or flash change before then acts on nothing.
     */
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var camera: Camera? = null
    /**
     * Destination handed to DiskUtil.saveResizedImage, taken from the filePath extra.
     */
    private lateinit var filePath: String
    private lateinit var viewFinder: PreviewView
    private lateinit var displayManager: DisplayManager
    private lateinit var mainExecutor: Executor
    /**
     * Id of the display the viewfinder sits on; it stays -1 until the posted setup block sets it,
     * so the display listener ignores every change before then.
     */
    private var displayId: Int = -1
    /**
     * Lens and flash values are passed unchanged to the CameraX builders, while the ratio value is
     * translated inside bindCamera.
     */
    private var lensFacing: Int = LENS_FACING_BACK
    private var aspectRatio: Int = ASPECT_RATIO_16_9

    /**
     * Cycled AUTO, ON, OFF by the flash button; applied both to the live capture use case and to
     * every later bind.
     */
    private var flashMode: Int = FLASH_MODE_AUTO

    /**
     * The facing button shows the lens a tap would switch to: the front icon while the back lens
     * is active, the rear icon while the front lens is.
     */
    private lateinit var frontCameraIcon: Drawable
    private lateinit var rearCameraIcon: Drawable

    private lateinit var flashAutoIcon: Drawable
    private lateinit var flashOnIcon: Drawable
    private lateinit var flashOffIcon: Drawable

    private lateinit var deviceId: String
    /**
     * Starts as the s3Key extra, or empty when absent, and has the saved file's path suffix
     * appended in onImageSaved.
     */
    private lateinit var s3Key: String

    private lateinit var cameraContainer: ConstraintLayout
    private lateinit var cameraFacingButton: ImageButton
    private lateinit var cameraFlashButton: ImageButton
    private lateinit var takePictureButton: ImageButton
    private lateinit var closeCameraContainer: FrameLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var proportion11Label: TextView
    private lateinit var proportion43Label: TextView
    private lateinit var proportion169Label: TextView

    /**
     * Keeps capture and analysis output upright when the device rotates; only events for the
     * recorded displayId are acted on, and the preview keeps the rotation it was bound with.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit
        override fun onDisplayRemoved(displayId: Int) = Unit
        override fun onDisplayChanged(displayId: Int) {
            if (displayId == this@CameraActivity.displayId) {
                imageCapture?.setTargetRotation(this@CameraActivity.window.decorView.display.rotation)
                imageAnalysis?.setTargetRotation(this@CameraActivity.window.decorView.display.rotation)
            }
        }
    }

    /**
     * Runs on mainExecutor after takePicture finishes writing the cache file.
     */
    private val imageSaveCallback = object : ImageCapture.OnImageSavedCallback {
        override fun onImageSaved(photoFile: File) {
            val statisticLogger = DeviceStatisticLogger(baseContext)

            // A missing file ends the attempt here with a toast and a logged event.
            if (!photoFile.exists()) {
                Toast.makeText(baseContext, "Erro ao salvar a imagem!", Toast.LENGTH_SHORT).show()
                statisticLogger.logEvent(TAG, "TakePicture", "PhotoFile é nulo ou arquivo inexistente (Retorno CameraX).")
                return
            }

            // Controls are re-enabled before resizing, so a resize failure below still leaves the
            // user able to try again.
            setCaptureInProgress(false)

            Logger.debug(TAG, "PhotoFile path: ${photoFile.path} - filePath: $filePath")

            val fullFilePath: String
            try {
                // The resized image is written toward filePath; the path returned here is the one
                // sent back to the caller.
                fullFilePath = DiskUtil.saveResizedImage(baseContext, deviceId, photoFile.path, filePath)
            } catch (e:Exception) {
                Logger.logException(e)
                Toast.makeText(baseContext, "Erro ao salvar a imagem!", Toast.LENGTH_SHORT).show()
                statisticLogger.logEventWithException(TAG, "TakePicture", "Erro ao fazer resize da imagem.", e)
                return
            }

            Toast.makeText(baseContext, "Imagem salva com sucesso!", Toast.LENGTH_SHORT).show()

            // Everything from the first slash on becomes the key suffix: for a returned path
            // storage/dev1/photo.jpg the suffix is /dev1/photo.jpg, and an s3Key of up becomes
            // up/dev1/photo.jpg.
            val index = fullFilePath.indexOf("/")
            val filePathSuffix = fullFilePath.substring(index)

            s3Key += filePathSuffix

            Logger.debug("JordanCameraActivity", "onImageSaved - s3Key: $s3Key")

            val bundleExtra = Intent()
            bundleExtra.putExtra("fullFilePath", fullFilePath)
            bundleExtra.putExtra("s3Key", s3Key)
            // The caller receives both values as extras; the cache file is deleted afterwards
            // because the resized copy is the one kept.
            setResult(RESULT_OK, bundleExtra)
            if(photoFile.exists()) photoFile.delete()
            finish()
        }

        // CameraX reports the failed capture here; the statistic records only whether the code was
        // 1, and a JSON failure skips the statistic but the controls are still re-enabled.
        override fun onError(imageUseCaseError: Int, message: String) {
            Toast.makeText(baseContext, "Erro ao salvar a imagem!", Toast.LENGTH_SHORT).show()
            val statisticLogger = DeviceStatisticLogger(baseContext)
            try {
                val statistic = JSONObject()
                statistic.put("msg", "Erro ao salvar a imagem!")
                // 1 is the file I/O error code
                if(imageUseCaseError == 1) statistic.put("imageUseCaseError", "FILE_IO_ERROR")
                else statistic.put("imageUseCaseError", "UNKNOWN_ERROR")

                statisticLogger.saveStatistic(TAG, "TakePicture", statistic)
            } catch (e: JSONException) { }

            setCaptureInProgress(false)
        }
    }

    /**
     * Views and icons are set up before the permission check, because the posted block and
     * bindCamera both use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.camera_activity)

        viewFinder = findViewById(R.id.view_finder)
        cameraContainer = findViewById(R.id.flCameraContainer)
        closeCameraContainer = findViewById(R.id.flCloseCamera)
        progressBar = findViewById(R.id.pgrBar)
        // Tints the spinner white.
        progressBar.indeterminateDrawable.setColorFilter(PorterDuffColorFilter(ContextCompat.getColor(baseContext, R.color.white), PorterDuff.Mode.SRC_IN))

        // Main-thread executor shared by the provider listener, the capture callback and the
        // luminosity analyzer, so all of them touch views and fields on the UI thread.
        mainExecutor = ContextCompat.getMainExecutor(baseContext)

        proportion11Label = findViewById(R.id.tvProportion11)
        proportion43Label = findViewById(R.id.tvProportion43)
        proportion169Label = findViewById(R.id.tvProportion169)

        // Each ratio label stores its choice, highlights only itself and rebinds the camera so the
        // new framing takes effect at once.
        proportion11Label.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                aspectRatio = ASPECT_RATIO_1_1
                resetAspectRatioBackgrounds()
                proportion11Label.setBackgroundResource(R.drawable.bg_rounded_white_opacity)

                bindCamera()
            }
        })

        proportion43Label.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                aspectRatio = ASPECT_RATIO_4_3
                resetAspectRatioBackgrounds()
                proportion43Label.setBackgroundResource(R.drawable.bg_rounded_white_opacity)

                bindCamera()
            }
        })

        proportion169Label.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                aspectRatio = ASPECT_RATIO_16_9
                resetAspectRatioBackgrounds()
                proportion169Label.setBackgroundResource(R.drawable.bg_rounded_white_opacity)

                bindCamera()
            }
        })

        rearCameraIcon = IconicsDrawable(baseContext)
            .icon(GoogleMaterial.Icon.gmd_camera_rear)
            .sizeDp(40)
            .paddingDp(5)
            .colorRes(R.color.white)

        frontCameraIcon = IconicsDrawable(baseContext)
            .icon(GoogleMaterial.Icon.gmd_camera_front)
            .sizeDp(40)
            .paddingDp(5)
            .colorRes(R.color.white)

        flashOffIcon = IconicsDrawable(baseContext)
            .icon(GoogleMaterial.Icon.gmd_flash_off)
            .sizeDp(40)
            .paddingDp(8)
            .colorRes(R.color.white)

        flashOnIcon = IconicsDrawable(baseContext)
            .icon(GoogleMaterial.Icon.gmd_flash_on)
            .sizeDp(40)
            .paddingDp(8)
            .colorRes(R.color.white)

        flashAutoIcon = IconicsDrawable(baseContext)
            .icon(GoogleMaterial.Icon.gmd_flash_auto)
            .sizeDp(40)
            .paddingDp(8)
            .colorRes(R.color.white)

        cameraFacingButton = findViewById(R.id.ibCameraFacing)
        // Initial state matches the back lens: the icon offers the front lens, and the button
        // stays dimmed until enableFacingButtonAfter(500) runs in setupCaptureControls.
        cameraFacingButton.setImageDrawable(frontCameraIcon)
        cameraFacingButton.isEnabled = false
        cameraFacingButton.alpha = 0.5f

        cameraFlashButton = findViewById(R.id.ibCameraFlash)
        cameraFlashButton.setImageDrawable(flashAutoIcon)

        takePictureButton = findViewById(R.id.ibTakePicture)

        val cameraIcon = IconicsDrawable(baseContext)
            .icon(GoogleMaterial.Icon.gmd_photo_camera)
            .sizeDp(40)
            .colorRes(R.color.white)
        takePictureButton.setImageDrawable(cameraIcon)

        // Registered here and removed in onDestroy; a null handler delivers events on the calling
        // thread's looper.
        displayManager = viewFinder.context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        displayManager.registerDisplayListener(displayListener, null)

        // The intent must carry extras holding filePath and deviceId; without extras the !!
        // throws.
        val extrasBundle = intent.extras
        filePath = extrasBundle!!.getString("filePath")
        deviceId = extrasBundle.getString("deviceId")
        s3Key = extrasBundle.getString("s3Key", "")

        if (allPermissionsGranted()) {
            // Posting waits until the viewfinder is attached, since its display supplies the id
            // here and the metrics and rotation in bindCamera.
            viewFinder.post {
                displayId = viewFinder.display.displayId

                setupCaptureControls()
                bindCamera()
            }
        } else {
            // Request code 10 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                this, CameraPermissions.getCameraPermissions(), 10
            )
        }

        closeCameraContainer.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })
    }

    /**
     * Resource 0 clears the background, so no label is highlighted until the caller sets one.
     */
    private fun resetAspectRatioBackgrounds() {
        proportion11Label.setBackgroundResource(0)
        proportion43Label.setBackgroundResource(0)
        proportion169Label.setBackgroundResource(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        displayManager.unregisterDisplayListener(displayListener)
    }

    /**
     * Sticky immersive mode is reapplied each time the window regains focus, keeping the preview
     * full screen behind hidden bars.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            this.window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            // Keep the layout stable behind the system bars
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide status bar
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            // Hide navigation bar
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    /**
     * Reads metrics and rotation on the calling thread, then waits for the process camera provider
     * on mainExecutor and rebuilds all three use cases from the current fields. For 1:1 there is
     * no ratio to request, so each use case targets the full display size, such as 1080x2340, and
     * CameraX chooses a supported resolution near it.
     */
    private fun bindCamera() {
        val metrics = DisplayMetrics().also { viewFinder.display.getRealMetrics(it) }
        val rotation = viewFinder.display.rotation

        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        // The listener fires after the provider future completes, so get() inside it returns
        // without waiting.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(baseContext)
        cameraProviderFuture.addListener(Runnable {

            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

            // CameraX target aspect ratio: 1 is 16:9, 0 is 4:3
            preview = if(aspectRatio == ASPECT_RATIO_16_9 || aspectRatio == ASPECT_RATIO_4_3) {
                Preview.Builder()
                    .setTargetAspectRatio(if (aspectRatio == ASPECT_RATIO_16_9) 1 else 0)
                    .setTargetRotation(rotation)
                    .build()
            } else {
                Preview.Builder()
                    .setTargetResolution(Size(metrics.widthPixels, metrics.heightPixels))
                    .setTargetRotation(rotation)
                    .build()
            }

            // Connecting the surface provider is what makes frames appear in viewFinder.
            preview?.setSurfaceProvider(viewFinder.surfaceProvider)

            imageCapture = if(aspectRatio == ASPECT_RATIO_16_9 || aspectRatio == ASPECT_RATIO_4_3) {
                ImageCapture.Builder()
                    .setCaptureMode(1)
                    .setFlashMode(flashMode)
                    .setTargetAspectRatio(if (aspectRatio == ASPECT_RATIO_16_9) 1 else 0)
                    .setTargetRotation(rotation)
                    .build()
            } else {
                ImageCapture.Builder()
                    .setCaptureMode(1)
                    .setFlashMode(flashMode)
                    .setTargetResolution(Size(metrics.widthPixels, metrics.heightPixels))
                    .setTargetRotation(rotation)
                    .build()
            }

            // Analysis feeds LuminosityAnalyzer, whose only effect here is a debug log of average
            // brightness about once per second.
            imageAnalysis = if(aspectRatio == ASPECT_RATIO_16_9 || aspectRatio == ASPECT_RATIO_4_3) {
                ImageAnalysis.Builder()
                    .setTargetAspectRatio(if (aspectRatio == ASPECT_RATIO_16_9) 1 else 0)
                    .setTargetRotation(rotation)
                    .build()
                    .also {
                        it.setAnalyzer(mainExecutor, LuminosityAnalyzer { luma ->
                            Logger.debug("JordanCameraX", "Average luminosity: $luma")
                        })
                    }
            } else {
                ImageAnalysis.Builder()
                    .setTargetResolution(Size(metrics.widthPixels, metrics.heightPixels))
                    .setTargetRotation(rotation)
                    .build()
                    .also {
                        it.setAnalyzer(mainExecutor, LuminosityAnalyzer { luma ->
                            Logger.debug("JordanCameraX", "Average luminosity: $luma")
                        })
                    }
            }

            // Unbinding first lets each call replace the previous use cases, which is how ratio
            // and lens changes reach the camera.
            cameraProvider.unbindAll()

            try {
                // A bind failure is logged and leaves camera at its previous value, while the use
                // case fields already hold the new objects.
                camera = cameraProvider.bindToLifecycle(
                    this as LifecycleOwner, cameraSelector, preview, imageCapture, imageAnalysis
                ).also {
                    // Linear zoom 0 selects the widest setting.
                    it.cameraControl.setLinearZoom(0.0f)
                    it.cameraControl.setZoomRatio(0.0f)
                }
            } catch (e: Exception) {
                Logger.error("JordanCameraX", "Use case binding failed", e)
            }
        }, mainExecutor)
    }

    /**
     * Re-enables and undims the facing button after ms milliseconds on the UI thread; each call
     * posts its own runnable and none cancels an earlier one.
     */
    private fun enableFacingButtonAfter(ms: Long) {
        cameraFacingButton.postDelayed(object : Runnable {
            override fun run() {
                cameraFacingButton.isEnabled = true
                cameraFacingButton.alpha = 1.0F
            }
        }, ms)
    }

    /**
     * Only request code 10 is handled; a grant runs the same posted setup as onCreate, and a
     * denial shows a toast and closes the screen.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        if (requestCode == 10) {
            if (allPermissionsGranted()) {
                viewFinder.post {
                    displayId = viewFinder.display.displayId

                    setupCaptureControls()
                    bindCamera()
                }

            } else {
                Toast.makeText(
                    this@CameraActivity,
                    getString(R.string.camera_permission_title),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }

    }

    /**
     * Wires the capture, lens and flash buttons; called from the posted setup block once
     * permissions are granted.
     */
    private fun setupCaptureControls() {

        // Listener for button used to capture photo
        takePictureButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Create the file that receives the captured image
                val imageFile = File(DiskUtil.getCacheDirectory(baseContext), "${System.currentTimeMillis()}" + ".jpg")

                // With no bound capture use case yet, the tap does nothing.
                imageCapture?.let {
                    // Setup image capture metadata
                    val metadata = ImageCapture.Metadata().apply {

                        // Mirror image when using the front camera
                        setReversedHorizontal(lensFacing == LENS_FACING_FRONT)
                    }

                    // Disables every control until imageSaveCallback reports success, a resize
                    // failure or an error.
                    setCaptureInProgress(true)

                    val executor: Executor = mainExecutor
                    // Setup image capture listener which is triggered after photo has
                    // been taken
                    it.takePicture(imageFile, metadata, executor, imageSaveCallback)

                    // We can only change the foreground Drawable using API level 23+ API
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Display flash animation to indicate that photo was captured
                        cameraContainer.postDelayed({
                            // The white foreground appears 100 ms after the tap and is cleared 50
                            // ms later.
                            cameraContainer.foreground = ColorDrawable(Color.WHITE)
                            cameraContainer.postDelayed(
                                { cameraContainer.foreground = null }, 50
                            )
                        }, 100)
                    }

                }
            }
        })

        // Enable the facing button once the camera has had time to start
        enableFacingButtonAfter(500)

        // Toggles between front and back; if the device lacks the target lens or the check throws,
        // nothing changes.
        cameraFacingButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val targetFacing = if (lensFacing == LENS_FACING_FRONT) LENS_FACING_BACK else LENS_FACING_FRONT
                try {
                    if (!CameraX.hasCameraWithLensFacing(targetFacing)) return
                } catch (e: Exception) {
                    Logger.error("JordanCameraX", "Lens facing check failed", e)
                    return
                }
                if(lensFacing == LENS_FACING_FRONT) {
                    cameraFacingButton.setImageDrawable(frontCameraIcon)
                    lensFacing = LENS_FACING_BACK
                } else {
                    cameraFacingButton.setImageDrawable(rearCameraIcon)
                    lensFacing = LENS_FACING_FRONT
                }

                // Disabled for 1500 ms, unless a finishing capture re-enables it sooner through
                // setCaptureInProgress(false).
                cameraFacingButton.isEnabled = false
                cameraFacingButton.alpha = 0.5f

                enableFacingButtonAfter(1500)

                // Re-bind use cases to update selected camera
                try {
                    // bindCamera's main work runs later on mainExecutor, so this catch only sees
                    // errors thrown before the provider callback is queued.
                    bindCamera()
                } catch (e: Exception) {
                    Logger.error("JordanCameraX", "Camera rebind failed", e)
                }
            }
        })

        cameraFlashButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Cycle is AUTO to ON to OFF and back to AUTO, with the icon updated to the new
                // mode.
                if(flashMode == FLASH_MODE_AUTO) {
                    cameraFlashButton.setImageDrawable(flashOnIcon)
                    flashMode = FLASH_MODE_ON
                } else if (flashMode == FLASH_MODE_ON) {
                    cameraFlashButton.setImageDrawable(flashOffIcon)
                    flashMode = FLASH_MODE_OFF
                } else {
                    cameraFlashButton.setImageDrawable(flashAutoIcon)
                    flashMode = FLASH_MODE_AUTO
                }

                // Apply the new flash mode to the capture use case
                try {
                    // Changes the existing capture use case without rebinding; failures are
                    // ignored, and the stored flashMode still applies at the next bind.
                    imageCapture?.setFlashMode(flashMode)
                } catch (e: Exception) {
                }
            }
        })

    }

    /**
     * true shows the spinner and dims all three buttons to 0.4 alpha; false restores them, which
     * also re-enables the facing button regardless of any pending delayed enable.
     */
    private fun setCaptureInProgress(value: Boolean) {
        if(value) {
            progressBar.visibility = View.VISIBLE
            cameraFlashButton.isEnabled = false
            cameraFlashButton.alpha = 0.4F
            cameraFacingButton.isEnabled = false
            cameraFacingButton.alpha = 0.4F
            takePictureButton.isEnabled = false
            takePictureButton.alpha = 0.4F

        } else {
            progressBar.visibility = View.GONE
            cameraFlashButton.isEnabled = true
            cameraFlashButton.alpha = 1.0F
            cameraFacingButton.isEnabled = true
            cameraFacingButton.alpha = 1.0F
            takePictureButton.isEnabled = true
            takePictureButton.alpha = 1.0F
        }
    }

    /**
     * True only when every permission from CameraPermissions is granted; an empty list would count
     * as granted.
     */
    private fun allPermissionsGranted() = CameraPermissions.getCameraPermissions().all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The lens and flash values go unchanged into CameraX, while the ratio values are local and
     * translated in bindCamera.
     */
    companion object {
        private const val TAG = "CameraActivity"
        private const val FLASH_MODE_AUTO = 0
        private const val FLASH_MODE_ON = 1
        private const val FLASH_MODE_OFF = 2
        private const val LENS_FACING_FRONT = 0
        private const val LENS_FACING_BACK = 1
        private const val ASPECT_RATIO_1_1 = 0
        private const val ASPECT_RATIO_4_3 = 1
        private const val ASPECT_RATIO_16_9 = 2
    }
    /**
     * Image analyzer that keeps a moving-average frame rate and hands the average Y-plane value, 0
     * to 255, to its listeners at most once per second.
     */
    private class LuminosityAnalyzer(listener: ((luma: Double) -> Unit)? = null) : ImageAnalysis.Analyzer {
        private val frameRateWindow = 8
        /**
         * 5 is only an initial capacity; the loop in analyze caps the deque at frameRateWindow
         * minus one, 7 timestamps, newest first.
         */
        private val frameTimestamps = ArrayDeque<Long>(5)
        private val listeners = ArrayList<(luma: Double) -> Unit>().apply { listener?.let { add(it) } }
        /**
         * Starting at zero means the first analyzed frame always reports.
         */
        private var lastReportTimestamp = 0L

        /**
         * Holds -1 until the first frame is analyzed.
         */
        var fps = -1.0
            private set

        /**
         * Every path closes image, since ImageAnalysis delivers no further frame until the current
         * one is closed.
         */
        override fun analyze(image: ImageProxy) {
            // If there are no listeners attached, we don't need to perform analysis
            if (listeners.isEmpty()) {
                image.close()
                return
            }

            val currentTime = System.currentTimeMillis()

            // Keep track of frames analyzed
            frameTimestamps.push(currentTime)

            // Compute the FPS using a moving average
            while (frameTimestamps.size >= frameRateWindow) frameTimestamps.removeLast()
            // push puts the newest timestamp at the front, so first minus last spans the window.
            // With 7 timestamps covering 180 ms, 180 / 7 ≈ 25.7 ms and fps ≈ 38.9; with a single
            // timestamp the span is 0 and fps becomes Infinity.
            val timestampFirst = frameTimestamps.peekFirst() ?: currentTime
            val timestampLast = frameTimestamps.peekLast() ?: currentTime
            fps = 1.0 / ((timestampFirst - timestampLast) /
                        frameTimestamps.size.coerceAtLeast(1).toDouble()) * 1000.0

            // Report luminosity at most once per second
            if (frameTimestamps.first - lastReportTimestamp >= TimeUnit.SECONDS.toMillis(1)) {
                // Report times are measured from the newest frame, so the next report comes at
                // least 1000 ms after this one.
                lastReportTimestamp = frameTimestamps.first

                // Since format in ImageAnalysis is YUV, image.planes[0]
                // contains the Y (luminance) plane
                val buffer = image.planes[0].buffer
                // Extract image data from callback object
                buffer.rewind()
                // Copies the whole plane as the buffer holds it, including any row padding.
                val data = ByteArray(buffer.remaining())
                buffer.get(data)
                // Convert the data into an array of pixel values ranging 0-255
                val pixels = data.map { it.toInt() and 0xFF }
                // Compute average luminance for the image
                val luma = pixels.average()
                // Call all listeners with new value
                listeners.forEach { it(luma) }
            }
            image.close()
        }
    }
}
