/*
 * Dagger bindings that map each routing view-model interface to its concrete class. They also
 * supply RegionCreateViewModel and LocationCollector directly, and expose IGSdk.context and the
 * system LocationManager. None of the bindings is scoped, so every request constructs a new
 * object.
 */
package raltavel.com.igcomponents.feature

import android.content.Context
import android.location.LocationManager
import dagger.Module
import dagger.Provides
import raltavel.com.igcomponents.IGSdk
import raltavel.com.igcomponents.service.LocationCollector
import raltavel.com.igcomponents.viewmodel.region.RegionCreateViewModel
import raltavel.com.igcomponents.viewmodel.route.INewRouteCreateViewModel
import raltavel.com.igcomponents.viewmodel.route.INewRouteStartFormViewModel
import raltavel.com.igcomponents.viewmodel.route.IRouteNavigatorViewModel
import raltavel.com.igcomponents.viewmodel.route.IRoutesListingViewModel
import raltavel.com.igcomponents.viewmodel.route.NewRouteCreatorViewModel
import raltavel.com.igcomponents.viewmodel.route.NewRouteStartFormViewModel
import raltavel.com.igcomponents.viewmodel.route.RouteNavigatorViewModel
import raltavel.com.igcomponents.viewmodel.route.RoutesListingViewModel
import javax.inject.Named

@Module
class RoutingModule {
    /**
     * Registries receive the start-form view model through this interface binding.
     */
    @Provides
    fun provideNewRouteStartFormViewModel(): INewRouteStartFormViewModel {
        return NewRouteStartFormViewModel()
    }
    @Provides
    fun provideNewRouteCreatorViewModel(): INewRouteCreateViewModel {
        return NewRouteCreatorViewModel()
    }
    @Provides
    fun provideRegionCreateViewModel(): RegionCreateViewModel {
        return RegionCreateViewModel()
    }
    @Provides
    fun provideLocationCollector(): LocationCollector {
        return LocationCollector()
    }
    @Provides
    fun provideRoutesListingViewModel(): IRoutesListingViewModel {
        return RoutesListingViewModel()
    }
    @Provides
    fun provideRouteNavigatorViewModel(): IRouteNavigatorViewModel {
        return RouteNavigatorViewModel()
    }
    @Provides
    @Named("context")
    fun provideContext() = IGSdk.context
    /**
     * Built from the named context; the non-null cast throws if getSystemService returns null.
     */
    @Provides
    fun provideLocationManager(@Named("context")context: Context): LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
}
