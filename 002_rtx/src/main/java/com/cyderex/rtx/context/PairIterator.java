/*
 * Turns a map entry-set iterator into an iterator of ImmutablePair. next() captures each entry's
 * current key and value in a new pair. remove() is forwarded, so it removes the entry from the
 * underlying set when that set allows it.
 */
package com.cyderex.rtx.context;

import com.cyderex.commons.base.ImmutablePair;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class PairIterator implements Iterator<ImmutablePair<Object, Object>> {

	private final Iterator<Map.Entry<Object, Object>> entryIterator;
	
	PairIterator(Set<Map.Entry<Object, Object>> entrySet) {
		entryIterator = entrySet.iterator();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasNext() {
		return entryIterator.hasNext();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ImmutablePair<Object, Object> next() {
		Map.Entry<Object, Object> entry = entryIterator.next();
		return ImmutablePair.of(entry.getKey(), entry.getValue());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove() {
		entryIterator.remove();
	}
	
}
