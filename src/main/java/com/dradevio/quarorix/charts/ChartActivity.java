/*
 * Shows a device's measurement history as charts, one Item per sampling step, and keeps user tags
 * in step with the server. onCreate reads the device and its latest datapoint from the intent and
 * binds RequestService. onServiceConnected starts listening and sets up pull-to-refresh;
 * onQuarorixInfo then builds the ChartPagerAdapter with the received thresholds, sizes the history
 * and opens any pending pollution notification in the tag editor. History is indexed backwards in
 * time from startTime, index 0 being newest: loadMissing fills gaps around a requested index
 * through DataTagLoader, and refreshes write the newest datapoint into index 0. Tag edits go to
 * EditTagsActivity and come back through onActivityResult, which turns the differences into add
 * and delete requests.
 */
package com.dradevio.quarorix.charts;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.charts.tags.EditTagsActivity;
import com.dradevio.quarorix.connection.DataTagLoader;
import com.dradevio.quarorix.connection.DatapointLiveLoader;
import com.dradevio.quarorix.connection.DeviceDataStreamListener;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.connection.RequestServiceListener;
import com.dradevio.quarorix.connection.requests.tags.AddTagsRequest;
import com.dradevio.quarorix.connection.requests.tags.DeleteTagsRequest;
import com.dradevio.quarorix.connection.requests.tags.LoadTagsRequest;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.helpers.TemperatureUnit;
import com.dradevio.quarorix.model.Datapoint;
import com.dradevio.quarorix.model.DeviceInfoDataHelper;
import com.dradevio.quarorix.model.Duration;
import com.dradevio.quarorix.model.DurationType;
import com.dradevio.quarorix.model.Durations;
import com.dradevio.quarorix.model.Item;
import com.dradevio.quarorix.model.MeasureType;
import com.dradevio.quarorix.model.Metrics;
import com.dradevio.quarorix.model.Sensor;
import com.dradevio.quarorix.model.Tag;
import com.dradevio.quarorix.notification.PollutionNotification;
import com.dradevio.quarorix.view.PreloadList;
import com.dradevio.quarorix.view.RelativeLayoutDangerous;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.DeviceInitPeriod;
import com.quarorix.liblabclient.domain.DeviceStatus;
import com.quarorix.liblabclient.domain.MapThresholds;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Listens to the pager for measure switches and to the period bar for duration changes; both paths
 * end in redrawing the adapter's charts from history.
 */
public class ChartActivity extends QuarorixActivity implements ChartPagerAdapter.OnMeasureChangeListener, PeriodSelectorBar.OnPeriodSelectListener {
    /**
     * Intent extra keys: initData reads the device info and datapoint, and onCreate reads the
     * measure type, each as a Serializable.
     */
    public static final String EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    public static final String EXTRA_CURRENT_DATA_POINT = "CURRENT_DATA_POINT";
    public static final String EXTRA_MEASURE_TYPE = "MEASURE_TYPE";

    public static final String NOTIF_UUID = "NOTIF_UUID";

    private static final String TAG = "ChartActivity";

    /**
     * Most untouched items findEndIndex and findStartIndex walk on each side of a requested index,
     * so one loadMissing call covers at most this many steps each way; weeks mode uses 6 instead.
     */
    public static final int PRELOAD_ITEMS = 200;
    public static final int PRELOAD_ITEMS_WEEKS_MODE = 6;

    /**
     * Timeout in milliseconds handed to RequestService.pullToRefresh; 5 * 1000 is five seconds.
     */
    private static final long PULL_TO_REFRESH_TIMEOUT = 5 * 1000;
    /**
     * Request code that onActivityResult matches to recognise the tag editor's result.
     */
    private static final int EDIT_TAGS_REQUEST = 1;

    /**
     * Current Duration and the start time of item 0. getItemIndex, getItemStartTime and
     * getStepCount all measure from startTime in steps of duration's sampling, so the two must
     * change together, as setStepSize and extendPeriod do.
     */
    private Duration duration;
    private Calendar startTime;
    /**
     * One Item per sampling step, index 0 newest and each higher index one step older; reset by
     * setStepSize and grown at the front by extendPeriod.
     */
    private PreloadList history;
    private ChartPagerAdapter pagerAdapter;
    private ChartMenu menu;
    private TextView textViewSelectedMeasure;
    private PeriodSelectorBar periodSelectorBar;
    private RelativeLayoutDangerous topNavigationPanel;
    private DurationType durationType;
    /**
     * Tag list, item and bar last handed to the editor by editTags; updateTags diffs the edited
     * result against editedTagList and flags the item and bar unsynchronized while requests are
     * pending.
     */
    private List<Tag> editedTagList;
    private Item editedItem;
    private BarItem editedItemView;
    private DeviceInfoData deviceInfoData;
    private Datapoint currentDatapoint;
    private PtrClassicFrameLayout ptrClassicFrameLayout;
    private MeasureType currentTypeOfMeasure;
    private RequestService requestService;
    /**
     * Thresholds received in onQuarorixInfo and passed to the pager adapter when initCharts runs.
     */
    private MapThresholds mapThresholds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance closes itself instead of restoring, so the rest of onCreate only
        // runs for a fresh launch carrying intent extras.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        // The launching intent must carry extras, because initData reads them without a null
        // check.
        initData();
        history = new PreloadList();

