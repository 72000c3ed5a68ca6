/*
 * Builds a time hierarchy of aggregated readings for one uuid. Five-minute samples are keyed by
 * their UTC-aligned start; hours, days, weeks and months are keyed by their start in the
 * configured zone. BuildOrGet methods round a timestamp down to its period and return that
 * element, creating it with start and end on first use, while the Get methods expect a key that is
 * already rounded. ComputeClusterElem rolls values up: hours from samples, days from hours, weeks
 * and months from days, and the cluster from its weeks. setTimezone must run before any clocking
 * or conversion call, since those calls read cDateTimeZone.
 */
package com.quarorix.liblabclient.domain.sample;

import com.quarorix.liblabclient.domain.Interval;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTimeZone;

@Deprecated
public class DataSampleCluster extends DataSampleClusterElem {

	private String uuid;
	private String timezone;
	private List<String> sensors;
	private List<String> units;
	/**
	 * Each map is keyed by the period's start second and kept sorted, so iteration runs from
	 * oldest to newest.
	 */
	private TreeMap<Long, DataSampleWeek> weeks;
	private TreeMap<Long, DataSampleDay> days;
	private TreeMap<Long, DataSampleHour> hours;
	private TreeMap<Long, DataSample> samples;
	private TreeMap<Long, DataSampleMonth> months;

	/**
	 * Set only by setTimezone; every clocking and conversion method reads it.
	 */
	private DateTimeZone cDateTimeZone;

	public DataSampleCluster() {
		months = new TreeMap<Long, DataSampleMonth>();
		weeks = new TreeMap<Long, DataSampleWeek>();
		days = new TreeMap<Long, DataSampleDay>();
		hours = new TreeMap<Long, DataSampleHour>();
		samples = new TreeMap<Long, DataSample>();
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String tz) {
		timezone = tz;
		// Resolving the Joda zone here keeps timezone and cDateTimeZone in step; an unknown id
		// makes forID throw.
		cDateTimeZone = DateTimeZone.forID(timezone);
	}

	public List<String> getSensors() {
		return sensors;
	}

	public void setSensors(List<String> sensors) {
		this.sensors = sensors;
	}

	public List<String> getUnits() {
		return units;
	}

	public void setUnits(List<String> units) {
		this.units = units;
	}

	public TreeMap<Long, DataSampleWeek> getWeeks() {
		return weeks;
	}

	public void setWeeks(TreeMap<Long, DataSampleWeek> weeks) {
		this.weeks = weeks;
	}

	public TreeMap<Long, DataSampleHour> getHours() {
		return hours;
	}

	public void setHours(TreeMap<Long, DataSampleHour> hours) {
		this.hours = hours;
	}

	public TreeMap<Long, DataSample> getSamples() {
		return samples;
	}

	public void setSamples(TreeMap<Long, DataSample> samples) {
		this.samples = samples;
	}

	public TreeMap<Long, DataSampleDay> getDays() {
		return days;
	}

	public void setDays(TreeMap<Long, DataSampleDay> days) {
		this.days = days;
	}

	public TreeMap<Long, DataSampleMonth> getMonths() {
		return months;
	}

	public void setMonths(TreeMap<Long, DataSampleMonth> months) {
		this.months = months;
	}

	/**
	 * Treats lUnix as a local wall-clock second and subtracts that local time's offset to get UTC.
	 * Example: in a +01:00 zone, 3600 becomes 0.
	 */
	public Long ConverLocalTimeToUtcTime(Long lUnix) {
		Long lMil;

		lMil = lUnix * 1000L;

		lMil = (lMil - cDateTimeZone.getOffsetFromLocal(lMil));

		lUnix = lMil / 1000L;

		return lUnix;
	}

	/**
	 * Adds the offset in force at that UTC instant. Example: in a +01:00 zone, 0 becomes 3600.
	 */
	public Long ConverUtcTimeToLocalTime(Long lUnix) {
		Long lMil;

		lMil = lUnix * 1000L;

		lMil = (lMil + cDateTimeZone.getOffset(lMil));

		lUnix = lMil / 1000L;

		return lUnix;
	}

