/*
 * Loads the application's supported locales, a default locale and per-locale format patterns from
 * a service descriptor, and picks a locale for each session from its context or the request's
 * locales. The constructor fills the locale set, the subtype maps and the pattern map once; later
 * lookups read them and, when dynamic locales are enabled, cache JDK-derived patterns for new
 * locales in the shared synchronized pattern map. When bundle storage is "database", start
 * launches a background thread that reloads bundle messages until dispose stops it.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXUncollectableService;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.localization.BundleHelper;
import com.cyderex.rtx.localization.I18NBundle;
import com.cyderex.rtx.localization.LocalizationHelper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class DefaultLocalizationService extends AbstractService implements
		RTXLocalizationService, RTXUncollectableService {

	/**
	 * Insertion-ordered during construction, then wrapped read-only; holds only locales that
	 * passed the enabledLocales filter.
	 */
	private Set supportedLocales;
	private Locale defaultLocale;
	/**
	 * Keyed by Locale.toString() (for example "fr_FR"); each value is a read-only map from type id
	 * to pattern text.
	 */
	private Map patternMap;
	/**
	 * Subtype id to its generic type id; wrapped read-only at the end of the constructor.
	 */
	private Map subTypes = new HashMap();
	/**
	 * Subtype id to its display name, used to recognise the "currency" and "percentage" subtypes.
	 */
	private Map typeNames = new HashMap();
	private String storageType;
	private long databaseRefreshTimeout;
	private RefreshThread refreshThread;
	private boolean useDynamicLocales;

	public DefaultLocalizationService(String id, RTXManager mgr, Element descr)
			throws RTXException {
		super(id, mgr, descr);
		this.supportedLocales = new LinkedHashSet();
		// Synchronized because getLocalePatterns may add entries from several request threads.
		this.patternMap = Collections.synchronizedMap(new HashMap());
		this.useDynamicLocales = getManager().getConfiguration()
				.getBooleanProperty("useDynamicLocales");
		Element elem;
		// The loop's update clause runs after each body, so every SubType element adds id to type
		// in subTypes and then id to name in typeNames.
		for (Iterator i = DescriptorHelper.getChildren(descr, "SubType", false,
				this).iterator(); i.hasNext(); this.typeNames.put(
				elem.attributeValue("id"), elem.attributeValue("name"))) {
			elem = (Element) i.next();
			this.subTypes.put(elem.attributeValue("id"), elem
					.attributeValue("type"));
		}

		// If locales are enabled in configuration, only those among the
		// statically configured ones are kept
		String enabledLocalesStr = mgr.getConfiguration().getStringProperty(
				"enabledLocales");
		// Entries are compared exactly with Locale.toString(), for example "en_US"; a blank
		// property keeps every configured locale.
		Set enabledLocales = !StringUtils.isBlank(enabledLocalesStr) ? new HashSet(
				Arrays.asList(StringUtils.split(enabledLocalesStr, ","))) : null;
		Element localeElem;

		for (Iterator it = DescriptorHelper.getChildren(descr, "Locale", false,
				this).iterator(); it.hasNext();) {
			localeElem = (Element) it.next();
			Locale locale = new Locale(localeElem.attributeValue("language"),
					localeElem.attributeValue("country"));
			if (enabledLocales == null
					|| enabledLocales.contains(locale.toString())) {
				supportedLocales.add(locale);
				// If several locales are marked default, the last one in descriptor order wins.
				if ("true".equals(localeElem.attributeValue("default")))
					defaultLocale = locale;
				Iterator patIt = DescriptorHelper.getChildren(localeElem,
						"Pattern", false, this).iterator();
				Map localePatterns = new HashMap();
				while (patIt.hasNext()) {
					Element patElm = (Element) patIt.next();
					String typeName = patElm.attributeValue("type");
					localePatterns.put(typeName, patElm.getText());
				}
				patternMap.put(locale.toString(), Collections
						.unmodifiableMap(localePatterns));
			}
		}
		// Reached when no kept locale is marked default, including when the filter removed the
		// marked one.
		if (defaultLocale == null)
			defaultLocale = Locale.US;
		subTypes = Collections.unmodifiableMap(subTypes);
		supportedLocales = SetUtils.unmodifiableSet(supportedLocales);
		Element storage = DescriptorHelper.getChild(descr, "Storage", false,
				this);
		// Without a Storage element, storageType stays null and the refresh timeout stays 0, so
		// start launches no thread.
		if (storage != null) {
			storageType = StringUtils.defaultIfEmpty(storage
					.attributeValue("type"), "file");
			int timeoutMins = NumberUtils.toInt(storage
					.attributeValue("refreshTimeout"), 10);
			// Minutes to milliseconds: the default of 10 gives 600000.
			databaseRefreshTimeout = timeoutMins * 60 * 1000;
		}
		if (getLog().isDebugEnabled()) {
			logDebug((new StringBuffer()).append("Application locales : ")
					.append(supportedLocales.toString()).toString());
			logDebug((new StringBuffer())
					.append("Application default locale : '").append(
							defaultLocale.toString()).append("'").toString());
		}
	}

	public Locale getDefaultLocale() {
		return defaultLocale;
	}

	public Set getLocales() {
		return supportedLocales;
	}

	/**
	 * Resolves the locale in this order: session context, then each request locale in order, then
	 * the default. The result is always written back to the session so later calls take the first
	 * branch.
	 */
	public Locale getLocale(List requestLocales, Map appContext, Map sessionCtx)
			throws RTXException {
		String lan = StringUtils.defaultString(BeanHelper.asString(sessionCtx
				.get("LanguageISOCtxParam")));
		String country = StringUtils.defaultString(BeanHelper
				.asString(sessionCtx.get("CountryISOCtxParam")));
		Locale selected = new Locale(lan, country);
		logDebug((new StringBuffer()).append(
				"Locale retrieved from context: ").append(selected).toString());
		// With dynamic locales, a non-empty session locale skips matching and is kept even if it
		// isn't supported.
		if (isEmptyLocale(selected) && requestLocales != null) {
			logDebug((new StringBuffer())
					.append("Locales available from the request : ").append(
							requestLocales).toString());
			Locale best = null;
			for (Iterator it = requestLocales.iterator(); it.hasNext();) {
				Locale tmpLoc = (Locale) it.next();
				best = getBestMatchingLocale(tmpLoc);
				if (best != null)
					break;
			}

			selected = best;
			// When no request locale matches a supported one, dynamic mode adopts the client's
			// first preference as is.
			if (selected == null && useDynamicLocales)
				selected = (Locale) requestLocales.get(0);
		} else if (!useDynamicLocales || isEmptyLocale(selected))
			selected = getBestMatchingLocale(selected);
		if (selected == null)
			selected = defaultLocale;
		logDebug((new StringBuffer()).append("Best matching locale : ").append(
				selected).toString());
		sessionCtx.put("LanguageISOCtxParam", selected.getLanguage());
		sessionCtx.put("CountryISOCtxParam", selected.getCountry());
		return selected;
	}

	private boolean isEmptyLocale(Locale locale) {
		return locale == null || StringUtils.isBlank(locale.toString());
	}

	/**
	 * Tries the full locale, then language and country without variant, then language alone. For
	 * example, fr_CA with only fr supported fails the first two checks and returns fr; null means
	 * nothing matched.
	 */
	private Locale getBestMatchingLocale(Locale desired) {
		if (supportedLocales.contains(desired))
			return desired;
		desired = new Locale(desired.getLanguage(), desired.getCountry());
		if (supportedLocales.contains(desired))
			return desired;
		desired = new Locale(desired.getLanguage(), "");
		if (supportedLocales.contains(desired))
			return desired;
		else
			return null;
	}

	/**
	 * A blank pattern for the locale falls back to the default locale's pattern for the same type,
	 * which may still be null.
	 */
	public String getPattern(String type, Locale locale) {
		String pattern = null;
		Map typePatterns = getLocalePatterns(locale);
		pattern = (String) typePatterns.get(type);
		if (StringUtils.isBlank(pattern))
			pattern = (String) getLocalePatterns(defaultLocale).get(type);
		return pattern;
	}

	/**
	 * Unknown locales get the default locale's patterns unless dynamic locales are on, in which
	 * case patterns are computed once and cached.
	 */
	public Map getLocalePatterns(Locale locale) {
		if (locale == null)
			return Collections.EMPTY_MAP;
		Map typePatterns = (Map) patternMap.get(locale.toString());
		if (typePatterns == null && useDynamicLocales)
			synchronized (patternMap) {
				typePatterns = (Map) patternMap.get(locale.toString());
				if (typePatterns == null) {
					typePatterns = computePatterns(locale);
					patternMap.put(locale.toString(), typePatterns);
				}
			}
		if (typePatterns == null)
			typePatterns = (Map) patternMap.get(defaultLocale.toString());
		return typePatterns != null ? typePatterns : Collections.EMPTY_MAP;
	}

	/**
	 * Starts from a copy of the default locale's patterns, so only types configured there are
	 * produced; each one is then replaced with the JDK's pattern for the target locale.
	 */
	private Map computePatterns(Locale locale) {
		Map typePatterns = (Map) patternMap.get(defaultLocale.toString());
		typePatterns = typePatterns != null ? new HashMap(typePatterns)
				: new HashMap();
		for (Iterator it = typePatterns.entrySet().iterator(); it.hasNext();) {
			java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
			String type = (String) entry.getKey();
			String pattern = null;
			if (subTypes.containsKey(type)) {
				// The display name, not the id, decides whether a subtype is currency or
				// percentage.
				if ("currency".equals(getTypeName((String) entry.getKey()))) {
					DecimalFormat df = (DecimalFormat) NumberFormat
							.getCurrencyInstance(locale);
					pattern = df.toPattern();
					// Removes the locale's currency symbol and the '\244' character so the pattern
					// describes only the number; "; " is then tightened so the positive and
					// negative parts join cleanly.
					pattern = StringUtils.remove(pattern,
							df.getDecimalFormatSymbols().getCurrencySymbol())
							.trim();
					pattern = StringUtils.remove(pattern, '\244').trim();
					pattern = StringUtils.replace(pattern, "; ", ";");
					entry.setValue(pattern);
					continue;
				}
				if ("percentage".equals(getTypeName((String) entry.getKey()))) {
					DecimalFormat df = (DecimalFormat) NumberFormat
							.getPercentInstance(locale);
					pattern = df.toPattern();
					entry.setValue(pattern);
					continue;
				}
				// Other subtypes are formatted like their generic type.
				type = getGenericType(type);
			}
			if (type.equals("float") || type.equals("decimal")) {
				DecimalFormat df = (DecimalFormat) DecimalFormat
						.getInstance(locale);
				pattern = df.toPattern();
				entry.setValue(StringUtils.defaultString(pattern));
			} else if (type.equals("integer")) {
				DecimalFormat df = (DecimalFormat) DecimalFormat
						.getInstance(locale);
				// Limits the locale's general number pattern to whole numbers before reading it
				// back.
				df.setParseIntegerOnly(true);
				df.setMaximumFractionDigits(0);
				pattern = df.toPattern();
				entry.setValue(StringUtils.defaultString(pattern));
			} else if (type.equals("date")) {
				SimpleDateFormat df = (SimpleDateFormat) SimpleDateFormat
						.getDateInstance(3, locale);
				pattern = df.toPattern();
				entry.setValue(StringUtils.defaultString(pattern));
			} else if (type.equals("time")) {
				SimpleDateFormat df = (SimpleDateFormat) DateFormat
						.getTimeInstance(2, locale);
				pattern = df.toPattern();
				entry.setValue(StringUtils.defaultString(pattern));
			} else if (type.equals("timestamp")) {
				SimpleDateFormat df = (SimpleDateFormat) DateFormat
						.getDateTimeInstance(3, 2, locale);
				pattern = df.toPattern();
				entry.setValue(StringUtils.defaultString(pattern));
			} else {
				type.equals("boolean");
			}
		}

		return Collections.unmodifiableMap(typePatterns);
	}

	public Set getSubTypeIds() {
		return SetUtils.unmodifiableSet(subTypes.keySet());
	}

	public String getGenericType(String type) {
		// Ids that aren't subtypes, or have an empty type, map to themselves.
		return StringUtils.defaultIfEmpty((String) subTypes.get(type), type);
	}

	public String getTypeName(String id) {
		return StringUtils.defaultIfEmpty((String) typeNames.get(id), id);
	}

	public boolean isLocalizedType(String type) {
		String genericType = getGenericType(type);
		return LocalizationHelper.isLocalizedType(genericType);
	}

	public String getBundleStorageType() {
		return storageType;
	}

	public long getDatabaseRefreshTimeout() {
		return databaseRefreshTimeout;
	}

	/**
	 * A failed connection check is only logged; the refresh thread starts regardless.
	 */
	public void start() throws RTXException {
		if ("database".equals(getBundleStorageType())) {
			String dbId = getManager().getModelService().getDatabaseId(
					"BundleData");
			if (!StringUtils.isBlank(dbId))
				try {
					HibernateService.get(dbId, getManager()).verifyConnection();
				} catch (Exception e) {
					logError((new StringBuffer()).append(
							"Unable to verify database '").append(dbId)
							.append("' connection").toString(), e);
				}
			refreshThread = new RefreshThread(this);
			refreshThread.start();
		}
	}

	/**
	 * Returns false while the bundle isn't yet in the application context, which makes the refresh
	 * thread retry after one second instead of waiting the full timeout.
	 */
	public boolean refreshBundleData() throws RTXException {
		if ("database".equals(getBundleStorageType())) {
			I18NBundle bundle = (I18NBundle) getManager().getApplicationContext()
					.get("com.cyderex.rtx.localization.BUNDLE");
			if (bundle == null)
				return false;
			bundle.setMessages(BundleHelper.loadDatabaseBundleData(getManager()));
		}
		return true;
	}

	/**
	 * The thread isn't interrupted, so it can sleep up to one refresh timeout before seeing the
	 * cleared flag and exiting. Bundle messages are cleared, and any failure to clear them is
	 * ignored.
	 */
	public void dispose() {
		if (refreshThread != null) {
			refreshThread.setRun(false);
			refreshThread = null;
			I18NBundle bundle = (I18NBundle) getManager().getApplicationContext()
					.get("com.cyderex.rtx.localization.BUNDLE");
			if (bundle != null)
				try {
					bundle.setMessages(null);
				} catch (RTXException e) {
				}
		}
	}

	/**
	 * Appends the service id in brackets to the shared qualifier, so log lines show which service
	 * wrote them.
	 */
	protected String getLogQualifier() {
		return (new StringBuffer()).append(LogHelper.getQualifier())
				.append("[").append(getId()).append("]").toString();
	}

	/**
	 * Reloads bundle data at the service's refresh interval until setRun(false) is called.
	 */
	private static final class RefreshThread extends Thread {

		private RTXLocalizationService i18nService;
		/**
		 * Volatile so the write from dispose on another thread is seen by the loop.
		 */
		private volatile boolean run;

		public RefreshThread(RTXLocalizationService i18nService) {
			this.run = true;
			this.i18nService = i18nService;
		}

		public void setRun(boolean run) {
			this.run = run;
		}

		public void run() {
			// Sets a manager and a fresh session context on this thread before refreshing; finally
			// clears them when the loop ends.
			ThreadLocalContext.setRTXManager(i18nService.getManager());
			ThreadLocalContext.setSessionContext(ContextFactory
					.createNewSessionContext());
			try {
				while (run) {
					// Stays true when refreshBundleData throws, so a failed refresh waits the full
					// timeout before the next attempt.
					boolean serviceReady = true;
					try {
						serviceReady = i18nService.refreshBundleData();
					} catch (RTXException e) {
						i18nService.logError("Unable to refresh bundle data", e);
					}
					// An interrupt only cuts the sleep short; the loop keeps running while run is
					// true.
					try {
						if (serviceReady)
							sleep(i18nService.getDatabaseRefreshTimeout());
						else
							sleep(1000L);
					} catch (InterruptedException e) {
					}
				}
			} finally {
				ThreadLocalContext.resetValues();
			}
		}
	}

}
