package com.quarorix.liblabclient;

import com.quarorix.liblabclient.domain.Address;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.BrightnessData;
import com.quarorix.liblabclient.domain.BrightnessSchedulerData;
import com.quarorix.liblabclient.domain.ConnectionPoints;
import com.quarorix.liblabclient.domain.DailyJobConfig;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.DeviceIdentifiers;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.DeviceLevelData;
import com.quarorix.liblabclient.domain.DeviceStatus;
import com.quarorix.liblabclient.domain.FirmwareData;
import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.domain.Interval;
import com.quarorix.liblabclient.domain.IntervalList;
import com.quarorix.liblabclient.domain.JobStatus;
import com.quarorix.liblabclient.domain.ListCalibrationData;
import com.quarorix.liblabclient.domain.ListSensorData;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.domain.MapThresholds;
import com.quarorix.liblabclient.domain.NotificationThreshold;
import com.quarorix.liblabclient.domain.NotificationsConfig;
import com.quarorix.liblabclient.domain.NotificationsFlags;
import com.quarorix.liblabclient.domain.RankingData;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.domain.sample.DataSampleCluster;
import com.quarorix.liblabclient.misc.Cypher;
import com.quarorix.liblabclient.type.RawString;

import java.util.Date;
import java.util.List;

/**
 * Every request method fills a path template and passes it, with the HTTP verb, a host key and the
 * response type, to the inherited prepRequest. Methods that send a body are synchronized.
 * SetBodyJson or SetBody stores the body on the client, and the following prepRequest picks it up,
 * so two such calls on one instance must not interleave.
 */
public class Device extends ApiClient {

    /**
     * Builds a device client
     * @param uuid Unique id of the device
     */
    public Device(String uuid) {
        super("device", uuid);
    }

    /**
     * Builds an owner-based device client
     * @param uuid The uuid of the device to access
     * @param asUser The user name of the owner
     * @param password The password of the owner
     * @return An owner-based device client
     */
    public static Device Build(String uuid, String asUser, String password) {
        // Passing Device.class makes the inherited factory build this subclass; the other Build
        // overloads differ only in how the client is authenticated.
        return Build(uuid, asUser, password, Device.class);
    }

    /**
     * Builds an anonymous, local-based device client
     * @param uuid The uuid of the device
     * @param jwt The JWT of the current session
     * @return An anonymous, local-based device client
     */
    public static Device Build(String uuid, String jwt) {
        return Build(uuid, jwt, Device.class);
    }

    /**
     * Builds an anonymous, cloud-based device client
     * @param uuid The uuid of the device
     * @return An anonymous, cloud-based device client
     */
    public static Device Build(String uuid) {
        return Build(uuid, Device.class);
    }

    /**
     * Builds an owner-based device client
     * @param uuid The uuid of the device
     * @param auth The auth token of the current session
     * @return
     */
    public static Device Build(String uuid, AuthData auth) {
        return Build(uuid,auth,Device.class);
    }

    /** device.Release.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  Void resp = LabClient.Build(uuid, token).Release().release();
     * </code></pre> */
    public Void Release() {
        return prepRequest("post", "IdentityLabHost", "release/", Void.class);
    }

    /**
     * Get the history of a length specified
     * @param startTimestamp
     * @param endTimestamp
     * @param steps
     * @return
     */
    public DatapointStrip GetDatapoint(long startTimestamp, long endTimestamp, int steps) {
        // The three values are written as plain decimals. For example, start 1500000000, end
        // 1500086400 and steps 24 give "datapoint/1500000000/1500086400/24/".
        return prepRequest("get", "PerceptLabHost", "datapoint/{start}/{end}/{averageBy}/".replace("{start}", Long.toString(startTimestamp)).replace("{end}", Long.toString(endTimestamp)).replace("{averageBy}", Integer.toString(steps)),DatapointStrip.class);
    }

