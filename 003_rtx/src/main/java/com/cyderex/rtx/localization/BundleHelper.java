/*
 * Keeps the database table of localized messages in line with the message keys declared in the
 * classpath resource bundle.keys. Entries on both sides are addressed as "locale.key", for example
 * "en_US.login.title". loadBundleKeys and loadDatabaseBundleData each read one side;
 * synchronizeDatabaseBundleData compares them, deletes rows whose key is no longer declared and
 * inserts rows for declared keys missing in a locale, taking messages from
 * ApplicationResources_<locale>.properties, in one transaction. computeBundleDifferences makes the
 * same comparison without writing. Entity, database and field names come from ModelService through
 * the ids declared here.
 */
package com.cyderex.rtx.localization;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLobPersister;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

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
import org.hibernate.Query;
import org.hibernate.Session;

public class BundleHelper {

    private static Log log = LogFactory.getLog(BundleHelper.class);

    /**
     * These are model ids, not names: ModelService maps them to the entity class, its database id
     * and its field names, so the HQL below follows the model's mapping.
     */
    public static final String BUNDLE_DATA_ENTITY_ID = "BundleData";

    public static final String BUNDLE_DATA_OID_ATTRIBUTE_ID = "bundleDataOID";

    public static final String BUNDLE_DATA_LOCALE_ATTRIBUTE_ID = "bundleDataLocale";

    public static final String BUNDLE_DATA_KEY_ATTRIBUTE_ID = "bundleDataKey";

    public static final String BUNDLE_DATA_MSG_ATTRIBUTE_ID = "bundleDataMessage";

    private BundleHelper() {
    }

