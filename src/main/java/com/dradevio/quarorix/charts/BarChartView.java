package com.dradevio.quarorix.charts;

import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.model.Item;
import com.dradevio.quarorix.model.MeasureType;
import com.dradevio.quarorix.model.Tag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * List adapter that draws one horizontal bar per entry in the ChartActivity's history, for the
 * selected measure type. Each row stands for one sampling period; row n is n sampling periods
 * before the activity's start time. Binding a row first asks the activity to load missing data,
 * then labels the row with its time and sizes the bar from the measure value relative to the
 * threshold. setMeasureType and setThreshold re-render all rows. measureType has to be set before
 * rows are bound. Tapping a row either closes the open menu or opens the tag editor for that
 * period.
 */
public class BarChartView extends BaseAdapter implements OnItemClickListener {
	private LayoutInflater inflater;

	private ChartActivity chartActivity;
	private ListView listView;
	private MeasureType measureType;
	private int threshold;
	private boolean dataLoadingEnabled;
	private DisplayMetrics metrics;

	/**
	 * Caches a row's child views, so a recycled row is not searched again.
	 */
	private class ItemHolder {
		BarItem value;
		TextView text;
		TextView time;		
	}

	/**
	 * Registers itself as the list's click listener, so a new adapter on the same ListView
	 * replaces any earlier listener.
	 */
	public BarChartView(ChartActivity chartActivity, ListView listView, LayoutInflater inflater, ChartFragment fragment) {
		this.chartActivity = chartActivity;
		this.inflater = inflater;
		this.listView = listView;
		dataLoadingEnabled = true;

		this.listView.setOnItemClickListener(this);
		this.metrics = chartActivity.getResources().getDisplayMetrics();
	}

	/**
	 * Moves paddingStart sampling periods back from the start time; for example, with 300-second
	 * sampling and a padding of 2, the result is 600,000 ms before the start. Returns null while
	 * the activity has no start time.
	 */
	public Calendar getVisibleStartDate(int paddingStart) {
		Calendar startTime = chartActivity.getStartTime();
		if (startTime == null) {
			return null;
		}
		Calendar visibleStartDate = Calendar.getInstance();
		visibleStartDate.setTimeInMillis(startTime.getTimeInMillis());
		visibleStartDate.setTimeInMillis(visibleStartDate.getTimeInMillis() - (long) paddingStart * chartActivity.getDuration().getSampling() * 1000);

		return visibleStartDate;
	}

	/**
	 * Treats listViewWidth plus paddingEnd as a count of sampling periods and steps back that many
	 * from the start time; for example, 10 plus 2 at 60-second sampling gives 720,000 ms before
	 * the start.
	 */
	public Calendar getVisibleEndDate(int listViewWidth, int paddingEnd) {
		Calendar startTime = chartActivity.getStartTime();
		if (startTime == null) {
			return null;
		}
		Calendar visibleEndDate = Calendar.getInstance();
		visibleEndDate.setTimeInMillis(startTime.getTimeInMillis());
		visibleEndDate.setTimeInMillis(visibleEndDate.getTimeInMillis() - (long) (listViewWidth + paddingEnd) * chartActivity.getDuration().getSampling() * 1000);

		return visibleEndDate;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return chartActivity.getHistory().size();
	}

