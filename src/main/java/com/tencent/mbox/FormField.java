package com.tencent.mbox;

// 随请求提交的表单字段
public final class FormField {

	private String name;
	private String value;

	public FormField(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return value;
	}
}
