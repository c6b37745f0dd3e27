/*
 * Runs one upload pass over stored requests and returns a JobCode. executeTask obtains a network
 * manager, waiting up to 10 s for it to start, and loads a CachedSession once. When the session is
 * missing or its flag is off, a PendingRequestSender does the work and reports back through the
 * SenderListener methods. Otherwise stored items are gathered into a ReportBuilder and sent as one
 * gzip POST, whose UploadCallback updates storage. Both paths block in awaitCompletion on
 * doneLatch, which the callbacks count down, and taskState holds the result they write.
 */
package com.cysavan.camerapi;

import android.os.Build;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.Exceptions.ExceptionManager;
import com.cysavan.camerapi.core.io.BaseRestrictedFolder;
import com.cysavan.camerapi.core.io.IRestrictedFolder;
import com.cysavan.camerapi.core.io.ObjRequestItem;
import com.cysavan.camerapi.core.log.ILogger;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.network.INetworkManager;
import com.cysavan.camerapi.core.network.IRequest;
import com.cysavan.camerapi.core.network.NetworkManager;
import com.cysavan.camerapi.core.security.SecureUtility;
import com.cysavan.camerapi.core.util.SerializeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends the stored requests as one batch, or hands the work to a {@link PendingRequestSender}
 * when the cached session flag is off, and waits for the result.
 */
final class UploadTask extends BaseTelemetryJob implements PendingRequestSender.SenderListener {
	private static char[] charTable3;
	private static long keyMask;

	static {
		// Runs at class load, so the table and mask are set before any decodeString call.
		initKeys();
	}

	static final ILogger logger = new Logger();
	private CachedSession configReader;
	private INetworkManager networkManager;
	/**
	 * Package-private because UploadCallback reads and rewrites it.
	 */
	IRestrictedFolder<ObjRequestItem> requestFolder;
	/**
	 * UploadCallback takes the batch's ids from here.
	 */
	ReportBuilder pendingRequests;

	/**
	 * Replaced only on the sender path; the batch path waits on the existing latch.
	 */
	CountDownLatch doneLatch = new CountDownLatch(1);
	private PendingRequestSender syncWorker;

	int taskState = BaseTelemetryJob.JobCode.CODE_FAILED;

	@Override
	protected final int executeTask() {
		decodeString(0, '\u4b9f', 25).intern();

		// Reset first, so any break before a result is set reports failure.
		taskState = BaseTelemetryJob.JobCode.CODE_FAILED;

		try {
			String instanceKey = decodeString(99, '\uc8c5', 3).intern();
			INetworkManager net;
			net = NetworkManager.createInstance(instanceKey);
			if (net != null) {
				if (!net.isStarted()) {
					CountDownLatch async = new CountDownLatch(1);
					net.start(getContext(), new LatchCallback(this, async));
					// The timeout result is ignored, so a manager that is still starting is used
					// anyway.
					async.await(10L, TimeUnit.SECONDS);
				}
			}
			// Left unchanged if createInstance threw; a null manager skips all upload work below.
			networkManager = net;
		}
		catch (Exception err) {
			ExceptionManager.handleCaughtException(err, SDKSection.J.getValue());
			decodeString(25, '\0', 10).intern();
		}

		// A single pass; break jumps straight to the shared result code.
		do {
			if (networkManager == null)
				break;

			boolean hasCachedConfig = configReader != null;
			if (!hasCachedConfig) {
				try {
					// Loaded only while none is held, so later runs reuse the cached session.
					configReader = DeviceUtils.loadCachedSession(getContext());
				}
				catch (Exception cfgError) {
					ExceptionManager.handleCaughtException(cfgError, SDKSection.J.getValue());
					decodeString(35, '\u2d27', 12).intern();
				}
			}

			if (configReader == null || !configReader.isFlagEnabled()) {
				decodeString(147, '\u5c17', 34).intern();
				try {
					doneLatch = new CountDownLatch(1);
					// Set before the sender starts, so that an error or removal failure it reports
					// stays; a wait that times out fails too.
					taskState = BaseTelemetryJob.JobCode.CODE_OK;
					syncWorker = new PendingRequestSender(decodeString(99, '\uc8c5', 3).intern(), getContext(), networkManager, this);
					syncWorker.start();
					awaitCompletion();
					syncWorker.stop();
					// A count above zero means no listener call came before the wait timed out.
					if (doneLatch.getCount() > 0)
						taskState = BaseTelemetryJob.JobCode.CODE_FAILED;
				}
				catch (Exception err) {
					taskState = BaseTelemetryJob.JobCode.CODE_FAILED;
					ExceptionManager.handleCaughtException(err, SDKSection.J.getValue());
					decodeString(181, '\uf1b1', 19).intern();
				}
				break;
			}

			decodeString(60, '\u7b31', 39).intern();
			try {
				// The folder name is the MD5 of the same key used for the network manager and
				// sender.
				File folderRoot = new File(
					DeviceUtils.getStorageDir(getContext()),
					SecureUtility.md5(decodeString(99, '\uc8c5', 3).intern())
				);
				// 10 × 1024 × 1024 = 10485760 bytes caps the folder.
				final long sz10mb = 10485760L;
				requestFolder = new com.cysavan.camerapi.core.io.BaseRestrictedFolder<ObjRequestItem>(folderRoot, sz10mb);

				pendingRequests = collectRetryRequests();
				if (pendingRequests != null && !pendingRequests.isEmpty()) {
					networkManager.start(getContext());
					String serverEndpoint = pendingRequests.getUrl();
					String body = pendingRequests.buildReport();
					decodeString(335, '\0', 56).intern();

					// pendingRequests and requestFolder are already set here, and the callback
					// relies on both.
					IRequest req = RequestFactory.createGzipPostRequest(serverEndpoint, body, new UploadCallback(this));
					networkManager.addToRequestQueue(req, decodeString(102, '\u416f', 21).intern());
					// Only the callback sets CODE_OK, so a timed-out wait leaves the task failed.
					awaitCompletion();
				}
				else
					taskState = BaseTelemetryJob.JobCode.CODE_OK;
			}
			catch (Exception outerErr) {
				ExceptionManager.handleCaughtException(outerErr, SDKSection.J.getValue());
				decodeString(123, '\u5345', 24).intern();
			}
		} while (false);

		decodeString(35, '\u2d27', 12).intern();
		String statusLabel = taskState == BaseTelemetryJob.JobCode.CODE_OK
				? decodeString(47, '\ufd10', 7)
				: decodeString(54, '\ud028', 6);

		Object[] fmtArgs = new Object[1];
		fmtArgs[0] = statusLabel.intern();
		return taskState;
	}

