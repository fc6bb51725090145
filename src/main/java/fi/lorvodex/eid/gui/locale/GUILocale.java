/*
 * Supplies the default UI strings by reusing GUILocale_en's constructor, which propagates its
 * loading exceptions.
 */
package fi.lorvodex.eid.gui.locale;

import fi.lorvodex.eid.common.exception.InvalidConfigException;

import java.io.IOException;

/**
 * Default locale, currently en
 */
public class GUILocale extends GUILocale_en {

    public GUILocale() throws IOException, InvalidConfigException {
        super();
    }
}