    /**
     * Gets graph data sample
     * @param startTimestamp
     * @param endTimestamp
     * @param continent
     * @param city
     * @return a data sample cluster model if server side response was OK, null otherwise
     */
    @Deprecated
    public DataSampleCluster GetDataSample(long startTimestamp, long endTimestamp, String continent, String city) {
        // continent and city fill the timezone continent and city segments as given, with no encoding.
        // For example, "Europe" and "Paris" give ".../Europe/Paris/". A null for either makes
        // String.replace throw NullPointerException before any request is made.
        return prepRequest("get", "PerceptLabHost", "datasample/{start}/{end}/{timezonecontinent}/{timezonecity}/".replace("{start}", Long.toString(startTimestamp)).replace("{end}", Long.toString(endTimestamp)).replace("{timezonecontinent}", continent).replace("{timezonecity}", city),DataSampleCluster.class);
    }

    /** device.Add.
     * <pre><code>
     *  ListSensorData listSensorData = new ListSensorData();
     *  ListSensorData.SensorData data = new ListSensorData.SensorData();
     *  listSensorData.getData().add(data);
     *  String uuid = getUuid();
     *  String token = getToken();
     *  Void resp = LabClient.Build(uuid, token).Add(data).get();
     * </code></pre> */
    public synchronized Void AddDatapoint(ListSensorData data) {
        // The body must be stored before prepRequest runs, because the request reads it from the
        // client.
        SetBodyJson(data);
        return prepRequest("post", "PerceptLabHost", "datapoint/add/", Void.class);
    }

    /**
     * Get last history of n measurements averaged out to m points
     * @param measurements Amount of measurements to return
     * @param averageTo Amount of points to return (averageTo <= measurements)
     * @return
     */
    public DatapointStrip GetDatapointLast(long measurements, int averageTo) {

        // For example, measurements 720 and averageTo 24 give "datapoint/720/last/24/".
        return prepRequest("get", "PerceptLabHost", "datapoint/{period}/last/{averageBy}/".replace("{period}", Long.toString(measurements)).replace("{averageBy}", Integer.toString(averageTo)),DatapointStrip.class);
    }

    /** device.Owner.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  UserData resp = LabClient.Build(uuid, token).GetOwner().get();
     * </code></pre> */
    public UserData GetOwner() {
        return prepRequest("get", "IdentityLabHost", "owner/", UserData.class);
    }

    /** device.Calibration.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  ListCalibrationData resp = LabClient.Build(uuid, token).GetCalibration().get();
     * </code></pre> */
    public ListCalibrationData GetCalibration() {
        return prepRequest("get", "FarmLabHost", "calibration/", ListCalibrationData.class);
    }

    /** device.Thresholds.
     * <pre><code>
     *  String sensor = getSensor();
     *  String uuid = getUuid();
     *  String token = getToken();
     *  MapThresholds resp = LabClient.Build(uuid, token).Thresholds(sensor).get();
     * </code></pre> */
    public MapThresholds Thresholds(String sensor) {
        // sensor goes into the path unencoded; a null sensor throws NullPointerException from
        // String.replace.
        return prepRequest("get", "PerceptLabHost", "thresholds/{sensor}/".replace("{sensor}", sensor),MapThresholds.class);
    }

    /**
     * Create a new interval
     * @param startDate Start date for interval (milliseconds are ignored)
     * @param duration Duration of interval in minutes
     * @param description Description of interval
     * @return
     */
    public synchronized Interval CreateInterval(Date startDate, int duration, String description) {
        // The description is sent as a plain body through SetBody, not serialized as JSON like the
        // other bodies here.
        SetBody(description);
        // getTime()/1000 turns milliseconds into whole seconds by integer division, so
        // 1500000000999 ms becomes 1500000000. duration is passed through as given.
        return prepRequest("post", "PerceptLabHost", "interval/{start}/{duration}/".replace("{start}", Long.toString(startDate.getTime()/1000)).replace("{duration}", Integer.toString(duration)),Interval.class);
    }

    /**
     * Delete an interval
     * @param id id of interval to delete
     * @return
     */
    public Void DeleteInterval(int id) {
        return prepRequest("post", "PerceptLabHost", "interval/{id}/delete/".replace("{id}", String.valueOf(id)),Void.class);
    }

    /**
     * Get Intervals between 2 dates
     * @param startDate start date (milliseconds will be ignored)
     * @param endDate end date (milliseconds will be ignored)
     * @return
     */
    public IntervalList GetIntervals(Date startDate, Date endDate) {
        // Both bounds get the same millisecond-dropping division as CreateInterval before they
        // enter the path.
        long sts = startDate.getTime()/1000;
        long ets = endDate.getTime()/1000;
        return prepRequest("get", "PerceptLabHost", "interval/{start}/{end}/".replace("{start}", Long.toString(sts)).replace("{end}", Long.toString(ets)),IntervalList.class);
    }

