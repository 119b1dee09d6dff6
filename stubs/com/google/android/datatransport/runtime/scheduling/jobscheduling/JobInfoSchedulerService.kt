// Stand-in for datatransport's JobInfoSchedulerService: a started job is finished through
// TaskRunnable opcode 3 on the main looper.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import tasks.TaskRunnable

class JobInfoSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        Handler(Looper.getMainLooper()).post(TaskRunnable(3, this, params))
        return true
    }

    override fun onStopJob(params: JobParameters?) = true
}
