/*
 * Provides the Finnish UI strings as a property bundle read from /lang/fi.properties through
 * ConfigUtil, with any loading exceptions propagating from the constructor.
 */
package fi.lorvodex.eid.gui.locale;

import fi.lorvodex.eid.common.config.ConfigUtil;
import fi.lorvodex.eid.common.exception.InvalidConfigException;

import java.io.IOException;
import java.util.PropertyResourceBundle;

public class GUILocale_fi extends PropertyResourceBundle {

    public GUILocale_fi() throws IOException, InvalidConfigException {
        super(ConfigUtil.loadResourceOrFail("/lang/fi.properties"));
    }
}
