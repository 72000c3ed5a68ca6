/*
 * Maps each NotificationThreshold to the views and text that edit it: a seek bar, a value text
 * view, a toggle button and a string resource for the shown value. getForNotificationThreshold
 * turns a threshold into its matching constant, whose public final fields then give the resource
 * ids to look up.
 */
package com.dradevio.quarorix.settings.externaldevices;

import android.support.annotation.IdRes;
import android.support.annotation.StringRes;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.settings.externaldevices.model.NotificationThreshold;

public enum TriggerEditorModel {

    /**
     * Each constant's arguments follow the constructor's order: threshold, seek bar id, value text
     * id, toggle id, value string.
     */
    VOC(
            NotificationThreshold.VOC,
            R.id.voc_trigger_seek_bar,
            R.id.voc_trigger_value,
            R.id.voc_trigger_toggle_button,
            R.string.nest_voc_trigger_value
    ),

    PM(
            NotificationThreshold.PM,
            R.id.pm_trigger_seek_bar,
            R.id.pm_trigger_value,
            R.id.pm_trigger_toggle_button,
            R.string.nest_pm_trigger_value
    ),

    CO2(
            NotificationThreshold.CO2,
            R.id.co2_trigger_seek_bar,
            R.id.co2_trigger_value,
            R.id.co2_trigger_toggle_button,
            R.string.nest_co2_trigger_value
    );

    //Nest data
    final public NotificationThreshold nestNotificationThreshold;

    //Resources
    @IdRes
    final public int seekBarId;
    @IdRes
    final public int textViewId;
    @IdRes
    final public int toggleButtonId;
    @StringRes
    final public int valueFormat;

    /**
     * Enum constructors run once per constant when the class loads, so these resource ids are
     * fixed for the whole run.
     */
    TriggerEditorModel(NotificationThreshold nestNotificationThreshold, @IdRes int seekBarId, @IdRes int textViewId, @IdRes int toggleButtonId, @StringRes int valueFormat) {
        this.nestNotificationThreshold = nestNotificationThreshold;
        this.seekBarId = seekBarId;
        this.textViewId = textViewId;
        this.toggleButtonId = toggleButtonId;
        this.valueFormat = valueFormat;
    }


    /**
     * Any threshold with no case below gives null, so callers must check for it; a null argument
     * throws a NullPointerException in the switch.
     */
    public static TriggerEditorModel getForNotificationThreshold(final NotificationThreshold nestNotificationThreshold) {
        TriggerEditorModel triggerEditorModel = null;
        switch (nestNotificationThreshold) {
            case VOC:
                triggerEditorModel = TriggerEditorModel.VOC;
                break;
            case PM:
                triggerEditorModel = TriggerEditorModel.PM;
                break;
            case CO2:
                triggerEditorModel = TriggerEditorModel.CO2;
                break;
        }
        return triggerEditorModel;
    }
}
