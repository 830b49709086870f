/*
 * Checked business exception that names an incomplete argument, keeping the name separately from
 * the built message.
 */
package com.autonavi.socolframework;

/**
 * @Description: 参数不完整异常
 */
public class IncompleteArgumentException extends BizException {

	private static final long serialVersionUID = 4954193403612068178L;
	private final String argName;

	public IncompleteArgumentException(String argName) {
		super(argName + " is incomplete.");
		this.argName = argName;
	}

	/**
	 * Returns the same text as getMessage().
	 */
	public String getDescription() {
		return super.getMessage();
	}

	public String getArgName() {
		return argName;
	}
}
