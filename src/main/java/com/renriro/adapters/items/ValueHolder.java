/*
 * A mutable value with a display label and an enabled flag. The value starts as -1, boxed as an
 * Integer, and the flag starts disabled until the setters change them.
 */
package com.renriro.adapters.items;

public final class ValueHolder {
	private Object value = -1;
	private String label = "";
	private boolean enabled = false;

	public final Object getValue() {
		return value;
	}

	public final void setValue(Object value) {
		this.value = value;
	}

	public final String getLabel() {
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
