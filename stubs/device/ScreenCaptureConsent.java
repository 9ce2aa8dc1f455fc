package device;

import android.app.ActivityOptions;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.RemoteException;

import java.util.Collections;
import java.util.HashSet;

/**
 * Stand-in for the device's screen-capture consent, which Robolectric lacks: the answer that the system dialog gives
 * when the user allows capture, and the projection token behind it.
 */
public class ScreenCaptureConsent extends IMediaProjection.Stub
{
	/** Compat change MediaProjection.MEDIA_PROJECTION_REQUIRES_CALLBACK. */
	private static final long MEDIA_PROJECTION_REQUIRES_CALLBACK = 269849258L;

	private IMediaProjectionCallback callback;
	private boolean stopped;
	private ActivityOptions.LaunchCookie launchCookie;
	private int taskId = -1;

	/**
	 * The result Intent that the dialog returns with RESULT_OK. Like a device, it asks an app targeting below 34 for
	 * no projection callback; Robolectric asks every app.
	 */
	public Intent allow(Context context)
	{
		if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<Long>(),
					new HashSet<>(Collections.singleton(MEDIA_PROJECTION_REQUIRES_CALLBACK))));
		}
		return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, asBinder());
	}

	/** Whether the app has stopped the projection that this consent granted. */
	public boolean isStopped()
	{
		return stopped;
	}

	@Override
	public void start(IMediaProjectionCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void stop() throws RemoteException
	{
		stopped = true;
		if (callback != null)
		{
			callback.onStop();
		}
	}

	@Override
	public boolean canProjectAudio()
	{
		return false;
	}

	@Override
	public boolean canProjectVideo()
	{
		return true;
	}

	@Override
	public boolean canProjectSecureVideo()
	{
		return false;
	}

	/**
	 * Flags come back unchanged, unlike the system service, which adds auto-mirroring for screen
	 * capture.
	 */
	@Override
	public int applyVirtualDisplayFlags(int flags)
	{
		return flags;
	}

	@Override
	public void registerCallback(IMediaProjectionCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void unregisterCallback(IMediaProjectionCallback callback)
	{
		this.callback = null;
	}

	@Override
	public ActivityOptions.LaunchCookie getLaunchCookie()
	{
		return launchCookie;
	}

	@Override
	public void setLaunchCookie(ActivityOptions.LaunchCookie launchCookie)
	{
		this.launchCookie = launchCookie;
	}

	@Override
	public int getTaskId()
	{
		return taskId;
	}

	@Override
	public void setTaskId(int taskId)
	{
		this.taskId = taskId;
	}

	@Override
	public boolean isValid()
	{
		return !stopped;
	}

	@Override
	public void notifyVirtualDisplayCreated(int displayId)
	{
	}
}
