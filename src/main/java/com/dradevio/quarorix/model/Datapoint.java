/*
 * Holds one time-stamped set of readings (global index, temperature, humidity, particulate matter,
 * volatile compound, carbon dioxide), each wrapped in its sensor class. Instances come from raw
 * values, from a DatapointStrip whose sensor names line up with a parallel list of numbers, or
 * from a SimpleDatapoint. A static lastData slot holds the most recent point. It starts as a
 * placeholder with global index -1.
 */
package com.dradevio.quarorix.model;

import android.util.Log;

import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.SimpleDatapoint;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * A set of sensor measurements taken at a given time
 */
public class Datapoint implements Serializable {

    /**
     * Static reference on the last datapoint instance
     */
    static Datapoint lastData = new Datapoint(Calendar.getInstance(), -1, null, null, 0f, 0, 0);

    /**
     * Timestamp of the readings; the strip constructor leaves it null when the strip has no "time"
     * sensor.
     */
    Calendar time;
    GlobalIndex globalIndex;
    ParticulateMatter particulateMatter;

    Temperature temperature;

    Humidity humidity;

    CarbonDioxide carbonDioxide;

    VolatileCompound volatileCompound;

    /**
     * Constructs a new instance of Datapoint, set the
     * globalIndex to -1 (ie: not computed ...)
     */
    public Datapoint() {
        // Defaults: index -1, temperature and humidity null, and the other three readings zero
        // rather than null.
        this(Calendar.getInstance(), -1, null, null, 0f, 0, 0);
    }

    public Datapoint(Calendar time, int globalIndex, Double temperature, Integer humidity,
                     float particulateMatter, int volatileCompound, int carbonDioxide) {
        this.time = time;
        this.globalIndex = new GlobalIndex(globalIndex);
        this.temperature = new Temperature(temperature);
        this.humidity = new Humidity(humidity);
        this.particulateMatter = new ParticulateMatter(particulateMatter);
        this.volatileCompound = new VolatileCompound(volatileCompound);
        this.carbonDioxide = new CarbonDioxide(carbonDioxide);
    }

    /**
     * Sensor names and data are read in step, so the name at position i labels data.get(i). Fields
     * whose sensor is absent from the strip stay null. A data list shorter than the sensor list
     * throws IndexOutOfBoundsException.
     */
    public Datapoint(DatapointStrip sample, List<Number> data) {
        Iterator it = sample.getSensors().iterator();
        int index = 0;
        while (it.hasNext()) {
            String sensorName = it.next().toString();
            if (sensorName.equals("time")) {
                this.time = Calendar.getInstance();
                // Strip times are epoch seconds, multiplied by 1000 for Calendar.
                this.time.setTimeInMillis(data.get(index).longValue() * 1000);
            } else if (sensorName.equals("allpollu")) {
                this.globalIndex = new GlobalIndex(data.get(index).intValue());
            } else if (sensorName.equals("tmp")) {
                this.temperature = new Temperature(data.get(index).doubleValue());
            } else if (sensorName.equals("hum")) {
                this.humidity = new Humidity(data.get(index).intValue());
            } else if (sensorName.equals("pm")) {
                this.particulateMatter = new ParticulateMatter(data.get(index).floatValue());
            } else if (sensorName.equals("voc")) {
                this.volatileCompound = new VolatileCompound(data.get(index).intValue());
            } else if (sensorName.equals("co2")) {
                this.carbonDioxide = new CarbonDioxide(data.get(index).intValue());
            } else {
                // Unknown names are logged and skipped. The index still advances below, which
                // keeps later names aligned with their values.
                Log.w("bigint", "Unknow sensor " + sensorName);
            }
            index++;
        }
    }

    /**
     * Every boxed field of p is unboxed, so a null field throws NullPointerException.
     */
    public Datapoint(SimpleDatapoint p) {
        this.time = Calendar.getInstance();
        // p.time is passed to setTimeInMillis unchanged, with no seconds-to-milliseconds scaling.
        this.time.setTimeInMillis(p.time);
        this.globalIndex = new GlobalIndex(p.allpollu.intValue());
        // tmp is read as a float, then widened to Double for Temperature.
        this.temperature = new Temperature(Double.valueOf(p.tmp.floatValue()));
        this.humidity = new Humidity(p.hum.intValue());
        this.particulateMatter = new ParticulateMatter(p.pm.floatValue());
        this.volatileCompound = new VolatileCompound(p.voc.intValue());
        this.carbonDioxide = new CarbonDioxide(p.co2.intValue());
    }

    /**
     * Shared across the process; setLast replaces it, and before any call it is the placeholder
     * from the static initializer.
     */
    public static Datapoint getLast() {
        return lastData;
    }

    public static void setLast(Datapoint last) {
        Datapoint.lastData = last;
    }

    public Calendar getTime() {
        return time;
    }

    public GlobalIndex getGlobalIndex() {
        return globalIndex;
    }

    public ParticulateMatter getParticulateMatter() {
        return particulateMatter;
    }

    public Temperature getTemperature() {
        return temperature;
    }

    public Humidity getHumidity() {
        return humidity;
    }

    public CarbonDioxide getCarbonDioxide() {
        return carbonDioxide;
    }

    public void setTime(Calendar time) {
        this.time = time;
    }

    public void setParticulateMatter(ParticulateMatter particulateMatter) {
        this.particulateMatter = particulateMatter;
    }

    public void setTemperature(Temperature temperature) {
        this.temperature = temperature;
    }

    public void setHumidity(Humidity humidity) {
        this.humidity = humidity;
    }

    public void setCarbonDioxide(CarbonDioxide carbonDioxide) {
        this.carbonDioxide = carbonDioxide;
    }

    public VolatileCompound getVolatileCompound() {
        return volatileCompound;
    }

    public void setVolatileCompound(VolatileCompound volatileCompound) {
        this.volatileCompound = volatileCompound;
    }

    public void setGlobalIndex(GlobalIndex globalIndex) {
        this.globalIndex = globalIndex;
    }

    @Override
    public String toString() {
        // Prints the time in seconds and needs a non-null time.
        return "Datapoint > time : " + time.getTimeInMillis()/1000 + ", global: " + globalIndex;
    }
}
