/*
 * Manages live data streams for devices over a STOMP messenger, backed by polling runnables that
 * repost themselves on the request service thread. newDeviceStream makes one DeviceListener per
 * device. Adding its first stream listener queues a start request; when that request runs,
 * setConnectionMode picks a data poller, and both it and a device status poller are posted.
 * Removing the listener stops the data poller at once and queues a stop request, which turns
 * patate mode off and drops both pollers. STOMP messages and poll results reach stream listeners
 * on the UI thread; the messenger, the subscribed-uuid list and the warm-up flag are shared by all
 * devices.
 */
package com.dradevio.quarorix.main;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.DeviceDataStreamListener;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.model.Datapoint;
import com.dradevio.quarorix.model.UserAuthentication;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.async.SimpleDatapointMessageListener;
import com.quarorix.liblabclient.async.StompMessenger;
import com.quarorix.liblabclient.async.WarmUpMessageListener;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.DeviceInitPeriod;
import com.quarorix.liblabclient.domain.DeviceStatus;
import com.quarorix.liblabclient.domain.SimpleDatapoint;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.exception.core.ExceptionLab;
import com.quarorix.liblabclient.type.PatateModeConfig;

import java.util.ArrayList;

public class StompService {

    public static final String EXTRA_USER_DATA = "USER_DATA";
    public static final String EXTRA_USER_AUTH = "USER_AUTH";
    /**
     * Status polling repeats every 60,000 ms (one minute); the REST data poller repeats every
     * 300,000 ms (five minutes).
     */
    private static final long DEVICE_STATUS_POLLING_DELAY = 60 * 1000;
    private static final long LAST_DATA_POLLING_DELAY = 5 * 60 * 1000;
    /**
     * Five seconds, in milliseconds, for callers building pull-to-refresh requests.
     */
    public static final long PULL_TO_REFRESH_TIMEOUT = 5 * 1000;
    private static final String TAG = "StompService";
    private StompMessenger stompMessenger;
	protected RequestService requestService;
    /**
     * uuids whose patate-mode subscription was already made, so startPatateMode subscribes once
     * per uuid while still publishing on every call. Only the three-argument constructor creates
     * it, so it is null after the no-arg constructor.
     */
    private ArrayList<String> registeredPatateCallbacks;
    /**
     * Held by the service, not by a DeviceListener, so one warm-up subscription serves every
     * device; resetBoundListeners clears it.
     */
    private boolean hasSubscribedToDeviceWarmUp = false;

    private IBinder binder;
    // Login data
    private UserAuthentication userAuthentication;


    /**
     * Screen-level callbacks for loaded device info, loaded last data (passed as the gauges
     * fragment) and the end of a pull-to-refresh.
     */
    public interface Listener {

        public void onDeviceInfoDataLoaded(DeviceInfoData deviceInfoData);

        public void onLastDataLoaded(GaugesFragment gaugesFragment);

        public void onPullToRefreshEnd();

    }


    public interface PatateModeListener {
        void onPatateDatapointReceived(final Datapoint datapoint);
    }


    public interface WarmUpListener {
        void onWarmUpMessage(final DeviceInitPeriod deviceInitPeriod);
    }


    /**
     * Outcome of a pull-to-refresh: the received datapoint, or onFailure.
     */
    public interface OnStompPullToRefreshListener{
        void onPullToRefresh(final Datapoint datapoint);
        void onFailure();
    }

    public interface OnLastDataLoadedListener {

    	public void onLastDataLoaded(Datapoint datapoint);

    }



    public interface OnStompServiceInitListener {
        void onStompServiceInit();
    }


    /**
     * Adds nothing to SimpleDatapointMessageListener; the anonymous datapoint listeners in
     * DeviceListener extend it.
     */
    private abstract static class DeviceDatapointMessageListener extends SimpleDatapointMessageListener {
    }

    /**
     * Per-device stream state: its stream listeners, the current data and status pollers and the
     * pull-to-refresh timer. Being an inner class, it uses the outer requestService and
     * stompMessenger. Start and stop run later as queued requests, which is why the private start
     * and stop methods refuse thread id 1.
     */
    public class DeviceListener {

