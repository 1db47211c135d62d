/*
 * Empty interface with no methods, usable only as a type marker.
 */
package com.netease.leihuo.tracker.log;

public interface Loggable {
}
