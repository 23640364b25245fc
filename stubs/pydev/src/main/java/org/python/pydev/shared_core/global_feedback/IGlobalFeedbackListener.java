// Stand-in for the code model's listener of long-running work (start, progress, end).
package org.python.pydev.shared_core.global_feedback;

public interface IGlobalFeedbackListener {

    void start(String jobTitle);

    void progress(String subTaskName);

    void end();
}