    /**
     * Get Intervals between 2 dates, including predicted intervals
     * @param startDate start date (milliseconds will be ignored)
     * @param endDate end date (milliseconds will be ignored)
     * @return
     */
    public IntervalList GetAllIntervals(Date startDate, Date endDate) {
        long sts = startDate.getTime()/1000;
        long ets = endDate.getTime()/1000;

        // Same path as GetIntervals; the only difference is the predicted=true query parameter.
        return prepRequest("get", "PerceptLabHost", "interval/{start}/{end}/?predicted=true".replace("{start}", Long.toString(sts)).replace("{end}", Long.toString(ets)),IntervalList.class);
    }


    /** device.Doubletap.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  ListSensorData data = new ListSensorData();
     *  ListSensorData.SensorData data1 = new ListSensorData.SensorData();
     *  data.getData().add(data1);
     *  Void resp = LabClient.Build(uuid, token).Doubletap(data).get();
     * </code></pre> */
    public synchronized Void Doubletap(ListSensorData data) {
        // The body is stored first and consumed by the post that follows.
        SetBodyJson(data);
        return prepRequest("post", "PerceptLabHost", "doubletap/", Void.class);
    }

    /**
     * Set a location
     * @param location The location name/room to set.
     * @return Void
     */
    @Deprecated
    public Void SetLocation(String location) {
        // Unlike most path values in this class, the location name is passed through
        // Cypher.UrlEncodeUTF8 before it fills the path.
        return prepRequest("post", "FarmLabHost", "location/{location}/".replace("{location}", Cypher.UrlEncodeUTF8(location)),Void.class);
    }

    /**
     * Set a room information.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  LocationData loc = new LocationData();
     *  Void resp = LabClient.Build(uuid, token).SetRoomInfo(loc).set();
     * </code></pre>
     *
     * @param location The room info to set.
     *
     */
    public synchronized  Void SetRoomInfo(LocationData location) {
        SetBodyJson(location);
        // The whole LocationData goes as the JSON body to room/, not to location/.
        return prepRequest("post", "FarmLabHost", "room/", Void.class);
    }

    /** device.Location.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  LocationData resp = LabClient.Build(uuid, token).GetLocation().get();
     * </code></pre> */
    public LocationData GetLocation() {
        return prepRequest("get", "FarmLabHost", "location/", LocationData.class);
    }

    /**
     * Set a location (replaces device location entirely).
     * <pre><code>
     * String uuid = getUuid();
     * String token = getToken();
     * LocationData loc = new LocationData();
     *  Void resp = LabClient.Build(uuid, token).SetLocation(loc).setLocation();
     * </code></pre>
     *
     * @param location: The locationData to use.
     *
     */
    public synchronized  Void SetLocation(LocationData location) {
        // Same location/ path that GetLocation reads, here posting the full LocationData as JSON.
        SetBodyJson(location);
        return prepRequest("post", "FarmLabHost", "location/", Void.class);
    }

    /** device.GeoLocation.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  GeoLocation resp = LabClient.Build(uuid, token).GetGeoLocation().get();
     * </code></pre> */
    public GeoLocation GetGeoLocation() {
        return prepRequest("get", "FarmLabHost", "geoloc/", GeoLocation.class);

    }

    /** device.Brightness.
     * <pre><code>
     *  int brightness = getBrightness();
     *  String uuid = getUuid();
     *  String token = getToken();
     *  Void resp = LabClient.Build(uuid, token).SetBrightness(brightness).set();
     * </code></pre> */
    public Void SetBrightness(int brightness) {
        // The brightness value is written into the path as a decimal integer; no range check is
        // made here.
        return prepRequest("post", "FarmLabHost", "brightness/{brightness}/".replace("{brightness}", Integer.toString(brightness)),Void.class);
    }

    /** device.Brightness.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  BrightnessData resp = LabClient.Build(uuid, token).GetBrightness().get();
     * </code></pre> */
    public BrightnessData GetBrightness() {
        return prepRequest("get", "FarmLabHost", "brightness/", BrightnessData.class);
    }

