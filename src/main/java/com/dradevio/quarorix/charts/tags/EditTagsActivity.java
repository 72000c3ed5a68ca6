/*
 * Screen for choosing tags for one time span. It reads the device info, the tag list, a start
 * date, a duration in seconds, a dangerous flag and a from-event flag from the launching Intent.
 * It hands these to a TagsListAdapter and shows the start date, and the end date when the duration
 * is positive. The adapter edits the same tag list and calls sendResultAndFinish, which returns
 * the list with RESULT_OK. The close button only finishes, so the result stays canceled.
 */
package com.dradevio.quarorix.charts.tags;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dradevio.quarorix.QuarorixActivity;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.model.Tag;
import com.dradevio.quarorix.view.ImageButtonDangerous;
import com.dradevio.quarorix.view.ListViewDangerous;
import com.dradevio.quarorix.view.TextViewDangerous;
import com.quarorix.liblabclient.domain.DeviceInfoData;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditTagsActivity extends QuarorixActivity {
	
	public static final String EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";

	public static final String EXTRA_TAGS_LIST = "TAGS_LIST";
	public static final String EXTRA_TAG_START = "TAG_START";
	public static final String EXTRA_TAG_DURATION = "TAG_DURATION";
	public static final String EXTRA_TAG_FROM_EVENT = "TAG_FROM_EVENT";
	public static final String EXTRA_TAG_IS_CURRENTLY_DANGEROUS = "TAG_IS_CURRENTLY_DANGEROUS";
	private List<Tag> tagsList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_tags);

		ListViewDangerous tagsView = (ListViewDangerous) findViewById(R.id.tagsList);
		DeviceInfoData deviceInfoData = (DeviceInfoData) getIntent().getExtras().getSerializable(EXTRA_DEVICE_INFO_DATA);
		// This same list object goes to the adapter, which changes it in place, and it is the
		// object sendResultAndFinish returns.
		tagsList = (List<Tag>) getIntent().getExtras().get(EXTRA_TAGS_LIST);
		Date start = (Date) getIntent().getExtras().get(EXTRA_TAG_START);
		Integer duration = (Integer) getIntent().getExtras().get(EXTRA_TAG_DURATION);
		// Both flags are unboxed as they are read, so these extras must be present.
		boolean dangerous = (Boolean) getIntent().getExtras().get(EXTRA_TAG_IS_CURRENTLY_DANGEROUS);
		boolean fromEvent = (Boolean) getIntent().getExtras().get(EXTRA_TAG_FROM_EVENT);

		// fromEvent is passed as the adapter's includeNone argument, so the "none" default tag is
		// listed only for event tags.
		TagsListAdapter adapter = new TagsListAdapter(this, deviceInfoData, R.layout.activity_edit_tags_listitem, tagsList, start, duration, dangerous, fromEvent);
		tagsView.setAdapter(adapter);
		tagsView.setDangerous(dangerous);

		ImageButtonDangerous closeTagEditImageButton = (ImageButtonDangerous) findViewById(R.id.closeTagEditButton);
		closeTagEditImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		closeTagEditImageButton.setDangerous(dangerous);

		TextViewDangerous title = (TextViewDangerous) findViewById(R.id.textViewTagsEditTitle);
		title.setDangerous(dangerous);

		TextViewDangerous date = (TextViewDangerous) findViewById(R.id.textViewTagsEditDate);
		Calendar startDate = Calendar.getInstance();
		startDate.setTime(start);
		String dateText = getString(R.string.tag_start_date) + " " + Utils.formatFullDateNumeric(this, startDate);
		// Every whitespace character becomes a no-break space, so a date label never wraps inside
		// itself; the " - " separator keeps normal spaces, so a line can break only there.
		dateText = dateText.replaceAll("\\s", "\u00A0");

		// A zero or negative duration shows the start date alone.
		if (duration > 0) {
			Calendar endDate = Calendar.getInstance();
			endDate.setTime(start);
			// The duration is in seconds: 3600 gives an end one hour after the start.
			endDate.add(Calendar.SECOND, duration);
			dateText += " - " + (getString(R.string.tag_end_date) + " " + Utils.formatFullDateNumeric(this, endDate))
					.replaceAll("\\s", "\u00A0");
		}

		date.setText(dateText);
		date.setDangerous(dangerous);
	}

	public void sendResultAndFinish() {
		Intent result = new Intent();
		// The cast relies on the list's runtime class being serializable, as it was when read from
		// the Intent.
		result.putExtra(EXTRA_TAGS_LIST, (Serializable)tagsList);
		setResult(RESULT_OK, result);
		finish();
	}

	public List<Tag> getTagsList() {
		return tagsList;
	}

	public void setTagsList(List<Tag> tagsList) {
		this.tagsList = tagsList;
	}
}
