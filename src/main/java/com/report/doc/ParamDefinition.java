package com.report.doc;

/**
 * A document parameter and its default value.
 */
public class ParamDefinition {
	public String name = "";
	public String value = "";

	public ParamDefinition() {
	}

	public ParamDefinition(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
