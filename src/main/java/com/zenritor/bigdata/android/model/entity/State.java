/*
 * Three sort states: no ordering, ascending and descending.
 */
package com.zenritor.bigdata.android.model.entity;

/**
 * 排序状态
 */
public enum State {
    DEFAULT, ASC, DESC
}
