/*
 * Plain stand-in for the outside self-update service (not its real code): the listener that the
 * update check answers.
 */
package com.umeng.b;

public interface e {
	/** code: 0 an update is offered, 1 no update, 2 checked only over Wi-Fi, 3 timed out. */
	void a(int code, f response);
}
