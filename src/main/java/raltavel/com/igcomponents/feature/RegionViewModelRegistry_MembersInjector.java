/*
 * Sets the regionCreateViewModel field of a RegionViewModelRegistry. An instance pulls the value
 * from its Provider on each injectMembers call, while the static setter only assigns a value
 * handed to it, which is the form DaggerRoutingComponent calls.
 */
package raltavel.com.igcomponents.feature;

import dagger.MembersInjector;

import raltavel.com.igcomponents.viewmodel.region.RegionCreateViewModel;

import javax.inject.Provider;

public final class RegionViewModelRegistry_MembersInjector implements MembersInjector<RegionViewModelRegistry> {
  private final Provider<RegionCreateViewModel> regionCreateViewModelProvider;

  public RegionViewModelRegistry_MembersInjector(Provider<RegionCreateViewModel> regionCreateViewModelProvider) {
    this.regionCreateViewModelProvider = regionCreateViewModelProvider;
  }

  public static MembersInjector<RegionViewModelRegistry> create(Provider<RegionCreateViewModel> regionCreateViewModelProvider) {
    return new RegionViewModelRegistry_MembersInjector(regionCreateViewModelProvider);
  }

  @Override
  public void injectMembers(RegionViewModelRegistry instance) {
    injectRegionCreateViewModel(instance, regionCreateViewModelProvider.get());
  }

  public static void injectRegionCreateViewModel(RegionViewModelRegistry instance, RegionCreateViewModel regionCreateViewModel) {
    // Writes the field directly and stores whatever it receives, null included.
    instance.regionCreateViewModel = regionCreateViewModel;
  }
}
