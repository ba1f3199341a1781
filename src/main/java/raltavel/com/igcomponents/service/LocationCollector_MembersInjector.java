/*
 * Fills the locationManager field of a LocationCollector. injectMembers asks the provider for a
 * LocationManager on every call and passes it to injectLocationManager, which assigns the field
 * directly; create only wraps the constructor.
 */
package raltavel.com.igcomponents.service;

import android.location.LocationManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LocationCollector_MembersInjector implements MembersInjector<LocationCollector> {
  private final Provider<LocationManager> locationManagerProvider;

  public LocationCollector_MembersInjector(Provider<LocationManager> locationManagerProvider) {
    this.locationManagerProvider = locationManagerProvider;
  }

  public static MembersInjector<LocationCollector> create(Provider<LocationManager> locationManagerProvider) {
    return new LocationCollector_MembersInjector(locationManagerProvider);
  }

  @Override
  public void injectMembers(LocationCollector instance) {
    injectLocationManager(instance, locationManagerProvider.get());
  }

  public static void injectLocationManager(LocationCollector instance, LocationManager locationManager) {
    instance.locationManager = locationManager;
  }
}