    /**
     * Returns an empty set when bundle.keys is absent. Read or parse errors are raised as an
     * RTXException.
     */
    public static Set loadBundleKeys() throws RTXException {
        log.debug("Loading bundle keys...");
        Set keys = new HashSet();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) {
            classLoader = BundleHelper.class.getClassLoader();
        }
        InputStream is = null;
        try {
            is = classLoader.getResourceAsStream("bundle.keys");
            if (is != null) {
                // Parsed with dom4j and walked recursively from the root element by readKeys.
                Document document = new SAXReader().read(is);
                readKeys(document.getRootElement(), keys);
            }
        } catch (Exception e) {
            throw new RTXException("Unable to read 'WEB-INF/classes/bundle.keys'", e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        log.debug("Bundle keys loaded, found " + keys.size() + " keys");
        return keys;
    }

    /**
     * Walks the element tree depth first, collecting keys in two forms: a pipe-separated "keys"
     * attribute on any element and the text of every element named Key. For <Group
     * keys="a|b"><Key>c</Key></Group> the set gains a, b and c; StringUtils.split drops empty
     * tokens, so "a||b" gives only a and b, and the set absorbs duplicates.
     */
    private static void readKeys(Element element, Set keys) {
        Attribute keysAttr = element.attribute("keys");
        if (keysAttr != null && !StringUtils.isBlank(keysAttr.getValue())) {
            keys.addAll(Arrays.asList(StringUtils.split(keysAttr.getValue(), "|")));
        }
        if (element.getName().equals("Key")) {
            keys.add(element.getText());
        }
        Iterator iterator = element.elementIterator();
        while (iterator.hasNext()) {
            Element childElement = (Element)iterator.next();
            readKeys(childElement, keys);
        }
    }

    /**
     * Reads every stored message into a map keyed "locale.key". The HQL selects the locale, key
     * and message fields of the entity class aliased _b, using whatever field names the model
     * gives, and runs in its own session; any error, including a failing query, is wrapped in an
     * RTXException.
     */
    public static Map loadDatabaseBundleData(RTXManager rtx) throws RTXException {
        log.debug("Loading database bundle data...");
        Map bundle = new HashMap();
        try {
            ModelService ms = rtx.getModelService();
            String dbId = ms.getDatabaseId(BUNDLE_DATA_ENTITY_ID);
            HibernateService hbService = HibernateService.get(dbId, ms);

            StringBuffer loadQuery = new StringBuffer("select ");
            loadQuery.append(new StringBuffer(" _b").append('.')
                .append(ms.getAttributeFieldName(BUNDLE_DATA_LOCALE_ATTRIBUTE_ID)).toString());
            loadQuery.append(new StringBuffer(", _b").append('.')
                .append(ms.getAttributeFieldName(BUNDLE_DATA_KEY_ATTRIBUTE_ID)).toString());
            loadQuery.append(new StringBuffer(", _b").append('.')
                .append(ms.getAttributeFieldName(BUNDLE_DATA_MSG_ATTRIBUTE_ID)).toString());
            loadQuery.append(new StringBuffer(" from ").append(ms.getEntityClass(BUNDLE_DATA_ENTITY_ID)
                    .getName()).append(' ').append('_').append('b').toString());
            log.debug(new StringBuffer("Bundle data HQL query: ").append(loadQuery.toString()).toString());

            Session session = null;
            try {
                session = hbService.getSessionFactory().openSession();
                Query query = session.createQuery(loadQuery.toString());
                Iterator iterator = query.iterate();
                while (iterator.hasNext()) {
                    // Each row holds locale, key and message in select order. A row ("fr",
                    // "home.title", "") becomes "fr.home.title" mapped to null, since empty
                    // messages are stored as null; a later row with the same locale and key
                    // replaces an earlier one.
                    String[] row = BeanHelper.asStringArray(iterator.next());
                    bundle.put(new StringBuffer().append(row[0]).append('.')
                            .append(row[1]).toString(), StringUtils.defaultIfEmpty(row[2], null));
                }
            } finally {
                if (session != null) {
                    try {
                        session.close();
                    } catch (Exception e) { }
                }
            }
        } catch (Exception e) {
            throw new RTXException("Unable to load the database stored bundle", e);
        }
        log.debug(new StringBuffer("Database bundle data loaded, found ")
                .append(bundle.size()).append(" entries").toString());
        return bundle;
    }

    public static void synchronizeDatabaseBundleData(RTXManager rtx) throws RTXException {
        log.debug("Synchronizing the database bundle data...");

        RTXLocalizationService i18nService = rtx.getLocalizationService();
        ModelService ms = rtx.getModelService();
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            if (classLoader == null) {
                classLoader = BundleHelper.class.getClassLoader();
            }

            // Collects file messages under "locale.key": for locale en_US the file is
            // ApplicationResources_en_US.properties and key login.title becomes en_US.login.title.
            // A missing file adds nothing for that locale, and a read error is logged rather than
            // stopping the synchronization.
            Map fileBundle = new HashMap();
            Iterator iterator = i18nService.getLocales().iterator();
            while (iterator.hasNext()) {
                Locale locale = (Locale)iterator.next();
                Properties props = new Properties();
                String name = new StringBuffer("ApplicationResources_").append(locale)
                    .append(".properties").toString();
                log.debug(new StringBuffer("Loading initial bundle entries from '").append(name).append('\'').toString());
                InputStream input = classLoader.getResourceAsStream(name);
                if (input != null) {
                    try {
                        props.load(input);
                    } catch (IOException e) {
                        log.error("loadLocale()", e);
                    } finally {
                        IOUtils.closeQuietly(input);
                    }
                }
                String localePrefix = new StringBuffer().append(locale).append('.').toString();
                for (Iterator i = props.keySet().iterator(); i.hasNext();) {
                   String key = (String)i.next();
                   // Empty file values become null, matching how loadDatabaseBundleData stores
                   // empty messages.
                   fileBundle.put(new StringBuffer().append(localePrefix).append(key).toString(),
                               StringUtils.defaultIfEmpty(props.getProperty(key), null));
                }
            }

            Map databaseBundle = loadDatabaseBundleData(rtx);
            Set bundleKeys = loadBundleKeys();
            Set invalidKeys = new HashSet();
            iterator = databaseBundle.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                // The declared key is everything after the first dot, so "en.menu.file" is checked
                // as "menu.file"; dots inside a key are kept because only the locale part is split
                // off.
                if (!bundleKeys.contains(StringUtils.substringAfter(key, "."))) {
                    invalidKeys.add(key);
                }
            }
            // Each declared key is crossed with each locale; a pair absent from the database is
            // queued with its file message, or null when the file lacks it. With keys {a}, locales
            // {en, de} and only en.a stored, de.a is queued with fileBundle's value for "de.a".
            Map missingKeys = new HashMap();
            iterator = bundleKeys.iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                for (Iterator i = i18nService.getLocales().iterator(); i.hasNext();) {
                    Locale locale = (Locale)i.next();
                    String localeKey = new StringBuffer().append(locale).append(".").append(key).toString();
                    if (!databaseBundle.containsKey(localeKey)) {
                        missingKeys.put(localeKey, fileBundle.get(localeKey));
                    }
                }
            }

