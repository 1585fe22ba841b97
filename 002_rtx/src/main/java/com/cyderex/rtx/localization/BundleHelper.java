package com.cyderex.rtx.localization;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.ds.persisters.ClassData;
import com.cyderex.data.ds.persisters.ClassPersister;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.model.query.SelectorBuilder;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.log.Log;
import com.cyderex.log.LogFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.datasource.DataSourceService;
import com.cyderex.rtx.model.ModelService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * <code>BundleHelper</code> contains all the helper methods for the
 * manipulation of the application bundle and for both the loading of the
 * database stored bundle data and the synchronization with the keys defined in
 * the file bundle<code>.keys</code>.
 */
public class BundleHelper {
	
	/**
	 * Class and attribute ids of the domain class whose rows hold one message per locale and key.
	 */
	public static final String BUNDLE_DATA_CLASS_ID =
		"BundleData";
	
	public static final String BUNDLE_DATA_OID_ATTRIBUTE_ID =
		"bundleDataOID";

	public static final String BUNDLE_DATA_LOCALE_ATTRIBUTE_ID =
		"bundleDataLocale";

	public static final String BUNDLE_DATA_KEY_ATTRIBUTE_ID =
		"bundleDataKey";

	public static final String BUNDLE_DATA_MSG_ATTRIBUTE_ID =
		"bundleDataMessage";

	private static Log LOG = LogFactory.getLog(BundleHelper.class);

	private BundleHelper() {
		super();
	}

	/**
	 * Loads the application keys defined in the file bundle<code>.keys</code>
	 * and returns them in a <code>Set</code>.
	 * 
	 * @return a set containing the app keys
	 */
	public static Set loadBundleKeys() throws RTXException {
		LOG.debug("Loading bundle keys...");

		Set keys = new HashSet();
		// The thread's context loader is preferred; the class's own loader is used only when the
		// thread has none.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null) {
		    classLoader = BundleHelper.class.getClassLoader(); 
		}
		InputStream input = null;
		try {
			// A missing resource yields an empty set. Any read or parse failure is raised as an
			// RTXException, so callers never get an empty or partial set from a bad file.
			input = classLoader.getResourceAsStream("bundle.keys");
			if (input != null) {
				SAXReader saxReader = new SAXReader();
				Document document = saxReader.read(input);
				Element rootElement = document.getRootElement();
				readKeys(rootElement, keys);
			}
		} catch (Exception e) {
			throw new RTXException("Unable to read 'WEB-INF/classes/bundle.keys'", e);
		} finally {
			IOUtils.closeQuietly(input);
		}

		LOG.debug("Bundle keys loaded, found " + keys.size() + " keys");

