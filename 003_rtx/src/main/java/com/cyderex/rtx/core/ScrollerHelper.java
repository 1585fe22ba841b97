/*
 * Splits a query result or row iterator into fixed-size blocks (pages) and builds the navigation
 * map a pager needs. Block size, window width and the requested block number come from the page
 * context, under keys prefixed with the service id, and fall back to the constructor defaults.
 * computeBlockData either narrows a Hibernate query with offset and limit when a count query is
 * given, or walks the iterator to find the block by its index or by the row whose key attributes
 * match the current keys. It then builds the scroller map, and updateContext copies the block and
 * per-key arrays into a unit bean. Subclasses can override the row hooks convertToBean,
 * updateBLOBData and accept, and also useFirstElementAsCurrent.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;
import com.cyderex.rtx.db.HibernateService;
import com.cyderex.rtx.db.QueryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.hibernate.Query;

public class ScrollerHelper {

	public static final String BLOCK_WINDOW_PROPERTY = "blockWindow";

	public static final String BLOCK_FACTOR_PROPERTY = "blockFactor";
	
	public static final String BLOCK_PROPERTY = "block";
	
	private RTXService service;
	
	private ModelService ms;
	
	private int defaultBlockFactor;

	private int defautlBlockWindow;

	private List keyAttributes;
	
	private int maxFetchSize;
	
	/**
	 * Zero is rejected for both sizes here and again on every request. A value of -1 is accepted:
	 * a block factor of -1 returns all rows without a scroller, and a window of -1 links every
	 * block. With a null entity id there are no key attributes, so lookup of the current row and
	 * the key arrays are skipped.
	 */
	public ScrollerHelper(RTXService service, String entityId, int blockFactor, int blockWindow) throws RTXException {
		this.service = service;
		if(blockFactor == 0) {
			throw new RTXException("The Block Factor cannot be equal to zero");
		}
		if(blockWindow == 0) {
			throw new RTXException("The Block Window cannot be equal to zero");
		}
		this.defaultBlockFactor = blockFactor;
		this.defautlBlockWindow = blockWindow;		
		this.ms = service.getManager().getModelService();
		if(entityId != null) {
			this.keyAttributes = ms.getKeyAttributeIds(entityId);
		} else {
			this.keyAttributes = ListUtils.EMPTY_LIST;
		}
		// Caps the JDBC fetch size; a value of 0 or less turns setFetchSize off.
		this.maxFetchSize = service.getManager().getConfiguration().getIntProperty("maxFetchSize", 100);
	}
	
	/**
	 * With a count query and a positive block factor, the total comes from the count query, capped
	 * by maxResults, and the query is cut to one block. For example, bf 10, block "3" and
	 * maxResults 25 give offset 20 and limit min(10, 25-20)=5.
	 */
	public Pair computeBlockData(HibernateService hbService, Query query, Query countQuery, int maxResults, Map pageContext, Map sessionContext) throws RTXException {
		if(query == null) {
			return computeBlockData(QueryHelper.iterate(query), pageContext, sessionContext);	
		} else {
			// Both values stay -1 when unknown. Passing rowCount -1 on makes the iterator path
			// filter rows with accept and count them itself.
			long rowCount = -1;
			int rowOffset = -1;	
			int blockFactor = getBlockFactor(pageContext);
			int fetchSize = blockFactor;
			if(countQuery != null && blockFactor > 0) {
				rowCount = ((Number)countQuery.uniqueResult()).longValue();	
				if(maxResults > 0) {
					rowCount = Math.min(rowCount, maxResults);
				}
				if(hbService.getDialect().supportsLimitOffset()) {
					rowOffset = getRowOffset(pageContext);
					if(rowOffset > 0) {
						query.setFirstResult(rowOffset);
					}
					int limit = blockFactor;
					if(maxResults > 0) {
						limit = Math.min(blockFactor, maxResults - Math.max(rowOffset, 0));
					}
					query.setMaxResults(limit);	
				} else {
					// Without LIMIT/OFFSET the query is cut to offset plus one block (offset 20,
					// bf 10 gives 30 rows). rowOffset stays -1, so the iterator path skips the
					// leading rows itself.
					int _rowOffset = getRowOffset(pageContext);
					if(_rowOffset > 0) {
						maxResults = maxResults > 0 ? Math.min(maxResults, _rowOffset + blockFactor) : _rowOffset + blockFactor;
					} else {
						maxResults = maxResults > 0 ? Math.min(maxResults, blockFactor) : blockFactor;
					}
					query.setMaxResults(maxResults);	
				}
			} else if(maxResults > 0) {				
				query.setMaxResults(maxResults);
				fetchSize = Math.min(blockFactor, maxResults);
			}
			setFetchSize(query, fetchSize);
			return computeBlockData(QueryHelper.iterate(query), rowOffset, rowCount, pageContext, sessionContext);
		}		
	}
	
	/**
	 * The fetch size is only a hint, so a failure leaves the query usable. With maxFetchSize 100
	 * and size 250 the hint is 100.
	 */
	private void setFetchSize(Query query, int size) {
		if(maxFetchSize > 0 && size > 0) {
			try {
				query.setFetchSize(Math.min(maxFetchSize, size));
			}catch (Exception e) {
				// Ignored
			}
		}
	}
	
	public Pair computeBlockData(Iterator resultIterator, Map pageContext, Map sessionContext) throws RTXException {		
		return computeBlockData(resultIterator, -1, -1, pageContext, sessionContext);
	}	
	
	/**
	 * A blockIndex of -1 means no block was requested, so the current keys choose the block; with
	 * no keys it falls back to block 0. rowPos counts the accepted rows from the start of the
	 * result, or from rowOffset when the query already skipped them, so rowPos / bf is always the
	 * block index.
	 */
	public Pair computeBlockData(Iterator resultIterator, int rowOffset, long rowCount, Map pageContext, Map sessionContext) throws RTXException {		
		int bf = getBlockFactor(pageContext);
		int blockIndex = getBlockIndex(pageContext);
		long rowPos = 0;
		Map currentKeys = null;
		if(blockIndex == -1) {
			currentKeys = getCurrentKeys(pageContext, service);
		} else if(rowOffset > 0){
			rowPos = rowOffset;
		} else {
			rowPos = blockIndex * bf;
		}		
		if(blockIndex == -1 && currentKeys == null) {
			blockIndex = 0;
		}		
		List data = new ArrayList();
		if (resultIterator != null && resultIterator.hasNext()) {
			boolean currentBlockFilled = false;
			boolean currentBlockFound = blockIndex != -1;
			// With a known count, rows skip accept, the loop stops once the block is full, and
			// rowCount stands in for the counted rows.
			boolean useLimits = (rowCount != -1);
			/*
			 * la lista firstBlock è utilizzata per memorizzare il primo blocco
			 * qualora il block non è piu presente nella lista
			 * (ovvero avviene quando ci eliminazioni o modifiche della query)
			 */
			List firstBlock = new ArrayList();
			// The iterator starts at the first row here, so the rows before rowPos are consumed
			// first. A rejected row does not advance i, and the first bf accepted rows are kept as
			// the fallback block.
			if(rowOffset == -1) {
				//Pre-fetch: require to analyze also the previous rows (in scroller/index case)
				int i = 0;
				for (; i < rowPos && resultIterator.hasNext(); i++) {
					Object rowBean = convertToBean(resultIterator.next(), this.service);
					if (useLimits || accept(rowBean, pageContext, service)) {
						if (i < bf) {
							updateBLOBData(rowBean, service);
							firstBlock.add(rowBean);
						}
					}else {
						i--;
					}
				}
			}			
			for (Iterator i = resultIterator; i.hasNext();) {
				Object rowBean = convertToBean(i.next(), this.service);
				if (useLimits || accept(rowBean, pageContext, service)) {
					// Iterate all element
					if (!currentBlockFilled) {
						updateBLOBData(rowBean, this.service);
						data.add(rowBean);
						if (bf != -1) {
							// Saves block 0 while the keyed row is still being searched for, in
							// case it never turns up.
							if (rowPos < bf && !currentBlockFound) {
								firstBlock.add(rowBean);
							}
							if (!currentBlockFound
									&& isCurrent(rowBean, currentKeys)) {
								currentBlockFound = true;
							}
							// A block ends when rowPos+1 is a multiple of bf or at the last row.
							// With bf 10, rowPos 9 closes block 0; if the current row is not in
							// it, data is cleared and the next block is tried.
							if (((rowPos + 1) % bf == 0 || !i.hasNext())) {
								if (currentBlockFound) {
									blockIndex = (int) ((rowPos) / bf);
									currentBlockFilled = true;
								} else {
									// check current block in the next block
									data = new ArrayList();									
								}								
							}
						}
					} else if (useLimits) {
						// Only for limits and row offset
						break;
					}
					// Counts only accepted rows, and keeps counting after the block fills when
					// there are no limits, so rowPos ends as the total row count.
					rowPos++;
				}
			}
			if (useLimits) {
				rowPos = rowCount;
			}
			// If the keyed row was not found, the first block is shown instead.
			if(bf != -1 && !currentBlockFound){
				// blocco non trovato ritorna la valorizzazione del primo blocco
				data = firstBlock;
				blockIndex = 0;
			}
			if(data.isEmpty()) {
				return new Pair(null, null);
			}
			if(bf == -1) {
				return new Pair(data, null);
			}
			Map scroller = computeScrollerData(blockIndex, rowPos, pageContext, sessionContext);
			Object firstBean = data.get(0);
			// The first row's key values go into the scroller under their field names.
			// updateContext can store them as ".scroller." keys, which getCurrentKeys reads back.
			if(keyAttributes != null && keyAttributes.size() > 0) {
				for (Iterator iter = keyAttributes.iterator(); iter.hasNext();) {		
					String fieldName = ms.getAttributeFieldName((String)iter.next());
					scroller.put(fieldName, BeanHelper.getBeanProperty(firstBean, fieldName, this.service));
				}
			}
			return new Pair(data, scroller);
		} else {
			return new Pair(null, null);
		}
	}
	
	/**
	 * Every index in the map is 1-based. For example, rowCount 95 and bf 10 give 10 blocks; with
	 * blockIndex 5 and bw 3 the links are min(5,2)+min(4,2)+1=5, starting at index 3, so blocks
	 * shows 4 to 8, and "to" is min(60, 95)=60.
	 */
	public Map computeScrollerData(int blockIndex, long rowCount, Map pageContext, Map sessionContext) throws RTXException {		
		int bf = getBlockFactor(pageContext);
		int bw = getBlockWindow(pageContext);
		int blockCount = (int)Math.ceil((double)rowCount / (double)bf);
		Map scroller = new HashMap();
		int blockLinks = blockCount;
		int firstIndex = 0;
		if(bw != -1) {
			blockLinks = Math.min(blockIndex, bw - 1) + Math.min(blockCount - blockIndex - 1, bw -1) + 1;
			firstIndex = blockIndex - Math.min(blockIndex, bw - 1);
		}
		Integer[] blocks = new Integer[blockLinks];
		for(int i = 0; i < blockLinks; i++) {
			blocks[i] = new Integer(firstIndex + i  + 1);
		}
		// previous and next are clamped to the first and last block.
		int previous = blockIndex - 1 > 0 ? blockIndex - 1 : 0;
		int next = blockIndex + 1 < blockCount ? blockIndex + 1 : blockCount - 1;
		scroller.put("first", new Integer(1));
		scroller.put("last", new Integer(blockCount));
		scroller.put("previous", new Integer(previous + 1));
		scroller.put("next", new Integer(next + 1));
		scroller.put("blocks", blocks);
		scroller.put("current", new Integer(blockIndex + 1));
		scroller.put("from", new Integer(blockIndex * bf + 1));
		scroller.put("to", new Long(Math.min(blockIndex * bf + bf, rowCount)));
		scroller.put("of", new Long(rowCount));
		scroller.put(BLOCK_FACTOR_PROPERTY, new Integer(bf));
		scroller.put(BLOCK_WINDOW_PROPERTY, new Integer(bw));
		return scroller;
	}
	
	/**
	 * Default hook returns the row unchanged.
	 */
	protected Object convertToBean(Object resultRow, RTXService service) throws RTXException {
		return resultRow;
	}
	
	/**
	 * Default hook does nothing.
	 */
	protected void updateBLOBData(Object rowBean, RTXService service) throws RTXException {		
	}

	/**
	 * Default hook accepts every row.
	 */
	protected boolean accept(Object rowBean, Map pageContext, RTXService service) throws RTXException {
		return true;
	}
	
	/**
	 * Reads "<serviceId>.current.<attr>" for each key attribute and falls back to the ".scroller."
	 * value when that is blank and the first element counts as current. A single null value
	 * returns null, so a partial key never matches. The map is keyed by field name.
	 */
	public Map getCurrentKeys(Map pageContext, RTXService service) throws RTXException {
		if(keyAttributes != null && !keyAttributes.isEmpty()){
			Map currentKeys = new HashMap();
			for (Iterator iter = keyAttributes.iterator(); iter.hasNext();) {
				String attr = (String) iter.next();
				String value = BeanHelper.asString(pageContext.get(new StringBuffer().append(service.getId()).append(".current.").append(attr).toString()));
				if(StringUtils.isBlank(value) && useFirstElementAsCurrent()) {
					value = BeanHelper.asString(pageContext.get(new StringBuffer().append(service.getId()).append(".scroller.").append(attr).toString()));
				}
				if (value == null) {
					return null;
				}
				currentKeys.put(ms.getAttributeFieldName(attr), value);
			}
			return currentKeys;
		}
		return null;
	}

	/**
	 * Compares string forms, because the stored keys are strings; every key must match.
	 */
	public boolean isCurrent(Object bean, Map currentKeys) throws RTXException {
		if(bean == null || currentKeys == null) {
			return false;
		}
		for (Iterator iter = currentKeys.keySet().iterator(); iter.hasNext();) {
			String fieldName = (String) iter.next();
			Object value = currentKeys.get(fieldName);
			Object fieldValue = BeanHelper.asString(BeanHelper.getBeanProperty(bean, fieldName, service));
			if (!ObjectUtils.equals(value, fieldValue)) {
				return false;
			}
		}
		return true;
	}	
	
	/**
	 * Returns the position of the keyed row in the array; if there is none, it returns 0 when the
	 * first element counts as current, else -1.
	 */
	public int getIndex(Object[] data, Map currentKeys) throws RTXException {
		if (currentKeys != null) {
			for (int i = 0; i < data.length; i++) {				
				if (isCurrent(data[i], currentKeys)) {
					return i;
				}
			}
		}
		if(useFirstElementAsCurrent()) {
			return 0;
		}
		return -1;
	}
	
	/**
	 * NumberUtils.toInt gives 0 for text that is not a number, so bad input raises the zero-factor
	 * exception.
	 */
	public int getBlockFactor(Map pageContext) throws RTXException {
		int value = 0;
		String bf = BeanHelper.asString(pageContext.get(new StringBuffer().append(service.getId()).append(".").append(BLOCK_FACTOR_PROPERTY).toString()));
		if(!StringUtils.isBlank(bf)) {
			value = NumberUtils.toInt(bf);
		}else {
			value = this.defaultBlockFactor;
		}
		if(value == 0) {
			throw new RTXException("The Block Factor cannot be equal to zero");
		}
		return value;
	}
	
	public int getBlockWindow(Map pageContext) throws RTXException {
		int value = 0;
		String bw = BeanHelper.asString(pageContext.get(new StringBuffer().append(service.getId()).append(".").append(BLOCK_WINDOW_PROPERTY).toString()));
		if(!StringUtils.isBlank(bw)) {
			value = NumberUtils.toInt(bw);
		}else {
			value = this.defautlBlockWindow;
		}
		if(value == 0) {
			throw new RTXException("The Block Window cannot be equal to zero");
		}
		return value;			
	}	
	
	/**
	 * The "block" value is 1-based: "3" gives 2, while a missing value, text that is not a number,
	 * or 0 gives -1.
	 */
	public int getBlockIndex(Map pageContext) {
		int  blockIndex = NumberUtils.toInt(BeanHelper.asString(pageContext.get(new StringBuffer().append(service.getId()).append(".").append(BLOCK_PROPERTY).toString())), 0) - 1;
		return blockIndex < 0 ? -1 : blockIndex;
	}
	
	/**
	 * Block "3" with bf 10 gives offset 20.
	 */
	public int getRowOffset(Map pageContext) throws RTXException {
		int  blockIndex = getBlockIndex(pageContext);
		if(blockIndex < 0) {
			return -1;
		}else {
			return blockIndex * getBlockFactor(pageContext);
		}
	}	
	
	/**
	 * For each key attribute, "<attr>Array" holds that attribute's value for each row, in block
	 * order.
	 */
	public void updateContext(List blockData, Map scroller, Map unitBean, Map pageContext) throws RTXException {
		if(scroller != null) {
			unitBean.put("scroller", scroller);
		}
		if (blockData != null) {
			unitBean.put("data", blockData.toArray());
			unitBean.put("dataSize", new Integer(blockData.size()));
			if (keyAttributes != null && !keyAttributes.isEmpty()) {
				List attrs[] = new List[keyAttributes.size()];
				for (int i = 0; i < keyAttributes.size(); i++) {
					attrs[i] = new ArrayList(blockData.size());
				}
				for (Iterator i = blockData.iterator(); i.hasNext();) {
					Object rowBean = i.next();
					for (int j = 0; j < keyAttributes.size(); j++) {
						String attr = (String) keyAttributes.get(j);
						String filedName = ms.getAttributeFieldName(attr);
						attrs[j].add(BeanHelper
								.getBeanProperty(rowBean, filedName, this.service));
					}
				}
				for (int attrIndex = 0; attrIndex < keyAttributes.size(); attrIndex++) {
					String attr = (String) keyAttributes.get(attrIndex);
					unitBean.put(new StringBuffer().append(attr).append("Array")
							.toString(), attrs[attrIndex]);
				}
				// Stores the first row's keys in the page context, so the next request can treat
				// that row as current.
				if(scroller != null && useFirstElementAsCurrent()) {
					for (int attrIndex = 0; attrIndex < keyAttributes.size(); attrIndex++) {
						String attr = (String) keyAttributes.get(attrIndex);
						String fieldName = ms.getAttributeFieldName(attr);
						pageContext.put(new StringBuffer().append(service.getId()).append(".scroller.").append(attr).toString(), scroller.get(fieldName));
					}
				}
			}
		}
	}

	/**
	 * @return true if currentKeys default to first element
	 */
	public boolean useFirstElementAsCurrent() {
		return false;
	}
	
}
