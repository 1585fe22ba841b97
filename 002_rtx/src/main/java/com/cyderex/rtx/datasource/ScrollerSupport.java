/*
 * Cuts a query result or an open iterator into fixed-size blocks (pages) and builds the paging
 * data a view needs, driven by request-scoped parameters whose keys start with the service id. The
 * public computeBlockData variants either run a count query plus a positioned scrollable query, or
 * skip rows of an existing iterator; both then hand off to a private computeBlockData that
 * collects one block of rows. When no block number is requested, the block holding the row that
 * matches the current key from the context is chosen, falling back to the first block.
 * computeScrollerData derives the block count and a window of page links, and updateContext stores
 * the first row's key back into the request, where getCurrentKey reads it when
 * useFirstItemAsCurrent is true.
 */
package com.cyderex.rtx.datasource;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.data.DataException;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.ClassKey;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.data.query.ResultHeader;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.data.query.ScrollableQuery;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.components.ViewComponentService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ScrollerSupport {

    /**
     * Suffixes appended to the service id and a dot to build request keys; for a service id "grid"
     * the block factor is read from "grid.blockFactor".
     */
    public static final String BLOCK_WINDOW_PROPERTY = "blockWindow";

    public static final String BLOCK_FACTOR_PROPERTY = "blockFactor";

    public static final String BLOCK_PROPERTY = "block";

    /**
     * Null when built with the class-less constructor; then no keys are built, so first-key
     * tracking and block keys are skipped.
     */
    private final ClassModel classModel;

    private final ViewComponentService service;

    private final int defaultBlockFactor;

    private final int defautlBlockWindow;

    /**
     * Key attributes that make up the current key; null when there is no class model, which makes
     * getCurrentKey return null.
     */
    private final List<AttributeModel> keyAttributes;

    /**
     * Upper bound on the fetch size passed to scrollable queries, read from the "maxFetchSize"
     * setting with 100 as default; zero or less stops any fetch size from being set.
     */
    private final int maxFetchSize;

    public ScrollerSupport(ClassModel classModel, int blockFactor, int blockWindow, ViewComponentService service) throws RTXException {
        this.classModel = classModel;
        this.service = service;
        if (classModel == null) {
            throw new IllegalArgumentException("Invalid null class model");
        }
        // Only zero is rejected; a negative value such as -1 is accepted and later means "no
        // paging" for the factor or "show all links" for the window.
        if (blockFactor == 0) {
            throw new IllegalArgumentException("The Block Factor cannot be equal to zero");
        }
        if (blockWindow == 0) {
            throw new IllegalArgumentException("The Block Window cannot be equal to zero");
        }
        defaultBlockFactor = blockFactor;
        defautlBlockWindow = blockWindow;
        keyAttributes = classModel.getKeyAttributes();
        maxFetchSize = service.getManager().getConfiguration().getIntProperty("maxFetchSize", 100);
    }

    /**
     * Without a class model, current-row lookup by key and first-key tracking are off, because
     * keyAttributes and classModel stay null.
     */
    public ScrollerSupport(int blockFactor, int blockWindow, ViewComponentService service) throws RTXException {
        this.service = service;
        if (blockFactor == 0) {
            throw new IllegalArgumentException("The Block Factor cannot be equal to zero");
        }
        if (blockWindow == 0) {
            throw new IllegalArgumentException("The Block Window cannot be equal to zero");
        }
        defaultBlockFactor = blockFactor;
        defautlBlockWindow = blockWindow;
        classModel = null;
        keyAttributes = null;
        maxFetchSize = service.getManager().getConfiguration().getIntProperty("maxFetchSize", 100);
    }

    /**
     * The count query, if any, supplies the total row count so the data query can be limited to
     * one block; every failure, including an RTXException, is wrapped in a new RTXException.
     */
    public ScrollerData computeBlockData(Query query, Query countQuery, NavigationContext context,
            DataSourceSession dataSourceSession) throws RTXException {
        try {
            QueryContext queryContext = new NavigationQueryContext(context);
            ScrollableQuery scrollableQuery = new ScrollableQuery(query);
            int blockIndex = getBlockIndex(context);
            int blockFactor = getBlockFactor(context);
            int maxResults = query.getMaxResults();
            // -1 marks an unknown row count and no explicit start position.
            long rowCount = -1L;
            int rowOffset = -1;
            int fetchSize = blockFactor;
            // Here the database does the paging: for maxResults 25, blockFactor 10 and block index
            // 2, rowOffset is 20, the limit becomes min(10, 25 - 20) = 5, and rowCount is the
            // count capped at 25.
            if (countQuery != null && blockFactor > 0) {
                rowCount = ResultAdapter.toLong(dataSourceSession.list(countQuery, queryContext), 0L);
                if (maxResults > 0) {
                    rowCount = Math.min(rowCount, maxResults);
                }
                if (blockIndex > 0) {
                    rowOffset = blockIndex * blockFactor;
                }
                maxResults = maxResults > 0 ? Math.min(blockFactor, maxResults - Math.max(rowOffset, 0)) : blockFactor;
            } else if (maxResults > 0) {
                fetchSize = Math.min(blockFactor, maxResults);
            }
            ClassKey currentKey = null;
            // No block was requested: when a valid current key exists, the position and limit are
            // dropped so the whole result can be scanned for the block holding that row.
            if (blockIndex == -1) {
                currentKey = getCurrentKey(context, service);
                if (ClassKey.isValid(currentKey) && blockFactor > 0) {
                    maxResults = -1;
                    rowOffset = -1;
                }
            }
            setFetchSize(scrollableQuery, fetchSize);
            // Block 0 starts at the first row, so no position is set for it.
            if (rowOffset > 0) {
                scrollableQuery.setPosition(rowOffset);
            }
            if (maxResults > 0) {
                scrollableQuery.setMaxResults(maxResults);
            }
            ResultIterator<Object> iterator = dataSourceSession.iterate(scrollableQuery, queryContext);
            // rowCount stays -1 when no count query ran, which makes the private method count the
            // rows itself by reading to the end.
            return computeBlockData(iterator.getHeaders(), iterator, rowOffset, rowCount, currentKey, context);
        } catch (Throwable t) {
            throw new RTXException("Unable to compute block data", t);
        }
    }

    /**
     * The size is capped at maxFetchSize; exceptions from setting it are ignored so the query
     * still runs without a fetch size.
     */
    private void setFetchSize(ScrollableQuery query, int size) {
        if (maxFetchSize > 0 && size > 0) {
            try {
                query.setFetchSize(Math.min(maxFetchSize, size));
            } catch (Exception e) {
                // Ignore exception;
            }
        }
    }

    /**
     * Skips the rows before the requested block by advancing the iterator without converting them,
     * then delegates with an unknown row count; for block index 2 and factor 10 it skips 20 rows.
     */
    public ScrollerData computeBlockData(List<? extends ResultHeader> headers, Iterator<Object> resultIterator,
            NavigationContext context) throws RTXException {
        int blockIndex = getBlockIndex(context);
        int blockFactor = getBlockFactor(context);
        int rowOffset = -1;
        ClassKey currentKey = null;
        if (blockIndex == -1) {
            currentKey = getCurrentKey(context, service);
        } else if (blockFactor > -1) {
            rowOffset = blockIndex * blockFactor;
        }
        if (rowOffset > 0 && currentKey == null) {
            for (int count = rowOffset; count > 0 && resultIterator.hasNext(); --count) {
                resultIterator.next();
            }
        }
        return computeBlockData(headers, resultIterator, rowOffset, -1L, currentKey, context);
    }

    /**
     * rowIndex tracks the absolute position of the next row read, so at the end it equals the
     * total number of rows when no count is known; currentBlockFound tells whether the rows in
     * data belong to the block to return.
     */
    private ScrollerData computeBlockData(List<? extends ResultHeader> headers, Iterator<Object> resultIterator,
            int rowOffset, long rowCount, ClassKey currentKey, NavigationContext context) throws RTXException {
        int blockFactor = getBlockFactor(context);
        int blockIndex = getBlockIndex(context);
        long rowIndex = 0L;
        // With no usable key the target block is known in advance: block 0 by default, and
        // counting starts at the offset or at blockIndex * blockFactor.
        if (!ClassKey.isValid(currentKey)) {
            if (blockIndex == -1) {
                blockIndex = 0;
            }
            if (rowOffset > 0) {
                rowIndex = rowOffset;
            } else {
                rowIndex = blockIndex * blockFactor;
            }
        }
        List<Object> data = new ArrayList<Object>();
        // An empty or missing iterator gives an empty ScrollerData with no headers and no paging
        // info.
        if (resultIterator == null || !resultIterator.hasNext()) {
            return new ScrollerData(null, null, null, classModel);
        } else {
            boolean currentBlockFilled = false;
            // An explicit block index means the first block collected is already the target.
            boolean currentBlockFound = blockIndex != -1;
            // A known row count lets the loop stop once the block is full; otherwise it must read
            // every row to count them.
            boolean useLimits = rowCount != -1L;
            List<Object> firstBlock = new ArrayList<Object>();
            // Rows were not positioned by the query or skipped by the caller, so rows before the
            // block are read here; the first blockFactor of them are kept as a fallback first
            // block.
            if (rowOffset == -1) {
                for (int i = 0; i < rowIndex && resultIterator.hasNext(); i++) {
                    Object rowBean = convertToBean(headers, resultIterator.next());
                    if (i < blockFactor) {
                        firstBlock.add(rowBean);
                    }
                }
            }
            Iterator<Object> i = resultIterator;
            for (; i.hasNext(); rowIndex++) {
                Object rowBean = convertToBean(headers, i.next());
                if (!currentBlockFilled) {
                    data.add(rowBean);
                    if (blockFactor != -1) {
                        // While searching for the current row, rows 0 to blockFactor - 1 are kept
                        // so the first block can be returned if no row matches.
                        if (rowIndex < blockFactor && !currentBlockFound) {
                            firstBlock.add(rowBean);
                        }
                        if (!currentBlockFound && isCurrent(rowBean, currentKey)) {
                            currentBlockFound = true;
                        }
                        // A block ends when rowIndex + 1 is a multiple of the factor or at the
                        // last row; with factor 10 the boundaries fall at rowIndex 9, 19 and so
                        // on, and a match in the block ending at 19 gives blockIndex 19 / 10 = 1,
                        // otherwise the rows are discarded.
                        if ((rowIndex + 1L) % blockFactor == 0L || !i.hasNext()) {
                            if (currentBlockFound) {
                                blockIndex = (int) (rowIndex / blockFactor);
                                currentBlockFilled = true;
                            } else {
                                data = new ArrayList<Object>();
                            }
                        }
                    }
                } else if (useLimits) {
                    break;
                }
            }

            // The count query's total replaces the number of rows actually read.
            if (useLimits) {
                rowIndex = rowCount;
            }
            // No row matched the current key, so the saved first block is shown as block 0.
            if (blockFactor != -1 && !currentBlockFound) {
                data = firstBlock;
                blockIndex = 0;
            }
            if (data.isEmpty()) {
                return new ScrollerData(null, null, null, classModel);
            } else if (blockFactor == -1) {
                return new ScrollerData(headers, data.toArray(), null, classModel);
            } else {
                ScrollerInfo scrollerInfo = computeScrollerData(blockIndex, rowIndex, context);
                Object firstBean = data.get(0);
                // The first row's key is kept so updateContext can publish it to the request.
                if (firstBean != null && classModel != null) {
                    try {
                        scrollerInfo.setFirstKey(ClassKey.of(classModel).addFrom(firstBean));
                    } catch (Throwable t) {
                        throw new RTXException("Unable to compute block first object key", t);
                    }
                }
                return new ScrollerData(headers, data.toArray(), scrollerInfo, classModel);
            }
        }
    }

    /**
     * blockCount is ceil(rowCount / blockFactor); for 95 rows and factor 10 that is 10. With
     * window 3 and block index 5, links = min(5, 2) + min(4, 2) + 1 = 5 starting at index 3,
     * giving pages 4 to 8; at block 0 it gives pages 1 to 3. A window of -1 lists every block.
     */
    public ScrollerInfo computeScrollerData(int blockIndex, long rowCount, NavigationContext context)
            throws RTXException {
        int blockFactor = getBlockFactor(context);
        int blockWindow = getBlockWindow(context);
        int blockCount = (int) Math.ceil((double) rowCount / (double) blockFactor);
        int blockLinks = blockCount;
        int firstIndex = 0;
        if (blockWindow != -1) {
            blockLinks = Math.min(blockIndex, blockWindow - 1)
                    + Math.min(blockCount - blockIndex - 1, blockWindow - 1) + 1;
            firstIndex = blockIndex - Math.min(blockIndex, blockWindow - 1);
        }
        Integer[] blocks = new Integer[blockLinks];
        for (int i = 0; i < blockLinks; ++i) {
            blocks[i] = new Integer(firstIndex + i + 1);
        }

        // previous and next are zero-based and clamped to the first and last block; ScrollerInfo
        // adds 1 to each.
        int previous = blockIndex - 1 > 0 ? blockIndex - 1 : 0;
        int next = blockIndex + 1 < blockCount ? blockIndex + 1 : blockCount - 1;
        return new ScrollerInfo(previous, next, blockIndex, blockCount, rowCount, blocks, blockFactor, blockWindow);
    }

    /**
     * Hook applied to each row before it is matched or stored; here the row is returned unchanged.
     */
    protected Object convertToBean(List<? extends ResultHeader> headers, Object row) throws RTXException{
        return row;
    }

    /**
     * Each key attribute is read from "<serviceId>.current.<attributeId>" in request scope,
     * falling back to the ".scroller." key only when useFirstItemAsCurrent is true; a null value
     * for any attribute makes the whole key null, and the built key is returned unmodifiable.
     */
    public ClassKey getCurrentKey(NavigationContext context, Service service) throws RTXException {
        if (keyAttributes == null || keyAttributes.isEmpty()) {
            return null;
        } else {
            ClassKey classKey = ClassKey.of(classModel);
            Iterator<AttributeModel> i = keyAttributes.iterator();
            while (i.hasNext()) {
                AttributeModel keyAttribute = i.next();
                String value = context
                        .getString(service.getId() + ".current." + keyAttribute.getId(), Scope.REQUEST);
                if (StringUtils.isBlank(value) && useFirstItemAsCurrent()) {
                    value = context.getString(service.getId() + ".scroller." + keyAttribute.getId(),
                            Scope.REQUEST);
                }
                if (value == null) {
                    return null;
                }
                classKey.setAttribute(keyAttribute, value);
            }
            return ClassKey.unmodifiable(classKey);
        }
    }

    /**
     * Both the key value and the bean property are turned into strings with BeanHelper.asString
     * before comparing, as key values come from request strings; the loop returns true only after
     * every attribute matched, and the first mismatch falls through to false.
     */
    public boolean isCurrent(Object bean, ClassKey currentKey) throws RTXException {
        if (bean != null && ClassKey.isValid(currentKey)) {
            Iterator i = currentKey.getKeyAttributes().iterator();
            String currentValue;
            String value;
            do {
                if (!i.hasNext()) {
                    return true;
                }
                AttributeModel keyAttribute = (AttributeModel) i.next();
                currentValue = BeanHelper.asString(currentKey.get(keyAttribute));
                value = BeanHelper.asString(BeanHelper.getBeanProperty(bean, keyAttribute.getPropertyName(),
                        service));
            } while (ObjectUtils.equals(currentValue, value));
        }
        return false;
    }

    /**
     * Gives the zero-based position of the matching row in the block, or -1 when none matches
     * unless useFirstItemAsCurrent makes it 0; data must not be null when a key is given.
     */
    public int getIndex(Object[] data, ClassKey currentKey) throws RTXException {
        if (currentKey != null) {
            int pos = 0;
            Object[] rows = data;
            int length = data.length;
            for (int index = 0; index < length; ++index) {
                Object row = rows[index];
                if (isCurrent(row, currentKey)) {
                    return pos;
                }
                ++pos;
            }
        }
        return useFirstItemAsCurrent() ? 0 : -1;
    }

    /**
     * Like getIndex but also returns the key; the fallback builds the key from the first row,
     * which needs a non-null class model, and otherwise returns the key, possibly null, with
     * position -1.
     */
    public ImmutablePair<ClassKey, Integer> getCurrentInfo(Object[] data, NavigationContext context, Service service)
            throws RTXException {
        ClassKey currentKey = getCurrentKey(context, service);
        if (currentKey != null) {
            int pos = 0;
            Object[] rows = data;
            int length = data.length;
            for (int index = 0; index < length; ++index) {
                Object row = rows[index];
                if (isCurrent(row, currentKey)) {
                    return ImmutablePair.of(currentKey, pos);
                }
                ++pos;
            }
        }
        if (useFirstItemAsCurrent() && !ArrayUtils.isEmpty(data)) {
            try {
                return ImmutablePair.of(ClassKey.of(classModel).setFrom(data[0]), Integer.valueOf(0));
            } catch (DataException e) {
                throw new RTXException("Unable to compute the current element info", e);
            }
        }
        return ImmutablePair.of(currentKey, Integer.valueOf(-1));
    }

    /**
     * A non-blank request value overrides the default; NumberUtils.toInt turns an unparseable
     * value into 0, which is rejected, while a negative value such as "-1" passes and means
     * unpaged.
     */
    public int getBlockFactor(NavigationContext context) throws RTXException {
        int value = 0;
        String bf = context.getString(service.getId() + '.' + BLOCK_FACTOR_PROPERTY, Scope.REQUEST);
        if (!StringUtils.isBlank(bf)) {
            value = NumberUtils.toInt(bf);
        } else {
            value = defaultBlockFactor;
        }
        if (value == 0) {
            throw new RTXException("The Block Factor cannot be equal to zero");
        }
        return value;
    }

    /**
     * Same rules as getBlockFactor: unparseable or zero values raise an exception, and -1 means no
     * link window.
     */
    public int getBlockWindow(NavigationContext context) throws RTXException {
        int value = 0;
        String bw = context.getString(service.getId() + '.' + BLOCK_WINDOW_PROPERTY, Scope.REQUEST);
        if (!StringUtils.isBlank(bw)) {
            value = NumberUtils.toInt(bw);
        } else {
            value = defautlBlockWindow;
        }
        if (value == 0) {
            throw new RTXException("The Block Window cannot be equal to zero");
        }
        return value;
    }

    /**
     * The request value is one-based and converted to zero-based, so "3" gives 2; a missing,
     * unparseable, zero or negative value gives -1, meaning no block was requested.
     */
    public int getBlockIndex(NavigationContext context) {
        int blockIndex = NumberUtils
                .toInt(context.getString(service.getId() + '.' + BLOCK_PROPERTY, Scope.REQUEST), 0) - 1;
        return blockIndex < 0 ? -1 : blockIndex;
    }

    /**
     * Writes each attribute of the first row's key to "<serviceId>.scroller.<attributeId>" in
     * request scope; nothing is written without a class model or paging info, as for an unpaged or
     * empty result.
     */
    public void updateContext(ScrollerData scrollerData, NavigationContext context) throws RTXException {
        if (classModel== null || scrollerData.getScrollerInfo() == null) {
            return;
        }
        ClassKey firstKey = scrollerData.getScrollerInfo().getFirstKey();
        if (firstKey == null) {
            return;
        }
        Iterator iterator = firstKey.getKeyAttributes().iterator();
        while (iterator.hasNext()) {
            AttributeModel keyAttribute = (AttributeModel) iterator.next();
            context.set(service.getId() + ".scroller." + keyAttribute.getId(), firstKey.get(keyAttribute),
                    Scope.REQUEST);
        }
    }

    /**
     * Returns false here; it decides the fallbacks in getCurrentKey, getIndex and getCurrentInfo,
     * and as a public non-final method it can be overridden.
     */
    public boolean useFirstItemAsCurrent() {
        return false;
    }

    /**
     * Holds one block's headers, rows and paging info; the constructor also gathers the key of
     * every row into a single blockKeys when a class model is given, wrapping any failure in an
     * RTXException.
     */
    public static class ScrollerData {

        private final List<? extends ResultHeader> headers;

        private final Object[] data;

        private final ScrollerInfo scrollerInfo;

        private final ClassKey blockKeys;

        private ScrollerData(List<? extends ResultHeader> headers, Object[] data, ScrollerInfo scrollerInfo,
                ClassModel classModel) throws RTXException {
            this.headers = headers;
            // Null data becomes an empty array, so getData and the key loop never see null.
            this.data = data == null ? new Object[0] : data;
            this.scrollerInfo = scrollerInfo;
            if (classModel != null){
                blockKeys = ClassKey.of(classModel);
                try {
                    Object bean;
                    for (Object datum : this.data){
                        bean = datum;
                        blockKeys.addFrom(bean);
                    }
                } catch (Throwable t) {
                    throw new RTXException("Unable to compute object block key ", t);
                }
            }else{
                blockKeys = null;
            }
        }

        public List<? extends ResultHeader> getHeaders() {
            return headers;
        }

        public Object[] getData() {
            return data;
        }

        public ScrollerInfo getScrollerInfo() {
            return scrollerInfo;
        }

        public ClassKey getBlockKeys(){
            return blockKeys;
        }
    }

    /**
     * Holds one-based page numbers for the view; for block index 2, factor 10 and 25 rows, current
     * is 3, from is 21, to is min(30, 25) = 25 and of is 25.
     */
    public static class ScrollerInfo {

        private final long first;

        private final long last;

        private final long previous;

        private final long next;

        private final Integer[] blocks;

        private final long current;

        private final long from;

        private final long to;

        private final long of;

        private final int blockFactor;

        private final int blockWindow;

        /**
         * Not final, because it is set after construction from the block's first row.
         */
        private ClassKey firstKey;

        private ScrollerInfo(long previous, long next, long blockIndex, long blockCount, long rowCount,
                             Integer[] blocks, int blockFactor, int blockWindow) {
            this.first = 1L;
            this.previous = previous + 1;
            this.next = next + 1;
            this.last = blockCount;
            this.blocks = blocks;
            this.current = blockIndex + 1;
            this.from = blockIndex * blockFactor + 1;
            this.to = Math.min(blockIndex * blockFactor + blockFactor, rowCount);
            this.of = rowCount;
            this.blockFactor = blockFactor;
            this.blockWindow = blockWindow;
        }

        public long getFirst() {
            return first;
        }

        public long getLast() {
            return last;
        }

        public long getPrevious() {
            return previous;
        }

        public long getNext() {
            return next;
        }

        public Integer[] getBlocks() {
            return blocks;
        }

        public long getCurrent() {
            return current;
        }

        public long getFrom() {
            return from;
        }

        public long getTo() {
            return to;
        }

        public long getOf() {
            return of;
        }

        public int getBlockFactor() {
            return blockFactor;
        }

        public int getBlockWindow() {
            return blockWindow;
        }

        void setFirstKey(ClassKey firstKey) {
            this.firstKey = firstKey;
        }

        public ClassKey getFirstKey() {
            return firstKey;
        }
    }
}