    /** device.UnconditionalBrightness.
     * <pre><code>
     *  int brightness = getBrightness();
     *  String uuid = getUuid();
     *  String token = getToken();
     *  Void resp = LabClient.Build(uuid, token).SetUnconditionalBrightness(brightness).set();
     * </code></pre> */
    public Void SetUnconditionalBrightness(int brightness) {
        // Same shape as SetBrightness, under the unconditional-brightness/ path.
        return prepRequest("post", "FarmLabHost", "unconditional-brightness/{brightness}/".replace("{brightness}", Integer.toString(brightness)),Void.class);
    }

    /** device.getUnconditionalBrightness.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  BrightnessData resp = LabClient.Build(uuid, token).GetUnconditionalBrightness().get();
     * </code></pre> */
    public BrightnessData GetUnconditionalBrightness() {
        return prepRequest("get", "FarmLabHost", "unconditional-brightness/", BrightnessData.class);
    }

    /** device.BrightnessScheduler.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  BrightnessSchedulerData schedulerconfig = new BrightnessSchedulerData();
     *  Void resp = LabClient.Build(uuid, token).SetBrightnessScheduler(schedulerconfig).set();
     * </code></pre> */
    public synchronized Void SetBrightnessScheduler(BrightnessSchedulerData scheduler) {
        SetBodyJson(scheduler);
        return prepRequest("post", "FarmLabHost", "brightness/scheduler/", Void.class);
    }

    /** device.BrightnessScheduler.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  BrightnessSchedulerData resp = LabClient.Build(uuid, token).GetBrightnessScheduler().get();
     * </code></pre> */
    public BrightnessSchedulerData GetBrightnessScheduler() {
        return prepRequest("get", "FarmLabHost", "brightness/scheduler/", BrightnessSchedulerData.class);
    }

    /**
     * Get info data
     * @return
     */
    public DeviceInfoData GetInfo() {
        return prepRequest("get", "FarmLabHost", "info/", DeviceInfoData.class);
    }

    /**
     * Sets info data
     * @param deviceInfoData
     * @return
     */
    public synchronized Void SetInfo(DeviceInfoData deviceInfoData) {
        SetBodyJson(deviceInfoData);
        return prepRequest("post", "FarmLabHost", "info/", Void.class);
    }

    /** device.getFirmwareUpdate.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  FirmwareData resp = LabClient.Build(uuid, token).GetFirmwareUpdate().get();
     * </code></pre> */
    public FirmwareData GetFirmwareUpdate() {
        return prepRequest("get", "FarmLabHost", "firmware/update/", FirmwareData.class);
    }

    /** device.isUpgrading.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  Boolean resp = LabClient.Build(uuid, token).isUpgrading().get();
     * </code></pre> */
    public boolean isUpgrading() {
        // The response is read as Boolean; a null one (an empty answer) reports false.
        return Boolean.TRUE.equals(prepRequest("get", "FarmLabHost", "upgrading/", Boolean.class));

    }


    /** device.Level.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  DeviceLevelData resp = LabClient.Build(uuid, token).GetLevel().get();
     * </code></pre> */
    public DeviceLevelData GetLevel() {
        return prepRequest("get", "GameLabHost", "level/", DeviceLevelData.class);
    }

    /** device.Ranking.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  RankingData resp = LabClient.Build(uuid, token).GetRanking().get();
     * </code></pre> */
    public RankingData GetRanking() {
        return prepRequest("get", "GameLabHost", "ranking/", RankingData.class);
    }

    /** device.Address.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  Address resp = LabClient.Build(uuid, token).GetAddress().get();
     * </code></pre> */
    public Address GetAddress() {
        return prepRequest("get", "FarmLabHost", "address/", Address.class);
    }

    /** device.Address.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  Address address = new Address();
     *  Void resp = LabClient.Build(uuid, token).SetAddress(address).set();
     * </code></pre> */
    public synchronized Void SetAddress(Address address) {
        SetBodyJson(address);
        return prepRequest("post", "FarmLabHost", "address/", Void.class);
    }

    /** device.Link.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  List<String> resp = LabClient.Build(uuid, token).GetLinks().get();
     * </code></pre> */
    public List<String> GetLinks() {
        // prepRequestList is used because the response is a list; each element is read as a
        // String.
        return prepRequestList("get", "FarmLabHost", "link/", String.class);
    }

