/*
 * An empty class that declares no fields, constructors or methods.
 */
package ua.lormelor.common.models.prosto;

public class ProstoNotificationResponse {
}
