/*
 * Checked business exception. Constructors that take a format and arguments build the message
 * through MessageFormatter, then pass it, with any cause, to Exception.
 */
package com.autonavi.socolframework;

import com.autonavi.socolframework.text.format.MessageFormatter;

/**
 * @ClassName: BizException
 * @Description: 用于业务层面定义的Exception
 *
 */
public class BizException extends Exception {
	private static final long serialVersionUID = 2489531688803100876L;

	public BizException() {
		super();
	}

	public BizException(Throwable throwable) {
		super(throwable);
	}

	public BizException(Throwable throwable, String format, Object... args) {
		super(getFormattedMessage(format, args), throwable);
	}

	public BizException(String format, Object... args) {
		super(getFormattedMessage(format, args));
	}

	/**
	 * Static so it can run inside the super(...) call, before the instance exists. It is shared by
	 * both formatting constructors.
	 */
	protected static String getFormattedMessage(String format, Object... args) {
		return MessageFormatter.getFormattedMessage(format, args);
	}

}