    /** device.Link.
     * <pre><code>
     *  String uuid2 = getUuid2();
     *  String uuid = getUuid();
     *  String token = getToken();
     *  Void resp = LabClient.Build(uuid, token).Link(uuid2).set();
     * </code></pre> */
    public Void Link(String uuid) {
        // Link and Unlink share the path link/{uuid2}/ and differ only in the verb, post or
        // delete. The argument fills {uuid2} unencoded.
        return prepRequest("post", "FarmLabHost", "link/{uuid2}/".replace("{uuid2}", uuid),Void.class);
    }

    /** device.Link.
     * <pre><code>
     *  String uuid2 = getUuid2();
     *  String uuid = getUuid();
     *  String token = getToken();
     *  Void resp = LabClient.Build(uuid, token).Unlink(uuid2).unset();
     * </code></pre> */
    public Void Unlink(String uuid) {
        return prepRequest("delete", "FarmLabHost", "link/{uuid2}/".replace("{uuid2}", uuid),Void.class);
    }

    /** device.Status.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  DeviceStatus resp = LabClient.Build(uuid, token).GetStatus().get();
     * </code></pre> */
    public DeviceStatus GetStatus() {
        return prepRequest("get", "FarmLabHost", "status/", DeviceStatus.class);
    }

    /** device.Attributes.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  List<Attribute> resp = LabClient.Build(uuid, token).GetAttributes().get();
     * </code></pre> */
    public List<Attribute> GetAttributes() {
        return prepRequestList("get", "FarmLabHost", "attributes/", Attribute.class);
    }

    /** device.Attribute.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  String attribute = getAttribute();
     *  Attribute resp = LabClient.Build(uuid, token).GetAttribute(attribute).get();
     * </code></pre> */
    public Attribute GetAttribute(String attribute) {
        return prepRequest("get", "FarmLabHost", "attribute/{attribute}/".replace("{attribute}", attribute),Attribute.class);
    }

    /** device.Attribute.
     * <pre><code>
     *  Void resp = LabClient.Build(uuid, token).AddAttribute(attribute).add();
     * </code></pre> */
    public synchronized Void AddAttribute(Attribute attribute) {
        SetBodyJson(attribute);
        // The path takes attribute.getName(), while the body carries the whole Attribute. A null
        // attribute fails no later than the getName() call.
        return prepRequest("post", "FarmLabHost", "attribute/{attribute}/".replace("{attribute}", attribute.getName()),Void.class);
    }
	
	/** device.Attribute.
	 * <pre><code>
	 *  String uuid = getUuid();
	 *  String token = getToken();
	 *  String attribute = getAttribute();
	 *  Void resp = LabClient.Build(uuid, token).RemoveAttribute(attribute).remove();
	 * </code></pre> */
	public Void RemoveAttribute(String attribute) {
        // Uses the same path that AddAttribute posts to, with the delete verb.
        return prepRequest("delete", "FarmLabHost", "attribute/{attribute}/".replace("{attribute}", attribute),Void.class);
	}
	
	/** device.Attributesreset.
	 * <pre><code>
	 *  String uuid = getUuid();
	 *  String token = getToken();
	 *  Void resp = LabClient.Build(uuid, token).ResetAttributes().set();
	 * </code></pre> */
	public Void ResetAttributes() {
        return prepRequest("post", "FarmLabHost", "attributes/reset/", Void.class);
	}
	
	/** device.getAttributeCurrentValue.
	 * <pre><code>
	 *  String uuid = getUuid();
	 *  String token = getToken();
	 *  String attribute = getAttribute();
	 *  RawString resp = LabClient.Build(uuid, token).GetAttributeCurrentValue(attribute).get();
	 * </code></pre> */
	public RawString GetAttributeCurrentValue(String attribute) {
        // The current/ and default/ variants share this shape and return the raw value as
        // RawString.
        return prepRequest("get", "FarmLabHost", "attribute/current/{attribute}/".replace("{attribute}", attribute),RawString.class);
	}
	
	/** device.getAttributeDefaultValue.
	 * <pre><code>
	 *  String uuid = getUuid();
	 *  String token = getToken();
	 *  String attribute = getAttribute();
	 *  RawString resp = LabClient.Build(uuid, token).GetAttributeDefaultValue(attribute).get();
	 * </code></pre> */
	public RawString GetAttributeDefaultValue(String attribute) {
        return prepRequest("get", "FarmLabHost", "attribute/default/{attribute}/".replace("{attribute}", attribute),RawString.class);
	}
	