	/**
	 * Waits up to 2 minutes below Android N and 5 minutes from N on. A timeout returns normally
	 * with the count still at 1, which callers check.
	 */
	private void awaitCompletion() throws InterruptedException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			decodeString(226, '\ub173', 26).intern();
			doneLatch.await(2L, TimeUnit.MINUTES);
		} else {
			decodeString(200, '\0', 26).intern();
			doneLatch.await(5L, TimeUnit.MINUTES);
		}

		if (doneLatch.getCount() > 0) {
			decodeString(252, '\u4db6', 35).intern();
		}
	}

	/*
	 * Collect the stored requests that can be sent in one batch
	 *
	 * @return the collected batch, or null if nothing was collected
	 */
	private ReportBuilder collectRetryRequests() {
		// All stored ids are scanned. Null, expired or rejected-URL entries are deleted, and
		// entries for a different URL stay stored. Entries that do not fit get their retry count
		// raised and are stored back. Returns null when nothing was added.
		ReportBuilder collected = new ReportBuilder();

		// Retrieve all stored request ids
		Iterator<String> slotIter = requestFolder.keysSet().iterator();
		while (slotIter.hasNext())
		{
			String slotName = slotIter.next();
			try
			{
				ObjRequestItem item = requestFolder.peek(slotName);

				// Clean missing or invalid entries
				if (item == null)
				{
					requestFolder.silentRemove(slotName);
					continue;
				}

				boolean acceptedUrl = item.getUrl() != null &&
						!item.getUrl().contains(decodeString(287, '\u2563', 4).intern());
				boolean pastExpiry = !item.isValid();

				if (pastExpiry || !acceptedUrl)
				{
					requestFolder.silentRemove(slotName);
					continue;
				}

				// Entries whose URL does not match the batch are left in storage untouched.
				if (!collected.matchesUrl(item))
					continue;

				// Try to add this entry to the current batch
				// If it cannot be added, increment the retry counter and store it back
				boolean fits = collected.addEntry(item, slotName);
				// An entry that does not fit is kept, with one more retry counted.
				if (!fits)
				{
					item.increaseNumberOfRetries();
					try { requestFolder.replace(item, slotName); }
					catch (FileNotFoundException e) {
						CaughtExceptionManager.handleException(e);
					}
				}
			}
			catch (SerializeException serErr)
			{
				// A serialization error on one id is handled and the scan goes on.
				ExceptionManager.handleCaughtException(serErr, SDKSection.J.getValue());
				decodeString(291, '\0', 44).intern();
			}
		}

		if (!collected.isEmpty())
			return collected;
		else
			return null;
	}

	@Override
	public final boolean isReady() {
		// Ready only while neither canceled nor finished.
		return !isCanceled() && !isFinished();
	}

	@Override
	public final void setRunning(boolean state) {
		decodeString(391, '\u6adb', 47).intern();
		Object[] fmtArgs0 = new Object[1];
		fmtArgs0[0] = state;
		// Releases the wait whatever the state value is, and leaves taskState as it was.
		doneLatch.countDown();
	}

	@Override
	public final void onRemoveFailed() {
		// Failure is set before the release, so the waiting code reads it.
		taskState = BaseTelemetryJob.JobCode.CODE_FAILED;
		decodeString(438, '\u3761', 21).intern();
		doneLatch.countDown();
	}

	@Override
	public final void onRequestError()
	{
		decodeString(459, '\u4731', 30).intern();
		taskState = BaseTelemetryJob.JobCode.CODE_FAILED;
		doneLatch.countDown();
	}

	// Decodes a string stored in the character table
	private static String decodeString(int start, char key, int length)
	{
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			// The long i * keyMask is XORed with the table char and key, and the cast keeps its
			// low 16 bits.
			chars[i] = (char) (charTable3[start + i] ^ i * keyMask ^ key);
		}
		return new String(chars);
	}

	static void initKeys()
	{
		keyMask = -4099520982635958356L;

		charTable3 = new char[]{};
	}
}
