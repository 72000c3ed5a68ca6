/*
 * A bound Android service that runs network requests one at a time on a background HandlerThread
 * and reports results to UI listeners on the main thread. Requests wait in a list queue.
 * executeNextRequest takes the head, subject to an authentication gate, and hands it to
 * ServiceHandler. ServiceHandler runs it and then calls executeNextRequest again, which keeps the
 * queue draining. The session lives in the userData Bundle, is saved as Gson JSON in preferences,
 * and is restored at creation so the app can skip a login. A successful login rebuilds the STOMP
 * service, loads device info into mDevices and notifies listeners. Live device streams are shared
 * per device UUID in mDeviceListeners.
 */
package com.dradevio.quarorix.connection;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.dradevio.quarorix.connection.requests.quarorix.AddQuarorixRequest;
import com.dradevio.quarorix.connection.requests.quarorix.LoadHomeTaskRequest;
import com.dradevio.quarorix.connection.requests.user.AuthenticationRequest;
import com.dradevio.quarorix.connection.requests.user.CreateAccountRequest;
import com.dradevio.quarorix.connection.requests.user.ForgottenPasswordRequest;
import com.dradevio.quarorix.fcm.AddFirebaseDeviceRequest;
import com.dradevio.quarorix.fcm.RemovePushDeviceRequest;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.helpers.TemperatureUnit;
import com.dradevio.quarorix.main.StompService;
import com.dradevio.quarorix.main.StompService.DeviceListener;
import com.dradevio.quarorix.model.Datapoint;
import com.dradevio.quarorix.model.User;
import com.dradevio.quarorix.model.UserAuthentication;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.google.gson.Gson;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestService extends Service {
    private static final String TAG = RequestService.class.getSimpleName();
    private static final long PING_DELAY = 1000 * 60;
    /**
     * Interval in milliseconds handed to TestNetworkConnectionStream: 1000 * 15 = 15000 ms, i.e.
     * 15 seconds.
     */
    private static final long NETWORK_CHECK_INTERVAL = 1000 * 15;

    /**
     * Static tri-state: null until the first setNetworkAvailability call.
     * sendConnectionStateIfDetected treats null as connected.
     */
    public static Boolean isNetworkAvailable;
    /**
     * Static tri-state: null until authentication is first decided. Every check in this class
     * treats null the same as false.
     */
    public static Boolean isAuthenticated;
    private StompService stompService;
    /**
     * Listeners that receive state callbacks. Most broadcasts reach them through posts to the
     * main-thread handler.
     */
    private ArrayList<RequestServiceListener> mListeners;

    /**
     * One shared DeviceListener per device UUID. It is created lazily in registerDeviceDataStream
     * and dropped when its last listener unregisters.
     */
    private HashMap<String, DeviceListener> mDeviceListeners = new HashMap<>();

    /**
     * Pending requests, with index 0 as the next to dispatch. Logins and retried requests are
     * inserted at the head.
     */
    private ArrayList<Request> mRequestQueue;
    private LocalBinder mBinder;
    private ServiceHandler mServiceHandler;
    private Handler mUIThreadHandler;
    /**
     * Session state under the keys USER_AUTH, USER_ATTRIBUTES, USER_DATA, DEVICE_INFO_DATA_LIST
     * and STOMP_INFO. saveUserData and loadUserData mirror it to the JSON_SESSION preference.
     */
    private Bundle userData = new Bundle();
    /**
     * Lets a missing device list trigger only one automatic re-authentication. It stays false
     * until a device-load callback sets it back to true. It also decides whether load failures are
     * reported to listeners.
     */
    private boolean firstTimeRetrievingFoobots = true;


    /**
     * Background thread whose looper drives ServiceHandler. All queued requests execute on it.
     */
    private HandlerThread thread;
    /**
     * Compares map values by identity. It returns the given listener only when that exact instance
     * is registered for some device, and null otherwise.
     */
    public DeviceListener getListener(DeviceListener listener) {
        for (Map.Entry<String, DeviceListener> entry : mDeviceListeners.entrySet()) {
            if (entry.getValue()==listener) {
                return entry.getValue();
            }
        }
        return null;
    }
    public DeviceListener getListener(String deviceUuid) {
        return mDeviceListeners.get(deviceUuid);
    }

    @Override
    public void onCreate() {
        Log.e(TAG,Thread.currentThread().getId()+" > Creating Service");

        if (thread==null) {
            thread = new HandlerThread("ServiceStartsArguments", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
        }
        Log.w(TAG,"Created thread "+thread.getId()+" from thread "+Thread.currentThread().getId());

        // HandlerThread.getLooper() waits until the started thread has prepared its looper, so
        // this must follow thread.start().
        mServiceHandler = new ServiceHandler(thread.getLooper());
        mBinder = new LocalBinder(this);
        // A no-argument Handler binds to the calling thread's looper. onCreate runs on the main
        // thread, so this becomes the UI handler used by runOnUiThread.
        mUIThreadHandler = new Handler();
        mListeners = new ArrayList<>();
        mRequestQueue = new ArrayList<>();

        // get user credentials
        String password = Preferences.getPreference(this, "PASSWORD");
        // With no stored password there is no session worth restoring, so a login is queued at
        // once.
        if (password == null || password.isEmpty()) {
            authenticateUser();
        } else {
            // Tries to restore the session from saved JSON. If USER_DATA is still absent
            // afterwards, the restore failed and a fresh login is queued instead.
            loadUserData();
            if (getUserData().getSerializable("USER_DATA")==null) {
                authenticateUser();
            } else {
                Log.i(TAG,"session reloaded from JSON");
                // Sets the flag directly instead of calling setAuthenticationState, so no listener
                // callbacks fire here. Listeners added later learn the state through
                // startListening.
                isAuthenticated = true;
                initStompConnection();
                pushRequestLoadQuarorixInfo();
            }

        }
        // Runs on both the fresh-login path and the restored-session path.
        testNetworkConnection();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, Thread.currentThread().getId() + " > RequestService done");
        postOnServiceThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }



    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, Thread.currentThread().getId() + " > bound to " + intent);
        // Every client gets the same LocalBinder, which holds this service only through a weak
        // reference.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, Thread.currentThread().getId() + " > unbound from " + intent);
        return super.onUnbind(intent);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, Thread.currentThread().getId() + " > Starting request service");
        // START_REDELIVER_INTENT asks the system to restart the service after its process is
        // killed and to redeliver the last intent.
        return START_REDELIVER_INTENT;
    }

    /**
     * Adds listener to the shared stream for the device, creating the stream through stompService
     * on first use. stompService must therefore already exist, which means initStompConnection has
     * run. If a container for the device is cached, the age of its newest datapoint is logged;
     * nothing is delivered to the listener here.
     */
    public void registerDeviceDataStream(DeviceInfoData deviceInfoData, DeviceDataStreamListener listener) {
        Log.i(TAG, Thread.currentThread().getId() + " > registerDeviceDataStream(" + deviceInfoData.getUuid() + ", " + listener+")" );

        DeviceListener deviceListener;
        String deviceUuid = deviceInfoData.getUuid();
        deviceListener = mDeviceListeners.get(deviceUuid);
        if (deviceListener == null) {
            deviceListener = stompService.newDeviceStream(deviceInfoData);
            mDeviceListeners.put(deviceUuid, deviceListener);
        }

        deviceListener.add(listener);

        DeviceContainer deviceContainer = mDevices.get(deviceUuid);
        if (deviceContainer == null) {
            // The load is posted to the service thread, so this second lookup normally still finds
            // nothing. The container reaches listeners later through onQuarorixInfo.
            pushRequestLoadQuarorixInfo();
            deviceContainer = mDevices.get(deviceUuid);
        }
        if (deviceContainer!=null) {
            // The last row of the strip is the newest datapoint. It is used only for the log line
            // below.
            List<List<Number>> dataPoints = deviceContainer.lastDatapointStrip.getDatapoints();
            Log.i(TAG, Thread.currentThread().getId() + " > registerDeviceDataStream() and with already have datapoints " + dataPoints);
            if (dataPoints.size()>0) {
                Datapoint lastDatapoint = new Datapoint(deviceContainer.lastDatapointStrip, dataPoints.get(dataPoints.size()-1));
                Log.i(TAG, Thread.currentThread().getId() + " > registerDeviceDataStream() datapoint "+(Math.round(System.currentTimeMillis()-lastDatapoint.getTime().getTimeInMillis())/100)+" s ago");
            }
        }
    }
    /**
     * Forwards the connection flag to every active device stream.
     */
    public void setConnectionMode(boolean connected) {
        for (Map.Entry<String, DeviceListener> entry : mDeviceListeners.entrySet()) {
            DeviceListener deviceListener = entry.getValue();
            deviceListener.setConnectionMode(connected);
        }
    }
    /**
     * When the device's DeviceListener reports zero listeners after removal, its entry is dropped,
     * so the next registration builds a fresh stream through stompService. An unknown UUID or an
     * unregistered listener changes nothing.
     */
    public void unregisterDeviceDataStream(DeviceInfoData deviceInfoData, DeviceDataStreamListener listener) {
        Log.i(TAG, Thread.currentThread().getId() + " > unregisterDeviceDataStream(" + deviceInfoData.getUuid() + ", " + listener + ")");
        String deviceUuid = deviceInfoData.getUuid();

        DeviceListener deviceListener = mDeviceListeners.get(deviceUuid);
        if (deviceListener!=null) {
            Log.i(TAG, Thread.currentThread().getId() + " > unregisterDeviceDataStream(" + deviceInfoData.getUuid() + ", " + listener + "), remove activity listener ");
            deviceListener.remove(listener);

            if (mDeviceListeners.get(deviceUuid).size() == 0) {
                Log.i(TAG, Thread.currentThread().getId() + " > unregisterDeviceDataStream(" + deviceInfoData.getUuid() + ", " + listener + "), last listener removed, unset stomp");
                mDeviceListeners.remove(deviceUuid);
            }
        }
    }
    /**
     * Calls resetBoundListeners on every active device stream.
     */
    public void resetBoundListeners() {
        for (Map.Entry<String, DeviceListener> entry : mDeviceListeners.entrySet()) {
            DeviceListener deviceListener = entry.getValue();
            deviceListener.resetBoundListeners();
        }
    }

    public DeviceListener getDeviceListeners(String uuid) {
        return mDeviceListeners.get(uuid);
    }

    /**
     * Needs USER_AUTH and USER_DATA in the bundle first. The local userData shadows the field,
     * which is why the bundle is read through this.userData. Each call replaces stompService.
     * Entries already in mDeviceListeners are not recreated here.
     */
    public void initStompConnection() {
        UserAuthentication auth = ((UserAuthentication) userData.getSerializable("USER_AUTH"));
        UserData userData = ((UserData) this.userData.getSerializable("USER_DATA"));
        stompService = new StompService(this, userData, auth);
    }

    public void pullToRefresh(DeviceInfoData device) {
        pullToRefresh(device, StompService.PULL_TO_REFRESH_TIMEOUT);
    }
    public void pullToRefresh(DeviceInfoData device, long millisToWait) {
        // The request built by stompService goes to the tail, so it runs after everything already
        // queued.
        addRequestToQueue(stompService.makePullToRefreshRequest(device, millisToWait));
    }

    public void addRequestToQueue(Request request) {
        addRequestToQueue(request, true);
    }

    /**
     * * Add a request to the queue. By default, we execute the next request if we added one in an empty list
     * @param request
     * @param launchIfEmpty
     */
    public synchronized void addRequestToQueue(Request request, boolean launchIfEmpty) {
        // Appending does not reorder the queue; index 0 stays the next to dispatch.
        mRequestQueue.add(request);
        Log.e(TAG, "request : " + request);
        // Dispatch happens only when this is the sole entry. Otherwise the running request's
        // completion in ServiceHandler calls executeNextRequest and picks it up. With
        // launchIfEmpty false, the request waits for such a completion.
        if (launchIfEmpty && mRequestQueue.size() == 1) {
            executeNextRequest();
        }
    }
    public void addRequestToQueueTop(Request request) {
        addRequestToQueueTop(request, true);
    }

    /**
     * * Add a request to the top of the queue. By default, we execute the request if he is the first in queue, or if we are not authenticated and this is the first request at top of queue for an authentication or adding quarorix
     * @param request
     * @param launchIfEmpty
     */
    public synchronized void addRequestToQueueTop(Request request, boolean launchIfEmpty) {
        mRequestQueue.add(0, request);
        // A queue stalled by the authentication gate has no running request left to trigger the
        // next dispatch. For example, while unauthenticated with [LoadHomeTaskRequest] queued,
        // adding an AuthenticationRequest gives size 2 but still dispatches it at once. Other
        // requests added to the top only start immediately when the queue was empty.
        if (launchIfEmpty && (mRequestQueue.size() == 1 || (isAuthenticated == null || !isAuthenticated) && (request instanceof AuthenticationRequest || request instanceof AddQuarorixRequest) )) {
            executeNextRequest();
        }
    }

    public void startListening(@NonNull RequestServiceListener listener) {
        startListening(listener, true);
    }

    /**
     * Replays the current network, authentication and device state to the newcomer before adding
     * it, so it does not wait for the next change. With callbackIfData false, it only hears future
     * broadcasts.
     */
    public void startListening(@NonNull RequestServiceListener listener, boolean callbackIfData) {
        Log.i(TAG, Thread.currentThread().getId() + " > startListening(" + listener + ") (" + mListeners.size() + ")");
        if (callbackIfData) {
            sendConnectionStateIfDetected(listener);
            sendAuthenticatedDataIfLoaded(listener);
            sendQuarorixErrorIfNoQuarorix(listener);
        }
        mListeners.add(listener);
    }

    private void sendQuarorixErrorIfNoQuarorix(@NonNull RequestServiceListener listener) {
        // A null or empty device list produces onQuarorixError(null). The null argument means no
        // specific device, unlike the UUID passed on load failures.
        List<DeviceInfoData> devices = (List<DeviceInfoData>) userData.getSerializable("DEVICE_INFO_DATA_LIST");
        if (devices==null || devices.isEmpty()) {
            listener.onQuarorixError(null);
        }
    }

    private void sendConnectionStateIfDetected(@NonNull RequestServiceListener listener) {
        // Only an explicit false counts as lost; a null state is reported as connection back.
        if (isNetworkAvailable != null && !isNetworkAvailable) {
            listener.onNetworkConnectionLost();
        } else {
            listener.onNetworkConnectionBack();
        }
    }

    private void sendAuthenticatedDataIfLoaded(@NonNull RequestServiceListener listener) {
        if (isAuthenticated != null && isAuthenticated) {
            // The auth flag can be set while the static client is missing. In that case the client
            // is rebuilt from the stored username and password, with the username filling both of
            // the first two arguments.
            if (User.getUserClient() == null) {
                String username = Preferences.getPreference(this, "username");
                String password = Preferences.getPreference(this, "PASSWORD");
                if (username!=null && !username.isEmpty() && password != null && !password.isEmpty()) {
                    com.quarorix.liblabclient.User chronobotApiUser = ClientFactory.buildLoggedUserClient(
                            username,
                            username,
                            password);
                    if (chronobotApiUser != null) {
                        Log.i(TAG, "User.getUserClient() just rebuild with library for " + listener);
                        User.setUserClient(chronobotApiUser);
                    }
                }
            }
            // The listener is treated as authenticated only when both the client and USER_DATA
            // exist. loadUserData gets one more try before the listener is told onUnauthorized.
            if (User.getUserClient()!=null) {
                Log.i(TAG, "User.getUserClient() from static for " + listener);

                if (getUserData().getSerializable("USER_DATA") != null) {
                    isAuthenticated = true;
                    listener.onAuthenticated();
                    // A null or false userInfoTriggered both mean user info has not been delivered
                    // to this listener yet.
                    if (listener.userInfoTriggered == null || !listener.userInfoTriggered) {
                        listener.onUserInfo();
                    }
                    sendCurrentQuarorixInfoIfLoaded(listener);
                    return;
                } else {
                    Log.i(TAG, "Previous bundle empty, try to reload");
                    loadUserData();
                    if (getUserData().getSerializable("USER_DATA") != null) {
                        isAuthenticated = true;
                        listener.onAuthenticated();
                        if (listener.userInfoTriggered == null || !listener.userInfoTriggered) {
                            listener.onUserInfo();
                        }
                        sendCurrentQuarorixInfoIfLoaded(listener);
                        return;
                    } else  {
                        Log.w(TAG, "Reload failed, finally unauthorized");
                    }
                }
            }
            listener.onUnauthorized();
        } else {
            listener.onUnauthorized();
        }

    }

    private void sendCurrentQuarorixInfoIfLoaded(RequestServiceListener listener) {
        // Only the device whose UUID is stored in the active_quarorix_uuid preference is replayed.
        // A missing preference finds no container, so nothing is sent.
        String deviceUuid = getActiveQuarorixUuid();
        DeviceContainer deviceContainer = mDevices.get(deviceUuid);
        if (deviceContainer != null) {
            Log.i(TAG, "send recent quarorix info to just connected listener "+listener);
            listener.onQuarorixInfo(deviceContainer);
        }
    }

    public void stopListening(RequestServiceListener listener) {
        Log.i(TAG, Thread.currentThread().getId() + " > stopListening(" + listener + ")");
        // Removing a listener that was never added is a no-op on the ArrayList.
        mListeners.remove(listener);
    }

    /**
     * Synchronized on the service because the add methods and ServiceHandler all call it. It only
     * posts the head request to the service thread and returns; execution happens later there. If
     * the authentication gate holds the head, nothing is dispatched until another call arrives
     * after login.
     */
    private synchronized void executeNextRequest() {
        if (!mRequestQueue.isEmpty() && mRequestQueue.size() > 0) {
            // While not authenticated, only the network test, login, account creation, password
            // reset and the logout's push-token removal may leave the queue. Any other head
            // request blocks the whole queue until setAuthenticationState(true) and a later
            // dispatch.
            if ((isAuthenticated != null && isAuthenticated)
                    || mRequestQueue.get(0) instanceof TestNetworkConnectionStream
                    || mRequestQueue.get(0) instanceof AuthenticationRequest
                    || mRequestQueue.get(0) instanceof CreateAccountRequest
                    || mRequestQueue.get(0) instanceof ForgottenPasswordRequest
                    || mRequestQueue.get(0) instanceof RemovePushDeviceRequest)
                if (mRequestQueue.size() > 0) {
                    Request r = mRequestQueue.remove(0);
                    // onRemove runs on the calling thread, before the message is posted.
                    r.onRemove(this);
                    Message msg = mServiceHandler.obtainMessage();
                    msg.obj = r;
                    mServiceHandler.sendMessage(msg);
                }
        }
    }

    public void setNetworkAvailability(boolean available) {
        // Acts only on the first report or a real change. For example, null→true notifies
        // onNetworkConnectionBack, while true→true does nothing.
        if (isNetworkAvailable == null || (isNetworkAvailable != available)) {
            isNetworkAvailable = available;
            // The outer task reads isNetworkAvailable when it runs on the UI thread, not at
            // posting time. Each listener callback is then posted as its own UI task.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isNetworkAvailable) {
                        for (final RequestServiceListener listener : mListeners) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onNetworkConnectionBack();
                                }
                            });
                        }
                    } else {
                        for (final RequestServiceListener listener : mListeners) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onNetworkConnectionLost();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    public void setAuthenticationState(boolean authenticated) {
        // Same change-only rule as setNetworkAvailability. All listeners are notified inside one
        // UI-thread task. Requests already waiting in the queue are not dispatched by this call.
        if (isAuthenticated == null || (isAuthenticated != authenticated)) {
            isAuthenticated = authenticated;
            Log.e(TAG, "is Authenticated : " + isAuthenticated);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAuthenticated) {
                        for (RequestServiceListener listener : mListeners) {
                            listener.onAuthenticated();
                        }
                    } else {
                        for (RequestServiceListener listener : mListeners) {
                            listener.onUnauthorized();
                        }
                    }
                }
            });
        }
    }

    public void testNetworkConnection() {
        // The stream is constructed with this service and the 15 s interval. On success it
        // triggers a login if not yet authenticated; on failure it marks the network as
        // unavailable.
        new TestNetworkConnectionStream(this, NETWORK_CHECK_INTERVAL, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... result) {
                if (isAuthenticated == null || !isAuthenticated) {
                    authenticateUser();
                }
            }

            @Override
            public void onFailure(Object... result) {
                setNetworkAvailability(false);
            }
        });
    }

    public void authenticateUser() {
        authenticateUser(null, null, null);
    }

    public void authenticateUser(final String username, final String password, final AuthenticationRequest.Receiver listener) {
        Log.i(TAG, "add AuthenticationRequest while "+getUserData().getSerializable("USER_DATA"));
        // The request goes to the head of the queue. While unauthenticated, addRequestToQueueTop
        // dispatches it immediately even if other requests are waiting.
        addRequestToQueueTop(new AuthenticationRequest(this, username, password, new AuthenticationRequest.Receiver() {
            @Override
            public void authenticated() {
                // The order matters. The session is persisted first. initStompConnection needs the
                // bundle filled. setAuthenticationState(true) comes before the device loads and
                // the push-token request are queued, so the gate in executeNextRequest lets them
                // through once this login request completes.
                saveUserData();
                initStompConnection();
                setAuthenticationState(true);
                setNetworkAvailability(true);
                triggerUserDataLoaded();
                pushRequestLoadQuarorixInfo();
                pushSaveNotificationToken();
                if (listener != null) {
                    // The caller's screen is told on the UI thread.
                    mUIThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.authenticated();
                        }
                    });
                }
            }

            @Override
            public void failed(final Exception e) {
                setAuthenticationState(false);
                // A message containing "Unable to resolve host" is taken as no network. Any other
                // failure means the server was reached, so the network is marked available and
                // only the login failed.
                if (e != null && e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                    setNetworkAvailability(false);
                } else {
                    setNetworkAvailability(true);
                    Log.e(TAG, Thread.currentThread().getId() + " > Authentication failure");
                    if (e!=null) {
                        Log.e(TAG, Thread.currentThread().getId() + " > " + e.getMessage());
                    }
                }
                if (listener != null) {
                    mUIThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.failed(e);
                        }
                    });
                }
            }
        }));
    }

    /**
     * Registers for push notifications using the telephony device id, falling back to
     * Settings.Secure.ANDROID_ID when that id is null. If getDeviceId throws SecurityException,
     * registration is skipped entirely. The NullPointerException case covers a null
     * TelephonyManager.
     */
    private void pushSaveNotificationToken() {
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            String deviceId = telephonyManager.getDeviceId();
            String deviceIdAndroid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            addRequestToQueue(new AddFirebaseDeviceRequest(deviceId == null ? deviceIdAndroid : deviceId, null));
        } catch (SecurityException e) {
            Log.w(TAG, "Skip registering for notification: "+e.getMessage());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void triggerUserDataLoaded() {
        // Called directly rather than posted, so listeners run on whichever thread the login
        // callback uses.
        for (RequestServiceListener listener : mListeners) {
            if (listener.userInfoTriggered == null || !listener.userInfoTriggered) {
                listener.onUserInfo();
            }
        }
    }

    public void runOnUiThread(Runnable action) {
        mUIThreadHandler.post(action);
    }

    public void postDelayedOnUiThread(Runnable action, long delayMilli) {
        mUIThreadHandler.postDelayed(action, delayMilli);
    }
    public void postDelayedOnServiceThread(Runnable action, long delayMilli) {
        mServiceHandler.postDelayed(action, delayMilli);
    }
    public void postOnServiceThread(Runnable action) {
        mServiceHandler.post(action);
    }

    /**
     * Queues one LoadHomeTaskRequest per cached device. With a null list, the first call triggers
     * a login and clears the flag; later null calls just return until a load callback resets it.
     * Each success stores a DeviceContainer in mDevices and broadcasts it on the UI thread.
     */
    public void pushRequestLoadQuarorixInfo() {
        final ArrayList<DeviceInfoData> devices = (ArrayList<DeviceInfoData>) userData.getSerializable("DEVICE_INFO_DATA_LIST");
        if (devices == null && firstTimeRetrievingFoobots) {
            firstTimeRetrievingFoobots = false;
            Log.i(TAG,"no active Quarorix, reauthenticate ...");
            authenticateUser();
        }
        if (devices == null) {
            return;
        }

        for (final DeviceInfoData device : devices) {
            addRequestToQueue(new LoadHomeTaskRequest(device.getUuid(), new Request.RequestListener() {
                @Override
                public void onSuccess(Object... result) {
                    Log.i(TAG, Thread.currentThread().getId() + " > received device data for " + device.getUuid());
                    // The result order must be device info, thresholds, STOMP endpoint, then the
                    // last datapoint strip. A different order fails on these casts.
                    DeviceInfoData deviceInfoData = (DeviceInfoData) result[0];
                    MapThresholds mapThresholds = (MapThresholds) result[1];
                    StompEndPointInfo stompEndPointInfo = (StompEndPointInfo) result[2];
                    DatapointStrip lastDatapointStrip = (DatapointStrip) result[3];
                    // The container is keyed by the requested UUID and replaces any earlier
                    // container for that device.
                    final DeviceContainer deviceContainer = new DeviceContainer(device.getUuid(), deviceInfoData, mapThresholds, stompEndPointInfo, lastDatapointStrip);
                    mDevices.put(device.getUuid(), deviceContainer);
                    RequestService.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, Thread.currentThread().getId() + " > call " + mListeners.size() + " listener for Quarorix info data");
                            for (RequestServiceListener listener : mListeners) {
                                Log.i(TAG, Thread.currentThread().getId() + " > call callback " + listener);
                                listener.onQuarorixInfo(deviceContainer);
                            }
                            firstTimeRetrievingFoobots = true;
                        }
                    });
                }

                @Override
                public void onFailure(Object... result) {
                    Log.i(TAG, Thread.currentThread().getId() + " > Fail to load device info data");
                    // Listeners hear about the failure only while firstTimeRetrievingFoobots is
                    // false. When it is true, the failure is only logged.
                    if (firstTimeRetrievingFoobots==false) {
                        RequestService.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (RequestServiceListener listener : mListeners) {
                                    listener.onQuarorixError(device.getUuid());
                                }
                                firstTimeRetrievingFoobots = true;
                            }
                        });
                    }
                }
            }));
        }
    }

    private String getActiveQuarorixUuid() {
        return Preferences.getPreference(this, "active_quarorix_uuid");
    }

    /**
     * Plain holder whose fields Gson maps to and from the JSON_SESSION preference.
     */
    private static class SaveObject implements Serializable{
        UserAuthentication auth;
        ArrayList<Attribute> attributes;
        UserData data;
        String activeDevice;
        ArrayList<DeviceInfoData> deviceList;
        StompEndPointInfo stompInfo;
    }

    /**
     * Returns the live bundle, not a copy, so callers' changes become part of the next
     * saveUserData.
     */
    public Bundle getUserData() {
        if (userData == null) {
            loadUserData();
            if (userData == null) {
                userData = new Bundle();
            }
        }
        return userData;
    }

    public void loadUserData() {
        // An in-memory session that already has USER_DATA is never overwritten by stored JSON.
        if (userData != null && userData.getSerializable("USER_DATA")!=null) {
            return;
        }
        Gson gson = new Gson();
        String prefs = Preferences.getPreference(this, "JSON_SESSION");
        Log.i(TAG, "loadUserData ... trying from saved session");
        if (prefs == null) {
            return;
        }
        SaveObject data = gson.fromJson(prefs, SaveObject.class);
        if (userData==null) {
            userData = new Bundle();
        }
        // Each of the five keys is overwritten from the JSON, with null for any field the JSON
        // lacks.
        if (data!=null) {
            Log.i(TAG, "loadUserData: "+(data.data!=null ? "userId: "+data.data.getId() : "user: null") +", deviceList: "+(data.deviceList!=null ? "size: "+data.deviceList.size() : "null"));
            userData.putSerializable("USER_AUTH", data.auth);
            userData.putSerializable("USER_ATTRIBUTES", data.attributes);
            userData.putSerializable("USER_DATA", data.data);
            userData.putSerializable("DEVICE_INFO_DATA_LIST", data.deviceList);
            userData.putSerializable("STOMP_INFO", data.stompInfo);
        }
    }

    public void saveUserData() {
        Gson gson = new Gson();

       // Takes a snapshot of the five bundle entries. The JSON replaces any previously saved
       // session.
       SaveObject data = new SaveObject();
       data.auth = (UserAuthentication) userData.getSerializable("USER_AUTH");

       data.attributes = (ArrayList<Attribute>) userData.getSerializable("USER_ATTRIBUTES");
       data.data = (UserData) userData.getSerializable("USER_DATA");
       data.deviceList = (ArrayList<DeviceInfoData>) userData.getSerializable("DEVICE_INFO_DATA_LIST");
       data.stompInfo = (StompEndPointInfo) userData.getSerializable("STOMP_INFO");
       String JSON = gson.toJson(data);
        Log.i(TAG, "saveUserData");
        Preferences.setPreference(this, "JSON_SESSION", JSON);
    }

    private static final String ATTRIBUTE_TEMPERATURE = "temperature";

    /**
     * Everything one successful LoadHomeTaskRequest returned for a device, bundled with its UUID.
     * The fields are public and mutable.
     */
    public static class DeviceContainer {
        public DeviceInfoData deviceInfoData;
        public String uuid;
        public MapThresholds thresholdsMap;
        public StompEndPointInfo stompInfo;
        public DatapointStrip lastDatapointStrip;

        public DeviceContainer(String uuid, DeviceInfoData deviceInfoData, MapThresholds thresholdsMap, StompEndPointInfo stompInfo, DatapointStrip lastDatapointStrip) {
            this.uuid = uuid;
            this.deviceInfoData = deviceInfoData;
            this.thresholdsMap = thresholdsMap;
            this.stompInfo = stompInfo;
            this.lastDatapointStrip = lastDatapointStrip;
        }

        @Override
        public String toString() {
            return "DeviceContainer{" +
                    "deviceInfoData=" + deviceInfoData +
                    ", uuid='" + uuid + '\'' +
                    ", thresholdsMap=" + thresholdsMap +
                    ", stompInfo=" + stompInfo +
                    ", lastDatapointStrip=" + lastDatapointStrip +
                    '}';
        }
    }
    /**
     * Filled by device-load callbacks and read by registerDeviceDataStream and
     * sendCurrentQuarorixInfoIfLoaded.
     */
    private HashMap<String, DeviceContainer> mDevices = new HashMap<>();

    /*

    user Data

     */

    public void clearSession() {
        // Clears every device stream but leaves the map entries in place. It then empties the
        // bundle and nulls the saved JSON, so a later onCreate finds no USER_DATA and logs in
        // again. isAuthenticated is not changed here.
        for (Map.Entry<String, DeviceListener> entry : mDeviceListeners.entrySet()) {
            entry.getValue().clear();
        }

        userData.clear();
        Preferences.setPreference(this, "JSON_SESSION", null);
    }

    /**
     * Only the in-memory bundle changes; the credentials reach storage on the next saveUserData.
     */
    public void updateCredentials(String username, String password) {
        UserAuthentication auth = (UserAuthentication) userData.getSerializable("USER_AUTH");
        if (auth==null) {
            auth = new UserAuthentication();
        }
        auth.setUserName(username);
        auth.setPassword(password);
        userData.putSerializable("USER_AUTH", auth);
    }
    /**
     * displayedInt is used only when the attribute is created. An existing attribute has just its
     * current value replaced. When several attributes are named temperature, the last one wins.
     * Nothing is persisted until saveUserData.
     */
    public void setTemperatureAttribute(TemperatureUnit temperatureUnit, int displayedInt) {
        ArrayList<Attribute> attributes = (ArrayList<Attribute>) userData.getSerializable("USER_ATTRIBUTES");
        if (attributes==null) {
            attributes = new ArrayList<>();
        }
        Attribute temperatureAttribute = null;
        for (Attribute attribute : attributes) {
            if (attribute.getName().equals(ATTRIBUTE_TEMPERATURE)) {
                temperatureAttribute = attribute;
            }
        }
        if (temperatureAttribute==null) {
            temperatureAttribute = new Attribute(displayedInt, ATTRIBUTE_TEMPERATURE, temperatureUnit.getName(), TemperatureUnit.getDefaultUnit().getName());
            attributes.add(temperatureAttribute);
        } else {
            temperatureAttribute.setCurrentValue(temperatureUnit.getName());
        }
        userData.putSerializable("USER_ATTRIBUTES", attributes);
    }

    public TemperatureUnit getTemperatureUnit() {
        // The first attribute named temperature decides the unit. Without one, the default unit is
        // returned.
        ArrayList<Attribute> attributes = (ArrayList<Attribute>) userData.getSerializable("USER_ATTRIBUTES");
        if (attributes==null || attributes.isEmpty()) {
            return TemperatureUnit.getDefaultUnit();
        } else {
            for (Attribute attribute : attributes) {
                if (attribute.getName().equals(ATTRIBUTE_TEMPERATURE)) {
                    return TemperatureUnit.getByName(attribute.getCurrentValue());
                }
            }
        }
        return TemperatureUnit.getDefaultUnit();
    }

    /**
     * A Binder for the activity which will call the service's method.
     */
    public final class LocalBinder extends Binder {

        /**
         * The weak reference keeps a client-held binder from pinning the service. getService can
         * return null once the service is collected.
         */
        WeakReference<RequestService> requestService;

        public LocalBinder(RequestService rs) {
            requestService = new WeakReference<>(rs);
        }

        public RequestService getService() {
            return requestService.get();
        }

    }

    /**
     * Executing requests
     */

    private final class ServiceHandler extends Handler {
        /**
         * Bound to the HandlerThread's looper, so requests execute off the main thread, one
         * message at a time.
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Request r = (Request) msg.obj;
            // A message without a request is ignored.
            if (r == null) {
                return;
            }

            try {
                //TODO pass credentials in a cleaner way
                r.setCredentials((UserAuthentication) userData.getSerializable("USER_AUTH"));
                r.execute();
            } catch (UnauthorizedException e) {
                setAuthenticationState(false);
                addRequestToQueueTop(r, false);
                authenticateUser();
                return;
            } catch (NullPointerException e) {
                e.printStackTrace();
                // The request is dropped, its message is shown as a toast, and the queue moves on.
                Toast.makeText(RequestService.this, e.getMessage(), Toast.LENGTH_LONG).show();
                executeNextRequest();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                // Any other failure drops the request. Only a message containing "Unable to
                // resolve host" marks the network as down.
                if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                    setNetworkAvailability(false);
                }
                executeNextRequest();
                return;
            }

            // A completed request proves connectivity, except the network test itself, whose
            // outcome goes to its own listener.
            if (!(r instanceof TestNetworkConnectionStream)) {
                setNetworkAvailability(true);
            }
            executeNextRequest();
        }
    }

}
