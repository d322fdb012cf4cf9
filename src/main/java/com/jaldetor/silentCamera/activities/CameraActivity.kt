/*
 * Runs a camera screen that takes photos and videos through the magicCameraView widget and the
 * shared CameraController instance, imported as CameraEngine. onCreate asks for permissions and
 * wires the listeners; onStart then calls checkPermissionsAndStart, which loads preferences, the
 * gallery thumbnail and the preview size only once all three permissions are held. Shutter taps
 * and volume keys go through onCaptureRequested. For photos it sets the view's photoRequested
 * flag, after an optional countdown. For video it writes state codes to the view. The public
 * callbacks onPhotoCaptured, onRecordingStarted, onVideoSaved and saveAndReturnBitmap save or
 * return the results and refresh the gallery button, while companion fields expose settings and
 * the last URI to other classes.
 */
package com.jaldetor.silentCamera.activities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.MediaStore
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import androidx.loader.content.CursorLoader
import androidx.preference.PreferenceManager
import com.bumptech.glide.Glide
import com.jaldetor.silentCamera.MyApplication
import com.jaldetor.silentCamera.R
import com.jaldetor.silentCamera.ads.GlideImageLoader
import com.jaldetor.silentCamera.ads.StorageHelper
import com.jaldetor.silentCamera.camera.CameraController.instance as CameraEngine
import com.jaldetor.silentCamera.crash.CrashHandler
import com.jaldetor.silentCamera.preview.PreviewDialogFragment
import common.library.core.ads.PurchaseListener
import gallery.album.core.AlbumApp
import gallery.album.core.AlbumConfig
import kotlinx.android.synthetic.main.activity_camera.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.ceil

class CameraActivity : AppCompatActivity() {
    /**
     * Every debounce call shares this stamp, so a camera switch, a recording toggle and a photo
     * capture all throttle one another. A call that debounce rejects leaves the stamp unchanged.
     */
    private var lastActionTime: Long = 0 // 디바운스용 마지막 이벤트 시간
    /**
     * This is zero until the first back press, so that first press always just shows the hint.
     */
    private var lastBackPressTime: Long = 0 // 연속 백버튼 체크 시간

    /**
     * The orientation listener sets this when the snapped angle changes and clears it once the
     * buttons are rotated, so views are touched only on a change.
     */
    private var rotated = false
    /**
     * This flips together with each camera switch in toggleFlashForbidden. While it is true, the
     * flash button ignores taps and shows the forbidden icon.
     */
    private var flashForbidden = false
    /**
     * True only after the flash button turned the torch on. turnOffTorch checks it, so the engine
     * is told to switch off only when the torch is on.
     */
    private var torchOn = false
    private var mirrored = false
    private var videoMode = false
    /**
     * Set on a two-finger move and cleared on the next single-finger ACTION_UP. As a result, the
     * finger lifted last after a pinch neither focuses nor counts as a swipe.
     */
    private var zoomGesture = false// 핀치 줌 중 여부
    private var orientationEventListener: OrientationEventListener? = null // 방향 변경 감지 리스너
    private val panelHandler = Handler(Looper.getMainLooper()) // 줌/밝기 레이아웃 숨김용 (같은 핸들러라야 취소됨)
    private val settingActivityRequestCode=1001 // 설정 화면 요청 코드
    private val storageAccessRequestCode =1002 // 저장소 액세스 요청 코드

    /**
     * The same three permissions are checked before the preview starts and before SD-card access
     * is requested. onRequestPermissionsResult reads the results at indices 0 to 2 in this order.
     */
    private val requiredPermissions: Array<String> = arrayOf( // 필요한 권한
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO
    )


    private val backPressIntervalMs: Long = 2000 // 백버튼 연속 클릭 허용 시간

    /**
     * setupPreview clones this from parent_layout; applyAspectRatio and constrainCameraLayout then
     * edit and reapply this copy.
     */
    private var constraintSet: ConstraintSet = ConstraintSet() // 레이아웃 제약 조건 설정용

    private var aspectRatio = AspectRatio.R_34 // 기본 화면 비율

    /**
     * Starts at 1 (no timer). cycleTimer increments before matching, so taps go 2, 3, 4 and then
     * wrap through 0 back to 1.
     */
    private var timerState = 1 // 현재 타이머 상태
    private var timerSeconds = 0 // 타이머 설정 시간

    /**
     * Filled in setupPreview. x is the preview width and the base for every aspect-ratio height.
     */
    private val screenSize = Point() // 화면 크기 저장

    /**
     * An upward single-finger drag switches the camera when its vertical travel between
     * ACTION_DOWN and ACTION_UP exceeds this many pixels.
     */
    private val swipeThreshold = 250f // 스와이프 제스처 인식 임계값
    /**
     * Screen-space bounds captured in initUi. A touch on the preview outside them closes the open
     * menu.
     */
    private var moreMenuRect = Rect() // 더보기 메뉴 위치
    private var screenSizeMenuRect = Rect() // 화면 크기 메뉴 위치

    /**
     * The enum name read from the "ratio" preference. setupPreview turns it back into an
     * AspectRatio with valueOf.
     */
    private var ratioName = AspectRatio.R_34.name // 현재 비율 이름

    private var videoTimer: Timer? = null // 비디오 타이머
    /**
     * Incremented on the UI thread once per timer tick and compared with videoMaxSeconds.
     */
    private var videoElapsedSeconds = 0 // 비디오 경과 시간
    /**
     * The recording length limit handed to onRecordingStarted.
     */
    private var videoMaxSeconds: Long = 0 // 최대 비디오 시간
    /**
     * Non-null only while a photo countdown runs. startCountdownCapture ignores new requests until
     * onFinish clears it.
     */
    private var countDownTimer: CountDownTimer? = null // 카운트다운 타이머




    /** Screen aspect ratio types */
    private enum class AspectRatio { R_34, R_11, R_916, R_FULL }



    private var gridLinesVisible = false // 격자선 표시 여부
    private var preferences: SharedPreferences? = null // 공유 프리퍼런스

    /**
     * Set by setupPreview. applyAspectRatio dereferences it with !!, so setupPreview must run
     * before any ratio is applied.
     */
    private var previewLayoutParams: RelativeLayout.LayoutParams? = null // 미리보기 레이아웃 매개변수

    /**
     * The finger distance carried between move events; handlePinchZoom returns the value to
     * compare against on the next move.
     */
    private var pinchStartDistance = 0f // 핀치 시작 거리
    private var touchDownY = 0f // 터치 다운 Y 좌표
    private var touchUpY = 0f // 터치 업 Y 좌표