		return keys;
	}

	/**
	 * Recursively parses the keys defined in the <code>Element</code> passed in
	 * and add the found keys to the <code>Set</code> passed in.
	 * 
	 * @param element the <code>Element</code> to parse containing <code>Key</code>
	 *                elements or <code>keys</code> attributes
	 * @param keys the <code>Set</code> to add found keys to
	 */
	private static void readKeys(Element element, Set keys) {
		// A blank attribute is skipped. StringUtils.split drops empty tokens, so "a||b" yields a
		// and b.
		Attribute collectionKeysAttribute = element.attribute("keys");
		if (collectionKeysAttribute != null
				&& !StringUtils.isBlank(collectionKeysAttribute.getValue()))
			keys.addAll(Arrays.asList(StringUtils.split(
					collectionKeysAttribute.getValue(), "|")));
		// Element text is added untrimmed. Every nested element is visited, so keys at any depth
		// are collected.
		if (element.getName().equals("Key")) {
			keys.add(element.getText());
		}

		Iterator iterator = element.elementIterator();
		while (iterator.hasNext()) {
			Element nestedElement = (Element) iterator.next();
			readKeys(nestedElement, keys);
		}
	}

	/**
	 * Loads the application bundle from the database storage returning a
	 * <code>Map</code> where each resource entry is mapped with the key
	 * <code>locale.key</code> and each value message is mapped to the associated
	 * resource entry. Avoid the use of empty messages translating
	 * them to <code>null</code> values.
	 * 
	 * @param rtx the <code>RTXManager</code> instance, must be not <code>null</code>
	 * @return the mapped bundle data
	 * 
	 * @throws RTXException when an application error is occurred 
	 */
	public static Map<String, String> loadDatabaseBundleData(RTXManager rtx) throws RTXException {
		LOG.debug("Loading database bundle data...");
		Map<String, String> bundle = new HashMap<String, String>();
		try {
			DomainModel domainModel = rtx.getModelService().getDomainModel();
			DataSourceService dataSourceService = DataSourceService.get(domainModel.getClassModel(BUNDLE_DATA_CLASS_ID).getDataSourceModel(), rtx);
			QueryBuilder queryBuilder = QueryBuilder.from(BUNDLE_DATA_CLASS_ID);
			queryBuilder.select(new String [] {
					BUNDLE_DATA_LOCALE_ATTRIBUTE_ID,
					BUNDLE_DATA_KEY_ATTRIBUTE_ID,
					BUNDLE_DATA_MSG_ATTRIBUTE_ID});
			DataSourceSession dataSourceSession = null;
			try {
				dataSourceSession = dataSourceService.getDataSource().openSession();
				Query query = queryBuilder.build();
				if (LOG.isDebugEnabled()) {
					LOG.debug("Bundle data HQL query: " + query);
				}
				// Each row becomes "locale.key", e.g. locale en_US and key home.title give
				// "en_US.home.title". An empty message maps to null. A repeated locale and key
				// keeps the last row read.
				List<?> rows = dataSourceSession.list(query, DefaultQueryContext.createNew());
				for (Iterator<?> iterator = rows.iterator(); iterator.hasNext();) {
					Object bundleData = iterator.next();
					String [] data = BeanHelper.asStringArray(bundleData);
					// Column order follows the select list above: locale, key, message.
					bundle.put(data[0] + '.' + data[1], StringUtils.defaultIfEmpty(data[2], null));
				}
			} finally {
				// Close failures are ignored so they cannot replace an exception from the query.
				if (dataSourceSession != null) {
					try {
						dataSourceSession.close();
					} catch (Exception e) {
						// just ignore
					}
				}
			}
		} catch (Exception e) {
			throw new RTXException("Unable to load the database stored bundle", e);
		}
		LOG.debug("Database bundle data loaded, found " + bundle.size() + " entries");
		return bundle;
	}

	/**
	 * Synchronizes the application bundle stored on the database with the
	 * set of keys  defined in the file bundle<code>.keys</code>.
	 * 
	 * @param rtx the <code>RTXManager</code> instance, must be not <code>null</code>
	 * @throws RTXException when an application error is occurred 
	 */
	@SuppressWarnings("unchecked")
	public static void synchronizeDatabaseBundleData(RTXManager rtx) throws RTXException {
		LOG.debug("Synchronizing the database bundle data...");
		LocalizationService lx = rtx.getLocalizationService();
		ModelService ms = rtx.getModelService();
		DomainModel domainModel = ms.getDomainModel();
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			if (classLoader == null) {
			    classLoader = BundleHelper.class.getClassLoader(); 
			}
			
			// File entries use the same "locale.key" form. A locale without a properties file
			// contributes nothing. After a load error, whatever was read before it is kept.
			Map fileBundleData = new HashMap();
			for(Iterator it = lx.getLocales().iterator(); it.hasNext();) {
				Locale locale = (Locale)it.next();
				Properties props = new Properties();
				String filename = "ApplicationResources_" + locale + ".properties";
				LOG.debug("Loading initial bundle entries from '" + filename + "'");
				InputStream input = classLoader.getResourceAsStream(filename);
		        if (input != null) {
				    try {
				        props.load(input);
				    } catch (IOException e) {
				        LOG.error("loadLocale()", e);
				    } finally {
					    IOUtils.closeQuietly(input);
				    }
		        }
				String localePrefix = locale + ".";
				for(Iterator entries = props.keySet().iterator(); entries.hasNext();) {
					String propKey = (String)entries.next();
					fileBundleData.put(localePrefix + propKey,
							StringUtils.defaultIfEmpty(props.getProperty(propKey), null));
				}
			}
			 
			Map databaseBundleData = loadDatabaseBundleData(rtx);
			Set bundleKeys = loadBundleKeys();

			Set invalidKeys = new HashSet();
			// Locale.toString uses underscores, so the first dot ends the locale part: "it_IT.a.b"
			// splits into it_IT and a.b.
			for(Iterator it = databaseBundleData.keySet().iterator(); it.hasNext();) {
				String key = (String)it.next();
				if (!bundleKeys.contains(StringUtils.substringAfter(key, "."))) {
					invalidKeys.add(key);
				}
			}
			
			// A missing entry takes the file's message for that locale and key, or null when the
			// file has none.
			Map missingKeys = new HashMap();
			for(Iterator it = bundleKeys.iterator(); it.hasNext(); ) {
				String key = (String)it.next();
				for(Iterator localeit = lx.getLocales().iterator(); localeit.hasNext();) {
					Locale locale = (Locale)localeit.next();
					String localeKey = locale + "." + key;
					if (!databaseBundleData.containsKey(localeKey)) {
						missingKeys.put(localeKey, fileBundleData.get(localeKey));
					}
				}
			}
			
			// When nothing differs, no session is opened.
			if (missingKeys.isEmpty() && invalidKeys.isEmpty()) {
				LOG.debug("Database bundle data synchronization done");
				return;
			}
			
			ClassModel classModel = domainModel.getClassModel(BUNDLE_DATA_CLASS_ID);
			DataSourceService dataSourceService =  DataSourceService.get(classModel.getDataSourceModel(), rtx);
			DataSourceSession dataSourceSession = null;
			try {
				dataSourceSession = dataSourceService.getDataSource().openSession();
				int madeChanges = 0;
				if (!invalidKeys.isEmpty()) {
					QueryBuilder queryBuilder = QueryBuilder.from(classModel.getId());
					SelectorBuilder selector = queryBuilder.selector();
					// The acond1 and acond2 parameters are bound for each invalid key in the loop
					// below.
					selector.attributeCondition("acond1", "localeCond").attribute(BUNDLE_DATA_LOCALE_ATTRIBUTE_ID);
					selector.attributeCondition("acond2", "keyAttrCond").attribute(BUNDLE_DATA_KEY_ATTRIBUTE_ID);
					Query deleteQuery = queryBuilder.build();
					DefaultQueryContext queryContext = DefaultQueryContext.createNew();
					if (LOG.isDebugEnabled()) {
						LOG.debug("Deleting invalid bundle entries: " + invalidKeys);
					}
					ClassPersister classPersister = dataSourceSession.createPersister(classModel, null);
					for (Iterator invalidKeyit = invalidKeys.iterator(); invalidKeyit.hasNext();) {
						String invalidKey = (String)invalidKeyit.next();
						queryContext.set("acond1", StringUtils.substringBefore(invalidKey, "."));
						queryContext.set("acond2", StringUtils.substringAfter(invalidKey, "."));
						List<?> items = dataSourceSession.list(deleteQuery, queryContext);
						for (Iterator<?> iter = items.iterator(); iter.hasNext();) {
							Object bean = iter.next();
							ClassKey key = ClassKey.of(classModel).setFrom(bean);
							classPersister.delete(key);
						}
					}
					// Deletions are committed once, before any inserts start.
					dataSourceSession.commit();
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("Creating missing bundle entries: " + missingKeys);
				}
				ClassModel bundleDataClassModel = domainModel.getClassModel(BUNDLE_DATA_CLASS_ID);
				AttributeModel bundleKeyAttributeModel = domainModel.getAttributeModel(BUNDLE_DATA_KEY_ATTRIBUTE_ID);
				AttributeModel bundleMsgAttributeModel = domainModel.getAttributeModel(BUNDLE_DATA_MSG_ATTRIBUTE_ID);
				AttributeModel bundleLocaleAttributeModel = domainModel.getAttributeModel(BUNDLE_DATA_LOCALE_ATTRIBUTE_ID);
				// One ClassData instance is reused; every attribute is overwritten before each
				// create.
				ClassData classData = new ClassData();
				ClassPersister classPersister = dataSourceSession.createPersister(bundleDataClassModel, null);
				for (Iterator missingit = missingKeys.entrySet().iterator(); missingit.hasNext();) {
					Map.Entry entry = (Map.Entry)missingit.next();
					String locale = StringUtils.substringBefore((String)entry.getKey(), ".");
					String key = StringUtils.substringAfter((String)entry.getKey(), ".");
					classData.set(bundleLocaleAttributeModel, locale);
					classData.set(bundleKeyAttributeModel, key);
					classData.set(bundleMsgAttributeModel, entry.getValue());
					// The counter is incremented before create, so the first intermediate commit
					// runs after 99 creates, then after every further 100.
					madeChanges++;
					if (madeChanges % 100 == 0) {
						dataSourceSession.commit();
					}
					classPersister.create(classData);
				}
				dataSourceSession.commit();
			} finally {
				// The finally block commits again, so rows written before a failure are kept.
				// Errors from that commit or from close are ignored.
				if (dataSourceSession != null) {
					try {
						dataSourceSession.commit();
					} catch (Exception ignored) {}
					try {
						dataSourceSession.close();
					} catch (Exception ignored) {}
				}
			}
		}
		catch (Exception e) {
			throw new RTXException("Unable to synchronize the database stored bundle", e);
		}
		LOG.debug("Database bundle data synchronization done");
	}
	
	/**
	 * Computes the difference between the content of the file bundle<code>.keys</code> and the
	 * content of the bundle stored on the database.
	 *   
	 * @param rtx the <code>RTXManager</code> instance, must be not <code>null</code>
	 * @return an <code>ImmutablePair</code> storing both the <code>List</code>
	 * of missing keys (left entry) and the <code>List</code> of invalid keys (right entry)
	 * 
	 * @throws RTXException an application error is occurred 
	 */
	public static ImmutablePair computeBundleDifferences(RTXManager rtx) throws RTXException {
		// The result holds "locale.key" strings: missing entries on the left, invalid ones on the
		// right, both sorted.
		LOG.debug("Computing database bundle data context.getStatus()...");
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			if (classLoader == null) {
			    classLoader = BundleHelper.class.getClassLoader(); 
			}
			
			Map databaseBundle = loadDatabaseBundleData(rtx);
			Set bundleKeys = loadBundleKeys();
			
			Set missingKeys = new HashSet();
			Set invalidKeys = new HashSet();
			Set locales = rtx.getLocalizationService().getLocales();
			for(Iterator it = bundleKeys.iterator(); it.hasNext(); ) {
				String key = (String)it.next();
				for(Iterator localeit = locales.iterator(); localeit.hasNext();) {
					Locale locale = (Locale)localeit.next();
					String localeKey = locale + "." + key;
					if (!databaseBundle.containsKey(localeKey)) {
						missingKeys.add(localeKey);
					}
				}
			}
			
			for(Iterator it = databaseBundle.keySet().iterator(); it.hasNext();) {
				String key = (String)it.next();
				if (!bundleKeys.contains(StringUtils.substringAfter(key, "."))) {
					invalidKeys.add(key);
				}
			}

			// Sorted so the output order is stable. The debug log prints the unsorted invalid set.
			List missingKeyList = new ArrayList(missingKeys);
			List invalidKeyList = new ArrayList(invalidKeys);
			Collections.sort(missingKeyList);
			Collections.sort(invalidKeyList);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Database bundle data status computed");
				LOG.debug("Missing entries: " + missingKeyList);
				LOG.debug("Invalid entries: " + invalidKeys);
			}
			return ImmutablePair.of(missingKeyList, invalidKeyList);
		} catch (Exception e) {
			throw new RTXException("Unable to analize the database stored bundle", e);
		}
	}
}
