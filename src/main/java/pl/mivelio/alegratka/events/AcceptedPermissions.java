/*
 * Empty class with no fields, constructor code or methods.
 */
package pl.mivelio.alegratka.events;

public class AcceptedPermissions {

}
