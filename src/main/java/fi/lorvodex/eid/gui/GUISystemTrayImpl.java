/*
 * Places an application icon in the platform system tray with a popup menu. The menu holds the
 * version, optional update-check, about and log-download entries, and a close entry, whose actions
 * come from SystemTrayActions. The tooltip, menu title and item labels are re-read through
 * LocaleProvider listeners, so a locale change relabels the tray. If the icon cannot be added, the
 * failure is logged and construction still completes.
 */
package fi.lorvodex.eid.gui;

import fi.lorvodex.eid.common.LocaleProvider;
import fi.lorvodex.eid.common.config.ApplicationProperties;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class GUISystemTrayImpl extends SystemTrayActions implements GUISystemTray {

	private static final Logger logger = Logger.getLogger(GUISystemTrayImpl.class.getName());
	
	private final TrayIcon trayIcon;
	
	public GUISystemTrayImpl(GUIApplicationImpl application) {
		super(application);
		
		Image iconImage = getIcon();
		
		final SystemTray systemTray = SystemTray.getSystemTray();
		final PopupMenu popup = buildTrayPopup();
		
		// Create a new tray icon using the icon loaded above
		trayIcon = new TrayIcon(iconImage, LocaleProvider.formatMessage("SYSTEM_TRAY_TOOLTIP"));
		// Set the popup menu of the tray icon.
		trayIcon.setPopupMenu(popup);
		
		// Keeps the tooltip in the current locale after a locale change.
		LocaleProvider.addLocaleChangeListener(newLocale -> {
			logger.fine("Change system tray tooltip");
			trayIcon.setToolTip(LocaleProvider.formatMessage("SYSTEM_TRAY_TOOLTIP"));
		});
		
		// Adding the icon can fail, for example when no tray is available; the error is logged
		// instead of thrown so that GUI startup continues.
		try {
			systemTray.add(trayIcon);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Could not place item at tray.", e);
		}
	}
	
	private PopupMenu buildTrayPopup() {
		List<MenuItem> menuItems = new ArrayList<>();
		
		String versionInfo = getVersionInfo();
		MenuItem appVersion = new MenuItem(versionInfo);
		// The version text is fetched again on locale change because getVersionInfo may return
		// localized text.
		LocaleProvider.addLocaleChangeListener(newLocale -> appVersion.setLabel(getVersionInfo()));
		menuItems.add(appVersion);
		
		URL updateURL = getUpdateURL();
		// The update and about entries appear only when a URL is configured and the Desktop API is
		// available on this platform.
		if (updateURL != null && Desktop.isDesktopSupported()) {
			MenuItem updateItem = new MenuItem(LocaleProvider.formatMessage(
					"SYSTEM_TRAY_MENU_CHECK_UPDATES_ACTION"));
			updateItem.addActionListener(e -> checkForUpdatesImpl(updateURL));
			menuItems.add(updateItem);
			LocaleProvider.addLocaleChangeListener(newLocale ->
					updateItem.setLabel(LocaleProvider.formatMessage("SYSTEM_TRAY_MENU_CHECK_UPDATES_ACTION")));
		}
		
		URL about = getAboutURL();
		if (about != null && Desktop.isDesktopSupported()) {
			MenuItem aboutItem = new MenuItem(LocaleProvider.formatMessage(
					"SYSTEM_TRAY_MENU_ABOUT_ACTION"));
			aboutItem.addActionListener(e -> openURLImpl(about));
			menuItems.add(aboutItem);
			LocaleProvider.addLocaleChangeListener(newLocale ->
					aboutItem.setLabel(LocaleProvider.formatMessage("SYSTEM_TRAY_MENU_ABOUT_ACTION")));
		}
		
		if (ApplicationProperties.getInstance().isGUILogDownloadEnabled()) {
			MenuItem item = new MenuItem(LocaleProvider.formatMessage("SYSTEM_TRAY_DOWNLOAD_LOG"));
			// Log download errors are caught and logged so they do not escape from the menu action
			// listener.
			item.addActionListener(e -> {
				try {
					handleSystemLogDownload();
				} catch (Exception ex) {
					logger.log(Level.WARNING, "Could not download system log", ex);
				}
			});
			menuItems.add(item);
			LocaleProvider.addLocaleChangeListener(newLocale ->
					item.setLabel(LocaleProvider.formatMessage("SYSTEM_TRAY_DOWNLOAD_LOG")));
		}	
		
		MenuItem closeItem = new MenuItem(LocaleProvider.formatMessage(
				"SYSTEM_TRAY_MENU_CLOSE_ACTION"));
		closeItem.addActionListener(e -> closeApplicationImpl());
		menuItems.add(closeItem);
		LocaleProvider.addLocaleChangeListener(newLocale ->
				closeItem.setLabel(LocaleProvider.formatMessage("SYSTEM_TRAY_MENU_CLOSE_ACTION")));
		
		PopupMenu popup = new PopupMenu(LocaleProvider.formatMessage(
				"SYSTEM_TRAY_MENU_TITLE"));
		LocaleProvider.addLocaleChangeListener(newLocale ->
				popup.setLabel(LocaleProvider.formatMessage("SYSTEM_TRAY_MENU_TITLE")));
		
		/* Add items with separators between them */
		for (Iterator<MenuItem> iterator = menuItems.iterator(); iterator.hasNext();) {
			MenuItem item = iterator.next();
			popup.add(item);
			// Adds separators only between items, not after the last one; with three items the
			// menu is item, separator, item, separator, item.
			if (iterator.hasNext()) {
				popup.addSeparator();
			}
		}
		
		return popup;
	}
}
