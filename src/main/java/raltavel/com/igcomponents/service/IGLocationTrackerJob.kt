/*
 * Samples the device location with a self-rescheduling job. Each run starts a LocationCollector on
 * the main thread and blocks until the first fix or until fixTimeoutMillis pass. It then stops the
 * collector and schedules the next run about five seconds later, unless the job was canceled. A
 * fix is kept only if shouldHandleNewLocation finds that enough time has passed since the last
 * kept fix, whose time is stored in shared preferences. On the disk executor, kept fixes are added
 * to the current route and broadcast within the app's package. stopJob cancels pending and running
 * jobs, which ends the chain.
 */
package raltavel.com.igcomponents.service

import android.content.Context
import android.content.Intent

import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest

import raltavel.com.igcomponents.IGSdk
import raltavel.com.igcomponents.db.RouteInteractor
import raltavel.com.igcomponents.model.IGPoint

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class IGLocationTrackerJob : Job() {

    companion object {
        val TAG = "IGLocationTrackerJob"

        /**
         * setExact(5000) asks for one run 5000 ms from now. Each run calls this again, so the
         * schedule is a chain of one-off jobs rather than a periodic job.
         */
        fun rescheduleJob() {
            JobRequest.Builder(TAG)
                .setExact(5000)
                .build()
                .schedule()
        }

        /**
         * How long a run waits for a fix before it stops the updates and schedules the next run.
         */
        var fixTimeoutMillis = 60_000L

        fun stopJob() {
            JobManager.instance().cancelAllForTag(TAG)
        }

        /**
         * True if a next run is scheduled or a job for the tag is still running and not canceled.
         */
        fun isRunning() : Boolean {
            // A pending request counts as running even before any job has started.
            if (JobManager.instance().getAllJobRequestsForTag(TAG).isNotEmpty())
                return true
            var jobs = JobManager.instance().getAllJobsForTag(TAG)
            for (job in jobs) {
                // A started job counts as running while it is neither finished nor canceled.
                if (!job.isFinished && !(job is IGLocationTrackerJob && job.isCanceled))
                    return true
            }
            return false
        }
    }

    var routePointsInteractor: RouteInteractor = RouteInteractor(IGSdk.context)

    /**
     * Blocks this job thread until one fix arrives or fixTimeoutMillis pass, then reschedules.
     */
    override fun onRunJob(params: Params): Job.Result {
        try {
            val locationCollector = LocationCollector()
            val latch = CountDownLatch(1)
            // The listener may fire more than once before stop takes effect. countDown on a latch
            // already at zero does nothing, so the wait ends once, but every call still goes
            // through the time filter.
            locationCollector.locationUpdateListener = object : IGLocationUpdateListener {
                override fun onNewPoint(location: IGPoint) {
                    locationCollector.stop()
                    latch.countDown()
                    location.date = System.currentTimeMillis()

                    if (shouldHandleNewLocation(location)) {
                        IGExecutor.diskExecutor.execute {
                            // commit writes synchronously on the disk thread, before the point is
                            // added to the route and broadcast.
                            updateLastLocationHandled(System.currentTimeMillis())
                            routePointsInteractor.addPointToCurrentRoute(location)

                            // setPackage limits the broadcast to receivers in this app. The
                            // IGPoint travels as a Parcelable extra named location, under the
                            // action TAG.
                            val intent = Intent(TAG)
                            intent.setPackage(context.packageName)
                            intent.putExtra("location", location)
                            context.sendBroadcast(intent)
                        }
                    }
                }
            }
            // requestLocationUpdates without a Looper delivers callbacks on the calling thread's
            // Looper. So start is posted to the main thread while this job thread waits on the
            // latch.
            IGExecutor.uiExecutor.post {
                locationCollector.start()
            }

            // On timeout the collector is stopped from the main thread; when a fix arrived, the
            // listener has already stopped it.
            if (!latch.await(fixTimeoutMillis, TimeUnit.MILLISECONDS))
                IGExecutor.uiExecutor.post {
                    locationCollector.stop()
                }
            // A job canceled while it waited (route paused) ends the chain.
            if (!isCanceled)
                rescheduleJob()

        } catch (t: Throwable) {
            // A failure is only printed and the result stays SUCCESS. If the failure comes before
            // rescheduleJob, no next run is scheduled.
            t.printStackTrace()
        }

        return Result.SUCCESS
    }

    private fun lastLocationHandled() : Long {
        // Returns 0 when nothing is stored, so the first fix ever seen passes every time
        // threshold.
        return IGSdk.context.getSharedPreferences(TAG, Context.MODE_PRIVATE).getLong("lastLocationHandled",0)
    }

    fun updateLastLocationHandled(lastLocationHandled:Long) {
        IGSdk.context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
            .putLong("lastLocationHandled", lastLocationHandled).commit()
    }

    // The faster the movement, the longer the minimum interval between stored points
    fun shouldHandleNewLocation(location:IGPoint) :Boolean {
        // Speed is in m/s. For example, 10 m/s is 36 km/h: the 20 km/h branch fails, so the point
        // is kept once more than 30 s have passed. With 20 s elapsed, no branch passes: 60 s is
        // needed below 90 km/h and 120 s otherwise.
        val speedKmh = (location.speed * 3.6)
        val timeDiff = (System.currentTimeMillis() - lastLocationHandled())
        if (speedKmh < 20 && timeDiff > (60 * 1000.0) * 0.25)
            return true
        else if (speedKmh < 50 && timeDiff > (60 * 1000.0) * 0.5)
            return true
        else if (speedKmh < 90 && timeDiff > (60 * 1000.0))
            return true
        else if (timeDiff > (120 * 1000)) {
            return true
        }

        return false
    }
}
