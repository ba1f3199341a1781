/*
 * Supplies a LocationManager from RoutingModule to the dependency graph. It does this either
 * through a Factory instance made by create() or through the static proxy, for callers that
 * already hold a Context. Both paths reject a null result with checkNotNull, which throws a
 * NullPointerException carrying the message.
 */
package raltavel.com.igcomponents.feature;

import android.content.Context;
import android.location.LocationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Adapts RoutingModule.provideLocationManager(Context) into a Factory, asking the context provider
 * on every get().
 */
public final class RoutingModule_ProvideLocationManagerFactory implements Factory<LocationManager> {
  private final RoutingModule module;

  private final Provider<Context> contextProvider;

  public RoutingModule_ProvideLocationManagerFactory(RoutingModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LocationManager get() {
    // The context is fetched first and passed to the module. Only the returned manager is checked
    // for null here, not the context.
    return Preconditions.checkNotNull(module.provideLocationManager(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RoutingModule_ProvideLocationManagerFactory create(RoutingModule module, Provider<Context> contextProvider) {
    return new RoutingModule_ProvideLocationManagerFactory(module, contextProvider);
  }

  /**
   * Proxies {@link RoutingModule#provideLocationManager(Context)}.
   */
  public static LocationManager proxyProvideLocationManager(RoutingModule instance, Context context) {
    // Takes the Context directly and uses no Provider.
    return Preconditions.checkNotNull(instance.provideLocationManager(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
