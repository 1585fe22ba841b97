/*
 * Holds one product row: its key, its name, its price as a BigDecimal and a reference to one
 * Category object. The getters and setters check nothing, so any field stays null until it is set.
 */
package com.cyderex.example.data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Entity Product of the example's data model: a product with its price, in one category.
 */
public class Product implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer productOid;
	private String productName;
	/**
	 * BigDecimal keeps the price exact in decimal digits, which a double would not.
	 */
	private BigDecimal price;
	private Category category;

	public Integer getProductOid() {
		return productOid;
	}

	public void setProductOid(Integer productOid) {
		this.productOid = productOid;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}
}
