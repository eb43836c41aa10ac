/*
 * Feeds camera preview frames into the shared static frameSaver while it runs, and moves on to
 * GIFProcessingActivity when the saver reports a stop. The camera is opened in onResume or
 * surfaceCreated, whichever comes first, and released in onPause. The saver's state listener is
 * attached and detached on that same pair, so saver callbacks reach only a resumed screen. The
 * record button only starts the saver; frames then arrive through onPreviewFrame, tagged with the
 * preview size read when the camera opened.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.best.photo.app.faceblemishremoval.R;
import com.zentenia.camera.AppSettings;

import java.io.IOException;

/**
 * Shows the camera's preview; the record button saves a burst of preview frames into frameSaver,
 * and GIFProcessingActivity opens once the saver stops. The check box makes share and save write
 * an MP4 there.
 */
public class CameraPreviewActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, FrameSaver.OnStateChanged {

	/**
	 * Static, so the frames it holds outlive this activity, which finishes as soon as the saver
	 * stops.
	 */
	public static FrameSaver frameSaver = new FrameSaver();

	private Camera camera;
	private SurfaceHolder holder;
	private Button btnRecord;
	private int previewWidth;
	private int previewHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_preview);

		holder = ((SurfaceView) findViewById(R.id.cameraPreview)).getHolder();
		holder.addCallback(this);

		CheckBox cbGenerateMovie = findViewById(R.id.cbGenerateMovie);
		cbGenerateMovie.setChecked(AppSettings.isDoGenerateMovie(this));
		cbGenerateMovie.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.setDoGenerateMovie(CameraPreviewActivity.this, isChecked);
			}
		});

		btnRecord = findViewById(R.id.btnRecord);
		btnRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				frameSaver.runSaver();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		frameSaver.setOnStateChanged(this);
		// Opened here as well as when the surface appears, whichever comes first.
		openCamera();
	}

	@Override
	protected void onPause() {
		frameSaver.setOnStateChanged(null);
		if (camera != null) {
			// The callback is cleared before release so that no frame is delivered for a camera
			// that is being released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void openCamera() {
		// The camera is opened once per resume; the second of the two calls (onResume,
		// surfaceCreated) only attaches the display and starts the preview again.
		if (camera == null) {
			camera = Camera.open();
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			camera.setPreviewCallback(this);
		}
		try {
			// When onResume runs before the surface exists, no display is attached here;
			// surfaceCreated calls this again once the surface is valid.
			if (holder.getSurface() != null && holder.getSurface().isValid()) {
				camera.setPreviewDisplay(holder);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Before record is pressed, and after the saver stops, frames are dropped.
		if (frameSaver.isRunning()) {
			frameSaver.addFrame(data, previewWidth, previewHeight);
		}
	}

	@Override
	public void onRun() {
		// Stays disabled for the rest of the run, while onAddFrame turns its label into a count of
		// saved frames.
		btnRecord.setEnabled(false);
	}

	@Override
	public void onAddFrame(int size) {
		btnRecord.setText(String.valueOf(size));
	}

	@Override
	public void onStop(int size) {
		// Finishing removes this screen from the back stack, and the onPause that follows releases
		// the camera.
		startActivity(new Intent(this, GIFProcessingActivity.class));
		finish();
	}
}
