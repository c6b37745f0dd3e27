/*
 * Runs a scheduled job only when enough time has passed since its last success and its last
 * attempt, then hands the work to a subclass through executeTask. onRunJob first fills the
 * SdkEnvironment singleton from the job context. It reads per-tag timestamps from shared
 * preferences and derives a minimum gap, either from the periodic interval and flex or from the
 * extras bundle. If the gap has not passed, it reports a ConfigurationException and returns
 * success without running. Otherwise runJobWithTelemetry stamps the attempt, runs the task, saves
 * its outcome and runtime as a TelemetryJobInfo event, and maps the task's code to a Result.
 */
package com.cysavan.camerapi;

import com.cysavan.camerapi.com.evernote.android.job.Job;
import com.cysavan.camerapi.com.evernote.android.job.util.support.PersistableBundleCompat;
import com.cysavan.camerapi.core.Exceptions.ExceptionManager;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.storage.ISharedPreferences;
import com.cysavan.camerapi.core.util.SerializeException;
import com.cysavan.camerapi.core.util.TelemetryJobInfo;
import com.cysavan.camerapi.core.util.TelemetryUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 작업 클래스 Base 클래스.
 */
abstract class BaseTelemetryJob extends Job {
    /**
     * Set at the start of each onRunJob and null before the first run, so getJobContext only
     * returns a provider once a run has begun.
     */
    protected PreferencesProvider jobContext;

    /**
     * A subclass returns JobCode.CODE_OK, JobCode.CODE_FAILED or any other value;
     * runJobWithTelemetry maps these to SUCCESS, FAILURE and RESCHEDULE.
     */
    protected abstract int executeTask();

    /**
     * 실행 간격을 확인한 뒤 작업을 실행한다.
     */
    @Override
    protected Result onRunJob(Params pLastRunCheck) {
        // A fresh provider is built on every run and installed into the SdkEnvironment singleton,
        // so the environment reflects the most recent run.
        this.jobContext = new AppContextProvider(getContext());
        PreferencesProvider provider = this.jobContext;
        SdkEnvironment environment = SdkEnvironment.getInstance();
        environment.setContext(provider);
        environment.setDeviceInfo(DeviceInfoFactory.create(provider.getContext()));
        environment.setPreferences(DeviceUtils.getPreferences(provider.getContext()));

        // SharedPreference 를 불러오고, 저장한다.
        ISharedPreferences sharedPref = DeviceUtils.getPreferences(jobContext.getContext());
       sharedPref.putLong(decodeString(0, '\u64a7', 4).intern(),System.currentTimeMillis());

        // 마지막 실행한 시간과 현재 시간간의 차이를 구한다.
        long lastAttemptTime = sharedPref.getLong(buildAttemptKey(), 0L);
        long lastSuccessTime = sharedPref.getLong(buildSuccessKey(), 0L);
        long currentTime = System.currentTimeMillis();
        long successElapsedTime = currentTime - lastSuccessTime;
        long attemptElapsedTime = currentTime - lastAttemptTime;

        // job가 실행될 수 있는 기간을 estimateMinInterval 로 정한다.
        long estimateMinInterval = TimeUnit.SECONDS.toMillis(1L);
        boolean skipRun = false;

        // JobParam.periodic == true 이면, 즉 periocdic 한 값으로 설정되어 있다면 ... ..
        if(this.getParams().isPeriodic()) {
            long intervalMs = this.getParams().getIntervalMs();
            long flexMs = this.getParams().getFlexMs();
            long baseFlexMs = intervalMs - 2 * flexMs;
            // Example: interval 900000 and flex 300000 give base 300000, which is at least flex,
            // so the gap is 300000. With flex 400000, base is 100000, below flex, so the gap
            // becomes 900000 - 400000 = 500000.
            estimateMinInterval = baseFlexMs >= flexMs ? baseFlexMs : (intervalMs - flexMs);
            boolean isExecuted = successElapsedTime < estimateMinInterval;
            final boolean shouldExecutable = !isExecuted;
            if(!shouldExecutable) {
                decodeString(33, '\u1d41', 79).intern();
                skipRun = true;
            }
        } else {
            PersistableBundleCompat persistableBundleCompat = pLastRunCheck.getExtras();
            // One-off jobs may carry their own interval and flex in the extras; an absent or zero
            // interval leaves the default gap.
            long intervalMs = persistableBundleCompat.getLong(decodeString(112, '\u3699', 8).intern(), 0L);
            long flexMs = persistableBundleCompat.getLong(decodeString(120, '\u9945', 4).intern(), 0L);
            if(intervalMs > 0L) {
                long base = intervalMs - 2 * flexMs;
                estimateMinInterval = base >= flexMs ? base : (intervalMs - flexMs);
                boolean isExecuted = successElapsedTime < estimateMinInterval;
                boolean shouldExecutable = !isExecuted;
                if(!shouldExecutable) {
                    decodeString(33, '\u1d41', 79).intern();
                    skipRun = true;
                }
            }
        }

        if(!skipRun) {
            // Even after the success check passes, an attempt stamped within the gap blocks the
            // run. The stamp is reset to 0 after each completed run, so this only applies when a
            // run was started and never returned.
            final boolean isLatestAttemptExecuted = attemptElapsedTime < estimateMinInterval;
            if(isLatestAttemptExecuted) {
                decodeString(124, '\0', 81).intern();
                skipRun = true;
            }
        }

        if(skipRun) {
            decodeString(4, '\u2d19', 29).intern();
            // A skip still returns SUCCESS, so the scheduler does not retry; the skip is only
            // reported through ExceptionManager.
            ExceptionManager.handleCaughtException(new ConfigurationException(), SDKSection.DC.getValue());
            return Result.SUCCESS;

        } else {
            Result jobResultStatus = this.runJobWithTelemetry(sharedPref);
            // 이 값을 0L로 셋해서, isLatestAttemptExecuted 에 걸리지 않도록 한다.
           sharedPref.putLong(buildAttemptKey(),0L);
            return jobResultStatus;
        }

    }

