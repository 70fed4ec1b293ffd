/*
 * Runs a camera scanner limited to CODE_128 and QR codes and hands the first decoded text, with
 * its scan type, back to the caller as RESULT_OK. Before the camera starts,
 * askForPermissionAndStartScanner checks the camera permission. It then either asks for it, sends
 * the user to the app's settings, or starts the scanner. The answers arrive in
 * onRequestPermissionsResult and onActivityResult, which may show an explanation dialog or run the
 * same check again. The askedForPermission flag is shared by these paths and by onPause and
 * onResume, so a resume while a request or the dialog is pending does not start a second check.
 */
package com.selravo.scannerapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.selravo.scannerapp.data.StaticAppData
import com.selravo.scannerapp.data.enums.ScanType
import com.selravo.scannerapp.data.enums.ScreenStatus
import com.selravo.scannerapp.utils.alert
import com.selravo.scannerapp.utils.neutralButton
import com.selravo.scannerapp.utils.positiveButton

import kotlinx.android.synthetic.main.activity_scanner.*

import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScannerActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {

    private val requestCamera = 1000
    private val requestPermissionSettings = 1001
    /**
     * Starts true so that the first onResume after onCreate does not repeat the check that
     * onCreate has just made.
     */
    private var askedForPermission = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)

        svScanner.setResultHandler(this)

        val formatList = ArrayList<BarcodeFormat>()
        formatList.add(BarcodeFormat.CODE_128)
        formatList.add(BarcodeFormat.QR_CODE)

        // Only these two formats are decoded, and handleResult relies on that: CODE_128 becomes
        // BARCODE and anything else, here only QR_CODE, becomes QR.
        svScanner.setFormats(formatList)
        svScanner.setAutoFocus(true)

        StaticAppData.screenStatus = ScreenStatus.CAMERA

        askForPermissionAndStartScanner()
    }

    override fun onResume() {
        super.onResume()

        // The flag is false after a pause, a permission result or a return from settings. Resuming
        // then checks again and restarts the camera that onPause stopped.
        if (!askedForPermission) {
            askForPermissionAndStartScanner()
        }
    }

    override fun onPause() {
        super.onPause()

        svScanner.stopCamera()
        askedForPermission = false
    }

    override fun onBackPressed() {
        // Replaces the CAMERA status set in onCreate before super finishes the activity without a
        // result.
        StaticAppData.screenStatus = ScreenStatus.FORCED_CAMERA_CLOSE

        super.onBackPressed()
    }

    override fun handleResult(rawResult: Result?) {

        // A null result is ignored: no result is set and the activity stays open.
        rawResult?.let { result ->
            val returnIntent = Intent()
            returnIntent.putExtra("ticketnumber", result.text)
            // The type travels as the enum name string, so a CODE_128 scan returns "BARCODE".
            returnIntent.putExtra("scanType", if (result.barcodeFormat == BarcodeFormat.CODE_128) ScanType.BARCODE.name else ScanType.QR.name)
            setResult(Activity.RESULT_OK, returnIntent)

            svScanner.stopCamera()
            finish()
        }
    }

    /**
     * [refused] tells that the user has already answered a request with no. Then, whether or not
     * the rationale is still shown, the app's settings open.
     */
    private fun askForPermissionAndStartScanner(refused: Boolean = false) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The permission dialog or the settings screen pauses this activity. Its result arrives
            // before onResume and sets the flag, so onResume follows what the result decided.
            askedForPermission = true

            // True only after an earlier denial without "don't ask again"; false both before the
            // first request and after a permanent denial, which is why refused is needed to tell
            // those apart.
            val permShouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.CAMERA
            )

            // User rejected camera access: the rationale applies, or a request was refused (for
            // good, the rationale is no longer shown)
            if (permShouldShow || refused) {
                // forward to settings
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.parse("package:$packageName")
                intent.data = uri
                // Whatever the user does in settings, control returns through onActivityResult
                // with requestPermissionSettings.
                startActivityForResult(intent, requestPermissionSettings)
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    requestCamera
                )
            }
        } else {
            startScanner()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == requestCamera) {
            askedForPermission = false

            // An empty grantResults array, as after an interrupted request, falls through to the
            // last branch and closes the scanner.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanner()
            } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // The dialog's Allow button passes refused = true, so the second attempt opens
                // settings instead of the system dialog.
                displayExplanationDialog()
            } else {
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == requestPermissionSettings) {
            askedForPermission = false

            val permShouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
            // A rationale that can still be shown means the permission is still denied, so the
            // dialog comes back. Otherwise the normal check runs: it starts the scanner if access
            // was granted, and after a permanent denial the request is refused at once, which
            // leads to the dialog again.
            if (permShouldShow) {
                displayExplanationDialog()
            } else {
                askForPermissionAndStartScanner()
            }
        }
    }

    private fun displayExplanationDialog() {
        // Keeps onResume from starting another check while the dialog decides what happens next.
        askedForPermission = true

        alert(message = getString(R.string.camera_permission_description)) {

            positiveButton(getString(R.string.allow)) {
                askForPermissionAndStartScanner(true)
            }

            // Closes the scanner with no result set.
            neutralButton {
                finish()
            }
        }
    }

    private fun startScanner() {
        svScanner.startCamera()
    }
}
