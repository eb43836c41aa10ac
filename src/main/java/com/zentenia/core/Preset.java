package com.zentenia.core;

/**
 * The filters that are applied one after another to a picture.
 */
public class Preset {
	private Filter[] filters = new Filter[0];

	public Filter[] getFilters() {
		return filters;
	}

	public void setFilters(Filter[] filters) {
		this.filters = filters;
	}
}
