/*
 * Turns RoutingModule.provideNewRouteStartFormViewModel into a Factory. The component calls the
 * static proxy in two places, its public provideNewRouteStartFormViewModel and the registry
 * injection, and each call asks the module again, so the two results are the same object only if
 * the module returns one.
 */
package raltavel.com.igcomponents.feature;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import raltavel.com.igcomponents.viewmodel.route.INewRouteStartFormViewModel;

public final class RoutingModule_ProvideNewRouteStartFormViewModelFactory implements Factory<INewRouteStartFormViewModel> {
  private final RoutingModule module;

  public RoutingModule_ProvideNewRouteStartFormViewModelFactory(RoutingModule module) {
    this.module = module;
  }

  @Override
  public INewRouteStartFormViewModel get() {
    // Null from the module is turned into a NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideNewRouteStartFormViewModel(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RoutingModule_ProvideNewRouteStartFormViewModelFactory create(RoutingModule module) {
    return new RoutingModule_ProvideNewRouteStartFormViewModelFactory(module);
  }

  /**
   * Proxies {@link RoutingModule#provideNewRouteStartFormViewModel()}.
   */
  public static INewRouteStartFormViewModel proxyProvideNewRouteStartFormViewModel(RoutingModule instance) {
    return Preconditions.checkNotNull(instance.provideNewRouteStartFormViewModel(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