        setContentView(R.layout.activity_chart);

        MeasureType extraMeasureToSelect = (MeasureType) getIntent().getSerializableExtra(EXTRA_MEASURE_TYPE);

        // Defaults for when the intent names no measure; the override below happens before
        // initCharts, so the adapter opens on the requested measure.
        currentTypeOfMeasure = MeasureType.RAWL;
        durationType = DurationType.HOURS;

        // A tap anywhere on the main layout closes the measure menu.
        findViewById(R.id.main_relative_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.close();
            }
        });
        menu = (ChartMenu) findViewById(R.id.main_activity_menu);
        textViewSelectedMeasure = (TextView) findViewById(R.id.selectedMeasureText);
        ImageButton selectMeasureArrow = (ImageButton) findViewById(R.id.selectMeasureArrow);
        topNavigationPanel = (RelativeLayoutDangerous) findViewById(R.id.topNavigationPanel);
        periodSelectorBar = (PeriodSelectorBar) findViewById(R.id.periodChartMenu);
        // init runs before selectPeriod; this activity then hears later period changes through
        // onPeriodSelect.
        periodSelectorBar.init();
        periodSelectorBar.selectPeriod(durationType);
        periodSelectorBar.setOnPeriodSelectListener(this);

        // The measure label and its arrow both open the measure menu.
        textViewSelectedMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "click on typeof measure");
                menu.open();
            }
        });

        selectMeasureArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "click on typeof measure");
                menu.open();
            }
        });

        if (extraMeasureToSelect != null) {
            currentTypeOfMeasure = extraMeasureToSelect;
        }

        // Charts are not built here; they wait until the bound service reports device info through
        // onQuarorixInfo.
        bindService(new Intent(this, RequestService.class), mRequestServiceConnection, BIND_AUTO_CREATE);

        findViewById(R.id.displayHelpPopup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent goToChartInfoActivityIntent = new Intent(ChartActivity.this, ChartInfoActivity.class);
                startActivity(goToChartInfoActivityIntent);
            }
        });

        // The back button closes with the same slide-down transition as onBackPressed.
        findViewById(R.id.navBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                ChartActivity.this.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
            }
        });
    }

    /**
     * Reads the device and the datapoint shown on opening; isDangerous and refreshLastData rely on
     * currentDatapoint being set here.
     */
    private void initData() {
        Bundle extras = getIntent().getExtras();
        deviceInfoData = (DeviceInfoData) extras.getSerializable(EXTRA_DEVICE_INFO_DATA);
        currentDatapoint = (Datapoint) extras.getSerializable(EXTRA_CURRENT_DATA_POINT);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown happens only while the service is still held; onServiceDisconnected clears
        // requestService, and nulling it here keeps the unbind from running twice.
        if (this.requestService != null) {
            if (deviceInfoData != null) {
                requestService.unregisterDeviceDataStream(deviceInfoData, mDeviceDataStreamListener);
            }
            requestService.stopListening(mRequestServiceListener);
            unbindService(mRequestServiceConnection);
            this.requestService = null;
        }
    }

    /**
     * Opens the tag editor for a pollution event stored in preferences. The entry is removed as
     * soon as it is parsed, so it is consumed once even when it belongs to another device. With
     * start and end, tags overlapping the event window are loaded first; with only a start, the
     * editor opens empty with duration -1; with no start nothing happens.
     */
    private void consumePendingNotifications() {
        String notifString = Preferences.getPreference(this, "POLLUTION_NOTIFICATION");
        if (notifString == null || notifString.equals("")) {
            return;
        }
        final PollutionNotification pollutionEvent = new PollutionNotification(notifString);
        Preferences.removePreference(this, "POLLUTION_NOTIFICATION");
        if (pollutionEvent.getUuid() == null || deviceInfoData == null || !pollutionEvent.getUuid().equals(deviceInfoData.getUuid())) {
            return;
        }

        if (pollutionEvent.getStartTime() != null && pollutionEvent.getEndTime() != null) {
            LoadTagsRequest request = new LoadTagsRequest(deviceInfoData.getUuid(),
                    pollutionEvent.getStartTime(),
                    pollutionEvent.getEndTime(),
                    new Request.RequestListener() {
                        @Override
                        public void onSuccess(Object... result) {
                            List<Tag> tags = (List<Tag>) result[0];
                            List<Tag> tagList;
                            // A null result is treated as no tags.
                            if (tags == null) {
                                tagList = new ArrayList<>();
                            } else {
                                tagList = tags;
                            }
                            Date tagStartTime = pollutionEvent.getStartTime().getTime();
                            // An end time of zero or less counts as unknown, which also drops the
                            // end bound from the filter below.
                            long endTime = (pollutionEvent.getEndTime().getTime() != null && pollutionEvent.getEndTime().getTime().getTime() > 0) ?
                                    pollutionEvent.getEndTime().getTime().getTime() : 0;
                            // Event length in seconds: for example a 10:00 to 10:30 event gives
                            // 1,800,000 ms, so 1800.
                            int duration = (endTime > 0) ? ((int) (endTime - tagStartTime.getTime()) / 1000) : 0;
                            // Keeps only tags overlapping the event by dropping those that start
                            // after the event end or end before its start; i is stepped back after
                            // each removal so the tag shifted into its place is still checked.
                            for (int i = 0; i < tagList.size(); ++i) {
                                Tag tag = tagList.get(i);
                                if ((endTime > 0 && tag.getStart().getTime() > endTime) || tag.getEnd().getTime() < tagStartTime.getTime()) {
                                    tagList.remove(i);
                                    i--;
                                }
                            }
                            // This listener runs on the RequestService thread; the editor is
                            // started from the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ChartActivity.this.editTags(tagList, tagStartTime, duration, false, true, null, null);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Object... errorInfos) {
                            // A failed load only logs; no editor is opened.
                            Exception e = (Exception) errorInfos[0];
                            Log.e(TAG, "Error loading tags : " + e.getMessage());
                        }
                    });
            requestService.addRequestToQueue(request);

        } else if (pollutionEvent.getStartTime() != null) {
            // With no end time the editor gets an empty list and duration -1.
            editTags(new ArrayList<Tag>(), pollutionEvent.getStartTime().getTime(), -1, false, true, null, null);
        }
    }

    /**
     * Builds the pager adapter once thresholds are known. Order matters: updateStepSize sets
     * startTime and sizes history, which loadMissing and getItemIndex depend on, and
     * updateThemeColor calls into pagerAdapter, so both run after the adapter exists.
     */
    private void initCharts() {
        ViewPager chartViewPager = (ViewPager) findViewById(R.id.chartViewPager);
        pagerAdapter = new ChartPagerAdapter(getSupportFragmentManager(),
                this,
                chartViewPager,
                isDangerous(),
                mapThresholds);
        chartViewPager.setAdapter(pagerAdapter);

        pagerAdapter.setOnMeasureChangeListener(this);
        pagerAdapter.selectMeasure(currentTypeOfMeasure, false);
        // The period bar hides while a chart is fast-scrolled and comes back when scrolling ends.
        pagerAdapter.setOnFastScrollListener(new ChartFragment.OnFastScrollListener() {
            @Override
            public void onFastScrollBegin() {
                periodSelectorBar.hide();
            }

            @Override
            public void onScrollEnd() {
                periodSelectorBar.show();
            }
        });
        updateSelectedMeasure();
        updateStepSize();
        updateThemeColor();
    }

    /**
     * Runs from onServiceConnected, before the charts exist; checkCanDoRefresh refuses a pull
     * until pagerAdapter is built and its list is at the top, so a pull cannot reach
     * refreshLastData before startTime is set.
     */
    private void initPullToRefresh() {
        ptrClassicFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.update_layout);
        // Horizontal drags stay with the chart ViewPager instead of starting a pull.
        ptrClassicFrameLayout.disableWhenHorizontalMove(true);
        if (ptrClassicFrameLayout != null) {
            ptrClassicFrameLayout.setPtrHandler(new PtrHandler() {

                @Override
                public void onRefreshBegin(final PtrFrameLayout frame) {

                    if (deviceInfoData != null) {

                        refreshLastData();

                    }

                    // The header closes after 700 ms whatever the data request does; the loaded
                    // data arrives later through onLastDataLoaded, and onPullToRefreshEnd calls
                    // refreshComplete again.
                    frame.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ptrClassicFrameLayout.refreshComplete();
                        }
                    }, 700);
                }

                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    return pagerAdapter != null && pagerAdapter.isListAtTop() && PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                }
            });
        }
    }

    /**
     * Pushes the danger state of the current datapoint to every themed view; it needs
     * pagerAdapter, so it must only be called after initCharts.
     */
    private void updateThemeColor() {
        boolean dangerous = isDangerous();
        periodSelectorBar.setDangerous(dangerous);
        topNavigationPanel.setDangerous(dangerous);
        menu.setDangerous(dangerous);
        ((RelativeLayoutDangerous) findViewById(R.id.main_relative_layout)).setDangerous(dangerous);
        pagerAdapter.updateThemeColor(dangerous);
    }

    /**
     * Danger follows the global index of currentDatapoint, which starts from the intent extra and
     * is replaced by each refreshed datapoint.
     */
    public boolean isDangerous() {
        return currentDatapoint.getGlobalIndex().isDangerous();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the tag editor is applied, and only when the returned list
        // differs from the one sent out, so an unchanged edit sends no requests.
        if (requestCode == EDIT_TAGS_REQUEST) {
            if (resultCode == RESULT_OK) {
                List<Tag> newTagList = (List<Tag>) data.getSerializableExtra("TAGS_LIST");
                if (!newTagList.equals(editedTagList)) {
                    updateTags(newTagList);
                }
                Log.v(TAG, "TagsList after edition: " + newTagList);
            }
        }
    }

    /**
     * Turns an edit into server requests: a tag is added when no equal tag was in the old list,
     * and an old tag is deleted when no new tag has the same description. Both requests are
     * queued, add first, and the edited item and bar stay flagged unsynchronized until the delete
     * succeeds or reports that nothing was deleted.
     */
    private void updateTags(List<Tag> newTagList) {
        List<Tag> tagsToDelete = new ArrayList<>();
        List<Tag> tagsToAdd = new ArrayList<>();

        //fill tagsToAdd
        for (Tag tag : newTagList) {
            if (!editedTagList.contains(tag)) {
                tagsToAdd.add(tag);
            }
        }
        //fill tagsToDelete
        for (Tag tag : editedTagList) {
            boolean tagIsToDelete = true;
            for (Tag newTag : newTagList) {
                if (tag.getDescription().equals(newTag.getDescription())) {
                    tagIsToDelete = false;
                }
            }
            if (tagIsToDelete) {
                tagsToDelete.add(tag);
            }
        }

        if (editedItemView != null) {
            editedItemView.setTagsSynchronized(false);
        }

        if (editedItem != null) {
            editedItem.tagsSynchronized = false;
        }

        Request addTagsRequest = new AddTagsRequest(deviceInfoData, tagsToAdd, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... result) {
                List<Tag> addedTags = (List<Tag>) result[0];
                for (Tag tag : addedTags) {

                    // Finds the oldest and newest history items the added tag covers, using the
                    // same boundary rules as updateItemTags.
                    int start = getItemIndex(tag.getStart().getTime() + 1);
                    int end = getItemIndex(tag.getEnd().getTime() - 1);

                    // Walks from the older index down to the newer one; bounds checks skip indexes
                    // outside history, and tags whose isNone is true are not stored.
                    for (int i = start; i >= end && i >= 0 && i < history.size(); i--) {
                        if (!tag.isNone()) {
                            history.get(i).tagList.add(tag);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Object... errorInfos) {
                Exception e = (Exception) errorInfos[0];
                // This message marks an empty add; any other failure carries the failing tag as
                // the second value.
                if (e.getMessage().equals("No tags added.")) {
                    Log.e(TAG, "AddTagsRequest failed, no tags added");
                } else {
                    Tag failedTag = (Tag) errorInfos[1];
                    Log.e(TAG, "Error while adding tag : " + failedTag + " : " + e.getMessage());
                }
            }
        });

        Request deleteTagsRequest = new DeleteTagsRequest(deviceInfoData, tagsToDelete, new Request.RequestListener() {
            @Override
            public void onSuccess(Object... result) {
                List<Tag> deletedTagsList = (List<Tag>) result[0];

                // The delete answer, not the add answer, clears the unsynchronized flag on the
                // edited item.
                if (editedItem != null) {
                    editedItem.tagsSynchronized = true;
                }
                for (Tag tag : deletedTagsList) {
                    int start = getItemIndex(tag.getStart().getTime() + 1);
                    int end = getItemIndex(tag.getEnd().getTime() - 1);

                    for (int i = start; i >= end && i >= 0 && i < history.size(); i--) {
                        Item item = history.get(i);
                        for (int j = 0; j < item.tagList.size(); j++) {
                            Tag itemTag = item.tagList.get(j);
                            // A history tag is removed only when start, duration and description
                            // all match the deleted one; j is stepped back after a removal so the
                            // next tag is still checked.
                            if (itemTag.getStart().equals(tag.getStart()) &&
                                    itemTag.getDuration().equals(tag.getDuration()) &&
                                    itemTag.getDescription().equals(tag.getDescription())) {
                                item.tagList.remove(j);
                                j--;
                            }
                        }
                    }
                }
                // The bar shows tags only while the edited item still has some, and is marked
                // synchronized; the charts then redraw.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (editedItemView != null) {
                            editedItemView.setHasTags(!editedItem.tagList.isEmpty());
                            editedItemView.setTagsSynchronized(true);
                        }
                        pagerAdapter.refreshCharts();
                    }
                });
            }

            @Override
            public void onFailure(Object... errorInfos) {
                Exception e = (Exception) errorInfos[0];
                // A delete that removed nothing still counts as synchronized; other failures leave
                // the flag off and log the failing tag.
                if (e.getMessage().equals("No tags deleted.")) {
                    Log.e(TAG, "DeleteTagsRequest failed, no tags deleted");
                    if (editedItem != null) {
                        editedItem.tagsSynchronized = true;
                    }
                } else {
                    Tag failedTag = (Tag) errorInfos[1];
                    Log.e(TAG, "Error while adding tag : " + failedTag + " : " + e.getMessage());
                }
            }
        });
        // Without a bound service nothing is sent and the item stays flagged unsynchronized.
        if (requestService != null) {
            requestService.addRequestToQueue(addTagsRequest);
            requestService.addRequestToQueue(deleteTagsRequest);
        }
    }

    // region pull to refresh

    public void refreshLastData() {
        // Devices with pull-to-refresh support are asked through the service with the five-second
        // timeout, and the answer returns through mDeviceDataStreamListener; other devices fetch
        // the newest datapoint with DatapointLiveLoader, whose callbacks move to the UI thread
        // before touching views and history.
        if (DeviceInfoDataHelper.hasPullToRefreshSupport(deviceInfoData)) {
            if (requestService != null) {
                requestService.pullToRefresh(deviceInfoData, PULL_TO_REFRESH_TIMEOUT);
            }

        } else {
            DatapointLiveLoader liveLoader = new DatapointLiveLoader();
            if (deviceInfoData != null) {
                liveLoader.load(deviceInfoData.getUuid(), currentDatapoint, new DatapointLiveLoader.Receiver() {
                    @Override
                    public void loaded(final Datapoint datapoint) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onLastDataLoaded(datapoint);
                                Log.e(TAG, "refreshLastDataEnd");
                                onPullToRefreshEnd();
                            }
                        });
                    }

                    @Override
                    public void failed() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e(TAG, "refreshLastDataEnd");
                                onPullToRefreshEnd();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Makes datapoint the newest: it becomes the global last datapoint, drives the danger state
     * and is written into item 0. If it is newer than startTime, extendPeriod first moves
     * startTime forward and inserts empty items at the front, so index 0 is the new current step
     * and older items shift up.
     */
    private void onLastDataLoaded(Datapoint datapoint) {
        Datapoint.setLast(datapoint);
        currentDatapoint = datapoint;
        if (datapoint.getTime().getTimeInMillis() > startTime.getTimeInMillis()) {
            extendPeriod();
        }
        setDatapointAt(datapoint, 0);
        updateThemeColor();
    }

    /**
     * Does nothing before initPullToRefresh has run.
     */
    private void onPullToRefreshEnd() {
        if (ptrClassicFrameLayout != null) {
            ptrClassicFrameLayout.refreshComplete();
        }
    }


    // endregion

    private Calendar offset(Calendar base, long seconds) {
        // Returns a new Calendar shifted by the given seconds, negative for earlier; base itself
        // is not changed.
        Calendar offset = Calendar.getInstance();
        offset.setTimeInMillis(base.getTimeInMillis() + seconds * 1000);
        return offset;
    }

    /**
     * Looks up the Duration for the selected DurationType and applies it.
     */
    private void updateStepSize() {
        setStepSize(Durations.get(durationType));
    }

    /**
     * startTime is always refreshed to the duration's start. History is cleared and resized only
     * when a different Duration object is passed, compared by reference, which also scrolls the
     * charts back to the newest item; passing the same Duration keeps the loaded items and just
     * redraws. duration is assigned before history.init because getStepCount reads it.
     */
    public void setStepSize(Duration newDuration) {
        startTime = newDuration.getStart();
        if (duration != newDuration) {
            duration = newDuration;
            history.clear();
            history.init(getStepCount());
            if (pagerAdapter != null) {
                pagerAdapter.scrollToTop();
            }
        }

        duration = newDuration;
        if (pagerAdapter != null) {
            pagerAdapter.refreshCharts();
        }
    }

    /**
     * Number of whole sampling steps between the installation date, stored in seconds, and
     * startTime. Example: installed 10 days before startTime at 3600 s sampling gives 864,000,000
     * ms / 1000 / 3600 = 240 items. Without an installation date a fixed millisecond reference is
     * used instead.
     */
    public long getStepCount() {
        int stepSize = duration.getSampling();
        if (deviceInfoData != null && deviceInfoData.getInstallationDate() != null) {
            Calendar installationDate = Calendar.getInstance();
            installationDate.setTimeInMillis(deviceInfoData.getInstallationDate() * 1000);
            return (startTime.getTimeInMillis() - installationDate.getTimeInMillis()) / 1000 / stepSize;
        }
        return (startTime.getTimeInMillis() - 946681200000L) / 1000 / stepSize;
    }

    /**
     * Moves startTime to the duration's current start and prepends empty Items until history again
     * spans getStepCount steps; each insertion at 0 pushes existing items one index older,
     * matching their new distance from startTime.
     */
    public void extendPeriod() {
        startTime = duration.getStart();
        while (history.size() < getStepCount()) {
            history.add(0, new Item());
        }
    }

    /**
     * Index i must already exist in history.
     */
    public void setDatapointAt(Datapoint datapoint, int i) {
        history.get(i).datapoint = datapoint;
        pagerAdapter.refreshCharts();
    }

    /**
     * Fetches data around an index that needs it. history.add(index, durationType) may change
     * history, and the charts redraw when it does. The method then finds a run of untouched items
     * around index, ended by loaded, loading or failed items and by the preload limit each way,
     * marks them loading so overlapping calls skip them, and asks DataTagLoader for their
     * datapoints and tags. An empty run sends nothing.
     */
    public void loadMissing(int index) {
        if (deviceInfoData == null) return;
        if (history.add(index, durationType)) {
            if (pagerAdapter != null) {
                pagerAdapter.refreshCharts();
            }
        }

        // Below, endIndex is the lower, newer index and startIndex the higher, older one.
        int preload = (durationType == DurationType.WEEKS) ?
                PRELOAD_ITEMS_WEEKS_MODE
                : PRELOAD_ITEMS;
        int endIndex = findEndIndex(index, preload);
        int startIndex = findStartIndex(index, preload);
        // Replies are dropped if the period changed meanwhile, since their indexes belong to the
        // old step size.
        final DurationType oldDurationType = durationType;
        if (endIndex == startIndex) {
            return;
        }
        for (int i = endIndex; i < startIndex; i++) {
            if (!history.get(i).loaded) {
                history.get(i).loading = true;
            }
        }
        int step = duration.getSampling();
        // One extra step is requested on each side of [endIndex, startIndex). Example: hourly
        // sampling with endIndex 5 and startIndex 10 requests from startTime - 11 h to startTime - 4
        // h.
        final Calendar start = offset(this.startTime, -(startIndex + 1) * step);
        final Calendar end = offset(this.startTime, -(endIndex - 1) * step);
        DataTagLoader dataTagLoader = new DataTagLoader(deviceInfoData.getUuid(), start, end, step, requestService);
        dataTagLoader.setOnDataTagLoadedListener(new DataTagLoader.OnDataTagLoadedListener() {
            @Override
            public void onDatapointsLoaded(final List<Datapoint> datapoints) {
                if (oldDurationType != durationType) {
                    return;
                }
                updateDatapoints(datapoints, startIndex, endIndex);

                // Items of the run outside the currently visible range are flagged rendered.
                int firstVisiblePosition = pagerAdapter.getFirstVisiblePosition();
                int lastVisiblePosition = pagerAdapter.getLastVisiblePosition();
                for (int i = endIndex; i < startIndex; i++) {
                    if (pagerAdapter != null && (i < firstVisiblePosition || i > lastVisiblePosition)) {
                        history.get(i).rendered = true;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pagerAdapter.refreshCharts();
                    }
                });

            }

            @Override
            public void onTagsLoaded(List<Tag> tags) {
            }

            @Override
            public void onDataTagLoaded(final List<Datapoint> datapoints, final List<Tag> tags) {
                if (oldDurationType != durationType) {
                    return;
                }
                // Tags are attached to every item they overlap; see updateItemTags.
                updateItemTags(tags);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pagerAdapter.refreshCharts();
                    }
                });
            }

            @Override
            public void onDataTagError(String message, int code) {
                if (code == 0) {
                    // On error code 0 the history is cut to startIndex - 1 items, dropping the
                    // oldest end of the request and everything older.
                    while (history.size() >= startIndex) {
                        history.remove(history.size() - 1);
                    }
                    pagerAdapter.refreshCharts();
                }
            }
        });
        dataTagLoader.execute();
    }

    /**
     * Settles the loading run [endIndex, startIndex) from a reply. Datapoints are sorted oldest
     * first and each goes into the item whose step holds it. An empty reply for a run longer than
     * one item fails every item still loading. Otherwise an item still missing data is marked
     * maybe on the first miss and failed on the second, and items newer than the oldest returned
     * datapoint count as loaded even without one of their own.
     */
    private void updateDatapoints(final List<Datapoint> datapoints, int startIndex, int endIndex) {
        Collections.sort(datapoints, new Comparator<Datapoint>() {
            @Override
            public int compare(Datapoint lhs, Datapoint rhs) {
                return lhs.getTime().compareTo(rhs.getTime());
            }
        });
        if (datapoints.size() == 0 && startIndex - endIndex > 1) {
            for (int i = endIndex; i < startIndex && i < history.size(); i++) {
                Item item = history.get(i);
                if (!item.loaded && item.loading) {
                    item.loading = false;
                    item.failed = true;
                }
            }
        } else {
            for (int i = 0; i < datapoints.size(); i++) {
                Datapoint datapoint = datapoints.get(i);
                // The +1 ms puts a datapoint stamped exactly at an item's start into that item.
                int min = getItemIndex(datapoint.getTime().getTimeInMillis() + 1);
                if (min >= 0 && min < history.size()) {
                    Item item = history.get(min);
                    item.failed = false;
                    item.maybe = false;
                    item.loading = false;
                    item.loaded = true;
                    item.datapoint = datapoint;
                }
            }

            for (int i = endIndex; i < startIndex && i < history.size(); i++) {
                Item item = history.get(i);
                // A first miss clears loading and sets maybe, so findEndIndex and findStartIndex
                // let a later loadMissing request the item again; a miss with maybe already set
                // marks it failed.
                if (!item.loaded && item.loading && item.maybe) {
                    item.failed = true;
                } else if (!item.loaded && item.loading) {
                    item.loading = false;
                    item.maybe = true;
                }

                // Example: a run from 5 to 10 whose oldest datapoint lands in item 8 marks items
                // 5, 6 and 7 loaded, item 8 holds the datapoint, and item 9 is left to the maybe
                // rules.
                if (datapoints.size() > 0 && i < getItemIndex(datapoints.get(0).getTime().getTimeInMillis() + 1)) {
                    item.loaded = true;
                }
            }
            // Unsettled items at endIndex and at startIndex, just past the exclusive end of the
            // range, are marked maybe.
            Item endItem = endIndex < history.size() ? history.get(endIndex) : null;
            Item startItem = startIndex < history.size() ? history.get(startIndex) : null;
            if (endItem != null && !endItem.loaded && !endItem.failed) {
                endItem.maybe = true;
            }

            if (startItem != null && !startItem.loaded && !startItem.failed) {
                startItem.maybe = true;
            }
        }
    }

    /**
     * Adds each tag to every history item it overlaps. start is the index holding the tag's first
     * millisecond and end the one holding its last, so start is at least end and the loop walks
     * toward newer items. Example at hourly sampling: a tag from startTime - 3 h to startTime - 1
     * h gives start 3 and end 2.
     */
    private void updateItemTags(List<Tag> tags) {
        for (Tag tag : tags) {
            int start = getItemIndex(tag.getStart().getTime() + 1);
            int end = getItemIndex(tag.getEnd().getTime() - 1);

            for (int i = start; i >= end; i--) {
                if (i >= 0 && i < history.size() && !tag.isNone()) {
                    history.get(i).tagList.add(tag);
                }
            }
        }
    }

    /**
     * Maps a time in ms to the index whose step, from item start exclusive to item start plus one
     * step inclusive, contains it; delta counts back from one step after startTime. Example at
     * 3600 s: startTime + 1 ms gives delta 3,599,999 and index 0, startTime - 30 min gives
     * 5,400,000 and index 1. Times more than one step after startTime give -1, which callers'
     * bounds checks reject.
     */
    private int getItemIndex(long time) {
        int step = duration.getSampling();
        long delta = startTime.getTimeInMillis() + step * 1000 - time;
        if (delta < 0) {
            delta = -step * 1000;
        }
        return (int) (delta / 1000 / step);
    }

    /**
     * Index i begins i steps before startTime; the long cast keeps index * step * 1000 from
     * overflowing int.
     */
    public Calendar getItemStartTime(int index) {
        int step = duration.getSampling();
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(startTime.getTimeInMillis() - (long) index * step * 1000);
        return result;
    }

    /**
     * Walks from index toward newer items while the item just below is untouched, stopping after
     * preloadItems steps; the index > 1 test keeps the walk from moving below 1. The result is the
     * inclusive newer end of the run.
     */
    private int findEndIndex(int index, int preloadItems) {
        int count = 0;
        while (index > 1 && count < preloadItems) {
            Item item = history.get(index - 1);
            if (item.loaded || item.loading || item.failed) {
                break;
            }
            index--;
            count++;
        }
        return index;
    }

    /**
     * Walks from index toward older items while the item at the current position is untouched, up
     * to preloadItems steps and never past size - 1; the result is the exclusive older end. If the
     * item at index itself is loaded, loading or failed, the result equals index.
     */
    private int findStartIndex(int index, int preloadItems) {
        int count = 0;
        while (index < history.size() - 1 && count < preloadItems) {
            Item item = history.get(index);
            if (item.loaded || item.loading || item.failed) {
                break;
            }
            index++;
            count++;
        }
        return index;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    public void goToLeft() {
        pagerAdapter.goToLeft();
    }

    public void goToRight() {
        pagerAdapter.goToRight();
    }

    public void hideMenu() {
        menu.close();
    }

    @Override
    public void onMeasureChange(MeasureType newMeasureType) {
        this.currentTypeOfMeasure = newMeasureType;
        updateSelectedMeasure();
    }

    /**
     * Keeps the menu selection and the title label in line with currentTypeOfMeasure; the label
     * text is the Sensor title from Metrics.
     */
    private void updateSelectedMeasure() {
        if (menu != null && currentTypeOfMeasure != null) {
            menu.setSelectedMeasure(currentTypeOfMeasure);
        }
        Sensor sensor = Metrics.get(currentTypeOfMeasure);
        textViewSelectedMeasure.setText(sensor.getTitle(this));
    }

    @Override
    public void onPeriodSelect(DurationType periodType) {
        setDurationType(periodType);
    }

    /**
     * Opens EditTagsActivity for a result and remembers the list, item and bar for
     * onActivityResult and updateTags; the list goes out under the same TAGS_LIST key that
     * onActivityResult reads the edited list from. Item and view are null for notification-driven
     * edits.
     */
    public void editTags(List<Tag> tagList, Date tagStart, int tagDuration, boolean isCurrentlyDangerous, boolean tagFromEvent, Item editedItem, BarItem editedItemView) {
        //Start EditTagsActivity for result
        Intent editTagsIntent = new Intent(ChartActivity.this, EditTagsActivity.class);
        editTagsIntent.putExtra("DEVICE_INFO_DATA", deviceInfoData);
        editTagsIntent.putExtra("TAGS_LIST", (Serializable) tagList);
        editTagsIntent.putExtra("TAG_START", tagStart);
        editTagsIntent.putExtra("TAG_DURATION", tagDuration);
        editTagsIntent.putExtra("TAG_IS_CURRENTLY_DANGEROUS", isCurrentlyDangerous);
        editTagsIntent.putExtra("TAG_FROM_EVENT", tagFromEvent);
        setEditedTagList(tagList);
        setEditedItem(editedItem);
        setEditedItemView(editedItemView);
        startActivityForResult(editTagsIntent, EDIT_TAGS_REQUEST);
    }

    //region Setters & Getters
    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public ArrayList<Item> getHistory() {
        return history.getList();
    }

    public void setHistory(PreloadList history) {
        this.history = history;
    }

    public Duration getDuration() {
        return duration;
    }

    public DurationType getDurationType() {
        return durationType;
    }

    /**
     * Setting the type here also updates the step size, so startTime and history follow it.
     */
    public void setDurationType(DurationType durationType) {
        this.durationType = durationType;
        updateStepSize();
    }

    public Item getEditedItem() {
        return editedItem;
    }

    public void setEditedItem(Item editedItem) {
        this.editedItem = editedItem;
    }

    public ChartPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public ChartMenu getMenu() {
        return menu;
    }

    public void setEditedItemView(BarItem editedItemView) {
        this.editedItemView = editedItemView;
    }

    public void setSelectedMeasure(MeasureType selectedMeasure) {
        currentTypeOfMeasure = selectedMeasure;
        if (pagerAdapter != null) {
            pagerAdapter.selectMeasure(currentTypeOfMeasure, true);
        }
    }

    public void setEditedTagList(List<Tag> editedTagList) {
        this.editedTagList = editedTagList;
    }

    /**
     * Reads from the bound service, so requestService must be set.
     */
    public TemperatureUnit getTemperatureUnit() {
        return requestService.getTemperatureUnit();
    }

    //endregion

    private ServiceConnection mRequestServiceConnection = new ServiceConnection() {
        // Once bound, starts listening for service events, where onQuarorixInfo builds the charts,
        // registers for the device's datapoint stream and sets up pull-to-refresh.
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "Bound to request service for " + deviceInfoData);
            RequestService.LocalBinder binder = (RequestService.LocalBinder) service;
            requestService = binder.getService();
            requestService.startListening(mRequestServiceListener);
            if (deviceInfoData != null) {
                requestService.registerDeviceDataStream(deviceInfoData, mDeviceDataStreamListener);
            }
            initPullToRefresh();
        }

        // Drops listeners and the service reference on disconnect; onDestroy then skips its
        // teardown because requestService is null.
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "Unbound to request service for " + deviceInfoData);
            if (deviceInfoData != null) {
                requestService.unregisterDeviceDataStream(deviceInfoData, mDeviceDataStreamListener);
            }
            requestService.stopListening(mRequestServiceListener);
            requestService = null;
        }
    };

    private DeviceDataStreamListener mDeviceDataStreamListener = new DeviceDataStreamListener() {
        @Override
        public void onDeviceDatapoint(Datapoint datapoint) {
        }

        @Override
        public void onDevicePullToRefresh(Datapoint datapoint) {
            // Answer to a service pull-to-refresh: the datapoint becomes the newest and the pull
            // header closes; a failure only closes the header.
            Log.i(TAG, Thread.currentThread().getId() + " > onDevicePullToRefresh(" + datapoint + ") for " + deviceInfoData.getUuid() + " (" + deviceInfoData.getName() + ")");
            onLastDataLoaded(datapoint);
            onPullToRefreshEnd();
        }

        @Override
        public void onDevicePullToRefreshFail(Error error) {
            Log.i(TAG, Thread.currentThread().getId() + " > onDevicePullToRefreshFail(" + error + ") for " + deviceInfoData.getUuid() + " (" + deviceInfoData.getName() + ")");
            onPullToRefreshEnd();
        }

        @Override
        public void onDeviceStatus(DeviceStatus deviceStatus) {
        }

        @Override
        public void onDeviceWarmUpMessage(DeviceInitPeriod deviceInitPeriod) {
            Log.i(TAG, Thread.currentThread().getId() + " > onWarmUpMessage DeviceInitPeriod: " + deviceInitPeriod.uuid + deviceInitPeriod + " for " + deviceInfoData.getUuid() + " (" + deviceInfoData.getName() + ")");
        }
    };

    /**
     * Connection and authentication changes are only logged.
     */
    private RequestServiceListener mRequestServiceListener = new RequestServiceListener() {

        @Override
        public void onAuthenticated() {
            Log.e(TAG, "onAuthenticated");
        }

        @Override
        public void onUnauthorized() {
            Log.e(TAG, "onUnauthorized");
        }

        @Override
        public void onNetworkConnectionLost() {
            Log.e(TAG, "onNetworkConnectionLost");
        }

        @Override
        public void onNetworkConnectionBack() {
            Log.e(TAG, "onNetworkConnectionBack");
        }

        @Override
        public void onQuarorixInfo(RequestService.DeviceContainer deviceContainer) {
            // Builds the charts with the received thresholds, registers for the device's stream,
            // then opens any pending pollution notification for this device; initCharts runs on
            // each call, replacing the adapter.
            Log.e(TAG, Thread.currentThread().getId() + " > onQuarorixInfo(" + deviceContainer + ")");
            mapThresholds = deviceContainer.thresholdsMap;
            initCharts();
            if (deviceInfoData != null) {
                requestService.registerDeviceDataStream(deviceInfoData, mDeviceDataStreamListener);
            }
            consumePendingNotifications();
        }
    };
}
