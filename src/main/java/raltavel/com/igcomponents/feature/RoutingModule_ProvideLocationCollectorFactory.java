/*
 * Adapts RoutingModule.provideLocationCollector to Dagger's Factory interface: get calls the
 * module held by the instance, while the static proxy calls a module passed in, which is how
 * DaggerRoutingComponent uses it. Both forms call the module each time and never cache.
 */
package raltavel.com.igcomponents.feature;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import raltavel.com.igcomponents.service.LocationCollector;

public final class RoutingModule_ProvideLocationCollectorFactory implements Factory<LocationCollector> {
  private final RoutingModule module;

  public RoutingModule_ProvideLocationCollectorFactory(RoutingModule module) {
    this.module = module;
  }

  @Override
  public LocationCollector get() {
    // A null from the module becomes a NullPointerException carrying this message rather than a
    // null LocationCollector.
    return Preconditions.checkNotNull(module.provideLocationCollector(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RoutingModule_ProvideLocationCollectorFactory create(RoutingModule module) {
    return new RoutingModule_ProvideLocationCollectorFactory(module);
  }

  /**
   * Proxies {@link RoutingModule#provideLocationCollector()}.
   */
  public static LocationCollector proxyProvideLocationCollector(RoutingModule instance) {
    return Preconditions.checkNotNull(instance.provideLocationCollector(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
