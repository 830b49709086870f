/*
 * Unchecked counterpart of the checked business exception, with the same four constructors, so
 * callers need not declare it. Format-and-arguments messages are built by MessageFormatter before
 * reaching RuntimeException.
 */
package com.autonavi.socolframework;

import com.autonavi.socolframework.text.format.MessageFormatter;

/**
 * @ClassName: BizRuntimeException
 * @Description: 用于业务层面定义的RuntimeException
 *
 */
public class BizRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 2489531688803100876L;

	public BizRuntimeException() {
		super();
	}

	public BizRuntimeException(Throwable throwable) {
		super(throwable);
	}

	public BizRuntimeException(Throwable throwable, String format, Object... args) {
		super(getFormattedMessage(format, args), throwable);
	}

	public BizRuntimeException(String format, Object... args) {
		super(getFormattedMessage(format, args));
	}

	/**
	 * Static because it is called within super(...), where instance members cannot yet be used.
	 */
	protected static String getFormattedMessage(String format, Object... args) {
		return MessageFormatter.getFormattedMessage(format, args);
	}

}
