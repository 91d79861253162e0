/*
 * One schedule entry, exchanged with JSON through JsonSerializer; its numeric parts start at 0 and
 * enabled starts at false.
 */
package com.normeren.Models;

public class SheduledItem extends JsonSerializer {

    public String time;
    public int weeks_days=0;
    public int day=0;
    public int month=0;
    public int year=0;
    public boolean enabled=false;
    public int hours=0;
    public int minutes=0;
    public String once;

    public int timeZone=0;

    @Override
    public String toString() {
        // The text leaves out enabled, once and timeZone.
        return String.format("week_days = %s, day = %s, month = %s, year = %s, hm = %s:%s, time = %s",weeks_days,day,month,year,hours,minutes,time);
    }
}
