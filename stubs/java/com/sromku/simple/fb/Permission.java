/*
 * Stand-in for Simple Facebook's Permission (com.sromku.simple.fb), part of a sign-in service this
 * machine lacks. It is a stand-in: the app names it only as the element type of the permission lists
 * a login reports, and no login succeeds here, so it has no constants.
 */
package com.sromku.simple.fb;

public enum Permission {
}
