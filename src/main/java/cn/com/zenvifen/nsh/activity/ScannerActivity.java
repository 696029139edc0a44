/*
 * Runs full-screen barcode scanning on the zxing-android-embedded CaptureManager. onCreate wires
 * the toolbar back button, a title taken from the activity label and a flashlight checkbox, then
 * starts a decode using the options in the launching intent. The lifecycle, state-saving and
 * permission callbacks are each forwarded to the CaptureManager, which relies on them to open and
 * release the camera.
 */
package cn.com.zenvifen.nsh.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.com.zenvifen.nsh.R;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class ScannerActivity extends AppCompatActivity {

    private DecoratedBarcodeView barcodeScannerView;
    private CaptureManager capture;
    private Toolbar toolbar;
    private CheckBox cbFlashLight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        toolbar = findViewById(R.id.toolbar_actionbar);
        toolbar.setNavigationIcon(R.drawable.zxing_ic_arrow_left);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView tvTitle = findViewById(R.id.tv_title_actionbar);
        tvTitle.setText(getTitle().toString());
        cbFlashLight = findViewById(R.id.cb_flash_light);
        cbFlashLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox has already toggled by the time its click listener runs, so
                // isChecked gives the new state and the torch follows it.
                setLightEnable(cbFlashLight.isChecked());
            }
        });

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        capture = new CaptureManager(this, barcodeScannerView);
        // initializeFromIntent must run before decode, so that the intent's scan options and any
        // saved state are applied before scanning starts.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key press first, and the default handling runs only when the
        // view does not consume the key.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    private void setLightEnable(boolean isEnable){
        if (isEnable) {
            barcodeScannerView.setTorchOn();
        } else {
            barcodeScannerView.setTorchOff();
        }
    }
}
