/*
 * Runs the camera burst end to end under Robolectric. recordBurst goes from home to the camera,
 * presses record (optionally with the movie box ticked), feeds 50 synthetic NV21 preview frames of
 * a bright square sliding right, and returns the intent for GIFProcessingActivity. The tests pump
 * the main looper with step until the full-screen lock hides. They then check the slow-shutter
 * picture, share and save, the delay bar, the MP4 and GIF files and the player. The static
 * CameraPreviewActivity.frameSaver is replaced before each test. width and height are shared by
 * recordBurst, nv21, spotX and assertTrail, and must be set before any frame is built.
 */
package com.zentenia.app_photoeditor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.best.photo.app.faceblemishremoval.R;
import com.zentenia.core.Utils;
import com.zentenia.util.Consent;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera burst, from the home screen to the slow-shutter JPEG, the MP4 and the GIF. */
@RunWith(RobolectricTestRunner.class)
public class CameraBurstTest {
	/**
	 * Frames fed to the preview, though only KEPT of them are expected to be kept.
	 */
	private static final int FRAMES = 50;
	/** The camera's record button keeps the first 15 of the frames fed to it. */
	private static final int KEPT = 15;
	/**
	 * Preview size read from the camera in recordBurst, or set directly when no camera is used.
	 */
	private int width;
	private int height;

	@Before
	public void freshSaver() {
		// A new saver is needed because the static one would otherwise keep frames from an earlier
		// test.
		CameraPreviewActivity.frameSaver = new FrameSaver();
	}

