/*
 * Carries one public text field, message, filled from the response.
 */
package ua.lormelor.common.models;

public class PromoCodeResponse {
    public String message;
}
