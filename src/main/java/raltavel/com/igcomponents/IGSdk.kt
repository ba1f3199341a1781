/*
 * Keeps the SDK's process-wide state. startSdk stores the config and context, copies the server
 * URL into RestApiManager, builds both view-model registries and registers IGJobCreator with
 * JobManager. The lateinit fields throw until startSdk runs, and RoutingModule reads
 * IGSdk.context.
 */
package raltavel.com.igcomponents

import android.content.Context
import com.evernote.android.job.JobManager
import raltavel.com.igcomponents.feature.RegionViewModelRegistry
import raltavel.com.igcomponents.feature.RoutingViewModelRegistry
import raltavel.com.igcomponents.network.RestApiManager
import raltavel.com.igcomponents.service.IGJobCreator

object IGSdk{

    lateinit var config:IGSdkConfig
    lateinit var context: Context

    /**
     * Stays null until set elsewhere, because startSdk never assigns it.
     */
    var userToken: String? = null

    lateinit var routingViewModelRegistry: RoutingViewModelRegistry
    lateinit var regionViewModelRegistry: RegionViewModelRegistry

    fun startSdk(context:Context, config:IGSdkConfig){
        this.config = config
        RestApiManager.API_BASE_PATH = config.serverUrl
        this.context = context
        routingViewModelRegistry = RoutingViewModelRegistry()
        regionViewModelRegistry = RegionViewModelRegistry()

        JobManager.create(context).addJobCreator(IGJobCreator())

    }
}
