package com.cysavan.camerapi;

import android.content.Context;

import java.util.Collections;
import java.util.List;

final class RecordMapper extends ProbeSource {

    private static int opCounter = 1;
    private static int opState = 0;
    private static long decodeKey = 2893829135303751278L;

    RecordMapper(Context context) {
        super(decodeString("").intern(), context);
    }

    @Override
    final List<ProbeSource.Sample> getJobRequests(JsonAccessor settings) {
        long timestamp = settings.getLong(decodeString("").intern()).longValue();
        List<ProbeSource.Sample> singletonList = Collections.singletonList(new ProbeSource.Sample(timestamp, ContextStorage.DEFAULT));
        int step = opState + 101;
        opCounter = step % 128;
        if ((step % 2 == 0 ? 18 : 'J') != 'J') {
            ((RecordMapper) null).hashCode();
        }
        return singletonList;
    }

    private static String decodeString(String input) {
        int step = opCounter + 103;
        opState = step % 128;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        char[] encoded = null;
        if (input != null) {
            int nextStep = opState + 57;
            opCounter = nextStep % 128;
            int nextParity = nextStep % 2;
            encoded = input.toCharArray();
        }
        char seed = encoded[0];
        char[] chars = new char[encoded.length - 1];
        int loopStep = opState + 57;
        opCounter = loopStep % 128;
        int loopParity = loopStep % 2;
        for (int i = 1; (i < encoded.length ? 'M' : '\u001b') != '\u001b'; i++) {
            chars[i - 1] = (char) (((int) (seed * i)) ^ encoded[i] ^ decodeKey);
        }
        return new String(chars);
    }
}