	/**
	 * Rounds a timestamp in seconds down to the start of its month, week, day or hour in the zone
	 * and returns seconds; Monday is the first weekday for week numbering.
	 */
	private Long TimestampFilter(Long ftimestamp, int iType) {

		Calendar cTime;

		cTime = Calendar.getInstance(cDateTimeZone.toTimeZone());
		cTime.setFirstDayOfWeek(Calendar.MONDAY);

		cTime.setTimeInMillis(ftimestamp * 1000L);
		// Calendar.HOUR is the 12-hour field, so AM_PM is read too and set back in the HOUR case.
		int timeHour = cTime.get(Calendar.HOUR);
		int timeAMPM = cTime.get(Calendar.AM_PM);
		int timeDayOfMonth = cTime.get(Calendar.DAY_OF_MONTH);
		int timeWeek = cTime.get(Calendar.WEEK_OF_YEAR);
		int timeMonth = cTime.get(Calendar.MONTH);
		int timeYear = cTime.get(Calendar.YEAR);
		// The year the week belongs to: late December can be in week 1 of the next year, early
		// January in the last week of the previous one.
		int timeWeekYear = timeMonth == Calendar.DECEMBER && timeWeek == 1 ? timeYear + 1
				: timeMonth == Calendar.JANUARY && timeWeek > 50 ? timeYear - 1 : timeYear;

		// clear() drops every field, milliseconds included, so only the fields set below decide
		// the result, and unset ones take Calendar defaults.
		cTime.clear();

		switch (iType) {
		case Calendar.MONTH:
			cTime.set(Calendar.SECOND, 0);
			cTime.set(Calendar.MINUTE, 0);
			// AM_PM was cleared to AM, so HOUR 0 means midnight.
			cTime.set(Calendar.HOUR, 0);
			cTime.set(Calendar.DATE, 1);
			cTime.set(Calendar.MONTH, timeMonth);
			cTime.set(Calendar.YEAR, timeYear);
			break;
		case Calendar.WEEK_OF_YEAR:
			cTime.set(Calendar.SECOND, 0);
			cTime.set(Calendar.MINUTE, 0);
			cTime.set(Calendar.HOUR, 0);
			cTime.set(Calendar.WEEK_OF_YEAR, timeWeek);
			cTime.set(Calendar.MONTH, timeMonth);
			cTime.set(Calendar.YEAR, timeWeekYear);
			break;
		case Calendar.DAY_OF_MONTH:
			cTime.set(Calendar.SECOND, 0);
			cTime.set(Calendar.MINUTE, 0);
			cTime.set(Calendar.HOUR, 0);
			cTime.set(Calendar.DAY_OF_MONTH, timeDayOfMonth);
			cTime.set(Calendar.MONTH, timeMonth);
			cTime.set(Calendar.YEAR, timeYear);
			break;
		case Calendar.HOUR:
			cTime.set(Calendar.SECOND, 0);
			cTime.set(Calendar.MINUTE, 0);
			cTime.set(Calendar.HOUR, timeHour);
			cTime.set(Calendar.AM_PM, timeAMPM);
			cTime.set(Calendar.DAY_OF_MONTH, timeDayOfMonth);
			cTime.set(Calendar.MONTH, timeMonth);
			cTime.set(Calendar.YEAR, timeYear);
			break;
		}

		return cTime.getTimeInMillis() / 1000;

	}

	/**
	 * Memo of month starts keyed by the exact input second; it gains one entry for each distinct
	 * timestamp asked for.
	 */
	private final Map<Long, Long> rMonthCache = new HashMap<>();

	public Long ClockingMonth(Long lUnixTimestamp) {

		Long lClockingTimestamp = rMonthCache.get(lUnixTimestamp);

		if (lClockingTimestamp != null) {
			return lClockingTimestamp;
		}

		lClockingTimestamp = TimestampFilter(lUnixTimestamp, Calendar.MONTH);
		rMonthCache.put(lUnixTimestamp, lClockingTimestamp);

		return lClockingTimestamp;
	}

	/**
	 * The same memo scheme, applied to week starts.
	 */
	private final Map<Long, Long> rWeekCache = new HashMap<>();

	public Long ClockingWeek(Long lUnixTimestamp) {

		Long lClockingTimestamp = rWeekCache.get(lUnixTimestamp);

		if (lClockingTimestamp != null) {
			return lClockingTimestamp;
		}

		lClockingTimestamp = TimestampFilter(lUnixTimestamp,
				Calendar.WEEK_OF_YEAR);
		rWeekCache.put(lUnixTimestamp, lClockingTimestamp);

		return lClockingTimestamp;
	}

	/**
	 * Unlike months and weeks, days and hours are recomputed on every call.
	 */
	public Long ClockingDay(Long lUnixTimestamp) {

		return TimestampFilter(lUnixTimestamp,
				Calendar.DAY_OF_MONTH);
	}

	public Long ClockingHour(Long lUnixTimestamp) {

		return TimestampFilter(lUnixTimestamp, Calendar.HOUR);

	}

	public DataSampleMonth BuildOrGetMonth(Long lUnixTimestamp) {
		return GetMonth(ClockingMonth(lUnixTimestamp));
	}

