/*
 * Tallies the outcome of each processed item and formats a run summary. Each updateStatus call
 * adds one to exactly one outcome counter and to processed, so processed equals the sum of the
 * three counters. The start time is fixed when the object is built. display reads the clock at
 * call time and reports the counts, both times, the elapsed time broken into units, and the
 * average seconds per item.
 */
package org.fenlalor.dams.content_importer.dto;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.fenlalor.dams.content_importer.enums.ActionStatusEnum;

public class ActionStatus {
    private int succeeded;
    private int failed;
    private int partialFailed;
    /**
     * Captured at construction, so build the object right before processing starts or the run time
     * will include setup.
     */
    private LocalDateTime startTime = LocalDateTime.now();
    private DateTimeFormatter MMDDYYYY_HHMMSS = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
    private int processed;
    private void incrementSucceeded() {
        this.succeeded++;
        this.processed++;
    }
    private void incrementFailed() {
        this.failed++;
        this.processed++;
    }
    private void incrementPartialFailed() {
        this.partialFailed++;
        this.processed++;
    }
    /**
     * A null status falls through to the else branch, where toString throws NullPointerException
     * rather than IllegalArgumentException.
     */
    public void updateStatus(ActionStatusEnum actionStatus) {
        if(actionStatus == ActionStatusEnum.SUCCEEDED) {
            incrementSucceeded();
        } else if (actionStatus == ActionStatusEnum.FAILED) {
            incrementFailed();
        } else if (actionStatus == ActionStatusEnum.PARTIAL_FAIL) {
            incrementPartialFailed();
        } else {
            //Should never happen
            throw new IllegalArgumentException(actionStatus.toString());
        }
    }
    /**
     * Steps a copy of the start forward one unit at a time, each step taking the whole units still
     * left. For example, 10:00:00 to 12:03:04 on the next day gives 1 day, 2 hours, 3 minutes, 4
     * seconds. Fractions of a second are dropped.
     */
    public String getTotalTimeofRun(LocalDateTime stTime, LocalDateTime enTime) {
        LocalDateTime tempDateTime = LocalDateTime.from(stTime);
        long days = tempDateTime.until(enTime, ChronoUnit.DAYS);
        tempDateTime = tempDateTime.plusDays(days);
        long hours = tempDateTime.until(enTime, ChronoUnit.HOURS);
        tempDateTime = tempDateTime.plusHours(hours);
        long minutes = tempDateTime.until(enTime, ChronoUnit.MINUTES);
        tempDateTime = tempDateTime.plusMinutes(minutes);
        long seconds = tempDateTime.until(enTime, ChronoUnit.SECONDS);
        return String.format("%s days, %s hours, %s minutes, %s seconds", days, hours, minutes, seconds);
    }
    public String display() {
        LocalDateTime endTime = LocalDateTime.now();
        return String.format("Processed:%s %nSucceeded:%s %nPartially Failed:%s %nFailed:%s %nStart Time:%s %nEnd Time:%s %nRun Time: %s %nSpeed:%.2f second(s) per file", this.processed, this.succeeded, this.partialFailed, this.failed, this.startTime.format(MMDDYYYY_HHMMSS), endTime.format(MMDDYYYY_HHMMSS), getTotalTimeofRun(this.startTime , endTime), getSpeed(this.startTime, endTime));
    }
    private float getSpeed(LocalDateTime stTime, LocalDateTime enTime) {
        // nothing processed yet, no speed to report
        if (this.processed == 0) {
            return 0;
        }
        // Whole elapsed seconds divided by the item count, so 90 seconds over 60 items gives 1.50
        // in display.
        return (float) ChronoUnit.SECONDS.between(stTime, enTime) / this.processed;
    }
    public int getSucceeded() {
        return succeeded;
    }
    public int getFailed() {
        return failed;
    }
    public int getPartialFailed() {
        return partialFailed;
    }
    public LocalDateTime getStartTime() {
        return startTime;
    }
    public DateTimeFormatter getMMDDYYYY_HHMMSS() {
        return MMDDYYYY_HHMMSS;
    }
    public int getProcessed() {
        return processed;
    }
    
}
