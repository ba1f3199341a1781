/*
 * Maps job tags to jobs: IGLocationTrackerJob's tag yields a new job, and any other tag yields
 * null.
 */
package raltavel.com.igcomponents.service

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class IGJobCreator : JobCreator {

    override fun create(tag: String): Job? {
        if (tag == IGLocationTrackerJob.TAG)
            return IGLocationTrackerJob()
        else
            return null
    }
}
