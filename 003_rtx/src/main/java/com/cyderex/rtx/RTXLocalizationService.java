/*
 * Runtime localization service: it exposes the default and supported locales, chooses a locale
 * from a list of languages and request and session maps, and returns format patterns per locale.
 * It also maps type ids to generic types and names. It reports whether bundles are stored in files
 * or a database, with a refresh timeout and a call that refreshes the bundle data.
 */
package com.cyderex.rtx;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface RTXLocalizationService extends RTXService,
		RTXUncollectableService, RTXAutoLoadService {

	public static final String RTX_KEY = "_i18n";
	public static final String FILE_STORAGE_TYPE = "file";
	public static final String DATABASE_STORAGE_TYPE = "database";
	public Locale getDefaultLocale();
	public Set getLocales();
	public Locale getLocale(List languages,
			Map requestContext, Map sessionContext) throws RTXException;
	public String getPattern(String localeKey, Locale locale);
	public Map getLocalePatterns(Locale locale);
	public Set getSubTypeIds();
	public String getGenericType(String superType);
	public String getTypeName(String typeId);
	public boolean isLocalizedType(String typeId);	
	public String getBundleStorageType();
	public long getDatabaseRefreshTimeout();
	public boolean refreshBundleData() throws RTXException;

}
