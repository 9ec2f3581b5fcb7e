package com.renriro.general;

import com.firebase.jobdispatcher.JobService;

public class ZmLocationJobDispatcher extends JobService {
    @Override
    public final boolean a() {
        return false;
    }
}
