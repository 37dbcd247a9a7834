/*
 * Helpers over Spring's TransactionSynchronizationManager for the current thread. One tells
 * whether synchronization is active, and the other queues a callback that runs once the
 * surrounding transaction ends.
 */
package com.lc.ibps.base.framework.tx;

import java.util.function.IntConsumer;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class TransactionHelper {

	/**
	 * 当前线程是否在事务中
	 */
	public static boolean inTransactionScope() {
		return TransactionSynchronizationManager.isSynchronizationActive();
	}

	/**
	 * 当前事务完成后执行，参数为完成状态
	 */
	public static void doAfterCompletion(IntConsumer action) {
		// registerSynchronization throws IllegalStateException when synchronization is not active,
		// so call inTransactionScope first outside a known transaction.
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			@Override
			public void afterCompletion(int status) {
				// status is one of TransactionSynchronization.STATUS_COMMITTED, STATUS_ROLLED_BACK
				// or STATUS_UNKNOWN.
				action.accept(status);
			}
		});
	}

}
