/*
 * Replaces the stock single-table persister's entity and unique-key loading with loaders built
 * anew on every call, chosen from the session's filters, fetch profiles and lock options. The
 * post-instantiation hook is left empty, and each load path builds its own loader instead. Both
 * public load methods funnel into private factory methods that pick the loader, and those end in
 * `EntityLoader` or `CascadeEntityLoader` constructions.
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
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;

public class LazySingleTableEntityPersister extends SingleTableEntityPersister
{

   public LazySingleTableEntityPersister(
       final PersistentClass persistentClass,
       final EntityRegionAccessStrategy cacheAccessStrategy,
       final SessionFactoryImplementor factory,
       final Mapping mapping) throws HibernateException
   {
      super(persistentClass, cacheAccessStrategy, factory, mapping);
   }

   /**
    * Empty on purpose, so the superclass post-instantiation step never runs for this persister;
    * the loaders it uses come from the factory methods below at call time.
    */
   @Override
   public void postInstantiate() throws MappingException
   {
   }

   @Override
   public Object loadByUniqueKey(String propertyName, Object uniqueKey, SessionImplementor session)
         throws HibernateException
   {
      // A fresh loader is built for each lookup and then dropped, so nothing here is cached
      // between calls.
      return getAppropriateUniqueKeyLoader(propertyName, session).loadByUniqueKey(session, uniqueKey);
   }

   private EntityLoader getAppropriateUniqueKeyLoader(String propertyName, SessionImplementor session)
   {
      // nested property paths (containing '.') always use a loader built from the property mapping
      final boolean useStaticLoader = !session.getLoadQueryInfluencers().hasEnabledFilters()
            && !session.getLoadQueryInfluencers().hasEnabledFetchProfiles()
            && propertyName.indexOf('.') < 0;

      if (useStaticLoader)
      {
         return createStaticKeyLoader(propertyName);
      }
      else
      {
         return createUniqueKeyLoader(
               propertyMapping.toType(propertyName),
               propertyMapping.toColumns(propertyName),
               session.getLoadQueryInfluencers());
      }
   }

   private EntityLoader createStaticKeyLoader(String propertyName)
   {
      final EntityMetamodel metaModel = getEntityMetamodel();
      // The same index selects both the type and the column names, so they stay aligned for one
      // top-level property.
      final int index = metaModel.getPropertyIndex(propertyName);
      final Type uniqueKeyType = metaModel.getPropertyTypes()[index];
      final String[] columns = getPropertyColumnNames(index);
      return createUniqueKeyLoader(uniqueKeyType, columns, LoadQueryInfluencers.NONE);
   }

   private EntityLoader createUniqueKeyLoader(
      Type uniqueKeyType,
      String[] columns,
      LoadQueryInfluencers loadQueryInfluencers)
   {
      // An entity-typed key is matched on the associated entity's identifier type, because the
      // mapped columns hold its id; a property of some Customer type is bound using Customer's id
      // type.
      if (uniqueKeyType.isEntityType())
      {
         String className = ((EntityType) uniqueKeyType).getAssociatedEntityName();
         uniqueKeyType = getFactory().getEntityPersister(className).getIdentifierType();
      }

      // The loader fetches one row at a time (batch size 1) and takes no lock.
      return new EntityLoader(this, columns, uniqueKeyType, 1, LockMode.NONE, getFactory(),
            loadQueryInfluencers);
   }

   @Override
   public Object load(
      Serializable id,
      Object optionalObject,
      LockOptions lockOptions,
      SessionImplementor session) throws HibernateException
   {
      UniqueEntityLoader loader = getAppropriateLoader(lockOptions, session);
      return loader.load(id, optionalObject, session, lockOptions);
   }

   private UniqueEntityLoader getAppropriateLoader(
      LockOptions lockOptions,
      SessionImplementor session)
   {
      // The order of checks matters. Filters win first. An internal fetch profile is used only
      // when the requested lock is weaker than UPGRADE. After that, enabled fetch profiles and a
      // non-default timeout each need the influencer-aware loader, and only then does the plain
      // lock mode decide.
      if (session.getLoadQueryInfluencers().hasEnabledFilters())
      {
         return createEntityLoader(lockOptions, session.getLoadQueryInfluencers());
      }
      else if (session.getLoadQueryInfluencers().getInternalFetchProfile() != null
         && LockMode.UPGRADE.greaterThan(lockOptions.getLockMode()))
      {
         return createLoader(session.getLoadQueryInfluencers().getInternalFetchProfile());
      }
      else if (session.getLoadQueryInfluencers().hasEnabledFetchProfiles())
      {
         return createEntityLoader(lockOptions, session.getLoadQueryInfluencers());
      }
      else if (lockOptions.getTimeOut() != LockOptions.WAIT_FOREVER)
      {
         return createEntityLoader(lockOptions, session.getLoadQueryInfluencers());
      }
      else
      {
         return createLoader(lockOptions.getLockMode());
      }
   }

   /**
    * Takes either a `LockMode` or an internal fetch profile name as a String, which is why the
    * parameter is `Object`; "merge" and "refresh" map to cascade loaders.
    */
   private UniqueEntityLoader createLoader(Object lock)
   {
      if (LockMode.NONE.equals(lock))
      {
         // use the non-locking loader.
         return createEntityLoader(LockMode.NONE);
      }
      else
      {
         // Built before the branches because it is both the `READ` result and the fallback for
         // every pessimistic mode when `FOR UPDATE` must be dropped.
         UniqueEntityLoader lockMODEREAD = createEntityLoader(LockMode.READ);
         if (LockMode.READ.equals(lock))
         {
            return lockMODEREAD;
         }
         // True only when there are several subclass tables, subclasses exist, and the dialect
         // cannot outer-join under `FOR UPDATE`; the pessimistic and upgrade modes then quietly
         // downgrade to the `READ` loader.
         boolean disableForUpdate = getSubclassTableSpan() > 1
               && hasSubclasses()
               && !getFactory().getDialect().supportsOuterJoinForUpdate();

         if (LockMode.UPGRADE.equals(lock))
         {
            return disableForUpdate ? lockMODEREAD : createEntityLoader(LockMode.UPGRADE);
         }
         else if (LockMode.UPGRADE_NOWAIT.equals(lock))
         {
            return disableForUpdate ? lockMODEREAD : createEntityLoader(LockMode.UPGRADE_NOWAIT);
         }
         else if (LockMode.FORCE.equals(lock))
         {
            return disableForUpdate ? lockMODEREAD : createEntityLoader(LockMode.FORCE);
         }
         else if (LockMode.PESSIMISTIC_READ.equals(lock))
         {
            return disableForUpdate ? lockMODEREAD : createEntityLoader(LockMode.PESSIMISTIC_READ);
         }
         else if (LockMode.PESSIMISTIC_WRITE.equals(lock))
         {
            return disableForUpdate ? lockMODEREAD : createEntityLoader(LockMode.PESSIMISTIC_WRITE);
         }
         else if (LockMode.PESSIMISTIC_FORCE_INCREMENT.equals(lock))
         {
            return disableForUpdate ? lockMODEREAD : createEntityLoader(
                  LockMode.PESSIMISTIC_FORCE_INCREMENT);
         }
         else if (LockMode.OPTIMISTIC.equals(lock))
         {
            return createEntityLoader(LockMode.OPTIMISTIC);
         }
         else if (LockMode.OPTIMISTIC_FORCE_INCREMENT.equals(lock))
         {
            return createEntityLoader(LockMode.OPTIMISTIC_FORCE_INCREMENT);
         }
         else if ("merge".equals(lock))
         {
            return new CascadeEntityLoader(this, CascadingAction.MERGE, getFactory());
         }
         else if ("refresh".equals(lock))
         {
            return new CascadeEntityLoader(this, CascadingAction.REFRESH, getFactory());
         }
      }
      // Any other value, such as an unrecognised profile name, ends here and yields null.
      return null;
   }
}