    companion object {
        private const val CAMERA_PERMISSION_CODE = 101 // 카메라 권한 요청 코드
        /**
         * The orientation listener snaps this to 0, 90 or 270, and onPhotoCaptured rotates each
         * bitmap by it.
         */
        var rotationAngle = 0f // 회전 각도
        /**
         * Loaded in loadPreferences; other classes can read it, but only this class writes it.
         */
        var timestampLabel = "none" // 타임스탬프 라벨
            private set
        var timestampColor = SettingPreferenceActivity.defaultTimestampColor// 타임스탬프 색상
            private set
        private var autoSave = true // 자동 저장 여부
        /**
         * True only when the save_location preference equals "sd_card". It is cleared if the
         * storage picker returns OK without a URI.
         */
        var saveToSdCard = false // SD 카드 저장 여부
            private set
        var mediaStoreUri: Uri? = null // 마지막 저장 URI 또는 SD 카드 접근 URI
        /**
         * Set when the launching intent is an image or video capture action. saveAndReturnBitmap
         * and onVideoSaved clear it after returning a result, and onDestroy resets it.
         */
        var intentCaptureMode = false // 인텐트 캡처 모드

        // SD 카드의 저장 경로를 반환합니다.
        private fun getSdcardPath(context: Context): String? {
            val externalStorage = StorageHelper.getExternalStoragePaths(context)
            if (externalStorage.isEmpty()) {
                return null
            }
            // Resolves to <first external storage directory>/DCIM/SilentCam. Returns null when
            // StorageHelper reports no directories.
            val sdCardRoot = File(externalStorage[0], Environment.DIRECTORY_DCIM).absolutePath
            return "$sdCardRoot/SilentCam"
        }

        // 외부 볼륨 이름을 가져옵니다.
        fun getExternalVolumeName(context: Context): String? {
            // Takes the name at index 1 of the volume-name set. With one volume or none it returns
            // null, which saveBitmapToMediaStore replaces with VOLUME_EXTERNAL. The method
            // requires API 29, and its only shown caller runs at that level or above.
            val volumeSet = MediaStore.getExternalVolumeNames(context)
            val volumes = volumeSet.toTypedArray()
            var volume: String? = null
            if (volumes.size > 1) {
                volume = volumes[1]
            }
            return volume
        }

        // SD 카드가 마운트되어 있는지 확인합니다.
        fun isSdcardMounted(context: Context): Boolean {
            // Looks only at the second app-specific external directory. It counts as an SD card
            // when that directory is both removable and MEDIA_MOUNTED. A missing or null second
            // entry gives false.
            val external = context.getExternalFilesDirs("")
            if (external.size >= 2 && external[1] != null) {
                val nextDir = external[1]
                val removable = Environment.isExternalStorageRemovable(nextDir)
                val state = Environment.getExternalStorageState(nextDir)
                return Environment.MEDIA_MOUNTED == state && removable
            }
            return false
        }

        // SD 카드 폴더가 존재하는지 확인합니다.
        fun isSdcardPath(context: Context): Boolean {
            // True only if the DCIM/SilentCam folder already exists on the first directory
            // StorageHelper reports; nothing is created here.
            val path = getSdcardPath(context)
            if (path != null) {
                val f = File(path)
                return f.exists()
            }
            return false
        }

        // 필요한 권한을 가지고 있는지 확인합니다.
        fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
            // A null context gives false and an empty permission list gives true; otherwise the
            // check stops at the first permission not granted.
            if (context != null) {
                for (permission in permissions) {
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false
                    }
                }
            } else {
                return false
            }
            return true
        }

        // 사진이 저장될 폴더 경로를 반환합니다.
        fun getSaveFolder(context: Context): String {
            // Android 10(API 29) 이상에서는 DCIM 아래에 저장
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29 and above this is a relative path for RELATIVE_PATH, not a file path,
                // and saveToSdCard is not consulted here.
                return Environment.DIRECTORY_DCIM + "/SilentCam"
            }
            // Android 10 미만에서는 기존 방식대로 저장
            val path = if (!saveToSdCard || !isSdcardPath(context)) {
                val p = Environment.getExternalStorageDirectory().absolutePath + "/SilentCam"
                val f = File(p)
                if (!f.exists()) f.mkdirs()
                p
            } else {
                getSdcardPath(context)
            }
            // The value is non-null in both branches, because the SD branch runs only after
            // isSdcardPath has found a path.
            return path!!
        }

    }


    // ========================================================================
    // UI 헬퍼 함수들
    // ========================================================================

    private fun constrainCameraLayout() {
        // Pins the camera layout between the top and bottom bars; the 3:4 and 1:1 ratios use this
        // placement.
        constraintSet.connect(R.id.camera_layout, ConstraintSet.TOP, R.id.top_bar, ConstraintSet.BOTTOM)
        constraintSet.connect(R.id.camera_layout, ConstraintSet.BOTTOM, R.id.bottom_bar, ConstraintSet.TOP)
        constraintSet.applyTo(parent_layout)

    }
    

    private fun cycleTimer() {
        // Increment first, then match. From 1, a tap gives 2 (3 s), then 3 (5 s), then 4 (10 s),
        // which resets the state to 0, so the next tap gives 1 (no timer).
        timerState++
        when (timerState) {
            1 -> { // 타이머 없음
                btn_timer.setImageResource(R.drawable.ic_timer_0s)
                timerSeconds = 0
            }
            2 -> { // 3초
                btn_timer.setImageResource(R.drawable.ic_timer_3s)
                timerSeconds = 3
            }
            3 -> { // 5초
                btn_timer.setImageResource(R.drawable.ic_timer_5s)
                timerSeconds = 5
            }
            4 -> { // 10초
                btn_timer.setImageResource(R.drawable.ic_timer_10s)
                timerSeconds = 10
                timerState = 0
            }
        }
    }

    /**
     * 플래시 강제 여부에 따라 플래시 버튼의 아이콘을 업데이트합니다.
     */
    private fun updateFlashIcon() {
        // Picks between the forbidden and off icons. The on icon is set only by the flash button's
        // click handler.
        if (flashForbidden) {
            btn_camera_flash.setImageResource(R.drawable.flash_forbidden)
        } else {
            btn_camera_flash.setImageResource(R.drawable.flash_off)
        }
    }

    /**
     * 토치가 켜져 있으면 끕니다.
     */
    private fun turnOffTorch() {
        // Also called before a camera switch and before opening the gallery. It does not change
        // the flash icon.
        if (torchOn) {
            torchOn = false
            CameraEngine.setFlashEnabled(false)
        }
    }

    /**
     * 카메라 미리보기 레이아웃을 설정합니다.
     * 화면 비율에 따라 미리보기 뷰의 크기를 조정합니다.
     */
    private fun setupPreview() {
        // 레이아웃 제약 조건을 현재 상태로 복제
        constraintSet.clone(parent_layout)

        // 카메라 뷰 표시
        magicCameraView.visibility = View.VISIBLE
        // Keeps the view's own params object. The width and the ratio height are written into it
        // and reassigned below, so the view lays out again.
        previewLayoutParams = magicCameraView.layoutParams as RelativeLayout.LayoutParams

        // 화면 실제 크기 가져오기
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = DisplayMetrics()
            display?.getRealMetrics(metrics)
            // Indexed assignment on a Point calls set(width, height).
            screenSize[metrics.widthPixels] = metrics.heightPixels
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getSize(screenSize)
        }
        // The preview always spans the full width; only its height depends on the ratio.
        previewLayoutParams?.width = screenSize.x

        // 설정된 화면 비율 적용
        applyAspectRatio(AspectRatio.valueOf(ratioName))
        magicCameraView.layoutParams = previewLayoutParams
    }
    /**
     * 갤러리 버튼에 마지막으로 찍은 사진의 썸네일을 로드합니다.
     */
    private fun loadLastGalleryThumbnail() {
        try {
            // Queries the Files table, so the newest image or video by DATE_ADDED is found in a
            // single query.
            val contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
            val ids = arrayOf(MediaStore.Files.FileColumns._ID)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val queryArgs = Bundle()
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Files.FileColumns.DATE_ADDED + " DESC")
                // On API 26 and above, the selection, sort and limit go through query-argument
                // keys.
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1)
                val cursor = contentResolver.query(contentUri, ids, queryArgs, null)
                cursor?.use {
                    cursor.moveToFirst()
                    // Appending the row's _ID to the Files content URI gives the item's URI, which
                    // Glide loads into the gallery button.
                    loadGalleryThumbnail(Uri.withAppendedPath(contentUri, cursor.getString(0)).toString(), false)
                }
            } else {
                // Below API 26 the limit is appended to the sort-order string, and
                // loadInBackground runs the query directly on this thread.
                val cursor = CursorLoader(this, contentUri, ids, MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC LIMIT 1").loadInBackground()
                cursor?.use {
                    cursor.moveToFirst()
                    loadGalleryThumbnail(Uri.withAppendedPath(contentUri, cursor.getString(0)).toString(), false)
                }
            }
        } catch (e: Exception) {
            // Any failure in the query or in reading the row shows the launcher icon instead.
            Glide.with(this).load(R.drawable.ic_launcher1).into(btn_open_gallery!!)
        }
    }

    // ========================================================================
    // 초기화 및 설정 메서드들
    // ========================================================================

    private fun setupCrashHandler() {
        // Not reached in intent capture mode, because onCreate returns before calling it.
        val handler = CrashHandler(this)
        handler.setInterval(1L)
        handler.setMaxCount(3L)
        handler.start()
    }

    private fun setupClickListeners() {
        // 미러 모드
        layout_mirror?.setOnClickListener {
            // The mirror state lives only in this field and the view; it is not saved to
            // preferences.
            mirrored = !mirrored
            magicCameraView!!.setMirror(mirrored)
        }

        // 플래시 토글
        btn_camera_flash?.setOnClickListener {
            // While flashForbidden is true, taps do nothing.
            if (isFlashForbidden()) return@setOnClickListener
            torchOn = !torchOn
            if (torchOn) btn_camera_flash.setImageResource(R.drawable.flash_on)
            else btn_camera_flash.setImageResource(R.drawable.flash_off)
            CameraEngine.setFlashEnabled(torchOn)
        }

        // 카메라 전환
        btn_camera_switch?.setOnClickListener { toggleFlashForbidden() }

        // 셔터 버튼 (사진 촬영)
        btn_camera_shutter?.setOnClickListener { onCaptureRequested() }

        // 설정 화면으로 이동
        btn_configuration?.setOnClickListener {
            // Settings can't be opened during recording.
            if (!isRecording) {
                val intent = Intent(this@CameraActivity, SettingPreferenceActivity::class.java)
                startActivity(intent)
            }
        }

        // 갤러리로 이동
        btn_open_gallery?.setOnClickListener {
            // The gallery can't be opened during recording.
            if (isRecording) return@setOnClickListener
            openGallery()
        }

        // 더보기 메뉴 토글
        btn_more_menu?.setOnClickListener {
            // A hidden menu opens with the expand animation; a visible one is hidden at once.
            if (layout_more_menu.visibility == View.GONE) showView(layout_more_menu)
            else hideView(layout_more_menu)
        }

        // 화면 비율 설정 메뉴 토글
        btn_screen_size?.setOnClickListener {
            // Ratio changes are blocked while recording, since a new ratio resizes the preview.
            if (isRecording) return@setOnClickListener
            if (layout_screen_size.visibility == View.GONE) showView(layout_screen_size)
            else hideView(layout_screen_size)
        }

        // 화면 비율 변경 버튼들
        btn_screen_34.setOnClickListener {
            // Each ratio button goes through applyAspectRatio, which applies the ratio, saves it
            // and closes the menu.
            applyAspectRatio(AspectRatio.R_34)
        }
        btn_screen_916.setOnClickListener {
            applyAspectRatio(AspectRatio.R_916)
        }
        btn_screen_11.setOnClickListener {
            applyAspectRatio(AspectRatio.R_11)
        }
        btn_screen_full.setOnClickListener {
            applyAspectRatio(AspectRatio.R_FULL)
        }

        // 사진 모드 버튼
        btn_picture?.setOnClickListener {
            // In photo mode the shutter goes through startCountdownCapture, and the highlight
            // moves to this button.
            videoMode = false
            btn_picture?.setBackgroundResource(R.drawable.round_corner_white)
            btn_picture?.setTextColor(ContextCompat.getColor(this, android.R.color.black))
            btn_video?.background = null
            btn_video?.setTextColor(ContextCompat.getColor(this, android.R.color.white))
            btn_camera_shutter?.setImageResource(R.drawable.ic_picture)
        }

        // 비디오 모드 버튼
        btn_video?.setOnClickListener { switchToVideoMode() }

        // 타이머 버튼
        layout_timer?.setOnClickListener {
            cycleTimer()
        }

        // 그리드 버튼
        layout_grids?.setOnClickListener {
            // Saved under "lines", the key loadPreferences reads.
            gridLinesVisible = !gridLinesVisible
            preferences?.edit()?.putBoolean("lines", gridLinesVisible)?.apply()
            updateGridLines()
        }

        // 방향 변경 리스너
        orientationEventListener =
            object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                override fun onOrientationChanged(orientation: Int) {
                    // The angle and the button rotation stay fixed while recording.
                    if (isRecording) return
                    // Sensor degrees are snapped: 45 to 134 gives 90, 135 to 314 gives 270, and
                    // anything else gives 0, including -1 when the device lies flat. For example,
                    // 100 gives 90 and 200 gives 270.
                    if (orientation in 45..134) {
                        if (rotationAngle != 90f) {
                            rotationAngle = 90f
                            rotated = true
                        }
                    } else if (orientation in 135..314) {
                        if (rotationAngle != 270f) {
                            rotationAngle = 270f
                            rotated = true
                        }
                    } else {
                        if (rotationAngle != 0f) {
                            rotationAngle = 0f
                            rotated = true
                        }
                    }
                    if (rotated) {
                        // Buttons turn by the negative of the angle, which keeps their icons
                        // upright as the device turns.
                        val angle = -rotationAngle
                        btn_camera_switch.rotation = angle
                        btn_camera_flash.rotation = angle
                        btn_screen_size.rotation = angle
                        btn_configuration.rotation = angle
                        btn_open_gallery.rotation = angle
                        btn_more_menu.rotation = angle
                        text_video_timer.rotation = angle
                        text_timer.rotation = angle
                        layout_more_menu.findViewById<LinearLayout>(R.id.layout_grids).rotation = angle
                        layout_more_menu.findViewById<LinearLayout>(R.id.layout_mirror).rotation = angle
                        layout_more_menu.findViewById<LinearLayout>(R.id.layout_timer).rotation = angle
                        rotated = false
                    }
                }
            }
        // The listener is enabled only if the device can report orientation; otherwise
        // rotationAngle stays at its last value.
        if (orientationEventListener!!.canDetectOrientation()) {
            orientationEventListener!!.enable()
        }


        // 카메라 뷰 터치 리스너 (줌 및 포커스)
        magicCameraView?.setOnTouchListener { view, event ->
            val action = event!!.actionMasked
            // Two or more pointers mean a pinch zoom; a single pointer handles taps, menus and
            // swipes.
            if (event.pointerCount > 1) {
                // 두 손가락 이상 터치 (핀치 줌)
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    // When the second finger goes down, record the starting distance for the
                    // pinch.
                    pinchStartDistance = CameraEngine.getPinchDistance(event)
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // Marks the gesture, so the final ACTION_UP skips focus and swipe handling.
                    zoomGesture = true
                    pinchStartDistance = CameraEngine.handlePinchZoom(event, pinchStartDistance)
                    zoom_layout.visibility = View.VISIBLE
                    // Converts the engine zoom into seek bar progress, the inverse of setZoomPercent:
                    // zoomPercent / zoomLevel times 100, rounded up so that the bar's listener
                    // maps it back to the same zoomPercent.
                    zoom_seek_bar.progress =
                        ceil(CameraEngine.zoomPercent * 100 / CameraEngine.zoomLevel).toInt()
                    // Cancels any pending hide so the zoom bar stays up while pinching, and hides
                    // the brightness bar so only one panel shows.
                    panelHandler.removeCallbacks(hideZoomRunnable)
                    brightness_layout.visibility = View.GONE
                }
            } else {
                // 한 손가락 터치
                if (action == MotionEvent.ACTION_DOWN) {
                    // The start point of a possible swipe, compared on ACTION_UP.
                    touchDownY = event.y
                    // 메뉴가 열려있을 때 밖을 터치하면 닫기
                    if (layout_more_menu.visibility == View.VISIBLE && !moreMenuRect.contains(
                            event.rawX.toInt(), event.rawY.toInt()
                        )
                    ) {
                        hideView(layout_more_menu)
                    }
                    if (layout_screen_size.visibility == View.VISIBLE && !screenSizeMenuRect.contains(
                            event.rawX.toInt(), event.rawY.toInt()
                        )
                    ) {
                        hideView(layout_screen_size)
                    }
                    // Each single-finger press shows the brightness bar and hides the zoom bar.
                    brightness_layout.visibility= View.VISIBLE
                    // 2초 후 밝기 조절 레이아웃 숨김
                    panelHandler.postDelayed(hideBrightnessRunnable, 2000)
                    zoom_layout.visibility = View.GONE
                } else if (action == MotionEvent.ACTION_UP) {
                    // A plain tap, not the end of a pinch, focuses at the touch point.
                    if (!zoomGesture) {
                        focusOnTouch(view, event) // 탭하여 초점
                    }
                    // 2초 후 줌 레이아웃 숨김
                    panelHandler.postDelayed(hideZoomRunnable, 2000)
                    // 위로 스와이프하면 카메라 전환
                    touchUpY = event.y
                    // Example: down at y=900 and up at y=600 is 300 px upward, above 250, so the
                    // camera switches. A downward drag of the same size does not switch.
                    if (!zoomGesture && abs(touchUpY - touchDownY) > swipeThreshold && touchUpY < touchDownY) {
                        turnOffTorch()
                        toggleFlashForbidden()
                    }
                    zoomGesture =  false
                }
            }
            // Consuming every event keeps the whole gesture stream coming to this listener.
            true
        }

        // 줌 시크 바
        zoom_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Fires both for user drags and for the progress set during a pinch. Either way
                // the engine zoom follows the bar, and the pending hide is cancelled.
                zoom_layout.visibility = View.VISIBLE
                CameraEngine.setZoomPercent(progress)
                panelHandler.removeCallbacks(hideZoomRunnable)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The zoom bar hides two seconds after the finger leaves it.
                panelHandler.postDelayed(hideZoomRunnable, 2000)
            }
        })

        // 밝기 시크 바
        brightness_seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                brightness_layout.visibility = View.VISIBLE
                // Progress goes to the engine unchanged; CameraController decides how it maps to
                // exposure.
                CameraEngine.setExposureCompensation(progress)
                panelHandler.removeCallbacks(hideBrightnessRunnable)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                panelHandler.postDelayed(hideBrightnessRunnable, 2000)
            }
        })
    }

    // 줌 레이아웃을 숨기는 Runnable
    private val hideZoomRunnable = Runnable {
        // Posted and removed only on panelHandler, so removeCallbacks can cancel a pending hide.
        zoom_layout.visibility = View.GONE
    }

    // 밝기 레이아웃을 숨기는 Runnable
    private val hideBrightnessRunnable = Runnable {
        brightness_layout.visibility = View.GONE
    }

    private fun loadPreferences() {
        // Reads every setting the screen depends on. It is called from checkPermissionsAndStart,
        // so it reruns on each onStart while the permissions are held.
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)

        gridLinesVisible = sharedPrefs.getBoolean("lines", false)
        // Defaults to 3:4. The stored string must be an AspectRatio name, because setupPreview
        // converts it with valueOf.
        ratioName = sharedPrefs.getString("ratio", AspectRatio.R_34.name)!!
        timestampLabel = sharedPrefs.getString(getString(R.string.TIMESTAMP_KEY), "none")!!
        timestampColor = sharedPrefs.getInt(
            getString(R.string.TIMESTAMP_COLOR_KEY),
            SettingPreferenceActivity.defaultTimestampColor
        )
        autoSave = sharedPrefs.getBoolean("auto_save", true)
        // Any value other than "sd_card", including a missing key, means internal storage.
        saveToSdCard = "sd_card" == sharedPrefs.getString("save_location", "internal")
    }

    private fun initUi() {
        // Wires the listeners first, then records the menu bounds the touch listener compares
        // against. It then sets the grid from the current flag, which stays false until
        // loadPreferences runs.
        setupClickListeners()
        findViewById<View>(R.id.layout_more_menu).getGlobalVisibleRect(moreMenuRect)
        findViewById<View>(R.id.layout_screen_size).getGlobalVisibleRect(screenSizeMenuRect)
        updateGridLines()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // This only starts the permission request. The preview starts in onStart, or after the
        // result arrives.
        requestPermissions()
        initUi()

        // 인텐트 캡처 모드에서는 아래 초기화를 건너뜁니다.
        intentCaptureMode = MediaStore.ACTION_IMAGE_CAPTURE == intent.action || MediaStore.ACTION_VIDEO_CAPTURE == intent.action
        if (intentCaptureMode) return
        setupCrashHandler()
        // The album library is set up with Glide thumbnails for openGallery. This happens only
        // outside capture mode, where the gallery button is hidden anyway.
        val configBuilder = AlbumConfig.newBuilder(this)
        configBuilder.setImageLoader(GlideImageLoader())
        AlbumApp.initialize(configBuilder.build())
        MyApplication.remoteConfig.fetch()
    }

    override fun onStart() {
        super.onStart()
        // Does nothing until all three permissions are held.
        checkPermissionsAndStart()
        // Rechecked on every start. Capture intents hide the gallery button and the photo/video
        // switch, and a video capture request goes straight to video mode.
        if (MediaStore.ACTION_IMAGE_CAPTURE == intent.action || MediaStore.ACTION_VIDEO_CAPTURE == intent.action) {
            intentCaptureMode = true
            btn_open_gallery.visibility = View.INVISIBLE
            layout_picture_video.visibility = View.INVISIBLE
            if (MediaStore.ACTION_VIDEO_CAPTURE == intent.action) {
                switchToVideoMode()
            }
        }
    }

    /**
     * 필요한 권한이 있는지 확인하고, 없으면 요청합니다.
     */
    private fun requestPermissions() {
        // Below API 23 permissions are granted at install, so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            !hasPermissions(this, *requiredPermissions)
        ) {
            ActivityCompat.requestPermissions(this, requiredPermissions, CAMERA_PERMISSION_CODE)
        }
    }
    private fun checkPermissionsAndStart() {
        // Order matters here: loadPreferences sets ratioName and saveToSdCard before setupPreview
        // and requestStorageAccess use them.
        if (!hasPermissions(this, *requiredPermissions)) return
        loadPreferences()
        loadLastGalleryThumbnail()
        updateFlashIcon()
        setupPreview()
        requestStorageAccess()
        updateGridLines()
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A denial whose rationale should not be shown means only the app settings screen can
        // grant the permission now. The user returns through onActivityResult with
        // settingActivityRequestCode.
        if (requestCode == CAMERA_PERMISSION_CODE) {
            for (i in permissions.indices) {
                val showRationale = shouldShowRequestPermissionRationale(permissions[i])
                if (grantResults[i] == PackageManager.PERMISSION_DENIED && !showRationale) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.permission_title)
                        .setMessage(R.string.permission_message)
                        .setPositiveButton(R.string.permission_info) { _, _ ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            val uri = Uri.fromParts("package", packageName, null)
                            intent.data = uri
                            startActivityForResult(intent, settingActivityRequestCode)
                        }
                        .setNegativeButton(R.string.exit) { _, _ -> finish() }
                        .setCancelable(false)
                        .show()
                    return
                }
            }
            // An ordinary denial of any of the three offers to ask again or to exit.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED ||
                grantResults[1] == PackageManager.PERMISSION_DENIED ||
                grantResults[2] == PackageManager.PERMISSION_DENIED
            ) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.permission_title)
                    .setMessage(R.string.permission_message)
                    .setPositiveButton(R.string.permission_info) { _, _ -> requestPermissions() }
                    .setNegativeButton(R.string.exit) { _, _ -> finish() }
                    .setCancelable(false)
                    .show()
                return
            }
            // All permissions are granted, so start the camera here; onStart already ran and
            // returned early.
            checkPermissionsAndStart()
        }
    }
    /**
     * 스토리지 접근 권한(SAF)을 요청하거나 확인합니다.
     */
    private fun requestStorageAccess() {
        // Runs only below API 29, only with all permissions held, and only when the SD SilentCam
        // folder is not already present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
        if (!hasPermissions(this, *requiredPermissions)) return
        if (isSdcardPath(this)) return

        val storageManager = getSystemService(Context.STORAGE_SERVICE) as StorageManager
        var sdCard: StorageVolume? = null
        // Picks the first removable volume; with none, no request is made.
        for (volume in storageManager.storageVolumes) {
            if (volume.isRemovable) {
                sdCard = volume
                break
            }
        }
        // createAccessIntent with null asks for the whole volume. The answer comes back in
        // onActivityResult with storageAccessRequestCode.
        sdCard?.let { volume ->
            startActivityForResult(volume.createAccessIntent(null), storageAccessRequestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Back from app settings: start if the user granted everything, otherwise ask again.
        if (requestCode == settingActivityRequestCode) {
            if (hasPermissions(this, *requiredPermissions)) {
                checkPermissionsAndStart()
            } else {
                requestPermissions()
            }
        } else if (requestCode == storageAccessRequestCode) {
            // A cancelled picker changes nothing.
            if (resultCode != Activity.RESULT_OK) return
            mediaStoreUri = data?.data
            // An OK result without a URI switches saving back to internal storage, both in
            // preferences and in the field.
            if (mediaStoreUri == null) {
                preferences?.edit()?.putString("save_location", "internal")?.apply()
                saveToSdCard = false
                return
            }
            // With a tree URI, makes sure DCIM and DCIM/SilentCam exist inside the granted volume.
            // Each folder is created only when findFile does not find it.
            val documentTree = DocumentFile.fromTreeUri(this, mediaStoreUri!!)
            val dcimFolder = documentTree?.findFile("DCIM") ?: documentTree?.createDirectory("DCIM")
            val silentCamFolder = dcimFolder?.findFile("SilentCam")
            // 폴더가 없으면 생성
            if (silentCamFolder == null && dcimFolder != null) {
                dcimFolder.createDirectory("SilentCam")
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()
        // 백그라운드로 나가면 녹화 중지
        if (isRecording) {
            // Writes the same value, 3, that toggleRecording uses to stop a recording.
            magicCameraView.state = 3
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        MyApplication.interstitialAd?.destroy()
        // Stops the sensor callbacks that rotate the buttons.
        orientationEventListener?.disable()
        // Reset here because the field lives in the companion and would otherwise carry over into
        // the next launch.
        intentCaptureMode = false

    }



    // ========================================================================
    // 카메라 제어 메서드
    // ========================================================================

    /**
     * 현재 녹화 중인지 여부를 반환합니다.
     */
    private val isRecording: Boolean
        get() = magicCameraView.state == 1 ||
                magicCameraView.state == 2

    /**
     *  카메라 버튼 통합 함수
     */
    private fun onCaptureRequested() {
        layout_screen_size.visibility = View.INVISIBLE
        layout_more_menu.visibility = View.INVISIBLE

        // Video mode toggles recording at once; the self-timer applies only to photos.
        if (videoMode) {
            // 영상 촬영일 때
            toggleRecording()
        } else {
            // 사진 촬영일 때: 타이머 값에 따라 분기
            startCountdownCapture()
        }
    }

    /**
     * 카운트다운 처리 함수
     */private fun startCountdownCapture() {
        // Throttled to one request per second through the shared lastActionTime.
        if (!debounce(1000)) return

        if (timerSeconds == 0) {
            // 타이머 없음: 즉시 촬영
            capturePhoto()
        } else {
            // 타이머 있음: 카운트다운 시작
            if (countDownTimer == null) {
                // Ticks every second for timerSeconds. For a 5 s timer the label counts down
                // roughly 5, 4, 3, 2, 1 before onFinish captures.
                countDownTimer = object : CountDownTimer(timerSeconds * 1000L, 1000L) {
                    override fun onTick(millisUntilFinished: Long) {
                        text_timer!!.visibility = View.VISIBLE
                        text_timer!!.bringToFront()
                        // Seconds left rounded up, so 2999 ms left shows 3.
                        text_timer!!.text = ((millisUntilFinished + 999) / 1000).toString()
                    }// 카운트다운 종료 시 촬영
                    override fun onFinish() {
                        capturePhoto()
                        // Cleared after capturing, so the next shutter press can start a new
                        // countdown.
                        countDownTimer = null
                    }
                }.start()
            }
        }
    }

    /**
     * 토치를 끄고 갤러리 선택 화면을 엽니다. 선택이 끝나면 전면 광고를 표시합니다.
     */
    private fun openGallery() {
        turnOffTorch()
        // Opens a multi-select album with three columns and up to ten items; the purchase status
        // comes from billingHelper.
        AlbumApp.album(this).multipleChoice()
            .purchased(MyApplication.billingHelper.hasPurchases())
            .columnCount(3)
            .selectCount(10)
            .onResult {
                // An interstitial is shown after the album returns a result.
                MyApplication.interstitialAd?.showAd(this@CameraActivity, null)
            }
            .start()
    }


    /**
     * 플래시 강제 여부를 토글하고 토치를 끕니다.
     */
    private fun toggleFlashForbidden() {
        // Shares the two-second debounce, so swipes and the switch button can't flip the camera
        // faster than that.
        if (!debounce(2000)) return
        flashForbidden = !flashForbidden
        turnOffTorch()
        // Each switch toggles flashForbidden. Starting from false, the first switch forbids the
        // flash and the next one allows it again.
        magicCameraView.switchCamera()
        btn_camera_flash?.setImageResource(if (flashForbidden) R.drawable.flash_forbidden else R.drawable.flash_off)
    }

    /**
     * 셔터 효과를 보여주고 카메라 뷰의 플래그를 설정합니다.
     */
    private fun capturePhoto() {
        // This takes no picture directly: it plays the shutter pulse, hides the countdown label
        // and sets the view's photoRequested flag.
        pulseView(magicCameraView!!)
        text_timer?.visibility = View.GONE
        magicCameraView?.photoRequested = true
    }

    /**
     * 동영상 촬영 시작/중지를 토글합니다.
     */
    private fun toggleRecording() {
        if (!debounce(1000)) return
        // Writes 1 to start and 3 to stop; isRecording reports true while the state is 1 or 2.
        if (!isRecording) { // 녹화 중이 아니면 시작
            magicCameraView!!.state = 1
        } else { // 녹화 중이면 중지
            magicCameraView!!.state = 3
        }
    }

    /**
     * 비디오 모드로 전환하고 버튼 모양을 바꿉니다.
     */
    private fun switchToVideoMode() {
        videoMode = true
        btn_video?.setBackgroundResource(R.drawable.round_corner_white)
        btn_video?.setTextColor(ContextCompat.getColor(this, android.R.color.black))
        btn_picture?.background = null
        btn_picture?.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        btn_camera_shutter?.setImageResource(R.drawable.ic_video)
    }

    /**
     * 화면 비율을 적용하고 설정에 저장합니다.
     */
    private fun applyAspectRatio(ratio: AspectRatio) {
        // Heights derive from the width. On a 1080 px wide screen, 3:4 gives 1440, 9:16 gives 1920
        // and 1:1 gives 1080; full uses the screen height.
        aspectRatio = ratio
        when (ratio) {
            AspectRatio.R_34 -> {
                btn_screen_size?.setImageResource(R.drawable.icon_screen_34)
                previewLayoutParams!!.height = screenSize.x * 4 / 3
                constrainCameraLayout()
            }
            AspectRatio.R_916 -> {
                btn_screen_size?.setImageResource(R.drawable.icon_screen_916)
                previewLayoutParams!!.height = screenSize.x * 16 / 9
                // 9:16 sits below the top bar but extends to the parent's bottom edge instead of
                // stopping at the bottom bar.
                constraintSet.connect(R.id.camera_layout, ConstraintSet.TOP, R.id.top_bar, ConstraintSet.BOTTOM)
                constraintSet.connect(R.id.camera_layout, ConstraintSet.BOTTOM, R.id.parent_layout, ConstraintSet.BOTTOM)
                constraintSet.applyTo(parent_layout)
            }
            AspectRatio.R_FULL -> {
                btn_screen_size?.setImageResource(R.drawable.icon_screen_full)
                previewLayoutParams!!.height = screenSize.y
                // Full screen ignores both bars and pins the camera layout to the parent's edges.
                constraintSet.connect(R.id.camera_layout, ConstraintSet.TOP, R.id.parent_layout, ConstraintSet.TOP)
                constraintSet.connect(R.id.camera_layout, ConstraintSet.BOTTOM, R.id.parent_layout, ConstraintSet.BOTTOM)
                constraintSet.applyTo(parent_layout)
            }
            AspectRatio.R_11 -> {
                btn_screen_size?.setImageResource(R.drawable.icon_screen_11)
                previewLayoutParams!!.height = screenSize.x
                constrainCameraLayout()
            }
        }
        // The ratio is saved every time, including the call from setupPreview that only reapplies
        // the stored value.
        preferences?.edit()?.putString("ratio", ratio.name)?.apply()
        updateGridLines()
        hideView(layout_screen_size)
    }


    // ========================================================================
    // Intent 결과 처리
    // ========================================================================

    /**
     * 촬영된 비트맵을 처리합니다.
     * 자동 저장 설정에 따라 즉시 저장하거나 미리보기 화면을 표시합니다.
     */
    fun onPhotoCaptured(bitmap: Bitmap) {
        // Rotates by the angle snapped at capture time; at 90 or 270 the width and height swap.
        val rotatedBitmap = bitmap.rotate(rotationAngle)

        // With auto save on, the photo is written at once; otherwise a preview dialog decides.
        if (autoSave) {
            saveBitmapToMediaStore(rotatedBitmap) { uri ->
                loadGalleryThumbnail(uri, false)
            }
        } else {
            val previewFragment = PreviewDialogFragment.Builder()
                .withBitmap(rotatedBitmap)
                .withListener(object : PreviewDialogFragment.PreviewListener {
                    override fun onSave() {
                        saveBitmapToMediaStore(rotatedBitmap) { uri ->
                            loadGalleryThumbnail(uri, false)
                        }
                    }

                    override fun onBack() {
                        // Leaving without saving frees the rotated bitmap; the save paths free it
                        // after compressing.
                        rotatedBitmap.recycle()
                    }

                    override fun onShare() {
                        // Sharing saves first, so there is a content URI to attach.
                        saveBitmapToMediaStore(rotatedBitmap) { uriString ->
                            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                type = "image/jpeg"
                                putExtra(Intent.EXTRA_STREAM, uriString.toUri())
                            }
                            startActivity(Intent.createChooser(shareIntent, "Share"))
                        }
                    }
                })
                .build()

            previewFragment.show(supportFragmentManager, previewFragment.tag)
        }
    }

    /**
     * 인텐트 캡처 요청에 대해 비트맵을 전달받은 URI에 저장하고 결과를 돌려줍니다.
     */
    fun saveAndReturnBitmap(bitmap: Bitmap) {
        // Writes the photo as a quality-100 JPEG to the first ClipData URI of the launching
        // intent, then hands that same intent back as the result.
        intentCaptureMode = false
        val uri = intent.clipData!!.getItemAt(0).uri

        val os = contentResolver.openOutputStream(uri)

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)
        bitmap.recycle()

        os?.close()

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * 비디오 촬영 완료 후 갤러리 썸네일을 업데이트하고 필요한 경우 전면 광고를 표시합니다.
     */
    fun onVideoSaved(uriString: String) {
        // Everything runs on the UI thread, so any thread can call this.
        runOnUiThread {
            loadGalleryThumbnail(uriString, true)
            btn_camera_shutter.setImageResource(R.drawable.ic_video)
            layout_picture_video.visibility = View.VISIBLE
            stopVideoTimer()
            showToast(R.string.capture_save_message, Toast.LENGTH_SHORT)
            // For a capture intent, the new video URI goes back as data and as EXTRA_OUTPUT, and
            // the activity finishes. On a normal launch, users without purchases see an
            // interstitial followed by the purchase dialog.
            if (intentCaptureMode) {
                intentCaptureMode = false
                intent.data = uriString.toUri()
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriString.toUri())
                setResult(RESULT_OK, intent)
                finish()
            } else if (!MyApplication.billingHelper.hasPurchases()) {
                MyApplication.interstitialAd?.showAd(this@CameraActivity) { showPurchaseDialog() }
            }
        }
    }

    fun onRecordingStarted(maxSeconds: Long) {
        // Stores the limit before starting the timer, which reads it from its first tick.
        runOnUiThread {
            videoMaxSeconds = maxSeconds
            btn_camera_shutter.setImageResource(R.drawable.ic_during_video)
            layout_picture_video.visibility = View.INVISIBLE
            startVideoTimer()
        }
    }

    // 갤러리 썸네일
    fun loadGalleryThumbnail(uriString: Any?, fillBlack: Boolean) {
        // Accepts any non-null value and loads its string form. fillBlack shows black while
        // loading or on error, and only the video path asks for it.
        if (uriString == null) return
        val uri = uriString.toString()
        runOnUiThread {
            val request = Glide.with(this@CameraActivity).load(uri)
            if (fillBlack) request.placeholder(R.color.black).error(R.color.black)
            request.into(btn_open_gallery!!)
        }
    }

    /**
     * 촬영된 비트맵을 MediaStore에 저장합니다.
     */
    private fun saveBitmapToMediaStore(bitmap: Bitmap, onSaved: ((String) -> Unit)?) {
        // The values are built on the calling thread; the insert, the compression and the posting
        // of the callback happen on a new thread.
        val contentValues = ContentValues()
        // The name is IMG_ plus the time to the second; Locale.ENGLISH keeps the digits ASCII.
        val date = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        val fileName = "IMG_$date.jpg"

        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())

        // Android 버전별 저장 경로 설정 (Android 10+ 대응)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+는 RELATIVE_PATH 사용
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, getSaveFolder(this))
        } else {
            // Android 9 이하는 DATA(파일 경로) 사용
            contentValues.put(MediaStore.MediaColumns.DATA, getSaveFolder(this) + File.separator + fileName)
        }

        Thread {
            var uri: Uri? = null

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(saveToSdCard){
                    // On API 29+ the SD card is taken as the second external volume name. With a
                    // single volume (card removed) the photo goes to the primary volume.
                    val volume = getExternalVolumeName(this) ?: MediaStore.VOLUME_EXTERNAL
                    uri = contentResolver.insert(MediaStore.Images.Media.getContentUri(volume), contentValues)
                }else{
                    // Without the SD option, the photo goes to the primary external images
                    // collection.
                    uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                }
            } else {
                uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            }

            // Stored in the companion even when null, replacing any earlier URI.
            mediaStoreUri = uri
            // If the insert fails, nothing is written and onSaved is never called.
            if (mediaStoreUri != null) {
                try {
                    val fos = mediaStoreUri?.let { contentResolver.openOutputStream(it) }
                    fos?.use {
                        // After compressing, the bitmap is recycled, so callers must not reuse it.
                        // onSaved runs on the UI thread with the URI as a string.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                        bitmap.recycle()
                        runOnUiThread { onSaved?.invoke(uri.toString()) }
                    }
                } catch (e: Exception) {

                }
            }
        }.start()
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Either volume key acts as the shutter. The event is consumed, so the volume does not
        // change.
        return if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            onCaptureRequested()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
    // ========================================================================
    // 유틸리티 메서드들
    // ========================================================================

    /**
     * 특정 시간(interval) 내에 연속 클릭을 방지합니다.
     */
    private fun debounce(interval: Long): Boolean {
        val now = System.currentTimeMillis()
        // Example with an interval of 1000: an action at t=0 passes, one at 600 ms fails without
        // moving the stamp, and one at 1000 ms passes.
        if (now - lastActionTime < interval) {
            return false
        }
        lastActionTime = now
        return true
    }

    /**
     * 지정된 뷰를 보여주고 확장 애니메이션을 적용합니다.
     */
    private fun showView(view: View) {
        view.visibility = View.VISIBLE
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.expand))
    }

    /**
     * 지정된 뷰를 숨기고 애니메이션을 제거합니다.
     */
    private fun hideView(view: View) {
        // Hides at once, without an exit animation.
        view.visibility = View.GONE
        view.clearAnimation()
    }

    /**
     * 뷰에 짧은 알파 애니메이션을 적용합니다.
     */
    private fun pulseView(view: View) {
        // Dims the view to 80% opacity for 60 ms after a 50 ms delay as shutter feedback; it
        // returns to full opacity when the animation ends.
        val anim = AlphaAnimation(1.0f, 0.8f)
        anim.duration = 60
        anim.startOffset = 50
        view.startAnimation(anim)
    }

    /**
     * 탭한 위치에 초점을 맞춥니다.
     */
    private fun focusOnTouch(view: View, event: MotionEvent) {
        // Centres the focus icon on the tap using view-local coordinates. For example, a tap at
        // x=500 with a 100 px wide icon puts the icon's left edge at 450.
        val x = event.x
        val y = event.y
        val focusArea = findViewById<ImageView>(R.id.focus_area)

        // 터치한 위치에 포커스 아이콘을 표시합니다.
        focusArea.x = x - focusArea.width / 2
        focusArea.y = y - focusArea.height / 2
        focusArea.visibility = View.VISIBLE

        // CameraEngine does the focusing itself. Each tap also posts its own one-second hide on a
        // new Handler.
        CameraEngine.focusOnTouch(view, event)

        // 1초 후 포커스 아이콘을 숨깁니다.
        Handler(Looper.getMainLooper()).postDelayed(
            { findViewById<ImageView>(R.id.focus_area).visibility = View.GONE },
            1000
        )
    }

    /**
     * 구매 다이얼로그를 표시합니다.
     */
    private fun showPurchaseDialog() {
        // Offers the remove_ads product. onPurchaseFailed shows the same message for every
        // response code.
        AlertDialog.Builder(this)
            .setMessage(R.string.purchase_no_ad)
            .setPositiveButton(R.string.purchase) { _, _ ->
                MyApplication.billingHelper?.launchPurchase(
                    this, "remove_ads",
                    object : PurchaseListener {
                        override fun onPurchaseFailed(responseCode: Int) {
                            Toast.makeText(
                                this@CameraActivity,
                                getString(R.string.alreay_purchased),
                                Toast.LENGTH_SHORT
                            ).show()
                        }


                        override fun onPurchaseCompleted() {
                            Toast.makeText(
                                this@CameraActivity,
                                getString(R.string.purchase_completed),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                )
            }
            .setNegativeButton(R.string.exit) { _, _ -> }
            .show()
    }

    /**
     * 메인 스레드에서 Toast 메시지를 표시합니다.
     */
    fun showToast(messageId: Int, length: Int) {
        // Posts to the UI thread, so background callers can use it.
        runOnUiThread {
            Toast.makeText(this, getString(messageId), length).show()
        }
    }

    /**
     * 현재 플래시 강제 상태를 반환합니다.
     */
    fun isFlashForbidden(): Boolean {
        return flashForbidden
    }

    /**
     * 비디오 녹화 타이머를 시작합니다.
     */
    private fun startVideoTimer() {
        // 타이머 TextView를 보여줍니다.
        text_video_timer!!.visibility = View.VISIBLE
        // A fresh Timer is made for each recording. Its task runs on a background thread, but all
        // of its work is posted to the UI thread.
        videoTimer = Timer()
        videoElapsedSeconds = 0
        // 1초마다 타이머를 업데이트합니다.
        videoTimer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // The first tick fires at once (delay 0), so the counter reads 1 as soon as
                    // recording starts.
                    videoElapsedSeconds++
                    // 녹화 가능 시간이 5초 이하로 남으면 녹화를 중지합니다.
                    if (videoMaxSeconds - videoElapsedSeconds <= 5) {
                        magicCameraView.state = 3
                        showToast(R.string.no_space_save, Toast.LENGTH_SHORT)
                    } else {
                        updateVideoTimerText()
                    }
                }
            }
        }, 0, 1000)
    }

    /**
     * 비디오 타이머를 중지하고 텍스트를 리셋합니다.
     */
    private fun stopVideoTimer() {
        // 타이머 TextView를 숨깁니다.
        text_video_timer!!.visibility = View.GONE
        // Resets the count and the text before cancelling the timer.
        videoElapsedSeconds = 0
        updateVideoTimerText()
        if (videoTimer != null) {
            videoTimer!!.cancel()
        }
        videoTimer = null
    }

    /**
     * 비디오 타이머 텍스트를 업데이트합니다.
     */
    private fun updateVideoTimerText() {
        // Example: 75 s elapsed of a 600 s limit shows 01:15 / 10:00.
        val elapsedMin = videoElapsedSeconds / 60
        val elapsedSec = videoElapsedSeconds % 60
        val maxMin = videoMaxSeconds / 60
        val maxSec = videoMaxSeconds % 60
        text_video_timer!!.text =
            String.format("%02d:%02d / %02d:%02d", elapsedMin, elapsedSec, maxMin, maxSec)
    }

    /**
     * 비트맵을 지정된 각도로 회전합니다.
     */
    fun Bitmap.rotate(angle: Float): Bitmap {
        // This is a member extension, so only this class can call it. It rotates about the origin;
        // createBitmap places the result at (0,0), and a 90 or 270 degree turn swaps width and
        // height.
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
    }

    /**
     * 격자선(Grid Lines)의 가시성을 업데이트합니다.
     */
    private fun updateGridLines() {
        if (gridLinesVisible) {
            // bringToFront makes the grid draw over the preview.
            findViewById<View>(R.id.grid_lines).visibility = View.VISIBLE
            findViewById<View>(R.id.grid_lines).bringToFront()
        } else {
            findViewById<View>(R.id.grid_lines).visibility = View.GONE
        }
    }

    /**
     * 백 버튼을 정해진 시간 안에 두 번 누르면 종료하고, 처음 누르면 안내 메시지를 표시합니다.
     */
    override fun onBackPressed() {
        val now = System.currentTimeMillis()
        val elapsed = now - lastBackPressTime
        // A negative gap, as after a clock change, also counts as a first press. Example: presses
        // at 0 and 1500 ms exit, while presses at 0 and 2500 ms only show the message again.
        if (0 > elapsed || backPressIntervalMs < elapsed) {
            lastBackPressTime = now
            Toast.makeText(applicationContext, getString(R.string.back_button_message), Toast.LENGTH_SHORT).show()
        } else {
            super.onBackPressed()
        }
    }
}
