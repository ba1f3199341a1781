/*
 * Presents RoutingModule.provideRouteNavigatorViewModel as a Factory of IRouteNavigatorViewModel;
 * DaggerRoutingComponent uses the static proxy to set the registry's routeNavigatorViewModel
 * field.
 */
package raltavel.com.igcomponents.feature;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import raltavel.com.igcomponents.viewmodel.route.IRouteNavigatorViewModel;

public final class RoutingModule_ProvideRouteNavigatorViewModelFactory implements Factory<IRouteNavigatorViewModel> {
  private final RoutingModule module;

  public RoutingModule_ProvideRouteNavigatorViewModelFactory(RoutingModule module) {
    this.module = module;
  }

  @Override
  public IRouteNavigatorViewModel get() {
    // The held module is asked on every get, so repeated calls return whatever the module produces
    // each time; a null result throws NullPointerException.
    return Preconditions.checkNotNull(module.provideRouteNavigatorViewModel(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RoutingModule_ProvideRouteNavigatorViewModelFactory create(RoutingModule module) {
    return new RoutingModule_ProvideRouteNavigatorViewModelFactory(module);
  }

  /**
   * Proxies {@link RoutingModule#provideRouteNavigatorViewModel()}.
   */
  public static IRouteNavigatorViewModel proxyProvideRouteNavigatorViewModel(RoutingModule instance) {
    // Same check, applied to the module passed in.
    return Preconditions.checkNotNull(instance.provideRouteNavigatorViewModel(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