	/** device.SetAttributeCurrentValue.
	 * <pre><code>
	 *  String attribute = getAttribute();
	 *  String uuid = getUuid();
	 *  String token = getToken();
	 *  String body = getBody();
	 *  Void resp = LabClient.Build(uuid, token).SetAttributeCurrentValue(attribute, body).set();
	 * </code></pre> */
	public synchronized Void SetAttributeCurrentValue(String attribute, String body) {
		SetBodyJson(body);
        // The body is stored before the post, as in the other synchronized setters.
        return prepRequest("post", "FarmLabHost", "attribute/current/{attribute}/".replace("{attribute}", attribute),Void.class);
	}
	
	/** device.SetAttributeDefaultValue.
	 * <pre><code>
	 *  String attribute = getAttribute();
	 *  String uuid = getUuid();
	 *  String token = getToken();
	 *  String body = getBody();
	 *  Void resp = LabClient.Build(uuid, token).SetAttributeDefaultValue(attribute, body).set();
	 * </code></pre> */
	public synchronized Void SetAttributeDefaultValue(String attribute, String body) {
		SetBodyJson(body);
        return prepRequest("post", "FarmLabHost", "attribute/default/{attribute}/".replace("{attribute}", attribute),Void.class);
	}

	/** device.Connections.
	 * <pre><code>
	 *  String uuid = getUuid();
     *  String token = getToken();
     *  ConnectionPoints resp = LabClient.Build(uuid, token).GetConnectionPoints().get();
	 * </code></pre> */
	public ConnectionPoints GetConnectionPoints() {
        return prepRequest("get", "FarmLabHost", "connections/", ConnectionPoints.class);
	}

    /** device.DeviceJob.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  List<DailyJobConfig> resp = LabClient.Build(uuid, token).GetDeviceDailyJobs().get();
     * </code></pre> */
    public List<DailyJobConfig> GetDeviceDailyJobs() {
        return prepRequestList("get", "SchedulerLabHost", "schedules/", DailyJobConfig.class);
    }

    /** device.ScheduleDeviceDailyJob.
     * <pre><code>
     *  DailyJobConfig config = new DailyJobConfig();
     *  String uuid = getUuid();
     *  String token = getToken();
     *  Void resp = LabClient.Build(uuid, token).ScheduleDeviceDailyJob(config).set();
     * </code></pre> */
    synchronized public Void ScheduleDeviceDailyJob(DailyJobConfig config) {
        SetBodyJson(config);
        return prepRequest("post", "SchedulerLabHost", "schedule/daily/", Void.class);
    }

    /** device.Removedevicejob.
     * <pre><code>
     *  String job = getJob();
     *  String uuid = getUuid();
     *  String token = getToken();
     *  Void resp = LabClient.Build(uuid, token).RemoveDeviceJob(job).remove();
     * </code></pre> */
    public Void RemoveDeviceJob(String job) {
        return prepRequest("delete", "SchedulerLabHost", "schedule/{job}/".replace("{job}", job),Void.class);
    }

    /** device.Setdevicejobstatus.
     * <pre><code>
     *  String job = getJob();
     *  JobStatus jstatus = getJstatus();
     *  String uuid = getUuid();
     *  String token = getToken();
     *  Void resp = LabClient.Build(uuid, token).SetDeviceJobStatus(job, jstatus).set();
     * </code></pre> */
    public Void SetDeviceJobStatus(String job, JobStatus status) {
        // status.toString() fills {status}, so a null status throws NullPointerException. job goes
        // in unencoded.
        return prepRequest("post", "SchedulerLabHost", "schedule/{job}/status/{status}/".replace("{job}", job).replace("{status}", status.toString()),Void.class);
    }

    /** device.DeviceNotificationThresholds.
     * <pre><code>
     *  String deviceUuid = getDeviceUuid();
     *  String uuid = getUuid();
     *  String token = getToken();
     *  List<NotificationThreshold> resp = LabClient.Build(uuid, token).getDeviceNotificationThresholds(deviceUuid).get();
     * </code></pre> */
    public List<NotificationThreshold> getDeviceNotificationThresholds(String deviceUuid) {
        return prepRequestList("get", "ClientLabHost", "notif_thresholds/", NotificationThreshold.class);
    }

