/*
 * Declares the localization service contract: default and supported locales, choosing one locale
 * from preferred locales and navigation context, per-locale patterns for each type, mapping
 * subtype ids to generic types and names, and whether bundles are kept in files or a database,
 * plus its refresh timeout.
 */
package com.cyderex.rtx.localization;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.Startable;
import com.cyderex.rtx.UncollectableService;
import com.cyderex.rtx.context.NavigationContext;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface LocalizationService extends Service, UncollectableService, Startable {
  String RTX_KEY = "_i18n";

  String FILE_STORAGE_TYPE = "file";

  String DATABASE_STORAGE_TYPE = "database";

  Locale getDefaultLocale();

  Set<Locale> getLocales();

  Locale getLocale(List<Locale> preferredLocales, NavigationContext ctx) throws RTXException;

  String getPattern(String type, Locale locale);

  Map<String, String> getLocalePatterns(Locale locale);

  Set<String> getSubTypeIds();

  String getGenericType(String type);

  String getTypeName(String type);

  boolean isLocalizedType(String type);

  String getBundleStorageType();

  long getDatabaseRefreshTimeout();
}
