/*
 * A plain mutable holder for one chart sample: a position (lat, lng), two fuel readings with their
 * raw forms and tank capacities, speed, an engine value and a time. Each field has a getter and a
 * setter with no checks, so any value is accepted and unset fields read as zero.
 */
package com.lannonia.model;

/**
 * Model Class To Handle Chart Data
 */

public class ChartReportItem {

    private double lat;
    private double lng;
    /**
     * Capacities are doubles while the fuel readings are floats, so arithmetic that mixes them
     * widens to double.
     */
    private double fuel1CapacityLiters;
    private double fuel2CapacityLiters;
    private float fuel;
    private float fuel2;
    /**
     * The raw readings sit beside fuel and fuel2, but nothing here links the two; a caller that
     * changes one must set the other itself.
     */
    private float rawFuel;
    private float rawFuel2;
    private float speed;
    private int engine;
    /**
     * A long with no unit enforced here; the code that fills it decides its unit.
     */
    private long time;

    public double getFuel1CapacityLiters() {
        return fuel1CapacityLiters;
    }

    public void setFuel1CapacityLiters(double fuel1CapacityLiters) {
        this.fuel1CapacityLiters = fuel1CapacityLiters;
    }

    public double getFuel2CapacityLiters() {
        return fuel2CapacityLiters;
    }

    public void setFuel2CapacityLiters(double fuel2CapacityLiters) {
        this.fuel2CapacityLiters = fuel2CapacityLiters;
    }

    public float getFuel() {
        return fuel;
    }

    public void setFuel(float fuel) {
        this.fuel = fuel;
    }

    public float getFuel2() {
        return fuel2;
    }

    public void setFuel2(float fuel2) {
        this.fuel2 = fuel2;
    }

    public float getRawFuel() {
        return rawFuel;
    }

    public void setRawFuel(float rawFuel) {
        this.rawFuel = rawFuel;
    }

    public float getRawFuel2() {
        return rawFuel2;
    }

    public void setRawFuel2(float rawFuel2) {
        this.rawFuel2 = rawFuel2;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getEngine() {
        return engine;
    }

    public void setEngine(int engine) {
        this.engine = engine;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
