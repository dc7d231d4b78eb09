/*
 * Queues status messages; each dispatch enqueues a task whose run hands the message to the
 * target's notifyStatus.
 */
package com.cydavik.smartcard.impl;

import com.cydavik.smartcard.SmartCardTarget;

import app.valneren.AbstractTask;
import app.valneren.TaskDispatcher;

public final class AsyncDispatcher extends TaskDispatcher<SmartCardTarget> {
	public final void dispatch(final String message) {
		this.enqueue(new AbstractTask<SmartCardTarget>() {
			@Override
			public final void run() {
				target.notifyStatus(message);
			}
		});
	}
}
