/*
 * Declares an interface with no members, so implementing it requires no methods.
 */
package fi.lorvodex.eid.gui;

public interface GUISystemTray {

}