	/**
	 * The key must already be a month start, as BuildOrGetMonth provides. The element is created
	 * once and the same one is returned on later calls.
	 */
	public DataSampleMonth GetMonth(Long lClockingTimestamp) {

		if (months == null)
			months = new TreeMap<Long, DataSampleMonth>();

		if (months.get(lClockingTimestamp) == null) {
			DataSampleMonth dp;

			dp = new DataSampleMonth();
			dp.setStart(lClockingTimestamp);
			// 32 days past a month start always falls in the next month, whose start becomes the
			// end. Example: 1 January plus 32 days is 2 February, clocked to 1 February.
			dp.setEnd(ClockingMonth(lClockingTimestamp + (60L * 60L * 24L * 32L)));
			months.put(lClockingTimestamp, dp);
		}

		return months.get(lClockingTimestamp);

	}

	public DataSampleWeek BuildOrGetWeek(Long lUnixTimestamp) {
		return GetWeek(ClockingWeek(lUnixTimestamp));
	}

	public DataSampleWeek GetWeek(Long lClockingTimestamp) {

		if (weeks == null)
			weeks = new TreeMap<Long, DataSampleWeek>();

		if (weeks.get(lClockingTimestamp) == null) {
			DataSampleWeek dp;

			dp = new DataSampleWeek();
			dp.setStart(lClockingTimestamp);
			// Eight days past a week start falls inside the following week, so the end is that
			// week's start.
			dp.setEnd(ClockingWeek(lClockingTimestamp + (60L * 60L * 24L * 8L)));
			weeks.put(lClockingTimestamp, dp);
		}

		return weeks.get(lClockingTimestamp);

	}

	public DataSampleDay GetDay(Long lClockingTimestamp) {

		if (days == null)
			days = new TreeMap<Long, DataSampleDay>();

		if (days.get(lClockingTimestamp) == null) {
			DataSampleDay dp;

			dp = new DataSampleDay();
			dp.setStart(lClockingTimestamp);
			// Adding 25 hours instead of 24 still reaches the next day when a daylight-saving
			// change makes a day 23 or 25 hours long.
			dp.setEnd(ClockingDay(lClockingTimestamp + (60L * 60L * 25L)));
			days.put(lClockingTimestamp, dp);
		}

		return days.get(lClockingTimestamp);

	}

	public DataSampleHour GetHour(Long lClockingTimestamp) {

		if (hours == null)
			hours = new TreeMap<Long, DataSampleHour>();

		if (hours.get(lClockingTimestamp) == null) {
			DataSampleHour dp;

			dp = new DataSampleHour();

			dp.setStart(lClockingTimestamp);
			// One hour plus one minute falls inside the next hour, which ClockingHour rounds down
			// to that hour's start.
			dp.setEnd(ClockingHour(lClockingTimestamp
					+ ((60L * 60L) + (60L))));
			hours.put(lClockingTimestamp, dp);

		}

		return hours.get(lClockingTimestamp);

	}

	public DataSampleHour BuildOrGetHour(Long lUnixTimeStamp) {

		return GetHour(ClockingHour(lUnixTimeStamp));
	}

	public static Long SampleStart(Long lUnixTimestamp) {

		// Integer division floors to a 300-second boundary in UTC, not local time. Example: 1000 /
		// 300 = 3, and 3 × 300 = 900.
		return (lUnixTimestamp / DataSample.SAMPLE_RANGE * DataSample.SAMPLE_RANGE);
	}

	public DataSample BuildOrSample(Long lUnixTimestamp) {
		return GetSample(SampleStart(lUnixTimestamp));
	}

	public DataSample GetSample(Long lClockingTimestamp) {

		if (samples == null)
			samples = new TreeMap<Long, DataSample>();

		// A missing key gets a new empty sample, so lookups made during ComputeClusterElem add
		// entries to samples.
		if (samples.get(lClockingTimestamp) == null)
			samples.put(lClockingTimestamp, new DataSample());

		return samples.get(lClockingTimestamp);

	}

	/**
	 * Accumulator for one aggregate. It counts empty and full slots, keeps element-wise min and
	 * max, and sums averages, which End turns into a mean.
	 */
	private class MinMaxSumEmptyFull {
		public Long iEmpty;
		public Long iFull;

		DataSample cDataSampleSum;
		DataSample cDataSampleMin;
		DataSample cDataSampleMax;

		int iNumSum;

		public MinMaxSumEmptyFull() {
			iEmpty = 0L;
			iFull = 0L;
			iNumSum = 0;
			cDataSampleSum = new DataSample();
			cDataSampleMin = new DataSample();
			cDataSampleMax = new DataSample();
		}

		public void SetEmpty(Long iEmptyInit) {
			iEmpty = iEmptyInit;
		}

