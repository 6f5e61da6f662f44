/*
 * Runs the whole respondent flow in one activity. It swaps fragments in the container as
 * Navigation steps arrive through from(), and it wires the optional sensors that feed DataLog
 * during a session. Project attributes decide which sensors exist: the headband manager with its
 * one-second connection timer, the camera emotion detector, and the strap screen. Headband
 * callbacks reach the activity through small listener classes that hold it weakly, and strap
 * readings arrive through a PolarLeManager callback. Screen recording goes from a permission
 * request to ScreenRecorderService, and a capture-end broadcast then comes back to the events
 * fragment. At the end of an online session, data is flushed and stored sessions are uploaded one
 * after another before the end screen appears.
 */
package co.altaro.idinsights.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import co.altaro.idinsights.R;
import co.altaro.idinsights.alarm.Alarm;
import co.altaro.idinsights.app.AffectivaDetectorListener;
import co.altaro.idinsights.app.AppListener;
import co.altaro.idinsights.app.AppScreenCaptureListener;
import co.altaro.idinsights.app.ConnectMuseListener;
import co.altaro.idinsights.app.MuseInfoListener;
import co.altaro.idinsights.app.MyApp;
import co.altaro.idinsights.app.Navigation;
import co.altaro.idinsights.database.DBAdapter;
import co.altaro.idinsights.database.DBModels.OnlineSessionLog;
import co.altaro.idinsights.fragment.BreakpointMessageFragment;
import co.altaro.idinsights.fragment.CalibrationFragment;
import co.altaro.idinsights.fragment.ChooseMuseFragment;
import co.altaro.idinsights.fragment.EndFragment;
import co.altaro.idinsights.fragment.EventsFragment;
import co.altaro.idinsights.fragment.MainFragment;
import co.altaro.idinsights.fragment.MuseFragment;
import co.altaro.idinsights.fragment.PolarFragment;
import co.altaro.idinsights.fragment.PolarHowToFragment;
import co.altaro.idinsights.fragment.SessionFragment;
import co.altaro.idinsights.fragment.SignalFragment;
import co.altaro.idinsights.polar.PolarLeManager;
import co.altaro.idinsights.polar.PolarLeService;
import co.altaro.idinsights.screenrecorder.ScreenRecorderService;
import co.altaro.idinsights.server.DataLog;
import co.altaro.idinsights.server.Model.AppText;
import co.altaro.idinsights.server.Model.Breakpoint;
import co.altaro.idinsights.server.Model.Device;
import co.altaro.idinsights.server.Model.Project;
import co.altaro.idinsights.server.MyFile;
import co.altaro.idinsights.server.Writer;
import co.altaro.idinsights.utils.Utils;

import com.affectiva.android.affdex.sdk.Frame;
import com.affectiva.android.affdex.sdk.detector.CameraDetector;
import com.affectiva.android.affdex.sdk.detector.Detector;
import com.affectiva.android.affdex.sdk.detector.Face;
import com.choosemuse.libmuse.ConnectionState;
import com.choosemuse.libmuse.Eeg;
import com.choosemuse.libmuse.Muse;
import com.choosemuse.libmuse.MuseArtifactPacket;
import com.choosemuse.libmuse.MuseConnectionListener;
import com.choosemuse.libmuse.MuseConnectionPacket;
import com.choosemuse.libmuse.MuseDataListener;
import com.choosemuse.libmuse.MuseDataPacket;
import com.choosemuse.libmuse.MuseDataPacketType;
import com.choosemuse.libmuse.MuseListener;
import com.choosemuse.libmuse.MuseManagerAndroid;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Navigation, headband choice, strap choice, camera control and screen-capture requests all reach
 * the activity through these interfaces.
 */
