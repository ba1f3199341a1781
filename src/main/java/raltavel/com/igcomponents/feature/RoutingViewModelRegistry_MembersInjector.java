/*
 * Fills the four view model fields of a RoutingViewModelRegistry. An instance holds one Provider
 * per field and, in injectMembers, draws from each and hands the value to the matching static
 * setter. DaggerRoutingComponent skips the providers and calls the static setters directly with
 * values from the module proxies. Either way the fields are set in the same order.
 */
package raltavel.com.igcomponents.feature;

import dagger.MembersInjector;

import raltavel.com.igcomponents.viewmodel.route.INewRouteCreateViewModel;
import raltavel.com.igcomponents.viewmodel.route.INewRouteStartFormViewModel;
import raltavel.com.igcomponents.viewmodel.route.IRouteNavigatorViewModel;
import raltavel.com.igcomponents.viewmodel.route.IRoutesListingViewModel;

import javax.inject.Provider;

public final class RoutingViewModelRegistry_MembersInjector implements MembersInjector<RoutingViewModelRegistry> {
  /**
   * Each of the four providers is read once per injectMembers call, so a provider that builds a
   * new object yields a fresh view model for every injected registry.
   */
  private final Provider<INewRouteStartFormViewModel> newRouteStartFormViewModelProvider;

  private final Provider<INewRouteCreateViewModel> newRouteCreateViewModelProvider;

  private final Provider<IRoutesListingViewModel> routesListingViewModelProvider;

  private final Provider<IRouteNavigatorViewModel> routeNavigatorViewModelProvider;

  /**
   * Argument order matters: it matches the field order, and create forwards its arguments to this
   * constructor unchanged.
   */
  public RoutingViewModelRegistry_MembersInjector(Provider<INewRouteStartFormViewModel> newRouteStartFormViewModelProvider, Provider<INewRouteCreateViewModel> newRouteCreateViewModelProvider, Provider<IRoutesListingViewModel> routesListingViewModelProvider, Provider<IRouteNavigatorViewModel> routeNavigatorViewModelProvider) {
    this.newRouteStartFormViewModelProvider = newRouteStartFormViewModelProvider;
    this.newRouteCreateViewModelProvider = newRouteCreateViewModelProvider;
    this.routesListingViewModelProvider = routesListingViewModelProvider;
    this.routeNavigatorViewModelProvider = routeNavigatorViewModelProvider;
  }

  public static MembersInjector<RoutingViewModelRegistry> create(Provider<INewRouteStartFormViewModel> newRouteStartFormViewModelProvider, Provider<INewRouteCreateViewModel> newRouteCreateViewModelProvider, Provider<IRoutesListingViewModel> routesListingViewModelProvider, Provider<IRouteNavigatorViewModel> routeNavigatorViewModelProvider) {
    return new RoutingViewModelRegistry_MembersInjector(newRouteStartFormViewModelProvider, newRouteCreateViewModelProvider, routesListingViewModelProvider, routeNavigatorViewModelProvider);
  }

  @Override
  public void injectMembers(RoutingViewModelRegistry instance) {
    // Values are fetched and assigned one by one, so an exception from a later provider leaves the
    // earlier fields already written.
    injectNewRouteStartFormViewModel(instance, newRouteStartFormViewModelProvider.get());
    injectNewRouteCreateViewModel(instance, newRouteCreateViewModelProvider.get());
    injectRoutesListingViewModel(instance, routesListingViewModelProvider.get());
    injectRouteNavigatorViewModel(instance, routeNavigatorViewModelProvider.get());
  }

  /**
   * The static setters write the registry field directly and store whatever they get, null
   * included; they do no checking of their own.
   */
  public static void injectNewRouteStartFormViewModel(RoutingViewModelRegistry instance, INewRouteStartFormViewModel newRouteStartFormViewModel) {
    instance.newRouteStartFormViewModel = newRouteStartFormViewModel;
  }

  public static void injectNewRouteCreateViewModel(RoutingViewModelRegistry instance, INewRouteCreateViewModel newRouteCreateViewModel) {
    instance.newRouteCreateViewModel = newRouteCreateViewModel;
  }

  public static void injectRoutesListingViewModel(RoutingViewModelRegistry instance, IRoutesListingViewModel routesListingViewModel) {
    instance.routesListingViewModel = routesListingViewModel;
  }

  public static void injectRouteNavigatorViewModel(RoutingViewModelRegistry instance, IRouteNavigatorViewModel routeNavigatorViewModel) {
    instance.routeNavigatorViewModel = routeNavigatorViewModel;
  }
}
