/*
 * Offers RoutingModule.provideRoutesListingViewModel as a Factory of IRoutesListingViewModel;
 * DaggerRoutingComponent relies on the static proxy to fill the registry's routesListingViewModel
 * field.
 */
package raltavel.com.igcomponents.feature;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import raltavel.com.igcomponents.viewmodel.route.IRoutesListingViewModel;

public final class RoutingModule_ProvideRoutesListingViewModelFactory implements Factory<IRoutesListingViewModel> {
  private final RoutingModule module;

  public RoutingModule_ProvideRoutesListingViewModelFactory(RoutingModule module) {
    this.module = module;
  }

  @Override
  public IRoutesListingViewModel get() {
    // Nothing is remembered between calls: each get asks the held module again, and a null answer
    // throws NullPointerException.
    return Preconditions.checkNotNull(module.provideRoutesListingViewModel(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RoutingModule_ProvideRoutesListingViewModelFactory create(RoutingModule module) {
    return new RoutingModule_ProvideRoutesListingViewModelFactory(module);
  }

  /**
   * Proxies {@link RoutingModule#provideRoutesListingViewModel()}.
   */
  public static IRoutesListingViewModel proxyProvideRoutesListingViewModel(RoutingModule instance) {
    // Same rule, for a module given by the caller.
    return Preconditions.checkNotNull(instance.provideRoutesListingViewModel(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
