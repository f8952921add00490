// Stand-in for Google's data transport library's JobInfoSchedulerService: the job service that
// reports a finished upload job. The job scheduler it reports to is not part of this program.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;

public class JobInfoSchedulerService {
    /**
     * Empty here; JobService's version tells the scheduler the job ended.
     */
    public final void jobFinished(JobParameters params, boolean wantsReschedule) {
    }
}