    /** device.DeviceNotificationThresholds.
     * <pre><code>
     *  String product = getProduct();
     *  String deviceUuid = getDeviceUuid();
     *  String uuid = getUuid();
     *  String token = getToken();
     *  List<NotificationThreshold> resp = LabClient.Build(uuid, token).getDeviceNotificationThresholds(deviceUuid, product).get();
     * </code></pre> */
    public List<NotificationThreshold> getDeviceNotificationThresholds(String deviceUuid,String product) {
        // The product is URL-encoded into the query string, while the rest of the path is fixed.
        return prepRequestList("get", "ClientLabHost", "notif_thresholds/?product="+Cypher.UrlEncodeUTF8(product), NotificationThreshold.class);
    }

    /** device.DeviceNotificationThresholds.
     * <pre><code>
     *  String deviceUuid = getDeviceUuid();
     *  String uuid = getUuid();
     *  String token = getToken();
     *  List<NotificationThreshold> thresholds = getThresholds();
     *  Void resp = LabClient.Build(uuid, token).setDeviceNotificationThresholds(deviceUuid, thresholds).set();
     * </code></pre> */
    synchronized public void setDeviceNotificationThresholds(String deviceUuid,List<NotificationThreshold> thresholds) {
        SetBodyJson(thresholds);
        // The response is read as Void and discarded; this method returns nothing.
        prepRequest("post", "ClientLabHost", "notif_thresholds/", Void.class);
    }

    /** device.NotificationsFlags.
     * <pre><code>
     *  NotificationsFlags notifFlag = getNotifFlag();
     *  String uuid = getUuid();
     *  String token = getToken();
     *  Void resp = LabClient.Build(uuid, token).setNotificationsFlags(notifFlag).set();
     * </code></pre> */
    synchronized public Void setNotificationsFlags(NotificationsFlags flags) {
        SetBodyJson(flags);
        return prepRequest("post", "ClientLabHost", "notificationsflags/", Void.class);
    }

    /** device.NotificationsFlags.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  NotificationsFlags resp = LabClient.Build(uuid, token).getNotificationsFlags().get();
     * </code></pre> */
    public NotificationsFlags getNotificationsFlags() {
        return prepRequest("get", "ClientLabHost", "notificationsflags/", NotificationsFlags.class);
    }

    /** device.NotificationsConfig.
     * <pre><code>
     *  NotificationsConfig notifConfig = getNotifConfig();
     *  String uuid = getUuid();
     *  String token = getToken();
     *  Void resp = LabClient.Build(uuid, token).setNotificationsConfig(notifConfig).set();
     * </code></pre> */
    synchronized public Void setNotificationsConfig(NotificationsConfig notifConfig) {
        SetBodyJson(notifConfig);
        return prepRequest("post", "ClientLabHost", "notifications-config/", Void.class);
    }

    /** device.NotificationsConfig.
     * <pre><code>
     *  String uuid = getUuid();
     *  String token = getToken();
     *  NotificationsConfig resp = LabClient.Build(uuid, token).getNotificationsConfig().get();
     * </code></pre> */
    public NotificationsConfig getNotificationsConfig() {
        return prepRequest("get", "ClientLabHost", "notifications-config/", NotificationsConfig.class);
    }

    /** device.RepairIdentifiers.
     * <pre><code>
     *  DeviceIdentifiers identifiers = getIdentifiers();
     *  String uuid = getUuid();
     *  String token = getToken();
     *  DeviceIdentifiers resp = LabClient.Build(uuid, token).repairIdentifiers(identifiers).get();
     * </code></pre> */
    synchronized public DeviceIdentifiers repairIdentifiers(DeviceIdentifiers identifiers) {
        SetBodyJson(identifiers);
        // Posts the identifiers as JSON and returns the DeviceIdentifiers read back from the
        // response.
        return prepRequest("post", "FarmLabHost", "repair_id/", DeviceIdentifiers.class);
    }

    public String GetHomeHost(){
        // The response body is read as a String.
        return prepRequest("get", "FarmLabHost", "homehost/", String.class);
    }
}
