/*
 * Fills the locationCollector field of a RegionCreateViewModel. injectMembers fetches a collector
 * from the provider and passes it to injectLocationCollector, which assigns the field directly;
 * create only wraps the constructor.
 */
package raltavel.com.igcomponents.viewmodel.region;

import dagger.MembersInjector;

import raltavel.com.igcomponents.service.LocationCollector;

import javax.inject.Provider;

public final class RegionCreateViewModel_MembersInjector implements MembersInjector<RegionCreateViewModel> {
  private final Provider<LocationCollector> locationCollectorProvider;

  public RegionCreateViewModel_MembersInjector(Provider<LocationCollector> locationCollectorProvider) {
    this.locationCollectorProvider = locationCollectorProvider;
  }

  public static MembersInjector<RegionCreateViewModel> create(Provider<LocationCollector> locationCollectorProvider) {
    return new RegionCreateViewModel_MembersInjector(locationCollectorProvider);
  }

  @Override
  public void injectMembers(RegionCreateViewModel instance) {
    // The provider is asked again on every injection; whether it hands out a new collector or a
    // shared one is up to the provider.
    injectLocationCollector(instance, locationCollectorProvider.get());
  }

  public static void injectLocationCollector(RegionCreateViewModel instance, LocationCollector locationCollector) {
    instance.locationCollector = locationCollector;
  }
}