    	/**
    	 * Holds at most one listener, because add only accepts one while the list is empty.
    	 */
    	protected ArrayList<DeviceDataStreamListener> listeners = new ArrayList<DeviceDataStreamListener>();
    	private boolean hasSubscribedToDatapointStream = false;
    	/**
    	 * True from startPullToRefresh until the first reply, the timeout or a publish failure, so
    	 * at most one result is delivered per refresh.
    	 */
    	private boolean pullToRefreshExecuting = false;
        protected DeviceInfoData deviceInfoData;
        protected Device device;
        private LastDataPoller dataPoller;
        private DeviceStatusPoller statusPoller;
        private CountDownTimer countDownTimer;

        /**
         * Starts false, so the first setConnectionMode(true) builds a poller; repeating the same
         * value keeps the current poller.
         */
        boolean patateMode;

        public DeviceListener(DeviceInfoData deviceInfoData, Device device) {
            this.deviceInfoData = deviceInfoData;
            this.device = device;
        }


    	/**
    	 * Only the first listener is kept and triggers init; while one is held, further calls are
    	 * ignored, so the start request is queued once.
    	 */
    	public void add(DeviceDataStreamListener listener){
    		if(listeners.size() == 0){
    			listeners.add(listener);
    			init();
    		}
    	}


    	/**
    	 * Stops the data poller at once so no more datapoints go out, then queues the full stop,
    	 * which runs later on the request queue. A listener that is not held stops nothing.
    	 */
    	public void remove(DeviceDataStreamListener listener){
    		if(!listeners.remove(listener)){
    			return;
    		}
    		if(null != dataPoller){
                dataPoller.setStopped(true);
            }
    		clear();
    	}


    	/**
    	 * Only queues the start; the STOMP and polling setup runs when
    	 * DeviceDataStreamRequestStart executes, and that request finds this listener again by
    	 * uuid.
    	 */
    	private void init(){
    		Log.i(TAG, Thread.currentThread().getId() + " > " + "init stomp/polling for " + deviceInfoData.getUuid() + " (" + deviceInfoData.getName() + ")");
            requestService.addRequestToQueue(new DeviceDataStreamRequestStart(deviceInfoData));
    	}



        /**
         * Throws when run on thread id 1, the Android main thread, so it runs from the request
         * queue. It always selects patate mode, then posts the data poller and a new status
         * poller; each reposts itself every delay until stopped.
         */
        private void registerStompDeviceStream() throws Exception {
            if(Thread.currentThread().getId() == 1){
                throw new Exception("Not on main thread");
            }
            Log.i(TAG, Thread.currentThread().getId() + " > " + "registerStompDeviceStream stomp/polling for " + deviceInfoData.getUuid());
            // Must come before posting dataPoller, since on the first start this call is what
            // creates it.
            setConnectionMode(true);
            statusPoller = new DeviceStatusPoller(this, device, DEVICE_STATUS_POLLING_DELAY);
            requestService.postOnServiceThread(dataPoller);
            requestService.postOnServiceThread(statusPoller);
        }


        /**
         * Replaces the data poller only when the mode changes: true builds a PatateLastDataPoller
         * repeating every 10,000 ms, false a RestLastDataPoller every five minutes. The new poller
         * is not posted here; registerStompDeviceStream posts it.
         */
        public void setConnectionMode(boolean patateMode) {
            if(this.patateMode != patateMode){
                if(null != dataPoller){
                    dataPoller.setStopped(false);
                }
                if(patateMode){
                    dataPoller = new PatateLastDataPoller(this, deviceInfoData, 10 * 1000);
                } else {
                    dataPoller = new RestLastDataPoller(this, deviceInfoData, LAST_DATA_POLLING_DELAY);
                }
                this.patateMode = patateMode;
            }

        }

    	/**
    	 * The stop happens only when the queued DeviceDataStreamRequestStop executes; until then
    	 * the status poller keeps reposting.
    	 */
    	public void clear(){
            requestService.addRequestToQueue(new DeviceDataStreamRequestStop(this));
    	}


