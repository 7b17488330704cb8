// Stand-in for the attendance SDK's date range of archive control: a start and an end day.
package kd.sdk.wtc.wtp.business.archctrl.model;

import java.util.Date;

public class DateRange {

    private final Date startDate;

    private final Date endDate;

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