	@Override
	public Object getItem(int position) {
		return chartActivity.getHistory().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Formats a sample whose first element is epoch seconds, as its date followed by the remaining
	 * values separated by spaces.
	 */
	private String dumpMetrics(List<Number> metrics) {
		Date date = new Date();
		date.setTime(metrics.get(0).longValue() * 1000L);
		String result = " " + date + " >";
		for (int i = 1; i < metrics.size(); i++) {
			result += " " + metrics.get(i);
		}

		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any failure while binding is logged and the view is still returned, so one bad row does
		// not stop the whole list from drawing.
		try {
			if (dataLoadingEnabled) {
				// Done before binding, so the activity can fetch history for this position as the
				// list scrolls.
				chartActivity.loadMissing(position);
			}

			ItemHolder holder;
			if (convertView == null) {
				// The layout is expected to have the BarItem as child 0, with the value text as
				// its first child, and the time label as child 1.
				convertView = inflater.inflate(R.layout.activity_chart_listitem, listView, false);
				RelativeLayout layout = (RelativeLayout) convertView;
				holder = new ItemHolder();
				holder.value = (BarItem) layout.getChildAt(0);
				holder.text = (TextView) holder.value.getChildAt(0);
				holder.time = (TextView) layout.getChildAt(1);

				TagsIcon tagsIcon = (TagsIcon) holder.value.findViewById(R.id.tagsIcon);
				// Set only when a row is first inflated; recycled rows keep the flag they were
				// created with.
				tagsIcon.setDangerous(this.chartActivity.isDangerous());

				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable
			// instead.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				holder.value.setBackgroundDrawable(chartActivity.getResources().getDrawable(R.drawable.button_chart_bar));
			} else {
				holder.value.setBackground(chartActivity.getResources().getDrawable(R.drawable.button_chart_bar));
			}

			holder.value.setVisibility(View.VISIBLE);
			updateGraticule(position, holder);
			updateItem(position, holder, (Item) getItem(position));
		} catch (Exception e) {
			Log.e("bigint", "BarChartView.getView: " + e.getMessage());
			e.printStackTrace();
		}

		return convertView;
	}

	private void updateItem(int position, ItemHolder holder, Item item) {
		if (item.datapoint != null) {
			double nValue = 0;
			String nText = "";

			// Picks the value for the bar length and the label text from the datapoint field
			// matching the selected measure. Unknown types leave the value at 0 with an empty
			// label.
			switch (measureType) {
				case CO2:
					nValue = item.datapoint.getCarbonDioxide().getValue().intValue();
					nText = item.datapoint.getCarbonDioxide().toString();
					break;
				case PM:
					nValue = item.datapoint.getParticulateMatter().getValue().doubleValue();
					nText = item.datapoint.getParticulateMatter().toString(chartActivity);
					break;
				case TMP:
					nValue = item.datapoint.getTemperature().getValue().doubleValue();
					nText = item.datapoint.getTemperature().toString(chartActivity.getTemperatureUnit(), chartActivity);
					break;
				case RAWL:
					nValue = item.datapoint.getGlobalIndex().getValue().intValue();
					// The global index is capped at 100 for both the bar and the label; the label
					// cap parses the text, so it relies on that text being an integer.
					if (nValue > 100) nValue = 100;
					nText = item.datapoint.getGlobalIndex().toString();
					if (Integer.parseInt(nText) > 100) nText = "100";
					break;
				case HUM:
					nValue = item.datapoint.getHumidity().getValue().intValue();
					nText = item.datapoint.getHumidity().toString();
					break;
				case VOC:
					nValue = item.datapoint.getVolatileCompound().getValue().intValue();
					nText = item.datapoint.getVolatileCompound().toString();
					break;
				default:
					Log.w("bigint", "Unsupported measureType" + measureType);
					break;
			}

			// The threshold sits at half the screen width; for example, a value of 500 with a
			// threshold of 1000 gives dv = 0.25, and on a 1080-pixel-wide screen the bar is 270
			// pixels.
			double dv = nValue / (threshold * 2);
			holder.text.setText(nText);
			// Values equal to the threshold also count as exceeding it, which switches the bar to
			// its exceed drawable state.
			holder.value.setExceed(nValue >= threshold);
			holder.value.setHasTags(!item.tagList.isEmpty());
			holder.value.setTagsSynchronized(item.tagsSynchronized);

			// Set width, keeping room for the text and the tags icon on short bars
			ViewGroup.LayoutParams layoutParams = holder.value.getLayoutParams();
			int width = (int) Math.round(dv * metrics.widthPixels);
			// Bars under 400 pixels are widened to at least the label's text width plus 27dp, so
			// the text and the tags icon still fit.
			if (width < 400) {
				Paint paint = holder.text.getPaint();
				String str = holder.text.getText().toString();
				int l = (int) paint.measureText(str, 0, str.length());

				float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, metrics);

				width = Math.max(width, l + (int) px);
			}
			layoutParams.width = width;

			// Animates a bar only the first time its item is bound; setMeasureType clears the flag
			// so bars animate again after a switch.
			if (!item.rendered) {
				item.rendered = true;
				Animation translate = AnimationUtils.loadAnimation(chartActivity, R.anim.translate_bar);
				holder.value.startAnimation(translate);
			}
		} else {
			// Rows without a datapoint get a zero-width bar and no text.
			holder.text.setText("");
			ViewGroup.LayoutParams layoutParams = holder.value.getLayoutParams();
			layoutParams.width = 0;
		}
	}

	private void updateGraticule(int position, ItemHolder holder) {
		Calendar startTime = Calendar.getInstance();
		// The long cast keeps position times sampling times 1000 from overflowing int.
		startTime.setTimeInMillis(chartActivity.getStartTime().getTimeInMillis() - ((long) position * chartActivity.getDuration().getSampling() * 1000));
		// The row's label comes from the Duration's graticule for that row's own time, for example
		// three hours before the start at position 3 with 3600-second sampling.
		holder.time.setText(chartActivity.getDuration().getGraticule(chartActivity, startTime));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// While the menu is open, a tap only closes it and does not edit tags.
		if (!chartActivity.getMenu().isClosed()) {
			chartActivity.hideMenu();
		} else {
			Item item = (Item) getItem(position);
			BarItem barItem = (BarItem) view.findViewById(R.id.barItem);

			// The tag editor opens only when the item's tags are synchronized, so a pending sync
			// cannot be edited over.
			if (item.tagsSynchronized) {
				List<Tag> tagList = item != null ? item.tagList : null;
				if (tagList == null) {
					tagList = new ArrayList<Tag>();
				}

				// The editor gets the activity's danger flag, not this bar's exceed state.
				boolean exceed = chartActivity.isDangerous();
				chartActivity.editTags(tagList, chartActivity.getItemStartTime(position).getTime(), chartActivity.getDuration().getSampling(), exceed, false, item, barItem);
			}
		}
	}

	public void setChartActivity(ChartActivity chartActivity) {
		this.chartActivity = chartActivity;
	}

	/**
	 * Clears every item's rendered flag before redrawing, so the rows animate in with the new
	 * measure.
	 */
	public void setMeasureType(MeasureType measureType) {
		this.measureType = measureType;

		for (Item item: chartActivity.getHistory()) {
			item.rendered = false;
		}

		notifyDataSetChanged();
	}

	/**
	 * When false, getView stops asking the activity to load missing data.
	 */
	public void setDataLoadingEnabled(boolean dataLoadingEnabled) {
		this.dataLoadingEnabled = dataLoadingEnabled;
	}
}
