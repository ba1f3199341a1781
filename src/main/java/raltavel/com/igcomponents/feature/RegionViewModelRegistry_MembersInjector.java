package raltavel.com.igcomponents.feature;

import dagger.MembersInjector;

import raltavel.com.igcomponents.viewmodel.region.RegionCreateViewModel;

import javax.inject.Provider;

/**
 * Sets the single region create view model field of a RegionViewModelRegistry, reading the
 * provider once per injectMembers call.
 */
public final class RegionViewModelRegistry_MembersInjector implements MembersInjector<RegionViewModelRegistry> {
  private final Provider<RegionCreateViewModel> newRouteStartFormViewModelProvider;

  public RegionViewModelRegistry_MembersInjector(Provider<RegionCreateViewModel> newRouteStartFormViewModelProvider) {
    this.newRouteStartFormViewModelProvider = newRouteStartFormViewModelProvider;
  }

  public static MembersInjector<RegionViewModelRegistry> create(Provider<RegionCreateViewModel> newRouteStartFormViewModelProvider) {
    return new RegionViewModelRegistry_MembersInjector(newRouteStartFormViewModelProvider);
  }

  @Override
  public void injectMembers(RegionViewModelRegistry instance) {
    // The provider runs on every injection, so the registry holds whatever instance it hands back
    // at that moment.
    injectNewRouteStartFormViewModel(instance, newRouteStartFormViewModelProvider.get());
  }

  public static void injectNewRouteStartFormViewModel(RegionViewModelRegistry instance, RegionCreateViewModel newRouteStartFormViewModel) {
    // Writes the field directly. A null argument is stored as is, because no check is made here.
    instance.newRouteStartFormViewModel = newRouteStartFormViewModel;
  }
}
