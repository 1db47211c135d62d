/*
 * Marks an event name. With default class retention it cannot be read by reflection at run time.
 */
package com.netease.leihuo.tracker.event;

public @interface EventName {
  java.lang.String value();
}
