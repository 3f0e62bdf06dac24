package cn.lorreren.octopus.aspirit.b;

/**
 * The host app's callback: the result code of a task and its task id.
 */
public interface b {
    void a(int code, String taskId);
}
