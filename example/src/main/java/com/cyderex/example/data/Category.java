package com.cyderex.example.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Entity Category of the example's data model: a catalog category and its products, which the
 * XML import/export units read and write as "category" documents (WEB-INF/schemas/catalog.xsd).
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer categoryOid;
	private String categoryName;
	private String description;
	private Set products = new HashSet();

	public Integer getCategoryOid() {
		return categoryOid;
	}

	public void setCategoryOid(Integer categoryOid) {
		this.categoryOid = categoryOid;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Set getProducts() {
		return products;
	}

	public void setProducts(Set products) {
		this.products = products;
	}
}
