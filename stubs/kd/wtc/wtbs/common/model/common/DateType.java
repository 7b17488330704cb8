// Stand-in for the attendance base service's date type (workday, rest day, holiday) of a duty day.
package kd.wtc.wtbs.common.model.common;

public class DateType {

    private final Long id;

    public DateType(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
