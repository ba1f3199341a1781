/*
 * Holds one instance of each routing view model, typed by its interface, filled by Dagger field
 * injection during construction.
 */
package raltavel.com.igcomponents.feature

import raltavel.com.igcomponents.viewmodel.route.INewRouteCreateViewModel
import raltavel.com.igcomponents.viewmodel.route.INewRouteStartFormViewModel
import raltavel.com.igcomponents.viewmodel.route.IRouteNavigatorViewModel
import raltavel.com.igcomponents.viewmodel.route.IRoutesListingViewModel
import javax.inject.Inject

class RoutingViewModelRegistry {
    @Inject
    lateinit  var newRouteStartFormViewModel: INewRouteStartFormViewModel
    @Inject
    lateinit  var newRouteCreateViewModel: INewRouteCreateViewModel
    @Inject
    lateinit  var routeNavigatorViewModel: IRouteNavigatorViewModel
    @Inject
    lateinit  var routesListingViewModel: IRoutesListingViewModel
    /**
     * Injection runs in init, so all four lateinit fields are set when construction ends. Each
     * registry builds its own component and shares no instances with another.
     */
    init {
        DaggerRoutingComponent.builder().build().inject(this)
    }
}
