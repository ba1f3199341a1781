/*
 * Shares three executors: one background thread for disk work, another for CPU work, and a Handler
 * that posts onto the main thread.
 */
package raltavel.com.igcomponents.service

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object IGExecutor {

    val diskExecutor: Executor = Executors.newSingleThreadExecutor()

    val cpuExecutor: Executor = Executors.newSingleThreadExecutor()

    val uiExecutor = Handler(Looper.getMainLooper())
}