	@Test
	public void burstMakesSlowShutterJpegThatIsSharedAndSaved() throws Exception {
		GIFProcessingActivity screen = Robolectric.buildActivity(GIFProcessingActivity.class, recordBurst(false))
				.setup().get();
		ProgressBar progress = (ProgressBar) screen.findViewById(R.id.pbBitmapCreation);
		FrameDecoderView view = (FrameDecoderView) screen.findViewById(R.id.imageView);
		int maxProgress = 0;
		long deadline = System.currentTimeMillis() + 120000;
		while (screen.findViewById(R.id.imgFullLockScreen).getVisibility() == View.VISIBLE) {
			step(deadline);
			maxProgress = Math.max(maxProgress, progress.getProgress());
		}
		// The highest progress seen while locked is (15 - 1) * 100 / 15, which is 93 with integer
		// division.
		assertEquals((KEPT - 1) * 100 / KEPT, maxProgress);
		assertTrail(((BitmapDrawable) view.getDrawable()).getBitmap());

		screen.findViewById(R.id.btnMenuSelect).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.shareMenu).getVisibility());
		screen.findViewById(R.id.imgShareHdr).performClick();
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// The shared JPEG is expected in the photo folder and to show the same trail.
		File jpeg = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(photoFolder(screen)), jpeg.getParentFile());
		assertTrail(BitmapFactory.decodeFile(jpeg.getPath()));

		screen.findViewById(R.id.imgSaveHdr).performClick();
		assertEquals("saved", ShadowToast.getTextOfLatestToast());

		SeekBar delay = (SeekBar) screen.findViewById(R.id.sbFrameDelay);
		// The delay bar runs in reverse: the full bar gives 100, and zero gives 50 + (max + 1) *
		// 50, so for any non-negative max the left end is the longer delay.
		delay.setProgress(delay.getMax());
		assertEquals(100, CameraPreviewActivity.frameSaver.getDelay());
		delay.setProgress(0);
		assertEquals(50 + (delay.getMax() + 1) * 50, CameraPreviewActivity.frameSaver.getDelay());

		screen.findViewById(R.id.btnBack).performClick();
		// Back is expected to empty the saver and return to the camera.
		assertEquals(0, CameraPreviewActivity.frameSaver.getSize());
		assertEquals(CameraPreviewActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void movieBoxSharesMp4AndGifEncodingWritesGif() throws Exception {
		GIFProcessingActivity screen = Robolectric.buildActivity(GIFProcessingActivity.class, recordBurst(true))
				.setup().get();
		View lock = screen.findViewById(R.id.imgFullLockScreen);
		long deadline = System.currentTimeMillis() + 120000;
		while (lock.getVisibility() == View.VISIBLE) {
			step(deadline);
		}

		File gif = new File(photoFolder(screen), "burst.gif");
		// Encodes without cancelling; onFinish receives the written file's path.
		assertEquals(gif.getPath(), encode(new GIFEncoding(screen, gif.getParent(), gif.getName(),
				CameraPreviewActivity.frameSaver), null));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Reads only the header, so the size and type are checked without decoding the frames.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(gif.getPath(), bounds);
		assertEquals("image/gif", bounds.outMimeType);
		// The GIF is upright and half size, so its width comes from the preview height and its
		// height from the preview width.
		assertEquals(height / 2, bounds.outWidth);
		assertEquals(width / 2, bounds.outHeight);

		// With the movie box ticked, share produces an MP4 that holds exactly the kept frames.
		screen.findViewById(R.id.imgShareHdr).performClick();
		while (lock.getVisibility() == View.VISIBLE) {
			step(deadline);
		}
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/mp4", send.getType());
		File mp4 = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(KEPT, MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getVideoTrack()
				.getMeta().getTotalFrames());
		FrameDecoderView view = (FrameDecoderView) screen.findViewById(R.id.imageView);
		final List<Integer> shown = new ArrayList<Integer>();
		view.setOnPlaying(new FrameDecoderView.OnPlaying() {
			public void onShowFrame(int frameIndex) {
				shown.add(frameIndex);
			}

			public void onCancelled() {
			}
		});
		// Waits for 10 shown frames, checking on each pass that the view never holds a recycled
		// bitmap.
		while (shown.size() < 10) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse("the view holds a recycled frame", ((BitmapDrawable) view.getDrawable()).getBitmap().isRecycled());
		}
		for (int k = 1; k < shown.size(); k++) {
			// Indices advance by one modulo KEPT, so 14 is followed by 0.
			assertEquals("each frame is shown in turn", (shown.get(k - 1) + 1) % KEPT, (int) shown.get(k));
		}

		screen.findViewById(R.id.btnBack).performClick();
		// Back stops the player.
		assertFalse(view.isAnimating());
	}

	@Test
	public void encodersCancelAndSaverKeepsItsRules() throws Exception {
		// Set directly, since no camera supplies a preview size here.
		width = 64;
		height = 48;
		HeldSaver saver = new HeldSaver();
		CameraPreviewActivity.frameSaver = saver;
		// runSaver(5) caps the saver: of 50 frames only 5 are kept, and it stops running.
		saver.runSaver(5);
		for (int i = 0; i < FRAMES; i++) {
			saver.addFrame(nv21(i), width, height);
		}
		assertEquals(5, saver.getSize());
		assertFalse(saver.isRunning());
		Frame first = saver.getFrame(0);
		Frame last = saver.getFrame(4);
		// Indices -1 and 5 are just outside the 5 kept frames; both calls change nothing, and the
		// same frame objects remain.
		saver.setFrame(-1, new byte[] { 1 }, 1, 1, true);
		saver.setFrame(5, new byte[] { 1 }, 1, 1, true);
		assertEquals(5, saver.getSize());
		assertSame(first, saver.getFrame(0));
		assertSame(last, saver.getFrame(4));
		// Frames are decoded at half size, which the encoders' and the player's crops take whole.
		assertEquals(width / 2, saver.getFrameBitmap(0).getWidth());

		// The photo folder is expected to be empty here, since the check after the loop counts its
		// files.
		Context context = RuntimeEnvironment.getApplication();
		File dir = new File(photoFolder(context));
		IEncoder[] encoders = { new GIFEncoding(context, dir.getPath(), "cancelled.gif", saver),
				new MovieEncoder(context, dir.getPath(), "cancelled.mp4", saver),
				new SlowShutterEncoding(context, dir.getPath(), "cancelled.jpg", saver) };
		for (IEncoder encoder : encoders) {
			// A fresh latch for each encoder, so the wait in encode sees that encoder reach frame
			// 1.
			saver.reached = new CountDownLatch(1);
			// A cancelled run reports an empty name and leaves no file behind.
			assertEquals("", encode(encoder, saver));
		}
		assertEquals(0, dir.list().length);

		// With no latch, HeldSaver no longer holds; the directory named folder occupies each
		// target, so each write fails.
		saver.reached = null;
		new File(dir, "folder").mkdir();
		for (IEncoder encoder : new IEncoder[] { new GIFEncoding(context, dir.getPath(), "folder", saver),
				new MovieEncoder(context, dir.getPath(), "folder", saver),
				new SlowShutterEncoding(context, dir.getPath(), "folder", saver) }) {
			assertEquals("a file that can't be written is no success", "", encode(encoder, null));
		}
	}

	/** Holds the encoder at the second frame until the encoder's thread is interrupted by its cancel. */
	private static class HeldSaver extends FrameSaver {
		/**
		 * Volatile because it is set on the test thread and read on the encoder's thread.
		 */
		volatile CountDownLatch reached;

		@Override
		public Bitmap getFrameBitmap(int index) {
			// At the second frame the latch is released, then the thread spins for up to 10 s
			// until it is interrupted. The bitmap is still returned afterwards, so the encoder
			// continues into its cancel handling.
			if (index == 1 && reached != null) {
				reached.countDown();
				long end = System.currentTimeMillis() + 10000;
				while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() < end) {
					Thread.yield();
				}
			}
			return super.getFrameBitmap(index);
		}
	}

	/** Home, camera, record and the frames fed to the preview; gives the intent that follows. */
	private Intent recordBurst(boolean movie) {
		Application app = RuntimeEnvironment.getApplication();
		// Consent and the camera and storage permissions are set before the screens start.
		Consent.setConsentType(app, Consent.CONSENT_TYPE_ACCEPTED);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
		home.findViewById(R.id.btnCamera).performClick();
		CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
		if (movie) {
			camera.findViewById(R.id.cbGenerateMovie).performClick();
		}
		camera.findViewById(R.id.btnRecord).performClick();
		// The camera object lives in a private field, and its preview size fixes the frame
		// dimensions used by nv21.
		Camera device = ReflectionHelpers.getField(camera, "camera");
		Camera.Size size = device.getParameters().getPreviewSize();
		width = size.width;
		height = size.height;
		for (int i = 0; i < FRAMES; i++) {
			shadowOf(device).invokePreviewCallback(nv21(i));
		}
		// After the frames are fed, the camera is expected to have started GIFProcessingActivity.
		Intent next = shadowOf(camera).getNextStartedActivity();
		assertEquals(GIFProcessingActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** A dark frame with a bright square that moves left to right, a little each frame. */
	private byte[] nv21(int frame) {
		// NV21 holds a full-size Y plane followed by half-size interleaved chroma. A 64 x 48 frame
		// gives 3072 + 1536 = 4608 bytes. Luma is 16 (dark) and chroma is 128 (neutral), so the
		// picture is grey-scale.
		byte[] data = new byte[width * height * 3 / 2];
		Arrays.fill(data, 0, width * height, (byte) 16);
		Arrays.fill(data, width * height, data.length, (byte) 128);
		int cx = spotX(frame);
		for (int y = height / 3 - 8; y < height / 3 + 8; y++) {
			// A 16 x 16 block of luma 235, centred at column spotX and row height / 3.
			Arrays.fill(data, y * width + cx - 8, y * width + cx + 8, (byte) 235);
		}
		return data;
	}

	private int spotX(int frame) {
		// Moves linearly from 8 at frame 0 to width - 8 at frame 49. For a width of 64, frame 49
		// gives 8 + 49 * 48 / 49 = 56.
		return 8 + frame * (width - 16) / (FRAMES - 1);
	}

	/** The picture turned upright: the path from the first spot to the last is bright, elsewhere dark. */
	private void assertTrail(Bitmap picture) {
		// Rotated 90 degrees clockwise, so width and height swap.
		assertEquals(height, picture.getWidth());
		assertEquals(width, picture.getHeight());
		// The square's row, height / 3, becomes this column, and its x positions become y.
		int column = height - 1 - height / 3;
		// Only frames 0 to KEPT - 1 form the trail. The low byte is blue, and grey frames keep the
		// channels equal.
		for (int y = spotX(0); y <= spotX(KEPT - 1); y++) {
			assertTrue("trail at " + y, (picture.getPixel(column, y) & 0xFF) > 180);
		}
		// A point well below the trail's column must stay dark.
		assertTrue((picture.getPixel(height / 4, width / 2) & 0xFF) < 60);
	}

	private static String photoFolder(Context context) {
		return Utils.getFolderPath(context, context.getString(R.string.photoFolder));
	}

	/** Runs the encoder, cancelled at the held saver's second frame if one is given; gives what onFinish got. */
	private static String encode(IEncoder encoder, HeldSaver cancelAt) throws Exception {
		// An array, so the anonymous listener can store the name it receives.
		final String[] finished = new String[1];
		encoder.setOnEncoding(new OnEncoding() {
			@Override
			public void onStart(String name) {
			}

			@Override
			public void onFinish(String name) {
				finished[0] = name;
			}

			@Override
			public void onAddFrame(int progress) {
			}
		});
		encoder.startEncoding();
		// When a held saver is given, the test waits up to 60 s for the encoder to reach frame 1,
		// then cancels it mid-run.
		if (cancelAt != null) {
			assertTrue(cancelAt.reached.await(60, TimeUnit.SECONDS));
			encoder.cancelEncoding(true);
		}
		long deadline = System.currentTimeMillis() + 120000;
		// onFinish is awaited through the main looper, so the result is posted there.
		while (finished[0] == null) {
			step(deadline);
		}
		return finished[0];
	}

	/** Runs the main looper's next task, or waits a little for the background to post one. */
	private static void step(long deadline) throws InterruptedException {
		assertTrue("timed out", System.currentTimeMillis() < deadline);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs one queued task when there is one, and otherwise sleeps 5 ms so background threads
		// can post.
		if (looper.isIdle()) {
			Thread.sleep(5);
		} else {
			looper.runOneTask();
		}
	}
}
