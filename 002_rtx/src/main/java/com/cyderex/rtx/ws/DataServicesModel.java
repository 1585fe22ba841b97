/*
 * Parses a dom4j service descriptor into access rules per domain class and per role, and answers
 * whether an operation is allowed and which filter query applies to it. The constructor reads each
 * child Class element into a ServiceClassModel and each direct child Role element into a top-level
 * ServiceRoleModel. Role ids are resolved through the ModelService of the WSService's manager, and
 * any role it does not return is dropped. Once built, the maps and the sorted list are
 * unmodifiable. The isOperationAllowed family merges top-level role grants, class-level role
 * grants and class permissions, while getQuery ORs the per-role queries or falls back to the class
 * query.
 */
package com.cyderex.rtx.ws;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.BooleanOperator;
import com.cyderex.data.model.query.CompositeQuery;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.model.RoleModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class DataServicesModel {
	/**
	 * Parsing constants
	 */
	private static final String CLASS_ELEMENT_NAME = "Class";
	private static final String ROLE_ELEMENT_NAME = "Role";
	private static final String ATTRIBUTE_ELEMENT_NAME = "Attribute";
	private static final String ASSOCIATION_ROLE_ELEMENT_NAME = "AssociationRole";
	private static final String ID_ATTRIBUTE_NAME = "id";
	private static final String PERMISSION_ELEMENT_NAME = "Permission";
	private static final String METHOD_ATTRIBUTE_NAME = "method";
	private static final String ASSIGNED_ASSOCIATIONS_ATTRIBUTE_NAME = "assignedAssociations";

	/**
	 * Keyed by the ClassModel resolved from each Class id. A later Class element resolving to the
	 * same ClassModel replaces the earlier one here, but both stay in serviceClassModels.
	 */
	private final Map<ClassModel, ServiceClassModel> serviceClassModelMap;
	/**
	 * Sorted by ServiceClassModel.compareTo, that is by bean class name ignoring case.
	 */
	private final List<ServiceClassModel> serviceClassModels;
	/**
	 * Holds only the direct child Role elements of the descriptor. Only the isOperationAllowed
	 * overloads read it; getQuery and the association lookups use class-level roles instead.
	 */
	private final Map<RoleModel, ServiceRoleModel> serviceRoleModelMap;

	/**
	 * Rules for one domain class: its own Permission and Query elements, its Role children, and
	 * the attributes and association roles it exposes.
	 */
	public static final class ServiceClassModel implements
			Comparable<ServiceClassModel> {
		public final ClassModel classModel;
		private final List<Permission> permissions;
		private final Map<RoleModel, ServiceRoleModel> roles;
		private final List<AttributeModel> attributes;
		private final Map<AttributeModel, ServiceClassAttributeModel> attributeMap;
		private final Map<AssociationRoleModel, ServiceAssociationRoleModel> associationRoleMap;
		/**
		 * Holds the class permissions first, followed by the permissions of each resolved
		 * class-level role in document order.
		 */
		private final List<Permission> allPermissions;
		/**
		 * Built from the class element's own Query child, or null when there is none;
		 * getQuery(Operation) ANDs it with the permission query.
		 */
		private final Query authenticatedUserQuery;
		/**
		 * Ids of Selector/AssociationRoleCondition elements found in the class Query and in every
		 * Permission Query, in document order; duplicates are kept.
		 */
		private final List<String> roleConditionIds;
		/**
		 * Association role models named in the assignedAssociations attribute of the class's
		 * Permission elements.
		 */
		private final Set<AssociationRoleModel> assignedUserAssociations;

		ServiceClassModel(Element descr, DomainModel domainModel,
				WSService wsService) throws RTXException {
			this.classModel = domainModel.getClassModel(descr
					.attributeValue(ID_ATTRIBUTE_NAME));
			this.permissions = Lists.newArrayList();
			this.roles = new HashMap<>();
			this.attributeMap = new HashMap<>();
			this.associationRoleMap = new HashMap<>();
			this.allPermissions = Lists.newArrayList();
			// selectSingleNode returns the first matching child or null, so only the first Query
			// child counts.
			Element queryElement = (Element) descr.selectSingleNode("Query");
			this.authenticatedUserQuery = queryElement != null ? QueryBuilder
					.configure(queryElement).build() : null;
			List<String> tempRoleConditionIds = Lists.newArrayList();
			if(queryElement != null) {
				for (Iterator<?> roleConditionIterator = queryElement.selectNodes("Selector/AssociationRoleCondition").iterator(); roleConditionIterator.hasNext();) {
					Element roleConditionElement = (Element) roleConditionIterator.next();
					tempRoleConditionIds.add(roleConditionElement.attributeValue("id"));
				}				
			}
			Set<AssociationRoleModel> tempAssignedUserAssociations = Sets.newHashSet();
			for (Iterator<Element> permissionIterator = descr
					.elements(PERMISSION_ELEMENT_NAME).iterator(); permissionIterator
					.hasNext();) {
				Element permission = permissionIterator.next();
				String method = permission.attributeValue(METHOD_ATTRIBUTE_NAME);
				String associations = permission.attributeValue(ASSIGNED_ASSOCIATIONS_ATTRIBUTE_NAME);
				// The attribute is a space-separated id list: for example "a b" adds the
				// association roles for ids a and b.
				if (!StringUtils.isEmpty(associations)) {
					for (String associationId : Splitter.on(" ").splitToList(associations)) {
						tempAssignedUserAssociations.add(
								domainModel.getAssociationRoleModel(associationId));
					}
				}
				Element specificQueryElement = (Element) permission.selectSingleNode("Query");
				Query specificQuery = specificQueryElement != null ? 
						QueryBuilder.configure(specificQueryElement).build() : null;
				if(specificQueryElement != null) {
					for (Iterator<?> roleConditionIterator = specificQueryElement.selectNodes("Selector/AssociationRoleCondition").iterator(); roleConditionIterator.hasNext();) {
						Element roleConditionElement = (Element) roleConditionIterator.next();
						tempRoleConditionIds.add(roleConditionElement.attributeValue("id"));
					}				
				}
				// Every Permission element adds an entry, so two entries can share an operation;
				// getQuery then takes the query of the last one.
				permissions.add(Permission.of(
						Operation.of(method),
						specificQuery));
			}
			this.roleConditionIds = Collections.unmodifiableList(tempRoleConditionIds);
			this.assignedUserAssociations = Collections.unmodifiableSet(tempAssignedUserAssociations);
			allPermissions.addAll(permissions);
			ModelService modelService = wsService.getManager()
					.getModelService();
			// The ServiceRoleModel is parsed before the role id is resolved, so the Role element
			// is parsed even if its id is unknown and the role is then skipped. A repeated id
			// replaces the map entry, but the permissions of both copies are appended to
			// allPermissions.
			for (Iterator<?> roleIterator = descr.selectNodes(
					ROLE_ELEMENT_NAME).iterator(); roleIterator.hasNext();) {
				Element roleElement = (Element) roleIterator.next();
				RoleModel roleModel = modelService
						.getRoleModelById(roleElement
								.attributeValue(ID_ATTRIBUTE_NAME));
				ServiceRoleModel role = new ServiceRoleModel(roleElement,
						domainModel);
				if (roleModel != null) {
					roles.put(roleModel, role);
					allPermissions.addAll(roles.get(roleModel).permissions);
				}
			}
			// A LinkedHashSet keeps the declared attribute order and drops an attribute listed
			// twice.
			Set<AttributeModel> tempAttributes = Sets.newLinkedHashSet();
			for (Iterator<?> attributeIterator = descr.selectNodes(
					ATTRIBUTE_ELEMENT_NAME).iterator(); attributeIterator
					.hasNext();) {
				final ServiceClassAttributeModel serviceAttribute = new ServiceClassAttributeModel(
						(Element) attributeIterator.next(), classModel,
						domainModel, wsService);
				this.attributeMap
						.put(serviceAttribute.attributeModel, serviceAttribute);
				tempAttributes.add(serviceAttribute.attributeModel);
			}
			
			// With no Attribute elements every class attribute is exposed; otherwise key
			// attributes are appended after the declared ones. For example, declared [name] with
			// key [id] gives [name, id].
			if(tempAttributes.isEmpty()) {
				tempAttributes.addAll(classModel.getAttributes());
			}else{
				tempAttributes.addAll(classModel.getKeyAttributes());
			}
			
			this.attributes = Collections
					.unmodifiableList(new ArrayList<>(tempAttributes));

			// Each association entry is keyed by the domain model's lookup of its id string, so a
			// repeated id replaces the earlier entry.
			for (Iterator<?> associationIterator = descr.selectNodes(
					ASSOCIATION_ROLE_ELEMENT_NAME).iterator(); associationIterator
					.hasNext();) {
				final ServiceAssociationRoleModel serviceAssociation = new ServiceAssociationRoleModel(
						(Element) associationIterator.next(), domainModel,
						wsService);
				AssociationRoleModel associationRoleModel = domainModel
						.getAssociationRoleModel(serviceAssociation.id);
				this.associationRoleMap.put(associationRoleModel,
						serviceAssociation);
			}
		}

		public List<AttributeModel> getAttributes() {
			return this.attributes;
		}
		
		public Set<AssociationRoleModel> getAssignedUserAssociations() {
			return assignedUserAssociations;
		}

		/**
		 * Scans all class permissions, so the last permission with a matching operation decides,
		 * even one without a Query. With both queries present it returns
		 * AND(authenticatedUserQuery, permissionQuery), otherwise whichever is non-null, or null
		 * when neither is.
		 */
		Query getQuery(Operation operation) {
			Query permissionQuery = null;
			for (Permission permission : this.permissions) {
				if (permission.getOperation() == operation) {
					permissionQuery = permission.getQuery();
				}
			}
			if(this.authenticatedUserQuery != null && permissionQuery != null) {
				return new CompositeQuery(BooleanOperator.AND, new Query[] {
						this.authenticatedUserQuery, permissionQuery });								
			}else if (permissionQuery != null) {
				return permissionQuery;
			}else if (this.authenticatedUserQuery != null) {
				return this.authenticatedUserQuery;
			}
			return null;
		}

		/**
		 * Returns null when the role has no Role element on this class; otherwise it returns that
		 * role's combined query for the operation.
		 */
		Query getQuery(RoleModel roleModel, Operation operation) {
			ServiceRoleModel role = this.roles.get(roleModel);
			if (role != null) {
				return this.roles.get(roleModel).getServiceRoleQuery(operation);
			}
			return null;
		}
		
		List<String> getRoleConditionsIds() {
			return roleConditionIds;
		}

		/**
		 * Returns an empty list, never null, when the role is not configured on this class.
		 */
		List<String> getRoleConditionIds(RoleModel roleModel) {
			ServiceRoleModel role = this.roles.get(roleModel);
			if (role != null) {
				return this.roles.get(roleModel).getRoleConditionIds();
			}
			return Collections.emptyList();
		}

		/**
		 * Checks the class permissions, then the permissions of every class-level role. Top-level
		 * roles are not consulted here.
		 */
		public boolean isOperationAllowed(Operation operation) {
			for (Permission permission : this.permissions) {
				if (permission.getOperation() == operation) {
					return true;
				}
			}
			for (RoleModel roleModel : this.roles.keySet()) {
				ServiceRoleModel serviceRoleModel = this.roles.get(roleModel);
				for (Permission permission : serviceRoleModel.permissions) {
					if (permission.getOperation() == operation) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public int compareTo(ServiceClassModel o) {
			// The case-insensitive order makes "a.Foo" and "a.foo" compare equal, so their
			// relative order after sorting follows the input.
			return this.classModel.getBeanClass().getName()
					.compareToIgnoreCase(o.classModel.getBeanClass().getName());
		}
	}

	/**
	 * Parses all Class elements first, then the direct child Role elements. The class-level Role
	 * elements nested in Class are not picked up by this second loop.
	 */
	public DataServicesModel(Element descr, DomainModel domainModel,
			WSService wsService) throws RTXException {
		Map<ClassModel, ServiceClassModel> tempServiceClassModelMap = Maps
				.newHashMap();
		Map<RoleModel, ServiceRoleModel> tempServiceRoleModelMap = Maps
				.newHashMap();
		List<ServiceClassModel> tempServiceClassModels = Lists.newArrayList();

		for (Iterator<?> classIterator = descr
				.selectNodes(CLASS_ELEMENT_NAME).iterator(); classIterator
				.hasNext();) {
			final ServiceClassModel serviceClass = new ServiceClassModel(
					(Element) classIterator.next(), domainModel, wsService);
			tempServiceClassModelMap.put(serviceClass.classModel, serviceClass);
			tempServiceClassModels.add(serviceClass);
		}
		ModelService modelService = wsService.getManager().getModelService();
		for (Iterator<?> rolesIterator = descr.selectNodes("Role").iterator(); rolesIterator
				.hasNext();) {
			final Element roleElement = (Element) rolesIterator.next();
			RoleModel roleModel = modelService.getRoleModelById(roleElement
					.attributeValue(ID_ATTRIBUTE_NAME));
			ServiceRoleModel serviceRole = new ServiceRoleModel(
					roleElement, domainModel);
			if (roleModel != null) {
				tempServiceRoleModelMap.put(roleModel, serviceRole);
			}

		}
		this.serviceClassModelMap = Collections
				.unmodifiableMap(tempServiceClassModelMap);
		this.serviceRoleModelMap = Collections
				.unmodifiableMap(tempServiceRoleModelMap);
		// The sort applies only to the list; the map built above is unaffected.
		Collections.sort(tempServiceClassModels);
		this.serviceClassModels = Collections
				.unmodifiableList(tempServiceClassModels);
	}

	public List<ServiceClassModel> getServiceClassModels() {
		return serviceClassModels;
	}

	public ServiceClassModel getServiceClassModel(ClassModel classModel) {
		return this.serviceClassModelMap.get(classModel);
	}

	/**
	 * Exposure rule for one declared attribute, with its class-level role entries keyed by
	 * resolved RoleModel.
	 */
	private static final class ServiceClassAttributeModel {
		private final AttributeModel attributeModel;
		private final Map<RoleModel, ServiceRoleModel> roles;

		ServiceClassAttributeModel(Element descr, ClassModel classModel,
				DomainModel domainModel, WSService wsService)
				throws RTXException {
			this.attributeModel = classModel.getAttributeModel(descr
					.attributeValue(ID_ATTRIBUTE_NAME));
			this.roles = new HashMap<>();
			for (Iterator<?> roleIterator = descr.selectNodes(
					ROLE_ELEMENT_NAME).iterator(); roleIterator.hasNext();) {
				Element roleElement = (Element) roleIterator.next();
				ServiceRoleModel role = new ServiceRoleModel(roleElement,
						domainModel);
				RoleModel roleModel = wsService.getManager().getModelService()
						.getRoleModelById(
								roleElement.attributeValue(ID_ATTRIBUTE_NAME));
				if (roleModel != null) {
					this.roles.put(roleModel, role);
				}
			}
		}
	}

	/**
	 * The id stays a string; the enclosing ServiceClassModel constructor resolves it to the
	 * AssociationRoleModel key.
	 */
	private static final class ServiceAssociationRoleModel {
		private final String id;
		private Map<RoleModel, ServiceRoleModel> roles;

		ServiceAssociationRoleModel(Element descr, DomainModel domainModel,
				WSService wsService) throws RTXException {
			this.id = descr.attributeValue(ID_ATTRIBUTE_NAME);
			this.roles = new HashMap<>();
			for (Iterator<?> roleIterator = descr.selectNodes(
					ROLE_ELEMENT_NAME).iterator(); roleIterator.hasNext();) {
				Element roleElement = (Element) roleIterator.next();
				ServiceRoleModel role = new ServiceRoleModel(roleElement,
						domainModel);
				RoleModel roleModel = wsService.getManager().getModelService()
						.getRoleModelById(
								roleElement.attributeValue(ID_ATTRIBUTE_NAME));
				if (roleModel != null) {
					this.roles.put(roleModel, role);
				}
			}
		}
	}

	/**
	 * Parses a Role element the same way a Class element's own Permission and Query children are
	 * parsed: a role-wide Query, per-operation Permissions, condition ids and assigned
	 * associations.
	 */
	private static final class ServiceRoleModel {
		private final List<Permission> permissions;
		private final Query serviceRoleQuery;
		private final List<String> roleConditionIds;
		private final Set<AssociationRoleModel> assignedUserAssociations;

		ServiceRoleModel(Element descr, DomainModel domainModel) {
			this.permissions = Lists.newArrayList();
			Element queryElement = (Element) descr.selectSingleNode("Query");
			this.serviceRoleQuery = queryElement != null ? QueryBuilder
					.configure(queryElement).build() : null;
			List<String> tempRoleConditionIds = Lists.newArrayList();
			if(queryElement != null) {
				for (Iterator<?> roleConditionIterator = queryElement
						.selectNodes("Selector/AssociationRoleCondition")
						.iterator(); roleConditionIterator.hasNext();) {
					Element roleConditionElement = (Element) roleConditionIterator
							.next();
					tempRoleConditionIds.add(roleConditionElement
							.attributeValue(ID_ATTRIBUTE_NAME));
				}

			}
			Set<AssociationRoleModel> tempAssignedUserAssociations = Sets
					.newHashSet();
			for (Iterator<Element> permissionIterator = descr
					.elements(PERMISSION_ELEMENT_NAME).iterator(); permissionIterator
					.hasNext();) {
				Element permission = permissionIterator.next();
				String method = permission.attributeValue(METHOD_ATTRIBUTE_NAME);
				String associations = permission.attributeValue(ASSIGNED_ASSOCIATIONS_ATTRIBUTE_NAME);
				if (!StringUtils.isEmpty(associations)) {
					// Re-reads the same attribute value as associations, so it splits the same
					// string.
					List<String> associationsList = Splitter.on(" ").splitToList(permission.attributeValue(ASSIGNED_ASSOCIATIONS_ATTRIBUTE_NAME));
					for (String associationId : associationsList) {
						tempAssignedUserAssociations.add(domainModel.getAssociationRoleModel(
								associationId));
					}
				}
				Element specificQueryElement = (Element) permission.selectSingleNode("Query");
				Query specificQuery = specificQueryElement != null ? 
						QueryBuilder.configure(specificQueryElement).build() : null;
				permissions.add(Permission.of(Operation.of(method), specificQuery));
				if (specificQueryElement != null) {
					for (Iterator<?> roleConditionIterator = specificQueryElement.selectNodes("Selector/AssociationRoleCondition").iterator(); roleConditionIterator.hasNext();) {
						Element roleConditionElement = (Element) roleConditionIterator.next();
						tempRoleConditionIds.add(roleConditionElement.attributeValue("id"));
					}
				}
			}
			this.assignedUserAssociations = Collections.unmodifiableSet(tempAssignedUserAssociations);
			this.roleConditionIds = Collections.unmodifiableList(tempRoleConditionIds);
		}

		/**
		 * The last permission matching the operation wins. With both queries present it returns
		 * AND(serviceRoleQuery, permissionQuery), otherwise whichever is non-null, or null.
		 */
		public Query getServiceRoleQuery(Operation operation) {
			Query permissionQuery = null;
			for (Permission permission : this.permissions) {
				if (permission.getOperation() == operation) {
					permissionQuery = permission.getQuery();
				}
			}
			if(permissionQuery != null && this.serviceRoleQuery != null) {
				return new CompositeQuery(BooleanOperator.AND, new Query[] {
						this.serviceRoleQuery, permissionQuery });								
			}else if (this.serviceRoleQuery != null) {
				return this.serviceRoleQuery;
			}else if (permissionQuery != null) {
				return permissionQuery;
			}
			return null;
		}

		public List<String> getRoleConditionIds() {
			return roleConditionIds;
		}

		public Set<AssociationRoleModel> getAssignedUserAssociations() {
			return assignedUserAssociations;
		}

	}

	/**
	 * True as soon as any role grants the operation, first through its top-level Role and then
	 * through the class's Role, and otherwise if the class itself has a matching Permission. With
	 * an empty role list only the class permissions count. For an unknown class only the top-level
	 * roles are checked.
	 */
	public boolean isOperationAllowed(ClassModel classModel,
			List<RoleModel> roles, Operation operation) {

		ServiceClassModel domainClass = this.serviceClassModelMap
				.get(classModel);
		for (RoleModel roleModel : roles) {
			ServiceRoleModel role = this.serviceRoleModelMap.get(roleModel);
			if (role != null) {
				for (Permission permission : role.permissions) {
					if (permission.getOperation() == operation) {
						return true;
					}
				}
			}
			if (domainClass != null) {
				role = domainClass.roles.get(roleModel);
				if (role != null) {
					for (Permission permission : role.permissions) {
						if (permission.getOperation() == operation) {
							return true;
						}
					}
				}
			}
		}
		if (domainClass != null) {
			for (Permission permission : domainClass.permissions) {
				if (permission.getOperation() == operation) {
					return true;
				}
			}

		}
		return false;
	}
	
	/**
	 * Returns a new mutable set: the class-level assignments plus those of each given role
	 * configured on this class. Top-level roles contribute nothing, and an unknown class gives an
	 * empty set.
	 */
	public Set<AssociationRoleModel> getAssignedUserAssociations(
			ClassModel classModel, List<RoleModel> roles) {
		ServiceClassModel domainClass = this.serviceClassModelMap
				.get(classModel);
		Set<AssociationRoleModel> assignedUserAssociations = Sets.newHashSet();
		if (domainClass != null) {
			assignedUserAssociations.addAll(domainClass.getAssignedUserAssociations());
		}
		if (domainClass != null) {
			for (RoleModel roleModel : roles) {
				ServiceRoleModel role = domainClass.roles.get(roleModel);
				if (role != null) {
					assignedUserAssociations.addAll(role.getAssignedUserAssociations());
				}
			}
			return assignedUserAssociations;
		}
		return assignedUserAssociations;
	}

	/**
	 * Considers only role grants, top-level or class-level, never the class's own Permission
	 * elements. getQuery and getUserAssociationConditionIds use it to decide whether a role
	 * contributes its conditions.
	 */
	private boolean isOperationAllowed(ClassModel classModel,
			RoleModel roleModel, Operation operation) {
		ServiceClassModel domainClass = this.serviceClassModelMap
				.get(classModel);
		ServiceRoleModel role = this.serviceRoleModelMap.get(roleModel);
		if (role != null) {
			for (Permission permission : role.permissions) {
				if (permission.getOperation() == operation) {
					return true;
				}
			}
		}
		if (domainClass != null) {
			role = domainClass.roles.get(roleModel);
			if (role != null) {
				for (Permission permission : role.permissions) {
					if (permission.getOperation() == operation) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * An unknown class allows every attribute. A class without Attribute elements defers to the
	 * role check for any attribute. Otherwise only attributes declared in attributeMap pass; key
	 * attributes that getAttributes appends are not in that map and return false.
	 */
	public boolean isOperationAllowed(ClassModel classModel,
			AttributeModel attributeModel, List<RoleModel> roles,
			Operation operation) {
		ServiceClassModel domainClass = this.serviceClassModelMap
				.get(classModel);
		if (domainClass != null) {
			if (domainClass.attributeMap.isEmpty()
					|| domainClass.attributeMap.get(attributeModel) != null) {
				return isOperationAllowed(classModel, roles, operation);
			}
			return false;
		}
		return true;
	}

	/**
	 * Unlike the attribute variant there is no empty-map shortcut: a known class without
	 * AssociationRole elements returns false for every association. An unknown class returns true.
	 */
	public boolean isOperationAllowed(ClassModel classModel,
			AssociationRoleModel roleModel, List<RoleModel> roles,
			Operation operation) {
		ServiceClassModel domainClass = this.serviceClassModelMap
				.get(classModel);
		if (domainClass != null) {
			if (domainClass.associationRoleMap.get(roleModel) != null) {
				return isOperationAllowed(classModel, roles, operation);
			}
			return false;
		}
		return true;
	}

	/**
	 * An unknown class returns false here, while the attribute and association variants below
	 * return true for an unknown class.
	 */
	public boolean isOperationAllowedForAnyRole(ClassModel classModel,
			Operation operation) {
		ServiceClassModel domainClass = this.serviceClassModelMap
				.get(classModel);
		if (domainClass != null) {
			return domainClass.isOperationAllowed(operation);

		}
		return false;

	}

	public boolean isOperationAllowedForAnyRole(ClassModel classModel,
			AttributeModel attributeModel, Operation operation) {
		ServiceClassModel domainClass = this.serviceClassModelMap
				.get(classModel);
		if (domainClass != null) {
			if (domainClass.attributeMap.isEmpty()
					|| domainClass.attributeMap.get(attributeModel) != null) {
				return isOperationAllowedForAnyRole(classModel, operation);
			}
			return false;
		}
		return true;
	}

	public boolean isOperationAllowedForAnyRole(ClassModel classModel,
			AssociationRoleModel roleModel, Operation operation) {
		ServiceClassModel domainClass = this.serviceClassModelMap
				.get(classModel);
		if (domainClass != null) {
			if (domainClass.associationRoleMap.get(roleModel) != null) {
				return isOperationAllowedForAnyRole(classModel, operation);
			}
			return false;
		}
		return true;
	}

	/**
	 * Class-level query only: the authenticated-user query ANDed with the permission query, as
	 * built by ServiceClassModel.getQuery.
	 */
	private Query getQuery(ClassModel classModel, Operation operation) {
		ServiceClassModel serviceClass = this.serviceClassModelMap
				.get(classModel);
		return serviceClass != null ? serviceClass.getQuery(operation) : null;
	}

	/**
	 * Each role granted the operation must supply a class-level role query, otherwise the result
	 * is null. A role granted only at the top level has no class-level query and so also yields
	 * null. If no role is granted, the class query is used. Otherwise the role queries are ORed,
	 * for example roles A and B with queries qa and qb give OR(qa, qb), and the class
	 * authenticated-user query is not included.
	 */
	public Query getQuery(ClassModel classModel, List<RoleModel> roles,
			Operation operation) {
		ServiceClassModel serviceClass = this.serviceClassModelMap
				.get(classModel);
		if (serviceClass == null) {
			return null;
		}
		List<Query> queries = Lists.newArrayList();
		for (RoleModel roleModel : roles) {
			Query roleQuery = serviceClass.getQuery(roleModel, operation);
			if (isOperationAllowed(classModel, roleModel, operation)) {
				if (roleQuery != null) {
					queries.add(roleQuery);
				} else {
					return null;
				}
			}
		}
		if (queries.isEmpty()) {
			return getQuery(classModel, operation);
		}
		Query[] queriesArray = new Query[queries.size()];
		return new CompositeQuery(BooleanOperator.OR, queries.toArray(queriesArray));
	}
	
	/**
	 * Begins with the class's own condition ids. Each role granted READ by a role rule then adds
	 * its class-level ids. One such role without ids makes the whole result an empty list. An
	 * unknown class also gives an empty list.
	 */
	public List<String> getUserAssociationConditionIds (ClassModel classModel, List<RoleModel> roles) {
		ServiceClassModel serviceClass = this.serviceClassModelMap.get(classModel);
		if (serviceClass == null) {
			return Collections.emptyList();
		}
		List<String> roleIds = Lists.newArrayList();
		List<String> authenticatedUserRoleIds = serviceClass.getRoleConditionsIds();
		if (authenticatedUserRoleIds != null) {
			roleIds.addAll(authenticatedUserRoleIds);
			for (RoleModel role : roles) {
				if (isOperationAllowed(classModel, role, Operation.READ)) {
					List<String> roleConditionIdsForRole = serviceClass.getRoleConditionIds(role);
					if (!roleConditionIdsForRole.isEmpty()) {
						roleIds.addAll(roleConditionIdsForRole);
					}else{
						return Collections.emptyList();
					}
				}
			}
			return roleIds;
		}
		return Collections.emptyList();
	}
}
