/*
 * Builds Lucene full-text indexes for every model entity marked for indexing, reading rows through
 * Hibernate and adding one Lucene document per row. buildIndices lets only one run proceed at a
 * time through the indexing flag, checks the mode and hands off to doBuildIndices. In incremental
 * mode only rows whose flag attribute is true are selected; their old documents are deleted, new
 * ones are added, and the flag is cleared with periodic commits. The index lives in a database
 * table through a JDBC directory when a database has index=true, otherwise in a folder under the
 * work directory. Text for BLOB attributes is extracted on a separate thread with a timeout: PDF
 * and Word files get dedicated parsers, and any other file is read as plain text.
 */
package com.cyderex.rtx.db;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXLuceneIndexingException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.jdbc.JdbcDirectory;
import org.apache.lucene.store.jdbc.datasource.AbstractDataSource;
import org.apache.lucene.store.jdbc.dialect.DialectResolver;
import org.apache.lucene.store.jdbc.support.JdbcTemplate;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionFactoryImplementor;
import org.textmining.extraction.TextExtractor;
import org.textmining.extraction.word.WordTextExtractorFactory;

public class LuceneIndexerService extends AbstractDBService {

	public static final String RTX_KEY = "_luceneIndexer";
	
	/**
	 * When a flag attribute exists, the session is committed and reopened after this many indexed
	 * documents; the configuration property luceneFlagCommitSize overrides it.
	 */
	private static final int DEFAULT_LUCENE_FLAG_COMMIT_SIZE = 100;
	/**
	 * 10 * 60 * 1000 = 600000 ms, which is ten minutes: the longest wait for one BLOB's text
	 * extraction thread unless luceneTimeoutMillis is configured.
	 */
	private static final long DEFAULT_LUCENE_TIMEOUT_MILLIS = 10 * 60 * 1000;
	
	private ModelService modelService;
	/**
	 * Entity ids whose "index" entity property is exactly "true", fixed at construction in the
	 * order getEntityIds returns them; doBuildIndices walks them in that order.
	 */
	private List indexedEntityIds;
	/**
	 * True while a build runs. It is set inside the synchronized tryStartIndexing but cleared
	 * without a lock in buildIndices, so volatile makes that clearing visible to the next caller.
	 */
	private volatile boolean indexing;
	/**
	 * Used as a divisor in doBuildIndices, so the configured value must be positive.
	 */
	private int luceneFlagCommitSize;
	/**
	 * Passed to Thread.join; by the Java contract a value of 0 makes join wait with no limit.
	 */
	private long luceneTimeoutMillis;
	
	public LuceneIndexerService(String id, RTXManager mgr, Element descr) throws RTXException {
		super(id, mgr, descr);
		this.modelService = mgr.getModelService();
		this.indexedEntityIds = new ArrayList();
		Iterator entityIterator = modelService.getEntityIds().iterator();
		while (entityIterator.hasNext()) {
			String entityId = (String) entityIterator.next();
			if ("true".equals(modelService.getEntityProperty(entityId, "index"))) {
				indexedEntityIds.add(entityId);
			}
		}
		this.luceneFlagCommitSize = mgr.getConfiguration().getIntProperty("luceneFlagCommitSize",DEFAULT_LUCENE_FLAG_COMMIT_SIZE);
		this.luceneTimeoutMillis = mgr.getConfiguration().getLongProperty("luceneTimeoutMillis",DEFAULT_LUCENE_TIMEOUT_MILLIS);
	}

