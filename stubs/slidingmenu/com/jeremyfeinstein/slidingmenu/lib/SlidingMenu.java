/*
 * Stand-in for the SlidingMenu library's menu view, which no registry serves. The app only
 * declares null fields of this type, so the class is empty.
 */
package com.jeremyfeinstein.slidingmenu.lib;

public class SlidingMenu {
}
