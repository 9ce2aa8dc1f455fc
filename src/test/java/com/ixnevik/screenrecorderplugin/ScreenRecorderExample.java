/*
 * Runs one whole recording as a game would and prints each result instead of asserting it. The
 * output covers the recorder settings and output path, the consent request code, the mirroring
 * virtual display, the toast, the library rows and the viewer intent. The steps keep their order:
 * setupVideo comes before startRecording. The consent result comes before any virtual display
 * exists, and stopRecording comes before the library holds a row.
 */
package com.ixnevik.screenrecorderplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.provider.MediaStore;
import android.view.Display;

import com.unity3d.player.UnityPlayer;

import device.MediaLibrary;
import device.ScreenCaptureConsent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The start: the Android host launches the plug-in's activity, the game's script records one video, and the user
 * allows capture; prints what came out. Run with: mvn -q test -Dtest=ScreenRecorderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderExample
{
	@Test
	public void run()
	{
		// This must come before building the activity so that its library inserts reach
		// MediaLibrary.
		Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
		Robolectric.buildActivity(ScreenRecorderActivity.class).setup();
		ScreenRecorderActivity game = (ScreenRecorderActivity) UnityPlayer.currentActivity;

		game.setupVideo(720, 1280, 4000000, 30);
		game.startRecording();
		// The recorder is a static field filled by startRecording, so it is read only after that
		// call.
		ShadowMediaRecorder recorder = shadowOf(ScreenRecorderActivity.mRecorder);
		System.out.println("recorder output: " + recorder.getOutputPath());
		System.out.println("recorder size: " + recorder.getVideoWidth() + "x" + recorder.getVideoHeight()
				+ ", bit rate " + recorder.getVideoEncodingBitRate() + ", fps " + recorder.getVideoFrameRate());

		ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		System.out.println("consent asked with request code " + request.requestCode);
		shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, new ScreenCaptureConsent().allow(game));
		for (Display display : game.getSystemService(DisplayManager.class).getDisplays())
		{
			// Skipping the default display leaves the recording's virtual display, which prints at
			// 720x1280.
			if (display.getDisplayId() != Display.DEFAULT_DISPLAY)
			{
				Point size = new Point();
				display.getRealSize(size);
				System.out.println("virtual display: " + display.getName() + " " + size.x + "x" + size.y);
			}
		}

		game.stopRecording();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		String[] columns = {MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATA};
		try (Cursor row = game.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null))
		{
			while (row.moveToNext())
			{
				System.out.println("library row: " + row.getString(0) + " | " + row.getString(1) + " | " + row.getString(2));
			}
		}
		// The viewer starts one second after stopRecording. Idling that long makes it appear;
		// without it the line prints null.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		System.out.println("viewer: " + shadowOf(game).getNextStartedActivity());
	}
}
