/*
 * Drives ScreenRecorderActivity through the same calls a game's script makes. It then checks what
 * reaches the media recorder, the display manager, the media library, toasts and started
 * activities. launch builds the activity and sizes the video to 720x1280 at 4000000 bps and 30
 * fps. grant answers the consent request that startRecording opens, so it must follow
 * startRecording. recorderDisplays and libraryRows read the results back.
 */
package com.ixnevik.screenrecorderplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.view.Display;

import com.unity3d.player.UnityPlayer;

import device.MediaLibrary;
import device.ScreenCaptureConsent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Each job of ScreenRecorderActivity, joined as the game joins it, on the device's stand-ins from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderActivityTest
{
	/**
	 * Column order fixes the indices that libraryRows reads: 0 is the title, 1 the MIME type and 2
	 * the file path.
	 */
	private static final String[] COLUMNS =
			{MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATA};

	/**
	 * JUnit builds a fresh test instance per test method, so isStopped reports only on the
	 * projection granted in that test.
	 */
	private final ScreenCaptureConsent consent = new ScreenCaptureConsent();
	private ScreenRecorderActivity game;

	@Before
	public void launch()
	{
		// Registered before the activity is built so that the rows the activity inserts land in
		// MediaLibrary, whose insert returns id 1 for the first row.
		Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
		Robolectric.buildActivity(ScreenRecorderActivity.class).setup();
		// The activity is read back from UnityPlayer.currentActivity, which is set when the
		// activity is created, just as the game's scripts find it.
		game = (ScreenRecorderActivity) UnityPlayer.currentActivity;
		game.setupVideo(720, 1280, 4000000, 30);
	}

	@Test
	public void startRecordingRecordsToAnMp4AndAsksForConsent()
	{
		game.startRecording();

		// mRecorder is a static field filled by startRecording, so it is read after that call.
		ShadowMediaRecorder recorder = shadowOf(ScreenRecorderActivity.mRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
		assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
		assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
		assertEquals(MediaRecorder.AudioEncoder.AMR_WB, recorder.getAudioEncoder());
		assertEquals(720, recorder.getVideoWidth());
		assertEquals(1280, recorder.getVideoHeight());
		assertEquals(4000000, recorder.getVideoEncodingBitRate());
		assertEquals(30, recorder.getVideoFrameRate());
		String prefix = game.getExternalFilesDir(null).getAbsolutePath() + "/IxnevikVideo_";
		assertTrue(recorder.getOutputPath(), recorder.getOutputPath().startsWith(prefix));
		assertTrue(recorder.getOutputPath(), recorder.getOutputPath().endsWith(".mp4"));
		// Consent is requested with code 200, and the recorder is already recording before the
		// user answers.
		assertEquals(200, shadowOf(game).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void grantedConsentMirrorsTheScreenIntoTheRecorder()
	{
		game.startRecording();
		grant();

		// The mirroring display takes its size from setupVideo, 720x1280, not from the screen.
		List<Display> displays = recorderDisplays();
		assertEquals(1, displays.size());
		Point size = new Point();
		displays.get(0).getRealSize(size);
		assertEquals(new Point(720, 1280), size);
	}

	@Test
	public void refusedConsentToastsAndOtherRequestCodesAreIgnored()
	{
		game.startRecording();
		ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		shadowOf(game).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

		assertEquals("Can't init recorder", ShadowToast.getTextOfLatestToast());
		assertTrue(recorderDisplays().isEmpty());

		// A result for request code 201 is not taken as consent, even with RESULT_OK and a valid
		// projection: no new toast, no display.
		game.onActivityResult(201, Activity.RESULT_OK, consent.allow(game));
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(recorderDisplays().isEmpty());
	}

	@Test
	public void stopRecordingSavesToTheLibraryAndOpensTheViewerOneSecondLater()
	{
		game.startRecording();
		MediaRecorder recorder = ScreenRecorderActivity.mRecorder;
		String path = shadowOf(recorder).getOutputPath();
		grant();
		game.stopRecording();

		List<String[]> rows = libraryRows();
		assertEquals(1, rows.size());
		// The title is the file name without its extension, so ".../IxnevikVideo_X.mp4" gives
		// "IxnevikVideo_X".
		String title = path.substring(path.lastIndexOf('/') + 1, path.length() - ".mp4".length());
		assertEquals(title, rows.get(0)[0]);
		assertEquals("video/mp4", rows.get(0)[1]);
		assertEquals(path, rows.get(0)[2]);
		assertEquals("Video has saved to gallery", ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertNull(ScreenRecorderActivity.mRecorder);
		assertTrue(consent.isStopped());
		assertTrue(recorderDisplays().isEmpty());

		// The viewer launch is delayed by one second: at 999 ms nothing has started, and one more
		// millisecond launches it.
		ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(game).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		Intent viewer = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// Id 1 follows from MediaLibrary numbering rows from one, so the viewer opens the row just
		// inserted.
		assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), viewer.getData());
		assertEquals("video/mp4", viewer.getType());
	}

	@Test
	public void cleanUpRecorderDiscardsWithoutSaving()
	{
		game.startRecording();
		MediaRecorder recorder = ScreenRecorderActivity.mRecorder;
		grant();
		game.cleanUpRecorder();
		// Idling a full second covers the delay after which stopRecording opens the viewer, so the
		// null check below means something.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertTrue(libraryRows().isEmpty());
		assertEquals(0, ShadowToast.shownToastCount());
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertNull(ScreenRecorderActivity.mRecorder);
		assertTrue(consent.isStopped());
		assertTrue(recorderDisplays().isEmpty());
	}

	@Test
	public void stopRecordingAfterRefusedConsentStillReleasesTheRecorder()
	{
		game.startRecording();
		MediaRecorder recorder = ScreenRecorderActivity.mRecorder;
		ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		// Refusal leaves the recorder running with no projection, and stopRecording must still
		// release it and clear the static field.
		shadowOf(game).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		game.stopRecording();

		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertNull(ScreenRecorderActivity.mRecorder);
	}

	@Test
	public void consentIsAskedAgainOnlyOnceTheProjectionIsStopped()
	{
		game.startRecording();
		grant();
		// While the granted projection is live, a second start asks for no new consent and adds a
		// second mirroring display.
		game.startRecording();

		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals(2, recorderDisplays().size());

		game.stopRecording();
		// Once stopRecording has stopped the projection, starting again asks for consent with code
		// 200.
		game.startRecording();
		assertEquals(200, shadowOf(game).getNextStartedActivityForResult().requestCode);
	}

	/** Answers the pending consent request as the system dialog does when the user allows capture. */
	private void grant()
	{
		// Taking the request consumes it, and clearing started activities afterwards keeps
		// getNextStartedActivity free for the viewer checks.
		ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, consent.allow(game));
		shadowOf(game).clearNextStartedActivities();
	}

	private List<Display> recorderDisplays()
	{
		List<Display> found = new ArrayList<>();
		for (Display display : game.getSystemService(DisplayManager.class).getDisplays())
		{
			// The recording's virtual displays carry the name AndroidUtils, so this filter drops
			// the default display.
			if ("AndroidUtils".equals(display.getName()))
			{
				found.add(display);
			}
		}
		return found;
	}

	private List<String[]> libraryRows()
	{
		List<String[]> rows = new ArrayList<>();
		// With no selection MediaLibrary returns every inserted row, and try-with-resources closes
		// the cursor.
		try (Cursor cursor = game.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, COLUMNS, null, null, null))
		{
			while (cursor.moveToNext())
			{
				rows.add(new String[] {cursor.getString(0), cursor.getString(1), cursor.getString(2)});
			}
		}
		return rows;
	}
}
