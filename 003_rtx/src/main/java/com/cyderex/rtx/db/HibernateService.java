/*
 * Builds and owns the Hibernate SessionFactory for one configured database, loading
 * "<databaseId>.hibernate.cfg.xml" with variable substitution, a dialect-based choice about CLOB
 * columns, registered SQL functions, an optional naming strategy and interceptor, password
 * decryption and an embedded Derby start. Callers reach a service through the static get methods,
 * open sessions, and then commit, roll back or close them. Those three calls leave alone any
 * session stored as the operation context's DBTransaction, so that transaction keeps its own
 * lifecycle. Attribute types come from the factory's metadata through the data model and are
 * cached. dispose closes the factory, stops Derby and disposes the volatile provider.
 */
package com.cyderex.rtx.db;

import com.cyderex.hibernate.function.ReplacePatternFunction;
import com.cyderex.hibernate.function.SafeCastFunction;
import com.cyderex.rtx.RTXBlobPersister;
import com.cyderex.rtx.RTXClobPersister;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.RTXUncollectableService;
import com.cyderex.rtx.application.RTXDataModel;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.PasswordHelper;
import com.cyderex.rtx.hibernate.HibernateSessionFactoryProxyFactory;
import com.cyderex.rtx.hibernate.VolatileDatabaseProvider;
import com.cyderex.rtx.lob.DefaultBlobPersister;
import com.cyderex.rtx.lob.DefaultClobPersister;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.MappingException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.NamingStrategy;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.Type;

public class HibernateService extends AbstractService implements RTXUncollectableService {

    /**
     * Suffix that turns a database id into a service id; the get methods and getBySessionFactory
     * build lookups with it.
     */
    public static final String RTX_KEY_SUFFIX = ".hibernate";

    private static final String DB_CONFIG_FILE_NAME_SUFFIX = RTX_KEY_SUFFIX + ".cfg.xml";

    private final RTXDataModel dataModel;

    private final String databaseId;

    private Configuration config;

    private SessionFactory hbSessionFactory;

    /**
     * Attribute id to Hibernate Type. Null results are stored too, so getAttributeType uses
     * containsKey rather than get to decide whether to compute.
     */
    private Map attrTypes = new HashMap();

    private Dialect dialect;

    /**
     * Class name of the BLOB persister; blank means createBlobPersister returns a
     * DefaultBlobPersister.
     */
    private String _blobPersister;

    /**
     * Class name of the CLOB persister; when CLOBs are disabled this is always the
     * FakeClobPersister class name.
     */
    private String _clobPersister;

    /**
     * Set only when the database duration is "volatile"; isVolatileDatabase reports whether it is
     * present.
     */
    private VolatileDatabaseProvider vdbProvider;

