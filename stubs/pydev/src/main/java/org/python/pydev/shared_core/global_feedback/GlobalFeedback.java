// Stand-in for the code model's global feedback: long-running work reports its start, progress and
// end to every registered listener.
package org.python.pydev.shared_core.global_feedback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GlobalFeedback {

    public static final List<IGlobalFeedbackListener> GLOBAL_LISTENERS = new CopyOnWriteArrayList<>();

    public static void start(String jobTitle) {
        for (IGlobalFeedbackListener l : GLOBAL_LISTENERS) {
            l.start(jobTitle);
        }
    }

    public static void progress(String subTaskName) {
        for (IGlobalFeedbackListener l : GLOBAL_LISTENERS) {
            l.progress(subTaskName);
        }
    }

    public static void end() {
        for (IGlobalFeedbackListener l : GLOBAL_LISTENERS) {
            l.end();
        }
    }
}