	/**
	 * Returns at once, doing nothing and throwing nothing, while another build is running.
	 * Failures surface as RTXLuceneIndexingException with code 1 for a bad mode, 2 for an
	 * incremental run with no index segments, and 0 for everything else.
	 */
	public void buildIndices(Map params) throws RTXException {
		if (tryStartIndexing()) {
			try {
				// check mode
				String mode = BeanHelper.asString(params.get("mode"));
				logDebug(new StringBuffer("Started Lucene indexing with mode=").append(mode).toString());
				// The mode must be exactly "full" or "incremental"; a null or other value gives
				// code 1. That exception is caught by the Throwable handler below, logged and
				// rethrown unchanged.
				if ("full".equals(mode) || "incremental".equals(mode)) {
					doBuildIndices(params);
				} else {
					throw new RTXLuceneIndexingException(1, new StringBuffer("Expected request parameter 'mode' having value 'full' or 'incremental' but got '").append(mode).append("'").toString());
				}
			} catch (LockObtainFailedException e) {
				// the lock on the Lucene index directory could not be obtained
				if ("incremental".equals(BeanHelper.asString(params.get("mode")))) {
					logDebug("Could not obtain lock: attempting to index with mode=full");
					Map newParams = new HashMap(params);
					newParams.put("mode", "full");
					// Cleared before the recursive call so that its tryStartIndexing succeeds; the
					// outer finally clears it again once the retry returns.
					this.indexing = false;
					buildIndices(newParams);
				}
			} catch (IOException e) {
				// "no segments* file found" is Lucene's message when the directory holds no index.
				// For an incremental run it is reported as code 2 so callers can tell it apart
				// from code 0.
				if ("incremental".equals(BeanHelper.asString(params.get("mode"))) &&
					StringUtils.defaultString(e.getMessage()).startsWith("no segments* file found")) {
					throw new RTXLuceneIndexingException(2, "Unable to build indices", e);
				} else {
					throw new RTXLuceneIndexingException(0, "Unable to build indices", e);
				}
			} catch (Throwable e) {
				// trap all exceptions
				logError("Unable to build indices", e);
				// Rethrows the code-1 mode error as it is and wraps any other failure, such as
				// SQLException or RTXException from doBuildIndices, with code 0.
				if (e instanceof RTXLuceneIndexingException) {
					throw (RTXLuceneIndexingException) e;
				} else {
					throw new RTXLuceneIndexingException(0, "Unable to build indices", e);
				}
			} finally {
				// Runs on every exit path, including after the recursive full-mode retry.
				this.indexing = false;
			}
		}
	}
	
	/**
	 * Test-and-set under the object lock, so two concurrent callers cannot both see false and both
	 * start a build.
	 */
	private synchronized boolean tryStartIndexing() {
		if (this.indexing) {
			return false;
		}
		this.indexing = true;
		return true;
	}
	
