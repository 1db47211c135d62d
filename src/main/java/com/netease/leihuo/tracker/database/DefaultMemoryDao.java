package com.netease.leihuo.tracker.database;

/**
 * Memory-Database
 */
@SuppressWarnings("unused")
public final class DefaultMemoryDao extends MemoryDao {
}
