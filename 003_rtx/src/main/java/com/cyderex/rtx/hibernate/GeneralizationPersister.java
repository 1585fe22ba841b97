package com.cyderex.rtx.hibernate;

import org.hibernate.HibernateException;
import org.hibernate.cache.access.EntityRegionAccessStrategy;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.persister.entity.JoinedSubclassEntityPersister;

/**
 * Persister of an entity in a generalization hierarchy (an entity with a super entity in the data
 * model): each level has its own table joined on the key, as a Hibernate joined subclass.
 */
public class GeneralizationPersister extends JoinedSubclassEntityPersister {

    public GeneralizationPersister(
            PersistentClass persistentClass,
            EntityRegionAccessStrategy cacheAccessStrategy,
            SessionFactoryImplementor factory, Mapping mapping)
            throws HibernateException {
        super(persistentClass, cacheAccessStrategy, factory, mapping);
    }
}
