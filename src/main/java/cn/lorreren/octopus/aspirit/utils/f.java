package cn.lorreren.octopus.aspirit.utils;

/**
 * Task state: 0 while a task runs, 1 once it has ended.
 */
public class f {
    public static int d;
}
