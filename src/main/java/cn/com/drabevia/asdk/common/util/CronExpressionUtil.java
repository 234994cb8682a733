package cn.com.drabevia.asdk.common.util;

import org.quartz.CronExpression;

import java.text.ParseException;
import java.util.Date;

/**
 * Quartz cron expression (seconds minutes hours day-of-month month day-of-week [year]), evaluated
 * in the default time zone. Used for time windows, e.g. "* * 8-17 ? * MON-FRI" is satisfied
 * during working hours on weekdays.
 */
public class CronExpressionUtil {

    private final CronExpression expression;

    /**
     * @throws ParseException if the expression is not valid Quartz cron syntax
     */
    public CronExpressionUtil(String cronExpression) throws ParseException {
        this.expression = new CronExpression(cronExpression);
    }

    /**
     * Whether the date, to the second (milliseconds ignored), matches the expression.
     */
    public boolean isSatisfiedBy(Date date) {
        return expression.isSatisfiedBy(date);
    }

    /**
     * The first matching time strictly after the date, or null if there is none.
     */
    public Date getNextValidTimeAfter(Date date) {
        return expression.getNextValidTimeAfter(date);
    }
}