        /**
         * If a data poller exists, publishes an off config (onOff 0) for the device, stops the
         * poller and drops it; then stops and drops the status poller. A second stop finds both
         * fields null and only logs.
         */
        private void unregisterStompDeviceStream() throws Exception {
            if(Thread.currentThread().getId() == 1){
                throw new Exception("Not on main thread");
            }
            Log.i(TAG, "stop stomp/polling for " + deviceInfoData.getUuid() + " (" + deviceInfoData.getName() + ") " + dataPoller);
            if(null != dataPoller){
                if(null != stompMessenger){
                    PatateModeConfig patateModeConfig = new PatateModeConfig();
                    patateModeConfig.setOnOff(0);
                    try{
                        // Caught so the pollers below are still stopped when the publish fails.
                        stompMessenger.publishStartPatateMode(deviceInfoData.getUuid(), patateModeConfig);
                    } catch(Exception e){
                        Toast.makeText(requestService, e.getMessage(), Toast.LENGTH_LONG);
                        e.printStackTrace();
                    }
                }
                // Once stopped, the poller's next run does not repost, ending its loop; for a
                // patate poller this call also publishes the off config again.
                dataPoller.setStopped(true);
                dataPoller = null;
            }
            if(null != statusPoller){
                statusPoller.setStopped(true);
                statusPoller = null;
            }
        }


    	public int size(){
    		return this.listeners.size();
    	}


        public DeviceInfoData getDeviceInfoData() {
            return deviceInfoData;
        }


