/*
 * Entity persister that builds its loaders on each call instead of keeping them: postInstantiate
 * does nothing, and load and loadByUniqueKey each construct a new EntityLoader or
 * CascadeEntityLoader. The choice depends on the session's LoadQueryInfluencers and the requested
 * LockOptions, and no loader is stored in a field. The price is one loader construction per
 * lookup.
 */
package com.cyderex.rtx.hibernate;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.MappingException;
import org.hibernate.cache.access.EntityRegionAccessStrategy;
import org.hibernate.engine.CascadingAction;
import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.loader.entity.CascadeEntityLoader;
import org.hibernate.loader.entity.EntityLoader;
import org.hibernate.loader.entity.UniqueEntityLoader;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;

public class LazyGeneralizationPersister extends GeneralizationPersister {

    public LazyGeneralizationPersister(
            PersistentClass persistentClass,
            EntityRegionAccessStrategy cacheAccessStrategy,
            SessionFactoryImplementor factory, Mapping mapping)
            throws HibernateException {
        super(persistentClass, cacheAccessStrategy, factory, mapping);
    }
    
    /**
     * There is no super call, so the parent's postInstantiate does not run.
     */
    public void postInstantiate() throws MappingException {
        // loaders are created on demand instead of at startup
    }
    
    @Override
    public Object loadByUniqueKey(final String propertyName,
            final Object uniqueKey, final SessionImplementor session)
            throws HibernateException {
        // The loader built here is used for this one lookup and then dropped.
        return getAppropriateUniqueKeyLoader(propertyName, session).loadByUniqueKey(session, uniqueKey);
    }
    
    private EntityLoader getAppropriateUniqueKeyLoader(final String propertyName, final SessionImplementor session) {
        // Example: property "code" with no filters or fetch profiles takes the static path;
        // "customer.code", or any lookup while a filter is enabled, resolves type and columns
        // through propertyMapping and passes the session's influencers on.
        final boolean useStaticLoader = !session.getLoadQueryInfluencers().hasEnabledFilters()
                && !session.getLoadQueryInfluencers().hasEnabledFetchProfiles()
                && propertyName.indexOf('.')<0; // dotted property paths go through the property mapping

        if ( useStaticLoader ) {
            return createStaticKeyLoader(propertyName);
        }
        else {
            return createUniqueKeyLoader(
                    propertyMapping.toType(propertyName),
                    propertyMapping.toColumns(propertyName),
                    session.getLoadQueryInfluencers() );
        }
    }
    
    /**
     * Takes type and columns by the property's index in the entity metamodel and builds with
     * LoadQueryInfluencers.NONE, which is why this path is chosen only when the session has no
     * filters or fetch profiles.
     */
    private EntityLoader createStaticKeyLoader(String propertyName) {
        EntityMetamodel metaModel = getEntityMetamodel();
        final int index = metaModel.getPropertyIndex(propertyName);
        final Type uniqueKeyType = metaModel.getPropertyTypes()[index];
        final String[] columns = getPropertyColumnNames(index);
        return createUniqueKeyLoader(uniqueKeyType, columns, LoadQueryInfluencers.NONE);
    }
    
    private EntityLoader createUniqueKeyLoader(Type uniqueKeyType, String[] columns, LoadQueryInfluencers loadQueryInfluencers) {
        // An association key is matched against the associated entity's identifier, so the key
        // type becomes that persister's identifier type.
        if ( uniqueKeyType.isEntityType() ) {
            String className = ( (EntityType) uniqueKeyType ).getAssociatedEntityName();
            uniqueKeyType = getFactory().getEntityPersister( className ).getIdentifierType();
        }

        // Batch size 1 and LockMode.NONE: one key per query, no lock.
        return new EntityLoader( this, columns, uniqueKeyType, 1, LockMode.NONE, getFactory(), loadQueryInfluencers );
    }
    
