/*
 * Wires the routing and region view models and the location collector from a single RoutingModule,
 * following Dagger's component pattern. A Builder supplies the module, or a default one, and the
 * private constructor stores it. Every provide or inject call then asks that module afresh through
 * the static proxy methods of the module factories. Nothing is cached here, so whether callers
 * share instances is decided entirely by RoutingModule.
 */
package raltavel.com.igcomponents.feature;

import android.location.LocationManager;

import dagger.internal.Preconditions;

import raltavel.com.igcomponents.service.LocationCollector;
import raltavel.com.igcomponents.service.LocationCollector_MembersInjector;
import raltavel.com.igcomponents.viewmodel.region.RegionCreateViewModel;
import raltavel.com.igcomponents.viewmodel.region.RegionCreateViewModel_MembersInjector;
import raltavel.com.igcomponents.viewmodel.route.INewRouteStartFormViewModel;
import raltavel.com.igcomponents.viewmodel.route.NewRouteCreatorViewModel;
import raltavel.com.igcomponents.viewmodel.route.RouteNavigatorViewModel;
import raltavel.com.igcomponents.viewmodel.route.RouteNavigatorViewModel_MembersInjector;
import raltavel.com.igcomponents.viewmodel.route.RoutesListingViewModel;

public final class DaggerRoutingComponent implements RoutingComponent {
  /**
   * The only state: set once in initialize and read by every provision and injection method; it is
   * never null after build because the Builder fills in a default.
   */
  private RoutingModule routingModule;

  private DaggerRoutingComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Shortcut for builder().build() when no custom module is needed; the Builder then constructs a
   * plain RoutingModule.
   */
  public static RoutingComponent create() {
    return new Builder().build();
  }

  /**
   * Resolves the context first and passes it into the location-manager provider, both from the
   * same module; this runs again for each LocationCollector injected.
   */
  private LocationManager getLocationManager() {
    return RoutingModule_ProvideLocationManagerFactory.proxyProvideLocationManager(routingModule, RoutingModule_ProvideContextFactory.proxyProvideContext(routingModule));
  }

  private void initialize(final Builder builder) {
    this.routingModule = builder.routingModule;
  }

  @Override
  public INewRouteStartFormViewModel provideNewRouteStartFormViewModel() {
    return RoutingModule_ProvideNewRouteStartFormViewModelFactory.proxyProvideNewRouteStartFormViewModel(routingModule);
  }

  @Override
  public void inject(RoutingViewModelRegistry target) {
    injectRoutingViewModelRegistry(target);
  }

  @Override
  public void inject(RegionViewModelRegistry target) {
    injectRegionViewModelRegistry(target);
  }

  @Override
  public void inject(LocationCollector target) {
    injectLocationCollector(target);
  }

  @Override
  public void inject(RouteNavigatorViewModel target) {
    injectRouteNavigatorViewModel(target);
  }

  @Override
  public void inject(RegionCreateViewModel target) {
    injectRegionCreateViewModel(target);
  }

  @Override
  public void inject(NewRouteCreatorViewModel target) {
  }

  @Override
  public void inject(RoutesListingViewModel target) {
  }

  /**
   * Fills the four view model fields in a fixed order; if a module method returns null, the proxy
   * throws NullPointerException and the fields already set stay set, leaving the registry partly
   * injected.
   */
  private RoutingViewModelRegistry injectRoutingViewModelRegistry(RoutingViewModelRegistry instance) {
    RoutingViewModelRegistry_MembersInjector.injectNewRouteStartFormViewModel(instance, RoutingModule_ProvideNewRouteStartFormViewModelFactory.proxyProvideNewRouteStartFormViewModel(routingModule));
    RoutingViewModelRegistry_MembersInjector.injectNewRouteCreateViewModel(instance, RoutingModule_ProvideNewRouteCreatorViewModelFactory.proxyProvideNewRouteCreatorViewModel(routingModule));
    RoutingViewModelRegistry_MembersInjector.injectRoutesListingViewModel(instance, RoutingModule_ProvideRoutesListingViewModelFactory.proxyProvideRoutesListingViewModel(routingModule));
    RoutingViewModelRegistry_MembersInjector.injectRouteNavigatorViewModel(instance, RoutingModule_ProvideRouteNavigatorViewModelFactory.proxyProvideRouteNavigatorViewModel(routingModule));
    return instance;
  }

  private RegionViewModelRegistry injectRegionViewModelRegistry(RegionViewModelRegistry instance) {
    RegionViewModelRegistry_MembersInjector.injectRegionCreateViewModel(instance, RoutingModule_ProvideRegionCreateViewModelFactory.proxyProvideRegionCreateViewModel(routingModule));
    return instance;
  }

  /**
   * Sets only the location manager, and because it comes from getLocationManager, each injected
   * collector triggers fresh context and manager provider calls.
   */
  private LocationCollector injectLocationCollector(LocationCollector instance) {
    LocationCollector_MembersInjector.injectLocationManager(instance, getLocationManager());
    return instance;
  }

  /**
   * Asks the module for a LocationCollector separately from injectRegionCreateViewModel, so the
   * navigator and the region creator share one collector only if the module hands out the same
   * object.
   */
  private RouteNavigatorViewModel injectRouteNavigatorViewModel(RouteNavigatorViewModel instance) {
    RouteNavigatorViewModel_MembersInjector.injectLocationCollector(instance, RoutingModule_ProvideLocationCollectorFactory.proxyProvideLocationCollector(routingModule));
    return instance;
  }

  private RegionCreateViewModel injectRegionCreateViewModel(RegionCreateViewModel instance) {
    RegionCreateViewModel_MembersInjector.injectLocationCollector(instance, RoutingModule_ProvideLocationCollectorFactory.proxyProvideLocationCollector(routingModule));
    return instance;
  }

  public static final class Builder {
    private RoutingModule routingModule;

    private Builder() {
    }

    public RoutingComponent build() {
      if (routingModule == null) {
        this.routingModule = new RoutingModule();
      }
      return new DaggerRoutingComponent(this);
    }

    public Builder routingModule(RoutingModule routingModule) {
      // Rejects null at once with NullPointerException, so the null check in build only catches
      // the case where this setter was never called and a default module is used.
      this.routingModule = Preconditions.checkNotNull(routingModule);
      return this;
    }
  }
}
