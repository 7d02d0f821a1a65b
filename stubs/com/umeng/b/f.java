/*
 * Plain stand-in for the outside self-update service (not its real code): the check's answer.
 * The stand-in never offers an update, so it carries nothing.
 */
package com.umeng.b;

public class f {
}
