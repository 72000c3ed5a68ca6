/*
 * Works out which warm-up phase a device is in from its device info and measure type, and how far
 * along it is. currentStep holds elapsed days and nbStep the phase length, and both are 0 in the
 * normal phase.
 */
package com.dradevio.quarorix.model;

import com.quarorix.liblabclient.domain.DeviceInfoData;

public class WarmUpPeriod {
    private WarmUpPeriodType type;
    private int currentStep;
    private int nbStep;

    public WarmUpPeriod(WarmUpPeriodType type, int currentStep, int nbStep) {
        this.type = type;
        this.currentStep = currentStep;
        this.nbStep = nbStep;
    }

    /**
     * Reboot checks apply only to measure types other than PM and RAWL, and there they take
     * precedence over the initial-usage phase. For example, initUsagePeriod 259200 seconds is 3
     * days: PM gives NORMAL (0 of 0), RAWL gives INIT (3 of 6), and another type with rebootPeriod
     * 1 gives REBOOT (1 of 3).
     */
    public static WarmUpPeriod getFromDeviceInfo(DeviceInfoData data, MeasureType measureType) {

        // set default values for reboot period
        int rebootDays = Integer.MAX_VALUE;
        if(data.getRebootPeriod() != null) {
            rebootDays = data.getRebootPeriod().intValue();
        }

        // set default values for init usage period
        int initDays = 0;
        if(data.getInitUsagePeriod() != null) {
            initDays = (int) (data.getInitUsagePeriod() / 86400); // convert from seconds to days
        }

        int nbDays = 0;
        WarmUpPeriodType type;

        if(measureType == MeasureType.PM) {
            if (initDays < 2) {
                type = WarmUpPeriodType.INIT;
                nbDays = 2;
            } else {
                type = WarmUpPeriodType.NORMAL;
                initDays = 0;
            }
        } else if(measureType == MeasureType.RAWL) {
            if (initDays < 6) {
                type = WarmUpPeriodType.INIT;
                nbDays = 6;
            } else {
                type = WarmUpPeriodType.NORMAL;
                initDays = 0;
            }
        } else {
            if (rebootDays < 3) {
                type = WarmUpPeriodType.REBOOT;
                nbDays = 3;
                initDays = rebootDays;
            } else if (initDays < 6) {
                type = WarmUpPeriodType.INIT;
                nbDays = 6;
            } else {
                type = WarmUpPeriodType.NORMAL;
                initDays = 0;
            }
        }

        return new WarmUpPeriod(type, initDays, nbDays);
    }


    public WarmUpPeriodType getType() {
        return type;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public int getNbStep() {
        return nbStep;
    }

}