    private Result runJobWithTelemetry(ISharedPreferences pSharedPref) {
        long startedAt = System.currentTimeMillis();
        // The attempt is stamped before executeTask, so a run that never returns leaves a recent
        // attempt time for the guard in onRunJob.
        pSharedPref.putLong(buildAttemptKey(), startedAt);
        pSharedPref.putLong(this.getParams().getTag() + decodeString(241, '\u415d', 8).intern(), startedAt);
        // Starting at CODE_FAILED means a throw from executeTask ends in Result.FAILURE.
        int jobResult = JobCode.CODE_FAILED;
        try {
            String threadName = Thread.currentThread().getName();
            // job 태그가 있으면 스레드 이름을 변경한다.
            if(this.getParams() != null && this.getParams().getTag() != null && this.getParams().getTag().length() > 0) {
                String pureJobName = this.getParams().getTag();
                // If no JobRecord matches the tag, the thread label falls back to the raw tag.
                JobRecord jobRecord = DeviceUtils.getJobRecord(this.getParams().getTag());
                if(jobRecord != null) {
                    pureJobName = String.valueOf(jobRecord.getValue());
                }
                String msg = decodeString(205, '\uc012', 3).intern();
                String jobThreadName = String.format(msg, pureJobName);
                Thread.currentThread().setName(jobThreadName);
               decodeString(208, '\u7fe1', 33).intern();
            }
            jobResult = this.executeTask();
        } catch (Throwable throwable) {
            ExceptionManager.handleCaughtException(throwable, SDKSection.DC.getValue());
        } finally {
            // This runs whether or not executeTask threw. Telemetry is written only for tags that
            // have a JobRecord, and errors from saving it are reported under section J instead of
            // being propagated.
            long runtime = System.currentTimeMillis() - startedAt;
            JobRecord jobRecord = DeviceUtils.getJobRecord(this.getParams().getTag());
            boolean isExecuted = jobResult == JobCode.CODE_OK;
            if (jobRecord != null) {
                TelemetryJobInfo tji = new TelemetryJobInfo(isExecuted, jobRecord.getValue(), runtime);
                try {
                    TelemetryUtils.saveJobInfoEvent(TelemetryUtils.getTelemetryJobInfoPersistence(TelemetryUtils.getJobInfoEventFile()), tji);
                } catch (IOException | SerializeException e2) {
                   ExceptionManager.handleCaughtException(e2, SDKSection.J.getValue());
                }
            }
        }

        switch(jobResult) {
            case JobCode.CODE_OK:
                // Only a CODE_OK run advances the success timestamp that the next onRunJob
                // measures against.
                pSharedPref.putLong(this.buildSuccessKey(), System.currentTimeMillis());
                return Result.SUCCESS;
            case JobCode.CODE_FAILED:
                return Result.FAILURE;
            default:
                return Result.RESCHEDULE;
        }

    }

    // 현재 작업의 컨텍스트 제공자를 반환한다.
    protected final PreferencesProvider getJobContext() {
        return this.jobContext;
    }

    private String buildSuccessKey() {
        return this.getParams().getTag() + decodeString(249, '\udfd0', 12).intern();
    }

    private String buildAttemptKey() {
        return this.getParams().getTag() + decodeString(261, '\0', 10).intern();
    }



    /**
     * Result codes for executeTask. Code 3 has no named constant and, like any other value, falls
     * to the RESCHEDULE branch.
     */
    static final class JobCode {
        private static long nameKey;
        public static final int CODE_OK = 1;
        public static final int CODE_FAILED = 2;
        private static final int[] codes = new int[]{1, 2, 3};

        static {
            initNameKey();
            decodeName("").intern();
            decodeName("").intern();
            decodeName("").intern();
        }

        public static int[] values() {
            // Returns a copy, so callers cannot change the shared codes array.
            return codes.clone();
        }

        // 첫 글자를 키로 사용해 나머지 문자를 복호화한다.
        private static String decodeName(String encoded) {
            char[] chars = encoded.toCharArray();
            char key = chars[0];
            char[] result = new char[chars.length - 1];
            for (int i = 1; i < chars.length; i++) {
                // Each character is XORed with its index times the first character and with
                // nameKey, and the char cast keeps the low 16 bits.
                result[i - 1] = (char) (chars[i] ^ i * key ^ nameKey);
            }
            return new String(result);
        }

        static void initNameKey() {
            nameKey = -6777605042279966904L;
        }

        protected JobCode() {
        }
    }

    private static char[] charTable;
    private static  long xorKey;

    /**
     * Rescheduling triggers no extra work here.
     */
    @Override
    protected void onReschedule(int pNewJobId) {
    }

    // charTable 의 일부를 XOR 로 복호화한다.
    private static String decodeString(int startIndex, char xorInt, int length) {
        char[] xorResult = new char[length];
        for (int i = 0; i < xorResult.length; i++) {
            // Character i is charTable[startIndex + i] XORed with xorInt and with i times xorKey,
            // keeping the low 16 bits. startIndex plus length must stay within charTable.
            xorResult[i] = (char) (xorInt ^ charTable[startIndex + i] ^ (i * xorKey));
        }
        return new String(xorResult);
    }

    static void initKeys() {
        xorKey = 2590533480412101806L;
        charTable = "".toCharArray();
    }

    static {
        // The static initializer sets the keys, so they are in place before any instance calls
        // decodeString.
        initKeys();
        new Logger();
    }
}
