/*
 * Feeds an ExpandableListView with a list of settings groups built once in the constructor. There
 * is one group per device, in list order, followed by the add-device, language, temperature,
 * account, help and legal groups. Each group supplies its own icon, label, click handling and at
 * most one child view; the adapter only maps list positions onto that list. Device groups can
 * later be refreshed or reselected by MAC address, after which the list is redrawn through
 * notifyDataSetChanged.
 */
package com.dradevio.quarorix.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.helpers.TemperatureUnit;
import com.dradevio.quarorix.view.DangerousStyleableHelper;
import com.quarorix.liblabclient.domain.DeviceInfoData;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseExpandableListAdapter {
	
	private final boolean isDangerous;
	private final String lang;
	private final String userName;
	private final String password;
	private final TemperatureUnit temperatureUnit;
	private final String selectedDeviceUuid;
	private final ArrayList<DeviceInfoData> deviceInfoDataList;
	private final List<SettingsGroup> groups;
	private final ExpandableListView expandableListView;
	private final LayoutInflater layoutInflater;
	private final Context context;
	private final QuarorixSettingsGroup.Listener quarorixSettingsListener;
	private final AddQuarorixSettingsGroup.OnAddQuarorixClickListener onAddQuarorixClickListener;
	private final LanguageSettingsGroup.OnLanguageChangeListener onLanguageChangeListener;
	private final TemperatureSettingsGroup.OnTemperatureChangeListener onTemperatureChangeListener;
	private final HelpSettingsGroup.Listener helpSettingsListener;
	private final LegalSettingsGroup.Listener legalSettingsListener;


	public SettingsAdapter(ExpandableListView expandableListView, boolean isDangerous, ArrayList<DeviceInfoData> deviceInfoDataList, String selectedDeviceUuid, String lang, TemperatureUnit temperatureUnit, String userName, String password, LayoutInflater layoutInflater, Context context, QuarorixSettingsGroup.Listener quarorixSettingsListener, AddQuarorixSettingsGroup.OnAddQuarorixClickListener onAddQuarorixClickListener, LanguageSettingsGroup.OnLanguageChangeListener onLanguageChangeListener, TemperatureSettingsGroup.OnTemperatureChangeListener onTemperatureChangeListener, HelpSettingsGroup.Listener helpSettingsListener, LegalSettingsGroup.Listener legalSettingsListener) {
		this.isDangerous = isDangerous;
		this.deviceInfoDataList = deviceInfoDataList;
		this.selectedDeviceUuid = selectedDeviceUuid;
		this.lang = lang;
		this.temperatureUnit = temperatureUnit;
		this.userName = userName;
		this.password = password;

		groups = new ArrayList<SettingsGroup>();

		this.expandableListView = expandableListView;
		this.layoutInflater = layoutInflater;
		this.context = context;
		this.quarorixSettingsListener = quarorixSettingsListener;
		this.onAddQuarorixClickListener = onAddQuarorixClickListener;
		this.onLanguageChangeListener = onLanguageChangeListener;
		this.onTemperatureChangeListener = onTemperatureChangeListener;
		this.helpSettingsListener = helpSettingsListener;
		this.legalSettingsListener = legalSettingsListener;
		// Must stay last, because initGroups reads the fields assigned above.
		initGroups();
	}

	private void initGroups() {


		for (int i = 0; i < deviceInfoDataList.size(); i++) {

			String uuid = deviceInfoDataList.get(i).getUuid();
			// Selection is by UUID; a device with a null UUID is never selected.
			boolean isSelected = uuid != null && uuid.equals(selectedDeviceUuid);

			if (i == 0) {
				// Only the first device's name is stored, under the "UITEST_QUARORIX_NAME" key.
				Preferences.setPreference(context, "UITEST_QUARORIX_NAME", deviceInfoDataList.get(i).getName());
			}
			
			
			groups.add(new QuarorixSettingsGroup(
					deviceInfoDataList.get(i),
					isSelected,
					layoutInflater,
					context,
					isDangerous,
					quarorixSettingsListener
					));
		}

		groups.add(new AddQuarorixSettingsGroup(
				layoutInflater,
				context,
				isDangerous,
				onAddQuarorixClickListener
				));

		
		groups.add(new LanguageSettingsGroup(
				this,
				layoutInflater,
				context,
				isDangerous,
				onLanguageChangeListener,
				lang
				));

		groups.add(new TemperatureSettingsGroup(
				layoutInflater,
				context,
				isDangerous,
				onTemperatureChangeListener,
				temperatureUnit
				));

		groups.add(new AccountSettingsGroup(
				layoutInflater,
				context,
				isDangerous,
				userName,
				password
				));

		groups.add(new HelpSettingsGroup(
				layoutInflater,
				context,
				isDangerous,
				helpSettingsListener
				));

		groups.add(new LegalSettingsGroup(
				layoutInflater,
				context,
				isDangerous,
				legalSettingsListener
				));

		// When a group's onGroupItemClick returns true, the click is consumed and the list does
		// not expand or collapse that group. The default false lets the list expand or collapse
		// it.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupId, long id) {
				return ((SettingsGroup) getGroup(groupId)).onGroupItemClick();
			}
		});
	}


    


	@Override
	public int getGroupCount() {
		// Device groups plus the six fixed groups; for example, two devices give 8.
		return groups.size();
	}


	@Override
	public int getChildrenCount(int groupId) {
		// An expandable group has exactly one child row, its child view; other groups have none.
		return groups.get(groupId).isExpandable() ? 1 : 0;
	}

	

	@Override
	public Object getGroup(int groupId) {
		return groups.get(groupId);
	}


	@Override
	public Object getChild(int groupId, int childId) {
		// There is no child data object; child content comes straight from the group's
		// getChildView.
		return null;
	}

	

	@Override
	public long getGroupId(int groupId) {
		// Positions serve as IDs. This fits hasStableIds because groups are only ever added, in
		// order, during construction.
		return groupId;
	}


	@Override
	public long getChildId(int groupId, int childId) {
		// For example, group 3 with child 0 gives 300; each value is distinct because every group
		// has at most child 0.
		return groupId * 100 + childId;
	}

	

	@Override
	public boolean hasStableIds() {
		return true;
	}



	@Override
	public View getGroupView(int groupId, boolean isExpanded, View view, ViewGroup group) {

		SettingsGroup settingsGroup = groups.get(groupId);

		// A recycled view keeps its styling, so the danger style is applied only on inflation;
		// isDangerous is fixed for the adapter's lifetime.
		if (view == null) {
			view = layoutInflater.inflate(R.layout.settings_group, null);
			DangerousStyleableHelper.updateViewDangerousStyleRecursive(view, isDangerous);
		}



		ImageView indicator = (ImageView) view.findViewById(R.id.settings_group_expanded_indicator);

		// A non-expandable group always shows the collapsed indicator, even if the list reports it
		// as expanded.
		indicator.setBackgroundResource(
				settingsGroup.isExpandable() && isExpanded ?
						R.drawable.settings_group_expanded_indicator :
						R.drawable.settings_group_not_expanded_indicator
		);

		ImageView icon = (ImageView) view.findViewById(R.id.settings_group_icon);
		icon.setBackgroundResource(settingsGroup.getIcon());

		TextView label = (TextView) view.findViewById(R.id.settings_group_label);
		label.setText(settingsGroup.getLabel());

		return view;
	}



	@Override
	public View getChildView(int groupId, int childId, boolean isLastChild, View view, ViewGroup group) {
		SettingsGroup settingsGroup = groups.get(groupId);

		// The recycled view argument is ignored; each group returns its own child view.
		return settingsGroup.getChildView();
	}

	

	@Override
	public boolean isChildSelectable(int groupId, int childId) {
		return false;
	}

	

    public void updateQuarorix(DeviceInfoData deviceInfoData) {
    	for (SettingsGroup group : groups) {
    		if (!(group instanceof QuarorixSettingsGroup)) {
    			continue;
    		}
    		QuarorixSettingsGroup quarorixSettingsGroup = (QuarorixSettingsGroup) group;

    		// Groups are matched by MAC, and only the first match is updated. Groups whose device
    		// has no MAC are skipped.
    		if (quarorixSettingsGroup.getDeviceInfoData().getMac() != null && quarorixSettingsGroup.getDeviceInfoData().getMac().equals(deviceInfoData.getMac())) {
    			quarorixSettingsGroup.updateQuarorixData(deviceInfoData);
    			// Redraws the list so the refreshed group data shows.
    			notifyDataSetChanged();
    			break;
    		}
    	}
	}

	public void updateSelectedQuarorix(DeviceInfoData deviceInfoData) {
		for (SettingsGroup group : groups) {
			if (!(group instanceof QuarorixSettingsGroup)) {
				continue;
			}

			QuarorixSettingsGroup quarorixSettingsGroup = (QuarorixSettingsGroup) group;
			// Each device group with a MAC is set as selected exactly when its MAC equals the
			// given one; groups without a MAC keep their previous selection. A null given MAC
			// unselects every group that has a MAC.
			if (quarorixSettingsGroup.getDeviceInfoData().getMac() != null)
				quarorixSettingsGroup.setSelected(
						quarorixSettingsGroup
								.getDeviceInfoData()
								.getMac()
								.equals(deviceInfoData.getMac())
				);
		}

		notifyDataSetChanged();
	}
	
}
