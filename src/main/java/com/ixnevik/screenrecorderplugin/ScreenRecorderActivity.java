/*
 * Records the device screen and microphone into an MP4 file for a Unity game and then hands the
 * file to the media library. setupVideo must run before startRecording, because its size, bit rate
 * and frame rate configure both the recorder and the virtual display. startRecording prepares and
 * starts the recorder, then mirrors the screen onto the recorder's surface. If no capture
 * permission exists yet, it first asks the user, and onActivityResult finishes the setup.
 * stopRecording tears down the display and projection, finalises the file, registers it and opens
 * a viewer.
 */
package com.ixnevik.screenrecorderplugin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;

public class ScreenRecorderActivity extends UnityPlayerActivity
{
	/**
	 * Static, so it is shared by every instance of this activity; initRecorder sets it and
	 * stopRecording or cleanUpRecorder nulls it.
	 */
	public static MediaRecorder mRecorder;
	private MediaProjectionManager mProjectionManager;
	private MediaProjection mMediaProjection;
	private VirtualDisplay mVirtualDisplay;
	private DisplayMetrics mDisplayMetrics;
	private int screenWidth;
	private int screenHeight;
	private int mBitRate;
	private int mFps;
	private String mFilePath;
	private String mFileName;
	private String mAppDir;
	private Uri mVideoUri;
	
	/**
	 * Bound to the looper of the thread that constructs the activity; used only to delay opening
	 * the viewer.
	 */
	private final Handler handler = new Handler();
	
	
	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		mAppDir = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
	    // 200 is the request code that shareScreen uses when asking for screen capture.
	    if (requestCode != 200) 
	    {
	      return;
	    }
	    else if (resultCode != RESULT_OK) 
	    {
	      Toast.makeText(this, "Can't init recorder", Toast.LENGTH_SHORT).show();
	      return;
	    }
	    else
	    {
		    // The recorder is already started by initRecorder, so creating the display here begins
		    // feeding frames into its surface.
		    mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
		    mVirtualDisplay = createVirtualDisplay();
	    }
	}
	
	
	public void startRecording()
	{
		// Must come before initRecorder, which passes mFilePath to setOutputFile.
		setFileName();
		try 
		{
			initRecorder();
			shareScreen();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void stopRecording()
	{
		try
		{
			// Wrapped because the display may never have been created, for example when capture
			// permission was refused.
			mVirtualDisplay.release();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if (mMediaProjection != null)
		{
			mMediaProjection.stop();
		    mMediaProjection = null;
		}
		try
		{
			// stop throws a RuntimeException when no valid data was recorded; the file is then
			// neither registered nor opened, but finally still releases the recorder.
			mRecorder.stop();
			addRecordingToMediaLibrary();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					openGallery();
				}
			}, 1000);
		}
		catch(RuntimeException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			mRecorder.release();
			mRecorder = null;
		}
	}
	
	/**
	 * Width and height size both the encoded video and the virtual display, so captured frames
	 * match the output.
	 */
	public void setupVideo(int width, int height, int bitRate, int fps)
	{
		screenWidth = width;
		screenHeight = height;
		mBitRate = bitRate;
		mFps = fps;
	}
	
	private void setFileName()
	{
		// Uses the default string form of the current time, which contains spaces and colons.
		mFileName = "IxnevikVideo_" + Calendar.getInstance().getTime().toString();
		mFilePath = mAppDir + "/" + mFileName + ".mp4";
	}
	
	public void cleanUpRecorder()
	{
		// Unlike stopRecording, nothing here is guarded and the recording is discarded rather than
		// registered.
		mVirtualDisplay.release();
		if (mMediaProjection != null)
		{
			mMediaProjection.stop();
		    mMediaProjection = null;
		}
		mRecorder.release();
		mRecorder = null;
	}
	
	
	private void shareScreen()
	{
		if (mMediaProjection == null)
		{
		      // The user's answer arrives in onActivityResult; until then the started recorder
		      // receives no frames.
		      startActivityForResult(mProjectionManager.createScreenCaptureIntent(), 200);
		      return;
		}
		mVirtualDisplay = createVirtualDisplay();
	}
	
	
	private VirtualDisplay createVirtualDisplay()
	{
		// AUTO_MIRROR copies the default display's content onto the recorder's input surface.
		return mMediaProjection.createVirtualDisplay("AndroidUtils",
	        screenWidth, screenHeight, mDisplayMetrics.densityDpi, 
	        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
	        mRecorder.getSurface(), null, null);
	}
	
	
	private void initRecorder() throws Exception
	{
		mRecorder = new MediaRecorder();
		// MediaRecorder needs sources set before the output format, and the format before size,
		// encoders and prepare; other orders throw IllegalStateException.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(mFilePath);
		mRecorder.setVideoSize(screenWidth, screenHeight);
		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
		mRecorder.setVideoEncodingBitRate(mBitRate);
		mRecorder.setVideoFrameRate(mFps);
		mRecorder.prepare();
		mRecorder.start();
	}
	
	
	private void addRecordingToMediaLibrary()
	{
		ContentValues values = new ContentValues(3);
	    values.put(MediaStore.Video.Media.TITLE, mFileName);
	    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
	    // DATA stores the file path; the returned Uri is kept for openGallery.
	    values.put(MediaStore.Video.Media.DATA, mFilePath);
	    ContentResolver contentResolver = getContentResolver();
	    mVideoUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	    Toast.makeText(this, "Video has saved to gallery", Toast.LENGTH_SHORT).show();
	}
	
	private void openGallery()
	{
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(mVideoUri, "video/mp4");
        // NEW_TASK is required because the launch goes through UnityPlayer.currentActivity;
        // NO_HISTORY keeps the viewer off the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        UnityPlayer.currentActivity.startActivity(intent);
	}
}
