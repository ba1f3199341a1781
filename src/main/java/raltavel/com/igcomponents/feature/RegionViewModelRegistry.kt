/*
 * Holds a RegionCreateViewModel that its constructor fills through Dagger field injection, from a
 * new RoutingComponent.
 */
package raltavel.com.igcomponents.feature

import raltavel.com.igcomponents.viewmodel.region.RegionCreateViewModel
import javax.inject.Inject

class RegionViewModelRegistry {
    @Inject
    lateinit  var regionCreateViewModel: RegionCreateViewModel
    init {
        DaggerRoutingComponent.builder().build().inject(this)
    }
}
