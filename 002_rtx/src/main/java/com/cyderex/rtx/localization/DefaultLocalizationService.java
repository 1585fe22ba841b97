/*
 * Builds the localization settings from an XML descriptor and resolves locales and format patterns
 * at runtime. The constructor reads sub-type definitions, the enabled locales with their per-type
 * patterns, the default locale and the bundle storage settings, then freezes them. getLocale picks
 * a locale from the session, then from browser preferences, then from the default, and stores the
 * choice back in the session. getPattern and getLocalePatterns look patterns up by locale string
 * and fall back to the default locale. With dynamic locales on, patterns for an unconfigured
 * locale are built once from the JDK formats and cached in the shared map.
 */
package com.cyderex.rtx.localization;

import com.cyderex.commons.dom4j.Elements;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.UncollectableService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class DefaultLocalizationService extends AbstractService implements
		LocalizationService, UncollectableService {
	/**
	 * Descriptor locales that pass the enabledLocales filter, kept in descriptor order and made
	 * unmodifiable at the end of the constructor.
	 */
	private Set<Locale> supportedLocales;

	private Locale defaultLocale;

	/**
	 * Keyed by Locale.toString(), such as "fr_FR", mapping type to pattern; concurrent because
	 * getLocalePatterns can add entries after construction.
	 */
	private Map<String, Map<String, String>> patternMap;

	/**
	 * Sub-type id to generic type; replaced by an unmodifiable view once the constructor has
	 * filled it.
	 */
	private Map<String, String> subTypes = new HashMap<String, String>();

	private Map<String, String> typeNames = new HashMap<String, String>();

	private String storageType;

	/**
	 * Milliseconds; stays 0 when the descriptor has no Storage element.
	 */
	private long databaseRefreshTimeout;

	private boolean useDynamicLocales;

	public DefaultLocalizationService(String id, RTXManager rtx,
			Element descr) throws RTXException {
		super(id, rtx, descr);
		supportedLocales = new LinkedHashSet<Locale>();
		patternMap = new ConcurrentHashMap<String, Map<String, String>>();
		useDynamicLocales = getManager().getConfiguration().getBooleanProperty("useDynamicLocales");
		// A repeated SubType id overwrites the earlier entry in both maps.
		Iterator<?> i = DescriptorHelper.getChildren(descr, "SubType", false, this).iterator();
		while (i.hasNext()) {
			Element elem = (Element) i.next();
			subTypes.put(elem.attributeValue("id"), elem
					.attributeValue("type"));
			typeNames.put(elem.attributeValue("id"), elem
					.attributeValue("name"));
		}
		// Null when the property is absent, in which case every descriptor locale is accepted.
		List<String> enabledLocales = rtx.getConfiguration().getListProperty(
				"enabledLocales", ",", null);
		for (Element elem : Elements.selectElements(descr, "Locale")) {
			Locale locale = new Locale(elem.attributeValue("language"), elem
					.attributeValue("country"));
			// Compared as Locale.toString(), so entries must look like "en_US"; a skipped locale
			// can neither become the default nor get patterns.
			if (enabledLocales == null || enabledLocales.contains(locale.toString())) {
				supportedLocales.add(locale);
			} else {
				continue;
			}
			// If several locales are marked default, the last one read wins.
			if ("true".equals(elem.attributeValue("default"))) {
				defaultLocale = locale;
			}
			Map<String, String> localePatterns = new HashMap<String, String>();
			for (Iterator<?> p = DescriptorHelper.getChildren(elem, "Pattern", false, this).iterator(); p
					.hasNext();) {
				Element pattern = (Element) p.next();
				String typeName = pattern.attributeValue("type");
				// A repeated type within one locale keeps the last pattern text.
				localePatterns.put(typeName, pattern.getText());
			}
			patternMap.put(locale.toString(), Collections
					.unmodifiableMap(localePatterns));
		}
		// Locale.US is used even when it is not among the supported locales.
		if (defaultLocale == null) {
			defaultLocale = Locale.US;
		}
		subTypes = Collections.unmodifiableMap(subTypes);
		supportedLocales = SetUtils.unmodifiableSet(supportedLocales);
		Element storage = DescriptorHelper.getChild(descr, "Storage", false, this);
		if (storage != null) {
			// storageType stays null when there is no Storage element.
			storageType = StringUtils.defaultIfEmpty(storage
					.attributeValue("type"), "file");
			// The attribute is in minutes, e.g. "5" gives 300000; a missing or non-numeric value
			// gives 10 minutes, 600000.
			databaseRefreshTimeout = NumberUtils.toInt(storage
					.attributeValue("refreshTimeout"), 10) * 60000;
		}
		if (getLog().isDebugEnabled()) {
			logDebug("Application locales : "
					+ supportedLocales.toString());
			logDebug("Application default locale : '"
					+ defaultLocale.toString() + "'");
		}
	}

	@Override
	public Locale getDefaultLocale() {
		return defaultLocale;
	}

	@Override
	public Set<Locale> getLocales() {
		return supportedLocales;
	}
	
	@Override
	public Locale getLocale(List<Locale> userPreferredLocales, NavigationContext context) throws RTXException {
		// get locale from context
		String language = StringUtils.defaultString(context.getString(
				"LanguageISOCtxParam", Scope.SESSION));
		String country = StringUtils.defaultString(context.getString(
				"CountryISOCtxParam", Scope.SESSION));
		
		Locale currentLocale = new Locale(language, country);
		logDebug("Locale retrieved from context: " + currentLocale);
		
		// 1. set locale
		//if there is no locale in context, get it from browser preferences
		if ( isEmptyLocale(currentLocale) && userPreferredLocales != null ) {
			logDebug("Locales available from the request : " + userPreferredLocales);
			Locale userSupportedLocale = null;
			// Preferences are tried in list order and the first one with a supported match wins.
			for (Locale preferredLocale : userPreferredLocales) {
				//search for the best matching locale between the ones available for the application and the one of the user
				userSupportedLocale = getBestMatchingLocale(preferredLocale);
				if (userSupportedLocale != null) {
					break;
				}
			}
			
			// E.g. preferences [de_CH, fr] with supported {fr, en_US}: de_CH finds nothing, fr
			// matches, giving fr.
			currentLocale = userSupportedLocale;
			// With dynamic locales, the first preference is accepted as-is even though it is
			// unsupported.
			if (currentLocale == null && useDynamicLocales) {
				currentLocale = userPreferredLocales.get(0);
			}
		} else {
			// With dynamic locales a non-empty session locale is kept even if unsupported;
			// otherwise it is narrowed to a supported one or becomes null.
			if (!useDynamicLocales || isEmptyLocale(currentLocale)) {
				// search for the best matching locale between the ones available for the application and the one in the context
				currentLocale = getBestMatchingLocale(currentLocale);
			}
		}
		// Reached when no match was found, so the configured default applies.
		if (currentLocale == null) {
			currentLocale = defaultLocale;
		}
		logDebug("Best matching locale : " + currentLocale);
		// Storing the result makes later requests take the session path.
		context.set("LanguageISOCtxParam", currentLocale.getLanguage(), Scope.SESSION);
		context.set("CountryISOCtxParam", currentLocale.getCountry(), Scope.SESSION);
		return currentLocale;
	}	
	
	private boolean isEmptyLocale(Locale locale) {
		if (locale == null || StringUtils.isBlank(locale.toString())) {
			return true;
		}
		return false;
	}

	/**
	 * Tries the exact locale, then language plus country without the variant, then language alone.
	 * E.g. en_GB with supported {en} misses twice and then returns en; null means no match.
	 */
	private Locale getBestMatchingLocale(Locale preferredLocale) {
		if (supportedLocales.contains(preferredLocale)) {
			return preferredLocale;
		}
		preferredLocale =  new Locale(preferredLocale.getLanguage(), preferredLocale.getCountry());
		if (supportedLocales.contains(preferredLocale)) {
			return preferredLocale;
		}
		preferredLocale =  new Locale(preferredLocale.getLanguage(), "");
		if (supportedLocales.contains(preferredLocale)) {
			return preferredLocale;
		}
		return null;
	}
	
	@Override
	public String getPattern(String type, Locale locale) {
		// A blank or missing pattern falls back to the default locale's pattern; the result is
		// null if neither locale defines the type.
		String pattern = getLocalePatterns(locale).get(type);
		if (StringUtils.isBlank(pattern)) {
			pattern = getLocalePatterns(defaultLocale).get(type);
		}
		return pattern;
	}


	@Override
	public Map<String, String> getLocalePatterns(Locale locale) {
		if (locale == null) {
			return Collections.emptyMap();
		}
		Map<String, String> patterns = patternMap.get(locale.toString());
		// Double-checked under the map's lock, so computePatterns runs once per locale string
		// while plain reads stay lock-free.
		if (patterns == null && useDynamicLocales) {
			synchronized (patternMap) {
				patterns = patternMap.get(locale.toString());
				if (patterns == null) {
					patterns = computePatterns(locale);
					patternMap.put(locale.toString(), patterns);
				}
			}
		}
		// Without dynamic locales, an unknown locale shares the default locale's patterns.
		if (patterns == null) {
			patterns = patternMap.get(defaultLocale.toString());
		}
		if (patterns != null) {
			return patterns;
		}
		return Collections.emptyMap();
	}	
	
	private Map<String, String> computePatterns(Locale locale) {
		// Only the types the default locale defines get patterns; the result is empty if the
		// default locale has none.
		Map<String, String> patterns = patternMap.get(defaultLocale.toString());
		// work on a modifiable copy of the default locale patterns
		patterns = patterns == null ? new HashMap<String, String>() : new HashMap<String, String>(patterns);
		for (Map.Entry<String,String> entry : patterns.entrySet()) {
			String type = entry.getKey();
			// Sub-types are dispatched by their name: currency and percentage get JDK patterns for
			// the locale, and any other sub-type falls through under its generic type.
			if ( subTypes.containsKey(type) ) {
				if ( "currency".equals(getTypeName(entry.getKey())) ) {
					DecimalFormat df = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
					String pattern = df.toPattern();
					// remove the currency symbol, as it has already been defined in the specific format 
					pattern = StringUtils.remove(pattern, df.getDecimalFormatSymbols().getCurrencySymbol()).trim();
					//remove a possible generic currency symbol (U+00A4)
					pattern = StringUtils.remove(pattern, '\u00A4').trim();
					//fix the ; position
					pattern = StringUtils.replace(pattern, "; ", ";");
					// continue skips the generic-type dispatch below.
					entry.setValue(pattern);
					continue;
				} else if ( "percentage".equals(getTypeName(entry.getKey())) ) {
					entry.setValue(((DecimalFormat) NumberFormat.getPercentInstance(locale)).toPattern());
					continue;
				} else {
					type = getGenericType(type);
				}
			}
			// Types not matched below keep the default locale's pattern text unchanged.
			if (type.equals("float") || type.equals("decimal")) {
				DecimalFormat format = (DecimalFormat) DecimalFormat
						.getInstance(locale);
				entry.setValue(StringUtils.defaultString(format.toPattern()));
			} else if (type.equals("integer")) {
				DecimalFormat format = (DecimalFormat) DecimalFormat
						.getInstance(locale);
				format.setParseIntegerOnly(true);
				// Zero fraction digits make the emitted pattern drop its decimal part.
				format.setMaximumFractionDigits(0);
				entry.setValue(StringUtils.defaultString(format.toPattern()));
			} else if (type.equals("date")) {
				// Dates use SHORT style, times MEDIUM, and timestamps SHORT date with MEDIUM time.
				SimpleDateFormat format = (SimpleDateFormat) SimpleDateFormat
						.getDateInstance(SimpleDateFormat.SHORT, locale);
				entry.setValue(StringUtils.defaultString(format.toPattern()));
			} else if (type.equals("time")) {
				SimpleDateFormat format = (SimpleDateFormat) DateFormat
						.getTimeInstance(DateFormat.MEDIUM, locale);
				entry.setValue(StringUtils.defaultString(format.toPattern()));
			} else if (type.equals("timestamp")) {
				SimpleDateFormat format = (SimpleDateFormat) DateFormat
						.getDateTimeInstance(DateFormat.SHORT,
								DateFormat.MEDIUM, locale);
				entry.setValue(StringUtils.defaultString(format.toPattern()));
			} else if (type.equals("boolean")) {
				// No patterns now for boolean
			}
		}
		return Collections.unmodifiableMap(patterns);
	}

	@Override
	public Set<String> getSubTypeIds() {
		return SetUtils.unmodifiableSet(subTypes.keySet());
	}

	@Override
	public String getGenericType(String type) {
		// Ids without a sub-type mapping resolve to themselves, so a generic type such as
		// "integer" returns "integer".
		return StringUtils.defaultIfEmpty(subTypes.get(type), type);
	}

	@Override
	public String getTypeName(String type) {
		return StringUtils.defaultIfEmpty(typeNames.get(type), type);
	}

	@Override
	public boolean isLocalizedType(String type) {
		return LocalizationHelper.isLocalizedType(getGenericType(type));
	}

	@Override
	public String getBundleStorageType() {
		return storageType;
	}

	@Override
	public long getDatabaseRefreshTimeout() {
		return databaseRefreshTimeout;
	}

	@Override
	public void start() throws RTXException {
		// The bundle is looked up in the application context under CONTEXT_KEY; nothing happens if
		// none is registered.
		if ("database".equals(getBundleStorageType())) {
			I18NBundle bundle = (I18NBundle) getManager().getApplicationContext().get(I18NBundle.CONTEXT_KEY);
			if (bundle != null) {
				bundle.refreshBundle();
			}
		}
	}
}
