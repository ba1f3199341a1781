/*
 * Sets the locationCollector field of an existing RouteNavigatorViewModel for Dagger member
 * injection, using a LocationCollector Provider kept from construction and asked once per
 * injectMembers call.
 */
package raltavel.com.igcomponents.viewmodel.route;

import dagger.MembersInjector;

import raltavel.com.igcomponents.service.LocationCollector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RouteNavigatorViewModel_MembersInjector implements MembersInjector<RouteNavigatorViewModel> {
  private final Provider<LocationCollector> locationCollectorProvider;

  public RouteNavigatorViewModel_MembersInjector(Provider<LocationCollector> locationCollectorProvider) {
    this.locationCollectorProvider = locationCollectorProvider;
  }

  public static MembersInjector<RouteNavigatorViewModel> create(
      Provider<LocationCollector> locationCollectorProvider) {
    return new RouteNavigatorViewModel_MembersInjector(locationCollectorProvider);
  }

  @Override
  public void injectMembers(RouteNavigatorViewModel instance) {
    // Calls get() on every injection, so whether instances are shared depends on the provider.
    injectLocationCollector(instance, locationCollectorProvider.get());
  }

  public static void injectLocationCollector(RouteNavigatorViewModel instance,
      LocationCollector locationCollector) {
    // Assigns the field directly, replacing any earlier value, so the field must be visible from
    // this package.
    instance.locationCollector = locationCollector;
  }
}
