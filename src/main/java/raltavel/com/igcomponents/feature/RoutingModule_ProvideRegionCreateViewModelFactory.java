/*
 * Wraps RoutingModule.provideRegionCreateViewModel as a Factory of RegionCreateViewModel; the
 * static proxy is what DaggerRoutingComponent calls when filling a RegionViewModelRegistry.
 */
package raltavel.com.igcomponents.feature;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import raltavel.com.igcomponents.viewmodel.region.RegionCreateViewModel;

public final class RoutingModule_ProvideRegionCreateViewModelFactory implements Factory<RegionCreateViewModel> {
  private final RoutingModule module;

  public RoutingModule_ProvideRegionCreateViewModelFactory(RoutingModule module) {
    this.module = module;
  }

  @Override
  public RegionCreateViewModel get() {
    // Goes to the held module on every get, keeps no result, and throws NullPointerException with
    // the given message if the module returns null.
    return Preconditions.checkNotNull(module.provideRegionCreateViewModel(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RoutingModule_ProvideRegionCreateViewModelFactory create(RoutingModule module) {
    return new RoutingModule_ProvideRegionCreateViewModelFactory(module);
  }

  /**
   * Proxies {@link RoutingModule#provideRegionCreateViewModel()}.
   */
  public static RegionCreateViewModel proxyProvideRegionCreateViewModel(RoutingModule instance) {
    // Same null check as get, but against a module supplied per call rather than one fixed at
    // construction.
    return Preconditions.checkNotNull(instance.provideRegionCreateViewModel(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