    public HibernateService(String id, RTXManager mgr, Element descr) throws RTXException {
        super(id, mgr, descr);
        dataModel = mgr.getApplication().getDataModel();
        // For example, id "main.hibernate" gives databaseId "main" and the config file
        // "main.hibernate.cfg.xml".
        databaseId = StringUtils.removeEnd(id, RTX_KEY_SUFFIX);
        // setup configuration
        WRConfiguration wrConfiguration = new WRConfiguration(new StrSubstitutor(mgr.getVariableProperties()));
        // configure runs WRConfiguration.doConfigure, which substitutes variables and sets dialect
        // and useCLOBs before Hibernate parses the document, so both fields can only be read after
        // this call.
        config = wrConfiguration.configure(databaseId + DB_CONFIG_FILE_NAME_SUFFIX);
        dialect = wrConfiguration.dialect;
        String namingStrategyClass = config.getProperty("cyderex.namingStrategy");
        // Any Throwable from loading, instantiating or casting the class becomes an RTXException
        // naming the class.
        if (!StringUtils.isBlank(namingStrategyClass)) {
            try {
                NamingStrategy namingStrategy = (NamingStrategy) Class.forName(namingStrategyClass).newInstance();
                config.setNamingStrategy(namingStrategy);
            } catch (Throwable e) {
                throw new RTXException("Unable to load Hibernate naming strategy '" + namingStrategyClass + "'");
            }
        }
        // Each function takes its SQL pattern from "cyderex.<name>" or defaults to "?1". They are
        // registered before buildSessionFactory below so the factory sees them.
        addFormatFunction(config, "format_number");
        addFormatFunction(config, "format_date");
        addFormatFunction(config, "format_time");
        addFormatFunction(config, "format_timestamp");
        addFormatFunction(config, "interval_to_seconds");
        addFormatFunction(config, "extract_time");
        // Only the exact value "true" enables decryption. Both the short and the
        // "hibernate."-prefixed keys receive the plain password so either lookup finds it.
        if ("true".equals(config.getProperty("cyderex.connection.cryptedPassword"))) {
            String cryptedPassword = config.getProperty("connection.password");
            if (cryptedPassword != null) {
                String password = PasswordHelper.decrypt(cryptedPassword, null);
                config.setProperty("connection.password", password);
                config.setProperty("hibernate.connection.password", password);
            }
        }
        // Registered only when the dialect has no safe_cast of its own. The flag is true for
        // dialect class names containing "DB2", or when the property safe_cast is "true".
        if (dialect.getFunctions().get("safe_cast") == null) {
            boolean safeCast = this.dialect.getClass().getName().indexOf("DB2") != -1 || "true".equals(config.getProperty("safe_cast"));
            config.addSqlFunction("safe_cast", new SafeCastFunction(safeCast));
        }
        // create SQL interceptor
        String interceptor = config.getProperty("sql.interceptor");
        // A failure here is only logged, and the factory is then built without an interceptor.
        if (!StringUtils.isBlank(interceptor)) {
            try {
                config.setInterceptor((Interceptor)Class.forName(interceptor).newInstance());
            } catch (Exception e) {
                logError("Unable to create the SQL interceptor for '" + interceptor + "'", e);
            }
        }

        // Runs before the session factory is built. A NoClassDefFoundError is dropped without
        // logging, other exceptions are logged, and construction continues in both cases.
        try {
            // start the DB server if needed
            startDatabase(config);
        } catch(NoClassDefFoundError noClass) {
            // ignore
        } catch (Exception e) {
            logError("Unable to start embedded database", e);
        }
        // check volatile database status
        if ("volatile".equals(config.getProperty("cyderex.database.duration"))) {
            vdbProvider = VolatileDatabaseProvider.locate(databaseId, this);
        }
        // create session factory
        hbSessionFactory = config.buildSessionFactory();
        // Wrapped only when the database is volatile and its scope is "session"; getSessionFactory
        // then returns the wrapper.
        if (vdbProvider != null && "session".equals(config.getProperty("cyderex.database.scope"))) {
            hbSessionFactory = HibernateSessionFactoryProxyFactory.createFilterAwareSessionFactory(vdbProvider,
                    hbSessionFactory);
        }
        // LOB persiters
        _blobPersister = config.getProperty("cyderex.lob.blobPersister");
        // When CLOBs are unusable, the clobPersister property is ignored. Resolving the class by
        // name checks that it exists at construction, and a missing class surfaces as
        // NoClassDefFoundError.
        if (wrConfiguration.useCLOBs) {
            _clobPersister = config.getProperty("cyderex.lob.clobPersister");
        } else {
            try {
                _clobPersister = Class.forName("com.cyderex.rtx.lob.FakeClobPersister").getName();
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }

    /**
     * @param config
     * @param function
     */
    private void addFormatFunction(Configuration config, String function) {
        // The pattern comes from the property "cyderex.<function>", for example
        // "cyderex.format_date". It falls back to "?1" when that property is missing or empty.
        String pattern = StringUtils.defaultIfEmpty(config.getProperty("cyderex." + function), "?1");
        config.addSqlFunction(function, new ReplacePatternFunction(pattern));
    }

    /**
     * Configuration subclass that hooks doConfigure and add to expand ${...} variables in the XML,
     * choose the dialect and decide CLOB use before Hibernate reads the document. The outer
     * constructor reads dialect and useCLOBs after configure returns.
     */
    private static final class WRConfiguration extends Configuration {

        private static final long serialVersionUID = 1L;

        private Dialect dialect;

        /**
         * Starts true and may be cleared by doConfigure. Mappings listed in the config file are
         * added during super.doConfigure, after this is set, so add sees the final value.
         */
        private boolean useCLOBs = true;

        private StrSubstitutor varPropsSub;

        /**
         * @param varPropsSub
         */
        public WRConfiguration(StrSubstitutor varPropsSub) {
            this.varPropsSub = varPropsSub;
        }

        /**
         * @see org.hibernate.cfg.Configuration#doConfigure(org.dom4j.Document)
         */
        protected Configuration doConfigure(Document doc) throws HibernateException {
            // replace variables
            replaceVariableProperties(doc.getRootElement());
            // The dialect is instantiated here straight from the property text, so a config
            // without it fails before Hibernate parses anything.
            Element prop = (Element) doc.selectSingleNode("hibernate-configuration/session-factory/property[@name='dialect']");
            if (prop == null) {
                throw new HibernateException("Missing 'dialect' configuration property");
            }
            String dialectClass = prop.getText();
            try {
                dialect = (Dialect) Class.forName(dialectClass).newInstance();
            } catch (Throwable e) {
                throw new HibernateException("Unable to obtain Hibernate dialect '" + dialectClass + "'");
            }
            prop = (Element) doc.selectSingleNode("hibernate-configuration/session-factory/property[@name='cyderex.use.clobs']");
            // With no explicit cyderex.use.clobs, the dialect's CLOB column type decides. "clob"
            // or "clob(1M)" keeps CLOBs; "text" disables them, as does a null name, which
            // defaultString turns into "", and any exception from the dialect.
            if (prop == null) {
                try {
                    String clobColumnType = StringUtils.defaultString(dialect.getTypeName(java.sql.Types.CLOB))
                            .toLowerCase();
                    if (!clobColumnType.equals("clob") && !clobColumnType.startsWith("clob(")) {
                        useCLOBs = false;
                    }
                } catch (Throwable t) {
                    useCLOBs = false;
                }
            } else {
                // An explicit property wins, and any value other than "true" disables CLOBs.
                useCLOBs = "true".equals(prop.getText());
            }
            return super.doConfigure(doc);
        }

        protected void add(Document doc) throws MappingException {
            // With CLOBs disabled, the mapping is rewritten before Hibernate reads it. A clob
            // property is removed from the mapping entirely, while type="text" becomes
            // type="string" with insert and update set to "true".
            if (!this.useCLOBs) {
                List properties = doc.selectNodes("//property[@type = 'text' or @type = 'clob']");
                for (Iterator iterator = properties.iterator(); iterator.hasNext();) {
                    Element property = (Element) iterator.next();
                    if ("clob".equals(property.attributeValue("type"))) {
                        property.detach();
                    } else if ("text".equals(property.attributeValue("type"))) {
                        property.addAttribute("type", "string");
                      property.addAttribute("insert", "true");
                      property.addAttribute("update", "true");
                    }
                }
            }
            super.add(doc);
        }

        /**
         * @param elem
         */
        private void replaceVariableProperties(Element elem) {
            if (elem != null) {
                for (Iterator attrIterator = elem.attributeIterator(); attrIterator.hasNext();) {
                    Object obj = attrIterator.next();
                    if (obj instanceof Attribute) {
                        this.replaceVariableProperties((Attribute) obj);
                    }
                }
                String text = elem.getText();
                if (text != null && text.indexOf("${") >= 0) {
                    String replacedText = this.varPropsSub.replace(text);
                    if (!text.equals(replacedText)) {
                        elem.setText(replacedText);
                    }
                }
                for (Iterator elementIterator = elem.elementIterator(); elementIterator.hasNext();) {
                    Object obj = elementIterator.next();
                    if (obj instanceof Element) {
                        this.replaceVariableProperties((Element) obj);
                    }
                }
            }
        }

        /**
         * @param attr
         */
        private void replaceVariableProperties(Attribute attr) {
            // Same rule as for element text: only values containing "${" are replaced, and only
            // when substitution changes them.
            String value = attr.getValue();
            if (value != null && value.indexOf("${") >= 0) {
                String replacedValue = this.varPropsSub.replace(value);
                if (!value.equals(replacedValue)) {
                    attr.setValue(replacedValue);
                }
            }
        }
    }

    /**
     * @return the session factory
     */
    public SessionFactory getSessionFactory() {
        // This may be the filter-aware proxy rather than the factory Hibernate built.
        return hbSessionFactory;
    }

    /**
     * Returns the Hibernate value type of the specified attribute. An attribute type is computed once and
     * caches for the sake of performance.
     *
     * @param attrId
     * @return the Hibernate value type
     */
    public Type getAttributeType(String attrId) throws RTXException {
        // On a miss the type is computed once and stored even when null, so later calls return the
        // cached value.
        if (!attrTypes.containsKey(attrId)) {
            attrTypes.put(attrId, computeAttributeHibernateType(attrId));
        }
        return (Type) attrTypes.get(attrId);
    }

    /**
     * Returns the Hibernate type of the specified attribute.
     *
     * @param attrId
     * @return the Hibernate type
     */
    private Type computeAttributeHibernateType(String attrId) throws RTXException {
        // Returns null when the data model knows no entity for the attribute, or when the factory
        // has no metadata for the entity class. HibernateException is wrapped in RTXException.
        String entityId = dataModel.getEntityId(attrId);
        if (entityId == null) {
            return null;
        }
        try {
            ClassMetadata metaData = getSessionFactory().getClassMetadata(dataModel.getEntityClass(entityId).getName());
            if (metaData == null) {
                return null;
            }
            String attrFieldName = dataModel.getAttributeFieldName(attrId);
            return metaData.getPropertyType(attrFieldName);
        } catch (HibernateException e) {
            throw new RTXException(e);
        }
    }

    /**
     * @param config
     */
    private void startDatabase(Configuration config) throws Exception {
        String url = config.getProperty("connection.url");
        if (!StringUtils.isEmpty(url)) {
            if (url.startsWith("jdbc:derby://")) {
                DerbyHelper.startDerby(config);
            }
        }
    }

    /**
     * @param config
     */
    private void stopDatabase(Configuration config) throws Exception {
        String url = config.getProperty("connection.url");
        if (!StringUtils.isEmpty(url)) {
            if (url.startsWith("jdbc:derby://")) {
                DerbyHelper.stopDerby(config);
            }
        }
    }

    /**
     * Each call instantiates a new persister through its no-arg constructor. The RTXException from
     * the interface check is caught by the outer catch and rethrown as the cause of "Unable to
     * load BLOB persiter".
     */
    public RTXBlobPersister createBlobPersister() throws RTXException {
        if (!StringUtils.isBlank(_blobPersister)) {
            try {
                Object persisterObj = Class.forName(_blobPersister).newInstance();
                if (!(persisterObj instanceof RTXBlobPersister)) {
                    try {
                        throw new RTXException("The BLOB persister '" + persisterObj.getClass()
                                + "' must implements the interface " + Class.forName("com.cyderex.rtx.RTXBlobPersister"));
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                }
                return (RTXBlobPersister) persisterObj;
            } catch (Throwable t) {
                throw new RTXException("Unable to load BLOB persiter '" + _blobPersister + "'", t);
            }
        } else {
            return new DefaultBlobPersister();
        }
    }

    /**
     * Mirrors createBlobPersister for CLOBs. When CLOBs are disabled, the class name is always
     * FakeClobPersister.
     */
    public RTXClobPersister createClobPersister() throws RTXException {
        if (!StringUtils.isBlank(_clobPersister)) {
            try {
                Object persisterObj = Class.forName(_clobPersister).newInstance();
                if (!(persisterObj instanceof RTXClobPersister)) {
                    try {
                        throw new RTXException("The CLOB persister '" + persisterObj.getClass()
                                + "' must implements the interface " + Class.forName("com.cyderex.rtx.RTXClobPersister"));
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                }
                return (RTXClobPersister) persisterObj;
            } catch (Throwable t) {
                throw new RTXException("Unable to load CLOB persiter '" + _clobPersister + "'", t);
            }
        } else {
            return new DefaultClobPersister();
        }
    }

    /**
     * @param entityId
     */
    public PersistentClass getEntityMapping(String entityId) throws RTXException {
        // The entity id is resolved to its class through the data model, and the mapping is looked
        // up by the class's name.
        return getEntityMappingByName(dataModel.getEntityClass(entityId).getName());
    }

    /**
     * @param className
     */
    public PersistentClass getEntityMappingByName(String className) throws RTXException {
        return config.getClassMapping(className);
    }

    /**
     * Reads the configuration after variable substitution and any password decryption.
     */
    public String getConfigProperty(String propertyName) {
        return config.getProperty(propertyName);
    }

    public Dialect getDialect() {
        return dialect;
    }

    public boolean isVolatileDatabase() {
        if (vdbProvider != null) {
            return true;
        }
        return false;
    }

    /**
     * @param databaseId
     * @param service
     */
    public static HibernateService get(String databaseId, RTXService service) throws RTXException {
        // A blank id gives null. "main" and "main.hibernate" both resolve to the service
        // "main.hibernate".
        if (StringUtils.isBlank(databaseId)) {
            return null;
        } else {
            if (!databaseId.endsWith(RTX_KEY_SUFFIX)) {
                databaseId = databaseId + RTX_KEY_SUFFIX;
            }
            RTXManager manager = service.getManager();
            String serviceId = databaseId;
            try {
                return (HibernateService) manager.getService(serviceId, Class
                        .forName("com.cyderex.rtx.db.HibernateService"));
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }

    /**
     * @param databaseId
     * @param rtx
     */
    public static HibernateService get(String databaseId, RTXManager rtx) throws RTXException {
        // Same normalization as the RTXService overload, resolving through the given manager
        // directly.
        if (StringUtils.isBlank(databaseId)) {
            return null;
        } else {
            if (!databaseId.endsWith(RTX_KEY_SUFFIX)) {
                databaseId = databaseId + RTX_KEY_SUFFIX;
            }
            String serviceId = databaseId;
            try {
                return (HibernateService) rtx.getService(serviceId, Class
                        .forName("com.cyderex.rtx.db.HibernateService"));
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }

    /**
     * @param sessionFactory
     * @param service
     */
    public static HibernateService getBySessionFactory(SessionFactory sessionFactory, RTXService service)
            throws RTXException {
        // Only services already loaded are compared, and unloaded databases are skipped. The
        // comparison is by identity, so a wrapped factory matches only the wrapper.
        RTXManager mgr = service.getManager();
        ModelService ms = mgr.getModelService();
        List dbIds = ms.getDatabaseIds();
        for (Iterator iterator = dbIds.iterator(); iterator.hasNext();) {
            String dbId = (String) iterator.next();
            if (mgr.getServiceRegistry().isServiceLoaded(dbId + RTX_KEY_SUFFIX)) {
                HibernateService hbService = get(dbId, service);
                if (hbService.getSessionFactory() == sessionFactory) {
                    return hbService;
                }
            }
        }
        return null;
    }

    /**
     * @param operationContext
     */
    public DBTransaction locateDBTransaction(Map operationContext) {
        // The context key is per service, for example
        // "com.cyderex.rtx.TRANSACTION.main.hibernate". This lets each database keep its own
        // transaction in one context.
        return (DBTransaction) operationContext.get("com.cyderex.rtx.TRANSACTION." + getId());
    }

    /**
     * @param operationContext
     * @throws RTXException
     */
    public DBTransaction createAndStoreDBTransaction(Map operationContext) throws RTXException {
        // Opens a session without beginning a transaction. Map.put replaces any DBTransaction
        // already stored for this service in the context.
        DBTransaction tr = new DBTransaction(getId(), getSessionFactory().openSession());
        operationContext.put("com.cyderex.rtx.TRANSACTION." + getId(), tr);
        return tr;
    }

    /**
     * @param operationContext
     */
    public Session locateTransactionSession(Map operationContext) throws RTXException {
        // Returns null when the context holds no transaction for this service.
        DBTransaction dbTx = locateDBTransaction(operationContext);
        if (dbTx != null) {
            return dbTx.getSession();
        }
        return null;
    }

    /**
     * @param localContext
     * @param sessionContext
     */
    public Session openSession(Map localContext, Map sessionContext) throws RTXException {
        // The returned session already has a begun transaction, which the caller ends with commit
        // or rollback and then close. On failure the session is closed, closing errors are
        // ignored, and the cause is wrapped.
        Session session = null;
        try {
            session = this.getSessionFactory().openSession();
            session.beginTransaction();
            return session;
        } catch (Throwable e) {
            logError("Could not open an Hibernate session", e);
            if (session != null) {
                try {
                    session.close();
                } catch (Throwable t) {
                    // ignore
                }
            }
            throw new RTXException(e);
        }
    }

    /**
     * @param session
     * @param localContext
     */
    public void commit(Session session, Map localContext) throws RTXException {
        try {
            // The context's transaction session is skipped, and only an active transaction is
            // committed. Errors are logged and rethrown as RTXException.
            if (session != null && !isTransactionSession(session, localContext)) {
                Transaction tx = session.getTransaction();
                if (tx != null && tx.isActive()) {
                    tx.commit();
                }
            }
        } catch (Throwable e) {
            logError("Could not commit the Hibernate session [" + getId() + "]", e);
            throw new RTXException(e);
        }
    }

    /**
     * @param session
     * @param localContext
     */
    public void rollback(Session session, Map localContext) {
        try {
            // Same skipping rule as commit, but errors are only logged and never propagate.
            if (session != null && !isTransactionSession(session, localContext)) {
                Transaction tx = session.getTransaction();
                if (tx != null && tx.isActive()) {
                    tx.rollback();
                }
            }
        } catch (Throwable e) {
            logError("Ignoring exception occurred during roll back of " + getId() + " session", e);
            return;
        }
    }

    public void close(Session session, Map localContext) {
        try {
            // The context's transaction session stays open so later calls in the same context can
            // keep using it.
            if (session != null && !isTransactionSession(session, localContext)) {
                session.close();
            }
        } catch (Throwable e) {
            logError("Could not close the Hibernate session [" + getId() + "]", e);
        }
    }

    /**
     * @param session
     * @param localContext
     * @throws RTXException
     */
    public void flushAndClear(Session session, Map localContext) throws RTXException {
        // Flush happens for every session, including the transaction session. Only other sessions
        // are cleared, so the transaction session keeps its loaded objects.
        if (session == null) {
            return;
        }
        try {
            session.flush();
        } catch (Exception e) {
            throw new RTXException("Could not flush the Hibernate session [" + getId() + "]", e);
        }
        if (!isTransactionSession(session, localContext)) {
            session.clear();
        }
    }

    /**
     * @param session
     * @param localContext
     */
    public boolean isTransactionSession(Session session, Map localContext) {
        // True only when the context's stored DBTransaction holds this same session instance.
        DBTransaction dbTransaction = locateDBTransaction(localContext);
        if (dbTransaction != null && dbTransaction.getSession() == session) {
            return true;
        }
        return false;
    }

    public void dispose() {
        try {
            // The steps run in order inside one try, so an exception in any step skips the steps
            // after it and is only logged.
            hbSessionFactory.close();
            stopDatabase(config);
            if(vdbProvider != null) {
                vdbProvider.dispose();
            }
        } catch (Exception e) {
            logError("Unable to dispose the hibernate service " + databaseId, e);
        }
    }

    /**
     * @throws RTXException
     */
    public void verifyConnection() throws RTXException {
        // Success means a session with a begun transaction could be opened. The session is then
        // closed without a commit, and closing errors are ignored.
        Session session = null;
        try {
            session = openSession(ContextFactory.createNewLocalContext(), ContextFactory.createNewSessionContext());
        } catch (Exception e) {
            throw new RTXException("Unable to verify database '" + databaseId + "' connection", e);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

}
