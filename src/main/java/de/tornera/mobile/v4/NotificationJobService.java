package de.tornera.mobile.v4;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs the notification poll as a scheduled job. */
public final class NotificationJobService extends JobService {
    @Override public boolean onStartJob(JobParameters job) {
        NotificationPoller.poll(this, () -> jobFinished(job, false));
        // True means the poll finishes asynchronously. jobFinished with false requests no
        // reschedule.
        return true;
    }

    @Override public boolean onStopJob(JobParameters job) { return true; /* ask the system to reschedule the job */ }
}
