/*
 * Posted by BackgroundGeolocation once its GoogleApiClient connects; carries no data.
 */
package com.dorbefen.locationmanager.event;

public class GooglePlayServicesConnectedEvent {
}
