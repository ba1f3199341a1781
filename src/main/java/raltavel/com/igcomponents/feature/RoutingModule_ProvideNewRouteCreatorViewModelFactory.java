/*
 * Exposes RoutingModule.provideNewRouteCreatorViewModel as a Factory of INewRouteCreateViewModel,
 * either through an instance holding one module or through the static proxy taking the module as
 * an argument. DaggerRoutingComponent uses only the proxy, when filling the registry's
 * newRouteCreateViewModel field.
 */
package raltavel.com.igcomponents.feature;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import raltavel.com.igcomponents.viewmodel.route.INewRouteCreateViewModel;

public final class RoutingModule_ProvideNewRouteCreatorViewModelFactory implements Factory<INewRouteCreateViewModel> {
  private final RoutingModule module;

  public RoutingModule_ProvideNewRouteCreatorViewModelFactory(RoutingModule module) {
    this.module = module;
  }

  @Override
  public INewRouteCreateViewModel get() {
    return Preconditions.checkNotNull(module.provideNewRouteCreatorViewModel(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RoutingModule_ProvideNewRouteCreatorViewModelFactory create(RoutingModule module) {
    return new RoutingModule_ProvideNewRouteCreatorViewModelFactory(module);
  }

  /**
   * Proxies {@link RoutingModule#provideNewRouteCreatorViewModel()}.
   */
  public static INewRouteCreateViewModel proxyProvideNewRouteCreatorViewModel(RoutingModule instance) {
    // Each call goes back to the module; a null result throws NullPointerException instead of
    // reaching the registry.
    return Preconditions.checkNotNull(instance.provideNewRouteCreatorViewModel(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