public class MainActivity extends AppCompatActivity implements AppListener, ConnectMuseListener,
		PolarLeService.PolarDeviceListener, AffectivaDetectorListener, AppScreenCaptureListener
{
	/**
	 * Fragments are found again later by these tags. from() adds the events and
	 * headband-connection fragments under them; a fragment added without its tag makes the lookups
	 * return null, and its callbacks are silently dropped.
	 */
	private static final String EVENTS_FRAGMENT = "events_fragment";
	private static final String MUSE_CONNECTION_FRAGMENT = "muse_connection";

	/**
	 * Measured in timer ticks, and the timer in onCreate ticks once a second. A connection attempt
	 * is therefore abandoned after about 15 seconds.
	 */
	private static final int headbandConnectionWaitingTime = 15;
	/**
	 * Set only through updateable(). While it is false, museListChanged ignores the discovered
	 * headbands and the connection page is not refreshed.
	 */
	private boolean museListUpdateable = false;
	/**
	 * Set to 0 by onHeadbandConnect and on CONNECTED, and raised once per timer tick while an
	 * attempt is pending.
	 */
	private int headbandConnectionTick = 0;
	/**
	 * True from onHeadbandConnect until a CONNECTED packet, the timeout, or onPause. The timer
	 * counts ticks only while it is true.
	 */
	private boolean headbandConnecting = false;
	/**
	 * Stays null unless headband support is enabled, which is why onDestroy checks it before
	 * removing callbacks.
	 */
	private Handler mHandler = null;

	private MuseManagerAndroid manager;
	private ConnectionListener connectionListener;
	private DataListener dataListener;
	/**
	 * The headband chosen in onHeadbandConnect; its listeners are registered on this instance.
	 */
	private Muse muse;
	/**
	 * Points to the signal fragment from MUSE_CONNECTED until FROM_SIGNAL clears it. Battery and
	 * signal-quality packets that arrive while it is null are dropped.
	 */
	private MuseInfoListener museInfoListener = null;
	/**
	 * Replaced on each strap selection and closed in onDestroy.
	 */
	private PolarLeManager polarLeManager = null;
	CameraDetector.CameraType cameraType;
	/**
	 * Stays null when facial coding is disabled, so the start and stop methods check for null
	 * first.
	 */
	CameraDetector detector = null;
	SurfaceView cameraView;

	/**
	 * onActivityResult uses this code to recognise the screen-capture permission result among
	 * other activity results.
	 */
	private static final int REQUEST_CODE_SCREEN_CAPTURE = 1010;
	/**
	 * Holds the filename from startScreenRecording until the permission result arrives, because
	 * the system capture intent carries no filename.
	 */
	private String captureVideoFilename = "";
	/**
	 * Created once in onCreate, registered in onResume and unregistered in onPause. Capture-end
	 * broadcasts are therefore handled only while the activity is in the foreground.
	 */
	private ScreenCaptureBroadcastReceiver screenCaptureBroadcastReceiver;

	/**
	 * One progress dialog is shared by camera start-up and the online upload. end() dismisses it
	 * whichever of the two opened it.
	 */
	private Dialog progress;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Checked before setContentView so the layout is inflated in the chosen orientation. Any
		// value other than LANDSCAPE, including a missing attribute, keeps the default.
		if(Project.getInstance().getStringAttr("ORIENTATION", "PORTRAIT").equals("LANDSCAPE"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_new_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Log.d("devlog", "ON CREATE: " + Project.getInstance().getStringAttr("ORIENTATION", "PORTRAIT"));

		progress = Utils.makeProgressDialog(this);
		// The database and DataLog singletons are initialised before any fragment or sensor
		// callback can write through them.
		DBAdapter.init(this);
		DataLog.init(Project.getInstance());

		actionBar = getSupportActionBar();

		// Headband objects and the timer are built only when the project enables the headband.
		// onPause and onBackPressed test the same flag before they touch the manager.
		if(Project.getInstance().getBooleanAttr("MUSE_ENABLED", false))
		{
			manager = MuseManagerAndroid.getInstance();

			manager.setContext(this);

			// A single weak reference is shared by all three listeners, so the headband library's
			// hold on them does not keep the activity alive.
			WeakReference<MainActivity> weakActivity = new WeakReference<MainActivity>(this);
			connectionListener = new ConnectionListener(weakActivity);
			dataListener = new DataListener(weakActivity);
			manager.setMuseListener(new MuseL(weakActivity));

			// Ticks once per second and gives up a pending headband connection after the waiting time
			mHandler = new Handler();
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					if(headbandConnecting)
					{
						headbandConnectionTick++;
						// Uses equality rather than a threshold because each attempt restarts at
						// 0. For example, onHeadbandConnect sets the tick to 0, the fifteenth run
						// sees 15 and reports a failure, and later runs stop counting because
						// headbandConnecting is now false.
						if(headbandConnectionTick == headbandConnectionWaitingTime)
						{
							headbandConnecting = false;
							notifyConnectionUnsuccesful();
						}
					}
					// Reposts itself on every run, whether or not an attempt is pending. The loop
					// only stops when onDestroy removes the handler's callbacks.
					mHandler.postDelayed(this, 1000);
				}
			};

			mHandler.post(r);
		}

		// Uses the back camera only when the attribute is true; otherwise, including when it is
		// absent, the front camera is used.
		cameraType = Project.getInstance().getBooleanAttr("FACIAL_CODING_BACK_CAMERA", false) ? CameraDetector.CameraType.CAMERA_BACK
				: CameraDetector.CameraType.CAMERA_FRONT;

		cameraView = (SurfaceView) findViewById(R.id.facial_coding_container);
		// The preview surface stays in the layout but is fully transparent, because the detector
		// below is given this view.
		cameraView.setAlpha(0);

		if(Project.getInstance().getBooleanAttr("FACIAL_CODING_ENABLED", false))
		{
			detector = new CameraDetector(this, cameraType, cameraView, 1, Detector.FaceDetectorMode.LARGE_FACES);
			detector.setImageListener(new Detector.ImageListener()
			{
				@Override
				public void onImageResults(List<Face> list, Frame frame, float v)
				{
					// Only the first face in a frame is logged, and frames with no face add
					// nothing. The five emotion scores are stamped with wall-clock time.
					if(list != null && list.size() != 0)
					{
						Face f = list.get(0);
						Face.Emotions emotions = f.emotions;
						DataLog.getInstance().onFC(emotions.getJoy(), emotions.getAnger(),
								emotions.getSurprise(), emotions.getDisgust(),
								emotions.getEngagement(), System.currentTimeMillis());
					}
				}
			});

			detector.setFaceListener(new Detector.FaceListener()
			{
				@Override
				public void onFaceDetectionStarted()
				{
				}

				@Override
				public void onFaceDetectionStopped()
				{
				}
			});

			detector.setDetectAllEmotions(true);
			detector.setMaxProcessRate(1);
		}
		else
			cameraView.setVisibility(View.GONE);

		// The home fragment is committed without a back stack, so pressing back here opens the
		// exit dialog.
		showActionBar(false, true, "Home");
		getSupportFragmentManager().beginTransaction().replace(R.id.container, MainFragment.getInstance()).commit();

		// Asks the breakpoint table whether this respondent's earlier session can be resumed. The
		// dialog cannot be cancelled. Yes sets the continue flag and restores the stored session
		// id; No only closes the dialog.
		if(DBAdapter.getInstance().Breakpoint().shouldContinueSession(Project.getInstance().getId(), Project.getInstance().getRespondent().getId()))
		{
			final String timestamp = DBAdapter.getInstance().Breakpoint().getTimestamp(Project.getInstance().getId(), Project.getInstance().getRespondent().getId());

			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle("Continue session")
					.setMessage("Do you want to continue session? (Ended at " + timestamp + ")")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							Project.getInstance().setContinueSession(true);
							Project.getInstance().setSessionId(DBAdapter.getInstance().Breakpoint().getSessionId(Project.getInstance().getId(),
									Project.getInstance().getRespondent().getId()));
							dialog.dismiss();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
				}
			}).show();
		}

		// The guard makes sure a single receiver instance exists, and onResume and onPause
		// register and unregister that same object.
		if(screenCaptureBroadcastReceiver == null)
			screenCaptureBroadcastReceiver = new ScreenCaptureBroadcastReceiver(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("devlog", "onConfigurationChanged");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MyApp.setAppRunning(true);

		IntentFilter filter = new IntentFilter();
		filter.addAction("co.altaro.idinsights.ScreenRecorderService.ACTION_CAPTURE_END");
		// This action string must match the one tested in the receiver's onReceive, or the capture
		// end is never forwarded.
		registerReceiver(screenCaptureBroadcastReceiver, filter);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MyApp.setAppRunning(false);

		// Stops discovery and clears the pending attempt, so the timer cannot report a timeout for
		// an attempt abandoned while paused.
		if(Project.getInstance().getBooleanAttr("MUSE_ENABLED", false))
		{
			manager.stopListening();
			headbandConnecting = false;
		}

		// Paired with the registration in onResume; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(screenCaptureBroadcastReceiver);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The headband timer, the camera detector and the strap's manager end with the activity.
		if(mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		// Stops the camera detector if it is still running, and closes the strap manager below,
		// when the activity is destroyed.
		stopAffectivaIfRunning();
		if(polarLeManager != null)
			polarLeManager.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Only the up arrow is handled here; every other item goes to the superclass.
		if(id != android.R.id.home)
			return super.onOptionsItemSelected(item);

		onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Screens added with addToBackStack (the strap how-to page and the headband connection
		// page) are popped first. Leaving the connection page this way turns headband discovery
		// off.
		if(getSupportFragmentManager().getBackStackEntryCount() > 0)
		{
			getSupportFragmentManager().popBackStack();

			if(Project.getInstance().getBooleanAttr("MUSE_ENABLED", false))
				updateable(false);
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// With nothing to pop, the user is asked to confirm. Yes finishes the activity and
			// ends the process.
			builder.setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Exit").setMessage("Are you sure you want to exit application?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
							System.exit(0);
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			builder.show();
		}
	}

	/**
	 * Called by the timer when the tick count reaches the waiting time. It has no effect if the
	 * connection page is not showing.
	 */
	private void notifyConnectionUnsuccesful()
	{
		MuseFragment museFragment = (MuseFragment) getSupportFragmentManager().findFragmentByTag(MUSE_CONNECTION_FRAGMENT);
		if(museFragment != null)
			museFragment.headbandConnectionFailed();
	}

	public void museListChanged()
	{
		// Reads the manager's current list on every change. When updates are allowed, only
		// low-energy headbands are passed to the connection page.
		final List<Muse> list = manager.getMuses();
		Log.d("devlog", "tu sam " + list.size());
		if(museListUpdateable)
		{
			List<Muse> muses = new ArrayList<>();
			for(Muse m : list)
			{
				if(m.isLowEnergy())
					muses.add(m);
			}

			MuseFragment museFragment = (MuseFragment) getSupportFragmentManager().findFragmentByTag(MUSE_CONNECTION_FRAGMENT);
			if(museFragment != null)
				museFragment.updateAdapter(muses);
		}
	}

	public void receiveMuseConnectionPacket(final MuseConnectionPacket p, final Muse muse)
	{
		final ConnectionState current = p.getCurrentConnectionState();

		// Only CONNECTED is acted on; every other connection state passes through the switch with
		// no effect. A failed attempt therefore shows up only through the timer.
		switch(current)
		{
		case CONNECTED:
			headbandConnecting = false;
			// Clearing the flag and the tick stops the timer from reporting a failure after the
			// connection has succeeded.
			headbandConnectionTick = 0;
			MuseFragment museFragment = (MuseFragment) getSupportFragmentManager().findFragmentByTag(MUSE_CONNECTION_FRAGMENT);
			if(museFragment != null)
				museFragment.headbandConnected(muse);
			break;
		}
	}

	public void receiveMuseDataPacket(final MuseDataPacket p, final Muse muse)
	{
		switch(p.packetType())
		{
		case EEG:
			// Logs the four EEG channels together with the wall-clock time they were received.
			DataLog.getInstance().onMuse(p.getEegChannelValue(Eeg.EEG1),
										p.getEegChannelValue(Eeg.EEG2),
										p.getEegChannelValue(Eeg.EEG3),
										p.getEegChannelValue(Eeg.EEG4),
										System.currentTimeMillis());
			break;
		case BATTERY:
			// The first value is a double, and the cast truncates it: 87.9 becomes 87.
			int perc = (int) (double) p.values().get(0);
			updateBattery(perc);
			break;
		case HSI_PRECISION:
			// Signal-quality packets with fewer than four values are dropped before they reach the
			// listener.
			if(p.values().size() < 4)
				return;
			updateHorseshoe(p.values());
			break;
		default:
			break;
		}
	}

	public void receiveMuseArtifactPacket(final MuseArtifactPacket p, final Muse muse)
	{
	}

	/**
	 * Forwards to the signal fragment, and does nothing while museInfoListener is null.
	 */
	private void updateHorseshoe(ArrayList<Double> values)
	{
		if(museInfoListener != null)
			museInfoListener.onSignalQuality(values);
	}

	private void updateBattery(int perc)
	{
		if(museInfoListener != null)
			museInfoListener.onBattery(perc);
	}

	/**
	 * The headband library calls these listener classes, and they hand every callback to the
	 * activity through the weak reference.
	 */
	private class ConnectionListener extends MuseConnectionListener
	{
		final WeakReference<MainActivity> activityRef;

		ConnectionListener(final WeakReference<MainActivity> activityRef)
		{
			this.activityRef = activityRef;
		}

		@Override
		public void receiveMuseConnectionPacket(final MuseConnectionPacket p, final Muse muse)
		{
			activityRef.get().receiveMuseConnectionPacket(p, muse);
		}
	}

	private class DataListener extends MuseDataListener
	{
		final WeakReference<MainActivity> activityRef;

		DataListener(final WeakReference<MainActivity> activityRef)
		{
			this.activityRef = activityRef;
		}

		@Override
		public void receiveMuseDataPacket(final MuseDataPacket p, final Muse muse)
		{
			activityRef.get().receiveMuseDataPacket(p, muse);
		}

		@Override
		public void receiveMuseArtifactPacket(final MuseArtifactPacket p, final Muse muse)
		{
			activityRef.get().receiveMuseArtifactPacket(p, muse);
		}
	}

	private class MuseL extends MuseListener
	{
		final WeakReference<MainActivity> activityRef;

		MuseL(final WeakReference<MainActivity> activityRef)
		{
			this.activityRef = activityRef;
		}

		@Override
		public void museListChanged()
		{
			activityRef.get().museListChanged();
		}
	}

	/**
	 * True starts discovery and lets list changes reach the connection page. False stops both, and
	 * onBackPressed relies on this when leaving the page.
	 */
	@Override
	public void updateable(boolean isUpdateable)
	{
		museListUpdateable = isUpdateable;
		if(isUpdateable)
			manager.startListening();
		else
			manager.stopListening();
	}

	@Override
	public void onHeadbandConnect(Muse muse)
	{
		// Resetting the tick and then setting the flag starts a fresh 15-second window on the
		// timer.
		headbandConnectionTick = 0;
		headbandConnecting = true;
		this.muse = muse;

		// Discovery stops because a headband has been chosen, so the list is no longer refreshed.
		manager.stopListening();

		// Removing the old listeners first means choosing the same headband again does not
		// register a second set.
		this.muse.unregisterAllListeners();
		this.muse.registerConnectionListener(connectionListener);
		// Only EEG, signal-quality and battery packets are subscribed, which are the cases that
		// receiveMuseDataPacket handles.
		this.muse.registerDataListener(dataListener, MuseDataPacketType.EEG);
		this.muse.registerDataListener(dataListener, MuseDataPacketType.HSI_PRECISION);
		this.muse.registerDataListener(dataListener, MuseDataPacketType.BATTERY);

		this.muse.enableDataTransmission(true);

		// Starts the connection. Its outcome comes back through connectionListener, or through the
		// timeout.
		this.muse.runAsynchronously();
	}

	@Override
	public void refreshList()
	{
		// Restarts discovery without changing museListUpdateable, so refreshed results appear only
		// if the page has already enabled updates.
		manager.startListening();
	}

	@Override
	public void onPolarDeviceSelected(BluetoothDevice device)
	{
		initPolarManager(device);
	}

	/**
	 * Shows a progress dialog until the strap reports connected, failure or disconnect. On
	 * connect, the device is recorded on the project as ECG with its name and address, and the
	 * flow moves on as POLAR_CONNECTED. Failure and disconnect only dismiss the dialog and log.
	 */
	private void initPolarManager(BluetoothDevice device)
	{
		// A final copy of the device so the anonymous listener below can use its name and address.
		final BluetoothDevice device2 = device;

		final Dialog dlg = Utils.makeProgressDialog(this);

		dlg.show();

		// A strap tried again replaces the earlier attempt, whose receiver would report it twice.
		if(polarLeManager != null)
			polarLeManager.close();
		polarLeManager = new PolarLeManager(this, device, new PolarLeManager.PolarDataListener() {
			@Override
			public void onConnected() {
				Toast.makeText(getApplicationContext(), device2.getName() + " connected!", Toast.LENGTH_SHORT).show();
				if(dlg.isShowing())
					dlg.dismiss();

				Project.getInstance().addDevice(new Device("ECG", device2.getName(), device2.getAddress()));
				from(Navigation.POLAR_CONNECTED);
			}

			@Override
			public void onFailure(String info) {
				if(dlg.isShowing())
					dlg.dismiss();

				Log.d("devlog", "Polar failure: "+info);
			}

			@Override
			public void onDisconnected() {
				if(dlg.isShowing())
					dlg.dismiss();

				Log.d("devlog", "Polar disconnected!");
			}

			@Override
			public void onData(int hr, float rr) {
				Log.d("devlog", "Polar onData: " + hr + "," + rr);
				// Heart rate and interval readings are logged with the wall-clock time they
				// arrive.
				DataLog.getInstance().onPolar(hr, rr, System.currentTimeMillis());
			}
		});

		polarLeManager.connect();
	}

	@Override
	public boolean startAffectivaIfEnabled()
	{
		// Starts only when facial coding is enabled, the detector exists and it is not already
		// running. Repeated calls are therefore harmless.
		if(Project.getInstance().getBooleanAttr("FACIAL_CODING_ENABLED", false) && detector != null && !detector.isRunning())
		{
			try
			{
				if(!progress.isShowing()) progress.show();
				detector.start();
				if(progress.isShowing()) progress.dismiss();
			}
			catch(Exception e)
			{
				if(progress.isShowing()) progress.dismiss();
				Log.e("devlog", e.getMessage());
			}
		}

		return true;
	}

	@Override
	public boolean stopAffectivaIfRunning()
	{
		// Stops only a running detector. It is called from onDestroy, from end() and through the
		// listener interface, and it always returns true.
		if(detector != null && detector.isRunning())
			detector.stop();

		return true;
	}

	@Override
	public void startScreenRecording(String filename)
	{
		// Respondents in test mode are never recorded.
		if(Project.getInstance().getRespondent().isTestMode())
			return;

		this.captureVideoFilename = filename;
		final MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		final Intent captureIntent = manager.createScreenCaptureIntent();
		// The system asks the user for capture permission, and the answer arrives in
		// onActivityResult under REQUEST_CODE_SCREEN_CAPTURE.
		startActivityForResult(captureIntent, REQUEST_CODE_SCREEN_CAPTURE);
	}

	@Override
	public void stopScreenRecording()
	{
		Log.d("devlog", "STOP SCREEN RECORD");
		// Uses the same test-mode rule as startScreenRecording, so no stop is sent for a recording
		// that was never started.
		if(Project.getInstance().getRespondent().isTestMode())
			return;

		final Intent intent = new Intent(this, ScreenRecorderService.class);
		intent.setAction("co.altaro.idinsights.ScreenRecorderService.ACTION_STOP");
		// Stop is sent as a service command. The capture-end notice is handled separately by the
		// receiver registered in onResume.
		startService(intent);
	}

	private void eventBroadcastCaptureEnd()
	{
		// Tells the events fragment that the capture ended. Nothing happens if that fragment is
		// not in the container under its tag.
		EventsFragment fragment = (EventsFragment) getSupportFragmentManager().findFragmentByTag(EVENTS_FRAGMENT);
		if(fragment != null)
			fragment.captureEnd();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		Log.v("devlog", "onActivityResult:resultCode=" + resultCode + ",data=" + data);
		super.onActivityResult(requestCode, resultCode, data);
		if(REQUEST_CODE_SCREEN_CAPTURE == requestCode)
		{
			// A denied or cancelled permission shows a toast, and no recording starts.
			if(resultCode != Activity.RESULT_OK)
			{
				// when no permission
				Toast.makeText(this, "Screen recording permission denied", Toast.LENGTH_SHORT).show();
				return;
			}
			startScreenRecorder(resultCode, data);
		}
	}

	private void startScreenRecorder(final int resultCode, final Intent data)
	{
		final Intent service = new Intent(this, ScreenRecorderService.class);
		service.setAction("co.altaro.idinsights.ScreenRecorderService.ACTION_START");
		// Passes the result code, the filename stored earlier and all extras of the permission
		// result to the service.
		service.putExtra("co.altaro.idinsights.ScreenRecorderService.EXTRA_RESULT_CODE", resultCode);
		service.putExtra("co.altaro.idinsights.ScreenRecorderService.EXTRA_FILENAME", captureVideoFilename);
		service.putExtras(data);
		startService(service);
	}

	@Override
	public void from(Navigation navigation)
	{
		// Each Navigation step decides the next screen and the DataLog state. Steps that replace
		// the container without addToBackStack cannot be undone with back.
		switch(navigation)
		{
		case START_PROJECT:
			// Picks the first enabled device screen: the strap first, then the headband, and the
			// session screen when neither is enabled.
			if(Project.getInstance().getBooleanAttr("POLAR_ENABLED", false))
			{
				showActionBar(false, true, "Connect Polar Strap");
				getSupportFragmentManager().beginTransaction().replace(R.id.container, PolarFragment.getInstance()).commit();
			}
			else if(Project.getInstance().getBooleanAttr("MUSE_ENABLED", false))
			{
				showActionBar(false, true, AppText.getString("MUSE_HEADBAND_TITLE"));
				getSupportFragmentManager().beginTransaction().replace(R.id.container, ChooseMuseFragment.getInstance()).commit();
			}
			else
			{
				showActionBar(false, true, "Session");
				getSupportFragmentManager().beginTransaction().replace(R.id.container, SessionFragment.getInstance()).commit();
			}
			break;
		case POLAR_CONNECTED:
			// After the strap connects, the same choice is made without the strap: the headband
			// page if enabled, otherwise the session.
			if(Project.getInstance().getBooleanAttr("MUSE_ENABLED", false))
			{
				showActionBar(false, true, AppText.getString("MUSE_HEADBAND_TITLE"));
				getSupportFragmentManager().beginTransaction().replace(R.id.container, ChooseMuseFragment.getInstance()).commit();
			}
			else
			{
				showActionBar(false, true, "Session");
				getSupportFragmentManager().beginTransaction().replace(R.id.container, SessionFragment.getInstance()).commit();
			}
			break;
		case POLAR_HOW_TO:
			showActionBar(true, true, "Polar Strap - How To");
			// Added to the back stack, so back returns to the strap page.
			getSupportFragmentManager().beginTransaction().replace(R.id.container, PolarHowToFragment.getInstance()).addToBackStack(null).commit();
			break;
		case POLAR_ERROR:
			showActionBar(false, true, "Home");
			getSupportFragmentManager().beginTransaction().replace(R.id.container, MainFragment.getInstance()).commit();
			break;
		case CHOOSE_MUSE:
			showActionBar(true, true, AppText.getString("MUSE_HEADBAND_CONNECT_PAGE_TITLE"));
			// Tagged so the timer, museListChanged and receiveMuseConnectionPacket can find this
			// page. It is on the back stack so back returns to it and stops discovery.
			getSupportFragmentManager().beginTransaction().replace(R.id.container, MuseFragment.getInstance(), MUSE_CONNECTION_FRAGMENT).addToBackStack(null).commit();
			break;
		case MUSE_CONNECTED:
			showActionBar(false, true, AppText.getString("MUSE_SIGNAL_QUALITY_TITLE"));
			SignalFragment signalFragment = SignalFragment.getInstance();
			// From here on, battery and signal-quality packets reach this fragment.
			museInfoListener = signalFragment;
			getSupportFragmentManager().beginTransaction().replace(R.id.container, signalFragment).commit();
			break;
		case CHOOSE_MUSE_EXPLICIT:
		case FROM_SIGNAL:
			showActionBar(false, true, "Session");
			// Both steps leave the signal page, and clearing the listener stops headband status
			// updates from reaching a fragment that is gone.
			museInfoListener = null;
			getSupportFragmentManager().beginTransaction().replace(R.id.container, SessionFragment.getInstance()).commit();
			break;
		case START_SESSION:
			try
			{
				// Outside test mode, data writers for the current session id are opened and the
				// camera is started. An IOException here leads to the blocking error dialog, which
				// ends the app.
				if(!Project.getInstance().getRespondent().isTestMode())
				{
					DataLog.getInstance().setWriters(Project.getInstance().getSessionId());
					startAffectivaIfEnabled();
				}
				hideActionBar();
				// Calibration and sending are both switched on first. Test-mode respondents and
				// projects without biometrics skip the calibration screen, and calibration time
				// defaults to 35 when the attribute is absent.
				DataLog.getInstance().setCalibration(true);
				DataLog.getInstance().setSending(true);
				if(Project.getInstance().getRespondent().isTestMode() || !Project.getInstance().hasBiometrics())
				{
					getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
							.replace(R.id.container, EventsFragment.getInstance(), EVENTS_FRAGMENT).commit();
				}
				else
				{
					getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
							.replace(R.id.container, CalibrationFragment.getInstance(Project.getInstance().getIntAttr("CALIBRATION_TIME", 35))).commit();
				}
			}
			catch(IOException exc)
			{
				Log.d("devlog", exc.toString());
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Error")
						.setMessage("There was an error with biometric data! Please restart the app.").setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
						System.exit(0);
					}
				});

				builder.show();
			}
			break;
		case CONTINUE_SESSION:
			try
			{
				if(!Project.getInstance().getRespondent().isTestMode())
				{
					// Reopens the earlier session's data before the writers are set up for the
					// same session id.
					DataLog.getInstance().continueSession(Project.getInstance().getSessionId());
					DataLog.getInstance().setWriters(Project.getInstance().getSessionId());
					startAffectivaIfEnabled();
				}

				final Breakpoint b = Breakpoint.find(Project.getInstance().getBreakpoints(),
						DBAdapter.getInstance().Breakpoint()
								.getEventId(Project.getInstance().getId(), Project.getInstance().getRespondent().getId()));
				// The stored event id may no longer match a project breakpoint. In that case
				// resuming is impossible: the flag is cleared, the stored breakpoint is deleted,
				// and the flow restarts as START_SESSION.
				if(b == null)
				{
					Project.getInstance().setContinueSession(false);
					DBAdapter.getInstance().Breakpoint()
							.delete(Project.getInstance().getId(), Project.getInstance().getRespondent().getId());

					Toast
							.makeText(getApplicationContext(), "Couldn't continue session. " + "Starting new session...", Toast.LENGTH_SHORT).show();
					from(Navigation.START_SESSION);
				}
				else
				{
					hideActionBar();
					// Resumes at the breakpoint's start-phase message with calibration and sending
					// off. FROM_SESSION_CONTINUE turns sending back on.
					DataLog.getInstance().setCalibration(false);
					DataLog.getInstance().setSending(false);
					getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
							.replace(R.id.container, BreakpointMessageFragment.getInstance(b.getMessagePhaseStart(), false)).commit();
				}
			}
			catch(IOException exc)
			{
				Log.d("devlog", exc.toString());
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Error")
						.setMessage("There was an error with biometric data! Please restart the app.").setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
						System.exit(0);
					}
				});

				builder.show();
			}
			break;
		case FROM_CALIBRATION:
			DataLog.getInstance().setCalibration(false);
			getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
					.replace(R.id.container, EventsFragment.getInstance(), EVENTS_FRAGMENT).commitAllowingStateLoss();
			break;
		case FROM_SESSION_CONTINUE:
			DataLog.getInstance().setCalibration(false);
			DataLog.getInstance().setSending(true);
			getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
					.replace(R.id.container, EventsFragment.getInstance(), EVENTS_FRAGMENT).commitAllowingStateLoss();
			break;
		case BREAKPOINT_MESSAGE:
			// Sending stops at a breakpoint, and outside test mode the buffered data is flushed.
			DataLog.getInstance().setSending(false);

			if(!Project.getInstance().getRespondent().isTestMode())
				DataLog.getInstance().flush();

			final Breakpoint b = Breakpoint.find(Project.getInstance().getBreakpoints(),
					DBAdapter.getInstance().Breakpoint()
							.getEventId(Project.getInstance().getId(), Project.getInstance().getRespondent().getId()));
			// With no matching breakpoint, the stored record is deleted and the session ends.
			// Otherwise a reminder alarm is scheduled and the end-phase message is shown.
			if(b == null)
			{
				DBAdapter.getInstance().Breakpoint()
						.delete(Project.getInstance().getId(), Project.getInstance().getRespondent().getId());
				end();
			}
			else
			{
				setAlarm(b);
				getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
						.replace(R.id.container, BreakpointMessageFragment.getInstance(b.getMessagePhaseEnd(), true)).commit();
			}

			break;
		case BREAKPOINT:
			end();

			break;
		case END:
			// Sending stops first. Test mode goes straight to the end screen, and offline projects
			// mark the session ended locally.
			DataLog.getInstance().setSending(false);
			if(!Project.getInstance().getRespondent().isTestMode())
			{
				DataLog.getInstance().flush();

				if(!Project.getInstance().isOffline())
				{
					Writer.endSession();

					// The current session is added to the online-session table, and then every row
					// the table returns is uploaded in order, starting at index 0.
					DBAdapter.getInstance().OnlineSession().createSession(Project.getInstance().getId(), Project.getInstance().getSessionId());
					List<OnlineSessionLog> sessions = DBAdapter.getInstance().OnlineSession().getAll();
					if(sessions.size() > 0)
					{
						progress.show();
						sendOnlineData(sessions, 0);
					}
					else
						end();
				}
				else
				{
					DBAdapter.getInstance().Session().endSession(Project.getInstance().getSessionId());
					end();
				}
			}
			else
				end();
		}
	}

	private void hideActionBar()
	{
		// getSupportActionBar can return null, so both action-bar helpers check before using it.
		if(actionBar != null)
			actionBar.hide();
	}

	private void showActionBar(boolean homeUp, boolean title, String titleText)
	{
		if(actionBar != null)
		{
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(homeUp);
			actionBar.setDisplayShowTitleEnabled(title);
			actionBar.setTitle(titleText);
		}
	}

	// Sends the stored online sessions one after another, then shows the end screen
	private void sendOnlineData(final List<OnlineSessionLog> sessions, final int index)
	{
		// index must be below sessions.size(). Callers start at 0 only when the list is non-empty.
		final OnlineSessionLog s = sessions.get(index);

		MyFile myFile = new MyFile(s.getProjectId(), false);
		myFile.setSessionId(s.getSessionId());

		// Uploads one session and then recurses with index + 1. For example, with 3 sessions,
		// success at index 2 gives 3 >= 3 and calls end().
		myFile.sendData(new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes)
			{
				String resp = new String(bytes);
				Log.d("devlog", resp);

				// A reply of EMPTY leaves the session unmarked. Any other reply marks it as sent
				// before the chain moves on.
				if(!resp.equals("EMPTY"))
				{
					try
					{
						JSONArray arr = new JSONArray(resp);
					}
					catch(JSONException e1)
					{
						e1.printStackTrace();
					}
					DBAdapter.getInstance().OnlineSession().sessionSentToServer(s.getSessionId());
				}

				int newIndex = index + 1;
				if(newIndex >= sessions.size())
					end();
				else
					sendOnlineData(sessions, newIndex);
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable)
			{
				Log.d("devlog", i + " -> " + (bytes != null ? new String(bytes) : ""));
				// A failure stops the chain: end() is called, and later sessions are not attempted
				// in this run.
				end();
			}
		}, new MyFile.OnEmptyHandler()
		{
			@Override
			public void onEmpty()
			{
				// Called when there is nothing to upload for this session. It skips to the next
				// index without marking anything as sent.
				int newIndex = index + 1;
				if(newIndex >= sessions.size())
					end();
				else
					sendOnlineData(sessions, newIndex);
			}
		});
	}

	private void end()
	{
		// Called both from navigation and from the upload callbacks. It stops the camera, closes
		// the shared progress dialog and shows the end screen.
		stopAffectivaIfRunning();
		if(progress.isShowing())
			progress.dismiss();
		getSupportFragmentManager().beginTransaction().replace(R.id.container, EndFragment.getInstance()).commit();
	}

	private void setAlarm(Breakpoint breakpoint)
	{
		// No alarm is scheduled unless the breakpoint asks for a notification.
		if(!breakpoint.isShowNotification())
			return;

		// The offset is in seconds: an offset of 3600 gives now + 3,600,000 ms.
		long timestamp = System.currentTimeMillis() + breakpoint.getNotificationOffset()*1000;

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(getApplicationContext(), Alarm.class);
		intent.putExtra("PROJECT_ID", Project.getInstance().getId());
		intent.putExtra("RESPONDENT_ID", Project.getInstance().getRespondent().getId());
		intent.putExtra("PROJECT_CODE", Project.getInstance().getAppCode());
		intent.putExtra("RESPONDENT_CODE", Project.getInstance().getRespondent().getAppCode());
		intent.putExtra("SESSION_ID", Project.getInstance().getSessionId());
		intent.putExtra("MEESAGE", breakpoint.getNotificationText());
		// The session id is the request code, so each session has a single pending alarm.
		// FLAG_UPDATE_CURRENT refreshes its extras, and cancelling before set replaces any earlier
		// alarm for the same session.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), Project.getInstance().getSessionId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if(alarmManager != null)
		{
			alarmManager.cancel(pendingIntent);

			// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
			alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);

			Log.d("devlog", "ALARM SET!");
		}
	}

	/**
	 * Static and holding the activity weakly, so the registered receiver does not keep the
	 * activity alive. It acts only on the capture-end action, and only while the activity still
	 * exists.
	 */
	private static final class ScreenCaptureBroadcastReceiver extends BroadcastReceiver  {
		private final WeakReference<MainActivity> mWeakParent;

		public ScreenCaptureBroadcastReceiver(final MainActivity parent) {
			mWeakParent = new WeakReference<>(parent);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("devlog", "onReceive:" + intent);
			if ("co.altaro.idinsights.ScreenRecorderService.ACTION_CAPTURE_END".equals(intent.getAction())) {
				final MainActivity parent = mWeakParent.get();
				if (parent != null)
					parent.eventBroadcastCaptureEnd();
			}
		}
	}
}
