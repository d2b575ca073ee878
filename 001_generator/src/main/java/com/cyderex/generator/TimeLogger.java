/*
 * Prints nested timing reports to standard output when the system property wr.time.logging is
 * "true"; otherwise every public method does nothing. start() resets the clock, and each
 * startTask() or startSubTasks() pushes a Task that taskDone() or subTasksDone() must later pop.
 * worked() prints the time since the innermost task's last checkpoint, and workDone() prints the
 * total. All state is static and shared by every caller.
 */
package com.cyderex.generator;

import java.util.Stack;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class TimeLogger {

    public static boolean ENABLED = "true".equals(System.getProperty("wr.time.logging"));

    /**
     * Set only by start(), so calling workDone() before any start() throws when this null is
     * unboxed.
     */
    private static Long startTime;

    private static Stack<Task> tasks = new Stack<Task>();

    private static class Task {
        public String name;

        public long startTime;

        public long lastTime;

        public Task(String taskName) {
            this.name = taskName;
            this.lastTime = this.startTime = System.currentTimeMillis();
        }
        
        @Override
        public String toString() {
            return name;
        }
    }
    
    public static void start() {
        if (ENABLED) {
            tasks.clear();
            startTime = System.currentTimeMillis();
        }
    }
    
    public static void workDone() {
        if (ENABLED) {
            logMessage(new StringBuilder("TOTAL TIME:").append(formatTime(System.currentTimeMillis()-startTime)).toString());
            if (tasks.size()>1) {
                logMessage(new StringBuilder("Found undone task(s): ").append(ArrayUtils.toString(tasks.toArray())).toString());     
            }
            tasks.clear();
        }
    }
    
    public static void startTask(String taskName) {
        if (ENABLED) {
            logMessage(taskName.toUpperCase());
            tasks.push(new Task(taskName));
        }
    }
    
    public static void taskDone() {
        if (ENABLED) {
            // Computed before the pop, so the closing line is indented two spaces per open level,
            // counting the finished task. At depth two that gives four spaces.
            String indentString = StringUtils.center("", tasks.size()*2);
            Task task = tasks.pop();
            logMessage(new StringBuilder(indentString).append("TIME: ").append(formatTime(System.currentTimeMillis()-task.startTime)).toString());
        }
    }
    
    public static void worked(String descr) {
        if (ENABLED) {
            if (tasks.size()==0) {
                logMessage(new StringBuilder("Task not started ('").append(descr).append("')").toString());
                // Nothing is timed here; the placeholder gives later worked() calls a task to
                // measure from.
                tasks.push(new Task("???TASK???"));
            } else {
                Task task = tasks.get(tasks.size()-1);
                String indentString = StringUtils.center("", tasks.size()*2);
                logMessage(new StringBuilder(indentString).append(descr).append(": ").append(formatTime(System.currentTimeMillis()-task.lastTime)).toString());
                task.lastTime = System.currentTimeMillis();
            }
        }
    }
    
    public static void startSubTasks() {
        if (ENABLED) {
            tasks.push(new Task("SubTasks"));
        }
    }
    
    public static void subTasksDone() {
        if (ENABLED) {
            tasks.pop();
        }
    }
    
    private static String formatTime(long time) {
        // Converts milliseconds to seconds, so 1500 becomes "1.5s".
        return new StringBuilder(String.valueOf(time/1000f)).append("s").toString();
    }
    
    private static void logMessage(String msg) {
        System.out.println(msg);
    }
}
