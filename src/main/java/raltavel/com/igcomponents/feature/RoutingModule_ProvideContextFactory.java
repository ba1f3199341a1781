package raltavel.com.igcomponents.feature;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Adapts RoutingModule.provideContext() into a Factory. A null result fails at once with a
 * NullPointerException instead of being handed on.
 */
public final class RoutingModule_ProvideContextFactory implements Factory<Context> {
  private final RoutingModule module;

  public RoutingModule_ProvideContextFactory(RoutingModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return Preconditions.checkNotNull(module.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * create only wraps the module; provideContext is not called until get().
   */
  public static RoutingModule_ProvideContextFactory create(RoutingModule module) {
    return new RoutingModule_ProvideContextFactory(module);
  }

  /**
   * Proxies {@link RoutingModule#provideContext()}.
   */
  public static Context proxyProvideContext(RoutingModule instance) {
    // Same null check as get(), for callers that hold the module itself instead of a factory.
    return Preconditions.checkNotNull(instance.provideContext(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