	/**
	 * For each entity, in order: collect the keys of the rows to index, delete their old documents
	 * in incremental mode, open a writer, then load each row by key, add its document and clear
	 * its flag. An exception for one entity ends the loop, so later entities are not indexed.
	 */
	private void doBuildIndices(Map params) throws LockObtainFailedException, IOException,
		RTXException, SQLException, ClassNotFoundException {
		
		String mode = BeanHelper.asString(params.get("mode"));
		Iterator entityIterator = indexedEntityIds.iterator();
		while (entityIterator.hasNext()) {
			String entityId = (String) entityIterator.next(); 
			logInfo(new StringBuffer("Building Lucene index for entity ").append(entityId).toString());
			
			// determine indexing mode for the current entity. 
			boolean full = "full".equals(mode);
			String flagAttrName = getFlagAttributeName(entityId);
			// Incremental mode selects changed rows through the flag attribute, so an entity
			// without one is logged and skipped in that mode.
			if (!full && flagAttrName == null) {
				full = true;
				logWarning(new StringBuffer("Flag attribute not found for entity ").append(entityId).append(": skipping this entity").toString());
				continue;
			}
			IndexWriter indexWriter = null;
			Session session = null;
			try {
				List indexedAttrIds = getIndexedAttributeIds(entityId);
				List keyAttrIds = modelService.getKeyAttributeIds(entityId);
				List keyAttrNames = modelService.toFieldNames(keyAttrIds);
				Set extsToExclude = getFileExtensionsToExclude(entityId);
				
				// The session uses the entity's own database, which may differ from the database
				// that getIndexDirectory picks to hold the index.
				HibernateService hbService = getHibernateService(modelService.getDatabaseId(entityId));
				session = openSession(hbService, new HashMap(), new HashMap());
				// Example with key fields id and code, class Item and flag attribute changed: full
				// gives "select id,code from Item"; incremental gives "select id,code from Item
				// where changed = true ".
				StringBuffer selectText = new StringBuffer("select ");
				selectText.append(StringUtils.join(keyAttrNames, ","));
				StringBuffer fromText = new StringBuffer("from ");
				fromText.append(modelService.getEntityClassName(entityId));
				if (!full) {
					fromText.append(" where ");
					fromText.append(flagAttrName);
					fromText.append(" = true ");
				}
				String queryText = new StringBuffer().append(selectText).append(" ").append(fromText).toString();
				logDebug(new StringBuffer("Executing query: ").append(queryText).toString());
				Query query = session.createQuery(queryText);
				// keys holds each row's key as a List, which compares by content, and is matched
				// against getKey's lists of stored strings. keyObjs holds the raw Object arrays
				// used as query parameters.
				Set keys = new HashSet();
				Set keyObjs = new HashSet();
				Iterator resultIterator = query.iterate();
				while (resultIterator.hasNext()) {
					Object obj = resultIterator.next();
					keys.add(Arrays.asList(BeanHelper.asStringArray(obj)));
					keyObjs.add(BeanHelper.asObjectArray(obj));
				}
				Directory indexDirectory = getIndexDirectory(entityId);
				// Only in incremental mode with an existing index: documents whose stored key
				// fields equal a selected key are deleted so that re-adding those rows leaves no
				// duplicates. maxDoc counts deleted slots too, hence the isDeleted check.
				if (!full && IndexReader.indexExists(indexDirectory)) {
					IndexReader indexReader = IndexReader.open(indexDirectory);
					try {
						int docCount = indexReader.maxDoc();
						for (int docNum=0; docNum<docCount; docNum++) {
							if (!indexReader.isDeleted(docNum)) {
								Document doc = indexReader.document(docNum);
								List docKey = getKey(doc, keyAttrIds);
								if (keys.contains(docKey)) {
									indexReader.deleteDocument(docNum);
								}
							}
						}
					} finally {
						// The reader has to be closed before the writer opens: closing it commits
						// the deletions and gives up the index write lock that the deletions took.
						if (indexReader != null) {
							try { indexReader.close(); } catch (Throwable e) {}
						}
					}
				}
	
				// The third argument is create: in full mode any existing index is replaced, and
				// in incremental mode documents are appended to the index left after the deletions
				// above.
				indexWriter = new IndexWriter(indexDirectory, new StandardAnalyzer(), full);
				int count = 0;
				Iterator keyObjIterator = keyObjs.iterator();
				while (keyObjIterator.hasNext()) {
					Object[] keyValues = (Object[]) keyObjIterator.next();
					// Example with keys id and code: full mode gives "from Item where id=? and
					// code=?". Incremental mode appends " and " after the flag condition that is
					// already in fromText. Parameters are bound by position, in key order.
					String singleQueryText = new StringBuffer(fromText.toString()).append(full ? " where " : " and ").append(StringUtils.join(keyAttrNames, "=? and ")).append("=?").toString();
					logDebug(new StringBuffer("Executing query: ").append(singleQueryText).toString());
					query = session.createQuery(singleQueryText);
					for (int paramIndex=0; paramIndex<keyValues.length; paramIndex++) {
						query.setParameter(paramIndex, keyValues[paramIndex]);
					}
					Iterator beanIterator = query.iterate();
					while (beanIterator.hasNext()) {
						// Counts documents across all keys of the current entity and drives the
						// commit interval below.
						count++;
						long t1 = 0;
						if (getLog().isDebugEnabled()) {
							t1 = System.currentTimeMillis();
							logDebug(new StringBuffer("Indexing document nr. ").append(count).append("(keys=").append(Arrays.asList(keyValues)).append(")").toString());
						}
						Object bean = beanIterator.next();
						Document doc = new Document();
						addFields(doc, bean, entityId, indexedAttrIds, keyAttrIds, extsToExclude, hbService);
						indexWriter.addDocument(doc);
						// Each document's flag is set to false and flushed. With a size of 100,
						// commits happen after documents 100, 200 and so on, and the finally block
						// commits the rest. Without a flag attribute nothing is written to the
						// database.
						if (flagAttrName != null) {
							BeanHelper.setBeanProperty(bean, flagAttrName, Boolean.FALSE, this);
							session.flush();
							// commit every luceneFlagCommitSize documents
							if (count % luceneFlagCommitSize == 0) {
								commitAndClose(session, true);
								session = openSession(hbService, new HashMap(), new HashMap());
							}
						}
						if (getLog().isDebugEnabled()) {
							long t2 = System.currentTimeMillis();
							logDebug(new StringBuffer("Indexing done (time=").append(t2-t1).append(" ms)").toString());
						}
					}
				}
				// Purges index files that the JDBC directory had only marked as deleted.
				if ( indexDirectory instanceof JdbcDirectory ) {
					((JdbcDirectory)indexDirectory).deleteMarkDeleted();
				}
				logDebug(new StringBuffer("Number of indexed documents: ").append(count).toString());
			} finally {
				// The session is committed even when indexing fails midway, so flags cleared for
				// documents already added are kept. The writer is closed even if optimize throws.
				try {
					commitAndClose(session, true);
				} finally {
					if (indexWriter != null) {
						try {
							indexWriter.optimize();
						} finally {
							indexWriter.close();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds one entry per key attribute, in key order: the stored field's string, or null when
	 * the document lacks that field. addFields stores key fields under the attribute id.
	 */
	private List getKey(Document doc, List keyAttrIds) {
		List key = new ArrayList(keyAttrIds.size());
		Iterator attrIterator = keyAttrIds.iterator();
		while (attrIterator.hasNext()) {
			Field field = doc.getField((String) attrIterator.next());
			if (field != null) {
				key.add(field.stringValue());
			} else {
				key.add(null);
			}
		}
		return key;
	}
	
	/**
	 * Returns the field name of the first attribute whose indexFlag property is "true", or null if
	 * none has it.
	 */
	private String getFlagAttributeName(String entityId) {
		Iterator attrIterator = modelService.getAttributeIds(entityId).iterator();
		while (attrIterator.hasNext()) {
			String attrId = (String) attrIterator.next();
			if ("true".equals(modelService.getAttributeProperty(attrId, "indexFlag"))) {
				return modelService.getAttributeFieldName(attrId);
			}
		}
		return null;
	}
	
	/**
	 * Adds three groups of fields. Key attributes that are not indexed are stored but not indexed,
	 * so getKey can read them. Indexed attributes are tokenized and stored only when they are also
	 * keys. External role attributes are tokenized and left unstored. Null text becomes "".
	 */
	private void addFields(Document doc, Object bean, String entityId, List indexedAttrIds, List keyAttrIds, Set extsToExclude, HibernateService hbService) throws RTXException, SQLException, IOException {
		// The indexed key attributes. Example: indexed {title, id} and key {id} give {id}, so id
		// is added once, in the second loop, tokenized and stored, while title is tokenized but
		// not stored.
		Set keyIndexedAttrIds = new HashSet(indexedAttrIds);
		keyIndexedAttrIds.retainAll(keyAttrIds);
		Map keyValues = getKeyValues(bean, entityId);
		Iterator keyAttrIterator = keyAttrIds.iterator();
		while (keyAttrIterator.hasNext()) {
			String attrId = (String) keyAttrIterator.next();
			String attrName = modelService.getAttributeFieldName(attrId);
			Object value = BeanHelper.getBeanProperty(bean, attrName, this);
			String stringValue = StringUtils.defaultString(BeanHelper.asString(value));
			if (!keyIndexedAttrIds.contains(attrId)) {
				Field field = new Field(
						attrId, 
						stringValue, 
						Field.Store.YES, 
						Field.Index.NO);
				doc.add(field);
			}
		}
		Iterator indexedAttrIterator = indexedAttrIds.iterator();
		while (indexedAttrIterator.hasNext()) {
			String attrId = (String) indexedAttrIterator.next();
			Field.Store store = keyIndexedAttrIds.contains(attrId) ? Field.Store.YES : Field.Store.NO;
			doc.add(
					new Field(
							attrId, 
							StringUtils.defaultString(getAttributeText(bean, keyValues, entityId, attrId, extsToExclude)),
							store, 
							Field.Index.TOKENIZED));
		}
		// Each entry has the form roleId.attrId, for example "author.name": the role is followed
		// to its target entity and that entity's name text is indexed under the field
		// "author.name".
		List externalIdsList = getExternalIndexedRoleAttributeIds(entityId);
		Iterator externalIdsIterator = externalIdsList.iterator();
		while (externalIdsIterator.hasNext()) {
			String externalIds = (String) externalIdsIterator.next();
			String[] roleAttribute = StringUtils.split(externalIds, ".");
			// Adjacent dots count as one separator in StringUtils.split. Any other number of parts
			// throws RTXException, which ends the current entity's indexing.
			if (roleAttribute.length != 2) {
				throw new RTXException(
					new StringBuffer("Wrong external index. Expecting roleId.attrId but got: ")
						.append(externalIds)
						.toString());
			}
			String roleId = roleAttribute[0];
			String roleName = modelService.getRoleFieldName(roleId);
			String attrId = roleAttribute[1];
			String connectedEntityId = modelService.getRoleProperty(roleId, "target");
			Object connectedObjects = BeanHelper.getBeanProperty(bean, roleName, this);
			// For a to-many role the texts of all connected objects are joined with spaces into
			// one field; a single object gives its own text, and null adds no field.
			if (connectedObjects instanceof Set) {
				Set set = (Set) connectedObjects;
				StringBuffer text = new StringBuffer();
				Iterator connectedIterator = set.iterator();
				while (connectedIterator.hasNext()) {
					Object connectedObject = connectedIterator.next();
					Map connectedKeyValues = getKeyValues(connectedObject, connectedEntityId);
					text.append(StringUtils.defaultString(getAttributeText(connectedObject, connectedKeyValues, connectedEntityId, attrId, extsToExclude)));
					text.append(' ');
				}
				doc.add(new Field(externalIds, text.toString(), Field.Store.NO, Field.Index.TOKENIZED));
			} else if (connectedObjects != null) {
				Map connectedKeyValues = getKeyValues(connectedObjects, connectedEntityId);
				doc.add(new Field(externalIds, StringUtils.defaultString(getAttributeText(connectedObjects, connectedKeyValues, connectedEntityId, attrId, extsToExclude)), Field.Store.NO, Field.Index.TOKENIZED));
			}
		}
	}

	/**
	 * Maps each key attribute id to its raw property value; database-stored BLOBs are looked up
	 * with these values.
	 */
	private Map getKeyValues(Object bean, String entityId) throws RTXException {
		Map keyValues = new HashMap();
		List keyAttrIds = modelService.getKeyAttributeIds(entityId);
		Iterator keyAttrIterator = keyAttrIds.iterator();
		while (keyAttrIterator.hasNext()) {
			String attrId = (String) keyAttrIterator.next();
			String attrName = modelService.getAttributeFieldName(attrId);
			Object value = BeanHelper.getBeanProperty(bean, attrName, this);
			keyValues.put(attrId, value);
		}
		return keyValues;
	}
	
	/**
	 * A BLOB attribute's value is read from its separate reference field and turned into extracted
	 * text; any other attribute gives its property value as a string, possibly null.
	 */
	private String getAttributeText(Object bean, Map keyValues, String entityId, String attrId, Set extsToExclude) throws RTXException {
		String attrName = modelService.getAttributeFieldName(attrId);
		if (isBLOB(attrId)) {
			String refFieldName = modelService.getBLOBRefFieldName(attrId);
			String blobRef = BeanHelper.asString(BeanHelper.getBeanProperty(bean, refFieldName, this));
			return getBLOBText(entityId, attrId, blobRef, keyValues, extsToExclude);
		}
		Object value = BeanHelper.getBeanProperty(bean, attrName, this);
		return BeanHelper.asString(value);
	}
	
	/**
	 * Database-stored BLOBs are located by reference, attribute and key values, others by
	 * reference alone. Load errors and excluded extensions give "" so the document is still
	 * indexed.
	 */
	private String getBLOBText(String entityId, String attrId, String blobRef, Map keyValues, Set extsToExclude) throws RTXException {
		RTXBLOBData blobData = null;
		try {
			if ("database".equals(modelService.getAttributeProperty(attrId, "storageType"))) {
				blobData = BLOBHelper.getRTXBLOBData(blobRef, attrId, keyValues, getManager());
			} else {
				blobData = BLOBHelper.getRTXBLOBData(blobRef, getManager());
			}
			// exclude extensions
			if (extsToExclude.contains(StringUtils.lowerCase(blobData.getExtension()))) {
				return "";
			}
			// The extraction runs on its own thread, so a parser that hangs costs at most
			// luceneTimeoutMillis. If the thread is stopped before it stores its text, getText
			// returns null, which becomes "".
			TextExtractorThread thread = new TextExtractorThread(this, blobData);
			thread.start();
			try {
				thread.join(luceneTimeoutMillis);
			} catch (InterruptedException e) {
				logError(new StringBuffer("Unable to build BLOB data for ").append(blobRef).append(": skipping this BLOB").toString(), e);
			}
			if (thread.isAlive()) {
				// extraction timed out: stop the thread
				thread.stop();
				logError(new StringBuffer("Timeout reached extracting text from ").append(blobRef).append(": skipping this BLOB").toString(), null);
			}
			return StringUtils.defaultIfEmpty(thread.getText(), "");
		} catch (RTXException e) {
			logError(new StringBuffer("Unable to build BLOB data for ").append(blobRef).append(": skipping this BLOB").toString(), e);
			return "";
		}
	}
	
	/**
	 * On failure it logs and returns null; every extractor treats null as empty text.
	 */
	private InputStream getInputStream(RTXBLOBData blobData) {
		try {
			return blobData.openFileInputStream();
		} catch (RTXException e) {
			logError(new StringBuffer("Unable to open stream for PDF ").append(blobData.getName()).append(": skipping this PDF").toString(), e);
			return null;
		}
	}

	/**
	 * Every attribute passed here must have a type property, because equals is called on it.
	 */
	private boolean isBLOB(String id) {
		return modelService.getAttributeProperty(id, "type").equals("blob");
	}
	
	/**
	 * Returns attribute ids whose "index" property is exactly "true", in getAttributeIds order,
	 * which sets the order of fields in each document.
	 */
	public List getIndexedAttributeIds(String entityId) {
	    List ids = new ArrayList();
		Iterator attrIterator = modelService.getAttributeIds(entityId).iterator();
		while (attrIterator.hasNext()) {
			String attrId = (String) attrIterator.next();
			if ("true".equals(modelService.getAttributeProperty(attrId, "index"))) {
				ids.add(attrId);
			}
		}
		return ids;
	}

	public List getExternalIndexedRoleAttributeIds(String entityId) {
		// For example, "author.name|tags.label" gives two entries; split drops empty segments
		// between separators.
		return Arrays.asList(StringUtils.split(modelService.getEntityProperty(entityId, "externalIndices"), "|"));
	}
	
	private Set getFileExtensionsToExclude(String entityId) {
		// Lowercased before splitting, so "PDF|Zip" gives {pdf, zip}.
		return new HashSet(Arrays.asList(StringUtils.split(StringUtils.lowerCase(modelService.getEntityProperty(entityId, "indexExcludeExtensions")), "|")));
	}

	/**
	 * The first database, in getDatabaseIds order, whose index property is "true" holds the
	 * indexes of all entities; if none has it, each entity gets a filesystem folder.
	 */
	public Directory getIndexDirectory(String entityId) throws IOException, RTXException, ClassNotFoundException {
		List dbIds = modelService.getDatabaseIds();
		Iterator dbIterator = dbIds.iterator();
		while (dbIterator.hasNext()) {
			String dbId = (String) dbIterator.next();
			boolean index = "true".equals(modelService.getDatabaseProperty(dbId, "index"));
			if (index) {
				String schema = modelService.getDatabaseProperty(dbId, "indexSchema");
				logInfo(
						new StringBuffer("The Lucene index will be created/updated on database '")
							.append(dbId)
							.append("' (schema = '")
							.append(schema)
							.append("')")
							.toString());
				return getDatabaseDirectory(entityId, dbId, schema);
			}
		}
		return getFSDirectory(entityId);
	}
	
	/**
	 * The table is LUCENE_INDEX_<entityId>, prefixed with "schema." when schema is non-empty;
	 * schema must not be null. The table is created when a probe query on it fails.
	 */
	public Directory getDatabaseDirectory(String entityId, String dbId, String schema) throws IOException, RTXException, ClassNotFoundException {
		HibernateService hbService = getHibernateService(dbId);
		Dialect dialect = hbService.getDialect();
		String tableName = new StringBuffer("LUCENE_INDEX_").append(entityId).toString();
		if (!schema.equals("")) {
			tableName = new StringBuffer(schema)
				.append(".")
				.append(tableName)
				.toString();
		}
		// Compass reads through a DataSource over the session factory's connections. Compass
		// commits nothing itself, so each of its statements commits on its own.
		final ConnectionProvider connectionProvider = ((SessionFactoryImplementor) hbService.getSessionFactory()).getConnectionProvider();
		DataSource dataSource = new AbstractDataSource() {
			public Connection getConnection() throws SQLException {
				Connection connection = connectionProvider.getConnection();
				connection.setAutoCommit(true);
				return connection;
			}
			// The credentials are ignored; connections come from the session factory's provider as
			// configured.
			public Connection getConnection(String username, String password) throws SQLException {
				return getConnection();
			}
			public Logger getParentLogger() throws SQLFeatureNotSupportedException {
				throw new SQLFeatureNotSupportedException();
			}
		};
		// The Compass dialect named as the Hibernate dialect or one of its superclasses, e.g.
		// MySQLDialect for MySQL5InnoDBDialect; failing that, Compass detects it from the database.
		org.apache.lucene.store.jdbc.dialect.Dialect jdbcDialect = null;
		// Walks from the Hibernate dialect class up to, but not including, Hibernate's Dialect,
		// and stops at the first class name that loads as a JDBC store dialect.
		for (Class c = dialect.getClass(); jdbcDialect == null && c != Dialect.class; c = c.getSuperclass()) {
			try {
				jdbcDialect = (org.apache.lucene.store.jdbc.dialect.Dialect) Class.forName("org.apache.lucene.store.jdbc.dialect." + c.getSimpleName()).newInstance();
			} catch (Exception e) {
				// no Compass dialect of this name
			}
		}
		if (jdbcDialect == null) {
			jdbcDialect = new DialectResolver().getDialect(dataSource);
		}
		JdbcDirectory dir = new JdbcDirectory(dataSource, jdbcDialect, tableName) {
			public void clearLock(String name) throws IOException {
				Lock writeLock = makeLock(name);
				writeLock.release();
			}
		};
		
		boolean tableExists = false;
		try {
			// Probe for the table: any exception, such as a missing table, counts as absent. When
			// the query runs, the callback returns TRUE whatever the row holds.
			tableExists = (Boolean) dir.getJdbcTemplate().executeSelect(new StringBuffer("select count(*) from ").append(tableName).toString(), new JdbcTemplate.ExecuteSelectCallback() {
				public void fillPrepareStatement(PreparedStatement ps) throws Exception {
				}

				public Object execute(ResultSet rs) {
					try {
						rs.next();
						return Boolean.TRUE;
					} catch (Throwable e) {
						return Boolean.FALSE;
					}
				}
			});
		} catch (Throwable e) {
			tableExists = false;
		}
		if (!tableExists) {
			// create index
			dir.create();
		}
		return dir;
	}
	
    /**
     * Resolves to <workDirectory>/WEB-INF/lucene/<entityId>. mkdirs creates missing parents, and
     * an existing folder is left as it is.
     */
    public Directory getFSDirectory(String entityId) throws IOException {
		File dir = new File(
				new StringBuffer(
						String.valueOf(getManager()
								.getWorkDirectory()))
								.append(SystemUtils.FILE_SEPARATOR)
								.append("WEB-INF")
								.append(SystemUtils.FILE_SEPARATOR)
								.append("lucene")
								.append(SystemUtils.FILE_SEPARATOR)
								.append(entityId)
								.toString());
		dir.mkdirs();
        return FSDirectory.getDirectory(dir);
	}
    
	/**
	 * Nothing is held between builds: each build opens and closes its own sessions, readers and
	 * writers.
	 */
	public void dispose() {
	}
	
	/**
	 * Holds one BLOB and, once run finishes, its extracted text. The extension picks the parser,
	 * ignoring case: "pdf" and "doc" have their own parsers, and any other extension, "docx"
	 * included, is read as plain text.
	 */
	private static class TextExtractorThread extends Thread {

		private RTXBLOBData blobData;
		/**
		 * Null until run has finished storing the result.
		 */
		private String text;
		final LuceneIndexerService indexer;
		
		public TextExtractorThread(LuceneIndexerService service, RTXBLOBData blobData) {
			this.indexer = service;
			this.blobData = blobData;
		}
		
		public void run() {
			this.text = extractText();
		}
		
		public String getText() {
			return this.text;
		}
		
		private String extractText() {
			if ("pdf".equalsIgnoreCase(blobData.getExtension())) {
				return getPDFText();
			} else if ("doc".equalsIgnoreCase(blobData.getExtension())) {
				return getMSWordText();
			} else {
				return getGenericText();
			}
		}
		
		private String getGenericText() {
			InputStream inStream = indexer.getInputStream(blobData);
			if (inStream == null) {
				return "";
			}
			try {
				// IOUtils.toString(InputStream) decodes with the platform default charset.
				return IOUtils.toString(inStream);
			} catch (Throwable e) {
				indexer.logError(new StringBuffer("Unable to parse generic text ").append(blobData.getName()).append(": skipping this document").toString(), e);
				return "";
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}

		private String getMSWordText() {
			InputStream inStream = indexer.getInputStream(blobData);
			if (inStream == null) {
				return "";
			}
			try {
				WordTextExtractorFactory wef = new WordTextExtractorFactory();
				TextExtractor    extractor = wef.textExtractor(inStream);
	            return extractor.getText();
			} catch (Throwable e) {
				indexer.logError(new StringBuffer("Unable to parse Microsoft Word document ").append(blobData.getName()).append(": skipping this document").toString(), e);
				return "";
			} finally {
				IOUtils.closeQuietly(inStream);
			}
			
		}

		/**
		 * Parses the stream, wraps the parsed COSDocument in a PDDocument and strips its text. The
		 * finally block closes the stream and both documents, ignoring errors on close.
		 */
		private String getPDFText() {
			InputStream inStream = indexer.getInputStream(blobData);
			if (inStream == null) {
				return "";
			}
			COSDocument cosDoc = null;
			PDDocument pdDoc = null;
			try {
				PDFParser parser = new PDFParser( inStream );
				parser.parse();
				cosDoc = parser.getDocument();
				PDFTextStripper stripper = new PDFTextStripper();
				pdDoc = new PDDocument( cosDoc );
				return stripper.getText(pdDoc);
			} catch (Throwable e) {
				indexer.logError(new StringBuffer("Unable to parse PDF ").append(blobData.getName()).append(": skipping this PDF").toString(), e);
				return "";
			} finally {
				IOUtils.closeQuietly(inStream);
				if (pdDoc != null) {
					try { pdDoc.close(); } catch (IOException e) {}
				}
				if (cosDoc != null) {
					try { cosDoc.close(); } catch (IOException e) {}
				}
			}
		}
	}

	/**
	 * Appends the service id in brackets to the parent qualifier, so log lines from separate
	 * indexer services can be told apart.
	 */
	protected String getLogQualifier() {
		return new StringBuffer(String.valueOf(super.getLogQualifier()))
			.append("[")
			.append(getId())
			.append("]")
			.toString();
	}
}