    @Override
    public Object load(Serializable id, Object optionalObject,
    		LockOptions lockOptions, SessionImplementor session)
            throws HibernateException {
        UniqueEntityLoader loader = getAppropriateLoader(lockOptions, session);
        return loader.load(id, optionalObject, session, lockOptions);
    }
    
    private UniqueEntityLoader getAppropriateLoader(LockOptions lockOptions,
            SessionImplementor session) {
        // An internal fetch profile name is used only when the requested lock is weaker than
        // UPGRADE; a timeout other than WAIT_FOREVER needs the full LockOptions, so that case
        // builds a loader from them and the session's influencers; otherwise the lock mode alone
        // picks the loader.
        if (session.getLoadQueryInfluencers().getInternalFetchProfile() != null
                && LockMode.UPGRADE.greaterThan(lockOptions.getLockMode())) {
                return createLoader(session.getLoadQueryInfluencers().getInternalFetchProfile());
            } else if (lockOptions.getTimeOut() != LockOptions.WAIT_FOREVER) {
                return createEntityLoader(lockOptions,
                        session.getLoadQueryInfluencers());
            } else {
                return createLoader(lockOptions.getLockMode());
            }
    }
    
    /**
     * Accepts Object because it receives either a LockMode or an internal fetch profile name.
     */
    private UniqueEntityLoader createLoader(final Object lock) {

        if (LockMode.NONE.equals(lock)) {
            return createEntityLoader(LockMode.NONE);
        }

        // The READ loader is built before the remaining checks because the pessimistic modes fall
        // back to it.
        UniqueEntityLoader readLoader = createEntityLoader(LockMode.READ);

        if (LockMode.READ.equals(lock)) {
            return readLoader;
        }

        // Pessimistic modes drop to READ when the entity spans more than one subclass table, has
        // subclasses and the dialect lacks outer-join FOR UPDATE; e.g. a span of 3 with such a
        // dialect gives readLoader for UPGRADE.
        final boolean disableForUpdate = getSubclassTableSpan() > 1
                && hasSubclasses()
                && !getFactory().getDialect().supportsOuterJoinForUpdate();

        if (LockMode.UPGRADE.equals(lock)) {
            return disableForUpdate ? readLoader : createEntityLoader(LockMode.UPGRADE);
        }

        if (LockMode.UPGRADE_NOWAIT.equals(lock)) {
            return disableForUpdate ? readLoader : createEntityLoader(LockMode.UPGRADE_NOWAIT);
        }

        if (LockMode.FORCE.equals(lock)) {
            return disableForUpdate ? readLoader : createEntityLoader(LockMode.FORCE);
        }

        if (LockMode.PESSIMISTIC_READ.equals(lock)) {
            return disableForUpdate ? readLoader : createEntityLoader(LockMode.PESSIMISTIC_READ);
        }

        if (LockMode.PESSIMISTIC_WRITE.equals(lock)) {
            return disableForUpdate ? readLoader : createEntityLoader(LockMode.PESSIMISTIC_WRITE);
        }

        if (LockMode.PESSIMISTIC_FORCE_INCREMENT.equals(lock)) {
            return disableForUpdate ? readLoader : createEntityLoader(LockMode.PESSIMISTIC_FORCE_INCREMENT);
        }

        // Optimistic modes are not subject to the downgrade.
        if (LockMode.OPTIMISTIC.equals(lock)) {
            return createEntityLoader(LockMode.OPTIMISTIC);
        }

        if (LockMode.OPTIMISTIC_FORCE_INCREMENT.equals(lock)) {
            return createEntityLoader(LockMode.OPTIMISTIC_FORCE_INCREMENT);
        }

        // The profile names merge and refresh get cascade loaders for those cascading actions.
        if ("merge".equals(lock)) {
            return (UniqueEntityLoader) new CascadeEntityLoader(this,
                    CascadingAction.MERGE, getFactory());
        }

        if ("refresh".equals(lock)) {
            return (UniqueEntityLoader) new CascadeEntityLoader(this,
                    CascadingAction.REFRESH, getFactory());
        }

        return null;
    }
}