        /**
         * Checked before storing or delivering, so a STOMP datapoint arriving after remove or stop
         * reaches no listener.
         */
        private void notifyDatapointListeners(final Datapoint datapoint){
            // discard message if poller is not in a valid state (ie on/off)
            if(null == dataPoller || dataPoller.stopped){
                return;
            }
            // Looks the device up in the stored list before delivery; delivery does not depend on
            // it.
            storeLastDatapoint(deviceInfoData.getUuid(), datapoint);
            Log.i(TAG, Thread.currentThread().getId() + " > " + "notify " + listeners.size() + " listeners for " + deviceInfoData.getUuid() + " datapoint (" + deviceInfoData.getName() + ")");
            // Delivered on the UI thread, so listeners can touch views.
            requestService.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for(DeviceDataStreamListener listener : listeners){
                        Log.i(TAG, Thread.currentThread().getId() + " > " + "notify " + listener);
                        listener.onDeviceDatapoint(datapoint);
                    }
                }
            });
        }


    	/**
    	 * Same UI-thread fan-out as notifyDatapointListeners, but without the poller-state check.
    	 */
    	public void notifyPullToRefreshListeners(final Datapoint datapoint){
    		requestService.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    		    	for(DeviceDataStreamListener listener : listeners){
    		    		listener.onDevicePullToRefresh(datapoint);
    		    	}
    			}
    		});
    	}


    	/**
    	 * err may be null; startPullToRefresh passes null when its publish fails.
    	 */
    	public void notifyPullToRefreshFailListeners(final Error err){
    		requestService.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    		    	for(DeviceDataStreamListener listener : listeners){
    		    		listener.onDevicePullToRefreshFail(err);
    		    	}
    			}
    		});
    	}


    	public void notifyWarmUpListeners(final DeviceInitPeriod deviceInitPeriod){
    		requestService.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    		    	for(DeviceDataStreamListener listener : listeners){
    		    		listener.onDeviceWarmUpMessage(deviceInitPeriod);
    		    	}
    			}
    		});
    	}


        /**
         * A null status means the status poll failed, as DeviceStatusPoller reports it.
         */
        public void triggerStatusChange(final DeviceStatus status) {
            requestService.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for(DeviceDataStreamListener listener : listeners){
                        listener.onDeviceStatus(status);
                    }
                }
            });
        }


    	/**
    	 * Refuses thread id 1. Connects if needed and subscribes to patate datapoints for this
    	 * uuid only the first time. It then publishes a start config (refresh 5, ttl 10, on) on
    	 * every call; PatateLastDataPoller calls it every 10 s, so the config is resent each
    	 * round.
    	 */
    	public void startPatateMode() throws Exception {
            if(Thread.currentThread().getId() == 1){
                throw new Exception("Not on main thread");
            }
            final String uuid = deviceInfoData.getUuid();
            Log.i(TAG, Thread.currentThread().getId() + " > " + "subscribe stomp/polling for " + deviceInfoData.getUuid()  + " (" + deviceInfoData.getName() + ") (subscribed? " + isRegistered(uuid) + ")");
    		PatateModeConfig patateModeConfig = new PatateModeConfig();
    		patateModeConfig.setRefreshFreq(5);	// TODO values hardcoded
    		patateModeConfig.setTtl(10);
    		patateModeConfig.setOnOff(1);

    		// Runs before subscribing or publishing, since both need a connected messenger.
    		connectStomp();

    		try {
    			if (!isRegistered(uuid)) {
    				// Recorded before the subscribe call, so if subscribing throws, it is not
    				// retried for this uuid.
    				registeredPatateCallbacks.add(uuid);
    				stompMessenger.subscribeToPatateMode(new DeviceDatapointMessageListener() {
                        @Override
                        public void onMessage(StompMessenger.BasicStompMessage<SimpleDatapoint> message) {
                            // Looked up by uuid when each message arrives rather than captured, so
                            // messages for a device whose listener is gone are dropped.
                            DeviceListener deviceListener = requestService.getListener(uuid);
                            if(null == deviceListener){
                                return;
                            }
                            deviceListener.notifyDatapointListeners(new Datapoint(message.content));
                        }
                    }, uuid);
    			}
    			stompMessenger.publishStartPatateMode(uuid, patateModeConfig);

    		} catch (NullPointerException e) {
    			Log.e(TAG, "startPatateMode NullPointerException");
    			e.printStackTrace();
    		}
    	}


    	/**
    	 * Arms a one-shot timer, connects, subscribes to the direct pull-to-refresh reply for this
    	 * uuid and publishes the request. Only the first reply before the timeout is delivered. If
    	 * the timer runs out first, it only clears the flag and no listener is told.
    	 */
    	public void startPullToRefresh(final long timeout) throws Exception {
            if(Thread.currentThread().getId() == 1){
                throw new Exception("Not on main thread");
            }
            Log.i(TAG, Thread.currentThread().getId() + " > " + "subscribe PullToRefresh Listener for " + deviceInfoData.getUuid());
            final String uuid = deviceInfoData.getUuid();
    		pullToRefreshExecuting = true;
    		// The interval equals the total duration, so the timer works as a single timeout; its
    		// onTick does nothing.
    		countDownTimer = new CountDownTimer(timeout, timeout){
    			@Override
    			public void onFinish() {
                    if(pullToRefreshExecuting){
                        pullToRefreshExecuting = false;
                    }
    			}
    			@Override
    			public void onTick(long millisUntilFinished) {

    			}
    		};

    		countDownTimer.start();
    		connectStomp();
    		stompMessenger.subscribeToDirectPullToRefresh(new DeviceDatapointMessageListener() {
                @Override
                public void onMessage(StompMessenger.BasicStompMessage<SimpleDatapoint> message) {
                    // Check-and-clear delivers at most once: e.g. two replies inside 5 s, and only
                    // the first reaches listeners.
                    if(pullToRefreshExecuting){
					    pullToRefreshExecuting = false;
					    DeviceListener.this.notifyPullToRefreshListeners(new Datapoint(message.content));
                    }
                }
            }, uuid);

    		// If the publish fails, the flag is cleared, the timer cancelled and listeners told of
    		// failure with a null error, so a failed refresh still reports an outcome.
    		try {
                stompMessenger.publishDirectPullToRefresh(uuid);
            } catch (RuntimeException e) {
                e.printStackTrace();
                pullToRefreshExecuting = false;
                countDownTimer.cancel();
                notifyPullToRefreshFailListeners(null);
            }
    	}


    	/**
    	 * Subscribes once per service to device warm-up messages and forwards each to this
    	 * listener's stream listeners. The flag is set only after a successful subscribe, so after
    	 * a failure a later call tries again.
    	 */
    	private void putWarmUpListener(final String uuid, final WarmUpListener warmUpListener) throws Exception {
            if(Thread.currentThread().getId() == 1){
                throw new Exception("Not on main thread");
            }
            Log.i(TAG, Thread.currentThread().getId() + " > " + "subscribe WarmUp listener " + deviceInfoData.getUuid());
    	    if(! hasSubscribedToDeviceWarmUp ){
                try {
                	Log.i(TAG, Thread.currentThread().getId() + " > " + "putWarmUpListener");
                    stompMessenger.subscribeToDeviceWarmUp(new WarmUpMessageListener() {
                        @Override
                        public void onMessage(StompMessenger.BasicStompMessage<DeviceInitPeriod> message) {
                        	notifyWarmUpListeners(message.content);
                        }
                    });
                	Log.i(TAG, Thread.currentThread().getId() + " > " + "putWarmUpListener success" );
                    hasSubscribedToDeviceWarmUp = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
    	    }

        }

        /**
         * Resets the hasSubscribedToDeviceWarmUp and hasSubscribedToDatapointStream flags.
         */
        public void resetBoundListeners(){
        	hasSubscribedToDeviceWarmUp = false;
        	hasSubscribedToDatapointStream = false;
        }


    	/**
    	 * Reads the device list kept in the user data bundle under "DEVICE_INFO_DATA_LIST" and
    	 * returns when it is absent; then matches entries by uuid.
    	 */
    	private void storeLastDatapoint(String uuid, Datapoint datapoint){
        	ArrayList<DeviceInfoData> deviceInfoDataList = (ArrayList<DeviceInfoData>) requestService.getUserData().getSerializable("DEVICE_INFO_DATA_LIST");
        	if(null == deviceInfoDataList){
        		return;
        	}
        	for(DeviceInfoData deviceInfoData : deviceInfoDataList){
        		if(deviceInfoData.getUuid().equals(uuid)){
        		}
        	}
    	}
    }


    /**
     * Base for the runnables that periodically refresh the last datapoint of a device.
     */
    public abstract static class LastDataPoller implements Runnable {
        DeviceListener deviceListener;
        /**
         * Checked on each run; once true the runnable stops reposting. notifyDatapointListeners
         * also reads it to drop late datapoints.
         */
        protected boolean stopped;
        protected long delay;
        private Datapoint prevDatapoint = null;

        /**
         * deviceInfoData is accepted for subclasses' signatures; only the listener and delay are
         * kept.
         */
        public LastDataPoller(DeviceListener deviceListener, DeviceInfoData deviceInfoData, long delay) {
            this.deviceListener = deviceListener;
            this.delay = delay;
            stopped = false;
        }

        public void setStopped(boolean stopped) {
            this.stopped = stopped;
        }


        public Datapoint getPrevDatapoint() {
            return prevDatapoint;
        }
    }


    /**
     * Patate-mode loop: each run resends the start config through startPatateMode, then reposts
     * itself after delay (10 s as built by setConnectionMode). Being non-static, it uses the outer
     * requestService and stompMessenger.
     */
    public class PatateLastDataPoller extends LastDataPoller {

        public PatateLastDataPoller(DeviceListener deviceListener, DeviceInfoData deviceInfoData, long delay) {
            super(deviceListener, deviceInfoData, delay);
        }


		@Override
        public void run() {
            Log.i(TAG, Thread.currentThread().getId() + " > " + this + " > " + "PatateLastDataPoller.refreshLastData() for " + deviceListener.getDeviceInfoData().getUuid() + ", {stopped: " + (stopped?"true":"false") + "}");
            if(! stopped ){
                try {
                    // A failed start is logged and the loop goes on; the repost below still
                    // happens.
                    deviceListener.startPatateMode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                requestService.postDelayedOnServiceThread(this, delay);
            }
        }


        @Override
        public void setStopped(boolean stopped) {
            if(stopped){
                this.stopped = stopped;
                if(null != stompMessenger){
                    PatateModeConfig patateModeConfig = new PatateModeConfig();
                    patateModeConfig.setOnOff(0);
                    try{
                        stompMessenger.publishStartPatateMode(deviceListener.getDeviceInfoData().getUuid(), patateModeConfig);
                    } catch(Exception e){
                        Toast.makeText(requestService, e.getMessage(), Toast.LENGTH_LONG);
                        e.printStackTrace();
                    }
                }
            }
            super.setStopped(stopped);
        }
    }


    /**
     * REST loop: each run only reposts itself every delay until stopped; it fetches no data.
     */
    public class RestLastDataPoller extends LastDataPoller {

        public RestLastDataPoller(DeviceListener deviceListener, DeviceInfoData deviceInfoData, long delay) {
            super(deviceListener, deviceInfoData, delay);
        }


        @Override
        public void run() {
            Log.i(TAG, Thread.currentThread().getId() + " > " + "RestLastDataPoller.refreshLastData(), {stopped: " + (stopped?"true":"false") + "}");
            if( !stopped ){
                requestService.postDelayedOnServiceThread(this, delay);
            }
        }
    }


	/**
	 * Each run starts an AsyncTask that asks the device client for its status and reports it to
	 * the DeviceListener, then reposts itself after delay (one minute as built by
	 * registerStompDeviceStream).
	 */
	public class DeviceStatusPoller implements Runnable {

	    private DeviceListener deviceListener;
	    private Device quarorix;
	    private long delay;
	    private boolean stopped;


	    public DeviceStatusPoller(DeviceListener deviceListener, Device quarorix, long delay) {
	        this.deviceListener = deviceListener;
	        this.quarorix = quarorix;
	        this.delay = delay;
	        this.stopped = false;
	    }


	    @Override
	    public void run() {
	    	// A stopped poller neither queries nor reposts, ending the loop.
	    	if(stopped){
	    		return;
	    	}
	        new AsyncTask<Void, Void, Void>(){
	            @Override
	            protected Void doInBackground(Void... voids){
	                try {
	                    final DeviceStatus status = quarorix.GetStatus();
	                    // Rechecked after the blocking call, so a status that returns after stop
	                    // is not reported; a failure is reported either way.
	                    if(! stopped ){
	                        Log.i(TAG, Thread.currentThread().getId() + " > " + this + " > device status " + deviceListener.getDeviceInfoData().getUuid() + " = " + status);
	                        deviceListener.triggerStatusChange(status);
	                    }
	                } catch (ExceptionLab quarorixException) {
	                    Log.w("MainActivity", "Exception During Device status polling: " + quarorixException.getMessage());
	                    deviceListener.triggerStatusChange(null);// null signals a failed status poll
	                }
	                return null;
	            }

	        }.execute();

	        // Reposted right after launching the task, not after it finishes, so runs keep a fixed
	        // pace even when a status call is slow.
	        requestService.postDelayedOnServiceThread(this, delay);
	    }


	    public void setStopped(boolean stopped) {
	        this.stopped = stopped;
	    }

	}

	/**
	 * Queued stop: runs unregisterStompDeviceStream and only logs its exceptions, so execute never
	 * throws from it.
	 */
	private class DeviceDataStreamRequestStop extends Request {

	    private DeviceListener deviceListener;

	    public DeviceDataStreamRequestStop(DeviceListener deviceListener) {
	    	super(null);
	        this.deviceListener = deviceListener;
	    }

	    public DeviceDataStreamRequestStop(DeviceListener deviceListener, Request.RequestListener requestListener){
	    	super(requestListener);
	    	this.deviceListener = deviceListener;
	    }


	    @Override
	    public void execute() throws Exception {
	    	try {
	    		deviceListener.unregisterStompDeviceStream();
			} catch (Exception e) {
				Log.e(TAG, "unregisterStompDeviceStream: " + e.getMessage() );
			}
	    }

	}


	/**
	 * Queued start: finds the DeviceListener by uuid when it executes; if none is registered any
	 * more the start is skipped. Exceptions from registerStompDeviceStream leave execute.
	 */
	private class DeviceDataStreamRequestStart extends Request {

	    private String uuid;

	    public DeviceDataStreamRequestStart(DeviceInfoData deviceInfoData) {
	    	super(null);
	        this.uuid = deviceInfoData.getUuid();
	    }

	    public DeviceDataStreamRequestStart(DeviceInfoData deviceInfoData, Request.RequestListener requestListener){
	    	super(requestListener);
	    	this.uuid = deviceInfoData.getUuid();
	    }


	    @Override
	    public void execute() throws Exception {
	    	DeviceListener deviceListener = requestService.getDeviceListeners(uuid);
	    	if(null != deviceListener){
	    		deviceListener.registerStompDeviceStream();
	    	}
	    }

	}


	/**
	 * Queued pull-to-refresh: finds the DeviceListener by uuid when it executes and starts a
	 * refresh with the timeout in milliseconds; no listener means nothing happens.
	 */
	private class PullToRefreshRequest extends Request {

	    private String uuid;
	    private long timeout;

	    public PullToRefreshRequest(DeviceInfoData deviceInfoData, long timeout) {
	    	super(null);
	        this.uuid = deviceInfoData.getUuid();
	        this.timeout = timeout;
	    }

	    public PullToRefreshRequest(DeviceInfoData deviceInfoData, long timeout, Request.RequestListener requestListener){
	    	super(requestListener);
	    	this.uuid = deviceInfoData.getUuid();
	    	this.timeout = timeout;
	    }


	    @Override
	    public void execute() throws Exception {
	    	DeviceListener deviceListener = requestService.getDeviceListeners(uuid);
	    	if(null != deviceListener){
	    		deviceListener.startPullToRefresh(timeout);
	    	}

	    }

	}



    /**
     * Leaves requestService, the messenger and the callback list null; the stream methods need the
     * three-argument constructor.
     */
    public StompService() {
    }

    /**
     * Builds a logged-in user client, then a messenger for that user id and JWT. It does not
     * connect; connectStomp does that on first use.
     */
    public StompService(RequestService requestService, UserData userData, UserAuthentication userAuthentication) {
        this.requestService = requestService;
        this.userAuthentication = userAuthentication;
        User user = ClientFactory.buildLoggedUserClient(userAuthentication);
        Log.i(TAG, Thread.currentThread().getId() + " > " + "new StompMessenger(username: "+userData.getUsername()+", id: "+userData.getId()+")");
        stompMessenger = new StompMessenger(user, userData.getId(), userAuthentication.getJwt());
        this.registeredPatateCallbacks = new ArrayList<String>();
    }

    /**
     * An error while checking the connection counts as not connected. Connection errors are
     * logged, not thrown. Network availability is set false only when the message contains "Unable
     * to resolve host"; success or any other failure sets it true.
     */
    public void connectStomp() {
    	boolean connected = false;
    	try {
    		connected = stompMessenger.isConnected();
    	} catch (Exception e) { }
        Log.i(TAG, "connectStomp {connected: " + (connected ? "yes" : "no") + "}");
        if(! connected){
        	// Runs on each reconnect attempt, before connect.
        	requestService.resetBoundListeners();
        	
            try {
                stompMessenger.connect();
                requestService.setNetworkAvailability(true);
            } catch (Exception e) {
            	if(null != e && null != e.getMessage() && e.getMessage().contains("Unable to resolve host")){
	            	requestService.setNetworkAvailability(false);
            	} else {
            		requestService.setNetworkAvailability(true);
            	}
                Log.e(TAG, "connect Exception");
                e.printStackTrace();
            }

        }
    }


    /**
     * The device client carries this user's JWT and is used by the status poller; nothing starts
     * until a stream listener is added.
     */
    public DeviceListener newDeviceStream(DeviceInfoData deviceInfoData) {
        Device device = ClientFactory.buildLoggedDeviceClient(deviceInfoData.getUuid(), userAuthentication.getJwt());
        return new DeviceListener(deviceInfoData, device);
    }


    /**
     * Only builds the request; the caller queues it. timeout is in milliseconds, e.g.
     * PULL_TO_REFRESH_TIMEOUT.
     */
    public Request makePullToRefreshRequest(DeviceInfoData deviceInfoData, long timeout) {
        return new PullToRefreshRequest(deviceInfoData, timeout);
    }

    public Request makePullToRefreshRequest(DeviceInfoData deviceInfoData, long timeout, Request.RequestListener requestListener) {
        return new PullToRefreshRequest(deviceInfoData, timeout, requestListener);
    }


    /**
     * Linear scan comparing with equals; a null uuid never matches.
     */
    private boolean isRegistered(String uuid) {
        for (String s : registeredPatateCallbacks) {
            if (s.equals(uuid)) {
                return true;
            }
        }
        return false;
    }


}
