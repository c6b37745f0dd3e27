/*
 * Reports the result of a batch upload to its UploadTask and updates the stored requests in that
 * batch. onError marks the task failed and raises the retry count of each stored item whose id is
 * in owner.pendingRequests. onFinished marks the task OK and deletes those ids from
 * owner.requestFolder. Both paths end by counting down owner.doneLatch, which releases the task's
 * wait, so both owner fields must be set before the request is queued.
 */
package com.cysavan.camerapi;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.io.ObjRequestItem;
import com.cysavan.camerapi.core.network.BaseNetworkError;
import com.cysavan.camerapi.core.network.NetworkCallback;
import com.cysavan.camerapi.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.Map;

/**
 * Network callback for a batch upload started by {@link UploadTask}.
 *
 * <p>
 * On success, the sent entries are removed from storage; on failure, their retry counts are incremented.
 * In both cases {@link UploadTask#doneLatch} is released.
 * </p>
 */
final class UploadCallback implements NetworkCallback {
	private UploadTask owner;

	UploadCallback(UploadTask delegate) {
		this.owner = delegate;
	}

	@Override
	public final void onError(Object payload) {
		// The payload must be a BaseNetworkError; the cast is unchecked.
		BaseNetworkError failure = (BaseNetworkError) payload;
		// Set before the retry updates, so the owner sees failure even if a later write throws.
		owner.taskState = BaseTelemetryJob.JobCode.CODE_FAILED;
		decodeText(485699941, (short) 0, -47, (byte) 0, -1808448616).intern();
		Object[] fmtArgs = new Object[1];
		fmtArgs[0] = failure.toString();

		Iterator<String> slotIter = owner.pendingRequests.getSeenIds().iterator();
		while (slotIter.hasNext()) {
			String slotName = slotIter.next();
			// An error on one id is handled and the loop goes on to the next id; a null result
			// from peek lands in the NullPointerException branch.
			try {
				ObjRequestItem cached = (ObjRequestItem)owner.requestFolder.peek(slotName);
				cached.increaseNumberOfRetries();
				owner.requestFolder.replace(cached, slotName);
			}
			catch (SerializeException | FileNotFoundException | NullPointerException err) {
				CaughtExceptionManager.handleException(err);
				decodeText(485699983, (short) 0, -59, (byte) 0, -1808448576).intern();
			}
		}

		// Released only after every retry count is written, so the waiting task does not return
		// while the folder is still changing.
		owner.doneLatch.countDown();
	}

	@Override
	public final void onFinished(Object payload) {
		owner.taskState = BaseTelemetryJob.JobCode.CODE_OK;
		decodeText(485699941, (short) 0, -47, (byte) 0, -1808448656).intern();

		Iterator<String> slotIter = owner.pendingRequests.getSeenIds().iterator();
		while (slotIter.hasNext()) {
			String slotName = slotIter.next();
			owner.requestFolder.silentRemove(slotName);
		}
		owner.doneLatch.countDown();
	}

	@Override
	public final void onHeaders(Map headers) {
	}

	private static int textOffset = 88;



	/**
	 * The first char is key plus charXor, and each later char adds a table entry read from pos
	 * downward, shifted and masked; a computed length of -1 takes the length from the table
	 * instead.
	 */
	private static String decodeText(int key, short shift, int length, byte mask, int offset) {
		StringBuilder builder = new StringBuilder();
		int n = length + textOffset;
		int zero = 0;
		int idx = 1;
		boolean useByte = false;
		// A length of -1 means the length is stored in the table
		if (n == -1) {
			useByte = true;
		}
		if (useByte) {
			n = byteTable != null
					? (byte) (byteTable[keyBase + offset] + textOffset)
					: (short) (shortTable[keyBase + offset] + textOffset);
		}

		if (n > zero) {
			int pos = offset + n - 2 + keyBase + (useByte?1:zero);
			char ch = (char) (key + charXor);
			builder.append(ch);

			for (; idx < n; idx++) {
				if (byteTable != null) {
					ch += (byte) (byteTable[pos--] + shift) ^ mask;
				} else {
					ch += (short) (shortTable[pos] + shift) ^ mask;
					pos--;
				}
				builder.append(ch);
			}
		}
		return builder.toString();
	}

	private static int keyBase = 1808448656;

	private static byte[] byteTable = {};

	private static int charXor = -485699873;

	private static short[] shortTable;
}
