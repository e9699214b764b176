// Stand-in of the platform type kd.bos.form.field.DateRangeEdit, written from this module's calls.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.control.Control;

public class DateRangeEdit extends Control {
    private Date minDate;
    private Date maxDate;

    public DateRangeEdit(String key) {
        super(key);
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }
}