		/**
		 * Takes a child that is already computed: its empty and full counts are added, and its
		 * min, max and average are folded in. Each child weighs the same in the mean, however many
		 * samples it has.
		 */
		public void Loop(DataSampleClusterElem s) {
			iEmpty += s.getEmpty();
			iFull += s.getFull();

			cDataSampleMin.Min(s.getMin());
			cDataSampleMax.Max(s.getMax());
			cDataSampleSum.Add(s.getAverage());

			iNumSum++;

		}

		/**
		 * A raw sample counts as full when it holds values; a null or empty sample counts as
		 * empty.
		 */
		public void Loop(DataSample s) {

			if (s != null && s.size() > 0) {
				iFull++;

				cDataSampleMin.Min(s);
				cDataSampleMax.Max(s);
				cDataSampleSum.Add(s);

				iNumSum++;
			} else {
				iEmpty++;
			}

		}

		public <T extends DataSampleClusterElem> void End(T e, List<Interval> cTagList) {

			// With no full inputs the sum stays empty and no division by zero happens. Example:
			// averages 10 and 20 sum to 30, and 30 / 2 gives 15.
			if (iNumSum > 0) {
				cDataSampleSum.Div((double) iNumSum);
			}

			e.TagElement(cTagList);

			e.FullEmptyAverageMinMax(iFull, iEmpty, cDataSampleSum,
					cDataSampleMin, cDataSampleMax);
		}

	}

	/**
	 * Folds the week's listed days, read from days, into one result stored on the week.
	 */
	private void ComputeClusterElem(DataSampleWeek e, List<Interval> cTagList) {

		MinMaxSumEmptyFull mse = new MinMaxSumEmptyFull();

		for (Long i : e.getElements()) {
			DataSampleDay s = getDays().get(i);

			mse.Loop(s);
		}

		mse.End(e, cTagList);

	}

	/**
	 * Same scheme for a month, which is also built from days rather than from weeks.
	 */
	private void ComputeClusterElem(DataSampleMonth e, List<Interval> cTagList) {

		MinMaxSumEmptyFull mse = new MinMaxSumEmptyFull();

		for (Long i : e.getElements()) {
			DataSampleDay s = getDays().get(i);

			mse.Loop(s);
		}

		mse.End(e, cTagList);
	}

	/**
	 * A day is built from its listed hours.
	 */
	private void ComputeClusterElem(DataSampleDay e, List<Interval> cTagList) {

		MinMaxSumEmptyFull mse = new MinMaxSumEmptyFull();

		for (Long i : e.getElements()) {
			DataSampleHour s = getHours().get(i);

			mse.Loop(s);
		}

		mse.End(e, cTagList);
	}

	private void ComputeClusterElem(DataSampleHour e, List<Interval> cTagList) {

		MinMaxSumEmptyFull mse = new MinMaxSumEmptyFull();

		// Samples expected per hour minus the ones present
		Long lEmptyInitTmp = (60L / (DataSample.SAMPLE_RANGE / 60L)) - e.getElements().size();

		// Example: 60 / (300 / 60) = 12 expected samples; an hour listing 14 keys would give -2,
		// which is clamped to 0.
		if (lEmptyInitTmp < 0L) {
			lEmptyInitTmp = 0L;
		}

		mse.SetEmpty(lEmptyInitTmp);

		// Listed keys that have no sample get an empty one from GetSample and count as empty, on
		// top of the slots never listed. Example: 10 keys listed with 2 empty gives 2 + 2 = 4
		// empty and 8 full.
		for (Long i : e.getElements()) {
			DataSample s = GetSample(i);

			mse.Loop(s);
		}

		mse.End(e, cTagList);

	}

	/**
	 * Order matters because each level reads its children's stored results. Hours must be computed
	 * before days, and days before weeks and months; the cluster is computed last, from its weeks.
	 */
	public void ComputeClusterElem(List<Interval> cTagList) {

		for (java.util.Map.Entry<Long, DataSampleHour> i : getHours()
				.entrySet()) {
			ComputeClusterElem(i.getValue(), cTagList);
		}

		for (java.util.Map.Entry<Long, DataSampleDay> i : getDays()
				.entrySet()) {
			ComputeClusterElem(i.getValue(), cTagList);
		}

		for (java.util.Map.Entry<Long, DataSampleWeek> i : getWeeks()
				.entrySet()) {
			ComputeClusterElem(i.getValue(), cTagList);
		}

		for (java.util.Map.Entry<Long, DataSampleMonth> i : getMonths()
				.entrySet()) {
			ComputeClusterElem(i.getValue(), cTagList);
		}

		MinMaxSumEmptyFull mse = new MinMaxSumEmptyFull();

		// getElements is inherited. Each week key is resolved with GetWeek, which creates an
		// uncomputed week if none exists yet.
		for (Long i : getElements()) {
			DataSampleWeek s = GetWeek(i);

			mse.Loop(s);
		}

		mse.End(this, cTagList);

	}
}