            if (missingKeys.isEmpty() && invalidKeys.isEmpty()) {
                log.debug("Database bundle data synchronization done");
                return;
            }

            Class clazz = ms.getEntityClass(BUNDLE_DATA_ENTITY_ID);
            String dbId = ms.getDatabaseId(BUNDLE_DATA_ENTITY_ID);
            HibernateService hbService = HibernateService.get(dbId, ms);
            Session session = null;
            // Collects each CLOB persister so its content can be written after the rows are
            // flushed and its streams closed on both the success and failure paths.
            Set lobPersisters = new HashSet();
            try {
                session = hbService.getSessionFactory().openSession();
                // Deletes and inserts share one transaction, committed after all CLOB content is
                // written or rolled back by the catch below.
                session.beginTransaction();

                int count = 0;
                if (!invalidKeys.isEmpty()) {
                    // One parameterised HQL bulk delete matching locale and key, reused for every
                    // invalid entry by rebinding its parameters.
                    StringBuffer buf = new StringBuffer("delete from ");
                    buf.append(new StringBuffer().append(ms.getEntityClass(BUNDLE_DATA_ENTITY_ID)
                            .getName()).append(' ').append('_').append('b').toString());
                    buf.append(new StringBuffer(" where _b").append('.')
                            .append(ms.getAttributeFieldName(BUNDLE_DATA_LOCALE_ATTRIBUTE_ID)).append(" = :locale").toString());
                    buf.append(new StringBuffer(" and _b").append('.')
                            .append(ms.getAttributeFieldName(BUNDLE_DATA_KEY_ATTRIBUTE_ID)).append(" = :key").toString());
                    Query deleteQuery = session.createQuery(buf.toString());

                    if (log.isDebugEnabled()) {
                        log.debug(new StringBuffer("Deleting invalid bundle entries: ")
                            .append(invalidKeys).toString());
                    }
                    for (Iterator i = invalidKeys.iterator(); i.hasNext();) {
                        String entry = (String) i.next();
                        deleteQuery.setString("locale", StringUtils.substringBefore(entry, "."));
                        deleteQuery.setString("key", StringUtils.substringAfter(entry, "."));
                        deleteQuery.executeUpdate();
                        count++;
                        // count is shared by deletes and inserts, so the session is flushed after
                        // every 100 operations across both loops, e.g. at 60 deletes plus 40
                        // inserts.
                        if (count % 100 == 0) {
                            session.flush();
                        }
                    }
                    session.flush();
                    // Clearing empties the session cache after the bulk deletes, which bypass it,
                    // before new beans are saved.
                    session.clear();
                }

                if (log.isDebugEnabled()) {
                    log.debug(new StringBuffer("Creating missing bundle entries: ")
                        .append(missingKeys).toString());
                }

                // Messages go through a CLOB persister only when the model types the attribute as
                // text and flags it as clob; otherwise the value is set directly on the bean
                // property.
                boolean useClob = "text".equals(ms.getAttributeProperty(BUNDLE_DATA_MSG_ATTRIBUTE_ID, "type"))
                                && "true".equals(ms.getAttributeProperty(BUNDLE_DATA_MSG_ATTRIBUTE_ID, "clob"));
                for (Iterator i = missingKeys.entrySet().iterator(); i.hasNext();) {
                    Map.Entry entry = (Map.Entry) i.next();
                    Object bean = BeanHelper.newInstance(clazz, ms);
                    String locale = StringUtils.substringBefore((String)entry.getKey(), ".");
                    String key = StringUtils.substringAfter((String)entry.getKey(), ".");
                    BeanHelper.setBeanProperty(bean, ms.getAttributeFieldName(BUNDLE_DATA_LOCALE_ATTRIBUTE_ID),
                                               locale, ms);
                    BeanHelper.setBeanProperty(bean, ms.getAttributeFieldName(BUNDLE_DATA_KEY_ATTRIBUTE_ID),
                                               key, ms);
                    if (useClob) {
                        // Each bean gets its own persister, since a persister holds the one bean,
                        // field and value passed to updateField; with the Oracle persister the
                        // bean is saved with an empty CLOB here and filled later.
                        RTXLobPersister clobPersister = hbService.createClobPersister();
                        lobPersisters.add(clobPersister);
                        clobPersister.updateField(bean,
                                                  ms.getCLOBFieldName(BUNDLE_DATA_MSG_ATTRIBUTE_ID),
                                                  entry.getValue(), session, ms);
                    } else {
                        BeanHelper.setBeanProperty(bean, ms.getAttributeFieldName(BUNDLE_DATA_MSG_ATTRIBUTE_ID),
                                                   entry.getValue(), ms);
                    }
                    session.save(bean);
                    count++;
                    if (count % 100 == 0) {
                        session.flush();
                    }
                }
                // The final flush writes all remaining rows, which postUpdateField needs because
                // it reloads each saved bean before streaming its message into the CLOB.
                session.flush();
                Iterator iter = lobPersisters.iterator();
                while (iter.hasNext()) {
                    RTXLobPersister clobPersister = (RTXLobPersister)iter.next();
                    clobPersister.postUpdateField(session, ms);
                }
            } catch (Throwable t) {
                if (session != null) {
                    try {
                        session.getTransaction().rollback();
                    } catch (Exception e) {
                        // NOP
                    }
                    try {
                        session.close();
                    } catch (Exception e) {
                        // NOP
                    }
                }
                Iterator iter = lobPersisters.iterator();
                while (iter.hasNext()) {
                    RTXLobPersister clobPersister = (RTXLobPersister)iter.next();
                    clobPersister.closeStreams();
                }
                throw t;
            }
            // Errors from close are ignored. A commit error is rethrown once the persister streams
            // are closed.
            Exception commitError = null;
            if (session != null) {
                try {
                    session.getTransaction().commit();
                } catch (Exception e) {
                    commitError = e;
                }
                try {
                    session.close();
                } catch (Exception e) {
                    // NOP
                }
            }
            Iterator iter = lobPersisters.iterator();
            while (iter.hasNext()) {
                RTXLobPersister clobPersister = (RTXLobPersister)iter.next();
                clobPersister.closeStreams();
            }
            if (commitError != null) {
                throw commitError;
            }

        } catch (Exception e) {
            // Every Exception from loading, comparing, writing or committing is reported as one
            // RTXException with the cause attached.
            throw new RTXException("Unable to synchronize the database stored bundle", e);
        }
        log.debug("Database bundle data synchronization done");
    }

    /**
     * Makes the same comparison as synchronizeDatabaseBundleData without writing: missing entries
     * are declared keys lacking a stored row for some locale, invalid entries are stored rows
     * whose key after the first dot is not declared. Both come back as naturally sorted lists in a
     * Pair, missing first, e.g. [de.a, fr.a] and [en.old].
     */
    public static Pair computeBundleDifferences(RTXManager rtx) throws RTXException {
        log.debug("Computing database bundle data status...");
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

            for (Iterator i = bundleKeys.iterator(); i.hasNext();) {
                String key = (String)i.next();
                for (Iterator ll = locales.iterator(); ll.hasNext();) {
                    Locale locale = (Locale)ll.next();
                    String localeKey = new StringBuffer().append(locale).append('.').append(key).toString();
                    if (!databaseBundle.containsKey(localeKey)) {
                        missingKeys.add(localeKey);
                    }
                }
            }
            for (Iterator i = databaseBundle.keySet().iterator(); i.hasNext();) {
                String localeKey = (String)i.next();
                if (!bundleKeys.contains(StringUtils.substringAfter(localeKey, "."))) {
                    invalidKeys.add(localeKey);
                }
            }
            List missingKeyList = new ArrayList(missingKeys);
            List invalidKeyList = new ArrayList(invalidKeys);
            Collections.sort(missingKeyList);
            Collections.sort(invalidKeyList);

            if (log.isDebugEnabled()) {
                log.debug("Database bundle data status computed");
                log.debug(new StringBuffer("Missing entries: ").append(missingKeyList).toString());
                log.debug(new StringBuffer("Invalid entries: ").append(invalidKeys).toString());
            }

            return new Pair(missingKeyList, invalidKeyList);
        } catch (Exception e) {
            throw new RTXException("Unable to analize the database stored bundle", e);
        }
    }

}
