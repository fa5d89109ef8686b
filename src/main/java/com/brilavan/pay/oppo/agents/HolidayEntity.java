/*
 * A plain holder for two strings, dates and year, exposed both as public fields and through
 * getters and setters.
 */
package com.brilavan.pay.oppo.agents;

public class HolidayEntity {
    public String dates;
    public String year;

    public HolidayEntity() {

    }

    public String getDates() {
        return this.dates;
    }

    public String getYear() {
        return this.year;
    }

    public void setDates(String dates) {
        this.dates = dates;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
