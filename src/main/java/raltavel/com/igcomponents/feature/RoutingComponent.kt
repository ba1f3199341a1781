/*
 * Dagger component built from RoutingModule. It exposes one provision method plus member-injection
 * methods that fill the @Inject fields of the registries, LocationCollector and several view
 * models. No scope is declared, so each injection gets new instances.
 */
package raltavel.com.igcomponents.feature

import dagger.Component
import raltavel.com.igcomponents.service.LocationCollector
import raltavel.com.igcomponents.viewmodel.region.RegionCreateViewModel
import raltavel.com.igcomponents.viewmodel.route.INewRouteStartFormViewModel
import raltavel.com.igcomponents.viewmodel.route.NewRouteCreatorViewModel
import raltavel.com.igcomponents.viewmodel.route.RouteNavigatorViewModel
import raltavel.com.igcomponents.viewmodel.route.RoutesListingViewModel

@Component(modules = [RoutingModule::class])
interface RoutingComponent {
    /**
     * Each call returns a fresh NewRouteStartFormViewModel from the unscoped module binding.
     */
    fun provideNewRouteStartFormViewModel(): INewRouteStartFormViewModel
    fun inject(injectable: RoutingViewModelRegistry)
    fun inject(injectable: RegionViewModelRegistry)
    fun inject(injectable: LocationCollector)
    fun inject(injectable: RegionCreateViewModel)
    fun inject(injectable: NewRouteCreatorViewModel)
    fun inject(injectable: RouteNavigatorViewModel)
    fun inject(injectable: RoutesListingViewModel)
}
