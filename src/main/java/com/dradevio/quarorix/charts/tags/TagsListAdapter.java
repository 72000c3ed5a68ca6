/*
 * Builds list rows from the default tags, one row grouping all non-default tags, and a last custom
 * row with a text editor. Each row's toggle button finds its Item by id. Checking a default row
 * adds a Tag for the span, unchecking a row removes that row's tags, and entering text in the
 * custom row adds a custom Tag. Each of these ends with sendResultAndFinish on the context, which
 * must be an EditTagsActivity and returns the tag list this adapter changes in place.
 */
package com.dradevio.quarorix.charts.tags;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.model.DefaultTags;
import com.dradevio.quarorix.model.Tag;
import com.dradevio.quarorix.view.AutoShowEditor;
import com.dradevio.quarorix.view.EditTextBackEvent;
import com.quarorix.liblabclient.domain.DeviceInfoData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TagsListAdapter extends BaseAdapter implements
		CompoundButton.OnCheckedChangeListener, AutoShowEditor.OnTextValidatedListener, AutoShowEditor.OnEditorBackListener {
	private static final String TAG = TagsListAdapter.class.getSimpleName();

	private List<Tag> tagList;
	private ArrayList<Item> itemList;
	private Context context;
	private DeviceInfoData deviceInfoData;
	private Date start;
	private Integer duration;
	private boolean currentlyDangerous;
	/**
	 * When false, the default tag whose resource is R.string.tag_none is left out of the rows.
	 */
	private final boolean includeNone;

	public TagsListAdapter(Context context, DeviceInfoData deviceInfoData,
						   int customViewId, List<Tag> tagList, Date start, Integer duration, boolean currentlyDangerous, boolean includeNone) {
		this.context = context;
		this.deviceInfoData = deviceInfoData;
		this.tagList = tagList;
		this.start = start;
		this.duration = duration;
		this.currentlyDangerous = currentlyDangerous;
		this.includeNone = includeNone;
		this.itemList = new ArrayList<Item>();

		// Rows are built once here; getView only reads itemList.
		populateItemList();
		notifyDataSetChanged();
	}

	private void populateItemList() {
		// first add items corresponding to default tags
		boolean addOhterItem = false;
		List<Tag> otherTags = new ArrayList<>();
		Resources resources = context.getResources();

		for (int i = 0; i < DefaultTags.getCount(); i++) {
			// Compares the default tag's resource id with tag_none, which marks the exclusive
			// "none" row.
			boolean noneFlag = DefaultTags.get(i).equals(R.string.tag_none);
			if (!noneFlag || includeNone) {
				String tagText = resources.getString(DefaultTags.get(i));
				// The id 0 is a placeholder; ids are renumbered by position further down.
				Item defaultItem = new Item(tagText, 0);
				defaultItem.setDefaultItem(true);
				defaultItem.setDefaultResource(DefaultTags.get(i));
				defaultItem.setNoneItem(noneFlag);
				itemList.add(defaultItem);
			}
		}

		// now look for other tags than default (or custom) in the tagList
		for (Tag tag : tagList) {
			// A default tag joins the row whose label equals the tag's text. If no row matches,
			// for example because the none row was left out, the tag stays in tagList but belongs
			// to no row.
			if (tag.isDefaultTag()) {
				for (Item item : itemList) {
					if (item.getText().equals(tag.getText(resources))) {
						item.addTag(tag);
						break;
					}
				}
			} else {
				otherTags.add(tag);
				addOhterItem = true;
			}
		}

		// and add a new item for all the other tags
		if (addOhterItem) {
			// Duplicates by description are removed for the label only, keeping the first. Three
			// tags with descriptions A, B, A give a label of the texts of A and B joined by ", ",
			// while the row holds all three tags.
			List<Tag> addedTags = new ArrayList<>();
			for(Tag tag : otherTags) {
				boolean tagAlreadyAdded = false;
				for(Tag added : addedTags) {
					if (added.getDescription().equals(tag.getDescription())) {
						tagAlreadyAdded = true;
						break;
					}
				}

				if (!tagAlreadyAdded)
					addedTags.add(tag);
			}

			StringBuilder itemText = new StringBuilder();
			for (int i = 0; i < addedTags.size(); i++) {
				itemText.append(addedTags.get(i).getText(resources));
				if (i < addedTags.size()-1)
					itemText.append(", ");
			}

			Item otherItem = new Item(itemText.toString(), itemList.size());
			// This row is neither custom nor default, so checking it does nothing in
			// onCheckedChanged; only unchecking it acts.
			otherItem.setCustomItem(false);
			for (Tag tag : otherTags) {
				otherItem.addTag(tag);
			}
			itemList.add(otherItem);
		}

		// make item ids that correspond to current position in itemList
		for (int i = 0; i < itemList.size(); i++) {
			itemList.get(i).setId(i);
		}

		// and finally add the custom item
		String customItemText = context.getResources().getString(
				R.string.tag_other);
		// The custom row is always added last, with its position as id; onTextValidation depends
		// on that.
		Item customItem = new Item(customItemText, itemList.size());
		customItem.setCustomItem(true);
		itemList.add(customItem);
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position equals the Item id because of the renumbering in populateItemList.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListView listView = (ListView) parent;
		Item item = itemList.get(position);
		TagToggleButton btn;
		LayoutInflater linf = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The first row is inflated from a separate layout; a new view is inflated on each call.
		if (position == 0) {
			btn = (TagToggleButton) linf.inflate(
					R.layout.activity_edit_tags_listitem_radius, listView,
					false);
		} else {
			btn = (TagToggleButton) linf.inflate(
					R.layout.activity_edit_tags_listitem, listView, false);
		}

		View ret;
		if (item.isCustom()) {
			EditTextBackEvent editText = (EditTextBackEvent) linf.inflate(R.layout.activity_edit_tags_edittext,
					listView, false);
			// The custom row's button does not toggle itself on tap and starts unchecked;
			// AutoShowEditor pairs it with the edit text.
			btn.setAutocheck(false);
			btn.setChecked(false);
			AutoShowEditor editor = new AutoShowEditor(context, null, btn, editText);
			ret = editor;
			editor.setOnTextValidatedListener(this);
			editor.setOnEditorBackListener(this);
		} else {
			btn.setChecked(item.hasTags());
			ret = btn;
		}

		btn.setText(item.getText());
		// The button id is the row position, which lets onCheckedChanged find the Item.
		btn.setId((int) getItemId(position));
		btn.setDangerous(currentlyDangerous);
		// The listener is set after setChecked, so setting the initial checked state here fires no
		// callback.
		btn.setOnCheckedChangeListener(this);

		return ret;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Item item = getItemById(buttonView.getId());
		EditTagsActivity activity = (EditTagsActivity)context;
		if (isChecked) {
			// Checking the custom row or the grouped other row does nothing here.
			if (!item.isCustom() && item.isDefaultItem()) {
				// Without device info no tag is added, but the activity still finishes and returns
				// the list unchanged.
				if(deviceInfoData != null)
					selectItem(item);
				activity.sendResultAndFinish();
			}
		}
		else {
			// Unchecking any row, including the other row, removes its tags and then finishes.
			removeTagsFrom(item);
			activity.sendResultAndFinish();
		}
	}

	private void selectItem(Item item) {
		String uuidString = deviceInfoData.getUuid();
		// The new tag takes the row's default resource, the device uuid, and the adapter's start
		// and duration.
		Tag tag = new Tag(item.getDefaultResource(), uuidString, start, duration);
		item.addTag(tag);
		tagList.add(tag);
		// NONE is exclusive
		if(item.isNoneItem()) {
			for(Item i : itemList) {
				if (i != item)
					removeTagsFrom(i);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * tagList keeps, as copies carrying the current device uuid (their own without device info),
	 * the tags that are neither this row's nor of this row's encoded default.
	 */
	private void removeTagsFrom(Item item) {
		// remove tag from tagList and from selected item
		String uuidString = deviceInfoData != null ? deviceInfoData.getUuid() : null;
		List<Tag> newTagList = new ArrayList<>();
		for(Tag t : tagList) {
			// Tags whose description equals the encoded description of the row's default resource
			// are dropped; all the others are rebuilt as new Tag objects.
			if (!t.getDescription().equals(DefaultTags.encodeDescription(item.getDefaultResource())))
				newTagList.add(new Tag(t.getDescription(), t.getId(), uuidString != null ? uuidString : t.getUuid(), t.getStart(), t.getDuration()));
		}
		// The rebuilt copies are new objects, so removeAll drops them only where Tag.equals
		// matches them with the row's own tags.
		newTagList.removeAll(item.getTags());
		// The list is cleared and refilled in place, so the activity, which holds the same
		// reference, sees the result.
		tagList.clear();
		item.clearTags();
		tagList.addAll(newTagList);
	}

	private Item getItemById(int id) {
		// Linear search by id; returns null if no row has that id.
		for (int i = 0; i < getCount(); i++) {
			Item item = (Item) getItem(i);
			if (item.getId() == id)
				return item;
		}

		return null;
	}

	@Override
	public void onTextValidation(View v, String text) {
		// Empty text is ignored and the editor stays open.
		if (!(text.isEmpty())) {
			TagToggleButton button = (TagToggleButton) ((AutoShowEditor) v)
					.getPassiveView();
			EditTagsActivity activity = (EditTagsActivity)context;
			// The custom row is always last in itemList.
			Item item = itemList.get(itemList.size() - 1);
			String uuidString = deviceInfoData != null ? deviceInfoData.getUuid() : null;
			// A custom tag gets id 0; its uuid is null when there is no device info.
			Tag tag = new Tag(text, 0, uuidString, start, duration);
			tagList.add(tag);
			item.addTag(tag);
			button.setChecked(true);
			button.setText(text);
			activity.sendResultAndFinish();
		}
	}

	@Override
	public void onEditorBack(AutoShowEditor editor, String text) {
		editor.cancelEdit();
	}

	public Date getEnd() {
		Date end = new Date();
		// Converts seconds to milliseconds: 3600 adds 3,600,000 ms. The product is computed as
		// int, so it is exact only up to 2,147,483 seconds.
		end.setTime(this.start.getTime() + this.duration * 1000);
		return end;
	}

	/**
	 * One row: its label, its position id, its kind flags, its default resource, and the tags
	 * attached to it.
	 */
	private class Item {
		private String text;
		private int id;
		private boolean customItem;
        private boolean defaultItem;
        private Integer defaultResource;
		private List<Tag> tags;
		private boolean noneItem;

		public Item(String text, int id) {
			this.tags = new ArrayList<Tag>();
			this.text = text;
			this.id = id;
			this.customItem = false;
			this.defaultItem = false;
			// Stays 0 for rows that are not default rows.
			this.defaultResource = 0;
		}

		public boolean isNoneItem() {
			return noneItem;
		}

		public void setNoneItem(boolean noneItem) {
			this.noneItem = noneItem;
		}

		public void addTag(Tag tag) {
			tags.add(tag);
		}

		public boolean hasTags() {
			return !tags.isEmpty();
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public boolean isCustom() {
			return customItem;
		}

		public void setCustomItem(boolean customItem) {
			this.customItem = customItem;
		}

        public boolean isDefaultItem() {
            return defaultItem;
        }

        public void setDefaultItem(boolean defaultItem) {
            this.defaultItem = defaultItem;
        }

        public Integer getDefaultResource() {
            return defaultResource;
        }

        public void setDefaultResource(Integer defaultResource) {
            this.defaultResource = defaultResource;
        }

		public List<Tag> getTags() {
			return tags;
		}

		public void clearTags() {
			tags.clear();
		}
	}
}
